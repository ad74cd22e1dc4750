package com.belvovio.android.scardlibrary;

import android.nfc.Tag;

/**
 * Callback pair told when an NFC tag is found and when it is removed.
 */
public interface NfcDiscoverListener {
    void onTagDiscovered(final Tag TagCard);
    void onTagRemoved(final Tag TagCard);
}
