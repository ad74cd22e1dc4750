package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * LanguagesAdapter: l'adapter per visualizzare la lista di lingue localizzate
 *
 */
public class LanguagesAdapter extends BaseAdapter
{
	/** The languages. */
	private List<String> languages;

	/** The context. */
	private Activity context;


	/**
	 * Null means no row is bold; compared case-insensitively with each language name in getView.
	 */
	private String selectedLanguage = null;
	/**
	 * Instantiates a new languages adapter.
	 *
	 * @param appcompatActivity the context
	 */
	public LanguagesAdapter(Activity appcompatActivity)
	{
		context   = appcompatActivity;

		languages = new ArrayList<String>();
	}

	/**
	 * imposta la lista di nomi delle lingue localizzate
	 *
	 * @param name il nome della lingua
	 */
	public void setLanguages(List<String> name)
	{
		// A fresh list is built so later changes to the caller's list do not alter what the
		// adapter shows; a null argument throws here.
		languages = new ArrayList<String>();

		for (String string : name)
			languages.add(string);

		notifyDataSetChanged();
	}

	/**
	 * Aggiunge una nome di lingua localizzato alla lista
	 *
	 * @param name il nome della lingua localizzate
	 */
	public void addLanguage(String name)
	{
		// Duplicates are skipped, but the view is refreshed either way.
		if (!languages.contains(name))
			languages.add(name);

		notifyDataSetChanged();
	}

	public void setSelectedLanguage(String language) {
		/**
		 * imposta la lingua selezionata, che appare in grassetto
		 * @param la lingua selezionata
		 *
		 * */
		selectedLanguage = language;
		notifyDataSetChanged();
	}



	@Override
	public int getCount()
	{

		return languages.size();
	}

	@Override
	public Object getItem(int i)
	{
	    return languages.get(i);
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
        // Recycled rows keep their previous typeface, so every row must set bold or italic
        // explicitly below.
        if(row == null){

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_languages, null);
        }

		TextView languageNameTextView = (TextView)row.findViewById(R.id.languageName);
		languageNameTextView.setText(languages.get(position));
		if(languages.get(position).equalsIgnoreCase(selectedLanguage)) {
			// Deriving from the current typeface keeps the family applied by FontUtils while
			// switching only the style.
			languageNameTextView.setTypeface(languageNameTextView.getTypeface(), Typeface.BOLD );
		} else {
			languageNameTextView.setTypeface(languageNameTextView.getTypeface(), Typeface.ITALIC );

		}


		// Runs on every bind, after the style is set, so the custom font is reapplied to recycled
		// rows too.
		FontUtils.setAllTextView(row, context);
		
		return row;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
}
