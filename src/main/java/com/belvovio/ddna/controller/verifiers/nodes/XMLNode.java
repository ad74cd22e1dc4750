/*
 * Base node of the verification tree, holding file content, text and date maps, certificate
 * subject and issuer, errors, and the level used for grouping.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.security.cert.X509Certificate;
import java.util.HashMap;

public class XMLNode {
	public boolean isLegalReferenceValid;

	public String content;
	public String filename;
	public String filetype;
	public HashMap<String, String> textnodes = new HashMap<>();
	public HashMap<String, String> datenodes = new HashMap<>();
	public DetailedErrors detailedErrors = new DetailedErrors();
	
	public X509Certificate certificate;
	public HashMap<String, String> subject = new HashMap<>();
	public HashMap<String, String> issuer = new HashMap<>();

	public String detachedDocument;
	public String legalReference;
	/**
	 * Fixed at construction by each subclass: true for signer-type nodes and false for timestamps.
	 */
	public boolean isSignatureNode;
	public int signatureLevel;
	public String cadesCompliant;
	
	public XMLNode(boolean isSignatureNode) {
		this.isSignatureNode = isSignatureNode;
	}
}
