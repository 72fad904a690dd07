package com.telvator.bfglib.bfgreporting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * For the tests of error paths: a server on 127.0.0.1 answering every request with the status,
 * body and Date header the test sets, and keeping what it received ("METHOD path?query body").
 */
public class AnswerServer {
    public volatile int status;
    public volatile String body;
    public volatile String date;
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer mServer;

    public AnswerServer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + out.toString("UTF-8"));
                    if (date != null) {
                        exchange.getResponseHeaders().set("Date", date);
                    }
                    byte[] answer = AnswerServer.this.body.getBytes("UTF-8");
                    boolean noBody = answer.length == 0 || "HEAD".equals(exchange.getRequestMethod());
                    exchange.sendResponseHeaders(AnswerServer.this.status, noBody ? -1 : answer.length);
                    if (!noBody) {
                        exchange.getResponseBody().write(answer);
                    }
                } catch (Exception ignored) {
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * What was received containing the text.
     */
    public List<String> received(String text) {
        List<String> found = new ArrayList<String>();
        synchronized (received) {
            for (String r : received) {
                if (r.contains(text)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public void stop() {
        mServer.stop(0);
    }
}
