/*
 * Signature-flagged node describing one signer, with its attributes, policies, certificate and
 * optional SignatureTimeStamp.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Signer extends XMLNode {

	public HashMap<String, String> qcStatements = new HashMap<>();
	public List<PolicyInformation> policyInformationList = new ArrayList<>();
	public String cadesCompliant;
	public HashMap<String, String> directoryAttributes = new HashMap<>();
	public HashMap<String, String> signedAttributes= new HashMap<>();
	public SignatureTimeStamp signatureTimeStamp;
	/**
	 * Hides XMLNode.certificate, so access through an XMLNode reference reads that other, separate
	 * field.
	 */
	public X509Certificate certificate;
	
	public Signer() {
		super(true);
	}
}
