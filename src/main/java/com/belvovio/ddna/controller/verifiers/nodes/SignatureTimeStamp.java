/*
 * Non-signature node, passing false to XMLNode, for a signature's timestamp, with a cadesCompliant
 * value, signed attributes and policy entries.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignatureTimeStamp extends XMLNode {

	public String cadesCompliant;
	public HashMap<String, String> signedAttributes = new HashMap<>();
	public List<PolicyInformation> policyInformationList = new ArrayList<>();

	public SignatureTimeStamp() {
		super(false);
	}
}
