/*
 * Feeds a fixed list of prebuilt views to a ViewPager. Each page is a new LinearLayout that wraps
 * the view at that position, is added to the pager and is returned as the page key, so
 * isViewFromObject compares by identity. destroyItem removes the wrapper and detaches its child,
 * so the same view can be wrapped again later.
 */
package com.belvovio.ddna.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvovio.ddna.core.Logger;

import java.util.List;

public class AndroidImageSliderAdapter extends PagerAdapter {

    private List<View> list;
    private Context mContext;


    public AndroidImageSliderAdapter(Context mContext, List<View> list) {
        this.mContext = mContext;
        this.list=list;
    }


    @Override
    public int getCount() {
        return list.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug("QUI","instantiateItem");

        LinearLayout layout = new LinearLayout(mContext);

        // A view can have only one parent, so destroyItem must detach it before its position is
        // instantiated again.
        layout.addView(list.get(position));

        ((ViewPager) container).addView(layout, 0);
        return layout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        ((ViewGroup) object).removeAllViews();

    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

}
