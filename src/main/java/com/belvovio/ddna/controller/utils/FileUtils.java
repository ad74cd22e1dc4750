/*
 * Static helpers that resolve app storage one way: the per-app external folders with an internal
 * fallback, created on first use. Content Uris become files by being copied into the cache folder,
 * while other Uris are used by their path. The name helpers split plain strings at the last '/'
 * and the last '.', and the MIME, Office and timestamp tests all build on getFileExtension.
 */
package com.belvovio.ddna.controller.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.belvovio.ddna.Constants;

import org.spongycastle.cms.CMSSignedData;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Storage folders, file names, MIME types, copies and file-type tests used across the app.
 */
public class FileUtils {

    public enum FILE_ACCESS_ERROR {
        DOWNLOADING_ERROR, IO_ERROR, INTERNAL_ERROR, FILE_NOT_FOUND, XML_FORMAT_ERROR, XML_PARSING_ERROR
    }

    /** Free bytes on the shared storage, where documents and downloads are kept. */
    public static long getAvailableFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * True when the app may write its files; before Android 10 this needs the storage permission,
     * which is requested (and false returned) when missing.
     */
    public static boolean requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    /** MIME type from the extension; never null ("application/octet-stream" when unknown). */
    public static String getMimeType(String path) {
        // Uses the lowercased extension without its dot, so "Contract.PDF" gives "pdf". Types the
        // app handles itself are matched before the platform lookup.
        String ext = getFileExtension(path).replace(".", "").toLowerCase(Locale.ROOT);
        switch (ext) {
            case "pdf": return Constants.PDF_MIMETYPE;
            case "xml": return Constants.XML_MIMETYPE;
            case "p7m": case "m7m": return Constants.P7M_MIMETYPE;
            case "tsr": case "tst": return "application/timestamp-reply";
            case "tsd": return "application/timestamped-data";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    /** Display name of a content Uri, or the last path segment of any other Uri. */
    public static String getFileName(Context context, Uri uri) {
        // Only content Uris are queried. A null cursor, an empty result or a missing display name
        // falls through to the last path segment, which may itself be null.
        if (Constants.CONTENT_SCHEME.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // The display name is cut after its last '/', so callers always receive a bare
                    // name.
                    if (i >= 0 && c.getString(i) != null) return getFileNameAndExtensionOnly(c.getString(i));
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Creates the folder together with any missing parents, and returns it in either case.
     */
    private static File dir(File d) {
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Uses the app's external files folder of that type. When getExternalFilesDir returns null, it
     * falls back to a folder of the same type name under internal storage.
     */
    private static File appDir(Context context, String type) {
        File d = context.getExternalFilesDir(type);
        return dir(d != null ? d : new File(context.getFilesDir(), type));
    }

    public static File getDownloadStorageDir(Context context) {
        return appDir(context, Environment.DIRECTORY_DOWNLOADS);
    }

    public static File getDocumentStorageDir(Context context) {
        return appDir(context, Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getTimestampsStorageFolder(Context context) {
        return dir(new File(getDocumentStorageDir(context), Constants.TIMESTAMPS_FOLDER_NAME));
    }

    public static File getDownloadFilePath(String name, Context context) {
        return new File(getDownloadStorageDir(context), name);
    }

    public static File getDocumentFilePath(String name, Context context) {
        return new File(getDocumentStorageDir(context), name);
    }

    /**
     * Writes the stream to a file: an absolute path is used as given, a bare name goes to the
     * cache folder.
     */
    public static File getFileHandler(InputStream in, String pathOrName, Context context) throws IOException {
        // For example, "/sdcard/a.pdf" is written at that path and "a.pdf" becomes cacheDir/a.pdf.
        // An existing file is overwritten.
        File f = pathOrName.startsWith("/") ? new File(pathOrName) : new File(context.getCacheDir(), pathOrName);
        try (OutputStream out = new FileOutputStream(f)) {
            copy(in, out);
        } finally {
            in.close();
        }
        return f;
    }

    /** Last extension with its dot (".pdf"), or "" when the name has none. */
    public static String getFileExtension(String path) {
        String name = getFileNameAndExtensionOnly(path);
        // Only the name part is searched, so a dot in a folder does not count: "/a.b/readme" gives
        // "".
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    public static String getFileNameAndExtensionOnly(String path) {
        // lastIndexOf returns -1 when there is no '/', so the +1 keeps the whole string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFilePathWithoutExtension(String path) {
        // Cuts exactly the extension's length off the end, so "/x/a.tar.gz" gives "/x/a.tar".
        return path.substring(0, path.length() - getFileExtension(path).length());
    }

    /** The file behind a Uri: the path of a file Uri, or a cache copy of a content Uri. */
    public static File getFileForUri(Context context, Uri uri) {
        // Any non-content scheme is turned into a File by its path, without checking that it
        // exists.
        if (!Constants.CONTENT_SCHEME.equals(uri.getScheme()))
            return new File(uri.getPath());
        try {
            // The cache copy takes the display name, so Uris with the same name write the same
            // cache file. An IOException yields null.
            return getFileHandler(context.getContentResolver().openInputStream(uri), getFileName(context, uri), context);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Copies a content Uri to a new cache file named prefix + random + extension; returns its file Uri. */
    public static String saveTemporaryFileWithUriData(Context context, String prefix, Uri uri) throws IOException {
        String name = getFileName(context, uri);
        // createTempFile inserts a unique number between prefix and suffix, so repeated calls get
        // distinct files. The prefix needs at least three characters or createTempFile throws, and
        // the suffix is the source's extension, or none when the name is unknown.
        File f = File.createTempFile(prefix, name == null ? "" : getFileExtension(name), context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(f)) {
            copy(in, out);
        }
        return Uri.fromFile(f).toString();
    }

    public static boolean checkFileExists(File file) {
        return file != null && file.isFile();
    }

    /** Deletes the PKCS#11 middleware's cached token data (the "mwcache" folder of the app). */
    public static void clearMwCache(Context context) {
        removeDirectory(new File(context.getFilesDir(), "mwcache"));
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete fails on a folder
     * that is not empty. A plain file has no children and is deleted directly.
     */
    public static void removeDirectory(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) removeDirectory(c);
        f.delete();
    }

    /**
     * Both copyFile overloads return false instead of throwing on an IOException, and the
     * destination may then be partly written.
     */
    public static boolean copyFile(FileDescriptor fd, File dest) {
        try (InputStream in = new FileInputStream(fd); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String src, String dest) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops when read returns -1 at end of stream. Both streams stay open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Returns the stream's SHA-256 digest as 64 lowercase hex characters. The stream is always
     * closed, and a missing SHA-256 provider surfaces as an IOException.
     */
    public static String doSHA256(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    public static boolean isMSOfficeFile(String name) {
        // The lowercased extension is compared with the enum constant names, so only constants
        // written in lowercase can match.
        String ext = getFileExtension(name).replace(".", "").toLowerCase(Locale.ROOT);
        for (Constants.MS_OFFICE_EXTENSIONS e : Constants.MS_OFFICE_EXTENSIONS.values())
            if (e.name().equals(ext)) return true;
        return false;
    }

    /** True when the file parses as a CMS (PKCS#7) signed envelope. */
    public static boolean isP7M(File file, Context context) {
        // Any parse or read failure counts as false.
        try (InputStream in = new FileInputStream(file)) {
            new CMSSignedData(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the content starts with the PDF header "%PDF". */
    public static boolean isPDF(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] head = new byte[4];
            // A null stream, or a first read that returns fewer than four bytes, gives false.
            return in != null && in.read(head) == 4 && new String(head, "US-ASCII").equals("%PDF");
        } catch (Exception e) {
            return false;
        }
    }

    /** True for a detached timestamp (.tsr, .tst), which needs its source file beside it. */
    public static boolean isTimestampFileDetatched(String path) {
        // The extension is uppercased before the lookup, so only uppercase entries such as "TSR"
        // can match.
        return Constants.TIMESTAMPS_DETATCHED.contains(getFileExtension(path).replace(".", "").toUpperCase(Locale.ROOT));
    }
}
