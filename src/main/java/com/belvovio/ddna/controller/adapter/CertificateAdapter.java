/*
 * Lists the certificates of a Profile, one row per certificate, showing its subject and issuer
 * names under a tinted icon. The profile is read live on each call, so the row count and contents
 * follow the profile's current certificate list. setProfile swaps the profile and triggers a
 * redraw.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.security.cert.CertificateEncodingException;

public class CertificateAdapter extends BaseAdapter {

    private Context context;
    private Profile profile;

    public CertificateAdapter(Context context, Profile profile) {
        this.context = context;
        this.profile = profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from the profile at each call, so setProfile or a changed certificate
        // list changes the rows after the next notify.
        return profile.getCertificates().size();
    }

    @Override
    public Object getItem(int position) {
        return profile.getCertificates().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. Recycled rows from convertView are reused as they are.
            vi = inflater.inflate(R.layout.list_item_certificate, null);
        }

        CryptokiCertificate cert = profile.getCertificates().get(position);

        ImageView imageView = (ImageView) vi.findViewById(R.id.certificate_image);

        TextView textView = (TextView) vi.findViewById(R.id.subject_text);
        // If the subject cannot be read because of an encoding failure, the row shows empty text
        // instead of failing the whole list.
        try {
            textView.setText(cert.getSubjectName());
        } catch (CertificateEncodingException e) {
            textView.setText("");
            e.printStackTrace();
        }

        textView = (TextView) vi.findViewById(R.id.issuer_text);
        // Same fallback for the issuer: empty text and a logged stack trace.
        try {
            textView.setText(cert.getIssuerName());
        } catch (CertificateEncodingException e) {
            textView.setText("");
            e.printStackTrace();
        }


        // The icon tint is reapplied on every bind and uses the theme's secondary color resource.
        imageView.setColorFilter(context.getResources().getColor(R.color.colorSecondary));


        return vi;
    }

}
