package com.belvovio.ddna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * Test helper: the server the app's `_loc` settings name (http://127.0.0.1:8765/), answering each path with a set
 * reply and recording the requests as "METHOD path body"; and a bounded wait for the coroutines a service launched.
 */
public class LocalServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer() throws IOException, InterruptedException {
        server = bind(50);
        server.start();
    }

    /** Binds the port, waiting a little while a server of an earlier test still holds it. */
    public static HttpServer bind(int attempts) throws IOException, InterruptedException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        } catch (BindException e) {
            if (attempts == 0) throw e;
            Thread.sleep(200);
            return bind(attempts - 1);
        }
    }

    /** Answers requests under path with status, body and headers (name, value, ...), replacing an earlier reply. */
    public LocalServer reply(String path, int status, String body, String... headers) {
        try { server.removeContext(path); } catch (IllegalArgumentException none) { }
        server.createContext(path, exchange -> {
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
        server.stop(0);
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
