/*
 * Reads, deletes and updates rows of the Android call log provider and turns them into
 * CallLogMsgDesc records. A caller first opens a result set with one of the setFilter overloads,
 * which queries the provider, caches the column indexes and builds an optional number filter.
 * getNextMsg then walks that cursor one matching row per call and closes it when the rows run out,
 * while closeCursor ends a walk early. getNumRecords, deleteLogs and setReadStatus run their own
 * queries and leave the open cursor untouched. Column indexes live in a static array shared by
 * every instance.
 */
package com.motorola.android.motophoneportal.servlets.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.messaging.MsgDesc;
import com.motorola.android.motophoneportal.servlets.mobileinbox.MobileInbox;

import java.util.Vector;

public final class CallLogInterface {
	public static final byte CALL_LOG_MESSAGE = 0;

	// All directions
	public static final byte INCOMING_DIR_ID = 0;
	/**
	 * Value 1 is not assigned to any direction.
	 */
	public static final byte OUTGOING_DIR_ID = 2;
	public static final byte MISSED_DIR_ID   = 3;
	public static final byte ALL_DIR_ID      = 4;
	
	/**
	 * Indexed by direction id and passed to dirToType: INCOMING_DIR_ID 0 gives "1",
	 * OUTGOING_DIR_ID 2 gives "2", and MISSED_DIR_ID 3 gives "3", matching the Calls.TYPE values.
	 * Slot 1 holds an empty string.
	 */
	private static final String[] cMsgTypes = { "1", "", "2", "3" };
	private static final String cMyName = "Voicemail";

	/**
	 * The order matters, because getNextMsg reads sColIndexes by position: 0 is the number, 1 the
	 * id, 2 the type, 3 the date, 4 the duration and 5 the new flag.
	 */
	private static final String[] cLogProjection = 
		{ android.provider.CallLog.Calls.NUMBER, 
		  android.provider.CallLog.Calls._ID,
		  android.provider.CallLog.Calls.TYPE,
		  android.provider.CallLog.Calls.DATE,
		  android.provider.CallLog.Calls.DURATION,
		  android.provider.CallLog.Calls.NEW
		};
	/**
	 * deleteLogs relies on this order, with index 0 for the number and index 1 for the id.
	 */
	private static final String[] cBriefLogProjection = 
		{ android.provider.CallLog.Calls.NUMBER, 
		  android.provider.CallLog.Calls._ID };
	/**
	 * Only a row count is needed, so only the id is fetched.
	 */
	private static final String[] cMinLogProjection = {
		android.provider.CallLog.Calls._ID }; 
	/**
	 * Filled once, from the first non-empty cursor, under the class lock. It is valid for every
	 * instance because cLogProjection never changes.
	 */
	private static int[] sColIndexes = null;
	
	private ContentResolver mCtResolver = null;
	private Cursor mCursor = null;
	private boolean mHasNextRow = false;
	/**
	 * Null means no number filtering. setFilter sets it, and it is cleared when the cursor is
	 * exhausted.
	 */
	private Vector<String> mAddressList = null;

	/**
	 * Call log message descriptor: MsgDesc plus the call's duration, which starts at 0.
	 */
	public class CallLogMsgDesc extends MsgDesc {
		public int mDuration = 0;
	}
	
	public CallLogInterface(Object appContext) throws IllegalArgumentException {
		mCtResolver = ((Context)appContext).getContentResolver();
	}
	
	/**
	 * Combines an _ID condition built from entryPos with a TYPE condition that dirToType derives
	 * from caller_number.
	 */
	public static String getFilter(String caller_number, String entryPos) throws IllegalArgumentException {
		String result = MessageUtils.constructFilter(null, android.provider.CallLog.Calls._ID, entryPos);
		String type_filter = MessageUtils.dirToType(caller_number, cMsgTypes, ALL_DIR_ID);
		return MessageUtils.constructFilter(result, android.provider.CallLog.Calls.TYPE, type_filter);
	}
	
	/* Sets the filter and position of the element to be used */
	/* returns number of elements in the filter */
	public int setFilter(String filter, String callerNumber, boolean iDescOrder) {
		// When iDescOrder is false, the sort order is null and rows come back in the provider's
		// own order.
		return setFilter(filter, callerNumber, 
				iDescOrder ? android.provider.CallLog.Calls.DEFAULT_SORT_ORDER : null);
	}

	public int setFilter(String filter, String callerNumber, int offset, int limit) {
		// The query call has no limit argument, so offset and limit are appended to the sort order
		// string.
		String sort_order = MessageUtils.addOffsetLimitString(
				android.provider.CallLog.Calls.DEFAULT_SORT_ORDER, offset, limit);
		return setFilter(filter, callerNumber, sort_order);
	}
	
	/**
	 * Returns 0 when the provider returns a null cursor.
	 */
	public int getNumRecords(String filter) {
		int result = 0;
		Cursor cursor = mCtResolver.query(android.provider.CallLog.Calls.CONTENT_URI,
				cMinLogProjection, filter, null, null);

		if (null != cursor) {
			try {
				result = cursor.getCount();
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/* Fills msgDesc with the next entry that matches the address filter */
	public boolean getNextMsg(CallLogMsgDesc msgDesc) {
		boolean iHasData = false;

		// Requires a prior setFilter that found rows. Otherwise, or after the rows run out, this
		// returns false.
		if ((null != msgDesc) && (null != mCursor) && mHasNextRow) {
			do {
				boolean iIsOK = true;
				String address = mCursor.getString(sColIndexes[0]);
				// A null number becomes "", so the normalization and the name lookup always
				// receive a string.
				final String fullAddr = (null == address) ? "" : address;

				// if number doesn't match we jump to the next element
				if (null != mAddressList) {
					// Rows whose normalized number is not in the list are skipped, and the loop
					// moves on until a row matches or the cursor ends.
					iIsOK = mAddressList.contains(MessageUtils
							.getInstance().getNormalizedNumber(fullAddr));
					if (!iIsOK)
						mHasNextRow = mCursor.moveToNext();
				}

				if (iIsOK) {
					iHasData = true;
					// colIdx walks indexes 1 through 5 in cLogProjection order.
					int colIdx = 1;

					msgDesc.mMsgType = CALL_LOG_MESSAGE;
					msgDesc.mAddress = fullAddr;
					msgDesc.mMsgId = mCursor.getInt(sColIndexes[colIdx++]);
					// getDirection maps the provider's type to one of this class's direction ids.
					msgDesc.mDirId = getDirection(mCursor.getInt(sColIndexes[colIdx++]));
					msgDesc.mTimeStamp = mCursor.getString(sColIndexes[colIdx++]);
					msgDesc.mDuration = mCursor.getInt(sColIndexes[colIdx++]);
					// The NEW column is copied as is, so it holds the 1 or 0 that setReadStatus
					// writes.
					msgDesc.mReadState = (byte)mCursor.getInt(sColIndexes[colIdx++]);

					String[] name_phone_types =
						MessageUtils.getInstance().getNameAndPhoneType(fullAddr, cMyName);

					msgDesc.mName = name_phone_types[0];
					msgDesc.mPhoneType = name_phone_types[1];

					// Advancing after a match makes the next call start at the following row.
					mHasNextRow = mCursor.moveToNext();
				}
			} while (!iHasData && mHasNextRow);

			// Once the rows run out, the cursor and the number filter are dropped, so later calls
			// return false until setFilter runs again.
			if (!mHasNextRow) {
				mCursor.close();
				mCursor = null;
				mAddressList = null;
			}
		}

		return iHasData;
	}

	//deletes records matching the filter specs
	public int deleteLogs(String caller_number, String caller_name, String entryPos) {
		String filter = getFilter(caller_number, entryPos);
		int result = 0;

		// Without a name, rows are counted first. The bulk delete and the change notifications
		// happen only when at least one row matches.
		if (null == caller_name) {
			Cursor cursor = mCtResolver.query(android.provider.CallLog.Calls.CONTENT_URI, 
					cBriefLogProjection, filter, null, null);

			if (cursor != null) {
				try {
					result = cursor.getCount();
				} finally {
					cursor.close();
				}
			}

			if (result > 0) {
				mCtResolver.delete(android.provider.CallLog.Calls.CONTENT_URI, filter, null);
				CallLog.setChangedStatus();
				MobileInbox.setChangedStatus();
				MessageUtils.getInstance().postNextUpdateDelay(false);
			}
		} else {
			// With a name, every row matching the filter is checked, and each matching row is
			// deleted on its own by _ID.
			Cursor cursor = mCtResolver.query(android.provider.CallLog.Calls.CONTENT_URI, 
					cBriefLogProjection, filter, null, null);

			try {
				boolean hasData = false;

				if (null != cursor)
					hasData = cursor.moveToFirst();

				if (hasData) {
					int[] indexes = new int[cBriefLogProjection.length];
					for (int i = 0; i < indexes.length; i++)
						indexes[i] = cursor.getColumnIndex(cBriefLogProjection[i]);

					Vector<String> addressList = MessageUtils.getInstance()
						.getAddressFilter(caller_name);
					do {
						String number = cursor.getString(indexes[0]);

						if (number != null) {
							// A stored number such as "555;556" is split into two parts, and the
							// row matches if either part's normalized form is in the name's
							// address list.
							String[] splitNumber = number.split("[;]");

							for (int index = 0; index < splitNumber.length; index++) {
								String n_number = MessageUtils.getInstance()
									.getNormalizedNumber(splitNumber[index]);

								if (addressList.contains(n_number)) {
									String id = cursor.getString(indexes[1]);
									// Reusing filter is harmless because the cursor was already
									// built from the original filter.
									filter = MessageUtils
										.constructFilter(null, android.provider.CallLog.Calls._ID, id);
									mCtResolver.delete(android.provider.CallLog.Calls.CONTENT_URI, 
											filter, null);
									result++;
									// The break stops a row with several matching parts from being
									// deleted or counted twice.
									break;
								}
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (null != cursor)
					cursor.close();
			}
		}

		return result;
	}

	public int setReadStatus(String entryPos, boolean readStatus) {
		String filter = MessageUtils.constructFilter(null, android.provider.CallLog.Calls._ID, entryPos);
		ContentValues values = new ContentValues();
		// Writes 1 to NEW when readStatus is true and 0 otherwise, and returns the number of rows
		// updated.
		values.put(android.provider.CallLog.Calls.NEW, readStatus ? 1 : 0);

		return mCtResolver.update(android.provider.CallLog.Calls.CONTENT_URI, 
				values, filter, null);
	}

	/**
	 * Lets a caller abandon a walk early. Because getNextMsg checks mCursor first, it then returns
	 * false.
	 */
	public void closeCursor() {
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}
	}

	private byte getDirection(int type) {
		byte result;

		switch (type) {
			case android.provider.CallLog.Calls.INCOMING_TYPE:
				result = INCOMING_DIR_ID;
				break;
			case android.provider.CallLog.Calls.OUTGOING_TYPE:
				result = OUTGOING_DIR_ID;
				break;
			// Every type other than incoming or outgoing maps to MISSED_DIR_ID.
			default:
				result = MISSED_DIR_ID;
				break;
		}

		return result;
	}

	/* Sets the filter and position of the element to be used */
	/* returns number of elements in the filter */
	private int setFilter(String filter, String callerNumber, String sort_order) {
		int result = 0;
		// Any previous cursor is closed before it is replaced.
		if (null != mCursor)
			mCursor.close();
		mCursor = mCtResolver.query(android.provider.CallLog.Calls.CONTENT_URI, 
				cLogProjection, filter, null, sort_order);

		// Reset before the query result is inspected, so an empty or failed query leaves no stale
		// row flag.
		mHasNextRow = false;
		try {
			if (null != mCursor) {
				mHasNextRow = mCursor.moveToFirst();
				// The result is the row count of the query, after any offset and limit in the sort
				// order.
				result = mCursor.getCount();
			}

			// if there is no data in the cursor, we close it and return.
			if (mHasNextRow) {
				// cache the column index.
				synchronized (CallLogInterface.class) {
					// Checked again under the lock, so the indexes are computed only once even
					// when several instances race.
					if (null == sColIndexes) {
						int[] indexes = new int[cLogProjection.length];
						for (int i = 0; i < cLogProjection.length; i++) {
							indexes[i] = mCursor.getColumnIndex(cLogProjection[i]);
						}

						sColIndexes = indexes;
					}
				}

				// create a filter to get only the required address
				mAddressList = MessageUtils.getInstance().getAddressFilter(callerNumber);
			} else {
				if (null != mCursor) {
					mCursor.close();
					mCursor = null;
				}
			}

		} catch (RuntimeException e) {
			if (null != mCursor) {
				mCursor.close();
				mCursor = null;
			}
		}
		
		return result;
	}
}
