/*
 * Holds one policy identifier and its qualifiers, each qualifier a string-to-string map; the
 * qualifier list starts empty.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PolicyInformation {
	public String policyID;
	public List<HashMap<String, String>> policyQualifiers = new ArrayList<>();

}
