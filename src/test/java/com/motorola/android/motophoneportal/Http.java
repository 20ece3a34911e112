/*
 * Builds HTTP/1.1 requests by hand as ISO-8859-1 text, writes them on one socket and parses the
 * reply itself: the status line, then headers folded into a map, then a body framed by chunked
 * coding, by Content-Length or by the end of the connection. The static helpers open a fresh
 * connection for each request and close it afterwards. An instance can send several requests in
 * turn over one kept-alive connection, because each send reads its full response before returning.
 * Nothing is buffered between reads, so the next response starts exactly where the last one ended.
 */
package com.motorola.android.motophoneportal;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain HTTP/1.1 client over one socket to the stand-in phone's server, for tests: any method,
 * keep-alive, and bodies read by Content-Length or chunked coding, byte for byte.
 */
public class Http implements AutoCloseable {

    /** A response: status, headers by lower-case name, and the body. */
    public static class Response {
        public int status;
        /**
         * A repeated header name, such as two Set-Cookie lines, is kept under one lower-case key
         * with its values joined by a newline.
         */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The name is lower-cased before lookup, so callers may pass "Set-Cookie" or "set-cookie"
         * alike.
         */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private final Socket mSocket;
    private final InputStream mIn;
    private final OutputStream mOut;

    public Http() throws IOException {
        mSocket = new Socket("127.0.0.1", StandInPhone.PORT);
        // Any read that waits longer than 15 seconds throws SocketTimeoutException rather than
        // blocking the test.
        mSocket.setSoTimeout(15000);
        mIn = mSocket.getInputStream();
        mOut = mSocket.getOutputStream();
    }

    /** One request on a new connection. */
    public static Response call(String method, String path, byte[] body, String... headers) throws IOException {
        try (Http http = new Http()) {
            return http.send(method, path, body, headers);
        }
    }

    public static Response get(String path, String... headers) throws IOException {
        return call("GET", path, null, headers);
    }

    /** POSTs a form body. */
    public static Response post(String path, String form, String... headers) throws IOException {
        // The form content type goes first and the caller's headers follow it, so a test can add a
        // Cookie to a POST.
        String[] all = new String[headers.length + 1];
        all[0] = "Content-Type: application/x-www-form-urlencoded";
        System.arraycopy(headers, 0, all, 1, headers.length);
        return call("POST", path, form.getBytes(StandardCharsets.UTF_8), all);
    }

    /** Sends a request on this connection and reads its response; headers are "Name: value". */
    public Response send(String method, String path, byte[] body, String... headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n");
        for (String h : headers) {
            sb.append(h).append("\r\n");
        }
        if (body != null) {
            // Content-Length is written only when there is a body: get passes null and sends none,
            // while post with an empty form sends "Content-Length: 0".
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        sb.append("\r\n");
        mOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            mOut.write(body);
        }
        mOut.flush();
        // A HEAD response has headers only, so its body is not read.
        return read(!method.equals("HEAD"));
    }

    private Response read(boolean hasBody) throws IOException {
        Response r = new Response();
        String status = line();
        // The code is the second space-separated token, e.g. "HTTP/1.1 307 Temporary Redirect"
        // gives 307.
        r.status = Integer.parseInt(status.split(" ")[1]);
        for (String l = line(); !l.isEmpty(); l = line()) {
            int colon = l.indexOf(':');
            String name = l.substring(0, colon).trim().toLowerCase();
            String value = l.substring(colon + 1).trim();
            r.headers.merge(name, value, (a, b) -> a + "\n" + b);
        }
        // Responses with 304 and 204 carry no body, so trying to read one would wait until the
        // timeout.
        if (!hasBody || r.status == 304 || r.status == 204) {
            return r;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            // Each size line is hexadecimal, e.g. "1a" reads 26 bytes; the line() after each chunk
            // consumes its trailing CRLF, a size of 0 ends the loop, and the last line() consumes
            // the empty line after the final chunk.
            for (int size = Integer.parseInt(line().trim(), 16); size > 0; size = Integer.parseInt(line().trim(), 16)) {
                body.write(mIn.readNBytes(size));
                line();
            }
            line();
        } else if (r.header("content-length") != null) {
            body.write(mIn.readNBytes(Integer.parseInt(r.header("content-length"))));
        } else {
            // With neither header present, the body runs until the server closes the connection.
            body.write(mIn.readAllBytes());
        }
        r.body = body.toByteArray();
        return r;
    }

    /**
     * Reads one byte at a time, so no body bytes are consumed past the line; CR bytes are dropped,
     * LF ends the line, and end of stream before LF throws.
     */
    private String line() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = mIn.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                bos.write(c);
            }
        }
        return bos.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }
}
