/*
 * Shows menu actions in a RecyclerView, one row per string resource id in actions. setOptions
 * swaps in the action ids and a parallel array of flags, then redraws. onBindViewHolder stores
 * each row's id in its holder, so a click passes that id to the registered
 * OnOptionClickedListener. Rows whose flag is true go to configureGraphicSignImageMenu, which does
 * nothing here and can be overridden by a subclass.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.core.R;

/**
 * MenuOptionsAdapter: Opzioni di un menu
 */
public class MenuOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Starts empty rather than null, so getItemCount and onBindViewHolder can read its length
	 * before setOptions is first called.
	 */
	protected int[] actions = new int[0];
	protected boolean[] options;
	protected Context ctx;

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	public class MenuOptionsViewHolder extends RecyclerView.ViewHolder {


		/**
		 * Resource id of the row's action, set on each bind and read when the row is clicked.
		 */
		private int stringID;
		private final LinearLayout linearLayout;

		MenuOptionsViewHolder(View view)
		{
			super(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener belongs to this adapter and must be set
					// before any row is clicked or this throws.
					onOptionClickedListener.onOptionClicked(v, stringID);
				}
			});
			linearLayout = view.findViewById(R.id.optionsLayout);
		}

		public LinearLayout getLinearLayout() {
			return linearLayout;
		}
	}


	public MenuOptionsAdapter(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_actions, parent, false);

        return new MenuOptionsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		// getItemCount reports at least one row. With no actions, position 0 is bound but left
		// untouched and shows whatever the layout or a recycled holder already had.
		if (actions.length > position) {
			((MenuOptionsViewHolder)holder).stringID = actions[position];
			TextView textView = ((MenuOptionsViewHolder) holder).getLinearLayout().findViewById(R.id.actionTextView);
			textView.setText(actions[position]);

			// A null or short flag array counts as false. For example, 3 actions with 2 flags
			// leave the third row without the extra configuration.
			boolean boolOption = options != null && position < options.length && options[position];

			if (boolOption)
				configureGraphicSignImageMenu(((MenuOptionsViewHolder) holder), textView, position);
		}
	}

	@Override
	public int getItemCount() {
		return Math.max(1, actions.length);
	}

	public void setOptions(int[] actions, boolean[] options) {
		this.actions = actions;
		this.options = options;
		notifyDataSetChanged();
	}

	private OnOptionClickedListener onOptionClickedListener;
	public interface OnOptionClickedListener {
		void onOptionClicked(View v, int textId);
	}
	public void setOnOptionClickedListener(OnOptionClickedListener l){
		onOptionClickedListener = l;
	}
	public void configureGraphicSignImageMenu(MenuOptionsAdapter.MenuOptionsViewHolder holder, TextView textView, int position) {

	}
}
