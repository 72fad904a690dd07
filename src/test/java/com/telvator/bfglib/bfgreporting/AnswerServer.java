/*
 * A test HTTP server on the loopback address: the constructor binds a port the system picks and
 * starts a daemon acceptor thread that gives each connection its own thread. For each connection,
 * answer reads the request head up to the blank line, reads a body of Content-Length bytes,
 * records method, path and body in received, then writes back the current status, body and
 * optional Date header and closes. A test may change the public volatile fields between requests.
 * stop closes the listening socket, which ends the acceptor loop.
 */
package com.telvator.bfglib.bfgreporting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * For the tests of error paths: a plain HTTP server on 127.0.0.1 answering every request with the
 * status, body and Date header the test sets (a JDK HttpServer would stamp its own Date), and
 * keeping what it received ("METHOD path?query body").
 */
public class AnswerServer {
    /**
     * Volatile so that values a test sets are seen by the connection threads; a null date leaves
     * the Date header out.
     */
    public volatile int status;
    public volatile String body;
    public volatile String date;
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket mSocket;

    public AnswerServer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // Port 0 lets the system choose a free port, which url reads back; 50 is the backlog of
        // waiting connections.
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!mSocket.isClosed()) {
                    try {
                        final Socket socket = mSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                answer(socket);
                            }
                        }).start();
                    } catch (Exception closed) {
                        // accept throws once stop has closed the socket, and returning here ends
                        // the acceptor thread.
                        return;
                    }
                }
            }
        });
        // A daemon thread, so a server left running does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void answer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            int length = 0;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so what follows it on the line is the
                    // number; with no such header the length stays 0.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] content = new byte[length];
            // read may return fewer bytes than asked for, so it loops until length bytes are in.
            for (int n = 0; n < length; ) {
                n += in.read(content, n, length - n);
            }
            // A request line such as "POST /time/?a=1 HTTP/1.1" splits into the method at index 0
            // and the path with its query at index 1.
            String[] requestLine = head.split("\r\n")[0].split(" ");
            received.add(requestLine[0] + " " + requestLine[1] + " " + new String(content, "UTF-8"));
            // HEAD gets no body bytes, yet the Content-Length below still gives the full body's
            // length.
            byte[] answer = "HEAD".equals(requestLine[0]) ? new byte[0] : body.getBytes("UTF-8");
            String headers = "HTTP/1.1 " + status + " Answer\r\n" + (date == null ? "" : "Date: " + date + "\r\n")
                    + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + body.getBytes("UTF-8").length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(headers.getBytes("UTF-8"));
            out.write(answer);
            out.flush();
            socket.close();
        } catch (Exception ignored) {
        }
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
            // matched counts how much of CR LF CR LF has just been read; a byte that breaks the
            // run resets it to 0, or to 1 if that byte is a CR. Bytes CR LF CR LF take it through
            // 1, 2, 3, 4, while CR LF x drops it back to 0 at x.
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString("UTF-8");
    }

    public String url() {
        return "http://127.0.0.1:" + mSocket.getLocalPort();
    }

    /**
     * What was received containing the text.
     */
    public List<String> received(String text) {
        // Matches are copied while holding the list's lock, since connection threads may add to it
        // during the scan.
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

    public void stop() throws Exception {
        mSocket.close();
    }
}
