/*
 * Signature entry in the verification tree, carrying certificate attributes, policies, an optional
 * timestamp and nested countersigners. getAllTimestamps walks that nesting to gather every
 * timestamp.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignatureNode extends XMLNode {

	public HashMap<String, String> qcStatements = new HashMap<>();
	public List<PolicyInformation> policyInformationList = new ArrayList<>();
	public String cadesCompliant;
	public HashMap<String, String> directoryAttributes = new HashMap<>();
	public HashMap<String, String> signedAttributes= new HashMap<>();
	
	public TimeStamp signatureTimeStamp;
	public List<XMLNode> countersigners = new ArrayList<>();
	
	public SignatureNode() {
		super(true);
	}
	
	/**
	 * Works depth-first, with this node's own timestamp first and then each countersigner's. Every
	 * countersigner must be a SignatureNode, or the cast throws.
	 */
	public List<TimeStamp> getAllTimestamps() {
		List<TimeStamp> timeStamps = new ArrayList<>();
		
		if (signatureTimeStamp != null)
			timeStamps.add(signatureTimeStamp);
				
		if (countersigners.size() > 0) {
			for (XMLNode countersigner : countersigners) {
				timeStamps.addAll(((SignatureNode) countersigner).getAllTimestamps());
			}
		}
		
		return timeStamps;
	}
}
