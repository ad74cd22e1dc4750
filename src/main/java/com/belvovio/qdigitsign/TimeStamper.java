/*
 * Wraps a native timestamp context: qdigitsign_ts_init in the constructor, setters and
 * qdigitsign_ts_ts on the getContext() value, and qdigitsign_ts_cleanup in deinit.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class TimeStamper extends DigitSignAction {
	TimeStamper(AssetManager am) {
		super(QDigitSignWrapper.qdigitsign_ts_init(am));
	}

	@Override
	public long setOption(int key, int value) {
		return QDigitSignWrapper.qdigitsign_ts_set_int(getContext(), key, value);
	}

	@Override
	public long setOption(int key, String value) {
		return QDigitSignWrapper.qdigitsign_ts_set_string(getContext(), key, value);
	}

	/**
	 * Booleans have no native setter of their own; they go through qdigitsign_ts_set_int as 1 or
	 * 0.
	 */
	@Override
	public long setOption(int key, boolean value) {
		return QDigitSignWrapper.qdigitsign_ts_set_int(getContext(), key, value ? 1 : 0);
	}

	@Override
	public void deinit() {
		QDigitSignWrapper.qdigitsign_ts_cleanup(getContext());
	}

	@Override
	public long doAction() {
		return QDigitSignWrapper.qdigitsign_ts_ts(getContext());
	}
}
