package com.belvovio.ddna.controller;

/**
 * Contract for calls made from JavaScript; results come back through the listener.
 */
public abstract class JavascriptMethodInterface {
	/**
	 * Exactly one of these is called when the work finishes or fails.
	 */
	public interface JavascriptMethodListener {
		public void onSuccess();
		public void onError(String message);
	}
	
	/**
	 * Verify a signed pdf
	 * @return 0 if the verification was started, a negative value otherwise
	 */
	public abstract int verifyFile(String filepath, String signedfile, String callback, JavascriptMethodListener listener);
}
