package com.belvovio.ddna.timestamp.tasks;

import android.app.Activity;
import android.content.Context;

import com.belvovio.bit4signtool.exceptions.CryptokiException;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.timestamp.model.TimestaperMakerResult;
import com.belvovio.ddna.timestamp.timestampers.TimeStamperMaker;
import com.belvovio.ddna.timestamp.timestampers.TimeStamperMakerBuilder;

/**
 * Timestamps a file. Parameters: the FileInfo, the format name (TSR, TST, TSD, M7M), the
 * TimestampProviderModel and a Context. Value: the result paths on success; a native error comes
 * back as an exception with its message text.
 */
public class TimestampFileTask extends CryptokiAsyncTask<Object, TimestaperMakerResult> {

    public TimestampFileTask(Activity context) {
        super(context, null);
    }

    @Override
    protected AsyncTaskResult<TimestaperMakerResult> doInBackground(Object... params) {
        Context context = (Context) params[3];
        TimeStamperMaker maker = new TimeStamperMakerBuilder()
                .setTimestampFormat((String) params[1])
                .setProvider((TimestampProviderModel) params[2])
                .setInputFile(((FileInfo) params[0]).getPath())
                .setContext(context)
                .build();
        if (maker == null)
            return new AsyncTaskResult<>(new IllegalArgumentException(String.valueOf(params[1])));
        long code = maker.make();
        if (code != 0)
            return new AsyncTaskResult<>(new Exception(context.getString(
                    new CryptokiException((int) code).getMessageId())));
        return new AsyncTaskResult<>(new TimestaperMakerResult(code, maker.getSourceFile(), maker.getTimestampedFile()));
    }
}
