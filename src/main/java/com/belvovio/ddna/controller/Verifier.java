/*
 * Verifies the signature of a file chosen by Uri. It copies the file into the cache directory,
 * runs the DigitSign verifier to write an XML report, records the copy's SHA-256 digest and parses
 * the report into a QDigitSign. Results come back through the return value and the public fields:
 * origFilename and filedigest are set along the way, and error holds a failure code. error is only
 * assigned on failure paths and is not cleared when a call starts, so it may still hold a code
 * from an earlier call.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FileUtils.FILE_ACCESS_ERROR;
import com.belvovio.ddna.controller.verifiers.VerifyXMLParser;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.core.Logger;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParserException;

public class Verifier {
    private static final String LOG_TAG = "Verifier";

    private Activity ctx;

    public String filedigest;
    public String origFilename;
    public FILE_ACCESS_ERROR error;

    public Verifier(Activity ctx) {
        this.ctx = ctx;
    }

    /**
     * For content Uris, FileUtils copies the data into a temporary file and this returns that
     * file's path; other schemes return the Uri's own path. The catch only rethrows.
     */
    private String getFilePath(Uri fdata) throws Exception {
        String fileName;

        if ("content".equals(fdata.getScheme())) {
            try {
                fileName = FileUtils.saveTemporaryFileWithUriData(ctx, "ddna-", fdata);
                fileName = Uri.parse(fileName).getPath();
            } catch (Exception e) {
                throw e;
            }
        } else {
            fileName = fdata.getPath();
        }

        return fileName;
    }

    public QDigitSign verifyFile(Uri uri, boolean force) {
        return verifyFile(uri, null, force);
    }

    /**
     * When siguri is given, it is resolved to a local path and handed to the verifier as
     * DIGITSIGN_OPT_INPUTFILE_PLAINTEXT, a separate plaintext input.
     */
    public QDigitSign verifyFile(Uri uri, Uri siguri, boolean force) {
        ContentResolver cr = ctx.getContentResolver();
        VerifyXMLParser vxml = new VerifyXMLParser();
        QDigitSign sign = null;

        if (uri == null) {
            error = FILE_ACCESS_ERROR.DOWNLOADING_ERROR;
            return null;
        }

        if ("content".equals(uri.getScheme())) {
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor == null) {
                error = FILE_ACCESS_ERROR.IO_ERROR;
                return null;
            }

            cursor.moveToFirst();

            // For content Uris the name is the display name in the first row of the provider's
            // result.
            origFilename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } else {
            origFilename = new File(uri.getPath()).getName();
        }

        if (origFilename == null || origFilename.equals(""))
            origFilename = new File(uri.getPath()).getName().replace("root:", "");

        ParcelFileDescriptor pfd;

        try {
            pfd = cr.openFileDescriptor(uri, "r");

            //Create local copies for the verifier
            File cacheDir = ctx.getCacheDir();

            // The extension keeps its dot, so "doc.pdf.p7m" gives ".p7m"; a name without a dot
            // gives "", so the temp file gets no suffix.
            int ext_idx = origFilename.lastIndexOf(".");
            if (ext_idx == -1) ext_idx = origFilename.length();
            String extension = origFilename.substring(ext_idx);

            File target_file = File.createTempFile("verify-", extension, cacheDir);
            target_file.createNewFile();

            FileUtils.copyFile(pfd.getFileDescriptor(), target_file);

            long res;
            // The report path depends only on the extension, so files with the same extension
            // write to the same path, e.g. "report-.p7m.xml".
            File report_file = new File(cacheDir, String.format("report-%s.xml", extension));

            DigitSignAction ds_op = DigitSign.getVerifier(ctx.getAssets());

            // Validation-service options are set only when the build defines a URL, and the
            // username and password are each added only if non-null.
            if (BuildConfig.VOL_URL != null) {
                ds_op.setOption(DigitSign.DIGITSIGN_OPT_VOL_URL, BuildConfig.VOL_URL);

                if (BuildConfig.VOL_USERNAME != null)
                    ds_op.setOption(DigitSign.DIGITSIGN_OPT_VOL_USERNAME, BuildConfig.VOL_USERNAME);

                if (BuildConfig.VOL_PASSWORD != null)
                    ds_op.setOption(DigitSign.DIGITSIGN_OPT_VOL_PASSWORD, BuildConfig.VOL_PASSWORD);
            }

            ds_op.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, target_file.getAbsolutePath());
            ds_op.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, report_file.getAbsolutePath());

            ds_op.setOption(DigitSign.DIGITSIGN_OPT_VERIFY_REVOCATION, 1);

            try {
                if (siguri != null)
                    ds_op.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_PLAINTEXT, getFilePath(siguri));

                res = ds_op.doAction();
                // Any non-zero result from doAction is reported as INTERNAL_ERROR, and the report
                // is not read.
                if (res != 0L) {
                    error = FILE_ACCESS_ERROR.INTERNAL_ERROR;
                    return null;
                }
            } catch (Throwable t) {
                Logger.error(LOG_TAG, t.getMessage());

                error = FILE_ACCESS_ERROR.INTERNAL_ERROR;
                return null;
            }

            InputStream r = new FileInputStream(report_file);

            String output;

            try {
                // The digest is taken from the local copy; if it cannot be opened, error is set
                // but parsing still goes on, so a sign may come back with FILE_NOT_FOUND set.
                filedigest = FileUtils.doSHA256(new FileInputStream(target_file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                error = FILE_ACCESS_ERROR.FILE_NOT_FOUND;
            }

            //Put each closing tag on its own line
            try {
                // The "\\A" delimiter makes Scanner return the whole stream as one token, so
                // "<a></a>" becomes "<a>\n</a>"; an empty report makes next() throw, which is
                // reported as XML_FORMAT_ERROR.
                output = new Scanner(r, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().replaceAll("></", ">\n</");
                r = new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                ex.printStackTrace();
                error = FILE_ACCESS_ERROR.XML_FORMAT_ERROR;
                return null;
            }

            //Parsing the report xml
            try {
                // On a parse or IO failure sign stays null, and the error code tells the two cases
                // apart.
                sign = vxml.parse(r);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                error = FILE_ACCESS_ERROR.XML_PARSING_ERROR;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = FILE_ACCESS_ERROR.IO_ERROR;
            } finally {
                try {
                    r.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = FILE_ACCESS_ERROR.IO_ERROR;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            // A connection failure, recognized by the exact message text, maps to
            // DOWNLOADING_ERROR; any other IOException, including one from creating or copying the
            // temp file, maps to IO_ERROR.
            if ("StorageFileLoadException[connection_failure]".equals(e1.getMessage())) {
                error = FILE_ACCESS_ERROR.DOWNLOADING_ERROR;
            } else {
                error = FILE_ACCESS_ERROR.IO_ERROR;
            }
            Logger.error(LOG_TAG, e1.getMessage());
        }
        return sign;
    }
}
