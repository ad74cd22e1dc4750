package com.belvovio.ddna;

import com.belvovio.ddna.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * Test helper: the stand-in server of the app's `_loc` settings (StandInServer, http://127.0.0.1:8765/), its requests
 * as "METHOD path body"; and a bounded wait for the coroutines a service launched.
 */
public class LocalServer implements AutoCloseable {
    public final StandInServer server;
    public final List<String> requests;

    public LocalServer() throws IOException, InterruptedException {
        try {
            server = StandInServer.start();
        } catch (IOException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        requests = server.requests;
    }

    /** Binds the port, waiting a little while a server of an earlier test still holds it. */
    public static HttpServer bind(int attempts) throws IOException, InterruptedException {
        return StandInServer.bind(attempts);
    }

    /** Answers requests under path with status, body and headers (name, value, ...) in place of the stand-in. */
    public LocalServer reply(String path, int status, String body, String... headers) {
        try { server.http.removeContext(path); } catch (IllegalArgumentException none) { }
        server.http.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
            if (!head) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return this;
    }

    public long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Override
    public void close() {
        server.close();
    }

    /** Waits (10 s at most) until the coroutines launched in the scope's job have ended. */
    public static void await(CoroutineScope scope) throws InterruptedException {
        Job job = scope.getCoroutineContext().get(Job.Key);
        long end = System.currentTimeMillis() + 10_000;
        for (Job child : SequencesKt.asIterable(job.getChildren())) {
            while (!child.isCompleted()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("coroutine still running");
                Thread.sleep(20);
            }
        }
    }
}
