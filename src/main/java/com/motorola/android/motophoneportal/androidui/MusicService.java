/*
 * Plays one audio file in a started service and keeps an ongoing status-bar notification up for as
 * long as the service lives. onCreate registers a call-state listener and posts the notification.
 * Tapping the notification sends the stop action back to this service. onStart acts on the
 * intent's action. The service ends itself when a call rings or goes off-hook, when the track
 * finishes or fails, or when the stop action arrives. onDestroy then releases the player, cancels
 * the notification and unregisters the listener.
 */
package com.motorola.android.motophoneportal.androidui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

public class MusicService extends Service {

    private final static String TAG = "MusicService";

    /**
     * Actions handled by onStart; the start action carries the file path as the intent's data
     * string.
     */
    public final static String ACTION_START_MUSIC_PLAYBACK = "com.motorola.PersonalPortal.intent.action.START_MUSIC_PLAYBACK";
    public final static String ACTION_STOP_MUSIC_PLAYBACK = "com.motorola.PersonalPortal.intent.action.STOP_MUSIC_PLAYBACK";

    /**
     * Current player; null before the first start request and after onDestroy, and replaced on
     * every start request.
     */
    private MediaPlayer mMediaPlayer = null;
    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mPhoneStateListener = null;

    private NotificationManager mNotificationManager = null;
    /**
     * Set in onCreate so that onDestroy cancels the same notification that was posted.
     */
    private int mNotificationId = 0;
    private final static String sNotificationContentTitle = "Playing Audio";
    private final static String sNotificationTickerText = sNotificationContentTitle;
    private final static String sNotificationContentText = "Click to stop";

    /**
     * Ends the service as soon as the phone rings or a call goes off-hook; the idle state is only
     * logged.
     */
    private class MusicServicePhoneStateListener extends PhoneStateListener {
        public MusicServicePhoneStateListener() {
            super();
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.v(TAG, "CALL_STATE_IDLE");
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Log.v(TAG, "CALL_STATE_OFFHOOK");
                    // stopSelf leads to onDestroy, which stops and releases the player.
                    stopSelf();
                    break;
                }

                case TelephonyManager.CALL_STATE_RINGING: {
                    Log.v(TAG, "CALL_STATE_RINGING");
                    stopSelf();
                    break;
                }

                default: {
                }
            }
        }
    }

    /**
     * Runs for each start request after onCreate, so mTelephonyManager is already set. During a
     * call, any request stops the service whatever its action; when idle, actions other than start
     * and stop are ignored.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // If a call is in progress then don't try and play music
        if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            String action = intent.getAction();

            if (action.equals(ACTION_START_MUSIC_PLAYBACK)) {
                String filePath = intent.getDataString();
                Log.v(TAG, "onStart() ACTION_START_MUSIC_PLAYBACK " + filePath);
                startPlayback(filePath);

            } else if (action.equals(ACTION_STOP_MUSIC_PLAYBACK)) {
                Log.v(TAG, "onStart() ACTION_STOP_MUSIC_PLAYBACK");
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Releases any existing player first so only one plays at a time, then prepares synchronously,
     * blocking the caller until the source is ready, and starts. An IllegalStateException or
     * IOException ends the service.
     */
    private void startPlayback(String filePath) {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(filePath);
            // The end of the track stops the whole service, which also removes the notification.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopSelf();
                }
            });
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopSelf();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MusicServicePhoneStateListener();
        mTelephonyManager.listen(mPhoneStateListener,
                                 PhoneStateListener.LISTEN_CALL_STATE);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time in milliseconds, cast to int; it only has to match between notify and
        // cancel.
        mNotificationId = (int) System.currentTimeMillis();

        // Tapping the notification delivers the stop action to onStart, which calls stopSelf.
        Intent i = new Intent(context, MusicService.class)
            .setAction(MusicService.ACTION_STOP_MUSIC_PLAYBACK);
        PendingIntent contentIntent = PendingIntent.getService(context, 0, i, 0);

        Notification mNotification = new Notification(R.drawable.stat_notify_musicplayer,
                                                      sNotificationTickerText,
                                                      System.currentTimeMillis());
        // Marks the notification as ongoing so the user cannot clear it while the service runs.
        mNotification.flags += Notification.FLAG_ONGOING_EVENT;

        mNotification.setLatestEventInfo(getApplicationContext(), // context
                                         sNotificationContentTitle, // contentTitle
                                         sNotificationContentText, // contentText
                                         contentIntent);

        mNotificationManager.notify(mNotificationId, mNotification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Uses the id chosen in onCreate.
        mNotificationManager.cancel(mNotificationId);

        // LISTEN_NONE stops call-state callbacks into the destroyed service.
        if (mTelephonyManager != null && mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    /**
     * Binding is not offered; only started requests through onStart are handled.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
