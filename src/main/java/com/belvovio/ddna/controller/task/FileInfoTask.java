/*
 * Turns the first Uri into a local file through FileUtils.getFileForUri, then builds a FileInfo
 * from its display name, absolute path, extension-based MIME type and byte length. A Uri that
 * yields no regular file returns an exception result instead.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.net.Uri;

import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.model.configuration.FileInfo;

import java.io.File;

/**
 * Makes a local file of a Uri (a content Uri, possibly a cloud file, is copied to the cache) and
 * describes it: name, path, MIME type, size.
 */
public class FileInfoTask extends CryptokiAsyncTask<Uri, FileInfo> {

    public FileInfoTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<FileInfo> doInBackground(Uri... uris) {
        File file = FileUtils.getFileForUri(getContext(), uris[0]);
        if (file == null || !file.isFile())
            return new AsyncTaskResult<>(new Exception("StorageFileLoadException[connection_failure]"));
        String name = FileUtils.getFileName(getContext(), uris[0]);
        // getFileName can return null, for instance for a Uri without a path segment, so the local
        // file's own name is used then.
        if (name == null) name = file.getName();
        return new AsyncTaskResult<>(new FileInfo(name, file.getAbsolutePath(), FileUtils.getMimeType(name), file.length()));
    }
}
