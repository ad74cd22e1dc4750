/*
 * Signature-flagged node holding its signers, an optional nested SignedData and timestamp, plus
 * content and file name and type.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.List;

public class SignedData extends XMLNode {
	public List<Signer> signer = new ArrayList<>();
	public SignedData signedData;
	public TimeStamp timeStamp;
	public String content;
	public String filename;
	public String filetype;

	public SignedData() {
		super(true);
	}
}
