/*
 * Reads, changes and sends SMS messages for the messaging pages. Listing takes two steps.
 * setFilter queries the sms provider and keeps the cursor and an address list in the instance.
 * getNextMsg then fills one SmsMsgDesc per call, skips rows whose normalized number is not in the
 * list, and closes the cursor after the last row. The delete, read-state, save, update and send
 * methods change rows directly and then call changed(), which marks the Sms and MobileInbox data
 * as changed and posts an update through MessageUtils. A new setFilter closes the previous cursor,
 * so an instance runs one listing at a time.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.motorola.android.motophoneportal.servlets.mobileinbox.MobileInbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Reads and changes the phone's SMS store (the sms provider) and sends messages through
 * SmsManager. Directory ids: 0 inbox, 1 outbox, 2 sent, 3 drafts, 4 all.
 */
public final class SmsInterface {
	public static final byte SMS_MESSAGE = 1;

	private static final byte ALL_DIR_ID = 4;

	// Message types of each directory id: inbox, outbox (with failed and queued), sent, draft
	private static final String[] cMsgTypes = { "1", "4,5,6", "2", "3" };
	private static final String cSentType = "2";
	private static final String cFailedType = "5";
	private static final String cMyName = "Me";
	private static final String cSentAction = "com.motorola.android.motophoneportal.SMS_SENT";

	/**
	 * The order matters: sColIndexes and getNextMsg read address, id, type, date, read and body by
	 * their position in this array.
	 */
	private static final String[] cMsgProjection =
		{ Telephony.Sms.ADDRESS,
		  Telephony.Sms._ID,
		  Telephony.Sms.TYPE,
		  Telephony.Sms.DATE,
		  Telephony.Sms.READ,
		  Telephony.Sms.BODY
		};
	/**
	 * deleteMessages and sendMessage read these columns by position: 0 is the address, 1 the id
	 * and 2 the body.
	 */
	private static final String[] cBriefMsgProjection =
		{ Telephony.Sms.ADDRESS,
		  Telephony.Sms._ID,
		  Telephony.Sms.BODY };
	private static final String[] cMinMsgProjection = {
		Telephony.Sms._ID };
	/**
	 * Column indexes for cMsgProjection, shared by all instances and filled once by setFilter
	 * under the class lock.
	 */
	private static int[] sColIndexes = null;

	private Context mContext = null;
	private ContentResolver mCtResolver = null;
	private Cursor mCursor = null;
	private boolean mHasNextRow = false;
	private Vector<String> mAddressList = null;

	/**
	 * SMS message descriptor: MsgDesc plus the message text.
	 */
	public class SmsMsgDesc extends MsgDesc {
		public String mTextBody = null;
	}

	public SmsInterface(Object appContext) throws IllegalArgumentException {
		// The argument must be a Context, or the cast throws ClassCastException.
		mContext = (Context)appContext;
		mCtResolver = mContext.getContentResolver();
	}

	public static String getFilter(String dirId, String msgId) throws IllegalArgumentException {
		String result = MessageUtils.constructFilter(null, Telephony.Sms._ID, msgId);
		// The directory id is mapped through cMsgTypes, with ALL_DIR_ID passed as the id that
		// stands for all directories.
		String type_filter = MessageUtils.dirToType(dirId, cMsgTypes, ALL_DIR_ID);
		return MessageUtils.constructFilter(result, Telephony.Sms.TYPE, type_filter);
	}

	/* Sets the filter and position of the element to be used */
	/* returns number of elements in the filter */
	public int setFilter(String filter, String address, boolean iDescOrder) {
		// true sorts by the provider's default order; false passes null and leaves the order to
		// the query.
		return setFilter(filter, address,
				iDescOrder ? Telephony.Sms.DEFAULT_SORT_ORDER : null);
	}

	public int setFilter(String filter, String address, int offset, int limit) {
		String sort_order = MessageUtils.addOffsetLimitString(
				Telephony.Sms.DEFAULT_SORT_ORDER, offset, limit);
		return setFilter(filter, address, sort_order);
	}

	public int getNumRecords(String filter) {
		int result = 0;
		// Only the id column is fetched, because just the row count is used.
		Cursor cursor = mCtResolver.query(Telephony.Sms.CONTENT_URI,
				cMinMsgProjection, filter, null, null);

		if (null != cursor) {
			try {
				result = cursor.getCount();
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/* Fills msgDesc with the next message that matches the address filter */
	public boolean getNextMsg(SmsMsgDesc msgDesc) {
		boolean iHasData = false;

		// Returns false until setFilter has found rows, and again once the last row has been read.
		if ((null != msgDesc) && (null != mCursor) && mHasNextRow) {
			do {
				boolean iIsOK = true;
				String address = mCursor.getString(sColIndexes[0]);
				final String fullAddr = (null == address) ? "" : address;

				// if number doesn't match we jump to the next element
				if (null != mAddressList) {
					// With an address list, only rows whose normalized number is in it are taken,
					// and the loop moves past the others; without a list, every row is taken.
					iIsOK = mAddressList.contains(MessageUtils
							.getInstance().getNormalizedNumber(fullAddr));
					if (!iIsOK)
						mHasNextRow = mCursor.moveToNext();
				}

				if (iIsOK) {
					iHasData = true;
					// Starts at 1 because index 0, the address, was read above; each read moves
					// colIdx one column along in cMsgProjection order.
					int colIdx = 1;

					msgDesc.mMsgType = SMS_MESSAGE;
					msgDesc.mAddress = fullAddr;
					msgDesc.mMsgId = mCursor.getInt(sColIndexes[colIdx++]);
					// getDirection maps the provider's type string back to a directory id.
					msgDesc.mDirId = getDirection(mCursor.getString(sColIndexes[colIdx++]));
					msgDesc.mTimeStamp = mCursor.getString(sColIndexes[colIdx++]);
					msgDesc.mReadState = (byte)mCursor.getInt(sColIndexes[colIdx++]);
					msgDesc.mTextBody = mCursor.getString(sColIndexes[colIdx++]);

					String[] name_phone_types =
						MessageUtils.getInstance().getNameAndPhoneType(fullAddr, cMyName);

					msgDesc.mName = name_phone_types[0];
					msgDesc.mPhoneType = name_phone_types[1];

					// The cursor moves on only after the row is copied, so the next call starts at
					// the following row.
					mHasNextRow = mCursor.moveToNext();
				}
			} while (!iHasData && mHasNextRow);

			// After the last row the cursor and the address list are dropped, and setFilter must
			// run again before more rows can be read.
			if (!mHasNextRow) {
				mCursor.close();
				mCursor = null;
				mAddressList = null;
			}
		}

		return iHasData;
	}

	//deletes messages matching the filter specs
	public int deleteMessages(String dirId, String address, String msgId) {
		String filter = getFilter(dirId, msgId);
		int result = 0;
		Cursor cursor = mCtResolver.query(Telephony.Sms.CONTENT_URI,
				cBriefMsgProjection, filter, null, null);

		// Without an address, the matching rows are counted and then removed with one delete on
		// the same filter. With an address, each row is checked against the address list and
		// deleted by its id.
		if (null == address) {
			if (cursor != null) {
				try {
					result = cursor.getCount();
				} finally {
					cursor.close();
				}
			}

			// The delete call is skipped when nothing matched.
			if (result > 0)
				mCtResolver.delete(Telephony.Sms.CONTENT_URI, filter, null);
		} else {
			try {
				boolean hasData = false;

				if (null != cursor)
					hasData = cursor.moveToFirst();

				if (hasData) {
					Vector<String> addressList = MessageUtils.getInstance()
						.getAddressFilter(address);
					do {
						String number = cursor.getString(0);

						// Rows without an address never match.
						if (number != null && addressList.contains(
								MessageUtils.getInstance().getNormalizedNumber(number))) {
							filter = MessageUtils.constructFilter(null, Telephony.Sms._ID,
									cursor.getString(1));
							mCtResolver.delete(Telephony.Sms.CONTENT_URI, filter, null);
							result++;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (null != cursor)
					cursor.close();
			}
		}

		// Only an actual deletion marks the data as changed.
		if (result > 0)
			changed();

		return result;
	}

	public int setReadStatus(String msgId, boolean readStatus) {
		String filter = MessageUtils.constructFilter(null, Telephony.Sms._ID, msgId);
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.READ, readStatus ? 1 : 0);

		// The number of rows updated, which is 0 when the id matched nothing.
		int result = mCtResolver.update(Telephony.Sms.CONTENT_URI, values, filter, null);
		if (result > 0)
			changed();

		return result;
	}

	/* Saves a new message in the given directory; returns its byte count, or -1 */
	public int saveMessage(byte dirId, String address, String body) {
		// Only inbox, outbox, sent and drafts (0 to 3) can take a new message; 4, which stands for
		// all directories, gives -1.
		if (dirId >= cMsgTypes.length)
			return -1;
		// The first type of the directory is stored, so outbox "4,5,6" gives "4"; a null uri from
		// insert means failure.
		if (null == save(cMsgTypes[dirId].split(",")[0], address, body))
			return -1;

		changed();
		// Returns the UTF-8 byte count of the text; for example, "héllo" gives 6.
		return byteCount(body);
	}

	/* Replaces the address and text given of the stored messages; returns the byte count, or -1 */
	public int updateMessage(String msgId, String address, String body) {
		String filter = MessageUtils.constructFilter(null, Telephony.Sms._ID, msgId);
		ContentValues values = new ContentValues();
		if (null != address)
			values.put(Telephony.Sms.ADDRESS, address);
		if (null != body)
			values.put(Telephony.Sms.BODY, body);
		// The date is always reset to now, even when neither address nor body is given.
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());

		// Returns -1 when no row has that id.
		if (mCtResolver.update(Telephony.Sms.CONTENT_URI, values, filter, null) <= 0)
			return -1;

		changed();
		// Returns 0 when only the address changed, because byteCount(null) is 0.
		return byteCount(body);
	}

	/* Sends the text to each address, each saved in the sent box; returns the byte count, or -1 */
	public int sendMessage(String address, String body) {
		if (null == body)
			return -1;

		// Each number gets its own stored sent row and its own send. A failed insert returns -1 at
		// once.
		String[] numbers = address.split(MessageUtils.cItemSeparatorPattern);
		for (int i = 0; i < numbers.length; i++) {
			Uri uri = save(cSentType, numbers[i], body);
			if (null == uri)
				return -1;
			send(uri, numbers[i], body);
		}

		changed();
		return byteCount(body);
	}

	/* Sends the stored messages and moves them to the sent box; returns the byte count, or -1 */
	public int sendMessage(String msgId) {
		// The result stays -1 until a message is sent, then the byte counts add up: two messages
		// of 3 and 5 bytes take it from -1 to 3 to 8.
		int result = -1;
		Cursor cursor = mCtResolver.query(Telephony.Sms.CONTENT_URI, cBriefMsgProjection,
				getFilter(null, msgId), null, null);

		if (null != cursor) {
			try {
				while (cursor.moveToNext()) {
					String address = cursor.getString(0);
					String body = cursor.getString(2);
					// Rows missing an address or a text are left as they are.
					if (null == address || null == body)
						continue;

					Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,
							cursor.getLong(1));
					ContentValues values = new ContentValues();
					values.put(Telephony.Sms.TYPE, cSentType);
					values.put(Telephony.Sms.DATE, System.currentTimeMillis());
					// The row is moved to the sent box and given a new date before it goes out.
					mCtResolver.update(uri, values, null, null);

					// A stored address may list several numbers; each one gets the same text and
					// the same row uri.
					String[] numbers = address.split(MessageUtils.cItemSeparatorPattern);
					for (int i = 0; i < numbers.length; i++)
						send(uri, numbers[i], body);
					result = Math.max(result, 0) + byteCount(body);
				}
			} finally {
				cursor.close();
			}
		}

		if (result > 0)
			changed();

		return result;
	}

	private Uri save(String type, String address, String body) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());
		// Messages stored by this class are marked as read.
		values.put(Telephony.Sms.READ, 1);

		return mCtResolver.insert(Telephony.Sms.CONTENT_URI, values);
	}

	/* Sends the text in parts; a failed part marks the stored message as failed */
	private void send(Uri uri, String number, String body) {
		SmsManager manager = SmsManager.getDefault();
		// The text is split into parts that each fit in one SMS.
		ArrayList<String> parts = manager.divideMessage(body);
		// The row uri is appended to the action, so each message has its own action and its own
		// receiver.
		String action = cSentAction + uri;
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

		for (int i = 0; i < parts.size(); i++)
			sentIntents.add(PendingIntent.getBroadcast(mContext, i, new Intent(action), 0));

		// A new receiver is registered for each send, for this message's action only; it is given
		// the row uri, the number of parts, the type column and the failed type value.
		mContext.registerReceiver(new MsgBroadcastReceiver(uri, parts.size(),
				Telephony.Sms.TYPE, cFailedType), new IntentFilter(action));
		// No delivery reports are requested.
		manager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
	}

	private static int byteCount(String body) {
		return (null == body) ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
	}

	private static void changed() {
		Sms.setChangedStatus();
		MobileInbox.setChangedStatus();
		MessageUtils.getInstance().postNextUpdateDelay(false);
	}

	private byte getDirection(String type) {
		for (byte dir = 0; dir < cMsgTypes.length; dir++) {
			// This is an exact match on the whole string, so "1", "2" and "3" map to 0, 2 and 3,
			// while "4", "5" and "6" never equal "4,5,6" and fall through.
			if (cMsgTypes[dir].equals(type))
				return dir;
		}

		// outbox, failed and queued
		return 1;
	}

	/* Sets the filter and position of the element to be used */
	/* returns number of elements in the filter */
	private int setFilter(String filter, String address, String sort_order) {
		int result = 0;
		// A new filter closes the previous cursor, which ends any listing still in progress.
		if (null != mCursor)
			mCursor.close();
		mCursor = mCtResolver.query(Telephony.Sms.CONTENT_URI,
				cMsgProjection, filter, null, sort_order);

		mHasNextRow = false;
		try {
			if (null != mCursor) {
				mHasNextRow = mCursor.moveToFirst();
				// This counts every matching row, before getNextMsg applies any address filtering.
				result = mCursor.getCount();
			}

			// if there is no data in the cursor, we close it and return.
			if (mHasNextRow) {
				// cache the column index.
				synchronized (SmsInterface.class) {
					// The indexes are taken once from the first non-empty cursor and published in
					// a single assignment.
					if (null == sColIndexes) {
						int[] indexes = new int[cMsgProjection.length];
						for (int i = 0; i < cMsgProjection.length; i++) {
							indexes[i] = mCursor.getColumnIndex(cMsgProjection[i]);
						}

						sColIndexes = indexes;
					}
				}

				// create a filter to get only the required address
				mAddressList = MessageUtils.getInstance().getAddressFilter(address);
			} else {
				if (null != mCursor) {
					// An empty result is closed at once, leaving getNextMsg with nothing to read.
					mCursor.close();
					mCursor = null;
				}
			}

		} catch (RuntimeException e) {
			// A failing query or read closes the cursor; a count already taken is still returned.
			if (null != mCursor) {
				mCursor.close();
				mCursor = null;
			}
		}

		return result;
	}
}
