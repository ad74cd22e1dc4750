package com.belvovio.android.mwlibrary;

import java.util.ArrayList;

/** The slots with a token present. */
public class SlotList extends ArrayList<Slot> {
}
