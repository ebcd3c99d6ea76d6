package app.zendato.widget;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the tests: records each request as "METHOD URI BODY" and answers with
 * the queued responses in turn, then with 200 and no body.
 */
public final class TestBackend {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Deque<Object[]> answers = new ArrayDeque<>();
    private final HttpServer server;

    /** Starts the server and signs the app in to it. */
    public TestBackend(Context context) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                body.transferTo(bytes);
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + bytes.toString(StandardCharsets.UTF_8));
            }
            Object[] answer;
            synchronized (answers) {
                answer = answers.isEmpty() ? new Object[] {200, null} : answers.poll();
            }
            byte[] body = answer[1] == null ? null : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        WidgetTokenStore.save(context, "t", "2099-01-01T00:00:00Z", url());
    }

    /** Queues a response; a JSON body is sent inside the backend's success envelope. */
    public TestBackend answer(int status, String data) {
        synchronized (answers) {
            answers.add(new Object[] {status, data == null ? null : "{\"success\":true,\"data\":" + data + "}"});
        }
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
