/*
 * A runnable driver rather than an assertion test. It starts a local server for the whole class,
 * runs each job the application scheduled at startup, launches MainActivity, walks the chain of
 * activities it starts, and prints each screen's visible texts. Optional system properties add a
 * login on the first screen, a listing of the current profile's certificates, and a
 * sign-then-verify round trip through FileSignerActivity, AuthActivity and VerifyActivity. The
 * follow helpers share one loop: idle the main looper, take the next started intent, build that
 * activity, and repeat up to five times, with a wait budget only on the first hop.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvovio.bit4signtool.SigningBench;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;
import com.belvovio.ddna.standin.StandInServer;
import com.belvovio.ddna.view.FileSignerActivity;
import com.belvovio.ddna.view.MainActivity;
import com.belvovio.ddna.view.VerifyActivity;
import com.belvovio.ddna.view.auth.AuthActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): brings up the stand-ins that jobs call, runs the app as Android would — the manifest's
 * application, its scheduled jobs (run at once), then the launcher activity, following the screens it starts — and
 * prints the activity reached and the texts it shows. Settings (-D): start.user and start.password sign in on the
 * first-access screen (e.g. loc:bob); start.sign=FILE then signs the file on the signing screen with start.pin (and
 * start.otp for an account that asks one), and verifies the signed file; start.key puts the simulated key in range.
 * Left out of `mvn test`; run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Shared by the whole class: created once before the test and closed after it, so jobs and
     * screens can reach it throughout start().
     */
    private static StandInServer server;

    /** Before the app starts: the local server of the `_loc` address (the simulated key, on a setting, in start()). */
    @BeforeClass
    public static void standIns() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void start() throws Exception {
        // Done before the jobs run and the launcher opens, so anything that checks the key during
        // startup already finds it in range.
        if (System.getProperty("start.key") != null) com.belvovio.ble.SimulatedKey.putInRange();  // -Dstart.key: the key in range
        // Jobs run before the launcher, so whatever they store is present when the first screen is
        // built.
        runScheduledJobs();
        Activity screen = launch(MainActivity.class);
        String user = System.getProperty("start.user");
        if (user != null) {
            // Prints the screen before the credentials are typed, so the output shows the login
            // screen and then what the login led to.
            System.out.println(show(screen));
            ((EditText) screen.findViewById(R.id.username)).setText(user);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
            screen.findViewById(R.id.loginButton).performClick();
            // Login work runs in the background, so this follow waits up to about 20 s for the
            // next activity, unlike the single idle used at launch.
            screen = follow(screen);
        }
        System.out.println(show(screen));
        // Certificates are listed only after a login attempt that left a current profile.
        if (user != null && PrefUtils.getCurrentProfile() != null) {
            System.out.println("Certificates of " + PrefUtils.getCurrentProfile() + ":");
            for (CryptokiCertificate c : PrefUtils.getCurrentProfile().getCertificates())
                System.out.println("  " + c.getLabel() + ": " + c.getX509Certificate().getSubjectX500Principal() + ", issued by "
                        + c.getX509Certificate().getIssuerX500Principal() + ", until " + c.getX509Certificate().getNotAfter());
        }
        if (System.getProperty("start.sign") != null) sign(new File(System.getProperty("start.sign")));
    }

    /** Signs on the signing screen with the PIN start.pin, then opens the signed file on the verification screen. */
    private static void sign(File file) throws Exception {
        // The file reaches the signer as an EXTRA_STREAM file URI, the same shape a share intent
        // uses; taking the absolute path keeps the URI independent of the working directory.
        Activity signer = Robolectric.buildActivity(FileSignerActivity.class,
                new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()))).setup().get();
        System.out.println(show(signer));
        signer.findViewById(R.id.signButton).performClick();
        // The sign button is expected to start AuthActivity; that recorded intent is replayed into
        // a real AuthActivity.
        Intent ask = shadowOf(signer).getNextStartedActivity();
        Activity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        ((EditText) auth.findViewById(R.id.pinEditText)).setText(System.getProperty("start.pin", ""));
        ((EditText) auth.findViewById(R.id.otpEditText)).setText(System.getProperty("start.otp", ""));
        // An empty PIN or OTP has been typed where the corresponding property is absent.
        auth.findViewById(R.id.confirmButton).performClick();
        ShadowActivity answered = shadowOf(auth);
        // Robolectric does not route results between activities, so the auth screen's result code
        // and intent are handed back to the signer by hand.
        shadowOf(signer).receiveResult(ask, answered.getResultCode(), answered.getResultIntent());
        // Waits for the activity the signer starts with the outcome; verification below runs only
        // when that activity's intent carries SIGNED_FILE_PATH.
        Activity done = follow(signer);
        System.out.println(show(done));
        String signed = done.getIntent().getStringExtra("SIGNED_FILE_PATH");
        if (signed == null) return;

        Activity verify = Robolectric.buildActivity(VerifyActivity.class,
                new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(signed)))).setup().get();
        TextView page = verify.findViewById(R.id.currentPage);
        // Polls up to 200 times at 50 ms, about 10 s, until the page counter shows text or the
        // activity finishes; the sleep sits in the update clause, so it runs after each idle.
        for (int i = 0; i < 200 && page.getText().length() == 0 && !verify.isFinishing(); i++, Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        System.out.println(show(verify));
        // The same file is verified again, apart from the screen, to print details of each
        // signature.
        QDigitSign report = SigningBench.verify(verify, new File(signed));
        System.out.println("Verification of " + new File(signed).getName() + ": " + (SigningBench.valid(report) ? "valid" : "NOT valid"));
        // A null report means the file could not be verified. Otherwise every level of the
        // report's map is walked, and only nodes with a certificate are printed, together with
        // their errors and any online-verification HTTP status.
        if (report != null)
            for (List<XMLNode> level : report.map.values())
                for (XMLNode n : level)
                    if (n.certificate != null)
                        System.out.println("  " + n.getClass().getSimpleName() + " by " + n.certificate.getSubjectX500Principal() + ", issued by "
                                + n.certificate.getIssuerX500Principal() + (n.detailedErrors.errors.isEmpty() ? "" : ", errors " + n.detailedErrors.errors)
                                + (n.textnodes.containsKey("volHttpStatusCode") ? ", online verification HTTP " + n.textnodes.get("volHttpStatusCode") : ""));
    }

    /** Runs the jobs the app scheduled, as JobScheduler would at once (their constraint is any network), and waits for them. */
    private static void runScheduledJobs() throws Exception {
        // These are the jobs the application scheduled during its own startup.
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Builds each job's service class by name from its JobInfo and calls onStartJob with
            // null parameters, ignoring the job's constraints and timing.
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            service.onStartJob(null);
            // Only services that are coroutine scopes can be awaited; for the others, the return
            // of onStartJob ends the wait.
            if (service instanceof CoroutineScope) ServiceCoroutines.await((CoroutineScope) service);
        }
    }

    /** Launches an activity and follows each activity it starts, up to a few steps; returns the last one. */
    static Activity launch(Class<? extends Activity> first) throws Exception {
        // A wait budget of 0 gives the launched activity a single looper idle to start its
        // successor.
        return follow(Robolectric.buildActivity(first).setup().get(), 0);
    }

    /** Follows what the screen starts after an action, waiting up to 20 s for the work it runs in the background. */
    static Activity follow(Activity activity) throws Exception {
        return follow(activity, 400);
    }

    private static Activity follow(Activity activity, int waits) throws Exception {
        // At most five hops, which bounds a chain of screens that keep forwarding to one another.
        for (int step = 0; step < 5; step++) {
            Intent next = null;
            // Only the first hop uses the budget. Because the condition is i <= limit, a budget of
            // 400 means 401 checks with 400 sleeps of 50 ms, about 20 s; later hops get a limit of
            // 0 and are checked once.
            for (int i = 0, limit = step == 0 ? waits : 0; next == null && i <= limit; i++) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
                // No sleep follows the last check, so a zero limit adds no delay.
                if (next == null && i < limit) Thread.sleep(50);
            }
            // Stops at the first activity that starts nothing, or that starts an implicit intent,
            // which has no class to build.
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        return activity;
    }

    /** The activity's name and the texts of its visible views. */
    static String show(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view prunes its whole subtree, so only what a user could see is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and typed values appear; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
