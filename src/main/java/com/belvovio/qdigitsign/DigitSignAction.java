/*
 * Holds the native context handle and lets callers set options, run the action and release it
 * without knowing which family of native calls sits behind the handle.
 */
package com.belvovio.qdigitsign;

/**
 * One native action (sign, verify, timestamp, read, cipher) bound to the context handle its init returned.
 */
public abstract class DigitSignAction {
	private final long context;

	DigitSignAction(long context) {
		this.context = context;
	}

	long getContext() {
		return context;
	}

	public abstract long setOption(int key, int value);

	public abstract long setOption(int key, String value);

	public abstract long setOption(int key, boolean value);

	public abstract long doAction();

	public abstract void deinit();
}
