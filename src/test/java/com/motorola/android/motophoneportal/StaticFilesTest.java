/*
 * Checks how the server serves files from ROOT, a folder the tests write into, alongside its
 * built-in pages. The first test writes an index page and a gzip-compressed script. Through one
 * Http instance it then checks default pages, the gzip variant, cache headers, conditional GET and
 * OPTIONS. The second test checks 404, 403, the 301 redirect to a trailing slash and a request
 * with no Host line sent over a raw socket. The third sends cookies named like cookie attributes.
 * The phone starts before each test and stops after it.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/** Static files from the served root, on content made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaticFilesTest {

    /**
     * A file written here is served at the matching path; for example ROOT/docs/index.html is
     * served at /docs/index.html.
     */
    static final File ROOT = new File("/tmp/motophoneportal/www");

    StandInPhone mPhone = new StandInPhone();

    @Before
    public void start() throws Exception {
        mPhone.start();
    }

    @After
    public void stop() {
        mPhone.stop();
    }

    @Test
    public void servesDefaultPagesGzipCacheHeadersAndNotModified() throws Exception {
        File dir = new File(ROOT, "docs");
        dir.mkdirs();
        // This index.html is what /docs/ answers.
        Files.write(new File(dir, "index.html").toPath(), "<p>docs page</p>".getBytes(StandardCharsets.UTF_8));
        // Only app.js.gz exists. /docs/app.js gets its compressed bytes with gzip encoding and the
        // .js type, so the body length equals the file's length.
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(dir, "app.js.gz")))) {
            os.write("var a = 1;".getBytes(StandardCharsets.UTF_8));
        }

        try (Http http = new Http()) {
            Http.Response root = http.send("GET", "/", null);
            assertEquals(200, root.status);
            assertTrue(root.text().contains("<h1>Personal Portal</h1>"));
            assertEquals("no-cache, public", root.header("Cache-Control"));

            Http.Response page = http.send("GET", "/docs/", null);
            assertEquals(200, page.status);
            assertEquals("<p>docs page</p>", page.text());

            Http.Response gz = http.send("GET", "/docs/app.js", null);
            assertEquals("gzip", gz.header("Content-Encoding"));
            assertEquals("application/javascript", gz.header("Content-Type"));
            assertEquals(new File(dir, "app.js.gz").length(), gz.body.length);

            Http.Response js = http.send("HEAD", "/md5.min.js", null);
            // The built-in script may be cached for a day (86400 s) and carries Expires, while the
            // root page above is no-cache.
            assertEquals("max-age=86400, public", js.header("Cache-Control"));
            assertTrue(js.header("Expires") != null);

            // The file's time has milliseconds; the HTTP date has whole seconds.
            String lm = page.header("Last-Modified");
            // Sending back Last-Modified gives 304 although the file time has milliseconds. A 1970
            // date is older, so that request gets the full page.
            assertEquals(304, http.send("GET", "/docs/index.html", null, "If-Modified-Since: " + lm).status);
            assertEquals(200, http.send("GET", "/docs/index.html", null,
                    "If-Modified-Since: Thu, 1 Jan 1970 00:00:00 GMT").status);

            Http.Response options = http.send("OPTIONS", "/", null);
            assertEquals("GET, POST, HEAD, OPTIONS", options.header("Allow"));
        }
    }

    @Test
    public void refusesMissingParentAndHostlessRequests() throws Exception {
        // This folder has no index, so /empty/ is 404, while /empty without the slash is
        // redirected.
        new File(ROOT, "empty").mkdirs();
        assertEquals(404, Http.get("/nothing-here.html").status);
        assertEquals(404, Http.get("/empty/").status);
        // A path that climbs out with .. is refused with 403.
        assertEquals(403, Http.get("/docs/../index.html").status);

        Http.Response dir = Http.get("/empty");
        assertEquals(301, dir.status);
        assertTrue(dir.header("Location").endsWith("/empty/"));

        try (java.net.Socket s = new java.net.Socket("127.0.0.1", StandInPhone.PORT)) {
            // An HTTP/1.1 request with no Host line; the first 12 bytes read back hold the
            // protocol and status code.
            s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String status = new String(s.getInputStream().readNBytes(12), StandardCharsets.ISO_8859_1);
            assertEquals("HTTP/1.1 400", status);
        }
    }

    @Test
    public void servesRequestsWhoseCookieNamesAreReservedAttributes() throws Exception {
        // Another site on the same host may set such cookies; the browser sends them here too.
        assertEquals(200, Http.get("/", "Cookie: version=2").status);
        // Names such as version and path arrive as plain cookie names, and the request must still
        // be answered.
        assertEquals(200, Http.get("/", "Cookie: theme=dark; path=x").status);
    }
}
