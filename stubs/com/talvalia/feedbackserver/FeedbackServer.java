/*
 * Stand-in for the app's feedback server (the default URL in SuggestionFeedbackActivity). It is
 * not part of the app: start it by hand with
 *     java stubs/com/talvalia/feedbackserver/FeedbackServer.java PORT DIR
 * and run the app with -Dfeedback.url=http://127.0.0.1:PORT/AppClone/api/submit.
 * It accepts the multipart form POSTed to /AppClone/api/submit, saves each submission in a new
 * subfolder of the folder (each field as NAME.txt, each file as file-NAME-FILENAME) and answers
 * {"code":0}. Only the JDK is used.
 */
package com.talvalia.feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedbackServer {
    public static final String PATH = "/AppClone/api/submit";

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Binds to 127.0.0.1 on the port (0 picks a free one). Submissions are saved under folder.
     */
    public FeedbackServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleSubmit(exchange);
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleSubmit(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "{\"code\":0}";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IOException("not a POST");
            }
            String boundary = headerParam(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary");
            if (boundary == null) {
                throw new IOException("no multipart boundary");
            }
            File dir = new File(folder, System.currentTimeMillis() + "-" + count.incrementAndGet());
            if (!dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            saveParts(readAll(exchange.getRequestBody()), boundary, dir);
            System.out.println("feedback saved in " + dir);
        } catch (IOException e) {
            status = 400;
            answer = "{\"code\":1}";
            System.out.println("bad feedback request: " + e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Splits a multipart/form-data body at "--boundary" lines and saves each part.
     */
    private static void saveParts(byte[] data, String boundary, File dir) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        if (pos < 0) {
            throw new IOException("boundary not found");
        }
        pos += delimiter.length;
        while (true) {
            if (pos + 2 > data.length) {
                throw new IOException("truncated body");
            }
            if (data[pos] == '-' && data[pos + 1] == '-') {
                return; // closing delimiter
            }
            int headersStart = pos + 2; // skip CRLF after the delimiter
            int headersEnd = indexOf(data, headerEnd, headersStart);
            if (headersEnd < 0) {
                throw new IOException("part without headers");
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int bodyStart = headersEnd + headerEnd.length;
            int bodyEnd = indexOf(data, nextDelimiter, bodyStart);
            if (bodyEnd < 0) {
                throw new IOException("part not closed");
            }
            String disposition = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line.substring(line.indexOf(':') + 1);
                }
            }
            String name = headerParam(disposition, "name");
            if (name == null) {
                throw new IOException("part without a name");
            }
            String fileName = headerParam(disposition, "filename");
            String outName = fileName == null ? safe(name) + ".txt" : "file-" + safe(name) + "-" + safe(fileName);
            FileOutputStream out = new FileOutputStream(new File(dir, outName));
            try {
                out.write(data, bodyStart, bodyEnd - bodyStart);
            } finally {
                out.close();
            }
            pos = bodyEnd + nextDelimiter.length;
        }
    }

    /**
     * Reads a parameter such as boundary=... or name="..." from a header value, honouring quotes.
     */
    private static String headerParam(String header, String key) {
        if (header == null) {
            return null;
        }
        int i = header.indexOf(';');
        while (i >= 0 && i < header.length()) {
            int eq = header.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            String k = header.substring(i + 1, eq).trim();
            int j = eq + 1;
            while (j < header.length() && header.charAt(j) == ' ') {
                j++;
            }
            String value;
            int end;
            if (j < header.length() && header.charAt(j) == '"') {
                end = header.indexOf('"', j + 1);
                if (end < 0) {
                    return null;
                }
                value = header.substring(j + 1, end);
                end = header.indexOf(';', end);
            } else {
                end = header.indexOf(';', j);
                value = header.substring(j, end < 0 ? header.length() : end).trim();
            }
            if (k.equalsIgnoreCase(key)) {
                return value;
            }
            i = end;
        }
        return null;
    }

    /**
     * Keeps a name usable as a file name: only letters, digits, '.', '_' and '-'.
     */
    private static String safe(String name) {
        String s = new File(name).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Arguments: [port, default 8080] [folder, default feedback-received].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "feedback-received");
        FeedbackServer server = new FeedbackServer(port, folder);
        server.start();
        System.out.println("feedback server on http://127.0.0.1:" + server.getPort() + PATH
                + ", saving to " + folder.getAbsolutePath());
    }
}
