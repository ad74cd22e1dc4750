/*
 * Every method has an empty body, so all logging through this class is discarded. Callers still
 * evaluate their arguments, such as String.format calls, before they are dropped.
 */
package com.belvovio.ble;

public class Logger {

	public static void verbose(String tag) {
	}
	public static void verbose(String tag, String msg) {
	}	
	public static void debug(String tag) {
	}
	public static void debug(String tag, String msg) {
	}
	public static void info(String tag) {
	}
	public static void info(String tag, String msg) {
	}

	public static void error(String tag) {
	}
	
	public static void error(Throwable t) {
	}
	
	public static void error(String tag, Throwable t) {
	}
	
	public static void error(String tag, String msg) {
	}
	
}
