/*
 * Validates a request against a command table that subclasses supply and, when asked, runs the
 * command or sends an error response. handleRequest reads the command id from parameter "c", which
 * may be at most two characters, and checks its range and HTTP method. It then passes every other
 * parameter except "_" through parseParameter. parseParameter checks each one against the
 * command's required and optional bitmaps and hands single non-empty values to getParamValue.
 * Errors collect in mErrorList, mErrorId and mErrorDesc, which are reset for each non-null
 * request, so calls on one instance must not overlap.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class MessageBase {

    /**
     * Method codes compared with getMethod(cmd_id); a mismatch ends the request with 405.
     */
    public static final byte GET = 0;
    public static final byte POST = 1;

    private static final String cTag = "MessageBase";
    protected static final int cDefaultBlockSize = 20;

    protected static final String cMsgId = "MsgId";
    protected static final String cMsgCount = "Count";
    protected static final String cTotalCount = "TotalCount";
    protected static final String cBlockSize = "BlockSize";
    protected static final String cBlockIndex = "BlockIndex";
    protected static final String cTotalBlocks = "TotalBlocks";
    protected static final String cPhoneType = "PhoneType";
    protected static final String cName = "Name";
    protected static final String cMsgAddress = "Address";
    protected static final String cMsgTimeStamp = "TimeStamp";
    protected static final String cDate = "FormatedDate";
    protected static final String cMsgReadState = "MsgReadState";
    protected static final String cMsgType = "MsgType";
    protected static final String cDirId = "DirId";
    protected static final String cMsgDesc = "MsgDesc";
    /**
     * Matches one or more decimal ids separated by ',' or ';', e.g. "12;7,3".
     */
    protected static final Pattern cMsgIdPattern = Pattern.compile("([0-9]+)([,;][0-9]+)*");
    /**
     * Same list shape for addresses, each item built from digits, spaces and - + * ( ) . # N /,
     * e.g. "+1 (555) 123-4567;*86".
     */
    protected static final Pattern cAddressPattern = Pattern.compile("([0-9 \\-\\+\\*\\(\\).#N/]+)([,;][0-9 \\-\\+\\*\\(\\).#N/]+)*");


    /**
     * Set only when handle_cmd is true, so handleCmd in a subclass can reach the response;
     * validation-only calls leave it unchanged.
     */
    protected HandlerResponse mResponse = null;
    protected File mCacheDir = null;

    /**
     * Bits of required parameters not yet seen. It starts as the command's required map and
     * parseParameter clears one bit per parameter found; with required 0b101 and only param 0
     * sent, 0b100 is left and param 2 is reported missing.
     */
    private byte mReqParams = 0;
    /**
     * Unchanged copy of the required map, used to tell required from optional parameters after
     * bits in mReqParams are cleared.
     */
    private byte mReqParamsMap = 0;
    /**
     * Code and text of the last recorded parameter error; a later error overwrites an earlier one,
     * so the response carries the last code with the whole list.
     */
    private int mErrorId = 0;
    private String mErrorDesc = "";
    /**
     * Two parallel lists, names at index 0 and values at index 1, one pair per value; null means
     * no error so far.
     */
    private Vector<String>[] mErrorList = null;


    /**
     * Returns the command id when the request is valid and -1 otherwise. With handle_cmd false the
     * call only validates: it sends nothing, does not run handleCmd and accepts a null response;
     * with handle_cmd true a null response throws.
     */
    public final int handleRequest(HandlerRequest req, HandlerResponse response,
                                   byte method, Object object, boolean handle_cmd)
                                   throws HandlerException, IOException {
        if (response == null && handle_cmd) {
            throw new HandlerException("Null HandlerResponse object\n");
        }

        if (req == null) {
            if (handle_cmd) {
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_REQ_PARSING_ERROR, "Request parsing error",
                                          null);
            }
            return -1;
        }

        if (handle_cmd) {
            mResponse = response;
        }
        // Reset per request so errors from an earlier call are not reported again.
        mErrorId = 0;
        mErrorDesc = "";
        mErrorList = null;

        String [] cmd_val = req.getParameterValues("c");
        if (cmd_val == null) {
            if (handle_cmd) {
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_NO_CMD, "No command in request", null);
            }
            return -1;
        }
        if (cmd_val.length > 1) {
            if (handle_cmd) {
                addErrorToList("c", cmd_val);
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_CMD, "Duplicate command in request",
                                          mErrorList);
            }
            return -1;
        }
        // At most two characters reach parseInt; "-1" passes here and is rejected by the range
        // check below.
        if (cmd_val[0].length() > 2) {
            if (handle_cmd) {
                addErrorToList("c", cmd_val);
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", mErrorList);
            }
            return -1;
        }
        int cmd_id = -1;
        try {
            cmd_id = Integer.parseInt(cmd_val[0]);
        } catch (NumberFormatException e) {
            if (handle_cmd) {
                addErrorToList("c", cmd_val);
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", mErrorList);
            }
            return -1;
        }
        if (cmd_id >= getNumCmd() || cmd_id < 0) {
            if (handle_cmd) {
                addErrorToList("c", cmd_val);
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", mErrorList);
            }
            return -1;
        }

        if (method != getMethod(cmd_id)) {
            if (handle_cmd && response != null) {
                // 405: method not allowed
                response.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
            }
            return -1;
        }

        mReqParamsMap = getReqParamsMap(cmd_id);
        mReqParams = mReqParamsMap;

        String parameter_name;
        String [] parameter_value;
        // Errors do not stop the loop, so every bad parameter ends up in the list.
        for (Enumeration<?> param_name = req.getParameterNames();
             param_name.hasMoreElements();) {
            parameter_name = (String)param_name.nextElement();
            if (parameter_name.equals("c") || parameter_name.equals("_")) {
                continue;
            }
            parameter_value = req.getParameterValues(parameter_name);
            parseParameter(cmd_id, parameter_name, parameter_value, object);
        }

        // Every required parameter arrived, but any recorded error still fails the request.
        if (mReqParams == 0) {
            if (mErrorList == null) {
                if (handle_cmd) {
                    handleCmd(cmd_id, object);
                }
                return cmd_id;
            } else {
                if (handle_cmd) {
                    RespUtils.createSendError(response, mErrorId, mErrorDesc, mErrorList);
                }
                return -1;
            }
        } else {
            if (handle_cmd) {
                // Missing parameters are listed with an empty value; bit i of mReqParams maps to
                // getParamName(i).
                String [] val = {""};
                int num_param = getNumParam();
                for (byte i = 0, bitmap = 1; i < num_param; i++, bitmap <<= 1) {
                    if ((mReqParams & bitmap) != 0) {
                        addErrorToList(getParamName(i), val);
                    }
                }
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_PARAM_MISSING, "Missing parameter", mErrorList);
            }

            return -1;
        }
    }

    /**
     * Adds one name/value pair per element of param_value and creates the two lists on first use;
     * a duplicate with three values adds three pairs with the same name.
     */
    private void addErrorToList(String param_name, String [] param_value) {
        if (mErrorList == null) {
            mErrorList = new Vector[2];
            mErrorList[0] = new Vector<String>();
            mErrorList[1] = new Vector<String>();
        }

        Vector<String> [] eL = mErrorList;
        for (int i = 0; i < param_value.length; ++i) {
            eL[0].add(param_name);
            eL[1].add(param_value[i]);
        }
    }

    /**
     * Lets getParamValue implementations record a bad value; the request then fails after the
     * parameter loop with this code unless a later error overwrites it.
     */
    protected void addInvalidParamToList(String param_name, String [] param_value) {
        mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
        mErrorDesc = "Invalid parameter value";
        addErrorToList(param_name, param_value);
    }

    /**
     * Deletes the direct entries of mCacheDir, which a subclass must set first; a failed delete is
     * logged and skipped, and a missing directory gives a null listing and no action.
     */
    protected void clearCache() {
        File [] files = mCacheDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                if (!files[i].delete()) {
                    Log.e(cTag, "Fail to delete file");
                }
            }
        }
    }

    /**
     * The default trims every value before the empty check; subclasses override it to keep
     * whitespace for chosen parameters.
     */
    protected boolean isTrimmingRequired(String param_name) {
        return true;
    }

    /**
     * Checks one parameter in order: known name, allowed for the command, single value, non-null,
     * then non-empty after optional trimming; the first failure records an error and stops. The
     * required bit is cleared before the value checks, so a required parameter with a bad value is
     * reported as invalid, not missing.
     */
    private void parseParameter(int cmd_id, String param_name, String [] param_value,
                                Object object) {
        byte bitmap;
        Byte param_id = getParamId(param_name);
        if (param_id == null) {
            mErrorId = RespUtils.CODE_ID_GLOBAL_UNKNOWN_PARAM;
            mErrorDesc = "Unknown parameter";
            addErrorToList(param_name, param_value);
            return;
        } else {
            // Each id owns one bit of a byte, so ids 0..7 fit; id 2 gives 0b100.
            bitmap = (byte)(1 << param_id);
        }

        if (((mReqParamsMap & bitmap) == 0) &&
            ((getOptParamsMap(cmd_id) & bitmap) == 0)) {
            mErrorId = RespUtils.CODE_ID_GLOBAL_UNEXPECTED_PARAM;
            mErrorDesc = "Unexpected parameter";
            addErrorToList(param_name, param_value);
            return;
        }

        // bitmap now holds every bit except this parameter's; below, ~bitmap turns it back into
        // the single bit.
        bitmap = (byte)~bitmap;
        mReqParams &= bitmap;

        if (param_value.length > 1) {
            mErrorId = RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE;
            mErrorDesc = "Duplicate parameter";
            addErrorToList(param_name, param_value);
            return;
        }

        if (param_value[0] == null) {
            // A null or empty value is an error only for a required parameter; an optional one is
            // dropped without a call to getParamValue.
            if ((mReqParamsMap & ~bitmap) != 0) {
                mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
                mErrorDesc = "Invalid parameter value";
                addErrorToList(param_name, param_value);
            }
            return;
        } else if (isTrimmingRequired(param_name)) {
            param_value[0] = param_value[0].trim();
        }

        if (param_value[0].length() == 0) {
            if ((mReqParamsMap & ~bitmap) != 0) {
                mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
                mErrorDesc = "Invalid parameter value";
                addErrorToList(param_name, param_value);
            }
        } else {
            // Only single, non-empty values reach the subclass, which stores them into object.
            getParamValue(param_id, param_name, param_value, object);
        }
    }

    /**
     * Command table contract: ids run from 0 to getNumCmd()-1, the two map methods return byte
     * bitmaps indexed by parameter id, and getParamId returns null for unknown names.
     */
    protected abstract int getNumCmd();
    protected abstract int getNumParam();
    protected abstract byte getMethod(int cmd_id);
    protected abstract byte getReqParamsMap(int cmd_id);
    protected abstract byte getOptParamsMap(int cmd_id);
    protected abstract Byte getParamId(String param_name);
    protected abstract String getParamName(byte param_id);
    protected abstract void getParamValue(byte param_id, String param_name,
                                          String [] param_value, Object object);
    protected abstract void handleCmd(int cmd_id, Object object) throws IOException;
    public abstract void createListResp();
}
