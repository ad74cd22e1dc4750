/*
 * Shows in a spinner the certificate paired with each profile. Each row holds the certificate's
 * subject and issuer names and an icon, all tinted with the textColor resource. setPairs stores
 * the list of Profile and CryptokiCertificate pairs by reference and redraws. getView and
 * getDropDownView build the same row from the same layout, so the closed spinner and its drop-down
 * entries look alike. getItemPosition returns the index of a given pair, or -1.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.security.cert.CertificateEncodingException;
import java.util.List;

/**
 * ProfileCertificateAdapter: Serve per visualizzare una lista di certificati principali (relativi ai rispettivi Profili)
 *
 */
public class ProfileCertificateAdapter extends CustomBaseAdapter<Pair<Profile, CryptokiCertificate>>
{
	/* the list of pairs */
	private List<Pair<Profile, CryptokiCertificate>> pairs;
	
	/** The context. */
	private Context context;

	/**
	 * pairs stays null until setPairs is called; getCount treats that as an empty list.
	 */
	public ProfileCertificateAdapter(Context ctx) {
		context = ctx;
	}

	/**
	 *
	 * @return I certificati principali dei rispettivi profili (Lista)
	 */
	public List<Pair<Profile, CryptokiCertificate>> getPairs() {
		return pairs;
	}

	/**
	 * Imposta i rispettivi certificati principali dei profili nella lista
	 *
	 * @param pairs certificati associati a profili
	 */
	public void setPairs(List<Pair<Profile, CryptokiCertificate>> pairs) {
		// The list is stored, not copied, so later changes the caller makes to it appear after the
		// next notify.
		this.pairs = pairs;
		notifyDataSetChanged();
	}

	/**
	 * @return la dimensione della lista di certificati
	 */
	@Override
	public int getCount() {
		// A null list gives zero rows, so the adapter can be attached to a spinner before
		// setPairs.
		return pairs == null ? 0 : pairs.size();
	}

	/**
	 *
	 * @param position la posizine del certificato nella lista
	 * @return il certificato con la posizione ricevuta come parametro
	 */
	@Override
	public Object getItem(int position) 
	{
	    // Unlike getCount, this has no null check; it relies on being called only with a position
	    // below getCount.
	    return pairs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
        View row = convertView;
        if(row == null){               
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            row = inflater.inflate(R.layout.list_item_certificate_spinner, null);
        }
        
		// Only the certificate half of the pair is shown; the Profile is not read when building
		// the row.
		CryptokiCertificate certificateModel = pairs.get(position).second;
		
		ImageView certificateImageView = (ImageView)row.findViewById(R.id.certificate_image);

		TextView subjectTextView = (TextView)row.findViewById(R.id.subject_text);
		
		// If the subject name cannot be encoded, the row shows an empty subject and the stack
		// trace goes to standard error, so the rest of the row still renders.
		try
		{
			subjectTextView.setText(certificateModel.getSubjectName());
		}
		catch (CertificateEncodingException e)
		{
			// Setting an empty string also clears any subject left on a recycled row.
			subjectTextView.setText("");

			e.printStackTrace();
		}
		
		TextView issuerTextView = (TextView)row.findViewById(R.id.issuer_text);
		try
		{
			issuerTextView.setText(certificateModel.getIssuerName());
		}
		catch (CertificateEncodingException e)
		{
			issuerTextView.setText("");
			
			e.printStackTrace();
		}

		// The image and both texts are tinted with the same color on every bind, so recycled rows
		// always match.
		certificateImageView.setColorFilter(context.getResources().getColor(R.color.textColor));
		subjectTextView.setTextColor(context.getResources().getColor(R.color.textColor));
		issuerTextView.setTextColor(context.getResources().getColor(R.color.textColor));

		return row;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View row = convertView;
        if(row == null){        	
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            row = inflater.inflate(R.layout.list_item_certificate_spinner, null);
        }

		// Same row building as getDropDownView: the certificate comes from the second member of
		// the pair.
		CryptokiCertificate certificateModel = pairs.get(position).second;
		
		ImageView certificateImageView = (ImageView)row.findViewById(R.id.certificate_image);

		TextView subjectTextView = (TextView)row.findViewById(R.id.subject_text);
		
		try
		{
			subjectTextView.setText(certificateModel.getSubjectName());
		}
		catch (CertificateEncodingException e)
		{
			// An encoding failure leaves the subject empty rather than showing a recycled row's
			// old text.
			subjectTextView.setText("");

			e.printStackTrace();
		}

		TextView issuerTextView = (TextView)row.findViewById(R.id.issuer_text);
		try
		{
			issuerTextView.setText(certificateModel.getIssuerName());
		}
		catch (CertificateEncodingException e)
		{
			issuerTextView.setText("");
			
			e.printStackTrace();
		}
		
		certificateImageView.setColorFilter(context.getResources().getColor(R.color.textColor));
		subjectTextView.setTextColor(context.getResources().getColor(R.color.textColor));
		issuerTextView.setTextColor(context.getResources().getColor(R.color.textColor));
		
		return row;    
    }

	@Override
	public int getItemPosition(Pair<Profile, CryptokiCertificate> item) {
		// indexOf uses Pair.equals, which compares both members with equals, and gives -1 when the
		// pair is absent. The count check returns -1 for a null or empty list without touching
		// pairs.
		if(getCount() > 0 )
		{
			return pairs.indexOf(item);
		}else
		{
			return -1;
		}
	}
}
