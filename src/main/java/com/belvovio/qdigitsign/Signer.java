/*
 * Runs a signing operation on a native context: the constructors create it with
 * qdigitsign_sign_init, setters and doAction forward getContext(), and deinit calls
 * qdigitsign_sign_cleanup.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

public class Signer extends DigitSignAction {
	/**
	 * The mode is passed as its ordinal, so reordering SignerMode constants changes what native
	 * code receives.
	 */
	Signer(SignerMode mode, AssetManager am) {
		super(QDigitSignWrapper.qdigitsign_sign_init(mode.ordinal(), am));
	}

	Signer(AssetManager am) {
		super(QDigitSignWrapper.qdigitsign_sign_init(SignerMode.DEFAULT_PROVIDER.ordinal(), am));
	}

	@Override
	public long setOption(int key, int value) {
		return QDigitSignWrapper.qdigitsign_sign_set_int(getContext(), key, value);
	}

	@Override
	public long setOption(int key, String value) {
		return QDigitSignWrapper.qdigitsign_sign_set_string(getContext(), key, value);
	}

	/**
	 * true is sent as 1 and false as 0 through the integer setter.
	 */
	@Override
	public long setOption(int key, boolean value) {
		return QDigitSignWrapper.qdigitsign_sign_set_int(getContext(), key, value ? 1 : 0);
	}

	@Override
	public void deinit() {
		QDigitSignWrapper.qdigitsign_sign_cleanup(getContext());
	}

	@Override
	public long doAction() {
		return QDigitSignWrapper.qdigitsign_sign_sign(getContext());
	}
}
