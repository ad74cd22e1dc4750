package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ProfileAdapter: Serve per visualizzare una lista di profili (Le tipologie degli utenti di chiavette)
 *
 */
public class ProfileAdapter extends CustomBaseAdapter<Profile>
{

	/** The profiles. */
    private List<Profile> profiles;
    /**
     * Default layout; setLayoutResId only affects rows inflated afterwards, not recycled ones.
     */
    private int layoutResId= R.layout.spinner_item_profiles;

	/** The context. */
	private Activity context;

	/**
	 * May be null, in which case profiles keep the order they were given in.
	 */
	private Comparator<Profile> comparator;

	/**
	 * Instazia un nuovo ProfileAdapter
	 *
	 * @param appcompatActivity Activity  già attive
	 * @param comparator il comparatore per ordinare i profili (può essere null)
	 */
	public ProfileAdapter(Activity appcompatActivity, Comparator<Profile> comparator)
	{
		context      = appcompatActivity;
		profiles     = new ArrayList<Profile>();
		this.comparator = comparator;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	/**
	 * Does not re-sort the current list; it applies from the next setProfiles call.
	 */
	public void setComparator(Comparator<Profile> comparator) {
		this.comparator = comparator;
	}

	/**
	 * imposta la lista dei profili da visualizzare al rispettivo Spinner
	 *
	 * @param newProfiles I profili da visualizzare sotto forma di lista
	 */
	public void setProfiles(List<Profile> newProfiles)
	{
		// Copies into a fresh list so sorting never reorders the caller's list.
		profiles = new ArrayList<Profile>();
		profiles.addAll(newProfiles);
		if(comparator != null)
			Collections.sort(profiles, comparator);

		notifyDataSetChanged();
	}
	
	/**
	 * Aggiunge un profilo alla lista
	 *
	 * @param newProfile Il profilo da aggiungére alla lista
	 */
	public void addProfile(Profile newProfile)
	{
		// An equal profile is moved to the end and replaced; addProfile never sorts, even with a
		// comparator set.
		if (!profiles.contains(newProfile))
			profiles.add(newProfile);
		else
		{
			profiles.remove(newProfile);
			profiles.add(newProfile);
		}

		notifyDataSetChanged();
	}

	/**
	 * @return la dimensione della lista dei profili
	 */
	@Override
	public int getCount()
	{
		return profiles.size();
	}

	/**
	 *
	 * @param position la posizione del profilo all'interno della lista
	 * @return il profilo in un oggetto
	 */
	@Override
	public Object getItem(int position)
	{
	    return profiles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View row = convertView;
        if(row == null){

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);
            // Fonts are applied only at first inflation.
            FontUtils.setAllTextView(row, context);
        }

		Profile profile = profiles.get(position);
		
		TextView descriptionTextView = (TextView)row.findViewById(com.belvovio.digitaldna.R.id.profile_description_textView);
		descriptionTextView.setText(profile.toString());
		
		ImageView imageView = (ImageView)row.findViewById(com.belvovio.digitaldna.R.id.profile_image);
		imageView.setImageDrawable(profile.getIcon());
		
		imageView = (ImageView)row.findViewById(com.belvovio.digitaldna.R.id.profile_image);
		imageView.setImageDrawable(profile.getIcon());

		return row;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Profile item) {
		// Returns -1 both for an empty list and, via indexOf, for an absent profile.
		if(getCount() > 0 )
		{
			return profiles.indexOf(item);
		}else
		{
			return -1;
		}
	}
}
