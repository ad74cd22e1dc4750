/*
 * Turns an XML verification report into a QDigitSign tree by recursive descent over one Android
 * pull parser. parse sets up the parser and hands it to readDocument, which sends each signature
 * and timeStamp element to its own reader. Those readers call smaller readers for attribute maps,
 * policy lists, accuracy, error lists, certificates and legal references, and readCountersigner
 * calls itself for nested countersigners. The readers share the parser's position: most are
 * entered on their element's start tag and return while still on its end tag, so the caller's
 * next() moves past it. Leaf elements that no reader claims are kept as name-to-text pairs in a
 * textnodes map.
 */
package com.belvovio.bit4signtool.verifiers.parsers;

import android.util.Log;
import android.util.Xml;

import com.belvovio.bit4signtool.OIDS;
import com.belvovio.ddna.controller.verifiers.nodes.AccuracyNode;
import com.belvovio.ddna.controller.verifiers.nodes.CounterSignerNode;
import com.belvovio.ddna.controller.verifiers.nodes.DetailedErrors;
import com.belvovio.ddna.controller.verifiers.nodes.PolicyInformation;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;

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
 * Holds no per-document state apart from a log tag, so every piece of parsing state lives in
 * locals of the reader methods.
 */
public class VerifyXMLParserImpl implements VerifyXMLParser {

    /**
     * The tag takes the interface's simple name, not this class's, and is used only by the logging
     * in readDetailedErrors.
     */
    private final String LOG_TAG = VerifyXMLParser.class.getSimpleName();

    @Override
    public QDigitSign parse(InputStream in) throws XmlPullParserException, IOException {
        // The finally block closes the caller's stream whether parsing returns or throws, so the
        // stream cannot be reused after this call.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns tags as written, and the null
            // namespace passed to require and getAttributeValue is the one the pull API expects in
            // this mode.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            // A null encoding lets the parser choose the encoding from the XML declaration or its
            // default.
            parser.setInput(in, null);
            // nextTag skips the prolog and leading whitespace so the parser sits on the root start
            // tag that readDocument requires.
            parser.nextTag();
            return readDocument(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Null means "no namespace", the only value that fits with namespace processing turned off.
     */
    private static final String ns = null;

    private QDigitSign readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Throws XmlPullParserException unless the current event is the start tag of QDigitSign.
        parser.require(XmlPullParser.START_TAG, ns, "QDigitSign");

        QDigitSign doc = new QDigitSign();
        // These attributes are read while still on the root start tag, and any that are absent are
        // stored as null.
        doc.release = parser.getAttributeValue(null, "release");
        doc.releaseDate = parser.getAttributeValue(null, "releaseDate");
        doc.downloadCRL = parser.getAttributeValue(null, "downloadCRL");
        doc.useProxy = parser.getAttributeValue(null, "useProxy");

        boolean done = false;

        // The loop begins on the root's own START_TAG event, which takes the skip branch below and
        // simply advances.
        int eventType = parser.getEventType();
        String name;

        while (!done) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Each child reader returns positioned on its element's end tag, and the break
                    // then leads to the single next() at the bottom.
                    if (name.equals("signature")) {
                        doc.insertNode(readSignatureData(parser));
                    } else if (name.equals("timeStamp")) {
                        doc.insertNode(readTimeStamp(parser));
                    } else {
                        // Root and unknown start tags are skipped; continue avoids the second
                        // next() at the bottom so no event is lost.
                        eventType = parser.next();
                        continue;
                    }

                } break;
                case XmlPullParser.END_TAG: {
                    // Only the root's end tag stops the loop, and every other end tag is passed
                    // over.
                    if (name.equals("QDigitSign")) {
                        done = true;
                    } else if (name.equals("signature")) {
                    }

                } break;
            }
            eventType = parser.next();
        }

        return doc;
    }


    /**
     * Entered on a signature start tag; reads its attributes, then walks the children until
     * </signature>, sending known elements to sub-readers and collecting other leaf text into
     * textnodes.
     */
    private SignatureNode readSignatureData(XmlPullParser parser) throws XmlPullParserException, IOException {
        SignatureNode node = new SignatureNode();
        node.filename = parser.getAttributeValue(null, "filename");
        node.filetype = parser.getAttributeValue(null, "filetype");
        node.content = parser.getAttributeValue(null, "content");
        // Integer.valueOf throws NumberFormatException when signatureLevel is missing or not a
        // number, and that exception escapes parse.
        node.signatureLevel = Integer.valueOf(parser.getAttributeValue(null, "signatureLevel"));
        node.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");

        boolean go = true;
        // tmp holds the name of the latest unclaimed start tag and value holds the latest
        // non-blank text, and together they form the next textnodes entry.
        int eventType = parser.next();
        String name, tmp;
        tmp = "";
        String value = "";

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (name.equals("subject")) {
                        node.subject = readForHashMap(parser, "subject");
                    } else if (name.equals("issuer")) {
                        node.issuer = readForHashMap(parser, "issuer");
                    } else if (name.equals("directoryAttributes")) {
                        node.directoryAttributes = readForHashMap(parser, "directoryAttributes");
                    } else if (name.equals("policyInformationList")) {
                        node.policyInformationList = readPolicyInformationList(parser);
                    } else if (name.equals("qcStatements")) {
                        node.qcStatements = readForHashMap(parser, "qcStatements");
                    } else if (name.equals("signedAttributes")) {
                        node.signedAttributes = readForHashMap(parser, "signedAttributes");
                    } else if (name.equals("signatureTimeStamp")) {
                        node.signatureTimeStamp = readSignatureTimestamp(parser);
                    } else if (name.equals("countersigner")) {
                        // Countersigners may be nested to any depth
                        node.countersigners.add(readCountersigner(parser, node.filename));
                    } else if (name.equals("detailedErrors")) {
                        node.detailedErrors = readDetailedErrors(parser);
                    } else if (name.equals("legalReference")) {
                        readLegalReference(parser, node);
                    } else if (name.equals("certificate")) {
                        node.certificate = readCertificate(parser);
                    } else {
                        // For example, <signingTime>X</signingTime> sets tmp to signingTime, the
                        // TEXT event sets value to X, and the matching end tag stores signingTime
                        // -> X.
                        tmp = name;
                        eventType = parser.next();
                        continue;
                    }

                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("signature")) {
                        go = false;
                        // continue skips next(), so the parser is left on </signature> for
                        // readDocument to step past.
                        continue;
                    } else {
                        // An entry is stored only when the closing name matches the remembered
                        // one, so end tags of other elements add nothing; both tmp and value are
                        // reset after every non-signature end tag.
                        if (tmp.equals(name)) {
                            node.textnodes.put(tmp, value);
                        }
                        tmp = "";
                        value = "";
                    }
                } break;
                case XmlPullParser.TEXT: {
                    // Whitespace-only text between tags is ignored so it cannot overwrite value,
                    // and kept text is stored untrimmed.
                    if (parser.getText().trim().length() > 0) {
                        value = parser.getText();
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Decodes the element's direct text with the standard X.509 CertificateFactory, which accepts
     * DER bytes or Base64 text with BEGIN/END markers; returns null if there is no text or
     * decoding fails.
     */
    private X509Certificate readCertificate(XmlPullParser parser) {

        X509Certificate ret = null;

        InputStream inputSream = null;
        try {
            try {
                // On an empty element or one whose first child is a tag, this returns null and
                // leaves the parser on that event.
                if (parser.next() != XmlPullParser.TEXT) return null;

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // getBytes uses the platform default charset, which is enough for ASCII Base64
                // text.
                inputSream = new ByteArrayInputStream(parser.getText().getBytes());
                ret = (X509Certificate) cf.generateCertificate(inputSream);
                // Steps onto the certificate's end tag, so the caller's next() moves past it as it
                // does for the other readers.
                parser.next();
            } catch (CertificateException | XmlPullParserException | IOException e1) {
                // Unreadable certificate data is ignored
            }
        } finally {
            try {
                // The byte stream is closed in finally whether decoding succeeded or not.
                if (null != inputSream) inputSream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Collects the attributes of each error element into a small map and files it in errors under
     * its failure attribute; the bitmask attributes come from the detailedErrors start tag.
     */
    private DetailedErrors readDetailedErrors(XmlPullParser parser) throws XmlPullParserException, IOException {
        DetailedErrors node = new DetailedErrors();
        node.bitmask = parser.getAttributeValue(null, "bitmask");
        node.bitmaskHex = parser.getAttributeValue(null, "bitmaskhex");

        boolean go = true;
        int eventType = parser.next();
        HashMap<String, String> tmp = null;
        String name, index = null;

        while (go) {
            name = parser.getName();
            // Every named event inside the block is logged at error level, which is useful for
            // tracing parser position.
            if (null != name) Log.e(LOG_TAG, "DetailedErrors; " + name);
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (name.equals("error")) {
                        // index keeps the failure value until the matching </error> files the map,
                        // after which it is cleared.
                        index = parser.getAttributeValue(null, "failure");
                        tmp = new HashMap<>();
                        tmp.put("failure", index);
                        tmp.put("description", parser.getAttributeValue(null, "description"));
                        tmp.put("flag", parser.getAttributeValue(null, "flag"));
                        tmp.put("flaghex", parser.getAttributeValue(null, "flaghex"));
                    } else {
                        // Other start tags are skipped with continue so the bottom next() does not
                        // consume a second event.
                        eventType = parser.next();
                        continue;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("detailedErrors")) {
                        go = false;
                        // Leaves the parser on </detailedErrors> for the caller.
                        continue;
                    } else if (name.equals("error")) {
                        node.errors.put(index, tmp);
                        index = null;
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Mirrors readSignatureData for a countersigner element and stops on </countersigner>. It has
     * no filename attribute of its own, so the enclosing signature's filename is passed down
     * through every level of nesting.
     */
    private CounterSignerNode readCountersigner(XmlPullParser parser, String filename) throws XmlPullParserException, IOException {
        CounterSignerNode node = new CounterSignerNode();
        node.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        node.filetype = parser.getAttributeValue(null, "filetype");
        node.filename = filename;

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = "";
        String value = "";

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (name.equals("subject")) {
                        node.subject = readForHashMap(parser, "subject");
                    } else if (name.equals("issuer")) {
                        node.issuer = readForHashMap(parser, "issuer");
                    } else if (name.equals("directoryAttributes")) {
                        node.directoryAttributes = readForHashMap(parser, "directoryAttributes");
                    } else if (name.equals("policyInformationList")) {
                        node.policyInformationList = readPolicyInformationList(parser);
                    } else if (name.equals("qcStatements")) {
                        node.qcStatements = readForHashMap(parser, "qcStatements");
                    } else if (name.equals("signedAttributes")) {
                        node.signedAttributes = readForHashMap(parser, "signedAttributes");
                    } else if (name.equals("signatureTimeStamp")) {
                        node.signatureTimeStamp = readSignatureTimestamp(parser);
                    } else if (name.equals("countersigner")) {
                        // Countersigners may be nested to any depth
                        node.countersigners.add(readCountersigner(parser, filename));
                    } else if (name.equals("detailedErrors")) {
                        node.detailedErrors = readDetailedErrors(parser);
                    } else if (name.equals("legalReference")) {
                        readLegalReference(parser, node);
                    } else if (name.equals("certificate")) {
                        node.certificate = readCertificate(parser);
                    } else {
                        tmp = name;
                        eventType = parser.next();
                        continue;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("countersigner")) {
                        go = false;
                        continue;
                    } else {
                        // Unlike readSignatureData, the pair is stored at every other end tag
                        // without checking that tmp matches the closing name, and only value is
                        // reset afterwards.
                        node.textnodes.put(tmp, value);
                        value = "";
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        value = parser.getText();
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Reads a top-level timeStamp element, which also carries filename and detachedDocument
     * attributes and may contain an accuracy child, and stops on </timeStamp>.
     */
    private TimeStamp readTimeStamp(XmlPullParser parser) throws XmlPullParserException, IOException {
        TimeStamp node = new TimeStamp();
        node.filename = parser.getAttributeValue(null, "filename");
        node.filetype = parser.getAttributeValue(null, "filetype");
        node.detachedDocument = parser.getAttributeValue(null, "detachedDocument");
        node.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        // As with signatures, a missing or non-numeric signatureLevel throws NumberFormatException
        // out of parse.
        node.signatureLevel = Integer.valueOf(parser.getAttributeValue(null, "signatureLevel"));

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = "";
        String value = "";

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (name.equals("subject")) {
                        node.subject = readForHashMap(parser, "subject");
                    } else if (name.equals("issuer")) {
                        node.issuer = readForHashMap(parser, "issuer");
                    } else if (name.equals("policyInformationList")) {
                        node.policyInformationList = readPolicyInformationList(parser);
                    } else if (name.equals("signedAttributes")) {
                        node.signedAttributes = readForHashMap(parser, "signedAttributes");
                    } else if (name.equals("detailedErrors")) {
                        node.detailedErrors = readDetailedErrors(parser);
                    } else if (name.equals("accuracy")) {
                        node.accuracy = readAccuracy(parser);
                    } else if (name.equals("certificate")) {
                        node.certificate = readCertificate(parser);
                    } else if (name.equals("legalReference")) {
                        readLegalReference(parser, node);
                    } else {
                        tmp = name;
                        eventType = parser.next();
                        continue;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("timeStamp")) {
                        go = false;
                        continue;
                    } else {
                        // Stored at every other end tag without matching names; only value is
                        // reset, as in readCountersigner.
                        node.textnodes.put(tmp, value);
                        value = "";
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        value = parser.getText();
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Reads a signatureTimeStamp nested in a signature or countersigner; only two attributes are
     * set, so filename, detachedDocument and signatureLevel keep whatever TimeStamp starts with.
     */
    private TimeStamp readSignatureTimestamp(XmlPullParser parser) throws XmlPullParserException, IOException {
        TimeStamp node = new TimeStamp();
        node.cadesCompliant = parser.getAttributeValue(null, "cadesCompliant");
        node.filetype = parser.getAttributeValue(null, "filetype");

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = "";
        String value = "";

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (name.equals("subject")) {
                        node.subject = readForHashMap(parser, "subject");
                    } else if (name.equals("issuer")) {
                        node.issuer = readForHashMap(parser, "issuer");
                    } else if (name.equals("policyInformationList")) {
                        node.policyInformationList = readPolicyInformationList(parser);
                    } else if (name.equals("signedAttributes")) {
                        node.signedAttributes = readForHashMap(parser, "signedAttributes");
                    } else if (name.equals("detailedErrors")) {
                        node.detailedErrors = readDetailedErrors(parser);
                    } else if (name.equals("accuracy")) {
                        node.accuracy = readAccuracy(parser);
                    } else if (name.equals("legalReference")) {
                        readLegalReference(parser, node);
                    } else if (name.equals("certificate")) {
                        node.certificate = readCertificate(parser);
                    } else {
                        tmp = name;
                        eventType = parser.next();
                        continue;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    // The loop ends on this element's own end tag and leaves the parser there.
                    if (name.equals("signatureTimeStamp")) {
                        go = false;
                        continue;
                    } else {
                        node.textnodes.put(tmp, value);
                        value = "";
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        value = parser.getText();
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Starts from zero for every unit, so units missing from the XML stay 0.
     */
    private AccuracyNode readAccuracy(XmlPullParser parser) throws XmlPullParserException, IOException {
        AccuracyNode node = new AccuracyNode(0, 0, 0);

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = null;
        int value = 0;

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // tmp marks that a unit start tag was seen, so only the first text event after
                    // it is parsed.
                    if (name.equals("seconds") || name.equals("millis") || name.equals("micros")) {
                        tmp = name;
                    } else {
                        eventType = parser.next();
                        continue;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("seconds")) {
                        // Each setter takes the number held in value when the unit's end tag
                        // arrives.
                        node.setSeconds(value);
                    } else if (name.equals("millis")) {
                        node.setMillis(value);
                    } else if (name.equals("micros")) {
                        node.setMicros(value);
                    } else if (name.equals("accuracy")) {
                        go = false;
                        continue;
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (tmp != null) {
                        if (parser.getText().trim().length() > 0) {
                            // Resetting to 0 before parsing makes non-numeric text count as 0, so
                            // <seconds>2</seconds><millis>abc</millis> gives seconds 2 and millis
                            // 0.
                            value = 0;
                            try {
                                value = Integer.valueOf(parser.getText().trim());
                            } catch (NumberFormatException ignored) {}
                        }
                        // Clearing tmp makes any later text before the next unit tag be ignored.
                        tmp = null;
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }

    /**
     * Builds one PolicyInformation per policyInformation element. Its policyID text becomes the
     * ID, and the leaf children of each policyQualifier are gathered into a map added to the
     * node's qualifier list.
     */
    private List<PolicyInformation> readPolicyInformationList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PolicyInformation> list = new ArrayList<>();

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = "";
        String value = "";
        // The starting node and map are there so end tags seen before any policyInformation or
        // policyQualifier start tag have an object to write into.
        PolicyInformation node = new PolicyInformation();
        HashMap<String, String> hashNode = new HashMap<>();

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // This is a separate if, not part of the chain below, so policyInformation
                    // also reaches the else branch and becomes tmp.
                    if (name.equals("policyInformation")) {
                        node = new PolicyInformation();
                    }

                    if (name.equals("policyQualifier")) {
                        hashNode = new HashMap<>();
                    } else {
                        // tmp records every start tag except policyQualifier, so the next
                        // unhandled end tag pairs it with the latest text.
                        tmp = name;
                    }
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("policyID")) {
                        node.policyID = value;
                    } else if (name.equals("policyQualifier")) {
                        // The qualifier map is added at its end tag, by which point its children
                        // have been stored into it.
                        node.policyQualifiers.add(hashNode);
                    } else if (name.equals("policyInformation")) {
                        list.add(node);
                    } else if (name.equals("policyInformationList")) {
                        // Like the other readers, the parser stops on its own end tag.
                        go = false;
                        continue;
                    } else {
                        // For example, <policyQualifier><cpsURI>u</cpsURI></policyQualifier>
                        // stores cpsURI -> u in hashNode before the qualifier's end tag adds the
                        // map. value is not reset here.
                        hashNode.put(tmp, value);
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        value = parser.getText();
                    }
                } break;
            }
            eventType = parser.next();
        }

        return list;
    }

    /**
     * Flattens every element inside the closeWith element into one name-to-text map, however deep
     * the nesting. Each start tag's name is first stored as "true" so empty flag elements still
     * show up, and any non-blank text then replaces that value.
     */
    private HashMap<String, String> readForHashMap(XmlPullParser parser, String closeWith) throws XmlPullParserException, IOException {
        HashMap<String, String> node = new HashMap<>();

        boolean go = true;
        int eventType = parser.next();
        String name, tmp = "";

        while (go) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // An unknownOID element is keyed by OIDS.getOID applied to its OID attribute
                    // instead of by the tag name.
                    if (name.equals("unknownOID")) {
                        name = parser.getAttributeValue(null, "OID");
                        name = OIDS.getOID(name);
                    }
                    // Example: <subject><CN>Name</CN><flag/></subject> yields CN -> Name and flag
                    // -> true.
                    node.put(name, "true");
                    tmp = name;
                } break;
                case XmlPullParser.END_TAG: {
                    // End tags of children are ignored, so only the end tag named by closeWith
                    // stops the loop.
                    if (name.equals(closeWith)) {
                        go = false;
                        continue;
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        // Text is stored untrimmed under the latest start tag's key.
                        node.put(tmp, parser.getText());
                    }
                } break;
            }
            eventType = parser.next();
        }

        return node;
    }


    /**
     * Uses getEventType instead of next() so the first pass handles the legalReference start tag
     * itself and reads its status attribute.
     */
    private void readLegalReference(XmlPullParser parser, XMLNode xmlNode) throws XmlPullParserException, IOException {
        boolean go = true;
        int eventType = parser.getEventType();
        String name;

        while (go) {
            name = parser.getName();
            switch(eventType) {
                case XmlPullParser.START_TAG: {
                    // The flag is true only when status equals OK, ignoring case. This runs for
                    // every start tag in the loop, and a start tag with no status makes
                    // getAttributeValue return null, so the call throws NullPointerException.
                    xmlNode.isLegalReferenceValid = parser.getAttributeValue(null, "status").equalsIgnoreCase("OK");
                } break;
                case XmlPullParser.END_TAG: {
                    if (name.equals("legalReference")) {
                        go = false;
                        continue;
                    }
                } break;
                case XmlPullParser.TEXT: {
                    if (parser.getText().trim().length() > 0) {
                        // The last non-blank text wins and is stored untrimmed.
                        xmlNode.legalReference = parser.getText();
                    }
                } break;
            }
            // Like the other readers, this loop stops on </legalReference> without stepping past it.
            eventType = parser.next();
        }
    }

}
