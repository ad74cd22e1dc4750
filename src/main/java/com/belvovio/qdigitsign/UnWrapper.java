/*
 * Maps each option setter, the run and the cleanup onto the native read calls, always for the
 * handle obtained at construction.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

/**
 * Native read context: extracts the content of a signed or timestamped envelope; booleans go through the int setter as 1 or 0.
 */
class UnWrapper extends DigitSignAction {
	UnWrapper(AssetManager am) {
		// The handle comes from the native read init, which gets the app's AssetManager, and is
		// used for every later call.
		super(QDigitSignWrapper.qdigitsign_read_init(am));
	}

	@Override
	public long setOption(int key, int value) {
		return QDigitSignWrapper.qdigitsign_read_set_int(getContext(), key, value);
	}

	@Override
	public long setOption(int key, String value) {
		return QDigitSignWrapper.qdigitsign_read_set_string(getContext(), key, value);
	}

	@Override
	public long setOption(int key, boolean value) {
		return QDigitSignWrapper.qdigitsign_read_set_int(getContext(), key, value ? 1 : 0);
	}

	@Override
	public void deinit() {
		QDigitSignWrapper.qdigitsign_read_cleanup(getContext());
	}

	@Override
	public long doAction() {
		return QDigitSignWrapper.qdigitsign_read_read(getContext());
	}
}
