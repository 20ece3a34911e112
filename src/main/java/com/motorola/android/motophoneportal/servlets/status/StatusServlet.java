/*
 * Serves a JSON snapshot of device status: battery level and state, external storage mount state,
 * phone and SD memory sizes, signal level, service state, and which content kinds were flagged by
 * setUpdate since the last snapshot. init registers battery and media broadcast receivers and a
 * telephony listener chosen by SDK level, and publishes the servlet in the servlet context so
 * other code can call setUpdate. Each callback stores its newest value in a field and calls
 * onUpdate, which signals mUpdateAvailableCondition. A GET with s=1 streams one JSON line at once
 * and then another after each signal or 25-second timeout. Any other GET gets a single snapshot.
 * init, destroy and the observers all need a Context stored under the "applicationContext"
 * servlet-context attribute before init runs.
 */
package com.motorola.android.motophoneportal.servlets.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.servlets.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is created by the container and stored under its class name in the servlet context,
 * so setUpdate callers and doGet share the same flags and sensor fields.
 */
public class StatusServlet extends HttpServlet
{
    private static final String                TAG                              = "StatusServlet";

    private static final long                  serialVersionUID                 = 1L;

    private static final boolean               LOCAL_LOGV                       = false;

    /**
     * Indices 0..6 below select slots in mUpdateFlags; each must stay below MAX_UPDATE_IDX or
     * setUpdate throws ArrayIndexOutOfBoundsException.
     */
    public static final int                    CONTACTS_IDX                     = 0;

    public static final int                    SMS_IDX                          = 1;

    public static final int                    SMS_RECEIVED_IDX                 = 2;

    public static final int                    CALL_LOGS_IDX                    = 3;

    public static final int                    MEDIA_STORE_IDX                  = 4;

    public static final int                    BOOKMARK_IDX                     = 5;

    /**
     * Setting this index is cleared by the next snapshot like the others, but getStatusResponse
     * adds no Updates entry for it.
     */
    public static final int                    MUSIC_IDX                        = 6;

    /*
     * This class makes use of incrementing indices to track updates OR'd this
     * MUST be updated when indices are expanded.
     */
    public static final int                    MAX_UPDATE_IDX                   = 7;

    /*
     * Workbook string constants
     */
    private static final String                cUpdates                         = "Updates";

    /**
     * Entry names accumulated under the Updates key, one per flag found set.
     */
    private static final String                cContacts                        = "Contacts";

    private static final String                cSMSReceived                     = "SMSReceived";

    private static final String                cSMS                             = "SMS";

    private static final String                cCallLogs                        = "CallLogs";

    private static final String                cMediaStore                      = "MediaStore";

    private static final String                cBookmarks                       = "Bookmarks";

    /**
     * Keys and values of the StatusResp object built by getStatusResponse.
     */
    private static final String                cBatteryLevel                    = "BatteryLevel";

    private static final String                cBatteryStatus                   = "BatteryStatus";

    private static final String                cBatteryCharging                 = "Charging";

    private static final String                cBatteryNotCharging              = "NotCharging";

    private static final String                cBatteryFull                     = "Full";

    private static final String                cBatteryUnknown                  = "Unknown";

    private static final String                cExternalStorage                 = "ExternalStorage";

    private static final String                cExternalStorageMounted          = "Mounted";

    private static final String                cExternalStorageNotMounted       = "NotMounted";

    private static final String                cMemory                          = "Memory";

    private static final String                cMemoryType                      = "Type";

    private static final String                cMemoryTotal                     = "Total";

    private static final String                cMemoryAvailable                 = "Avail";

    private static final String                cMemoryUnit                      = "Unit";

    private static final String                cSignalLevel                     = "SignalLevel";

    private static final String                cServiceState                    = "ServiceState";

    private static final String                cStateInService                  = "InService";

    private static final String                cStateNoService                  = "NoService";

    private static final String                cStatusResp                      = "StatusResp";

    /**
     * A GET whose first "s" value equals "1" switches doGet into streaming mode.
     */
    private static final String                STREAM_MODE_PARAMETER            = "1";

    private static final String                STREAM_ID                        = "s";

    /**
     * Error code and text sent when a streaming wait is interrupted.
     */
    private static final short                 CODE_ID_STATUS_FAILED_ERROR      = -540;

    private static final String                cDescStatusFailedError           = "Failed to read status";

    /**
     * One flag per update index, set by setUpdate and read-and-cleared together by
     * getStatusResponse, always while holding mUpdateLock.
     */
    private boolean[]                          mUpdateFlags                     = new boolean[StatusServlet.MAX_UPDATE_IDX];

    /**
     * Static, so one lock guards the flags of every instance.
     */
    private static ReentrantLock               mUpdateLock                      = new ReentrantLock();

    /**
     * mLock exists only to own mUpdateAvailableCondition; streaming requests wait on the condition
     * and onUpdate signals it.
     */
    private static final ReentrantLock         mLock                            = new ReentrantLock();

    private static final Condition             mUpdateAvailableCondition        = mLock
                                                                                    .newCondition();

    /**
     * Seconds a streaming request waits for a signal before it sends a snapshot anyway, so clients
     * get at least one line about every 25 seconds.
     */
    private static final long                  UPDATE_INTERVAL                  = 25;

    /**
     * Set in init to the SDK 1 or SDK 7 variant before addPhoneStateObserver registers it.
     */
    private BasePhoneStateListener             mPhoneListener;

    private BroadcastReceiver                  mBatteryInfoReceiver;

    private BroadcastReceiver                  mExternalMediaReceiver;

    /**
     * The fields below are written by receiver and listener callbacks; -1 means the telephony
     * value has not been reported yet.
     */
    private int                                mBatteryLevel                    = 0;

    private int                                mBatteryStatus                   = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * Holds an Intent.ACTION_MEDIA_* action string, not an Environment state string;
     * addExternalMediaObserver seeds it from the current state.
     */
    private String                             mExternalMediaStatus             = Intent.ACTION_MEDIA_UNMOUNTED;

    private int                                mServiceState                    = -1;

    private int                                mDataConnectionState             = -1;

    private int                                mCallState                       = -1;

    private boolean                            mMsgWaiting                      = false;

    /**
     * Set that a content has been updated
     * 
     * @param contentIdx
     *            update reference
     */
    public void setUpdate(int contentIdx)
    {
        // An index outside 0..6 throws inside the try, so finally still unlocks but onUpdate is
        // never reached.
        try
        {
            mUpdateLock.lock();
            // Setting an already set flag changes nothing, so several updates of one kind between
            // snapshots produce one Updates entry.
            mUpdateFlags[contentIdx] = true;
        }
        finally
        {
            mUpdateLock.unlock();
        }

        // Signalled after releasing mUpdateLock, so woken streams can take that lock to read the
        // flag just set.
        onUpdate();
    }

    /**
     * Get a battery level
     * 
     * @return value from 0..100, 0 on error
     */
    public synchronized int getBatteryLevel()
    {
        return mBatteryLevel;
    }

    /**
     * Get a media status
     * 
     * @return value in string form. Check against the following intended field:
     *         Intent.ACTION_MEDIA_*
     */
    public synchronized String getExternalMediaStatus()
    {
        return mExternalMediaStatus;
    }

    /**
     * Get a battery status
     * 
     * @return values can be compared against the following intended field:
     *         BatteryManager.BATTERY_STATUS_*
     */
    public synchronized int getBatteryStatus()
    {
        return mBatteryStatus;
    }

    /**
     * Get signal strength
     * 
     * @return integer from 0..5, 0 indicates device is out of range, -1 if not
     *         yet known
     */
    public synchronized int getSignalStrength()
    {
        // Returns 0 if init has not created a listener yet; the SDK 7 listener itself returns -1
        // until its first strength report.
        int sigStrength = 0;
        if (mPhoneListener != null)
        {
            sigStrength = mPhoneListener.getSignalStrength();
        }
        return sigStrength;
    }

    /**
     * Get current phone service state
     * 
     * @return Comparable with ServiceState.STATE_* or -1 if none available
     */
    public synchronized int getServiceState()
    {
        return mServiceState;
    }

    /**
     * get data connection state
     * 
     * @return Comparable with TelephonyManager.DATA_* or -1 if none available
     */
    public synchronized int getDataConnectionState()
    {
        return mDataConnectionState;
    }

    /**
     * Get current call state
     * 
     * @return Comparable with TelephonyManager.CALL_STATE_* or -1 if none
     *         available
     */
    public synchronized int getCallState()
    {
        return mCallState;
    }

    /**
     * Get current message waiting indicator
     * 
     * @return False (Default), or true if messages are waiting
     */
    public synchronized boolean getMessageWaiting()
    {
        return mMsgWaiting;
    }

    /*
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException
    {
        // Build.VERSION.SDK is a numeric string; below ECLAIR_MR1 the listener uses the older
        // single-value signal callback, otherwise the SignalStrength callback.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR_MR1)
        {
            mPhoneListener = new PhoneStateListenerSdk1();
        }
        else
        {
            mPhoneListener = new PhoneStateListenerSdk7();
        }
        // Each observer method reads the "applicationContext" attribute, so it must be set before
        // init or registration fails with NullPointerException.
        addBatteryObserver();
        addPhoneStateObserver();
        addExternalMediaObserver();

        // Published under this name so code outside the servlet can look it up and report content
        // changes through setUpdate.
        getServletContext()
                .setAttribute(
                        "com.motorola.android.motophoneportal.servlets.StatusServlet",
                        this);

        super.init();
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy()
    {
        super.destroy();

        // Unregisters the same two receivers and the listener registered in init, using the same
        // "applicationContext" attribute.
        Context applicationContext = (Context) getServletContext().getAttribute(
                "applicationContext");

        applicationContext.unregisterReceiver(mBatteryInfoReceiver);
        applicationContext.unregisterReceiver(mExternalMediaReceiver);

        TelephonyManager tm = (TelephonyManager) applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops every telephony callback to mPhoneListener.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Status is read-only; every POST is answered with 400.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Returns at once when validation fails.
        if (!RequestValidationUtils.requestIsValid(req, resp))
        {
            return;
        }

        // Only the first "s" value is examined: "1" turns on streaming, any other value gives one
        // snapshot, and absence leaves the array null.
        String[] streamingParameterValues = req.getParameterValues(STREAM_ID);
        if (!RequestValidationUtils.optionalParameterIsValid(
                streamingParameterValues, resp))
        {
            return;
        }

        boolean dataStreamingEnabled = false;
        if (streamingParameterValues != null)
        {
            if (streamingParameterValues[0].equals(STREAM_MODE_PARAMETER))
            {
                dataStreamingEnabled = true;
            }
            else
            {
                dataStreamingEnabled = false;
            }
        }

        if (dataStreamingEnabled)
        {
            // Ends only on InterruptedException; an IOException from getStatusResponse or
            // flushBuffer, for example after the client disconnects, leaves doGet by propagating.
            boolean shouldExit = false;
            boolean firstUpdate = true;
            while (!shouldExit)
            {
                try
                {
                    // The first pass skips the wait, so a client gets a snapshot immediately on
                    // connecting.
                    if (!firstUpdate)
                    {
                        mLock.lock();
                        try
                        {
                            // A timeout returns normally rather than throwing, so after 25 seconds
                            // with no signal the loop still writes a snapshot; an early wakeup
                            // likewise just sends an extra snapshot.
                            mUpdateAvailableCondition.await(UPDATE_INTERVAL,
                                    TimeUnit.SECONDS);
                        }
                        finally
                        {
                            mLock.unlock();
                        }
                    }
                    else
                    {
                        firstUpdate = false;
                    }
                    // flushBuffer commits the response on the first pass, so only that pass's
                    // status and headers reach the client; later calls are ignored by the
                    // container.
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.setHeader("Cache-Control", "no-cache, must-revalidate");
                    resp.setContentType("application/json");
                    PrintWriter out = resp.getWriter();
                    JSONObject statusResp = getStatusResponse(req, resp);

                    // Each snapshot is one JSON object on its own line, and the flushes push it to
                    // the client immediately instead of buffering.
                    out.println(statusResp.toString());
                    out.flush();
                    resp.flushBuffer();
                }
                catch (InterruptedException e)
                {
                    shouldExit = true;
                    // Sends code -540 with "Failed to read status" through RespUtils and ends the
                    // stream.
                    RespUtils.createSendError(resp, CODE_ID_STATUS_FAILED_ERROR,
                            cDescStatusFailedError, null);
                }
            }
        }
        else
        {
            // Non-streaming requests get exactly one snapshot, which also clears the update flags.
            RespUtils.createSendResp(resp, getStatusResponse(req, resp), null,
                    null, 0);
        }
    }

    /**
     * signalAll wakes every waiting streaming request, and each builds its own snapshot.
     */
    private void onUpdate()
    {
        try
        {
            mLock.lock();
            mUpdateAvailableCondition.signalAll();
        }
        finally
        {
            mLock.unlock();
        }
    }

    private JSONObject getStatusResponse(HttpServletRequest req,
            HttpServletResponse resp) throws IOException
    {
        try
        {
            JSONObject wbResp = new JSONObject();

            JSONObject status = new JSONObject();

            // Percentage from the battery receiver, 0 before its first broadcast.
            status.put(cBatteryLevel, getBatteryLevel());

            int batteryStatus = getBatteryStatus();

            String batStatString;
            // DISCHARGING, NOT_CHARGING and any other code not tested here all report as
            // NotCharging.
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)
            {
                batStatString = cBatteryCharging;
            }
            else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
            {
                batStatString = cBatteryFull;
            }
            else if (batteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN)
            {
                batStatString = cBatteryUnknown;
            }
            else
            {
                batStatString = cBatteryNotCharging;
            }

            status.put(cBatteryStatus, batStatString);

            String externalStorageStatus;
            // This literal is the value of Intent.ACTION_MEDIA_MOUNTED, which
            // addExternalMediaObserver also stores for read-only mounts, so those report Mounted;
            // every other action, including eject, reports NotMounted.
            if (getExternalMediaStatus().equals("android.intent.action.MEDIA_MOUNTED"))
            {
                externalStorageStatus = cExternalStorageMounted;
            }
            else
            {
                externalStorageStatus = cExternalStorageNotMounted;
            }
            status.put(cExternalStorage, externalStorageStatus);

            // Both memory helpers return {total, available, unit}, with sizes as whole-megabyte
            // strings.
            String[] phoneMemStatus = getInternalMemoryStatus();
            JSONObject phoneMemObj = new JSONObject();
            phoneMemObj.put(cMemoryType, "Phone");
            phoneMemObj.put(cMemoryTotal, phoneMemStatus[0]);
            phoneMemObj.put(cMemoryAvailable, phoneMemStatus[1]);
            phoneMemObj.put(cMemoryUnit, phoneMemStatus[2]);
            // accumulate stores the first object as is and turns Memory into an array on the
            // second call, so Memory is always [Phone, SD].
            status.accumulate(cMemory, phoneMemObj);

            String[] sdMemStatus = getExternalMemoryStatus();
            JSONObject sdMemObj = new JSONObject();
            sdMemObj.put(cMemoryType, "SD");
            sdMemObj.put(cMemoryTotal, sdMemStatus[0]);
            sdMemObj.put(cMemoryAvailable, sdMemStatus[1]);
            sdMemObj.put(cMemoryUnit, sdMemStatus[2]);
            status.accumulate(cMemory, sdMemObj);

            try
            {
                // Reading and clearing under one lock keeps a setUpdate arriving mid-snapshot from
                // being cleared before it is reported.
                mUpdateLock.lock();

                // Updates is absent when no flag is set, a single string when one is set, and an
                // array once two or more are, e.g. Contacts and SMS give ["Contacts","SMS"].
                if (mUpdateFlags[CONTACTS_IDX])
                {
                    status.accumulate(cUpdates, cContacts);
                }

                if (mUpdateFlags[SMS_RECEIVED_IDX])
                {
                    status.accumulate(cUpdates, cSMSReceived);
                }

                if (mUpdateFlags[SMS_IDX])
                {
                    status.accumulate(cUpdates, cSMS);
                }

                if (mUpdateFlags[CALL_LOGS_IDX])
                {
                    status.accumulate(cUpdates, cCallLogs);
                }

                if (mUpdateFlags[MEDIA_STORE_IDX])
                {
                    status.accumulate(cUpdates, cMediaStore);
                }

                if (mUpdateFlags[BOOKMARK_IDX])
                {
                    status.accumulate(cUpdates, cBookmarks);
                }

                // Clears every slot, including MUSIC_IDX, so each flag is reported once, only to
                // whichever snapshot reads it first; concurrent streams woken by the same signal
                // may see no Updates.
                for (int i = 0; i < MAX_UPDATE_IDX; i++)
                {
                    mUpdateFlags[i] = false;
                }

            }
            finally
            {
                mUpdateLock.unlock();
            }

            // 0..5 from the listener; the SDK 7 listener gives -1 before any strength report.
            status.put(cSignalLevel, getSignalStrength());

            // Only STATE_IN_SERVICE reports InService; the initial -1 and every other state report
            // NoService.
            status.put(cServiceState,
                    (getServiceState() == ServiceState.STATE_IN_SERVICE) ? cStateInService
                            : cStateNoService);
            wbResp.put(cStatusResp, status);
            return wbResp;
        }
        catch (JSONException e)
        {
            // A JSON failure reaches callers as a plain IOException with no message, which in
            // streaming mode ends the request.
            throw new IOException();
        }
    }

    private String[] getInternalMemoryStatus()
    {
        // Sizes the data partition, which is the phone's internal storage.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // blockSize is a long, so the product cannot overflow int; e.g. 250000 free blocks of 4096
        // bytes is 1,024,000,000 bytes, and dividing by 1,048,576 truncates to 976 MB.
        long availableMemoryMB = (availableBlocks * blockSize) / (1024 * 1024);
        long totalMemoryMB = (totalBlocks * blockSize) / (1024 * 1024);
        String[] memoryStatus = new String[] { String.valueOf(totalMemoryMB),
                String.valueOf(availableMemoryMB), "MB" };
        return memoryStatus;
    }

    private String[] getExternalMemoryStatus()
    {
        // Zero sizes are reported whenever the card is not mounted read-write or StatFs rejects
        // the path.
        long availableMemoryMB = 0;
        long totalMemoryMB = 0;
        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED_READ_ONLY is a different string, so a read-only card reports 0 total and 0
        // available here.
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();
                // Same megabyte arithmetic as the internal storage helper.
                availableMemoryMB = (availableBlocks * blockSize)
                        / (1024 * 1024);
                totalMemoryMB = (totalBlocks * blockSize) / (1024 * 1024);
            }
            catch (IllegalArgumentException iae)
            {
                // Drop out, values are defaulting to 0.
            }
        }

        String[] memoryStatus = new String[] { String.valueOf(totalMemoryMB),
                String.valueOf(availableMemoryMB), "MB" };
        return memoryStatus;
    }

    /**
     * Add battery connectivity observer
     */
    private void addBatteryObserver()
    {
        // Stores the battery status and a 0..100 percentage from each ACTION_BATTERY_CHANGED
        // broadcast, then wakes streaming requests.
        mBatteryInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null && Intent.ACTION_BATTERY_CHANGED.equals(action))
                {
                    // A missing status extra maps to BATTERY_STATUS_UNKNOWN, which
                    // getStatusResponse reports as Unknown.
                    int batteryStatus = intent.getIntExtra(
                            BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    mBatteryStatus = batteryStatus;

                    // Missing level reads as 0 and missing scale as 100, so absent extras yield
                    // 0%.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                    int batteryMax = intent.getIntExtra(
                            BatteryManager.EXTRA_SCALE, 100);

                    // Integer division truncates: level 45 of scale 50 gives 90, level 2 of scale
                    // 3 gives 66.
                    int percentage = (100 * level) / batteryMax;
                    mBatteryLevel = percentage;
                    // Battery changes set no update flag; they only make waiting streams send a
                    // fresh snapshot.
                    onUpdate();
                }
            }
        };

        Context applicationContext = (Context) getServletContext().getAttribute(
                "applicationContext");

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state soon after registering instead of waiting for a change.
        applicationContext.registerReceiver(mBatteryInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Add external media observer
     */
    private void addExternalMediaObserver()
    {
        // Seeds the media status from the current storage state, because the receiver only sees
        // later changes; states not listed below leave the ACTION_MEDIA_UNMOUNTED default.
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_BAD_REMOVAL))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_BAD_REMOVAL;
        }
        else if (storageState.equals(Environment.MEDIA_MOUNTED))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_MOUNTED;
        }
        else if (storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            // Read-only mounts are stored as the mounted action, so getStatusResponse reports them
            // as Mounted.
            mExternalMediaStatus = Intent.ACTION_MEDIA_MOUNTED;
        }
        else if (storageState.equals(Environment.MEDIA_REMOVED))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_REMOVED;
        }
        else if (storageState.equals(Environment.MEDIA_SHARED))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_SHARED;
        }
        else if (storageState.equals(Environment.MEDIA_UNMOUNTABLE))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_UNMOUNTABLE;
        }
        else if (storageState.equals(Environment.MEDIA_UNMOUNTED))
        {
            mExternalMediaStatus = Intent.ACTION_MEDIA_UNMOUNTED;
        }

        // Covers the media actions whose broadcasts should replace the stored status, eject
        // included.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and a filter with no data scheme does not match
        // intents that have data, so this scheme is required for any of these actions to arrive.
        filter.addDataScheme("file");

        mExternalMediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The raw action string is stored, so after an eject broadcast the status is
                // ACTION_MEDIA_EJECT and getStatusResponse reports NotMounted.
                mExternalMediaStatus = action;

                onUpdate();
            }
        };

        Context applicationContext = (Context) getServletContext().getAttribute(
                "applicationContext");

        applicationContext.registerReceiver(mExternalMediaReceiver, filter);

    }

    /**
     * Add phone state listener
     */
    private void addPhoneStateObserver()
    {
        Context applicationContext = (Context) getServletContext().getAttribute(
                "applicationContext");

        // init always assigns the listener before calling this, so the IllegalStateException
        // guards only against calls in the wrong order.
        if (mPhoneListener != null)
        {
            TelephonyManager tm = (TelephonyManager) applicationContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Registers for the base call, data, message-waiting and service events plus the
            // subclass's signal-strength event.
            tm.listen(mPhoneListener, mPhoneListener.getEventFlags());
        }
        else
        {
            throw new IllegalStateException();
        }

    }

    /**
     * Copies each telephony callback into the outer servlet's fields and calls onUpdate;
     * subclasses add the signal-strength event for their SDK level and turn its reports into a
     * 0..5 level.
     */
    private abstract class BasePhoneStateListener extends PhoneStateListener
    {
        /**
         * Subclasses OR their signal-strength flag into this base set.
         */
        public int getEventFlags()
        {
            return LISTEN_CALL_STATE | LISTEN_DATA_CONNECTION_STATE
                    | LISTEN_MESSAGE_WAITING_INDICATOR | LISTEN_SERVICE_STATE;
        }

        public abstract int getSignalStrength();

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // The incoming number is ignored; only the call state is kept.
            mCallState = state;
            onUpdate();
        }

        @Override
        public void onDataConnectionStateChanged(int state)
        {
            mDataConnectionState = state;
            onUpdate();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            // Stores only the state code; getStatusResponse compares it with STATE_IN_SERVICE.
            mServiceState = serviceState.getState();
            onUpdate();
        }

        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi)
        {
            mMsgWaiting = mwi;
            onUpdate();
        }
    }

    /**
     * SDK 7+ phone state listener
     */
    private class PhoneStateListenerSdk7 extends BasePhoneStateListener
    {
        /**
         * Newest SignalStrength report; its callback does not call onUpdate, so a new strength
         * appears only in the next snapshot sent for another reason or on timeout.
         */
        private SignalStrength mSignalStrength;

        private TelephonyManager mTelephonyManager;

        public PhoneStateListenerSdk7()
        {
            Context applicationContext = (Context) getServletContext()
                    .getAttribute("applicationContext");

            mTelephonyManager = (TelephonyManager) applicationContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        public int getEventFlags()
        {
            return super.getEventFlags() | LISTEN_SIGNAL_STRENGTHS;
        }

        @Override
        public int getSignalStrength()
        {
            // -1 until the first SignalStrength arrives or if the telephony service was
            // unavailable.
            int sigStrength = -1;

            if (mTelephonyManager != null && mSignalStrength != null)
            {
                int phoneType = mTelephonyManager.getPhoneType();

                // CDMA uses dBm in 5 dB steps: e.g. -102 dBm is below -100 but at least -105,
                // giving 3; below -115 gives 0.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    int dbm = mSignalStrength.getCdmaDbm();
                    if (dbm >= -95)
                    {
                        sigStrength = 5;
                    }
                    else if (dbm >= -100)
                    {
                        sigStrength = 4;
                    }
                    else if (dbm >= -105)
                    {
                        sigStrength = 3;
                    }
                    else if (dbm >= -110)
                    {
                        sigStrength = 2;
                    }
                    else if (dbm >= -115)
                    {
                        sigStrength = 1;
                    }
                    else
                    {
                        sigStrength = 0;
                    }
                }
                else
                {
                    // Every non-CDMA phone type uses the GSM asu scale shared with the SDK 1
                    // listener.
                    int asu = mSignalStrength.getGsmSignalStrength();
                    sigStrength = getGsmSignalStrength(asu);
                }
            }

            return sigStrength;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength _signalStrength)
        {
            mSignalStrength = _signalStrength;
        }

    }

    /**
     * SDK 1 phone state listener
     */
    private class PhoneStateListenerSdk1 extends BasePhoneStateListener
    {
        /**
         * Level already converted to 0..5 by onSignalStrengthChanged, or -1 before the first
         * report.
         */
        private int             mSignalStrength = -1;

        private TelephonyManager mTelephonyManager;

        public PhoneStateListenerSdk1()
        {
            Context applicationContext = (Context) getServletContext()
                    .getAttribute("applicationContext");

            mTelephonyManager = (TelephonyManager) applicationContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        public int getEventFlags()
        {
            return (super.getEventFlags() | LISTEN_SIGNAL_STRENGTH);
        }

        @Override
        public int getSignalStrength()
        {
            int sigStrength = 0;

            if (mTelephonyManager != null)
            {

                // With no SIM the level reads 0 whatever the last report was.
                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
                {
                    sigStrength = 0;
                }
                else
                {
                    sigStrength = mSignalStrength;
                }
            }
            else
            {
                sigStrength = mSignalStrength;
            }

            return sigStrength;
        }

        @Override
        public void onSignalStrengthChanged(int asu)
        {
            // Converts the asu value once on arrival, so getSignalStrength returns a ready 0..5
            // level.
            mSignalStrength = getGsmSignalStrength(asu);
            onUpdate();
        }
    }

    /**
     * Maps a GSM asu value to 0..5, shared by both listener variants.
     */
    private int getGsmSignalStrength(int asu)
    {
        int sigStrength = 0;
        // asu of 0 or less, or exactly 99, gives 0; otherwise e.g. asu 10 gives 4 and asu 2 gives
        // 1.
        if (asu > 0 && asu != 99)
        {
            if (asu >= 11)
            {
                sigStrength = 5;
            }
            else if (asu >= 9)
            {
                sigStrength = 4;
            }
            else if (asu >= 6)
            {
                sigStrength = 3;
            }
            else if (asu >= 3)
            {
                sigStrength = 2;
            }
            else
            {
                sigStrength = 1;
            }
        }
        return sigStrength;
    }

}
