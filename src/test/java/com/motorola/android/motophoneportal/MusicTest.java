/*
 * Starts the server, writes a WAV tone into the Music folder under StandInFacts.SDCARD and scans
 * it into MediaStore, so the external list holds one song. It also records every ShadowMediaPlayer
 * as it is created. Play and stop are sent as HTTP posts, then StandInPhone.turn runs the looper
 * so that MusicService can act. Its notifications are read back from the NotificationManager
 * shadow and told apart by their title. The last test checks the error code for each malformed
 * request.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.stubs.StandInFacts;
import com.motorola.android.motophoneportal.stubs.StandInMedia;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Music (/personalportal/music) over HTTP: the lists, and playing through MusicService, which
 * the stand-in phone runs as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

    static final String URL = "/personalportal/music";
    /**
     * The scanned song is the first row in the external audio table, so its Uri ends in 1.
     */
    static final String SONG = "content://media/external/audio/media/1";

    private final StandInPhone mPhone = new StandInPhone();
    /**
     * Players are kept in order of creation, so index 0 is the first one started.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mPhone.start();
        File song = new File(Pictures.fresh(new File(StandInFacts.SDCARD, "Music")), "song.wav");
        StandInMedia.writeTone(song, 330, 5000);
        // Scanning puts the file into the MediaStore, where the c=0 list finds it.
        MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), song);
        // Catches the players that MusicService creates, as well as any others.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @After
    public void tearDown() {
        mPhone.stop();
    }

    /** The notifications that MusicService shows (the portal's own one aside). */
    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications titled "Playing Audio" count.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "Playing Audio".equals(n.extras.getString(Notification.EXTRA_TITLE))).toList();
    }

    private void play(String f) throws Exception {
        // The reply is compared as exact JSON text after trimming.
        assertEquals("{\"AudioPlayResp\":\"Successful\"}",
                Http.post(URL, "c=12&f=" + URLEncoder.encode(f, "UTF-8")).text().trim());
        // The looper must turn so that MusicService acts on the request before the player is
        // checked.
        StandInPhone.turn(200);
    }

    @Test
    public void listsPlaysAndStops() throws Exception {
        JSONObject music = new JSONObject(Http.get(URL + "?c=0").text()).getJSONObject("AudioReadExternalListResp");
        // TotalCount comes back as a string here, not a number.
        assertEquals("1", music.getString("TotalCount"));
        JSONObject song = music.getJSONArray("AudioFileArray").getJSONObject(0);
        assertEquals("song", song.getString("Title"));
        assertEquals(SONG, song.getString("Uri"));
        // c=1 and c=2 both answer AudioReadInternalListResp, each with a different first title.
        assertEquals("Ring", new JSONObject(Http.get(URL + "?c=1").text()).getJSONObject("AudioReadInternalListResp")
                .getJSONArray("AudioFileArray").getJSONObject(0).getString("Title"));
        assertEquals("Chime", new JSONObject(Http.get(URL + "?c=2").text()).getJSONObject("AudioReadInternalListResp")
                .getJSONArray("AudioFileArray").getJSONObject(0).getString("Title"));

        play(SONG);
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(0).getState());
        assertEquals(1, notifications().size());

        assertEquals("{\"AudioStopResp\":\"Successful\"}", Http.post(URL, "c=13").text().trim());
        StandInPhone.turn(200);
        // After stop the player is released, which puts it in the END state, and the notification
        // is gone.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        assertEquals(0, notifications().size());
    }

    @Test
    public void musicServiceStopsForACallAtTheEndAndOnABadFile() throws Exception {
        play(SONG);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call ends playback and removes the notification.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        StandInPhone.turn(200);
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        assertEquals(0, notifications().size());
        // The call goes back to idle so that the next play is not stopped.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The ringtone lasts half a second.
        play("content://media/internal/audio/media/1");
        assertEquals(1, notifications().size());
        // A second of looper time outlasts the ringtone, so playback has ended and its
        // notification is gone.
        StandInPhone.turn(1000);
        assertEquals(0, notifications().size());

        // A missing file still answers Successful, because play asserts that, but no notification
        // stays.
        play("/nowhere.wav");
        assertEquals(0, notifications().size());
    }

    @Test
    public void refusesBadRequests() throws Exception {
        // Playing by GET and listing by POST are both refused with HTTP 400.
        assertEquals(400, Http.get(URL + "?c=12&f=song").status);
        assertEquals(400, Http.post(URL, "c=0").status);
        // -106 means f is missing, and -109 means f is given twice.
        assertEquals(-106, status(Http.post(URL, "c=12")));
        assertEquals(-109, status(Http.post(URL, "c=12&f=a&f=b")));
        // -103 means no c at all, -104 means c given twice, and -105 means c is not a number or
        // not a known command.
        assertEquals(-103, status(Http.get(URL)));
        assertEquals(-104, status(Http.get(URL + "?c=0&c=1")));
        assertEquals(-105, status(Http.get(URL + "?c=x")));
        assertEquals(-105, status(Http.get(URL + "?c=7")));
    }

    /** The error code of a {"Status":{"Code":...}} reply. */
    static int status(Http.Response r) throws Exception {
        return new JSONObject(r.text()).getJSONObject("Status").getInt("Code");
    }
}
