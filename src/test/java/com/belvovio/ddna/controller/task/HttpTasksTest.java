/*
 * Runs HttpDownloadTask and HttpUploadTask through KeySettingsTasksTest.run against a server
 * started before each test and closed after it. server.web maps paths to bytes; the tests fill it
 * for downloads and read it after uploads. A task's value is 0 on success, the HTTP status on an
 * error response, and -1 when no connection can be made.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Downloads and uploads against the stand-in's web documents (/web/; /custom/ has only its page). */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Built from StandInServer.PORT, so it has to match the port that start listens on.
     */
    private final String base = "http://127.0.0.1:" + StandInServer.PORT;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        // Also runs after the upload test has already closed the server itself, so a second close
        // must do no harm.
        server.close();
    }

    @Test
    public void downloadWritesTheFileOrReportsTheStatus() throws Exception {
        server.web.put("/web/file", "signed data".getBytes(StandardCharsets.UTF_8));
        File target = new File(activity.getCacheDir(), "doc.pdf");
        // getValue gives a boxed Long; the cast unboxes it so it compares with the long literal.
        assertEquals(0L, (long) KeySettingsTasksTest.run(new HttpDownloadTask(activity, "download"), base + "/web/file", target.getPath()).getValue());
        assertEquals("signed data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // A missing path is reported as the status in the result's value, not as an exception.
        assertEquals(404L, (long) KeySettingsTasksTest.run(new HttpDownloadTask(activity, "download"), base + "/web/missing", target.getPath()).getValue());
    }

    @Test
    public void uploadPostsTheFileAsMultipartOrReportsTheFailure() throws Exception {
        File report = new File(activity.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF report".getBytes(StandardCharsets.UTF_8));
        assertEquals(0L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/web/upload").getValue());
        assertEquals("%PDF report", new String(server.web.get("/web/upload"), StandardCharsets.UTF_8));
        // The newest logged request is the upload just made.
        String uploaded = server.requests.get(server.requests.size() - 1);
        // Checks the multipart part: field name file, the local file's name, a PDF content type,
        // the body, then the start of the closing boundary.
        assertTrue(uploaded, uploaded.contains("name=\"file\"; filename=\"report.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF report\r\n--"));
        // /custom/ serves only its page, so an upload there gets 404.
        assertEquals(404L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/custom/upload").getValue());
        server.close();
        // With the server closed the connection fails, and the result is -1.
        assertEquals(-1L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/web/upload").getValue());
    }
}
