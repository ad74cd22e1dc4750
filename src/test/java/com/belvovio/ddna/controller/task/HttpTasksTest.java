package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HttpServer server = start();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    private volatile String uploaded;

    /** /file answers "signed data", /missing 404, /upload stores the body and answers 200, /broken 500. */
    private HttpServer start() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.equals("/file") ? "signed data".getBytes(StandardCharsets.UTF_8) : new byte[0];
                if (path.equals("/upload")) uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int status = path.equals("/file") || path.equals("/upload") ? 200 : path.equals("/broken") ? 500 : 404;
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) exchange.getResponseBody().write(body);
                exchange.close();
            });
            s.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadWritesTheFileOrReportsTheStatus() throws Exception {
        File target = new File(activity.getCacheDir(), "doc.pdf");
        assertEquals(0L, (long) KeySettingsTasksTest.run(new HttpDownloadTask(activity, "download"), base + "/file", target.getPath()).getValue());
        assertEquals("signed data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(404L, (long) KeySettingsTasksTest.run(new HttpDownloadTask(activity, "download"), base + "/missing", target.getPath()).getValue());
    }

    @Test
    public void uploadPostsTheFileAsMultipartOrReportsTheFailure() throws Exception {
        File report = new File(activity.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF report".getBytes(StandardCharsets.UTF_8));
        assertEquals(0L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/upload").getValue());
        assertTrue(uploaded, uploaded.contains("name=\"file\"; filename=\"report.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF report\r\n--"));
        assertEquals(500L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/broken").getValue());
        server.stop(0);
        assertEquals(-1L, (long) KeySettingsTasksTest.run(new HttpUploadTask(activity, "upload"), report.getPath(), base + "/upload").getValue());
    }
}
