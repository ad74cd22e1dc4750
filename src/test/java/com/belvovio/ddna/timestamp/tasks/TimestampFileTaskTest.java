/*
 * Drives TimestampFileTask the way the type-selection screen does: a FileInfo, a format string and
 * a provider model. SigningBench runs the task and supplies a timestamp authority for as long as
 * the bench is open. For "TSR" the output is an RFC 3161 response whose imprint must be the file's
 * SHA-256, and the source is copied beside it. For "m7m" the source path is left as given and the
 * output is read back by the verifier. A second test checks that the type-selection screen enables
 * Continue only once a provider exists.
 */
package com.belvovio.ddna.timestamp.tasks;

import android.app.Activity;
import android.widget.Button;

import com.belvovio.bit4signtool.SigningBench;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.timestamp.R;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.timestamp.model.TimestaperMakerResult;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.tsp.TimeStampResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Timestamping a file as TimestampTypeSelectionActivity does it: TimestampFileTask with the chosen format and provider. */
@RunWith(RobolectricTestRunner.class)
public class TimestampFileTaskTest {
    /**
     * A plain, fully set-up Activity serves as both the task's host and the bench's context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The third FileInfo argument is left null; name, path and length come from the file itself.
     */
    private AsyncTaskResult<TimestaperMakerResult> stamp(File file, String format) throws Exception {
        return SigningBench.run(new TimestampFileTask(activity),
                new FileInfo(file.getName(), file.getPath(), null, file.length()), format, SigningBench.tsa(activity), activity);
    }

    @Test
    public void aFileIsStampedByTheProviderDetachedFormatsKeepACopyAndATsaFailureIsReported() throws Exception {
        File in = new File(activity.getCacheDir(), "report.txt");
        // Fixed ASCII content, so the expected digest is computed from the same bytes the task
        // reads.
        Files.write(in.toPath(), "quarterly".getBytes(StandardCharsets.US_ASCII));
        // The authority answers only while the bench is open, and every stamp call must run inside
        // this block.
        try (SigningBench bench = new SigningBench(activity.getCacheDir())) {
            TimestaperMakerResult tsr = stamp(in, "TSR").getValue();
            // The output name is the source name plus the lower-case format as extension.
            assertTrue(tsr.getTimestampedFile().endsWith("report.txt.tsr"));
            TimeStampResponse resp = new TimeStampResponse(Files.readAllBytes(new File(tsr.getTimestampedFile()).toPath()));
            // SHA-256 here is the hash the task sends. Hashing with another algorithm would make
            // the imprint differ.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(in.toPath())),
                    resp.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
            // detached: the source is copied beside the timestamp
            assertEquals(new File(tsr.getTimestampedFile()).getParent(), new File(tsr.getSourceFile()).getParent());

            // The same input file is stamped again. The earlier TSR run left it where it was.
            TimestaperMakerResult m7m = stamp(in, "m7m").getValue();
            assertTrue(m7m.getTimestampedFile().endsWith("report.txt.m7m"));
            // Unlike TSR, the m7m result points back at the original path, so no copy is made.
            assertEquals(in.getPath(), m7m.getSourceFile());
            // the verifier reads it back: its one node, the timestamp, is intact
            QDigitSign report = SigningBench.verify(activity, new File(m7m.getTimestampedFile()));
            assertTrue(report.map.get(0).get(0) instanceof TimeStamp);
            // The node would carry "ERROR_SIGNATURE" in its detailed errors if the token did not
            // verify.
            assertFalse(report.map.get(0).get(0).detailedErrors.errors.containsKey("ERROR_SIGNATURE"));

            // The bench is closed early so the authority stops answering before the third call.
            bench.close();
            // A provider failure is not thrown. It comes back in the AsyncTaskResult as an
            // exception, with no value.
            AsyncTaskResult<TimestaperMakerResult> failed = stamp(in, "TSR");
            assertNotNull(failed.getException());
            assertNull(failed.getValue());
        }
    }

    @Test
    public void aProviderAddedFromTheSelectionScreenLetsTheUserContinue() {
        // The screen is set up with no providers stored, so Continue starts disabled.
        TimestampTypeSelectionActivity screen = Robolectric.buildActivity(TimestampTypeSelectionActivity.class).setup().get();
        Button next = screen.findViewById(R.id.buttonContinue);
        assertFalse(next.isEnabled());
        // The click only starts the add-provider screen. The provider is then written straight to
        // the store, standing for what that screen would save.
        screen.findViewById(R.id.buttonAddTimestampProvider).performClick();
        new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(screen)).add(SigningBench.tsa(activity));
        // Delivering RESULT_OK for the started intent makes the screen re-read the providers and
        // enable Continue.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(next.isEnabled());
    }
}
