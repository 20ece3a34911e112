/*
 * Exercises the picture servlet at URL end to end. setUp starts the phone, empties the camera
 * folder and writes two JPEGs: a plain 800x600 one and a 640x480 one that carries a 160x120 EXIF
 * thumbnail. Each file is scanned and then given a wait, so the listing holds both. Tests find
 * pictures through list() and id(), which read the c=0 JSON list keyed by file name. They then
 * send commands chosen by c over GET or POST and check status codes, JPEG sizes through size(),
 * and file and media-store state. tearDown stops the phone after each test.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.stubs.StandInFacts;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Pictures (/personalportal/pictureview) over HTTP, on JPEGs the test writes to the SD card and
 * the media scanner adds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewTest {

    /**
     * Commands are chosen by the c parameter, sent in the query for GET or in the form body for
     * POST.
     */
    static final String URL = "/personalportal/pictureview";
    /**
     * Pictures.fresh empties this folder before each test, and the listing reports its path as the
     * album name.
     */
    static final File CAMERA = new File(StandInFacts.SDCARD, "DCIM/Camera");

    private final StandInPhone mPhone = new StandInPhone();
    /**
     * Kept to compare byte for byte with what c=5 and c=7 return for beach.jpg, which shows the
     * original is sent unchanged.
     */
    private byte[] mBeach;
    /**
     * Compared with the c=2 answer for exif.jpg, which shows that the embedded thumbnail is served
     * as stored rather than re-encoded.
     */
    private byte[] mThumb;

    @Before
    public void setUp() throws Exception {
        mPhone.start();
        Pictures.fresh(CAMERA);
        mBeach = Pictures.jpeg(800, 600);
        mThumb = Pictures.jpeg(160, 120);
        // Each file is scanned after it is written, so it has a media-store row and a listed id
        // before any test calls id().
        scan(Pictures.write(new File(CAMERA, "beach.jpg"), mBeach));
        scan(Pictures.write(new File(CAMERA, "exif.jpg"),
                Pictures.withExifThumbnail(Pictures.jpeg(640, 480), mThumb, ByteOrder.BIG_ENDIAN)));
    }

    @After
    public void tearDown() {
        mPhone.stop();
    }

    /** The media scanner adds the file, and the picture cache catches up a second later. */
    static void scan(File file) throws Exception {
        MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file);
        // The 1500 ms wait outlasts the second the picture cache needs; without it list() could
        // still miss the new file.
        StandInPhone.turn(1500);
    }

    /** The listed pictures by file name. */
    static Map<String, JSONObject> list() throws Exception {
        // Keyed by PicName, so if two listed pictures shared a name only the later one would be
        // kept.
        JSONArray list = new JSONArray(Http.get(URL + "?c=0").text());
        Map<String, JSONObject> pictures = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            pictures.put(list.getJSONObject(i).getString("PicName"), list.getJSONObject(i));
        }
        return pictures;
    }

    static String id(String name) throws Exception {
        // A name that is not listed gives null from the map, and the call then fails the test with
        // a NullPointerException.
        return list().get(name).getString("id");
    }

    static int[] size(Http.Response r) throws Exception {
        // Status and content type are checked before decoding, so a refused request fails here and
        // not as a decode error.
        assertEquals(200, r.status);
        assertEquals("image/jpeg", r.header("content-type"));
        return Pictures.size(r.body);
    }

    @Test
    public void listsAlbumsAndShowsPictures() throws Exception {
        Map<String, JSONObject> list = list();
        assertEquals(2, list.size());
        JSONObject beach = list.get("beach.jpg");
        assertEquals("800", beach.getString("Width"));
        assertEquals("600", beach.getString("Height"));
        assertEquals(CAMERA.getPath(), beach.getString("AlbumName"));
        assertEquals("[\"" + CAMERA.getPath().replace("/", "\\/") + "\"]",
                new JSONArray(Http.get(URL + "?c=6").text()).toString());

        // exif.jpg's preview is its stored thumbnail. beach.jpg has none, so its preview is scaled
        // to 280x210, which keeps the 4:3 of 800x600.
        assertArrayEquals(mThumb, Http.get(URL + "?c=2&id=" + id("exif.jpg")).body);
        assertArrayEquals(new int[] {280, 210}, size(Http.get(URL + "?c=2&id=" + beach.getString("id"))));
        assertArrayEquals(mBeach, Http.get(URL + "?c=5&id=" + beach.getString("id")).body);
        // c=7 sends the same bytes as c=5, plus an attachment disposition that names the file.
        Http.Response download = Http.get(URL + "?c=7&id=" + beach.getString("id"));
        assertEquals("attachment; filename=beach.jpg", download.header("content-disposition"));
        assertArrayEquals(mBeach, download.body);
        // c=10 answers 960x800, the same size SettingsTest expects the wallpaper to be cut to.
        assertEquals(new JSONObject("{\"width\":960,\"height\":800}").toString(),
                new JSONObject(Http.get(URL + "?c=10").text()).toString());

        // A quote in one picture's name must not break the whole list.
        scan(Pictures.write(new File(CAMERA, "say \"hi\".jpg"), Pictures.jpeg(40, 30)));
        // Finding this key shows the quotes in the name are escaped, since list() parses the whole
        // array and would fail on a broken one.
        assertEquals("40", list().get("say \"hi\".jpg").getString("Width"));
    }

    @Test
    public void deletesCropsAndScales() throws Exception {
        String beach = id("beach.jpg");
        // A 200x100 crop at (100,50) comes back 200x100; with rot=90 its sides swap to 100x200.
        assertArrayEquals(new int[] {200, 100}, size(Http.get(URL + "?c=8&id=" + beach
                + "&xoffset=100&yoffset=50&width=200&height=100&rot=0")));
        assertArrayEquals(new int[] {100, 200}, size(Http.get(URL + "?c=8&id=" + beach
                + "&xoffset=100&yoffset=50&width=200&height=100&rot=90")));
        // Fits 800x600 into 200 wide and 100 high.
        assertArrayEquals(new int[] {133, 100}, size(Http.get(URL + "?c=9&id=" + beach + "&width=200&height=100")));

        // c=3 saves the crop as a new file named by sloc; the result appears as crop.jpg next to
        // the source.
        String crop = "c=3&id=" + beach + "&xoffset=0&yoffset=0&width=400&height=300&rot=0&sloc=crop&sas=1&fo=0";
        assertEquals(201, Http.post(URL, crop).status);
        File cropped = new File(CAMERA, "crop.jpg");
        assertArrayEquals(new int[] {400, 300}, Pictures.size(Files.readAllBytes(cropped.toPath())));
        // The same request a second time is refused with 409 once crop.jpg exists.
        assertEquals(409, Http.post(URL, crop).status);
        // The saved file joins the listing only after the cache catches up, hence the wait before
        // list().
        StandInPhone.turn(1500);
        assertTrue(list().containsKey("crop.jpg"));

        // Deleting takes a POST and removes both the file and its media-store row. The listing
        // drops it only after another wait.
        assertEquals("{\"DeletePicture\":\"Success\"}", Http.post(URL, "c=1&id=" + beach).text().trim());
        assertFalse(new File(CAMERA, "beach.jpg").exists());
        assertEquals(0, mediaRows("beach.jpg"));
        StandInPhone.turn(1500);
        assertEquals(Arrays.asList("crop.jpg", "exif.jpg"), list().keySet().stream().sorted().toList());
    }

    /**
     * Queries the content resolver directly rather than the servlet, so it sees the deletion with
     * no wait for the cache.
     */
    static int mediaRows(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_display_name=?", new String[] {name}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void refusesBadRequests() throws Exception {
        String beach = id("beach.jpg");
        // Unknown command, a parameter the command does not take, a missing one, the wrong method.
        assertEquals(400, Http.get(URL + "?c=4").status);
        // An extra parameter is refused rather than ignored.
        assertEquals(400, Http.get(URL + "?c=5&id=" + beach + "&x=1").status);
        // c=9 needs both width and height.
        assertEquals(400, Http.get(URL + "?c=9&id=" + beach + "&width=10").status);
        // Delete answers only POST.
        assertEquals(400, Http.get(URL + "?c=1&id=" + beach).status);
        // A malformed id, and an unknown one.
        assertEquals(400, Http.get(URL + "?c=5&id=zzz").status);
        assertEquals(404, Http.get(URL + "?c=5&id=00000000-0000-0000-0000-000000000000").status);
        assertEquals(404, Http.post(URL, "c=1&id=00000000-0000-0000-0000-000000000000").status);
        // Save as a name with a folder in it.
        assertEquals(400, Http.post(URL, "c=3&id=" + beach
                + "&xoffset=0&yoffset=0&width=4&height=3&rot=0&sloc=a/b&sas=1&fo=0").status);
    }
}
