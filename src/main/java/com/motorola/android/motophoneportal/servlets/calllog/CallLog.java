/*
 * Serves call-log requests over HTTP: it parses query parameters into a CallLogParameter, runs one
 * of three commands (load, delete, mark read) and writes JSON responses. Load requests with no
 * address or message id and a single direction are served from gzip-compressed JSON files in a
 * cache directory. createCache builds those files, and they are reused until setChangedStatus
 * raises the changed flag. Other loads stream rows straight from a CallLogInterface borrowed from
 * a shared pool. The pool, the per-direction record counts and the changed flag are static and
 * shared by all instances, and cache-file work runs under sLock. An instance must be constructed
 * before the other methods run, because the constructor creates the pool and the count array.
 */
package com.motorola.android.motophoneportal.servlets.calllog;

import com.motorola.android.motophoneportal.servlets.messaging.MessageBase;
import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * The overridden hooks below describe this servlet's commands and parameters to MessageBase, which
 * validates a request and then calls getParamValue and handleCmd with a CallLogParameter.
 */
public final class CallLog extends MessageBase {
    private final static String cTag = "CallLog";

    // List of commands
    private final static int LIST_DIR_CMD = 0;

    // List of error code id
    private final static short CODE_ID_CALL_LOG_FAIL_TO_LOAD_ERR = -601;
    /**
     * Each error code is sent through RespUtils.createSendError together with the matching
     * description string below.
     */
    private final static short CODE_ID_CALL_LOG_FAIL_TO_DELETE_ERR = -602;
    private final static short CODE_ID_CALL_LOG_FAIL_TO_SET_READ_ERR = -603;

    // Error description
    private final static String cDescFailToLoadError = "Fail to load " +
        "call logs; out of bound";
    private final static String cDescFailToDeleteError =
                                    "Fail to delete call logs";
    private final static String cDescFailToSetReadError =
                                    "Fail to set read flag";

    // Names of JSON values
    private final static String cLoadCallLogResp = "LoadCallLogResp";
    private final static String cDeleteCallLogResp = "DeleteCallLogResp";
    private final static String cSetReadFlagResp = "SetCallLogReadResp";
    private final static String cCallDuration = "CallDuration";

    // List of all expected parameter names
    private final static String cParamList[] = {
        "i", "a", "d", "blk"};

    // Mandatory parameters for each command
    private final static byte[] cRequiredParams = new byte[] {0, 0, 1};

    // Optional parameters for each command
    private final static byte[] cOptionalParams = new byte[] {15, 7, 0};

    // Number of CallLogInterface objects in the shared pool
    private final static int POOL_SIZE = 10;

    /**
     * Maps each parameter name to its index in cParamList. That index is also the bit position
     * used in cRequiredParams and cOptionalParams: load's optional mask 15 (binary 1111) allows i,
     * a, d and blk; delete's 7 allows i, a and d; set-read's required mask 1 demands only i.
     */
    private final static Hashtable<String, Byte> cParamMap;
    /**
     * Indexed by command id (0 load, 1 delete, 2 set read) and returned by getMethod, so getNumCmd
     * reports three commands.
     */
    private final static byte[] cMethods;

    static {
        // Sized at twice the entry count so the table never has to grow while it is filled.
        cParamMap = new Hashtable<String, Byte>(cParamList.length*2);
        for(byte i = 0; i < cParamList.length; i++) {
            // The byte index becomes the parameter id that getParamId returns and that
            // getParamValue switches on.
            cParamMap.put(cParamList[i], new Byte(i));
        }
        cMethods = new byte[] {0, 1, 1};
    }

    /**
     * Accepts the direction digits 0, 2, 3 and 4 (never 1), joined by commas or semicolons, e.g.
     * "2" or "0,3;4".
     */
    private static final Pattern cDirIdPattern =
                            Pattern.compile("([0234])([,;][0234])*");

    // This variable tells if the call log is changed since last request
    private static boolean sChanged = true;
    /**
     * Serializes clearing, building and streaming cache files, so a file is not deleted or
     * rewritten while it is being sent. createListResp holds it across its call to createCache.
     */
    private static ReentrantLock sLock = new ReentrantLock();
    /**
     * Records per block. Blocks are numbered from 1, and block id 0 means the whole list is
     * returned unpaged.
     */
    private static int sBlockSize = 20;
    /**
     * Filled once, by the first constructor call, with POOL_SIZE entries. Every command borrows an
     * entry and returns it in a finally block.
     */
    private static Cache<CallLogInterface> sCLIntPool = null;
    // Cached record count per direction id; -1 when not yet queried
    private static int[] sRecordCounts = null;
    // Bitmask value for all possible parameters. A value of 1 (a set bit)
    // in each bit corresponds to the presence of that particular parameter
    // Bit order is defined by position of that parameter in cParamList
    private final static byte MESSAGE_ID_FLAG = 1;
    private final static byte MESSAGE_ADDRESS_FLAG = 1 << 1;
    private final static byte MESSAGE_DIRECTORY_FLAG = 1 << 2;
    private final static byte MESSAGE_BLOCK_FLAG = 1 << 3;

    /**
     * Appends one record as a JSON object to aBuf, which may already hold a prefix such as an
     * opening array or a comma. It returns everything in the buffer and then empties it, so
     * callers can reuse one builder per record. Name and Address are escaped, PhoneType is quoted
     * as is, and the other fields are written as bare values. It returns null if either argument
     * is null.
     */
    public static String getJSONString(
            CallLogInterface.CallLogMsgDesc aMsgDesc,
            StringBuilder aBuf) {
        String str = null;
        if(null != aMsgDesc && null != aBuf) {
            // Message type
            aBuf.append('{').append('"').append("MsgType").append('"')
                .append(':').append(aMsgDesc.mMsgType).append(',');
            // Message id
            aBuf.append('"').append("MsgId").append('"').append(':')
                .append(aMsgDesc.mMsgId).append(',');
            // Name
            aBuf.append('"').append("Name").append('"')
                .append(':').append('"')
                .append(MessageUtils.escapeString(aMsgDesc.mName))
                .append("\",");
            // Address
            aBuf.append('"').append("Address").append('"').append(':')
                .append('"')
                .append(MessageUtils.escapeString(aMsgDesc.mAddress))
                .append("\",");
            // Phone type
            aBuf.append('"').append("PhoneType").append('"').append(':')
                .append('"').append(aMsgDesc.mPhoneType).append("\",");
            // Direction id
            aBuf.append('"').append("DirId").append('"')
                .append(':').append(aMsgDesc.mDirId).append(',');
            // Time stamp
            aBuf.append('"').append("TimeStamp").append("\":")
                .append(aMsgDesc.mTimeStamp).append(",");
            // Call duration
            aBuf.append('"').append(cCallDuration).append("\":")
                .append(aMsgDesc.mDuration).append(",");
            // Read state
            aBuf.append('"').append("MsgReadState").append('"').append(':')
                .append(aMsgDesc.mReadState).append('}');

            // The returned string includes whatever prefix the caller put in aBuf, so separators
            // go out together with the record.
            str = aBuf.toString();
            // Clearing here lets the next caller start its separator in an empty buffer.
            aBuf.setLength(0);
        }

        return str;
    }

    /**
     * Forces the next createListResp or cacheable load to discard every cache file and cached
     * count. While the flag is set, getLastModified returns -1.
     */
    public static void setChangedStatus() {
        sChanged = true;
    }

    /**
     * Every instance creates its cache directory. The pool and the count array are created only
     * when still null, so pooled entries are built with the context of the first instance.
     */
    public CallLog(Object aContext) {
        mCacheDir = MessageUtils.getInstance().makeCacheDir(cTag);
        if(sCLIntPool == null) {
            sCLIntPool = new Cache<CallLogInterface>();
            for(int i=0; i < POOL_SIZE; i++) {
                sCLIntPool.addCacheEntry(new CallLogInterface(aContext));
            }
        }

        // Five slots, one per direction id 0 to 4. A value of -1 means the count has not yet been
        // queried.
        if(sRecordCounts == null) {
            int array_size = 5;
            sRecordCounts = new int[array_size];
            for(int i=0; i < array_size; i++) {
                sRecordCounts[i] = -1;
            }
        }
    }

    /**
     * Filled by the parse methods from request parameters. A null field means the parameter was
     * absent or invalid, and mBlockId 0 means no paging.
     */
    public final class CallLogParameter {
        public String mAddress = null;
        public String mMsgId = null;
        public String mDirId = null;
        public int mBlockId = 0;
    }

    /**
     * When data has changed, deletes the old cache files, resets the counts and prebuilds the
     * unpaged cache for all directions at block 1. Failures are only logged, and the finally block
     * releases the lock.
     */
    @Override
    public void createListResp() {
        if(sChanged) {
            try {
                sLock.lock();
                if(mCacheDir.exists()) {
                    clearCache();
                }
                int array_size = 5;
                for(int i=0; i < array_size; i++) {
                    sRecordCounts[i] = -1;
                }
                // The flag is cleared before createCache runs. If building fails, no file exists,
                // and handleLoadCallLogCmd rebuilds it on demand because it checks cache.exists()
                // first.
                sChanged = false;
                createCache(CallLogInterface.ALL_DIR_ID, 1);
            } catch (Exception e) {
                Log.e(cTag, "Fail to create cache");
            } finally {
                sLock.unlock();
            }
        }
    }

    /**
     * Reports the modification time of the cache file a load request would be served from. It
     * returns -1 when data changed, when the request is not cacheable, when the file is missing or
     * when parsing throws, since cmd_id then stays -1.
     */
    public long getLastModified(HttpServletRequest aRequest) {
        long time_stamp = -1;
        if(sChanged) {
            return time_stamp;
        }

        CallLogParameter parameter = new CallLogParameter();
        int cmd_id = -1;
        try {
            cmd_id = handleRequest(aRequest, null,
                                    (byte) LIST_DIR_CMD, parameter, false);
        } catch (Exception ex) {
            // swallow this exception
        }

        // Applies the same cacheability test as handleLoadCallLogCmd, so the timestamp belongs to
        // the exact file that load would stream.
        if(cmd_id == LIST_DIR_CMD && parameter.mAddress == null &&
            parameter.mMsgId == null) {
            // Search through all messages when all of these
            // conditions are met:
            //   (1) address is not specified
            //   (2) message type/id is not specified
            //   (3) direction is specified with only one direction

            int dir = CallLogInterface.ALL_DIR_ID;
            int len = 1;
            if(parameter.mDirId != null) {
                // For "0,3" the split gives two ids, len is 2 and no timestamp is returned; for
                // "3" the direction is 3.
                String[] dirIds = parameter.mDirId.split("[,;]");
                len = dirIds.length;
                // Subtracting '0' turns the digit character into its number, e.g. '3' becomes 3.
                dir = dirIds[0].charAt(0) - '0';
            }

            if(len == 1) {
                // The file name is derived from direction and block id, so each pair has its own
                // cache file.
                File cache = new File(mCacheDir, MessageUtils.
                                getUniqueFileName(dir, parameter.mBlockId));
                try {
                    sLock.lock();
                    if(cache.exists()) {
                        time_stamp = cache.lastModified();
                    }
                } finally {
                    sLock.unlock();
                }
            }
        }

        return time_stamp;
    }

    public static Cache<CallLogInterface> getCLIntPool() {
        return sCLIntPool;
    }

    /**
     * These hooks index the static tables directly by command or parameter id, so an id outside
     * the tables throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected byte getMethod(int aCmdId) {
        return cMethods[aCmdId];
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
    protected byte getOptParamsMap(int aCmdId) {
        return cOptionalParams[aCmdId];
    }

    @Override
    protected String getParamName(byte aParamId) {
        return cParamList[aParamId];
    }

    @Override
    protected byte getReqParamsMap(int aCmdId) {
        return cRequiredParams[aCmdId];
    }

    @Override
    protected Byte getParamId(String aName) {
        return cParamMap.get(aName);
    }

    /**
     * Dispatches on the id from cParamMap: 0 is i, 1 is a, 2 is d, 3 is blk. Each parser reads
     * only the first value of the parameter.
     */
    @Override
    protected void getParamValue(byte aParamId, String aName,
                                String aValues[], Object aParameter) {
        CallLogParameter cl_parameter = (CallLogParameter) aParameter;

        switch(aParamId) {
            case 0:
                parseMsgIdParam(aName, aValues, cl_parameter);
                break;
            case 1:
                parseAddressParam(aName, aValues, cl_parameter);
                break;
            case 2:
                parseDirectionParam(aName, aValues, cl_parameter);
                break;
            case 3:
                parseBlockIdParam(aName, aValues, cl_parameter);
                break;
            default:
                break;
        }
    }

    /**
     * Command ids follow the order of cMethods, cRequiredParams and cOptionalParams: 0 loads, 1
     * deletes, 2 marks read.
     */
    @Override
    protected void handleCmd(int aCmdId, Object aParameter)
                throws IllegalArgumentException, java.io.IOException{
        CallLogParameter cl_parameter = (CallLogParameter) aParameter;

        switch(aCmdId) {
            case LIST_DIR_CMD:
                handleLoadCallLogCmd(cl_parameter);
                break;
            case 1:
                handleDeleteCallLogCmd(cl_parameter);
                break;
            case 2:
                handleSetReadFlagCmd(cl_parameter);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the id only if it matches the message-id pattern inherited from MessageBase.
     * Otherwise the parameter is reported invalid and mMsgId stays null.
     */
    private void parseMsgIdParam(String aName,
                                String aValues[], CallLogParameter aParameter) {
        Matcher m = cMsgIdPattern.matcher(aValues[0]);
        if(m.matches()) {
            aParameter.mMsgId = aValues[0];
        } else {
            addInvalidParamToList(aName, aValues);
            return;
        }
    }

    /**
     * Same contract as parseMsgIdParam, using the inherited address pattern.
     */
    private void parseAddressParam(String aName,
                                String aValues[], CallLogParameter aParameter) {
        Matcher m = cAddressPattern.matcher(aValues[0]);
        if(m.matches()) {
            aParameter.mAddress = aValues[0];
        } else {
            addInvalidParamToList(aName, aValues);
            return;
        }
    }

    /**
     * Stores the raw direction list, e.g. "0;2", only when the whole value matches cDirIdPattern.
     */
    private void parseDirectionParam(String aName,
                                String aValues[], CallLogParameter aParameter) {
        Matcher m = cDirIdPattern.matcher(aValues[0]);
        if(m.matches()) {
            aParameter.mDirId = aValues[0];
        } else {
            addInvalidParamToList(aName, aValues);
            return;
        }
    }

    /**
     * Accepts only non-negative integers: "3" sets block 3, while "-1" or "abc" are reported
     * invalid and leave mBlockId at 0.
     */
    private void parseBlockIdParam(String aName,
                            String aValues[], CallLogParameter aParameter) {
        int block_id = 0;
        try {
            block_id = Integer.parseInt(aValues[0]);
            if(block_id < 0) {
                addInvalidParamToList(aName, aValues);
                return;
            }
        } catch (NumberFormatException nfe) {
            addInvalidParamToList(aName, aValues);
            return;
        }

        aParameter.mBlockId = block_id;
    }

    /* Requests without an address or message id and with a single
     * direction are served from the cache. Otherwise, query the call log
     * database and send the response immediately.
     */
    private void handleLoadCallLogCmd(CallLogParameter aParameter)
                                            throws IllegalArgumentException,
                                            java.io.IOException {
        Log.w(cTag, "handleLoadCallLogCmd");
        // Mark the name table dirty so that it gets reloaded
        MessageUtils.getInstance().setNameTableChanged();

        if(aParameter.mAddress == null && aParameter.mMsgId == null) {
            // Search through all messages when all of these
            // conditions are met:
            //   (1) address is not specified
            //   (2) message type/id is not specified
            //   (3) direction is specified with only one direction
            int dir = CallLogInterface.ALL_DIR_ID;
            int len = 1;
            if(aParameter.mDirId != null) {
                String[] dirIds = aParameter.mDirId.split("[,;]");
                len = dirIds.length;
                dir = dirIds[0].charAt(0) - '0';
            }

            // Only a single direction can use the cache, because files are keyed by one direction
            // id.
            if(len == 1 && dir <= CallLogInterface.ALL_DIR_ID) {
                // There is a single "d" entry in the parameter list
                // and its direction is between 0 and 4
                File cache = null;
                try {
                    sLock.lock();
                    // Check to see if any changes are made since the last request.
                    // The true status means that we must recreate the cache.
                    if(sChanged) {
                        clearCache();
                        // The counts are reset together with the files, so createCache queries
                        // fresh totals.
                        int array_size = 5;
                        for(int i=0; i < array_size; i++) {
                            sRecordCounts[i] = -1;
                        }
                        sChanged = false;
                    }
                    cache = new File(mCacheDir, MessageUtils.
                                    getUniqueFileName(dir, aParameter.mBlockId));
                    // createCache runs only when the file is missing. It returns false when the
                    // block lies past the last block. For example, with 45 records there are 3
                    // blocks, so block 4 produces this error.
                    if(!cache.exists() &&
                        !createCache(dir, aParameter.mBlockId)) {
                        // Return an error response
                        RespUtils.createSendError(mResponse,
                                        CODE_ID_CALL_LOG_FAIL_TO_LOAD_ERR,
                                        cDescFailToLoadError,
                                        null);
                        return;
                    }

                    // Send resource to the client
                    FileInputStream fis = new FileInputStream(cache);
                    try {
                        GZIPInputStream gis = new GZIPInputStream(fis);
                        long time_stamp = cache.lastModified();
                        RespUtils.createSendResp(mResponse, gis,
                                                 new Date(time_stamp), null,
                                                 0);
                        gis.close();
                    } finally {
                        // The finally block closes the file stream even if creating the
                        // GZIPInputStream or sending fails.
                        fis.close();
                    }
                } finally {
                    sLock.unlock();
                }
                // The lock is already released by the finally block above; returning here skips
                // the uncached path.
                return;
            }
        }

        // Uncached path: the filter covers directions and message id, and the address goes to
        // setFilter separately.
        String filter = CallLogInterface.getFilter(
            aParameter.mDirId, aParameter.mMsgId);

        StringBuilder buf = MessageUtils.getStrBuilder();
        boolean block_full = false;
        int count = 0, num_records = 0;
        Writer osw = null;
        // The entry is held for the whole scan and returned to the pool in the finally block
        // below.
        CallLogInterface call_log_int = sCLIntPool.getEntry();
        try {
            call_log_int.setFilter(filter, aParameter.mAddress, true);
            CallLogInterface.CallLogMsgDesc log_desc = call_log_int.new
                                        CallLogMsgDesc();
            // Get the starting index of the messages to be returned
            int start = aParameter.mBlockId > 0 ?
                (aParameter.mBlockId - 1) * sBlockSize : 0;
            // Create the opening of JSON string
            buf.append("{\"").append(cLoadCallLogResp).append("\":{");
            // The loop walks every matching record even after the block is full, so num_records
            // ends as the total count.
            while(call_log_int.getNextMsg(log_desc)) {
                // Skip records outside the requested block
                if(num_records < start || block_full) {
                    num_records ++;
                    continue;
                }

                // Headers go out and the writer is opened only when the first record of the block
                // is reached. That way an empty block can still get the error response below. The
                // opening brace and the array start are flushed together with this first record.
                if(num_records == start) {
                    buf.append('"').append("MsgDesc").append("\":[");
                    // Send the headers before streaming the records
                    RespUtils.createSendHeaders(mResponse, null, null,
                       0);
                    osw = mResponse.getWriter();
                } else {
                    buf.append(',');
                }

                osw.write(getJSONString(log_desc, buf));
                count++;
                // The block limit applies only when paging; block 0 writes every record.
                if(aParameter.mBlockId > 0 && count == sBlockSize) {
                    block_full = true;
                }
                num_records ++;
            }

            // A block past the end (e.g. block 4 of 45 records: start 60 is never reached) yields
            // an error. Blocks 0 and 1 with no records get an empty response instead.
            if(aParameter.mBlockId > 1 && count == 0) {
                RespUtils.createSendError(mResponse,
                                CODE_ID_CALL_LOG_FAIL_TO_LOAD_ERR,
                                cDescFailToLoadError,
                                null);
                return;
            }

            // Finish the array
            if(count > 0) {
                buf.append("],");
            } else {
                // With no records, headers and writer were never set up, and buf still holds the
                // opening brace, which goes out with the trailer.
                RespUtils.createSendHeaders(mResponse, null, null,
                    0);
                osw = mResponse.getWriter();
            }

            // Ceiling division by block size: 45 records give 44/20+1 = 3 blocks, 40 give 39/20+1
            // = 2, and 0 give 0.
            int num_blocks = num_records > 0 ?
                ((num_records - 1)/sBlockSize + 1) : 0;
            buf.append('"').append("TotalBlocks").append("\":")
               .append(num_blocks).append(',');
            buf.append('"').append("TotalCount").append("\":")
               .append(num_records).append(',');
            buf.append('"').append("BlockIndex").append("\":")
               .append(aParameter.mBlockId).append(',');
            buf.append('"').append("BlockSize").append("\":")
               .append(sBlockSize).append(',');
            buf.append('"').append("Count").append("\":")
               .append(count).append("}}");

           // The trailer closes both the inner and the outer JSON object.
           osw.write(buf.toString());
           osw.flush();
           osw.close();
        } finally {
            // Release call_log_int even if an exception is thrown
            sCLIntPool.releaseEntry(call_log_int);
            // Returns the builder obtained from MessageUtils.getStrBuilder.
            MessageUtils.releaseStrBuilder(buf);
        }
    }

    /**
     * Deletes the logs matching the direction, address and message id, then replies with the
     * count. A negative count from deleteLogs becomes the delete error.
     */
    private void handleDeleteCallLogCmd(CallLogParameter aParameter)
                throws IllegalArgumentException, java.io.IOException {
        CallLogInterface call_log_int = sCLIntPool.getEntry();
        try {
            int msg_count = call_log_int.deleteLogs(aParameter.mDirId,
                aParameter.mAddress, aParameter.mMsgId);
            sendCountResp("Count", msg_count,
                cDeleteCallLogResp, CODE_ID_CALL_LOG_FAIL_TO_DELETE_ERR,
                cDescFailToDeleteError);
        } finally {
            sCLIntPool.releaseEntry(call_log_int);
        }
    }

    /**
     * Marks the logs with the required message id as read; a negative result becomes the set-read
     * error.
     */
    private void handleSetReadFlagCmd(CallLogParameter aParameter)
                throws IllegalArgumentException, java.io.IOException {
        CallLogInterface call_log_int = sCLIntPool.getEntry();
        try {
            int msg_count = call_log_int.setReadStatus(
                                         aParameter.mMsgId, true);
            sendCountResp("Count", msg_count, cSetReadFlagResp,
                        CODE_ID_CALL_LOG_FAIL_TO_SET_READ_ERR,
                        cDescFailToSetReadError);
        } finally {
            sCLIntPool.releaseEntry(call_log_int);
        }
    }

    /**
     * Builds a one-field JSON reply, e.g. count 3 gives {"DeleteCallLogResp":{"Count":3}}; any
     * negative count sends the error code instead.
     */
    private void sendCountResp(String aCountDesc, int aCount,
                            String aRespString, short aCodeId,
                            String aErrorDesc) throws java.io.IOException {
        if(aCount >= 0) {
            StringBuilder buf = MessageUtils.getStrBuilder();
            try {
                buf.append("{\"").append(aRespString).append("\":{");
                buf.append('"').append(aCountDesc).append("\":")
                   .append(aCount).append("}}");
                RespUtils.createSendMessage(mResponse, buf.toString(), null,
                    null, 0);
            } finally {
                MessageUtils.releaseStrBuilder(buf);
            }
        } else {
            RespUtils.createSendError(mResponse, aCodeId, aErrorDesc, null);
        }
    }

    /**
     * Writes gzip-compressed JSON for one direction and block to its cache file. Both callers hold
     * sLock. It returns false only when the block is out of range. An IOException propagates after
     * the partial file is removed.
     */
    private boolean createCache(int aDirId, int aBlockId) throws IOException {
        StringBuilder buf = MessageUtils.getStrBuilder();
        // No need to have a filter on message type
        CallLogInterface call_log_int = sCLIntPool.getEntry();
        File cache = null;
        FileOutputStream fos = null;
        boolean done = false;
        try {
            String filter = CallLogInterface.getFilter(
                                    Integer.toString(aDirId), null);

            // If we have NOT queries this info before, query it.
            // Otherwise, return the result directly
            int num_records;
            // Counts are cached per direction until a change resets them; aDirId must be between 0
            // and 4 to index the array.
            if(sRecordCounts[aDirId] < 0) {
                num_records = call_log_int.getNumRecords(filter);
                sRecordCounts[aDirId] = num_records;
            } else {
                num_records = sRecordCounts[aDirId];
            }
            int num_blocks = num_records > 0 ? ((num_records - 1)/sBlockSize + 1) : 0;
            // Block 1 is allowed even when there are zero blocks, so an empty log still gets a
            // valid, empty response.
            if(aBlockId > 1 && aBlockId > num_blocks) {
                return false;
            }

            // Recreates the cache directory if it no longer exists before the file is opened.
            if(!mCacheDir.exists()) {
                MessageUtils.getInstance().makeCacheDir(cTag);
            }

            //If aBlockId is not set, we should take the whole list
            int offset = aBlockId > 0 ? (aBlockId-1)*sBlockSize : 0;
            int limit = aBlockId > 0 ? sBlockSize : 0;

            // The count returned here fills the Count field and decides whether the array is
            // closed.
            int count = call_log_int.setFilter(filter, null, offset, limit);
            CallLogInterface.CallLogMsgDesc desc = call_log_int.new
                                                        CallLogMsgDesc();
            boolean first = true;

            buf.append("{\"").append(cLoadCallLogResp).append("\":{");
            // The opening brace stays in buf and is written together with the first record, or
            // with the trailer if there are no records.
            cache = new File(mCacheDir, MessageUtils.
                                getUniqueFileName(aDirId, aBlockId));
            fos = new FileOutputStream(cache);
            GZIPOutputStream gos = new GZIPOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(gos);
            while(call_log_int.getNextMsg(desc)) {
                if(first) {
                    first = false;
                    buf.append('"').append("MsgDesc").append("\":[");
                } else {
                    buf.append(',');
                }

                osw.write(getJSONString(desc, buf));
            }

            // Finish the array
            if(count > 0) {
                buf.append("],");
            }

            buf.append('"').append("TotalBlocks").append("\":")
               .append(num_blocks).append(',');
            buf.append('"').append("TotalCount").append("\":")
               .append(num_records).append(',');
            buf.append('"').append("BlockIndex").append("\":")
               .append(aBlockId).append(',');
            buf.append('"').append("BlockSize").append("\":")
               .append(sBlockSize).append(',');
            buf.append('"').append("Count").append("\":")
               .append(count).append("}}");
            osw.write(buf.toString());
            osw.flush();
            // finish writes the gzip trailer, so the file is complete before done is set.
            gos.finish();
            osw.close();
            // Marks success so the finally block keeps the file.
            done = true;
            return true;
        } finally {
            // Release call_log_int even if an exception is thrown
            sCLIntPool.releaseEntry(call_log_int);
            MessageUtils.releaseStrBuilder(buf);
            // On failure the stream is closed and the partial file deleted, so a later
            // cache.exists() check never serves a truncated file; cache is always set before fos.
            if(!done && fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
                cache.delete();
            }
        }
    }
}
