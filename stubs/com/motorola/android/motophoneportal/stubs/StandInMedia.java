package com.motorola.android.motophoneportal.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the OS's media provider (stubs/: not the product), authority "media": images and
 * audio on the external and internal volumes, content://media/{external|internal}/{images|audio}
 * /media[/id]. Each row's _data is the real file. As the OS's provider does, deleting a row also
 * deletes its file, and scanning a new file adds its row. It also makes its audio playable for Robolectric's MediaPlayer: a data source
 * that names an audio row (by path or Uri) whose file the JDK can read plays for the file's real
 * length; anything else fails as a phone's player does, with an IOException.
 */
public class StandInMedia extends StandInProvider {

    private static final String MEDIA = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " mime_type TEXT, title TEXT, ";
    private static final String IMAGES = MEDIA + "bucket_id TEXT, bucket_display_name TEXT,"
            + " datetaken TEXT, description TEXT, isprivate TEXT, latitude TEXT, longitude TEXT,"
            + " mini_thumb_magic TEXT, orientation INTEGER, picasa_id TEXT)";
    private static final String AUDIO = MEDIA + "is_ringtone INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE external_images (" + IMAGES, "CREATE TABLE internal_images (" + IMAGES,
            "CREATE TABLE external_audio (" + AUDIO, "CREATE TABLE internal_audio (" + AUDIO
        };
    }

    /** content://media/<volume>/<images|audio>/media[/id] is the table <volume>_<kind>. */
    @Override
    protected Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        return row(uri, path.get(0) + "_" + path.get(1));
    }

    /** Registers the provider, and lets the host's media player play its audio. */
    public static StandInMedia register() {
        StandInMedia media = register(StandInMedia.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(media::play);
        return media;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<File> files = new ArrayList<>();
        try (Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                files.add(new File(c.getString(0)));
            }
        }
        int n = super.delete(uri, selection, selectionArgs);
        for (File f : files) {
            f.delete();
        }
        return n;
    }

    /**
     * The OS's media scanner, which MediaScannerConnection calls here: it adds a row for a new
     * picture or sound file, with its name, size, time and type, and returns the row's Uri.
     */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        File file = new File(path);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (!"scan_file".equals(method) || !file.isFile() || type == null) {
            return super.call(method, path, extras);
        }
        Uri volume = type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        try (Cursor c = query(volume, new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            if (c.moveToFirst()) {
                uri = ContentUris.withAppendedId(volume, c.getLong(0));
            } else {
                ContentValues cv = new ContentValues();
                cv.put("_data", path);
                cv.put("_display_name", file.getName());
                cv.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                cv.put("_size", file.length());
                cv.put("date_modified", file.lastModified() / 1000);
                cv.put("mime_type", type);
                if (volume == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                    cv.put("is_music", 1);
                }
                uri = insert(volume, cv);
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    /**
     * What the phone's player would find at the data source: the audio row it names, and the
     * length of that row's file.
     */
    private ShadowMediaPlayer.MediaInfo play(DataSource source) {
        Context ctx = getContext();
        for (Uri volume : new Uri[] {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI}) {
            try (Cursor c = query(volume, new String[] {"_id", "_data"}, null, null, null)) {
                while (c.moveToNext()) {
                    Uri uri = ContentUris.withAppendedId(volume, c.getLong(0));
                    String path = c.getString(1);
                    if (source.equals(DataSource.toDataSource(path))
                            || source.equals(DataSource.toDataSource(uri.toString()))
                            || source.equals(DataSource.toDataSource(ctx, uri))) {
                        return new ShadowMediaPlayer.MediaInfo(millis(new File(path)), 0);
                    }
                }
            }
        }
        return fail(new FileNotFoundException("no such media"));
    }

    private static int millis(File file) {
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(file);
            return (int) (f.getFrameLength() * 1000L / (long) f.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException | IOException e) {
            return fail(new IOException("cannot play " + file, e));
        }
    }

    /** Throws the player's IOException through the provider's interface, as setDataSource does. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable, R> R fail(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Gives the phone its own sounds, as a phone ships with: a ringtone and a notification sound
     * on the internal volume, set as the defaults. Each is a real half-second WAV tone.
     */
    public void installSystemSounds(File dir) {
        ContentResolver cr = getContext().getContentResolver();
        String[][] sounds = {
            {"ringtones", "Ring", "is_ringtone", Settings.System.RINGTONE, "440"},
            {"notifications", "Chime", "is_notification", Settings.System.NOTIFICATION_SOUND, "880"}
        };
        for (String[] s : sounds) {
            File file = new File(dir, s[0] + "/" + s[1] + ".wav");
            file.getParentFile().mkdirs();
            try {
                writeTone(file, Integer.parseInt(s[4]), 500);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ContentValues cv = new ContentValues();
            cv.put("_data", file.getAbsolutePath());
            cv.put("_display_name", file.getName());
            cv.put("title", s[1]);
            cv.put("mime_type", "audio/x-wav");
            cv.put(s[2], 1);
            Uri uri = cr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, cv);
            Settings.System.putString(cr, s[3], uri.toString());
        }
    }

    /** Writes a sine tone of the given frequency and length as an 8 kHz, 8-bit mono WAV. */
    public static void writeTone(File file, int hertz, int millis) throws IOException {
        byte[] pcm = new byte[millis * 8];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (100 * Math.sin(2 * Math.PI * hertz * i / 8000.0));
        }
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, file);
    }
}
