/*
 * Lays out a signature verification result as an A4 PdfDocument. It inflates Android layout
 * templates, fills their placeholder text with String.format, and stacks the views in a vertical
 * LinearLayout that stands for the current page. render takes each top-level entry through a
 * summary table, the signature and countersignature blocks, any timestamp sections and a closing
 * certificate section. Every append goes through copyIfCanAddView or tryToAppendTableRow; when the
 * next view would not fit, they draw the page into the document and hand back a fresh layout.
 * Paragraph numbers such as 1.2.1 live in a mutable List<Integer> that each helper pushes onto on
 * entry and pops before returning, so new helpers must keep that balance. Certificates met along
 * the way gather in parsedCerts and timestamps in currentTimestamps, shared fields reset between
 * entries.
 */
package com.belvovio.bit4signtool.verifiers.renders;

import android.app.Activity;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belvovio.bit4signtool.OIDS;
import com.belvovio.bit4signtool.R;
import com.belvovio.ddna.controller.extensions.StringUtils;
import com.belvovio.bit4signtool.verifiers.extensions.SignatureUtils;
import com.belvovio.bit4signtool.verifiers.extensions.XMLNodeListUtils;
import com.belvovio.ddna.controller.verifiers.nodes.AccuracyNode;
import com.belvovio.ddna.controller.verifiers.nodes.CounterSignerNode;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;
import com.belvovio.bit4utils.extensions.DateTimeUtils;
import com.belvovio.bit4utils.io.FileUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VerifyPDFRenderer {

    /**
     * Margin in points, applied as padding on every page and subtracted twice from the page width,
     * which gives a content width of 595 - 2 * 20 = 555.
     */
    private static final int PDFPADDING = 20;
    /**
     * Page size in PostScript points, the unit PdfDocument.PageInfo uses; canAddView compares
     * measured heights against A4HEIGHT.
     */
    private static final int A4WIDTH = 595;
    private static final int A4HEIGHT = 841;

    /**
     * Set at the start of render; every inflating helper relies on it, so none of them can run
     * before render.
     */
    private LayoutInflater inflater;

    /**
     * Localised labels indexed by KeyUsage bit position, digital signature at 0 through decipher
     * only at 8; renderCertificate picks entries by the index of each set bit.
     */
    private String keyUsages[];

    /**
     * Shared formatter that turns raw serial numbers into display form, used for certificate
     * serials and timestamp serials.
     */
    private Formatter serialFormatter = new Formatter() {
        @Override
        public String format(String data) {
            return StringUtils.formatSerialNumber(data);
        }
    };

    /**
     * Certificates to list in the current entry's certificate section, keyed by raw serial.
     * Insertion order sets their numbering, and the containsKey checks keep the first node seen
     * for each serial. Cleared after each top-level entry.
     */
    private LinkedHashMap<String, XMLNode> parsedCerts = new LinkedHashMap<String, XMLNode>();
    /**
     * Timestamps waiting for the next timestamp section. renderSubNodes fills it with standalone
     * timestamps and renderSignature adds a signature's own timestamp; it is drained after each
     * node.
     */
    private List<TimeStamp> currentTimestamps = new ArrayList<TimeStamp>();

    private Activity ctx = null;
    private String origFilename = null;
    private String filedigest = null;

    /**
     * Number given to the next PdfDocument page; starts at 1 and rises by one in createNewPdfPage.
     */
    private int pageNumber = 1;
    /**
     * One document per renderer: each call of render adds pages to this instance and returns it.
     */
    private PdfDocument document = new PdfDocument();

    /**
     * Resolves the key usage labels once from resources. OIDS is initialised here because
     * renderTimestamp and renderCertificate look up OID names.
     */
    public VerifyPDFRenderer(Activity ctx, String origFilename, String filedigest) {
        this.ctx = ctx;
        this.origFilename = origFilename;
        this.filedigest = filedigest;
        OIDS.init(ctx);

        this.keyUsages = new String[]{ctx.getString(R.string.usage_digital_signature), ctx.getString(R.string.usage_non_repudiation), ctx.getString(R.string.usage_key_encipherment),
                ctx.getString(R.string.usage_data_encipherment), ctx.getString(R.string.usage_key_agreement), ctx.getString(R.string.usage_key_cert_sign), ctx.getString(R.string.usage_crl_sign),
                ctx.getString(R.string.usage_encipher_only), ctx.getString(R.string.usage_decipher_only)};
    }

    /**
     * Builds every page for sign and returns the document without closing it, so it can still be
     * written out.
     */
    public PdfDocument render(QDigitSign sign) throws ParseException {
        // Obtained here rather than in the constructor, so every other helper must be reached
        // through render.
        inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // currentPage is reassigned after each step because any step may flush the page and return
        // a new layout.
        View currentPage = this.createPdfPageLayout();
        // The paragraph stack starts as [1]. Helpers push deeper levels, and the loop bumps the
        // last entry so entries are numbered 1, 2, 3 and so on.
        List<Integer> currentParagraph = new ArrayList<Integer>(1);
        int startingParagraph = 1;
        currentParagraph.add(startingParagraph);
        // The header is added with copyToView, without the fit check, since the page is still
        // empty.
        currentPage = renderHeader(currentPage);

        // Each value of the ordered map is treated as one top-level numbered entry. The first
        // element supplies the file name and type.
        for (List<XMLNode> level : sign.getOrderedMap().values()) {
            // renderSummary reads level.get(0), so each value list must hold at least one node.
            currentPage = renderSummary(currentPage, level, currentParagraph);
            currentPage = renderSubNodes(currentPage, level, currentParagraph);
            this.incrementLastParagraph(currentParagraph);
            // Certificates are listed per entry, so the map is emptied before the next entry
            // collects its own.
            this.parsedCerts.clear();
        }

        // Flushes the last, partly filled page. An empty layout is not drawn, so no blank trailing
        // page is produced.
        if (((ViewGroup) currentPage).getChildCount() > 0) {
            this.createNewPdfPage(currentPage);
        }

        return this.getPDFDocument();
    }

    /**
     * Renders the detail part of one entry: signatures with their countersigners under level 2, a
     * timestamp section whenever timestamps have queued up, and finally the certificates seen
     * along the way. The level rises by one for each timestamp section, and certificates take the
     * next one; one timestamp section gives signatures 1.2, timestamps 1.3 and certificates 1.4.
     */
    private View renderSubNodes(View currentPage, List<XMLNode> nodes, List<Integer> currentParagraph) {
        int startingParagraphLevel = 2;
        int currentInnerNodeIndex = 1;
        int currentInnerParagraphLevel = startingParagraphLevel;
        boolean shouldRenderSignatureHeader = true;
        // Computed once for the whole list and passed down, so renderSignature can shift the
        // paragraph it cites one level further when timestamps are present.
        boolean hasTimestamp = XMLNodeListUtils.getHasTimestamp(nodes);
        // Starts each entry with no pending timestamps.
        this.currentTimestamps.clear();

        for (XMLNode node : nodes) {
            // Standalone timestamp nodes are not rendered in place; they are queued and shown in
            // the timestamp section emitted at the end of this iteration.
            if (node instanceof TimeStamp) {
                this.currentTimestamps.add((TimeStamp) node);
            } else {
                // Any node that is not a TimeStamp is cast to SignatureNode; any other type fails
                // here with ClassCastException.
                SignatureNode sn = ((SignatureNode) node);
                // currentInnerNodeIndex++ gives each signature, then each of its countersigners,
                // the next number. A signature with two countersigners uses 1, 2 and 3, and the
                // following signature gets 4.
                currentPage = renderSignatures(currentPage, sn, currentParagraph,
                        currentInnerParagraphLevel, currentInnerNodeIndex++, shouldRenderSignatureHeader,
                        hasTimestamp);

                if (sn.countersigners != null && sn.countersigners.size() > 0) {
                    for (XMLNode cs : sn.countersigners) {
                        currentPage = renderSignatures(currentPage, (CounterSignerNode) cs,
                                currentParagraph, currentInnerParagraphLevel, currentInnerNodeIndex++, false,
                                hasTimestamp);
                    }
                }

                // Only the first signature of the entry gets the section heading.
                shouldRenderSignatureHeader = false;
            }

            // Checked after every node, so timestamps queued by a standalone TimeStamp or by
            // renderSignature appear right after that node. Each batch goes under a new level.
            if (this.currentTimestamps.size() > 0) {
                currentPage = renderTimestamps(currentPage, this.currentTimestamps,
                        currentParagraph, ++currentInnerParagraphLevel);
                this.currentTimestamps.clear();
            }
        }

        // The certificate section is numbered one level past the last timestamp section, or past
        // the signature level when there was none.
        if (this.parsedCerts.size() > 0) {
            currentPage = renderCertificates(currentPage, currentParagraph, currentInnerParagraphLevel + 1);
        }

        return currentPage;
    }

    /**
     * Pushes the signature section level and optionally writes the heading with that number, such
     * as 1.2. It renders the signature one level deeper, then pops the level. The returned view is
     * the page to continue on, which may be a new one.
     */
    private View renderSignatures(View currentPage, SignatureNode signatureNode, List<Integer> parentParagraphs,
                                  int currentInnerParagraphLevel, int currentInnerNodeIndex,
                                  boolean shouldRenderSignatureHeader, boolean hasTimestamp) {
        parentParagraphs.add(currentInnerParagraphLevel);

        if (shouldRenderSignatureHeader) {
            View signHeader = inflater.inflate(R.layout.verify_pdf_template_sign_header, null, false);
            TextView signHeaderLabel = signHeader.findViewById(R.id.sign_label);
            String signHeaderLabelTemplate = signHeaderLabel.getText().toString();
            signHeaderLabel.setText(String.format(Locale.getDefault(), signHeaderLabelTemplate, renderParagraphs(parentParagraphs)));
            currentPage = this.copyIfCanAddView(currentPage, signHeader);
        }

        View signatureNodeView = renderSignature(currentPage, signatureNode,
                parentParagraphs, currentInnerNodeIndex, hasTimestamp);

        // Pops the level pushed above, so the caller's stack is back to the entry number.
        this.removeLastParagraph(parentParagraphs);

        return signatureNodeView;
    }

    /**
     * Joins the stack with dots: [1, 2, 3] gives "1.2.3", and an empty list gives an empty string.
     */
    private String renderParagraphs(List<Integer> parentParagraphs) {
        StringBuilder paragraphsLabel = new StringBuilder();
        for (int i : parentParagraphs) {
            paragraphsLabel.append(i).append('.');
        }
        if (paragraphsLabel.length() > 0) {
            // Drops the dot appended after the last number.
            paragraphsLabel.deleteCharAt(paragraphsLabel.length() - 1);
        }
        return paragraphsLabel.toString();
    }

    /**
     * Advances the deepest number, so [1, 3] becomes [1, 4]; an empty list is left as it is.
     */
    private void incrementLastParagraph(List<Integer> currentParagraphs) {
        if (currentParagraphs.size() > 0) {
            int last = currentParagraphs.get(currentParagraphs.size() - 1);
            currentParagraphs.set(currentParagraphs.size() - 1, last + 1);
        }
    }

    /**
     * Pops the deepest number and does nothing on an empty list.
     */
    private void removeLastParagraph(List<Integer> parentParagraphs) {
        if (parentParagraphs.size() > 0) {
            parentParagraphs.remove(parentParagraphs.size() - 1);
        }
    }

    /**
     * Writes the title block: the constructor's file name plus the current date and time, both
     * formatted by DateTimeUtils.
     */
    private View renderHeader(View currentPage) {
        View currentHeader = inflater.inflate(R.layout.verify_pdf_template_header, null, false);
        TextView pdfDescription = currentHeader.findViewById(R.id.pdf_description);

        if (pdfDescription != null) {
            Date now = Calendar.getInstance().getTime();
            pdfDescription.setText(this.fromHtml(
                    String.format(ctx.getString(R.string.pdf_description), origFilename,
                            DateTimeUtils.formatDate(now), DateTimeUtils.formatTime(now))
            ));
        }

        // Fixed to the 555 point content width, so the text wraps inside the page when measured.
        pdfDescription.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
        View second = currentHeader.findViewById(R.id.pdf_description_row2);
        second.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;

        this.copyToView(currentPage, currentHeader);
        return currentPage;
    }

    /**
     * Renders the entry heading and the summary table of all its nodes. The heading shows the file
     * name and type of nodes.get(0), so an empty list fails with IndexOutOfBoundsException.
     */
    private View renderSummary(View currentPage, List<XMLNode> nodes, List<Integer> currentParagraph) {
        View currentSummaryHeader = inflater.inflate(R.layout.verify_pdf_template_summary_header, null, false);
        XMLNode file = nodes.get(0);
        // This local shadows the field of the same name: it holds the entry's own file name, not
        // the one given to the constructor.
        String origFilename = FileUtils.getFileNameAndExtensionOnly(file.filename);

        TextView fileLabel = currentSummaryHeader.findViewById(R.id.summary_file_label);
        // For the first entry the heading reads "1 name.ext".
        fileLabel.setText(String.format("%s %s", renderParagraphs(currentParagraph), origFilename));

        TextView description = currentSummaryHeader.findViewById(R.id.summary_file_description);
        String descriptionTemplate = description.getText().toString();
        description.setText(this.fromHtml(
                String.format(descriptionTemplate, origFilename, file.filetype)
        ));

        TextView summary2 = currentSummaryHeader.findViewById(R.id.summary_2_label);
        String summary2LabelTemplate = summary2.getText().toString();
        summary2.setText(String.format(Locale.getDefault(), summary2LabelTemplate, renderParagraphs(currentParagraph)));

        currentPage = this.copyIfCanAddView(currentPage, currentSummaryHeader);

        // The table is filled row by row; tryToAppendTableRow may place parts of it on earlier
        // pages before renderSummaryRows attaches the rest.
        View currentTable = inflater.inflate(R.layout.verify_pdf_template_summary_table, null, false);
        TableLayout tableLayout = currentTable.findViewById(R.id.summary_table);
        // Passing null makes renderSummaryRows start its own numbering at 1, independent of the
        // entry number.
        currentPage = renderSummaryRows(currentPage, tableLayout, nodes, null);

        View currentFooter = inflater.inflate(R.layout.verify_pdf_template_summary_footer, null, false);
        currentPage = this.copyIfCanAddView(currentPage, currentFooter);

        return currentPage;
    }

    /**
     * Adds one row per node, then for signatures a row for their own timestamp and, recursively,
     * rows for their countersigners. For a signature S with a timestamp and one countersigner C,
     * followed by signature T, the rows are numbered 1 (S), 1.1 (timestamp), 1.1 (C) and 2 (T).
     */
    private View renderSummaryRows(View currentPage, TableLayout table, List<XMLNode> nodes, List<Integer> parentParagraph) {
        if (parentParagraph == null) {
            // Top-level call: numbering starts at [1], and this local list ends up empty after the
            // final pop.
            parentParagraph = new ArrayList<Integer>(1);
            parentParagraph.add(1);
        }

        for (XMLNode node : nodes) {
            TableRow row = renderSummaryRow(node, parentParagraph);
            currentPage = tryToAppendTableRow(currentPage, row, table);

            // isSignatureNode guards the cast; other nodes only get their own row.
            if (node.isSignatureNode) {
                SignatureNode sn = (SignatureNode) node;

                if (sn.signatureTimeStamp != null) {
                    // A one-level push so the timestamp row reads 1.1; it is undone before the
                    // next row.
                    parentParagraph.add(1);
                    TableRow timestampRow = renderSummaryRow(sn.signatureTimeStamp, parentParagraph);
                    this.removeLastParagraph(parentParagraph);
                    currentPage = tryToAppendTableRow(currentPage, timestampRow, table);
                }

                if (sn.countersigners != null && !sn.countersigners.isEmpty()) {
                    // Pushed here and popped by the recursive call at its end, not by this method.
                    parentParagraph.add(1);
                    currentPage = renderSummaryRows(currentPage, table, sn.countersigners, parentParagraph);
                }
            }

            this.incrementLastParagraph(parentParagraph);
        }

        // Child 0 is the row that tryToAppendTableRow carries across page breaks, so the table is
        // attached only when it holds at least one more row. copyToView detaches the table from
        // any page it is already on before adding it.
        if (table.getChildCount() > 1) {
            table.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
            currentPage = this.copyIfCanAddView(currentPage, table);
        }

        this.removeLastParagraph(parentParagraph);

        return currentPage;
    }

    /**
     * Appends the row and keeps it if the page still fits the whole table. Otherwise it takes the
     * row back out and draws the current page with the table so far. It then starts a new page,
     * rebuilds the table with only its first row, and retries the same row there by recursion.
     */
    private View tryToAppendTableRow(View currentPage, TableRow row, TableLayout table) {
        table.addView(
                row,
                new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        // Fit is judged for the entire table, not yet on the page, against the current page
        // content.
        if (canAddView(currentPage, table)) {
            return currentPage;
        }

        // Page is full: flush the table so far, then continue on a new page keeping the header row
        table.removeView(row);
        table.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
        // Attached without a fit check, since the rows already in the table were accepted by
        // earlier calls.
        this.copyToView(currentPage, table);
        this.createNewPdfPage(currentPage);
        currentPage = this.createPdfPageLayout();
        // The first row is saved before removeAllViews, so each page's part of the table begins
        // with it.
        TableRow backup = (TableRow) table.getChildAt(0);
        table.removeAllViews();
        table.addView(backup,
                new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        return tryToAppendTableRow(currentPage, row, table);
    }

    /**
     * Builds one four-column row: number and subject, kind (signature or timestamp), issuer, and
     * status. Column weights 0.4, 0.3, 0.3 and 0.01 share the row width.
     */
    private TableRow renderSummaryRow(XMLNode node, List<Integer> parentParagraph) {
        TableRow row = new TableRow(this.ctx);
        row.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        row.setBackground(this.ctx.getDrawable(R.drawable.pdf_tablerow));
        row.setPadding(5, 5, 5, 5);

        String subject = XMLNodeListUtils.getSubjectFullName(node);
        String issuer = XMLNodeListUtils.getIssuerFullName(node);

        TextView serial = new TextView(this.ctx);
        serial.setPadding(0, 5, 5, 5);
        serial.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.4f
        ));
        serial.setTextAppearance(this.ctx, R.style.PdfText);
        serial.setText(String.format(Locale.getDefault(), "%s - %s", renderParagraphs(parentParagraph), subject));
        row.addView(serial);

        TextView type = new TextView(this.ctx);
        type.setPadding(0, 5, 5, 5);
        type.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.3f
        ));
        type.setTextAppearance(this.ctx, R.style.PdfText);
        type.setGravity(Gravity.LEFT);
        type.setText(
                node.isSignatureNode ? this.ctx.getString(R.string.sign) : this.ctx.getString(R.string.timestamp)
        );
        row.addView(type);

        TextView creator = new TextView(this.ctx);
        creator.setPadding(0, 5, 5, 5);
        creator.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.3f
        ));
        creator.setTextAppearance(this.ctx, R.style.PdfText);
        creator.setGravity(Gravity.LEFT);
        creator.setText(issuer);
        row.addView(creator);

        TextView result = new TextView(this.ctx);
        result.setPadding(0, 5, 5, 5);
        result.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.01f
        ));
        result.setTextAppearance(this.ctx, R.style.PdfText);
        result.setGravity(Gravity.LEFT);

        // Status precedence: the node's own status text comes first. KO replaces it when the
        // complete status check fails, and the connection error text replaces both whenever the
        // recorded HTTP status is not 200.
        String status = node.textnodes.get("status");

        if (!XMLNodeListUtils.isCompleteStatusValid(node)) {
            status = this.ctx.getString(R.string.KO);
        }

        if (XMLNodeListUtils.getVolHttpStatusCode(node) != HttpURLConnection.HTTP_OK) {
            // connection_error is formatted with the HTTP status code.
            status = this.ctx.getString(R.string.connection_error, XMLNodeListUtils.getVolHttpStatusCode(node));
        }

        result.setText(status);
        row.addView(result);

        return row;
    }

    /**
     * Writes one signature block, numbered with the pushed inner index such as 1.2.1. It registers
     * the signing certificate in parsedCerts and fills signer, signing time, integrity,
     * verification time and compliance lines. It also queues the signature's own timestamp in
     * currentTimestamps, then pops its level before appending the block.
     */
    private View renderSignature(View currentPage, SignatureNode signatureNode,
                                 List<Integer> parentParagraph, int currentInnerNodeIndex, boolean hasTimestamp) {
        String text;
        parentParagraph.add(currentInnerNodeIndex);

        // The raw serial, without formatting, is the map key; nodes without a serial all share one
        // key, so only the first of them is kept.
        String signatureSerial = getStringIfValueExists(signatureNode.textnodes, "serial", null);
        if (!this.parsedCerts.containsKey(signatureSerial)) {
            this.parsedCerts.put(signatureSerial, signatureNode);
        }

        View signatureRow = inflater.inflate(R.layout.verify_pdf_template_sign_row, null, false);

        String signer = getSubjectFullName(signatureNode, false);

        TextView signatureDetail = signatureRow.findViewById(R.id.sign_detail);
        String signatureDetailTemplate = signatureDetail.getText().toString();
        signatureDetail.setText(String.format(Locale.getDefault(), signatureDetailTemplate,
                renderParagraphs(parentParagraph), currentInnerNodeIndex, signer));

        // Same value as signer; the description template uses it again as owner.
        String owner = getSubjectFullName(signatureNode, false);
        TextView signatureDescription = signatureRow.findViewById(R.id.sign_description);
        String signatureDescriptionTemplate = signatureDescription.getText().toString();

        // Signing time comes from the signed attributes; without it, date and time both show the
        // not available text.
        String signingTime = signatureNode.signedAttributes.get("signingTime");

        if (signingTime != null) {
            Date signingDate = SignatureUtils.extractDate(signingTime);
            // Temporarily moves the second number so the cited paragraph points one or two levels
            // further: stack [1, 2, 1] cites 1.4.1 when the entry has timestamps and 1.3.1
            // otherwise. The original value is restored right after formatting.
            int currentPos1 = parentParagraph.get(1);
            parentParagraph.set(1, currentPos1 + (hasTimestamp ? 2 : 1));
            signatureDescription.setText(fromHtml(String.format(Locale.getDefault(), signatureDescriptionTemplate, owner,
                    this.getOrNa(signatureNode.subject.get("SER")),
                    this.getOrNa(signatureNode.subject.get("C")),
                    DateTimeUtils.formatDate(signingDate),
                    DateTimeUtils.formatTime(signingDate),
                    renderParagraphs(parentParagraph))));
            parentParagraph.set(1, currentPos1);
        } else {
            signatureDescription.setText(fromHtml(String.format(Locale.getDefault(), signatureDescriptionTemplate, owner,
                    this.getOrNa(signatureNode.subject.get("SER")),
                    this.getOrNa(signatureNode.subject.get("C")),
                    this.ctx.getString(R.string.not_available),
                    this.ctx.getString(R.string.not_available),
                    renderParagraphs(parentParagraph))));
        }

        // Fixed to the 555 point content width, so the long description wraps within the page.
        signatureDescription.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;

        // Integrity defaults to not valid and turns valid only when the complete status check
        // passes.
        text = this.ctx.getString(R.string.sign_not_valid);

        if (XMLNodeListUtils.isCompleteStatusValid(signatureNode)) {
            text = this.ctx.getString(R.string.sign_valid);
        }

        TextView signatureIntegrity = signatureRow.findViewById(R.id.sign_integrity);
        signatureIntegrity.setText(text);

        TextView signatureVerificationDate = signatureRow.findViewById(R.id.sign_date_and_time);
        String signatureVerificationDateTemplate = signatureVerificationDate.getText().toString();
        String verificationTime = signatureNode.textnodes.get("verificationTime");

        // Without a verification time, the template text stays as inflated.
        if (verificationTime != null) {
            Date verificationDate = SignatureUtils.extractDate(verificationTime);
            signatureVerificationDate.setText(fromHtml(String.format(signatureVerificationDateTemplate,
                    DateTimeUtils.formatDate(verificationDate), DateTimeUtils.formatTime(verificationDate))));
        }

        TextView deliberation = signatureRow.findViewById(R.id.sign_deliberation);

        // A legal reference of "2" selects the AGID check alone. Any other non-null reference
        // yields the CNIPA line, plus the isDetermina189Compliant line on a new line when that
        // check passes. A null reference leaves the field as inflated.
        if (signatureNode.legalReference != null && signatureNode.legalReference.equals("2")) {
            deliberation.setText(XMLNodeListUtils.isDeterminaAgid1472019Compliant(signatureNode) ?
                    R.string.signature_compliant_with_agid_1472019 : R.string.signature_not_compliant_with_agid_1472019);
        } else if (signatureNode.legalReference != null) {
            StringBuilder result = new StringBuilder();

            if (XMLNodeListUtils.isCnipaCompliant(signatureNode)) {
                result.append(this.ctx.getString(R.string.signature_compliant_with_cnipa_452009));
            } else {
                result.append(this.ctx.getString(R.string.signature_not_compliant_with_cnipa_452009));
            }

            if (XMLNodeListUtils.isDetermina189Compliant(signatureNode)) {
                if (result.length() > 0) {
                    result.append("\n");
                }

                result.append(this.ctx.getString(R.string.signature_compliant_with_determina189));
            }

            if (result.length() > 0) {
                deliberation.setText(result.toString());
            }
        }

        // Queues the timestamp for the section renderSubNodes emits after this signature and cites
        // where it will appear. The second number moves up one level and the third becomes its
        // queue position, so [1, 2, 1] with one queued timestamp cites 1.3.1.
        if (signatureNode.signatureTimeStamp != null) {
            this.currentTimestamps.add(signatureNode.signatureTimeStamp);

            TextView signatureTimestamp = signatureRow.findViewById(R.id.sign_timestamp);
            String signatureTimestampTemplate = signatureTimestamp.getText().toString();
            int currentPos1 = parentParagraph.get(1);
            parentParagraph.set(1, currentPos1 + 1);
            // Overwrites this signature's own index; it needs no restore because that entry is
            // popped below.
            parentParagraph.set(2, this.currentTimestamps.size());
            signatureTimestamp.setText(fromHtml(String.format(Locale.getDefault(), signatureTimestampTemplate,
                    renderParagraphs(parentParagraph))));
            parentParagraph.set(1, currentPos1);
            // The timestamp line is shown only for signatures that have one.
            signatureTimestamp.setVisibility(View.VISIBLE);
        }

        this.removeLastParagraph(parentParagraph);

        return this.copyIfCanAddView(currentPage, signatureRow);
    }

    /**
     * Writes the timestamp section heading at the given level and a block for each queued
     * timestamp, then pops the level. The list passed in is the shared currentTimestamps, which
     * the caller clears afterwards.
     */
    private View renderTimestamps(View currentPage, List<TimeStamp> timestamps,
                                  List<Integer> parentParagraph, int currentInnerParagraphLevel) {
        View timestampHeader = inflater.inflate(R.layout.verify_pdf_template_timestamp_header, null, false);
        parentParagraph.add(currentInnerParagraphLevel);

        TextView timestampLabel = timestampHeader.findViewById(R.id.timestamp_label);
        String timestampLabelTemplate = timestampLabel.getText().toString();
        timestampLabel.setText(String.format(Locale.getDefault(), timestampLabelTemplate, renderParagraphs(parentParagraph)));

        currentPage = this.copyIfCanAddView(currentPage, timestampHeader);
        int currentInnerNodeIndex = 1;

        for (TimeStamp nodeTS : timestamps) {
            currentPage = this.renderTimestamp(currentPage, nodeTS, parentParagraph, currentInnerNodeIndex);
        }

        parentParagraph.remove(parentParagraph.size() - 1);

        return currentPage;
    }

    /**
     * Writes one timestamp block: creator, serial and issuer, imprint algorithm, stamping time, a
     * reference to its certificate, accuracy, verification time and compliance. Its certificate is
     * added to parsedCerts before the reference is computed, so the reference uses the map size at
     * that point.
     */
    private View renderTimestamp(View currentPage, TimeStamp timestamp,
                                 List<Integer> currentParagraph, int currentInnerNodeIndex) {
        View timestampRow = inflater.inflate(R.layout.verify_pdf_template_timestamp_row, null, false);
        currentParagraph.add(currentInnerNodeIndex);

        // Registered under its raw serial, as signatures are, so a certificate shared with a
        // signature appears once.
        String timestampSerial = getStringIfValueExists(timestamp.textnodes, "serial", null);
        if (!this.parsedCerts.containsKey(timestampSerial)) {
            this.parsedCerts.put(timestampSerial, timestamp);
        }

        String timestampCreator = getSubjectFullName(timestamp, false);

        TextView timestampLabel = timestampRow.findViewById(R.id.timestamp_label);
        String timestampLabelTemplate = timestampLabel.getText().toString();
        timestampLabel.setText(String.format(Locale.getDefault(), timestampLabelTemplate,
                renderParagraphs(currentParagraph), currentInnerNodeIndex, timestampCreator));

        String issuer = this.getIssuerFullName(timestamp);

        TextView timestampDetails = timestampRow.findViewById(R.id.timestamp_details);
        String timestampDetailsTemplate = timestampDetails.getText().toString();
        timestampDetails.setText(fromHtml(String.format(Locale.getDefault(), timestampDetailsTemplate,
                getStringIfValueExists(timestamp.textnodes, "timeStampSerial", serialFormatter),
                issuer, getOrNa(timestamp.issuer.get("C")))));

        TextView timestampAlgorithm = timestampRow.findViewById(R.id.timestamp_algorithm);
        String timestampAlgorithmTemplate = timestampAlgorithm.getText().toString();
        // The algorithm OID is mapped to its name through OIDS and uppercased.
        timestampAlgorithm.setText(fromHtml(String.format(Locale.getDefault(), timestampAlgorithmTemplate,
                getStringIfValueExists(timestamp.textnodes, "timeStampImprintAlgorithm", new Formatter() {
                    @Override
                    public String format(String data) {
                        return OIDS.getOID(data).toUpperCase();
                    }
                }))));

        TextView timestampDateAndTime = timestampRow.findViewById(R.id.timestamp_datetime);

        // timeStampDate is parsed as UTCTime and split into a date part and a time part; if the
        // key is absent, the template text stays as inflated.
        if (timestamp.textnodes.containsKey("timeStampDate")) {
            String timeStampDateTemplate = timestampDateAndTime.getText().toString();
            timestampDateAndTime.setText(fromHtml(String.format(
                    timeStampDateTemplate,
                    this.formatVerifyDate(new Pair<String, String>("UTCTime", timestamp.textnodes.get("timeStampDate"))),
                    this.formatVerifyTime(new Pair<String, String>("UTCTime", timestamp.textnodes.get("timeStampDate")))
            )));
        }

        // Cites the certificate section. The first number is kept, the second is one past the
        // timestamp level, and the third is the count of certificates gathered so far; stack [1,
        // 3, 1] with two gathered gives 1.4.2.
        List<Integer> list = Arrays.asList(currentParagraph.get(0), currentParagraph.get(1) + 1, this.parsedCerts.size());
        TextView refer = timestampRow.findViewById(R.id.timestamp_reference);
        String referTemplate = refer.getText().toString();
        refer.setText(String.format(Locale.getDefault(), referTemplate, renderParagraphs(list)));

        // Null only when the node has no accuracy, in which case the accuracy line stays hidden.
        String accuracy = renderTimestampAccuracy(timestamp.accuracy);

        if (accuracy != null) {
            TextView timestampAccuracy = timestampRow.findViewById(R.id.timestamp_accuracy);
            String timestampAccuracyTemplate = timestampAccuracy.getText().toString();
            timestampAccuracy.setText(fromHtml(String.format(Locale.getDefault(), timestampAccuracyTemplate, accuracy)));
            timestampAccuracy.setVisibility(View.VISIBLE);
        }

        TextView timestampVerifyStatus = timestampRow.findViewById(R.id.timestamp_verified_on);
        String timestampVerifyStatusTemplate = timestampVerifyStatus.getText().toString();
        String verificationTime = timestamp.textnodes.get("verificationTime");

        if (verificationTime != null) {
            Date verificationDate = SignatureUtils.extractDate(verificationTime);
            timestampVerifyStatus.setText(fromHtml(String.format(timestampVerifyStatusTemplate,
                    DateTimeUtils.formatDate(verificationDate),
                    DateTimeUtils.formatTime(verificationDate))));
        }

        TextView deliberation = timestampRow.findViewById(R.id.timestamp_deliberation);

        // Same compliance rules as for signatures, with the timestamp wording.
        if (timestamp.legalReference != null && timestamp.legalReference.equals("2")) {
            deliberation.setText(XMLNodeListUtils.isDeterminaAgid1472019Compliant(timestamp) ?
                    R.string.timestamp_compliant_with_agid_1472019 : R.string.timestamp_not_compliant_agid_1472019);
        } else if (timestamp.legalReference != null) {
            StringBuilder result = new StringBuilder();

            if (XMLNodeListUtils.isCnipaCompliant(timestamp)) {
                result.append(this.ctx.getString(R.string.timestamp_compliant_with_cnipa_452009));
            } else {
                result.append(this.ctx.getString(R.string.timestamp_not_compliant_with_cnipa_452009));
            }

            if (XMLNodeListUtils.isDetermina189Compliant(timestamp)) {
                if (result.length() > 0) {
                    result.append("\n");
                }

                result.append(this.ctx.getString(R.string.timestamp_compliant_with_determina189));
            }

            if (result.length() > 0) {
                deliberation.setText(result.toString());
            }
        }

        // Pops the inner index pushed above before the block is placed.
        currentParagraph.remove(currentParagraph.size() - 1);

        return this.copyIfCanAddView(currentPage, timestampRow);
    }

    /**
     * Builds text such as "2 seconds" from the seconds, milliseconds and microseconds parts. It
     * uses singular labels for 1, plural labels for larger values, and skips zero or negative
     * parts. Returns null for a null accuracy and an empty string when every part is zero.
     */
    private String renderTimestampAccuracy(AccuracyNode accuracy) {
        StringBuilder accuracyString = new StringBuilder();
        if (accuracy != null) {
            if (accuracy.getSeconds() == 1) {
                accuracyString.append(accuracy.getSeconds()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_second));
            } else if (accuracy.getSeconds() > 1) {
                accuracyString.append(accuracy.getSeconds()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_seconds));
            }

            if (accuracy.getMillis() == 1) {
                accuracyString.append(accuracy.getMillis()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_millisecond));
            } else if (accuracy.getMillis() > 1) {
                accuracyString.append(accuracy.getMillis()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_milliseconds));
            }

            if (accuracy.getMicros() == 1) {
                accuracyString.append(accuracy.getMicros()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_microsecond));
            } else if (accuracy.getMicros() > 1) {
                accuracyString.append(accuracy.getMicros()).append(" ").append(this.ctx.getString(R.string.timestamp_accuracy_microseconds));
            }

            return accuracyString.toString();
        } else {
            return null;
        }
    }

    /**
     * Writes the certificate section heading at the given level, then one block per gathered
     * certificate, numbered from 1 in insertion order, and pops the level.
     */
    private View renderCertificates(View currentPage, List<Integer> parentParagraph, int currentInnerNodeIndex) {
        View currentCertificateHeader = inflater.inflate(R.layout.verify_pdf_template_certificate_header, null, false);
        parentParagraph.add(currentInnerNodeIndex);

        TextView certificateHeaderLabel = currentCertificateHeader.findViewById(R.id.certificates_label);
        String certificateHeaderLabelTemplate = certificateHeaderLabel.getText().toString();
        certificateHeaderLabel.setText(String.format(Locale.getDefault(), certificateHeaderLabelTemplate, renderParagraphs(parentParagraph)));

        currentPage = this.copyIfCanAddView(currentPage, currentCertificateHeader);

        int index = 1;

        for (String certName : parsedCerts.keySet()) {
            XMLNode osn = parsedCerts.get(certName);
            currentPage = this.renderCertificate(currentPage, osn, parentParagraph, index++);
        }

        this.removeLastParagraph(parentParagraph);
        return currentPage;
    }

    /**
     * Fills one certificate block from the node's subject and issuer maps, its text nodes and its
     * certificate object. It shows the owner, the subject SER, O and C values, formatted serial,
     * issuer, key usages, extended key usages, validity, revocation status and an optional network
     * error. Missing values fall back to the not available text.
     */
    private View renderCertificate(View currentPage, XMLNode node, List<Integer> parentParagraph, int currentInnerNodeIndex) {
        parentParagraph.add(currentInnerNodeIndex);
        View row = inflater.inflate(R.layout.verify_pdf_template_certificate_row, null, false);

        String certificateOwner = XMLNodeListUtils.getSubjectFullName(node);
        String signcertLabelTemplate = this.ctx.getString(R.string.signingcertificate_label);
        String finalLabel = String.format(signcertLabelTemplate, renderParagraphs(parentParagraph), currentInnerNodeIndex, certificateOwner);
        ((TextView) row.findViewById(R.id.signingcertificate_label)).setText(fromHtml(finalLabel));

        String signcertNameTemplate = this.ctx.getString(R.string.signingcertificate_name);
        finalLabel = String.format(signcertNameTemplate, certificateOwner);
        ((TextView) row.findViewById(R.id.signingcertificate_name)).setText(fromHtml(finalLabel));

        String signcertCfTemplate = this.ctx.getString(R.string.signingcertificate_cf);
        finalLabel = String.format(signcertCfTemplate, this.getOrNa(node.subject.get("SER")));
        ((TextView) row.findViewById(R.id.signingcertificate_cf)).setText(fromHtml(finalLabel));

        String signcertOrganizationTemplate = this.ctx.getString(R.string.signingcertificate_organization);
        finalLabel = String.format(signcertOrganizationTemplate, this.getOrNa(node.subject.get("O")));
        ((TextView) row.findViewById(R.id.signingcertificate_organization)).setText(fromHtml(finalLabel));

        String signcertCountryTemplate = this.ctx.getString(R.string.signingcertificate_country);
        finalLabel = String.format(signcertCountryTemplate, this.getOrNa(node.subject.get("C")));
        ((TextView) row.findViewById(R.id.signingcertificate_country)).setText(fromHtml(finalLabel));

        String serial = this.getStringIfValueExists(node.textnodes, "serial", serialFormatter);
        String signcertSerialTemplate = this.ctx.getString(R.string.signingcertificate_serial);
        // A missing serial comes back as an empty string and is turned into null, so getOrNa shows
        // not available.
        finalLabel = String.format(signcertSerialTemplate, this.getOrNa(!serial.isEmpty() ? serial : null));
        ((TextView) row.findViewById(R.id.signingcertificate_serial)).setText(fromHtml(finalLabel));

        String signcertReleasedByTemplate = this.ctx.getString(R.string.signingcertificate_releasedby);
        finalLabel = String.format(signcertReleasedByTemplate, getIssuerFullName(node));
        ((TextView) row.findViewById(R.id.signingcertificate_releasedby)).setText(fromHtml(finalLabel));

        String keyUsagesCertificate = "";

        if (node.certificate != null) {
            // Positions in the array follow the KeyUsage bit order, the same order as keyUsages.
            // Bits 0 and 1 set give the digital signature and non-repudiation labels joined by ",
            // ".
            boolean[] usages = node.certificate.getKeyUsage();
            int index = 0;

            // Certificates without a KeyUsage extension return null
            if (usages != null) {
                for (boolean current : usages) {
                    if (current) {
                        if (!keyUsagesCertificate.equals("")) {
                            keyUsagesCertificate += ", ";
                        }

                        keyUsagesCertificate += keyUsages[index];
                    }

                    index++;
                }
            }
        }

        if (keyUsagesCertificate.equals("")) {
            keyUsagesCertificate = this.ctx.getString(R.string.not_available);
        }

        String signcertKeyUsagesTemplate = this.ctx.getString(R.string.signingcertificate_keyusages);
        finalLabel = String.format(signcertKeyUsagesTemplate, keyUsagesCertificate);
        ((TextView) row.findViewById(R.id.signingcertificate_keyusages)).setText(fromHtml(finalLabel));

        String extendedKeyUsagesCertificate = "";

        if (node.certificate != null) {
            try {
                // getExtendedKeyUsage can throw when the extension cannot be parsed. Any exception
                // is printed, and the field keeps whatever was appended, or shows not available if
                // nothing was.
                List<String> usages = node.certificate.getExtendedKeyUsage();

                if (usages != null) {
                    for (String usage : usages) {
                        if (!extendedKeyUsagesCertificate.equals("")) {
                            extendedKeyUsagesCertificate += ", ";
                        }

                        extendedKeyUsagesCertificate += OIDS.getOID(usage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (extendedKeyUsagesCertificate.equals("")) {
            extendedKeyUsagesCertificate = this.ctx.getString(R.string.not_available);
        }

        String signcertExtendedKeyUsagesTemplate = this.ctx.getString(R.string.signingcertificate_extendendkeyusages);
        finalLabel = String.format(signcertExtendedKeyUsagesTemplate, extendedKeyUsagesCertificate);
        ((TextView) row.findViewById(R.id.signingcertificate_extendendkeyusages)).setText(fromHtml(finalLabel));

        String signcertValidityTemplate = this.ctx.getString(R.string.signingcertificate_validity);

        // Validity bounds are stored as UTCTime strings and shown with date, time and GMT offset.
        finalLabel = String.format(
                signcertValidityTemplate,
                this.formatVerifyDateTime(new Pair<String, String>("UTCTime", node.textnodes.get("certNotBefore"))),
                this.formatVerifyDateTime(new Pair<String, String>("UTCTime", node.textnodes.get("certNotAfter")))
        );

        ((TextView) row.findViewById(R.id.signingcertificate_validity)).setText(fromHtml(finalLabel));

        String signcertRevocationtemplate = this.ctx.getString(R.string.signingcertificate_revocationstatus);

        // Defaults to valid; a recorded ERROR_CERT_REVOKED takes precedence over
        // ERROR_CERT_UNKNOWN.
        String signcertRevocationStatus = this.ctx.getString(R.string.valid);

        if (node.detailedErrors.errors.containsKey("ERROR_CERT_REVOKED")) {
            signcertRevocationStatus = this.ctx.getString(R.string.revoked);
        } else if (node.detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN")) {
            signcertRevocationStatus = this.ctx.getString(R.string.unknown);
        }

        finalLabel = String.format(signcertRevocationtemplate, signcertRevocationStatus);

        ((TextView) row.findViewById(R.id.signingcertificate_revocationstatus)).setText(fromHtml(finalLabel));

        TextView networkError = (TextView) row.findViewById(R.id.signingcertificate_networkerror);
        // Hidden by default and shown only when a label resource exists for the recorded HTTP
        // status; that status is formatted into the label.
        networkError.setVisibility(View.GONE);
        int volRespCode = XMLNodeListUtils.getVolHttpStatusCode(node);
        Integer volRespCodeTextResourceId = XMLNodeListUtils.getVolHttpStatusLabelResId(node);

        if (volRespCodeTextResourceId != null) {
            String errText = String.format(this.ctx.getString(volRespCodeTextResourceId.intValue()), volRespCode);
            networkError.setText(fromHtml(errText));
            networkError.setVisibility(View.VISIBLE);
        }

        this.removeLastParagraph(parentParagraph);
        return this.copyIfCanAddView(currentPage, row);
    }

    /**
     * Returns the value for key, passed through f when f is non-null, or an empty string when the
     * key is absent. A key mapped to null returns null when f is null.
     */
    private String getStringIfValueExists(Map<String, String> map, String key, Formatter f) {
        if (map.containsKey(key)) {
            String text = map.get(key);

            if (f != null) {
                text = f.format(text);
            }

            return text;
        }

        return "";
    }

    private void setTextIfValueExists(TextView tv, HashMap<String, String> arr, String val, Formatter f) {
        tv.setText(getStringIfValueExists(arr, val, f));
    }

    /**
     * Appends tmp to the current page. If tmp would not fit, it first draws the page into the
     * document and switches to a new empty layout. A view taller than a whole page is still
     * appended to the new page without being split.
     */
    private View copyIfCanAddView(View currentPage, View tmp) {
        if (!this.canAddView(currentPage, tmp)) {
            this.createNewPdfPage(currentPage);
            currentPage = this.createPdfPageLayout();
        }

        this.copyToView(currentPage, tmp);
        return currentPage;
    }

    /**
     * Plain int sizes carry no MeasureSpec mode bits, so both views are measured UNSPECIFIED and
     * report their natural height. The check is strict: a page measuring 700 plus a 150 high view
     * gives 850, not below 841, so a new page is needed.
     */
    private boolean canAddView(View currentPage, View newView) {
        newView.measure(0, 0);
        currentPage.measure(A4WIDTH, A4HEIGHT);
        this.setPadding(currentPage, PDFPADDING);

        return newView.getMeasuredHeight() + currentPage.getMeasuredHeight() < A4HEIGHT;

    }

    /**
     * Detaches from from any previous parent first, because Android refuses to add a view that
     * already has a parent; this lets tables move between pages. dest must be a LinearLayout.
     */
    private void copyToView(View dest, View from) {
        if (from.getParent() != null) {
            ((ViewGroup) from.getParent()).removeView(from);
        }

        ((LinearLayout) dest).addView(from);
    }

    /**
     * Lays the page out at full A4 size with the padding applied, then draws it onto a new
     * PdfDocument page numbered pageNumber. The page is started and finished in this one step, as
     * PdfDocument requires before the next page starts.
     */
    private void createNewPdfPage(View currentPage) {
        currentPage.measure(A4WIDTH, A4HEIGHT);
        this.setPadding(currentPage, PDFPADDING);
        currentPage.layout(0, 0, A4WIDTH, A4HEIGHT);
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4WIDTH, A4HEIGHT, pageNumber).create();
        PdfDocument.Page page = this.document.startPage(pageInfo);
        currentPage.draw(page.getCanvas());
        this.document.finishPage(page);
        pageNumber++;
    }

    /**
     * Creates an empty vertical page layout 555 points wide; pages are only measured, laid out and
     * drawn, never attached to a window.
     */
    private View createPdfPageLayout() {
        LinearLayout currentPage = new LinearLayout(this.ctx);
        currentPage.setOrientation(LinearLayout.VERTICAL);
        currentPage.setLayoutParams(new LinearLayout.LayoutParams(A4WIDTH - 2 * PDFPADDING, ViewGroup.LayoutParams.MATCH_PARENT));

        return currentPage;
    }

    /**
     * When dt.first is "UTCTime", parses dt.second as yyMMddHHmmss in UTC and reformats it with
     * format through DateTimeUtils; other kinds return the raw string. SimpleDateFormat.parse
     * ignores text after the twelve digits, such as a trailing zone letter. A parse failure is
     * printed and yields "------".
     */
    private String formatVerifyDate(Pair<String, String> dt, String format) {
        String result = dt.second;

        try {
            if (dt.first.equals("UTCTime")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(dt.second);
                result = DateTimeUtils.formatDateTime(date, format);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            result = "------";
        }

        return result;
    }

    /**
     * Full date, time and GMT offset, used for certificate validity.
     */
    private String formatVerifyDateTime(Pair<String, String> dt) {
        return this.formatVerifyDate(dt, "dd-MM-yyyy HH:mm:ss 'GMT'Z");
    }

    /**
     * Date part only, used for the timestamp date.
     */
    private String formatVerifyDate(Pair<String, String> dt) {
        return this.formatVerifyDate(dt, "dd-MM-yyyy");
    }

    /**
     * Time part with GMT offset, used for the timestamp time.
     */
    private String formatVerifyTime(Pair<String, String> dt) {
        return this.formatVerifyDate(dt, "HH:mm:ss 'GMT'Z");
    }

    /**
     * From API 24 (N) on, uses Html.fromHtml with FROM_HTML_MODE_LEGACY; before that it uses the
     * one-argument form.
     */
    private static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    private PdfDocument getPDFDocument() {
        return this.document;
    }

    /**
     * Replaces null with the not available text; empty strings pass through unchanged.
     */
    private String getOrNa(String text) {
        return text == null ? this.ctx.getString(R.string.not_available) : text;
    }

    /**
     * Prefers the issuer CN, then O. Only when both are null is the fallback built, and then only
     * OU and C contribute, each prefixed with ", ": OU "x" and C "y" give ", x, y". With neither,
     * the result is empty.
     */
    private String getIssuerFullName(XMLNode node) {
        return node.issuer.get("CN") != null ?
                node.issuer.get("CN") :
                node.issuer.get("O") != null ?
                        node.issuer.get("O") : (
                        (node.issuer.get("CN") != null ?
                                node.issuer.get("CN") : "") +
                                (node.issuer.get("O") != null ? ", " + node.issuer.get("O") : "") +
                                (node.issuer.get("OU") != null ? ", " + node.issuer.get("OU") : "") +
                                (node.issuer.get("C") != null ? ", " + node.issuer.get("C") : "")
                );
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Applies the same padding on all four sides.
     */
    private void setPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * Joins GN and SN with a space, but a CN replaces that result whenever present; GN "a", SN "b"
     * and no CN give "a b". With showInnerNodeLevel, signatureLevel plus one is prefixed, so level
     * 0 gives "1 - name".
     */
    private String getSubjectFullName(XMLNode node, Boolean showInnerNodeLevel) {
        String fullName = (node.subject.get("GN") != null ? node.subject.get("GN") : "") +
                (node.subject.get("SN") != null ? " " + node.subject.get("SN") : "");

        if (node.subject.get("CN") != null) {
            fullName = node.subject.get("CN");
        }

        if (showInnerNodeLevel) {
            fullName = (node.signatureLevel + 1) + " - " + fullName;
        }

        return fullName;
    }

    /**
     * Single-method hook that getStringIfValueExists applies to a value before display.
     */
    private interface Formatter {
        public String format(String data);
    }
}
