/*
 * Non-signature node for a timestamp, with optional accuracy, signed attributes and policy
 * entries; SignatureNode.getAllTimestamps collects these.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimeStamp extends XMLNode {

	public AccuracyNode accuracy;
	public HashMap<String, String> signedAttributes = new HashMap<>();
	public List<PolicyInformation> policyInformationList = new ArrayList<>();
	
	public TimeStamp() {
		super(false);
	}
}
