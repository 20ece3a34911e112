/*
 * Checks the settings servlet over HTTP, with a started phone and an emptied camera folder in each
 * test. A wallpaper request posts c=0 with one picture source: f for a file path, v for a path
 * under /sdcard, or i for a media id with an optional crop and rotation. wallpaper() then reads
 * back the size the shadow WallpaperManager holds. The ringtone and notification sound are set by
 * POST and read by GET, and the ringtone is also checked in the media provider's is_ringtone
 * column. Errors are read through MusicTest.status.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.WallpaperManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.motorola.android.motophoneportal.stubs.StandInFacts;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.net.URLEncoder;

/**
 * Settings (/personalportal/settings) over HTTP: the wallpaper, the ringtone and the
 * notification sound. The phone wants a 960x800 wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    static final String URL = "/personalportal/settings";
    /**
     * The folder that small.jpg is scanned from, so the i form can find it by media id.
     */
    static final File CAMERA = new File(StandInFacts.SDCARD, "DCIM/Camera");

    private final StandInPhone mPhone = new StandInPhone();

    @Before
    public void setUp() throws Exception {
        mPhone.start();
        Pictures.fresh(CAMERA);
    }

    @After
    public void tearDown() {
        mPhone.stop();
    }

    /** The size of the wallpaper, or null for the default one. */
    static int[] wallpaper() {
        WallpaperManager wm = RuntimeEnvironment.getApplication().getSystemService(WallpaperManager.class);
        // The system wallpaper bitmap. Null means none has been set, which the tests read as the
        // default wallpaper.
        Bitmap bm = ((ShadowWallpaperManager) Shadow.extract(wm)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bm == null ? null : new int[] {bm.getWidth(), bm.getHeight()};
    }

    static void setWallpaper(String form) throws Exception {
        // Each accepted wallpaper request answers exactly this JSON; the body is trimmed before it
        // is compared.
        assertEquals("{\"SetWallpaperResp\":\"OK\"}", Http.post(URL, "c=0" + form).text().trim());
    }

    static String enc(String s) throws Exception {
        // Paths are URL-encoded so their slashes survive in the form body.
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void setsWallpaperFromFilePathAndPhoto() throws Exception {
        File wide = Pictures.write(new File(CAMERA, "wide.jpg"), Pictures.jpeg(2000, 1000));
        File small = Pictures.write(new File(CAMERA, "small.jpg"), Pictures.jpeg(640, 480));
        // Larger than the screen: the middle of it, cut to the wallpaper size.
        setWallpaper("&f=" + enc(wide.getPath()));
        // 2000x1000 is larger than 960x800, so the result is the cut to exactly 960x800. The
        // 640x480 picture is smaller and is kept as it is.
        assertArrayEquals(new int[] {960, 800}, wallpaper());
        setWallpaper("&v=" + enc("/sdcard/DCIM/Camera/small.jpg"));
        assertArrayEquals(new int[] {640, 480}, wallpaper());

        // The i form needs a media id, so the file is scanned first and its id looked up in the
        // picture list.
        PictureViewTest.scan(small);
        String id = PictureViewTest.id("small.jpg");
        // The 300x200 crop turned 90 degrees is 200x300. To fit 960x800 the height limits the
        // scale: 800/300 is about 2.67, and 200 times that is 533.
        setWallpaper("&i=" + id + "&xoffset=10&yoffset=10&width=300&height=200&rot=90");
        // The turned 200x300 crop, scaled up to fit 960x800.
        assertArrayEquals(new int[] {533, 800}, wallpaper());
        // With no crop parameters the whole picture is used, at 640x480.
        setWallpaper("&i=" + id);
        assertArrayEquals(new int[] {640, 480}, wallpaper());

        setWallpaper("");
        // c=0 with no source puts back the default wallpaper, so wallpaper() gives null.
        assertNull(wallpaper());

        // A home screen that asks no size takes the picture as it is.
        RuntimeEnvironment.getApplication().getSystemService(WallpaperManager.class).suggestDesiredDimensions(0, 0);
        setWallpaper("&f=" + enc(wide.getPath()));
        assertArrayEquals(new int[] {2000, 1000}, wallpaper());
    }

    @Test
    public void setsAndGetsRingtoneAndNotificationSound() throws Exception {
        String chime = "content://media/internal/audio/media/2";
        // Before any change, the ringtone's title is Ring.
        assertEquals("Ring", new JSONObject(Http.get(URL + "?c=3").text())
                .getJSONObject("GetRingtoneResp").getString("Title"));
        JSONObject set = new JSONObject(Http.post(URL, "c=2&u=" + enc(chime)).text()).getJSONObject("SetRingtoneResp");
        assertEquals(chime, set.getString("Uri"));
        assertEquals("Chime", set.getString("Title"));
        JSONObject got = new JSONObject(Http.get(URL + "?c=3").text()).getJSONObject("GetRingtoneResp");
        assertEquals(chime, got.getString("Uri"));
        assertEquals("Chime", got.getString("Title"));
        // Setting the ringtone also marks the chosen audio row with is_ringtone 1.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(chime),
                new String[] {"is_ringtone"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        String ring = "content://media/internal/audio/media/1";
        // c=4 sets the notification sound and c=5 reads it back with the row's title.
        assertEquals(ring, new JSONObject(Http.post(URL, "c=4&u=" + enc(ring)).text())
                .getJSONObject("SetNotificationResp").getString("Uri"));
        got = new JSONObject(Http.get(URL + "?c=5").text()).getJSONObject("GetNotificationResp");
        assertEquals(ring, got.getString("Uri"));
        assertEquals("Ring", got.getString("Title"));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        // Errors come back in the body: -513 for a file that is not there, -109 for a repeated f,
        // -106 for c=2 without u, and -105 for c=1 alone.
        assertEquals(-513, MusicTest.status(Http.post(URL, "c=0&f=" + enc("/nowhere.jpg"))));
        assertEquals(-109, MusicTest.status(Http.post(URL, "c=0&f=a&f=b")));
        assertEquals(-106, MusicTest.status(Http.post(URL, "c=2")));
        assertEquals(-105, MusicTest.status(Http.post(URL, "c=1")));
        // A GET for c=0 and a POST for c=3 use the wrong method and get a 400 status instead.
        assertEquals(400, Http.get(URL + "?c=0").status);
        assertEquals(400, Http.post(URL, "c=3").status);
    }
}
