/*
 * Checks FileUtils from several angles: name-based helpers (MIME type and extension from the last
 * dot), content-based tests (isPDF and isP7M read the bytes, not the name), copying into the app's
 * cache and download folders, and resolving a FileProvider content Uri back to a file.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mimeTypesAndExtensionsComeFromTheLastDotOfTheName() {
        // Matching ignores case: .PDF gives the PDF type.
        assertEquals(Constants.PDF_MIMETYPE, FileUtils.getMimeType("/docs/Contract.PDF"));
        assertEquals(Constants.P7M_MIMETYPE, FileUtils.getMimeType(new File("a.pdf.p7m")));
        assertEquals("application/timestamp-reply", FileUtils.getMimeType("a.tsr"));
        // The dot in the directory name is ignored, so a file without its own extension gets the
        // generic type and an empty extension.
        assertEquals("application/octet-stream", FileUtils.getMimeType("/dir.v1/README"));
        assertEquals("", FileUtils.getFileExtension("/dir.v1/README"));
        // Only the last extension is removed: a.pdf.p7m becomes a.pdf.
        assertEquals("/docs/a.pdf", FileUtils.getFilePathWithoutExtension("/docs/a.pdf.p7m"));
        assertTrue(FileUtils.isMSOfficeFile("Budget.XLSX"));
        assertFalse(FileUtils.isMSOfficeFile("a.pdf"));
        assertTrue(FileUtils.isTimestampFileDetatched("a.tst"));
        assertFalse(FileUtils.isTimestampFileDetatched("a.tsd"));
    }

    @Test
    public void fileTypeTestsReadTheContent() throws Exception {
        // The names contradict the contents on purpose: x.bin starts with a PDF header and y.pdf
        // does not, so only content decides the result.
        File pdf = FileUtils.getFileHandler(new ByteArrayInputStream("%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII)), "x.bin", context);
        File text = FileUtils.getFileHandler(new ByteArrayInputStream("hello".getBytes(StandardCharsets.US_ASCII)), "y.pdf", context);
        assertTrue(FileUtils.isPDF(Uri.fromFile(pdf), context));
        assertFalse(FileUtils.isPDF(Uri.fromFile(text), context));

        File p7m = new File(context.getCacheDir(), "z.p7m");
        // A CMS signed-data structure with no signers and the data enclosed is enough for isP7M.
        Files.write(p7m.toPath(), new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("data".getBytes()), true).getEncoded());
        assertTrue(FileUtils.isP7M(p7m, context));
        assertFalse(FileUtils.isP7M(pdf, context));
    }

    @Test
    public void copiesLandInTheAppFoldersAndAMissingSourceFails() throws Exception {
        File source = FileUtils.getFileHandler(new ByteArrayInputStream("content".getBytes()), "source.txt", context);
        // getFileHandler writes the stream into the cache directory under the name it is given.
        assertEquals(new File(context.getCacheDir(), "source.txt"), source);
        File copy = FileUtils.getDownloadFilePath("copy.txt", context);
        assertTrue(FileUtils.copyFile(source.getPath(), copy.getPath()));
        assertEquals("content", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(FileUtils.checkFileExists(copy));
        // A missing source makes copyFile return false instead of throwing.
        assertFalse(FileUtils.copyFile(new File(context.getCacheDir(), "missing").getPath(), copy.getPath()));
    }

    @Test
    public void aPickedDocumentIsReadThroughItsContentUri() throws Exception {
        File picked = FileUtils.getDocumentFilePath("picked.txt", context);
        Files.write(picked.toPath(), "picked".getBytes());
        // The authority must match the FileProvider in the app's manifest; getFileForUri must turn
        // that Uri back into a file with the same content.
        Uri uri = FileProvider.getUriForFile(context, "com.belvovio.digitaldna.fileprovider", picked);
        assertEquals("picked", new String(Files.readAllBytes(FileUtils.getFileForUri(context, uri).toPath())));
    }
}
