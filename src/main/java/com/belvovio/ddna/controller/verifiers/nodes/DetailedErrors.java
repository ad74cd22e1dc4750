/*
 * Holds a bitmask string, its hex form and a two-level map of error strings.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.HashMap;

public class DetailedErrors {
	public String bitmask;
	public String bitmaskHex;
	public HashMap<String, HashMap<String, String>> errors = new HashMap<>();
}
