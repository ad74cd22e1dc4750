/*
 * Turns the verifier's report stream into a QDigitSign tree. Malformed XML surfaces as
 * XmlPullParserException and read failures as IOException.
 */
package com.belvovio.bit4signtool.verifiers.parsers;

import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the verification report XML that the native verifier writes.
 */
public interface VerifyXMLParser {
    QDigitSign parse(InputStream in) throws XmlPullParserException, IOException;
}
