/*
 * Exercises the WebDAV handling of /sdcard, which lies on disk under /tmp/motophoneportal/sdcard.
 * Each test sends a series of methods over one Http connection and checks status codes, headers,
 * XML response text and the files on disk. Every test starts from a missing davtest folder,
 * because start deletes it recursively before the server comes up. The first test walks the
 * successful path from MKCOL through PUT, PROPFIND, PROPPATCH, COPY, MOVE, LOCK and DELETE, and
 * checks through the media store that a picture is registered, moved and removed. The second test
 * checks the refusals, and that a refused request's body does not break the connection.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** WebDAV over the virtual path /sdcard, all on one keep-alive connection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebDavTest {

    static final String DAV = "/sdcard/davtest";
    /**
     * The disk folder behind DAV; the tests read and check files here directly.
     */
    static final File DIR = new File("/tmp/motophoneportal/sdcard/davtest");

    StandInPhone mPhone = new StandInPhone();

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deletes depth-first, children before parents, because File.delete fails on a non-empty
     * folder; listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Counts the media store image rows whose _data equals the given disk path, which shows
     * whether the server registered the file.
     */
    static int pictures(String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { path }, null)) {
            return c.getCount();
        }
    }

    @Before
    public void start() throws Exception {
        // Cleared before start so that the first MKCOL on DAV answers 201, not the 403 given for
        // an existing folder.
        delete(DIR);
        mPhone.start();
    }

    @After
    public void stop() {
        mPhone.stop();
    }

    @Test
    public void editsTheCardThroughWebDav() throws Exception {
        // Every request below shares this one connection, so each response must be read in full
        // before the next request.
        try (Http http = new Http()) {
            Http.Response options = http.send("OPTIONS", "/sdcard/", null);
            // DAV: 1,2 advertises class 1 and the locking of class 2.
            assertEquals("1,2", options.header("DAV"));
            assertTrue(options.header("Allow").contains("PROPFIND"));

            assertEquals(201, http.send("MKCOL", DAV, null).status);
            // The first PUT creates the file (201) and the second replaces it (200); the shorter
            // body must truncate the old content, so GET returns short and HEAD reports 5 bytes.
            assertEquals(201, http.send("PUT", DAV + "/a.txt", bytes("a longer first version")).status);
            assertEquals(200, http.send("PUT", DAV + "/a.txt", bytes("short")).status);
            assertEquals("short", http.send("GET", DAV + "/a.txt", null).text());
            assertEquals("5", http.send("HEAD", DAV + "/a.txt", null).header("Content-Length"));

            Http.Response all = http.send("PROPFIND", DAV + "/", null, "Depth: 1");
            assertEquals(207, all.status);
            assertTrue(all.text().contains("<D:href>http://127.0.0.1:8080" + DAV + "/a.txt</D:href>"));
            assertTrue(all.text().contains("<D:resourcetype><D:collection/></D:resourcetype>"));

            Http.Response one = http.send("PROPFIND", DAV + "/a.txt", bytes("<?xml version=\"1.0\"?>"
                    + "<propfind xmlns=\"DAV:\"><prop><getcontentlength/><getetag/></prop></propfind>"), "Depth: 0");
            assertTrue(one.text().contains("<D:getcontentlength>5</D:getcontentlength>"));
            // getetag is requested but not kept, so it comes back as an empty element in a second
            // propstat with 404.
            assertTrue(one.text().contains("<D:getetag/>\n</D:prop>\n<D:status>HTTP/1.1 404 Not Found"));

            Http.Response names = http.send("PROPFIND", DAV + "/a.txt", bytes("<?xml version=\"1.0\"?>"
                    + "<D:propfind xmlns:D=\"DAV:\"><D:propname/></D:propfind>"), "Depth: 0");
            // propname returns only the property names as empty elements, here getcontentlength
            // followed by getcontenttype.
            assertTrue(names.text().contains("<D:getcontentlength/>\n<D:getcontenttype/>"));

            // The property name has a two-byte letter: Content-Length must count bytes.
            Http.Response patch = http.send("PROPPATCH", DAV + "/a.txt", bytes("<?xml version=\"1.0\"?>"
                    + "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\"><D:set><D:prop>"
                    + "<Z:auteur\u00e9>me</Z:auteur\u00e9></D:prop></D:set></D:propertyupdate>"));
            assertEquals(207, patch.status);
            // The dead property is echoed with its own namespace as the default, not with the
            // request's Z prefix.
            assertTrue(patch.text().contains("<auteur\u00e9 xmlns=\"urn:z\"/>"));
            assertTrue(patch.text().contains("<D:status>HTTP/1.1 200 OK</D:status>"));

            String dest = "Destination: http://127.0.0.1:8080" + DAV;
            // COPY to a new name and MOVE to another new name both answer 201; the moved file
            // keeps the copied content.
            assertEquals(201, http.send("COPY", DAV + "/a.txt", null, dest + "/b.txt").status);
            assertEquals(201, http.send("MOVE", DAV + "/b.txt", null, dest + "/c.txt").status);
            assertEquals("short", new String(Files.readAllBytes(new File(DIR, "c.txt").toPath()), StandardCharsets.UTF_8));

            Http.Response lock = http.send("LOCK", DAV + "/c.txt", bytes("<?xml version=\"1.0\"?>"
                    + "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                    + "<D:locktype><D:write/></D:locktype><D:owner><D:href>me</D:href></D:owner></D:lockinfo>"));
            // A new lock answers 200 with a lock description and a Lock-Token header, which UNLOCK
            // must send back.
            assertEquals(200, lock.status);
            assertTrue(lock.text().contains("<D:lockscope><D:exclusive/></D:lockscope>"));
            String token = lock.header("Lock-Token");
            // While the file is locked, DELETE without the token is refused with 423; after UNLOCK
            // it succeeds with 204 and the file is gone.
            assertEquals(423, http.send("DELETE", DAV + "/c.txt", null).status);
            assertEquals(204, http.send("UNLOCK", DAV + "/c.txt", null, "Lock-Token: " + token).status);
            assertEquals(204, http.send("DELETE", DAV + "/c.txt", null).status);
            assertTrue(!new File(DIR, "c.txt").exists());

            // A picture that arrives, moves with its folder, and then goes, is told to the
            // media scanner.
            assertEquals(201, http.send("MKCOL", DAV + "/f", null).status);
            assertEquals(201, http.send("PUT", DAV + "/f/p.png", bytes("picture")).status);
            // A PUT of a .png adds one media store row for its disk path; moving the folder moves
            // the row to the new path, and DELETE removes it.
            assertEquals(1, pictures(new File(DIR, "f/p.png").getPath()));
            assertEquals(201, http.send("MOVE", DAV + "/f", null, dest + "/g").status);
            assertEquals(0, pictures(new File(DIR, "f/p.png").getPath()));
            assertEquals(1, pictures(new File(DIR, "g/p.png").getPath()));
            assertEquals(204, http.send("DELETE", DAV + "/g/p.png", null).status);
            assertEquals(0, pictures(new File(DIR, "g/p.png").getPath()));
        }
    }

    @Test
    public void refusesWhatTheHandlerChecks() throws Exception {
        try (Http http = new Http()) {
            assertEquals(201, http.send("MKCOL", DAV, null).status);
            // MKCOL on a folder that already exists gives 403.
            assertEquals(403, http.send("MKCOL", DAV, null).status);
            assertEquals(201, http.send("PUT", DAV + "/a.txt", bytes("a")).status);
            // An empty PUT body answers 204 rather than 201.
            assertEquals(204, http.send("PUT", DAV + "/empty.txt", bytes("")).status);
            // A path outside /sdcard is refused with 403.
            assertEquals(403, http.send("PUT", "/outside.txt", bytes("a")).status);
            // PROPFIND on the root answers 301, a missing file 404, and a PROPPATCH body that is
            // not XML 400.
            assertEquals(301, http.send("PROPFIND", "/", null).status);
            assertEquals(404, http.send("PROPFIND", DAV + "/missing", null).status);
            assertEquals(400, http.send("PROPPATCH", DAV + "/a.txt", bytes("<not xml")).status);

            String dest = "Destination: http://127.0.0.1:8080";
            // COPY without a Destination gives 412, and onto itself 403; onto an existing file it
            // gives 412 with Overwrite: F and overwrites with 204 without that header.
            assertEquals(412, http.send("COPY", DAV + "/a.txt", null).status);
            assertEquals(403, http.send("COPY", DAV + "/a.txt", null, dest + "/a.txt").status);
            assertEquals(412, http.send("COPY", DAV + "/a.txt", null, dest + DAV + "/empty.txt", "Overwrite: F").status);
            assertEquals(204, http.send("COPY", DAV + "/a.txt", null, dest + DAV + "/empty.txt").status);
            assertEquals(404, http.send("MOVE", DAV + "/missing", null, dest + DAV + "/b.txt").status);

            // DELETE with Depth: 0 is refused with 412.
            assertEquals(412, http.send("DELETE", DAV + "/a.txt", null, "Depth: 0").status);
            // UNLOCK without Lock-Token gives 400, and with a token while the file holds no lock
            // gives 412.
            assertEquals(400, http.send("UNLOCK", DAV + "/a.txt", null).status);
            assertEquals(412, http.send("UNLOCK", DAV + "/a.txt", null, "Lock-Token: <urn:uuid:x>").status);
            // The LOCK response is not checked; only its effect on the PUTs below is.
            http.send("LOCK", DAV + "/a.txt", bytes("<D:lockinfo xmlns:D=\"DAV:\"/>"));
            // A refused body is read and dropped, so the connection goes on.
            assertEquals(423, http.send("PUT", DAV + "/a.txt", bytes("b")).status);
            // With an If header the PUT answers 412 instead of 423, and the GET shows that neither
            // PUT changed the file.
            assertEquals(412, http.send("PUT", DAV + "/a.txt", bytes("b"),
                    "If: (<urn:uuid:00000000-0000-0000-0000-000000000000>)").status);
            assertEquals("a", http.send("GET", DAV + "/a.txt", null).text());
        }
    }
}
