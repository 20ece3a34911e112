/*
 * Serves a JSON snapshot of phone status over HTTP: battery level and charge state, storage space
 * for three memory areas, pending data-change notices, signal level and service state. Broadcast
 * receivers and a telephony listener, registered in init, keep fields current from system
 * callbacks; each write goes through a synchronized setter and then onUpdate, which signals a
 * shared condition. A GET either returns one snapshot or, in stream mode, holds the connection
 * open and writes a fresh snapshot whenever that condition is signalled or the wait times out.
 * Other code marks data areas as changed through setUpdate, and the next snapshot reports and
 * clears those marks.
 */
package com.motorola.android.motophoneportal.handlers.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusHandler extends HttpHandler {

	private static final long serialVersionUID = 1L;

	private static final boolean LOCAL_LOGV = false;
	private static final String TAG = "StatusHandler";

	/**
	 * Error code and text sent when a streaming wait is interrupted, which also ends the stream.
	 */
	private static final short CODE_ID_STATUS_FAILED_ERROR = -540;
	private static final String cDescStatusFailedError = "Failed to read status";

	private static final String cStateInService = "InService";
	private static final String cStateNoService = "NoService";

	private static final String cBatteryCharging = "Charging";
	private static final String cBatteryFull = "Full";
	private static final String cBatteryNotCharging = "NotCharging";
	private static final String cBatteryUnknown = "Unknown";

	private static final String cMemoryType = "Type";
	private static final String cMemoryTotal = "Total";
	private static final String cMemoryAvailable = "Avail";
	private static final String cMemoryUnit = "Unit";
	private static final String cStorage = "Storage";

	private static final String cStorageMounted = "Mounted";
	private static final String cStorageNotMounted = "NotMounted";
	private static final String cStorageNotAvailable = "NotAvailable";

	private static final String cUpdates = "Updates";
	private static final String cContacts = "Contacts";
	private static final String cSMS = "SMS";
	private static final String cSMSReceived = "SMSReceived";
	private static final String cCallLogs = "CallLogs";
	private static final String cMediaStore = "MediaStore";
	private static final String cBookmarks = "Bookmarks";

	/**
	 * Indexes for getMemoryStatus and _MEMORY_LABEL. The loop in getStatusResponse visits 0
	 * through _MAX_MEMORY_TYPES - 1, so a new type needs a label, a switch case and a larger
	 * count.
	 */
	private static final int _APPLICATION_MEMORY = 0;
	private static final int _INTERNAL_MEMORY = 1;
	private static final int _EXTERNAL_MEMORY = 2;
	private static final int _MAX_MEMORY_TYPES = 3;

	private static final String[] _MEMORY_LABEL = { "Application", "Internal",
			"External" };

	private static final String cMemory = "Memory";
	private static final String cBatteryLevel = "BatteryLevel";
	private static final String cBatteryStatus = "BatteryStatus";
	private static final String cStatusResp = "StatusResp";
	private static final String cSignalLevel = "SignalLevel";
	private static final String cServiceState = "ServiceState";

	/**
	 * Query parameter name for stream mode. Only its first value is checked, and it must equal "1"
	 * exactly to turn streaming on.
	 */
	private static final String STREAM_ID = "s";
	private static final String STREAM_MODE_PARAMETER = "1";
	/**
	 * In seconds: the longest a streaming response waits for a signal before sending a snapshot
	 * anyway, so clients get one roughly this often even when nothing changes.
	 */
	private static final long UPDATE_INTERVAL = 25;

	/**
	 * Slots in mUpdateFlags, passed to setUpdate. MAX_UPDATE_IDX sizes the array, so an index at
	 * or above it makes setUpdate throw ArrayIndexOutOfBoundsException.
	 */
	public static final int CONTACTS_IDX = 0;
	public static final int SMS_IDX = 1;
	public static final int SMS_RECEIVED_IDX = 2;
	public static final int CALL_LOGS_IDX = 3;
	public static final int MEDIA_STORE_IDX = 4;
	public static final int BOOKMARK_IDX = 5;
	public static final int MUSIC_IDX = 6;
	public static final int MAX_UPDATE_IDX = 7;

	/**
	 * mUpdateLock guards mUpdateFlags, while mLock and its condition wake streaming requests. Both
	 * are static, so a signal from any instance wakes every waiting stream of every instance,
	 * while the flags themselves belong to each instance.
	 */
	private static ReentrantLock mUpdateLock = new ReentrantLock();
	private static final ReentrantLock mLock = new ReentrantLock();
	private static final Condition mUpdateAvailableCondition = mLock.newCondition();

	/**
	 * Shared by all requests on this instance: the first snapshot built after setUpdate reports
	 * the mark and clears it, so a second streaming client does not see it.
	 */
	private boolean[] mUpdateFlags = new boolean[MAX_UPDATE_IDX];

	private BroadcastReceiver mBatteryInfoReceiver;
	private BroadcastReceiver mExternalMediaReceiver;
	/**
	 * Chosen in init by SDK level; while it is null, getSignalStrength reports 0.
	 */
	private BasePhoneStateListener mPhoneListener;

	/**
	 * Written by receiver and listener callbacks and read by request threads, always through the
	 * synchronized accessors. Defaults stand until the first callback: level 0, status unknown,
	 * media unmounted, and -1 for the phone states.
	 */
	private int mBatteryLevel = 0;
	private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private String mExternalMediaStatus = Intent.ACTION_MEDIA_UNMOUNTED;
	private int mServiceState = -1;
	private int mDataConnectionState = -1;
	private int mCallState = -1;
	private boolean mMsgWaiting = false;

	/**
	 * Sets the flag under mUpdateLock and signals only after releasing it, so a woken stream
	 * building its snapshot does not wait on a lock this call still holds.
	 */
	public void setUpdate(int updateIndex) {
		try {
			mUpdateLock.lock();
			mUpdateFlags[updateIndex] = true;
		} finally {
			mUpdateLock.unlock();
		}
		onUpdate();
	}

	public synchronized int getBatteryLevel() {
		return mBatteryLevel;
	}

	public synchronized String getExternalMediaStatus() {
		return mExternalMediaStatus;
	}

	public synchronized int getBatteryStatus() {
		return mBatteryStatus;
	}

	/**
	 * Returns 0 while no listener exists; otherwise it returns the listener's level, which may be
	 * -1 before its first callback.
	 */
	public synchronized int getSignalStrength() {
		int sigLev = 0;
		if (mPhoneListener != null) {
			sigLev = mPhoneListener.getSignalStrength();
		}
		return sigLev;
	}

	public synchronized int getServiceState() {
		return mServiceState;
	}

	public synchronized int getDataConnectionState() {
		return mDataConnectionState;
	}

	public synchronized int getCallState() {
		return mCallState;
	}

	public synchronized boolean getMessageWaiting() {
		return mMsgWaiting;
	}

	private synchronized void setBatteryLevel(int value) {
		mBatteryLevel = value;
	}

	private synchronized void setBatteryStatus(int value) {
		mBatteryStatus = value;
	}

	private synchronized void setExternalMediaStatus(String value) {
		mExternalMediaStatus = value;
	}

	private synchronized void setServiceState(int value) {
		mServiceState = value;
	}

	private synchronized void setDataConnectionState(int value) {
		mDataConnectionState = value;
	}

	private synchronized void setCallState(int value) {
		mCallState = value;
	}

	private synchronized void setMsgWaiting(boolean value) {
		mMsgWaiting = value;
	}

	@Override
	public void init() throws HandlerException {

		// The SDK string is parsed as an integer. Devices below Eclair get the listener that uses
		// the single-value ASU callback, and newer ones get the SignalStrength-object callback.
		int buildSdkInt = Integer.parseInt(android.os.Build.VERSION.SDK);
		if (buildSdkInt < android.os.Build.VERSION_CODES.ECLAIR) {
			mPhoneListener = new PhoneStateListenerSdk1();
		} else {
			mPhoneListener = new PhoneStateListenerSdk7();
		}

		// The listener must exist before addPhoneStateObserver, which throws IllegalStateException
		// when it is null.
		addBatteryObserver();
		addPhoneStateObserver();
		addExternalMediaObserver();

		// Publishes this instance in the handler context under its full class name, so code
		// holding that context can look it up.
		getHandlerContext().setAttribute(
				"com.motorola.android.motophoneportal.handlers.StatusHandler",
				this);
		super.init();
	}

	@Override
	public void destroy() {
		super.destroy();

		// Uses the same context attribute the observers were registered through. Unregistering
		// both receivers and passing LISTEN_NONE stop the battery, media and telephony callbacks
		// from writing state after shutdown.
		Context ctx = (Context) getHandlerContext().getAttribute(
				"applicationContext");
		synchronized (this) {
			ctx.unregisterReceiver(mBatteryInfoReceiver);
			ctx.unregisterReceiver(mExternalMediaReceiver);
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void handlePost(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {
		// Status is read-only, so any POST is rejected with RESP_BAD_REQUEST.
		resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
	}

	@Override
	public void handleGet(HandlerRequest req, HandlerResponse resp)
			throws HandlerException, IOException {
		// Both helpers receive resp; when either returns false, nothing further is written here.
		if (RequestValidationUtils.requestIsValid(req, resp)) {
			String[] streamVal = req.getParameterValues(STREAM_ID);
			boolean stream = false;
			if (RequestValidationUtils.optionalParameterIsValid(streamVal,
					resp)) {
				if (streamVal != null) {
					// Only the first value counts. "s=1" streams, while any other value or an
					// absent parameter gives a single snapshot.
					stream = streamVal[0].equals(STREAM_MODE_PARAMETER);
				}
				if (stream) {
					boolean firstPass = true;
					boolean iterationFinished = false;
					// The loop leaves through an exception thrown out of the body, such as an
					// IOException from writing to the response, or when an InterruptedException
					// sends an error response and sets iterationFinished.
					while (!iterationFinished) {
						try {
							// The first snapshot goes out at once; later ones wait on the shared
							// condition until onUpdate signals or UPDATE_INTERVAL elapses. The
							// await result is ignored, so a timeout, a signal and a spurious
							// wakeup all lead to a full snapshot being written.
							if (!firstPass) {
								try {
									mLock.lock();
									mUpdateAvailableCondition.await(
											UPDATE_INTERVAL, TimeUnit.SECONDS);
								} finally {
									mLock.unlock();
								}
							} else {
								firstPass = false;
							}
							resp.setStatus(HandlerResponse.RESP_OK);
							resp.setHeader("Cache-Control",
									"no-cache, must-revalidate");
							resp.setContentType("application/json");
							// Each pass writes one complete JSON object followed by a line break
							// and flushes it, so a client can parse the stream line by line.
							PrintWriter out = resp.getWriter();
							out.println(getStatusResponse(req, resp).toString());
							out.flush();
							resp.flushBuffer();
						} catch (InterruptedException ie) {
							RespUtils.createSendError(resp,
									CODE_ID_STATUS_FAILED_ERROR,
									cDescStatusFailedError, null);
							iterationFinished = true;
							Thread.currentThread().interrupt();
						}
					}
				} else {
					// Non-streaming path: one snapshot is handed to RespUtils without any wait.
					RespUtils.createSendResp(resp,
							getStatusResponse(req, resp), null, null, 0);
				}
			}
		}
	}

	/**
	 * Called after every state change. It uses signalAll rather than signal because several
	 * streaming requests may be waiting at once, and each must send a fresh snapshot.
	 */
	private void onUpdate() {
		try {
			mLock.lock();
			// Notify all handlers with status updates
			mUpdateAvailableCondition.signalAll();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Builds {"StatusResp": {...}} from the current values. Each value is read separately through
	 * its own synchronized accessor or lock, so one snapshot can mix values from before and after
	 * a concurrent callback.
	 */
	private JSONObject getStatusResponse(HandlerRequest req, HandlerResponse resp)
			throws IOException {
		try {
			JSONObject obj = new JSONObject();
			JSONObject status = new JSONObject();

			status.put(cBatteryLevel, getBatteryLevel());
			int bs = getBatteryStatus();
			int bcs = BatteryManager.BATTERY_STATUS_CHARGING;
			int fcs = BatteryManager.BATTERY_STATUS_FULL;
			int ucs = BatteryManager.BATTERY_STATUS_UNKNOWN;
			// Maps the status code to a word. Any code other than charging, full or unknown,
			// including discharging, is reported as NotCharging.
			status.put(cBatteryStatus, bs == bcs ? cBatteryCharging
					: bs == fcs ? cBatteryFull
							: bs == ucs ? cBatteryUnknown : cBatteryNotCharging);

			// accumulate turns the key into a JSON array once a second value arrives, so "Memory"
			// holds three objects in Application, Internal, External order.
			for (int i = 0; i < _MAX_MEMORY_TYPES; i++) {
				JSONObject mem = getMemoryStatus(i);
				status.accumulate(cMemory, mem);
			}

			// Flags are read and cleared within one lock hold, so a racing setUpdate is either
			// reported now or kept for the next snapshot, and is never lost.
			mUpdateLock.lock();
			try {
				// Because of accumulate, one pending change makes "Updates" a plain string such as
				// "Contacts", two or more make it an array, and none leaves the key out, so
				// clients must accept all three shapes.
				if (mUpdateFlags[CONTACTS_IDX]) {
					status.accumulate(cUpdates, cContacts);
				}
				if (mUpdateFlags[SMS_RECEIVED_IDX]) {
					status.accumulate(cUpdates, cSMSReceived);
				}
				if (mUpdateFlags[SMS_IDX]) {
					status.accumulate(cUpdates, cSMS);
				}
				if (mUpdateFlags[CALL_LOGS_IDX]) {
					status.accumulate(cUpdates, cCallLogs);
				}
				if (mUpdateFlags[MEDIA_STORE_IDX]) {
					status.accumulate(cUpdates, cMediaStore);
				}
				if (mUpdateFlags[BOOKMARK_IDX]) {
					status.accumulate(cUpdates, cBookmarks);
				}

				// All slots are reset, so each mark appears in at most one snapshot.
				for (int i = 0; i < MAX_UPDATE_IDX; i++) {
					mUpdateFlags[i] = false;
				}
			} finally {
				mUpdateLock.unlock();
			}

			status.put(cSignalLevel, getSignalStrength());
			// Only STATE_IN_SERVICE counts as in service. The initial -1 and every other state
			// report NoService.
			status.put(cServiceState, getServiceState() == ServiceState.STATE_IN_SERVICE ? cStateInService
					: cStateNoService);

			obj.put(cStatusResp, status);
			return obj;
		} catch (JSONException je) {
			// A JSONException is rethrown as an IOException with no message or cause, so callers
			// see only an I/O failure.
			throw new IOException();
		}
	}

	/*
	 * Uses reflection to query Motorola's alternate external storage when the
	 * device provides it.
	 */
	private JSONObject getMemoryStatus(int memoryType) {

		// Sizes stay 0 and the state stays NotAvailable unless a branch below finds a path. For
		// example, the Internal type on a device without the extension class reports NotAvailable
		// with 0 MB.
		long availableMemory = 0;
		long totalMemory = 0;

		File pathFile = null;
		String memoryStateFlag = cStorageNotAvailable;

		/**
		 * MOTO MODIFICATION: try/catch block is used to avoid not found classes
		 * on motorola extensions. With this we assure compatibility with other
		 * non-moto devices.
		 */

		Class<?> MotoEnvironment = null;
		Method motoGetExternalAltStorageDirectory = null;
		Method motoGetExternalAltStorageState = null;
		Field motoMEDIA_MOUNTED = null;
		boolean motoExtend = false;
		String motoMediaMounted;

		// The primary external storage state is read once and used by both the Internal and
		// External branches.
		final String mExternalStorageState = Environment
				.getExternalStorageState();

		// All four reflective lookups must succeed for motoExtend to become true. Any failure,
		// such as the class being absent, is swallowed and leaves the plain Environment paths in
		// use.
		try {
			MotoEnvironment = Class
					.forName("android.os.MotoEnvironment");
			motoGetExternalAltStorageDirectory = MotoEnvironment.getMethod(
					"getExternalAltStorageDirectory", new Class[] {});
			motoGetExternalAltStorageState = MotoEnvironment.getMethod(
					"getExternalAltStorageState", new Class[] {});
			motoMEDIA_MOUNTED = MotoEnvironment.getField("MEDIA_MOUNTED");
			motoExtend = true;
		} catch (Exception e) {
		}

		switch (memoryType) {
		case _APPLICATION_MEMORY:
			pathFile = Environment.getDataDirectory();
			memoryStateFlag = cStorageMounted;
			break;
		// With the extension present, the primary external storage is reported as Internal and the
		// alternate storage as External.
		case _INTERNAL_MEMORY:
			if (motoExtend) {
				if (mExternalStorageState
						.equals(Environment.MEDIA_MOUNTED)) {
					pathFile = Environment.getExternalStorageDirectory();
					memoryStateFlag = cStorageMounted;
				} else {
					memoryStateFlag = cStorageNotMounted;
				}
			}
			break;
		case _EXTERNAL_MEMORY:
			if (motoExtend) {
				try {
					// Compares the alternate storage state with the extension's own mounted
					// constant. A reflection failure is logged and leaves NotAvailable with zero
					// sizes.
					motoMediaMounted = (String) motoMEDIA_MOUNTED.get(null);
					String storageState = (String) motoGetExternalAltStorageState
							.invoke(MotoEnvironment, new Object[] {});
					if (storageState.equals(motoMediaMounted)) {
						pathFile = (File) motoGetExternalAltStorageDirectory
								.invoke(MotoEnvironment, new Object[] {});
						memoryStateFlag = cStorageMounted;
					} else {
						memoryStateFlag = cStorageNotMounted;
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			} else {
				if (mExternalStorageState
						.equals(Environment.MEDIA_MOUNTED)) {
					pathFile = Environment.getExternalStorageDirectory();
					memoryStateFlag = cStorageMounted;
				} else {
					memoryStateFlag = cStorageNotMounted;
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid memory type");
		}

		// Sizes are whole megabytes, rounded down, and the block product is computed in long. For
		// example, 25600 available blocks of 4096 bytes give 104857600 bytes, and dividing by
		// 1048576 gives 100.
		if (pathFile != null) {
			StatFs stat = new StatFs(pathFile.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			availableMemory = (availableBlocks * blockSize) / (1024 * 1024);
			totalMemory = (totalBlocks * blockSize) / (1024 * 1024);
		}

		// Sizes are written as strings, not numbers. If a put fails, the partly filled object is
		// still returned after logging.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put(cMemoryType, _MEMORY_LABEL[memoryType]);
			json.put(cStorage, memoryStateFlag);
			json.put(cMemoryTotal, String.valueOf(totalMemory));
			json.put(cMemoryAvailable, String.valueOf(availableMemory));
			json.put(cMemoryUnit, "MB");
		} catch (JSONException je) {
			Log.e(TAG, je.toString());
		}
		return json;
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last value at once
	 * and the battery fields fill without waiting for the next change.
	 */
	private synchronized void addBatteryObserver() {

		mBatteryInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {

				String action = intent.getAction();
				if (action != null) {
					if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						int status = intent
								.getIntExtra(
										BatteryManager.EXTRA_STATUS,
										BatteryManager.BATTERY_STATUS_UNKNOWN);
						setBatteryStatus(status);
						int level = intent.getIntExtra(
								BatteryManager.EXTRA_LEVEL, 0);
						int scale = intent.getIntExtra(
								BatteryManager.EXTRA_SCALE, 100);
						// Scales the raw level to a percentage with integer division. For example,
						// level 45 on scale 50 gives 4500 / 50 = 90; the scale defaults to 100
						// when the extra is absent.
						setBatteryLevel((level * 100) / scale);
						onUpdate();
					}
				}
			}
		};

		// Registered on the application context taken from the handler context attribute, which is
		// the same context destroy unregisters through.
		Context ctx = (Context) getHandlerContext().getAttribute(
				"applicationContext");

		ctx.registerReceiver(mBatteryInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Seeds mExternalMediaStatus from the current storage state, then keeps it in step with media
	 * broadcasts. Both paths store Intent action names, so the field always holds one kind of
	 * value.
	 */
	private synchronized void addExternalMediaObserver() {

		String initialMediaStatus = Environment.getExternalStorageState();
		// Read-only mounting maps to the mounted action. A state matching none of these leaves the
		// previous value, which starts as the unmounted action.
		if (initialMediaStatus.equals(Environment.MEDIA_BAD_REMOVAL)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_BAD_REMOVAL);
		} else if (initialMediaStatus.equals(Environment.MEDIA_MOUNTED)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_MOUNTED);
		} else if (initialMediaStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_MOUNTED);
		} else if (initialMediaStatus.equals(Environment.MEDIA_REMOVED)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_REMOVED);
		} else if (initialMediaStatus.equals(Environment.MEDIA_SHARED)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_SHARED);
		} else if (initialMediaStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_UNMOUNTABLE);
		} else if (initialMediaStatus.equals(Environment.MEDIA_UNMOUNTED)) {
			setExternalMediaStatus(Intent.ACTION_MEDIA_UNMOUNTED);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file URI, and a filter without this scheme would not match
		// them.
		intentFilter.addDataScheme("file");

		mExternalMediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String action = intent.getAction();
				// Stores the action as received, so an eject broadcast leaves ACTION_MEDIA_EJECT,
				// a value the startup mapping never produces.
				setExternalMediaStatus(action);
				onUpdate();
			}
		};

		Context ctx = (Context) getHandlerContext().getAttribute(
				"applicationContext");
		ctx.registerReceiver(mExternalMediaReceiver, intentFilter);
	}

	private synchronized void addPhoneStateObserver() {

		Context ctx = (Context) getHandlerContext().getAttribute(
				"applicationContext");
		if (mPhoneListener == null) {
			throw new IllegalStateException();
		}

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Subscribes to the events the concrete listener asks for, so the signal event added by
		// the subclass is included.
		tm.listen(mPhoneListener, mPhoneListener.getEventFlags());

	}

	/**
	 * Maps a GSM ASU reading to a level from 0 to 5, where asu of 0 or less, or 99, gives 0. For
	 * example, asu 12 is below 18 but at least 10, giving 4, and asu 2 gives 1.
	 */
	private int getGsmSignalStrength(int asu) {
		int level = 0;

		if ((asu > 0) && (asu != 99)) {
			if (asu >= 18) {
				level = 5;
			} else if (asu >= 10) {
				level = 4;
			} else if (asu >= 6) {
				level = 3;
			} else if (asu >= 3) {
				level = 2;
			} else {
				level = 1;
			}
		}

		return level;
	}

	/**
	 * Shared callbacks for service, call, data connection and message-waiting events. Each stores
	 * its value through a synchronized setter of the outer handler, then calls onUpdate so
	 * streaming clients get a new snapshot. Subclasses add their signal event to getEventFlags and
	 * supply the level.
	 */
	private abstract class BasePhoneStateListener extends PhoneStateListener {

		public int getEventFlags() {
			int flags = PhoneStateListener.LISTEN_SERVICE_STATE
					| PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR;
			return flags;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			setCallState(state);
			onUpdate();
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			setDataConnectionState(state);
			onUpdate();
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// Only the numeric state is kept; the rest of the ServiceState is dropped.
			setServiceState(serviceState.getState());
			onUpdate();
		}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {
			setMsgWaiting(mwi);
			onUpdate();
		}

		public abstract int getSignalStrength();
	}

	/**
	 * Used below Eclair: the level is computed from the ASU value once per callback and cached.
	 */
	private class PhoneStateListenerSdk1 extends BasePhoneStateListener {

		/**
		 * Holds -1 until the first callback.
		 */
		private int mSignalStrength = -1;

		@SuppressWarnings("hiding")
		private TelephonyManager mTelephonyManager = null;

		public PhoneStateListenerSdk1() {
			Context ctx = (Context) getHandlerContext().getAttribute(
					"applicationContext");
			mTelephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
		}

		@Override
		public int getEventFlags() {
			return super.getEventFlags()
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
		}

		@Override
		public int getSignalStrength() {
			// With no SIM the level reads 0, whatever value is cached.
			int sigLevel;
			if ((mTelephonyManager != null)
					&& mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				sigLevel = 0;
			} else {
				sigLevel = mSignalStrength;
			}
			return sigLevel;
		}

		/*
		 * Update the signal strength when this changes
		 */
		@Override
		public void onSignalStrengthChanged(int asu) {
			mSignalStrength = getGsmSignalStrength(asu);
			onUpdate();
		}
	};

	/**
	 * Used from Eclair on: keeps the latest SignalStrength object and computes the level only when
	 * asked, choosing a method by phone and network type.
	 */
	private class PhoneStateListenerSdk7 extends BasePhoneStateListener {

		private SignalStrength mSignalStrength = null;

		@SuppressWarnings("hiding")
		private TelephonyManager mTelephonyManager = null;

		public PhoneStateListenerSdk7() {
			Context ctx = (Context) getHandlerContext().getAttribute(
					"applicationContext");
			mTelephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
		}

		@Override
		public int getEventFlags() {
			return super.getEventFlags()
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		}

		@Override
		public int getSignalStrength() {
			// Returns -1 before the first callback, and also on a CDMA phone whose network type is
			// none of the four listed.
			int sigLevel = -1;
			if ((mTelephonyManager != null) && (mSignalStrength != null)) {
				if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					int currentNetwork = mTelephonyManager.getNetworkType();
					switch (currentNetwork) {
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						sigLevel = getCdmaLevel();
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						sigLevel = getEvdoLevel();
						break;
					}
				} else {
					// Non-CDMA phones use the GSM ASU mapping, giving 0 to 5, while the CDMA paths
					// give 0 to 4.
					int asu = mSignalStrength.getGsmSignalStrength();
					sigLevel = getGsmSignalStrength(asu);
				}
			}
			return sigLevel;
		}

		/**
		 * Grades power and Ec/Io separately and returns the lower grade, so the weaker measure
		 * caps the level. For example, -80 dBm gives 3 and an Ec/Io of -120 gives 2, so the result
		 * is 2.
		 */
		private int getCdmaLevel() {
			final int cdmaDbm = mSignalStrength.getCdmaDbm();
			final int cdmaEcio = mSignalStrength.getCdmaEcio();
			int levelDbm;
			int levelEcio;

			if (cdmaDbm >= -75) {
				levelDbm = 4;
			} else if (cdmaDbm >= -85) {
				levelDbm = 3;
			} else if (cdmaDbm >= -95) {
				levelDbm = 2;
			} else if (cdmaDbm >= -100) {
				levelDbm = 1;
			} else {
				levelDbm = 0;
			}

			// Ec/Io are in dB*10
			if (cdmaEcio >= -90) {
				levelEcio = 4;
			} else if (cdmaEcio >= -110) {
				levelEcio = 3;
			} else if (cdmaEcio >= -130) {
				levelEcio = 2;
			} else if (cdmaEcio >= -150) {
				levelEcio = 1;
			} else {
				levelEcio = 0;
			}

			return (levelDbm < levelEcio ? levelDbm : levelEcio);
		}

		/**
		 * Same scheme for EV-DO using power and signal-to-noise ratio. For example, -70 dBm gives
		 * 3 and an SNR of 8 gives 4, so the result is 3.
		 */
		private int getEvdoLevel() {
			int evdoDbm = mSignalStrength.getEvdoDbm();
			int evdoSnr = mSignalStrength.getEvdoSnr();
			int levelEvdoDbm;
			int levelEvdoSnr;

			if (evdoDbm >= -65) {
				levelEvdoDbm = 4;
			} else if (evdoDbm >= -75) {
				levelEvdoDbm = 3;
			} else if (evdoDbm >= -90) {
				levelEvdoDbm = 2;
			} else if (evdoDbm >= -105) {
				levelEvdoDbm = 1;
			} else {
				levelEvdoDbm = 0;
			}

			if (evdoSnr >= 7) {
				levelEvdoSnr = 4;
			} else if (evdoSnr >= 5) {
				levelEvdoSnr = 3;
			} else if (evdoSnr >= 3) {
				levelEvdoSnr = 2;
			} else if (evdoSnr >= 1) {
				levelEvdoSnr = 1;
			} else {
				levelEvdoSnr = 0;
			}

			return (levelEvdoDbm < levelEvdoSnr ? levelEvdoDbm : levelEvdoSnr);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength receivedStrength) {
			// Only caches the reading and does not call onUpdate. A new level reaches clients with
			// the next snapshot sent for another reason or at the interval timeout.
			mSignalStrength = receivedStrength;
		}
	}
}
