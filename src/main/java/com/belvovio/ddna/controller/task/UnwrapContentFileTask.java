/*
 * Runs the DigitSign unwrapper on the path of the first Uri and writes the extracted content into
 * the cache folder, returning a file Uri to it. A nonzero action code becomes an
 * UnwrapContentFileException. deinit runs in finally whether the action succeeds, fails or throws.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.net.Uri;

import com.belvovio.ddna.controller.exception.UnwrapContentFileException;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.File;

/**
 * Extracts the content of a signed or timestamped envelope (.p7m, .m7m, .tsd) with qdigitsign's
 * read context; the content is written to the cache folder under the envelope's name without
 * its last extension.
 */
public class UnwrapContentFileTask extends CryptokiAsyncTask<Uri, Uri> {

    public UnwrapContentFileTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Uri> doInBackground(Uri... uris) {
        String input = uris[0].getPath();
        // The name drops the folders and only the last extension, so /x/doc.pdf.p7m gives
        // cache/doc.pdf.
        File output = new File(getContext().getCacheDir(), FileUtils.getFileNameAndExtensionOnly(FileUtils.getFilePathWithoutExtension(input)));
        // A file left from an earlier run is removed first, so no earlier output remains under
        // this name.
        if (output.exists()) output.delete();
        DigitSignAction reader = DigitSign.getUnWrapper(getContext().getAssets());
        try {
            reader.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, input);
            reader.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, output.getAbsolutePath());
            long result = reader.doAction();
            if (result != 0L)
                return new AsyncTaskResult<>(new UnwrapContentFileException(result));
            return new AsyncTaskResult<>(Uri.fromFile(output));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        } finally {
            reader.deinit();
        }
    }
}
