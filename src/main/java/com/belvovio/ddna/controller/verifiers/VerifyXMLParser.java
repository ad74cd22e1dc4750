/*
 * Turns an XML document with a QDigitSign root into a tree of node objects: signature and
 * timeStamp nodes, each holding certificate details, policy lists, error lists, embedded
 * timestamps and nested countersigners. Parsing is a hand-written pull loop in which readers call
 * one another by element name, and countersigner reading recurses for nested countersigners. Each
 * element reader is entered with the parser on or just before its element's content and consumes
 * events up to its own end tag. When the input parses, it returns with the parser left on that end
 * tag, so the caller's next call moves past it. All state lives in local variables and the single
 * XmlPullParser passed down, so the class keeps no per-document state.
 */
package com.belvovio.ddna.controller.verifiers;

import android.util.Xml;

import com.belvovio.ddna.controller.utils.OIDS;
import com.belvovio.ddna.controller.verifiers.nodes.AccuracyNode;
import com.belvovio.ddna.controller.verifiers.nodes.CounterSignerNode;
import com.belvovio.ddna.controller.verifiers.nodes.DetailedErrors;
import com.belvovio.ddna.controller.verifiers.nodes.PolicyInformation;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;
import com.belvovio.ddna.core.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only two constants, and parse creates a fresh parser on every call, so one instance can
 * parse several documents in turn.
 */
public class VerifyXMLParser {

    /**
     * Tag for the Logger calls that trace element names inside detailedErrors.
     */
    private final String LOG_TAG = VerifyXMLParser.class.getSimpleName();
    /**
     * A null namespace passed to require means the namespace is not checked, which fits the parser
     * having namespace processing turned off.
     */
    private final static String ns = null;

    /**
     * Returns the root node for the whole document, or throws on malformed XML or a root other
     * than QDigitSign; the stream is closed in the finally block even when parsing throws.
     */
    public QDigitSign parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag text including any
            // prefix, so every name comparison below only matches unprefixed elements.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Android's relaxed mode lets the parser accept some non-conforming markup instead of
            // throwing.
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            // nextTag skips the prolog, whitespace and comments so readDocument starts on the root
            // start tag; it throws if the first significant content is not a tag.
            parser.nextTag();
            return readDocument(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Walks the children of the root, handing each signature and timeStamp start tag to its reader
     * and passing the returned node to result.insertNode; any other element is skipped event by
     * event, so its content is ignored.
     */
    private QDigitSign readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the current event is a QDigitSign start tag, so a
        // document with another root is rejected before any attribute is read.
        parser.require(XmlPullParser.START_TAG, ns, "QDigitSign");
        QDigitSign result = new QDigitSign();
        // Attributes are kept as raw strings; an absent attribute yields null.
        result.release = parser.getAttributeValue(null, "release");
        result.releaseDate = parser.getAttributeValue(null, "releaseDate");
        result.downloadCRL = parser.getAttributeValue(null, "downloadCRL");
        result.useProxy = parser.getAttributeValue(null, "useProxy");

        String name;
        boolean flag = false;
        // The loop is driven by a local event type rather than calling next on every pass, so a
        // branch can choose to re-handle the parser's current event, as the signature and
        // timeStamp branches do.
        int eventType = parser.getEventType();
        while (!flag) {
            // getName is null for text events, but only the tag cases compare the name, so that
            // null is never dereferenced.
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // the nested readers stop on their own closing tag, so handle that tag next
                    if (name.equals("signature")) {
                        result.insertNode(readSignatureData(parser));
                        eventType = XmlPullParser.END_TAG;
                    } else if (name.equals("timeStamp")) {
                        result.insertNode(readTimeStamp(parser));
                        eventType = XmlPullParser.END_TAG;
                    } else {
                        // Covers the root start tag itself on the first pass and any unrecognised
                        // child element, by simply advancing.
                        eventType = parser.next();
                    }
                    break;
                // No break follows, so every end tag also falls into default and advances the
                // parser; for QDigitSign this one extra next runs after flag is set, and the loop
                // then stops.
                case XmlPullParser.END_TAG:
                    if (name.equals("QDigitSign")) {
                        flag = true;
                    } else if (name.equals("signature")) {

                    }
                default:
                    eventType = parser.next();
                    break;
            }
        }

        return result;
    }

    /**
     * Builds one SignatureNode from a signature element: known child elements go to their
     * dedicated readers, and any other leaf element, one with no child tags, is kept in textnodes
     * under its tag name.
     */
    private SignatureNode readSignatureData(XmlPullParser parser) throws XmlPullParserException, IOException {
        SignatureNode result = new SignatureNode();
        result.filename = parser.getAttributeValue(null, "filename");
        result.filetype = parser.getAttributeValue(null, "filetype");
        result.content = parser.getAttributeValue(null, "content");
        // Integer.valueOf throws NumberFormatException when signatureLevel is absent or not a
        // decimal integer, and that unchecked exception is not caught anywhere in this class, so
        // it leaves parse.
        result.signatureLevel = Integer.valueOf(parser.getAttributeValue(null, "signatureLevel"));
        result.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");

        boolean flag = false;
        String name;
        String currentKey = "";
        String currentValue = "";
        // Steps off the signature start tag before the loop, so the first event handled is its
        // first child or text.
        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each dedicated reader returns with the parser on its element's end tag, and
                    // the shared next at the bottom of the loop moves past it, so that end tag
                    // never reaches the END_TAG branch here. readCountersigner is given this
                    // signature's filename rather than reading one from its own element.
                    if (name.equals("subject"))
                        result.subject = readForHashMap(parser, "subject");
                    else if (name.equals("issuer"))
                        result.issuer = readForHashMap(parser, "issuer");
                    else if (name.equals("directoryAttributes"))
                        result.directoryAttributes = readForHashMap(parser, "directoryAttributes");
                    else if (name.equals("policyInformationList"))
                        result.policyInformationList = readPolicyInformationList(parser);
                    else if (name.equals("qcStatements"))
                        result.qcStatements = readForHashMap(parser, "qcStatements");
                    else if (name.equals("signedAttributes"))
                        result.signedAttributes = readForHashMap(parser, "signedAttributes");
                    else if (name.equals("signatureTimeStamp"))
                        result.signatureTimeStamp = readSignatureTimestamp(parser);
                    else if (name.equals("countersigner"))
                        result.countersigners.add(readCountersigner(parser, result.filename));
                    else if (name.equals("detailedErrors"))
                        result.detailedErrors = readDetailedErrors(parser);
                    else if (name.equals("legalReference"))
                        readLegalReference(parser, result);
                    else if (name.equals("certificate"))
                        result.certificate = readCertificate(parser);
                    else {
                        // Remembers the latest unrecognised tag; the text that follows is paired
                        // with it when the matching end tag arrives. Example: an element status
                        // holding the text OK sets currentKey to status and currentValue to OK,
                        // and its end tag stores status=OK in textnodes.
                        if (!currentKey.equals(name)) {
                            currentKey = name;
                        }
                    }

                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text between tags is ignored, so indentation never
                    // overwrites a value; non-blank text is stored untrimmed.
                    if (parser.getText().trim().length() > 0) {
                        currentValue = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equals("signature")) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    } else {
                        // Storing only when the end tag matches the remembered key keeps container
                        // elements, whose last seen start tag was a child, out of textnodes; a
                        // leaf without text stores the empty string left by the previous reset.
                        if (currentKey.equals(name)) {
                            result.textnodes.put(currentKey, currentValue);
                        }
                        // Reset after every end tag so a later container end tag or a text-less
                        // leaf cannot reuse the previous element's key or value.
                        currentKey = "";
                        currentValue = "";
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }

    /**
     * Reads the text content of a certificate element as an encoded X.509 certificate, returning
     * null when the element has no text or the text does not decode to a certificate.
     */
    private X509Certificate readCertificate(XmlPullParser parser) {
        CertificateFactory certFactory;
        X509Certificate cert = null;
        InputStream bis = null;
        try {
            // Anything other than a text event right after the start tag, such as an empty
            // element's end tag, yields null with the parser already on that event.
            if (parser.next() != XmlPullParser.TEXT) return null;
            certFactory = CertificateFactory.getInstance("X.509");
            // The element text is converted with the platform default charset and handed to the
            // X.509 factory, which throws CertificateException if the bytes do not decode to a
            // certificate.
            bis = new ByteArrayInputStream(parser.getText().getBytes());
            cert = (X509Certificate) certFactory
                    .generateCertificate(bis);
            // Moves onto the certificate end tag, matching the other readers' contract; if an
            // exception skips this step, the parser stays on the text and the caller's next call
            // lands on the end tag instead.
            parser.next();
        } catch (CertificateException | XmlPullParserException | IOException e) {
            // an unreadable certificate is returned as whatever was parsed so far
        } finally {
            // Closing a ByteArrayInputStream has no effect, but the stream is still released in
            // finally on every path.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cert;
    }

    /**
     * Collects error elements into result.errors keyed by their failure attribute, each value a
     * map of the failure, description, flag and flaghex attributes; two errors with the same
     * failure value leave only the later one in the map.
     */
    private DetailedErrors readDetailedErrors(XmlPullParser parser) throws XmlPullParserException, IOException {
        DetailedErrors result = new DetailedErrors();
        boolean flag = false;

        // The hex mask is read from the attribute spelled bitmaskhex, all lowercase.
        result.bitmask = parser.getAttributeValue(null, "bitmask");
        result.bitmaskHex = parser.getAttributeValue(null, "bitmaskhex");

        String name;
        String currentKey = null;
        HashMap<String, String> currentMap = null;

        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            // Every element name met inside detailedErrors, start and end tags alike, is written
            // to the log at error level; text events have no name and are skipped.
            if (name != null)
                Logger.error(LOG_TAG, "DetailedErrors; " + name);
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only error elements open a new map; other start tags are ignored, and no
                    // text content is read, since all error data comes from attributes.
                    if (name.equals("error")) {
                        currentKey = parser.getAttributeValue(null, "failure");
                        currentMap = new HashMap<>();
                        currentMap.put("failure", currentKey);
                        currentMap.put("description", parser.getAttributeValue(null, "description"));
                        currentMap.put("flag", parser.getAttributeValue(null, "flag"));
                        currentMap.put("flaghex", parser.getAttributeValue(null, "flaghex"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns straight from the loop, leaving the parser on the detailedErrors end
                    // tag as the callers expect.
                    if (name.equals("detailedErrors")) {
                        return result;
                    }
                    if (name.equals("error")) {
                        result.errors.put(currentKey, currentMap);
                        currentKey = null;
                    }
                default:
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }

    /**
     * Builds a CounterSignerNode from a countersigner element with the same dispatch as
     * readSignatureData, recursing for nested countersigner elements; every nested node gets the
     * same filename passed in from the enclosing signature.
     */
    private CounterSignerNode readCountersigner(XmlPullParser parser, String filename) throws XmlPullParserException, IOException {
        CounterSignerNode result = new CounterSignerNode();
        result.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        result.filetype = parser.getAttributeValue(null, "filetype");
        result.filename = filename;
        boolean flag = false;
        String name;
        String currentKey = "";
        String currentValue = "";
        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equals("subject"))
                        result.subject = readForHashMap(parser, "subject");
                    else if (name.equals("issuer"))
                        result.issuer = readForHashMap(parser, "issuer");
                    else if (name.equals("directoryAttributes"))
                        result.directoryAttributes = readForHashMap(parser, "directoryAttributes");
                    else if (name.equals("policyInformationList"))
                        result.policyInformationList = readPolicyInformationList(parser);
                    else if (name.equals("qcStatements"))
                        result.qcStatements = readForHashMap(parser, "qcStatements");
                    else if (name.equals("signedAttributes"))
                        result.signedAttributes = readForHashMap(parser, "signedAttributes");
                    else if (name.equals("signatureTimeStamp"))
                        result.signatureTimeStamp = readSignatureTimestamp(parser);
                    else if (name.equals("countersigner"))
                        result.countersigners.add(readCountersigner(parser, filename));
                    else if (name.equals("detailedErrors"))
                        result.detailedErrors = readDetailedErrors(parser);
                    else if (name.equals("legalReference"))
                        readLegalReference(parser, result);
                    else if (name.equals("certificate"))
                        result.certificate = readCertificate(parser);
                    else {
                        if (!currentKey.equals(name)) {
                            currentKey = name;
                        }
                    }

                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        currentValue = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equals("countersigner")) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    } else {
                        // Unlike readSignatureData, every end tag other than countersigner stores
                        // the most recent unrecognised tag name with the current value without
                        // checking that the names match, and only the value is reset here, not the
                        // key.
                        result.textnodes.put(currentKey, currentValue);
                        currentValue = "";
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }

    /**
     * Builds a top-level TimeStamp node from a timeStamp element with the same leaf-text
     * collection as readCountersigner but a different set of recognised children: accuracy is read
     * here, while countersigner, directoryAttributes, qcStatements and signatureTimeStamp fall
     * through to the text path.
     */
    private TimeStamp readTimeStamp(XmlPullParser parser) throws XmlPullParserException, IOException {
        TimeStamp result = new TimeStamp();
        result.filename = parser.getAttributeValue(null, "filename");
        result.filetype = parser.getAttributeValue(null, "filetype");
        result.detachedDocument = parser.getAttributeValue(null, "detachedDocument");
        result.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        // As in readSignatureData, a missing or non-numeric signatureLevel throws
        // NumberFormatException out of parse.
        result.signatureLevel = Integer.valueOf(parser.getAttributeValue(null, "signatureLevel"));

        boolean flag = false;
        String name;
        String currentKey = "";
        String currentValue = "";
        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equals("subject"))
                        result.subject = readForHashMap(parser, "subject");
                    else if (name.equals("issuer"))
                        result.issuer = readForHashMap(parser, "issuer");
                    else if (name.equals("policyInformationList"))
                        result.policyInformationList = readPolicyInformationList(parser);
                    else if (name.equals("signedAttributes"))
                        result.signedAttributes = readForHashMap(parser, "signedAttributes");
                    else if (name.equals("detailedErrors"))
                        result.detailedErrors = readDetailedErrors(parser);
                    else if (name.equals("accuracy"))
                        result.accuracy = readAccuracy(parser);
                    else if (name.equals("certificate"))
                        result.certificate = readCertificate(parser);
                    else if (name.equals("legalReference"))
                        readLegalReference(parser, result);
                    else {
                        if (!currentKey.equals(name)) {
                            currentKey = name;
                        }
                    }

                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        currentValue = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equals("timeStamp")) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    } else {
                        result.textnodes.put(currentKey, currentValue);
                        currentValue = "";
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Reads the signatureTimeStamp embedded in a signature or countersigner into a TimeStamp; only
     * cadesCompliant and filetype come from attributes here, so filename, detachedDocument and
     * signatureLevel keep whatever the TimeStamp constructor sets.
     */
    private TimeStamp readSignatureTimestamp(XmlPullParser parser) throws XmlPullParserException, IOException {
        TimeStamp result = new TimeStamp();
        result.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        result.filetype = parser.getAttributeValue(null, "filetype");

        boolean flag = false;
        String name;
        String currentKey = "";
        String currentValue = "";
        parser.next();
        int eventType = parser.getEventType();

        while (!flag) {
            name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Recognises the same child elements as readTimeStamp and differs only in
                    // stopping on the signatureTimeStamp end tag.
                    if (name.equals("subject"))
                        result.subject = readForHashMap(parser, "subject");
                    else if (name.equals("issuer"))
                        result.issuer = readForHashMap(parser, "issuer");
                    else if (name.equals("policyInformationList"))
                        result.policyInformationList = readPolicyInformationList(parser);
                    else if (name.equals("signedAttributes"))
                        result.signedAttributes = readForHashMap(parser, "signedAttributes");
                    else if (name.equals("detailedErrors"))
                        result.detailedErrors = readDetailedErrors(parser);
                    else if (name.equals("accuracy"))
                        result.accuracy = readAccuracy(parser);
                    else if (name.equals("legalReference"))
                        readLegalReference(parser, result);
                    else if (name.equals("certificate"))
                        result.certificate = readCertificate(parser);
                    else {
                        if (!currentKey.equals(name)) {
                            currentKey = name;
                        }
                    }

                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        currentValue = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equals("signatureTimeStamp")) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    } else {
                        result.textnodes.put(currentKey, currentValue);
                        currentValue = "";
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Reads the seconds, millis and micros child values into an AccuracyNode that starts at zero,
     * so a component missing from the document stays 0. Example: seconds 1 and millis 500 with no
     * micros element give 1, 500 and 0.
     */
    private AccuracyNode readAccuracy(XmlPullParser parser) throws XmlPullParserException, IOException {
        AccuracyNode result = new AccuracyNode(0, 0, 0);
        boolean flag = false;
        String name;
        String currentKey = null;
        int currentValue = 0;
        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // A recognised start tag arms currentKey so that the next text event is parsed
                    // as its value.
                    if (name.equals("seconds") || name.equals("millis") || name.equals("micros")) {
                        currentKey = name;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only the first text event after seconds, millis or micros is parsed; the key
                    // is then cleared so later text, such as whitespace before the next tag,
                    // cannot change the value.
                    if (currentKey != null) {
                        if (parser.getText().trim().length() > 0) {
                            try {
                                // The text is trimmed before conversion, so surrounding whitespace
                                // is allowed; anything that is not a decimal int, including
                                // numbers beyond int range, becomes 0.
                                currentValue = Integer.valueOf(parser.getText().trim());
                            } catch (NumberFormatException ex) {
                                currentValue = 0;
                            }
                        }
                        currentKey = null;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Each component is set on its own end tag from the most recently parsed
                    // number.
                    if (name.equals("seconds")) {
                        result.setSeconds(currentValue);
                    } else if (name.equals("millis")) {
                        result.setMillis(currentValue);
                    } else if (name.equals("micros")) {
                        result.setMicros(currentValue);
                    } else if (name.equals("accuracy")) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Builds the list of PolicyInformation entries, each with a policyID and a list of qualifier
     * maps whose entries come from leaf elements keyed by tag name. Example: a policyInformation
     * holding policyID p1 and a policyQualifier with a cps leaf of text x yields one entry with
     * policyID p1 and one qualifier map cps=x.
     */
    private List<PolicyInformation> readPolicyInformationList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PolicyInformation> result = new ArrayList<>();
        boolean flag = false;
        String name;
        String currentValue = "";
        String currentKey = "";
        PolicyInformation currentPolicyInformation;
        HashMap<String, String> currentPolicyQualifier;

        parser.next();
        int eventType = parser.getEventType();
        // Both holders exist before any tag is seen, so an end tag arriving before its container's
        // start tag writes into a placeholder instead of dereferencing null.
        currentPolicyInformation = new PolicyInformation();
        currentPolicyQualifier = new HashMap<>();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // This check is not an else-if, so a policyInformation start tag also runs the
                    // else below and becomes currentKey.
                    if (name.equals("policyInformation"))
                        currentPolicyInformation = new PolicyInformation();

                    if (name.equals("policyQualifier")) {
                        currentPolicyQualifier = new HashMap<>();
                    } else {
                        currentKey = name;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        currentValue = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The policyID takes the latest non-blank text; currentValue is never reset,
                    // so it is the last text seen anywhere before this end tag.
                    if (name.equals("policyID")) {
                        currentPolicyInformation.policyID = currentValue;
                    } else if (name.equals("policyQualifier")) {
                        currentPolicyInformation.policyQualifiers.add(currentPolicyQualifier);
                    } else if (name.equals("policyInformation")) {
                        result.add(currentPolicyInformation);
                    } else if (name.equals("policyInformationList")) {
                        // leave the parser on the policyInformationList closing tag
                        flag = true;
                        continue;
                    } else {
                        // Any other end tag, such as a qualifier leaf, records the latest key and
                        // text in the current qualifier map; that map is attached to the policy
                        // only when the policyQualifier end tag arrives.
                        currentPolicyQualifier.put(currentKey, currentValue);
                    }

                default:
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }

    /**
     * Flattens the children of one section into a map from tag name to text, stopping on the end
     * tag named by keySelector. For subject and issuer, only elements with non-blank text appear;
     * for other sections, each child tag is first entered as true and then overwritten by its text
     * if it has any. Example: a qcStatements section with an empty element a and an element b
     * holding x gives a=true and b=x.
     */
    private HashMap<String, String> readForHashMap(XmlPullParser parser, String keySelector) throws XmlPullParserException, IOException {
        HashMap<String, String> result = new HashMap<>();
        boolean flag = false;
        String name;
        String currentKey = "";
        // Steps past the section's own start tag, so the section name itself never becomes a key.
        parser.next();
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Elements for unrecognised OIDs are keyed by the name OIDS.getOID returns for
                    // their OID attribute instead of by the tag name.
                    if (name.equals("unknownOID"))
                        name = OIDS.getOID(parser.getAttributeValue(null, "OID"));
                    if (keySelector != null && !keySelector.equals("subject") && !keySelector.equals("issuer")) {
                        result.put(name, "true");
                    }
                    currentKey = name;
                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        // Text is stored untrimmed under the most recent start tag, so a later
                        // non-blank text run inside the same element replaces an earlier one.
                        result.put(currentKey, parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:

                    // Any end tag matching the section name ends the map, so the section must
                    // contain no child of the same name.
                    if (name.equals(keySelector)) {
                        // leave the parser on the closing tag
                        flag = true;
                        continue;
                    }
                default:
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }

    /**
     * Copies the status and text of a legalReference element into the node passed in rather than
     * returning a value; callers pass the node they are building.
     */
    private void readLegalReference(XmlPullParser parser, XMLNode currentNode) throws XmlPullParserException, IOException {
        boolean flag = false;
        String name;
        // Unlike the other readers, this one starts on the current event without calling next, so
        // the first pass handles the legalReference start tag and reads its own status attribute.
        int eventType = parser.getEventType();
        while (!flag) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each start tag seen here must carry a status attribute, since its value is
                    // dereferenced; a case-insensitive OK sets the flag true and any other status
                    // sets it false, with the last start tag deciding.
                    currentNode.isLegalReferenceValid = parser.getAttributeValue(null, "status").equalsIgnoreCase("OK");
                    break;
                case XmlPullParser.TEXT:
                    if (parser.getText().trim().length() > 0) {
                        // The last non-blank text inside the element is kept, untrimmed.
                        currentNode.legalReference = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The parser is left on the legalReference closing tag, so the caller sees it
                    // next.
                    if (name.equals("legalReference")) {
                        flag = true;
                        continue;
                    }
                default:
                    break;
            }
            eventType = parser.next();
        }
    }

}
