package com.belvovio.ddna.controller.adapter;

import android.widget.BaseAdapter;

/**
 * Adapter that can also give the list position of a given item.
 */
public abstract class CustomBaseAdapter<I> extends BaseAdapter{
    public abstract int getItemPosition(I item);
}
