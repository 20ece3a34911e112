/*
 * Builds a combined inbox of SMS messages and call-log entries, sorted newest first and served as
 * JSON in blocks of sBlockSize records. Requests go through MessageBase, which uses the tables
 * here to parse the parameters a (address), d (direction ids) and blk (block) and then calls
 * handleCmd for list (command 0) or delete (command 1). Listing one direction with no address is
 * served from gzip cache files under mCacheDir. Any other listing streams straight from freshly
 * filtered SMS and call-log interfaces. The static sChanged flag and sLock are shared by every
 * instance, so one change notification invalidates the cache for all of them.
 */
package com.motorola.android.motophoneportal.servlets.mobileinbox;

import com.motorola.android.motophoneportal.servlets.calllog.CallLog;
import com.motorola.android.motophoneportal.servlets.calllog.CallLogInterface;
import com.motorola.android.motophoneportal.servlets.messaging.MessageBase;
import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.messaging.MsgDesc;
import com.motorola.android.motophoneportal.servlets.messaging.Sms;
import com.motorola.android.motophoneportal.servlets.messaging.SmsInterface;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

public final class MobileInbox extends MessageBase {
	
	/**
	 * Holds the parsed request values. mBlockId 0 means all records in one response, and a null
	 * field means that filter is not applied.
	 */
	public final class MIParameter {
		public String mAddress  = null;
		public String mDirId  = null;
		public int mBlockId = 0;
	}

	private static final String cTag = "MobileInbox";
	private static final String cLoadMobileInboxResp = "LoadMobileInboxResp";
	private static final String cDeleteMobileInboxResp = "DeleteMobileInboxResp";
	private static final String[] cParamList = {"a", "d", "blk"};
	/**
	 * All zero: neither command has a required parameter.
	 */
	private static final byte[] cRequiredParams = new byte[2];
	/**
	 * Bit i allows parameter i: list (0x7) accepts a, d and blk, and delete (0x3) accepts only a
	 * and d.
	 */
	private static final byte[] cOptionalParams = {0x7, 0x3};
	private static final Hashtable<String, Byte> cParamMap = new Hashtable<String, Byte>(cParamList.length*2);
	
	/**
	 * Indexed by direction id 0..2 and joined by getSubDirs into the SMS and call-log filter
	 * strings; index 1 is empty in both.
	 */
	private static final String[] cSmsDirs = {"0", "", "1,2"};
	private static final String[] cCallLogDirs = {"0,3", "", "2"};
	/**
	 * Accepts one or more of the ids 0, 2 and 4 separated by ',' or ';', for example "0,2" or "4".
	 */
	protected static final Pattern cDirIdPattern = Pattern.compile("([024])([,;][024])*");
	
	private static final byte MESSAGE_ADDRESS_FLAG = 1 << 0;
	private static final byte MESSAGE_DIRECTORY_FLAG = 1 << 1;
	private static final byte MESSAGE_BLOCK_FLAG = 1 << 2;
	
	private static final int LIST_DIR_CMD = 0;
	
	/**
	 * Direction 4 means no direction filter, and it also names the cache file for the whole inbox.
	 */
	private static final byte ALL_DIR_ID = 4;
	private static final byte DIR_ID_MAX = 2;
	
	private static final short CODE_ID_MOBILE_INBOX_FAIL_TO_LOAD_ERR = -701;
	private static final String cDescFailToLoadError = "Fail to load mobile inbox message list, out of bound";
	
	private static final short CODE_ID_MOBILE_INBOX_FAIL_TO_DELETE_ERR = -702;
	private static final String cDescFailToDeleteError = "Fail to delete mobile inbox message";
	
	/**
	 * Indexed by command id, so list uses method 0 and delete uses method 1.
	 */
	private static final byte[] cMethods = {0, 1};
	static {
		for(byte i=0; i<cParamList.length; ++i)
			cParamMap.put(cParamList[i], new Byte(i));
	}
	
	private TimeComparator mTimeComparator = null;
	private Object mContext = null;
	
	/**
	 * Starts true so the first list or last-modified call rebuilds the cache. It is read without
	 * sLock in createListResp and getLastModified, and cleared only while sLock is held.
	 */
	private static boolean sChanged = true;
	private static ReentrantLock sLock = new ReentrantLock();
	private static int sBlockSize = 20;
	
	private static Cache<SmsInterface> sSmsIntPool = null;
	private static Cache<CallLogInterface> sCLIntPool = null; 
	
	public MobileInbox(Object context) {
		mContext = context;
		// Each instance gets its own cache directory from MessageUtils, but the stale flag and
		// lock that protect it are static.
		mCacheDir = MessageUtils.getInstance().makeCacheDir(cTag);
		mTimeComparator = new TimeComparator();
	}
	
	public static void setChangedStatus() {
		sChanged = true;
	}
	
	@Override
	public void createListResp() {
		
		// Rebuilds only the all-directions file for block 1; other blocks are written on demand by
		// handleLoadMsgListCmd.
		if (sChanged) {
			try {
				sLock.lock();
				if (mCacheDir.exists())
					clearCache();
				sChanged = false;
				createCache(ALL_DIR_ID, 1);
			}  catch(Exception e) {
				Log.e(cTag, "Fail to create cache");
			} finally {
				sLock.unlock();
			}
		}
	}
	
	public long getLastModified(HttpServletRequest req) {
		// -1 while the data is stale, so the response is not treated as unchanged and the request
		// is handled in full.
		if (sChanged)
			return -1;
		
		long lastModified = -1;
		MIParameter param = new MIParameter();
		int cmdIndex = -1;
		try {
			// The final false parses the request without sending anything, only to learn the
			// command and fill param.
			cmdIndex = handleRequest(req, null, (byte) 0, param, false);
		} catch(Exception ex) {}
		
		// Only listings that would be served from a cache file have a modification time; address
		// and multi-direction listings return -1.
		if (cmdIndex == LIST_DIR_CMD && param.mAddress == null) {
			
			int dirId = ALL_DIR_ID;
			int numDir = 1;
			if (param.mDirId != null) {
				String[] ids = param.mDirId.split("[,;]");
				numDir = ids.length;
				// Only the first id is read here, which is enough because numDir must be 1 below;
				// for example "2" gives dirId 2.
				dirId = ids[0].charAt(0) - '0';
			}
			
			if (numDir == 1) {
				// The same name that createCache uses, so the time is that of the cached block the
				// list command would send.
				File cacheFile = new File(mCacheDir, MessageUtils.getUniqueFileName(dirId, param.mBlockId));
				try {
					sLock.lock();
					if (cacheFile.exists())
						lastModified = cacheFile.lastModified();
				} finally {
					sLock.unlock();
				}
			}
		}
		
		return lastModified;
	}
	
	@Override
	protected byte getMethod(final int cmdType) {
		return cMethods[cmdType];
	}
	
	@Override
	protected int getNumCmd() {
		return cMethods.length;
	}
	
	@Override
	protected int getNumParam() {
		return cParamList.length;
	}
	
	@Override
	protected byte getOptParamsMap(final int cmdId) {
		return cOptionalParams[cmdId];
	}
	
	@Override
	protected String getParamName(final byte paramId) {
		return cParamList[paramId];
	}
	
	@Override
	protected byte getReqParamsMap(int cmdId) {
		return cRequiredParams[cmdId];
	}
	
	@Override
	protected Byte getParamId(final String paramName) {
		return cParamMap.get(paramName);
	}
	
	@Override
	protected void getParamValue(final byte paramId, final String paramName, final String[] values, final Object parameter) {
		MIParameter mi_param = (MIParameter) parameter;
		
		switch (paramId) {
		case 0x00:
			// Only the first value of a repeated parameter is checked and used; a value that fails
			// is reported through addInvalidParamToList and the field keeps its default.
			parseAddressParam(paramName, values, mi_param);
			break;
		case 0x01:
			parseDirectionParam(paramName, values, mi_param);
			break;
		case 0x02:
			parseBlockIdParam(paramName, values, mi_param);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void handleCmd(final int cmdId, final Object parameter) throws IllegalArgumentException, IOException {
		MIParameter mi_param = (MIParameter) parameter;
		
		switch (cmdId) {
		case LIST_DIR_CMD:
			handleLoadMsgListCmd(mi_param);
			break;
		case 1:
			handleDeleteMsgCmd(mi_param);
			break;
		default:
			break;
		}
	}
	
	private void parseAddressParam(final String param_name, final String[] values, final MIParameter mi_param) {
		if (!cAddressPattern.matcher(values[0]).matches()) {
			addInvalidParamToList(param_name, values);
			return;
		}
		mi_param.mAddress = values[0];
	}
	
	private void parseDirectionParam(final String param_name, final String[] values, final MIParameter mi_param) {
		if (!cDirIdPattern.matcher(values[0]).matches()) {
			addInvalidParamToList(param_name, values);
			return;
		}
		mi_param.mDirId = values[0];
	}
	
	private void parseBlockIdParam(final String param_name, final String[] values, final MIParameter mi_param) {
		int blockId = 0;
		try {
			blockId = Integer.parseInt(values[0]);
			// Negative numbers go through the same invalid-parameter path as text that does not
			// parse.
			if (blockId < 0) throw new NumberFormatException();
		} catch(NumberFormatException e) {
			addInvalidParamToList(param_name, values);
			return;
		}
		
		mi_param.mBlockId = blockId;
	}
	
	private void handleLoadMsgListCmd(final MIParameter mi_param) throws IllegalArgumentException, IOException {
		
		// Flags the name table as changed before any records are read, so names in this listing
		// are looked up again.
		MessageUtils.getInstance().setNameTableChanged();
		if (mi_param.mAddress == null) {
			
			int dirId = ALL_DIR_ID;
			int numDir = 1;
			if (mi_param.mDirId != null) {
				String[] ids = mi_param.mDirId.split("[,;]");
				numDir = ids.length;
				dirId = ids[0].charAt(0) - '0';
			}
			
			if (numDir == 1 && dirId <= ALL_DIR_ID) {
				// A single direction is served from the gzip cache file
				try {
					sLock.lock();
					// The stale flag is checked again under the lock, because another request may
					// have rebuilt the cache after this one saw it set.
					if (sChanged) {
						clearCache();
						sChanged = false;
					}
					
					File cacheFile = new File(mCacheDir, MessageUtils.getUniqueFileName(dirId, mi_param.mBlockId));
					// createCache returns false only when the block is past the last one, which is
					// reported as a load error.
					if (!cacheFile.exists() && !createCache(dirId, mi_param.mBlockId)) {
						RespUtils.createSendError(mResponse, CODE_ID_MOBILE_INBOX_FAIL_TO_LOAD_ERR, cDescFailToLoadError, null);
						return;
					}
					
					FileInputStream fis = new FileInputStream(cacheFile);
					try {
						GZIPInputStream gis = new GZIPInputStream(fis);
						long lastModified = cacheFile.lastModified();
						RespUtils.createSendResp(mResponse, gis, new Date(lastModified), null, 0);
						
						gis.close();
					} finally {
						fis.close();
					}
				} finally {
					sLock.unlock();
				}
				return;
			}
		}
		
		// Address or multi-direction listings are not cached: both interfaces are filtered from
		// the request and written straight to the response.
		String smsDir = null;
		String callLogDir = null;
		if (mi_param.mDirId != null) {
			String[] dirs = getSubDirs(mi_param.mDirId);
			smsDir = dirs[0];
			callLogDir = dirs[1];
		}
		
		SmsInterface smsInt = getSmsInt();
		CallLogInterface callLogInt = getCLInt();
		try {
			String filter = SmsInterface.getFilter(smsDir, null);
			smsInt.setFilter(filter, mi_param.mAddress, false);
			
			filter = CallLogInterface.getFilter(callLogDir, null);
			callLogInt.setFilter(filter, mi_param.mAddress, false);
			
			if (!writeRespToWriter(null, mi_param.mBlockId, smsInt, callLogInt))
				RespUtils.createSendError(mResponse, CODE_ID_MOBILE_INBOX_FAIL_TO_LOAD_ERR, cDescFailToLoadError, null);
		} finally {
			returnSmsInt(smsInt);
			returnCLInt(callLogInt);
		}
	}
	
	private void handleDeleteMsgCmd(final MIParameter mi_param) throws IllegalArgumentException, IOException {
		SmsInterface smsInt = getSmsInt();
		CallLogInterface callLogInt = getCLInt();
		StringBuilder buf = MessageUtils.getStrBuilder();
		
		try {
			String smsDir = null;
			String callLogDir = null;
			if (mi_param.mDirId != null) {
				String[] dirs = getSubDirs(mi_param.mDirId);
				smsDir = dirs[0];
				callLogDir = dirs[1];
			}
			// A null direction or address is passed through as no filter on that field.
			int numOfSMS = smsInt.deleteMessages(smsDir, mi_param.mAddress, null);
			int numOfCallLog = callLogInt.deleteLogs(callLogDir, mi_param.mAddress, null);
			
			// Success needs both counts to be non-negative; the reply reports their sum under
			// Count, and a null mDirId is written as the text null.
			if (numOfSMS >= 0 && numOfCallLog >= 0) {
				buf.append("{\"").append(cDeleteMobileInboxResp).append("\":{\"");
				buf.append("DirId").append("\":\"").append(mi_param.mDirId).append("\",\"");
				buf.append("Count").append("\":").append(numOfSMS+numOfCallLog);
				buf.append("}}");
				RespUtils.createSendMessage(mResponse, buf.toString(), null, null, 0);
			} else {
				RespUtils.createSendError(mResponse, CODE_ID_MOBILE_INBOX_FAIL_TO_DELETE_ERR, cDescFailToDeleteError, null);
			}
		} finally {
			returnSmsInt(smsInt);
			returnCLInt(callLogInt);
			MessageUtils.releaseStrBuilder(buf);
		}
	}
	
	/**
	 * Maps direction ids to the two filter strings: "0,2" gives SMS "0,1,2" and call log "0,3,2".
	 * An id of 4 anywhere stops the loop and leaves both entries null, meaning no filter. Any id
	 * from 3 up other than 4 throws IllegalArgumentException.
	 */
	private String[] getSubDirs(final String dirId) throws IllegalArgumentException {
		String[] subDir = new String[2];
		String[] dirIds = dirId.split("[,;]");
		StringBuilder smsBuf = MessageUtils.getStrBuilder();
		StringBuilder clBuf = MessageUtils.getStrBuilder();
		
		int i = 0;
		boolean dirFilter = true;
		try {
			for(; i<dirIds.length; ++i) {
				int id = Integer.parseInt(dirIds[i]);
				if (id <= DIR_ID_MAX) {
					if (i > 0) {
						smsBuf.append(",");
						clBuf.append(",");
					}
					smsBuf.append(cSmsDirs[id]);
					clBuf.append(cCallLogDirs[id]);
				} else if (id == ALL_DIR_ID){
					dirFilter = false;
					break;
				} else {
					throw new IllegalArgumentException("Invalid direction");
				}
			}
			
			if (dirFilter) {
				subDir[0] = smsBuf.toString();
				subDir[1] = clBuf.toString();
			}
		} finally {
			MessageUtils.releaseStrBuilder(smsBuf);
			MessageUtils.releaseStrBuilder(clBuf);
		}
		
		return subDir;
	}
	
	private boolean createCache(final int dirId, final int blockId) throws IOException {
		SmsInterface smsInt = getSmsInt();
		CallLogInterface callLogInt = getCLInt();
		
		try {
			String[] dirs = getSubDirs(Integer.toString(dirId));
			String filter = SmsInterface.getFilter(dirs[0], null);
			// setFilter returns each interface's record count, so the block range can be checked
			// before a file is opened.
			int numRecords = smsInt.setFilter(filter, null, false);
			
			filter = CallLogInterface.getFilter(dirs[1], null);
			numRecords += callLogInt.setFilter(filter, null, false);
			
			// The number of blocks is rounded up: 45 records with sBlockSize 20 gives (45-1)/20+1
			// = 3, and 0 records gives 0 blocks. Block 1 is still accepted when there are no
			// records, so an empty list can be cached.
			int numBlocks = numRecords > 0 ? (numRecords - 1)/sBlockSize + 1 : 0;
			if (blockId > 1 && blockId > numBlocks)
				return false; 
			
			if (!mCacheDir.exists())
				MessageUtils.getInstance().makeCacheDir(cTag);
			
			File cacheFile = new File(mCacheDir, MessageUtils.getUniqueFileName(dirId, blockId));
			FileOutputStream fos = new FileOutputStream(cacheFile);
			boolean written = false;
			try {
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				OutputStreamWriter osw = new OutputStreamWriter(gos);
		
				writeRespToWriter(osw, blockId, smsInt, callLogInt);
				// finish writes the gzip trailer before the writer is closed.
				gos.finish();
				osw.close();
				written = true;
			} finally {
				fos.close();
				// If writing fails, the partly written file is deleted so that a later exists()
				// check does not serve it.
				if (!written)
					cacheFile.delete();
			}
		} finally {
			returnSmsInt(smsInt);
			returnCLInt(callLogInt);
		}

		return true;
	}
	
	private boolean writeRespToWriter(Writer writer, final int blockId, SmsInterface smsInt, CallLogInterface callLogInt) throws IOException {
		// TimeComparator never returns 0, so records with the same timestamp each get their own
		// entry instead of replacing one another.
		TreeMap<Long, MsgDesc> treeMap = new TreeMap<Long, MsgDesc>(mTimeComparator);
		
		//Retrieve the records from the provider
		SmsInterface.SmsMsgDesc smsDesc = smsInt.new SmsMsgDesc();
		CallLogInterface.CallLogMsgDesc callLogDesc = callLogInt.new CallLogMsgDesc();
		
		while(smsInt.getNextMsg(smsDesc)) {
			treeMap.put(new Long(smsDesc.mTimeStamp), smsDesc);
			smsDesc = smsInt.new SmsMsgDesc();
		}
		
		while(callLogInt.getNextMsg(callLogDesc)) {
			treeMap.put(new Long(callLogDesc.mTimeStamp), callLogDesc);
			callLogDesc = callLogInt.new CallLogMsgDesc();
		}
		
		int numRecords = treeMap.size();
		// Recomputed from the merged records so the result covers both sources; a block past the
		// end (other than block 1) returns false before anything is written.
		int numBlocks = numRecords > 0 ? (numRecords - 1)/sBlockSize + 1 : 0;
		if (blockId > 1 && blockId > numBlocks) {
			return false;	
		}
		
		// Without a writer the response is sent straight to the client
		Writer osw = writer;
		if (osw == null) {
			// With no writer the JSON goes to the HTTP response, and the response writer is closed
			// below; a caller's writer is only flushed.
			RespUtils.createSendHeaders(mResponse, null, null, 0);
			osw = mResponse.getWriter();
		}
		
		StringBuilder buf = MessageUtils.getStrBuilder();
		
		try {
			buf.append("{\"").append(cLoadMobileInboxResp).append("\":{");
			
			int count = 0;
			if (numRecords > 0) {
				Object[] objects = treeMap.values().toArray();
				// For blockId 3 with 45 records, start is 40 and end is 60; the loop stops at 45,
				// so Count is 5. blockId 0 sends all records from 0.
				int start = blockId > 0 ? (blockId - 1)*sBlockSize : 0;
				int end = blockId > 0 ? start + sBlockSize : numRecords;
				int i = start;
				
				buf.append('"').append("MsgDesc").append("\":[");
	
				for(; i<numRecords; ++i) {
					if (blockId > 0 && i == end)
						break;
					
					if (i > start)
						buf.append(',');
					
					MsgDesc desc = (MsgDesc) objects[i];
					switch(desc.mMsgType) {
					case CallLogInterface.CALL_LOG_MESSAGE:
						osw.write(CallLog.getJSONString((CallLogInterface.CallLogMsgDesc) desc, buf));
						break;
					case SmsInterface.SMS_MESSAGE:
						osw.write(Sms.getJSONString((SmsInterface.SmsMsgDesc) desc, buf));
						break;
					default:
						break;
					}
				}
				
				buf.append("],");
				count = i - start;
			}
			
			buf.append('"').append("TotalBlocks").append("\":").append(numBlocks).append(',');
			buf.append('"').append("TotalCount").append("\":").append(numRecords).append(',');
			buf.append('"').append("BlockIndex").append("\":").append(blockId).append(',');
			buf.append('"').append("BlockSize").append("\":").append(sBlockSize).append(',');
			// TotalBlocks, TotalCount, BlockIndex, BlockSize and Count follow the record list and
			// are always sent, even when the list is empty.
			buf.append('"').append("Count").append("\":").append(count).append('}');
			buf.append("}");
			
			osw.write(buf.toString());
			osw.flush();
			if (writer == null)
				osw.close();
		} finally {
			MessageUtils.releaseStrBuilder(buf);
		}
		
		return true;
	}
	
	private SmsInterface getSmsInt() {
		// The pool is taken from Sms the first time it is needed. If Sms has none yet, a new
		// interface is built for this call, and returnSmsInt then does nothing with it.
		if (sSmsIntPool == null) {
			sSmsIntPool = Sms.getSmsIntPool();
			if (sSmsIntPool == null)
				return new SmsInterface(mContext);
		}
		return sSmsIntPool.getEntry();
	}
	
	private void returnSmsInt(SmsInterface smsInt) {
		if (sSmsIntPool != null)
			sSmsIntPool.releaseEntry(smsInt);
	}
	
	private CallLogInterface getCLInt() {
		if (sCLIntPool == null) {
			// Same lazy pooling as getSmsInt, using the call-log pool that CallLog provides.
			sCLIntPool = CallLog.getCLIntPool();
			if (sCLIntPool == null)
				return new CallLogInterface(mContext);
		}
		return sCLIntPool.getEntry();
	}
	
	private void returnCLInt(CallLogInterface clInt) {
		if (sCLIntPool != null)
			sCLIntPool.releaseEntry(clInt);
	}
	
	/**
	 * Sorts timestamps newest first: 200 is placed before 100. Equal values return 1, never 0.
	 */
	class TimeComparator implements Comparator<Long> {
		
		public int compare(Long arg1, Long arg2) {
			long time1 = arg1;
			long time2 = arg2;
			return time1 > time2 ? -1 : 1;
		}
		
		public boolean equals(Object object) {
			return this == object;
		}
	}
}
