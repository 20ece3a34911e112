/*
 * Validates an HTTP request against per-command tables supplied by a subclass and, on success,
 * hands it to the subclass handler. handleRequest reads the single "c" parameter as a command
 * index and checks the HTTP method. It then feeds every other parameter through parseParameter,
 * which clears bits in a required-parameter bitmask and collects problems into a key/value error
 * list. The command runs only when all required bits are cleared and no error was collected;
 * otherwise one error response is sent through RespUtils. Error fields and bitmasks are instance
 * state reset at the start of each handleRequest call, and subclasses report bad values back
 * through addInvalidParamToList.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

import com.motorola.android.motophoneportal.servlets.utility.RespUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class MessageBase
{
   /**
    * Method codes compared with getMethod(cmd); GET being 0 also serves as the empty value of the
    * parameter bitmasks.
    */
   public static final byte GET = 0;
   public static final byte POST = 1;

   /**
    * Bits of required parameters not yet seen in the current request; bit n stands for parameter
    * id n, and each matching parameter clears its bit.
    */
   private byte mReqParams = GET;
   /**
    * Required-parameter bitmask of the current command, left unchanged during parsing so
    * parseParameter can tell required from optional parameters.
    */
   private byte mReqParamsMap = GET;
   /**
    * Category of the most recently recorded parameter error; when several errors occur only the
    * last one's id and description are sent, though the list holds all of them.
    */
   private short mErrorId = 0;
   private String mErrorDesc = MessageUtils.cEmptyString;
   /**
    * Two parallel vectors, index 0 holding parameter names and index 1 their values, one entry per
    * value; null means no error was recorded in this call.
    */
   private Vector<String>[] mErrorList = null;

   protected HttpServletResponse mResponse = null;
   /**
    * Directory that clearCache empties; a subclass must set it before clearCache is called.
    */
   protected File mCacheDir = null;
   
   /**
    * Tables the subclass supplies: commands are indexes 0 to getNumCmd()-1, getParamId returns
    * null for an unknown name, and the required and optional maps use bit n for parameter id n.
    * getParamValue receives a single trimmed, non-empty value in values[0].
    */
   protected abstract void getParamValue(byte paramId,
                                         String name,
                                         String[] values,
                                         Object addInfo);
   protected abstract void handleCmd(int cmd, Object addInfo) throws IOException;
   protected abstract Byte getParamId(String name);
   protected abstract String getParamName(byte paramId);
   protected abstract int getNumCmd();
   protected abstract byte getMethod(int cmd);
   protected abstract int getNumParam();
   protected abstract byte getReqParamsMap(int cmd);
   protected abstract byte getOptParamsMap(int cmd);

   public abstract void createListResp();
   
   /**
    * Matches one or more digit runs joined by commas or semicolons, for example "12,34;5".
    */
   protected static final Pattern cMsgIdPattern =
                                     Pattern.compile("([0-9]+)([,;][0-9]+)*");
   /**
    * Same list shape as cMsgIdPattern, but each item may also hold spaces and the characters - + *
    * ( ) . # N /.
    */
   protected static final Pattern cAddressPattern =
                                     Pattern.compile("([0-9 \\-\\+\\*\\(\\).#N/]+)([,;][0-9 \\-\\+\\*\\(\\).#N/]+)*");

   protected static final String cMsgId = "MsgId";
   protected static final String cDirId = "DirId";
   protected static final String cMsgDesc = "MsgDesc";
   protected static final String cMsgReadState = "MsgReadState";
   protected static final String cMsgCount = "Count";
   protected static final String cTotalCount = "TotalCount";
   protected static final String cTotalBlocks = "TotalBlocks";
   protected static final String cBlockIndex = "BlockIndex";
   protected static final String cBlockSize = "BlockSize";
   protected static final String cMsgAddress = "Address";
   protected static final String cName = "Name";
   protected static final String cMsgTimeStamp = "TimeStamp";
   protected static final String cMsgType = "MsgType";

   protected static final String cPhoneType = "PhoneType";
      
   protected static final int cDefaultBlockSize = 20;

   /**
    * Returns the command index on success and -1 on any failure. With execCmd false it only
    * validates: no response is written and handleCmd is not called, so resp may then be null.
    */
   public final int handleRequest(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  byte method,
                                  Object addInfo,
                                  boolean execCmd)
   throws ServletException, IOException
   {
      if (resp == null && execCmd)
         throw new ServletException("Null HttpServletResponse object\n");

      if (req == null)
      {
         if (execCmd)
         {
            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_REQ_PARSING_ERROR,
                                      "Request parsing error",
                                      null);
         }
         return -1;
      }

      // Kept for the subclass handler, which writes its reply through mResponse.
      if (execCmd)
         mResponse = resp;
      
      // Clear the error state left by any earlier call on this instance before parsing.
      mErrorId = 0;
      mErrorDesc = MessageUtils.cEmptyString;
      mErrorList = null;

      int cmd;
      String[] cmdStrs = req.getParameterValues("c");

      if (cmdStrs == null)
      {
         if (execCmd)
         {
            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_NO_CMD,
                                      "No command in request",
                                      null);
         }
         return -1;
      }

      if (cmdStrs.length > 1)
      {
         if (execCmd)
         {
            addErrorToList("c", cmdStrs);
            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_DUPLICATE_CMD,
                                      "Duplicate command in request",
                                      mErrorList);
         }
         return -1;
      }

      try
      {
         cmd = Integer.parseInt(cmdStrs[0]);
      }
      catch (NumberFormatException e)
      {
         if (execCmd)
         {
            addErrorToList("c", cmdStrs);
            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                                      "Unknown command",
                                      mErrorList);
         }
         return -1;
      }

      // cmd indexes the subclass command tables, so it must be from 0 to below getNumCmd().
      if (cmd < 0 || cmd >= getNumCmd())
      {
         if (execCmd)
         {
            addErrorToList("c", cmdStrs);
            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                                      "Unknown command",
                                      mErrorList);
         }
         return -1;
      }

      // The command's registered method must match the caller's; a command registered as POST but
      // reached through GET gets 405 Method Not Allowed.
      if (method != getMethod(cmd))
      {
         if (execCmd)
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
         return -1;
      }

      mReqParamsMap = getReqParamsMap(cmd);
      // Start with every required bit set; parseParameter clears one bit per required parameter
      // found.
      mReqParams = mReqParamsMap;

      Enumeration paramNames = req.getParameterNames();

      while (paramNames.hasMoreElements())
      {
         String key = (String) paramNames.nextElement();

         if (key.equals("c") || key.equals("_")) // not regular parameters
            continue;

         String[] values = req.getParameterValues(key);
         parseParameter(cmd, key, values, addInfo);
      }

      // GET is 0, so this tests that every required bit has been cleared; even then any collected
      // unknown, unexpected, duplicate or invalid parameter blocks the command.
      if (mReqParams == GET)
      {
         if (mErrorList == null)
         {
            if (execCmd)
               handleCmd(cmd, addInfo);
         }
         else
         {
            if (execCmd)
            {
               RespUtils.createSendError(resp,
                                         mErrorId,
                                         mErrorDesc,
                                         mErrorList);
            }
            return -1;
         }
      }
      else  // remaining bits mark missing required parameters
      {
         // When required parameters are missing this error is sent even if other errors were
         // collected, and those earlier entries stay in the list ahead of the missing names.
         if (execCmd)
         {
            String[] emptyStr = new String[1];
            emptyStr[0] = MessageUtils.cEmptyString;

            // Walks parameter ids with a matching single-bit mask: a required map 0b101 with only
            // parameter 0 present leaves 0b100, so the name of parameter 2 is listed with an empty
            // value.
            for (byte i = 0, or = 1, numParam = (byte) getNumParam();
                i < numParam; ++i, or <<= 1)
            {
               if ((mReqParams & or) != 0) // missing parameter
                  addErrorToList(getParamName(i), emptyStr);
            }

            RespUtils.createSendError(resp,
                                      RespUtils.CODE_ID_GLOBAL_PARAM_MISSING,
                                      "Missing parameter",
                                      mErrorList);
         }
         return -1;
      }

      return cmd;
   }

   /**
    * Creates the two vectors on first use and appends one name/value pair per value, so a key with
    * three values adds three entries and an empty values array adds none.
    */
   private void addErrorToList(String key, String[] values)
   {
      if (mErrorList == null)
      {
         mErrorList = new Vector[2];

         mErrorList[0] = new Vector<String>();
         mErrorList[1] = new Vector<String>();
      }

      Vector<String>[] errorList = mErrorList;

      for (int i = 0; i < values.length; ++i)
      {
         errorList[0].add(key);
         errorList[1].add(values[i]);
      }
   }

   /**
    * For subclasses to call from getParamValue when a value fails their own checks; it sets the
    * reported error to the invalid-value category and records the pair.
    */
   protected void addInvalidParamToList(String key, String[] values)
   {
      mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
      mErrorDesc = "Invalid parameter value";
      addErrorToList(key, values);
   }

   /**
    * Deletes the entries directly inside mCacheDir; listFiles returns null when the directory is
    * missing or unreadable, which leaves nothing to delete.
    */
   protected void clearCache()
   {
      File[] fileList = mCacheDir.listFiles();

      if (fileList != null)
         for (int i = 0; i < fileList.length; ++i)
            fileList[i].delete();
   }

   /**
    * Checks run in a fixed order, each stopping at the first failure: unknown name, not allowed
    * for the command, repeated values, null value, blank value. Only a value passing all of them
    * reaches getParamValue.
    */
   private void parseParameter(int cmd,
                               String key,
                               String[] values,
                               Object addInfo)
   {
      Byte paramIdByte = getParamId(key);

      if (paramIdByte == null)
      {
         mErrorId = RespUtils.CODE_ID_GLOBAL_UNKNOWN_PARAM;
         mErrorDesc = "Unknown parameter";
         addErrorToList(key, values);
         return;
      }

      byte paramId = paramIdByte;
      byte mask = (byte) (1 << paramId);
      if ((mReqParamsMap & mask) == 0 &&
          (getOptParamsMap(cmd) & mask) == 0)
      {
         mErrorId = RespUtils.CODE_ID_GLOBAL_UNEXPECTED_PARAM;
         mErrorDesc = "Unexpected parameter";
         addErrorToList(key, values);
         return;
      }

      // The bit is cleared before the value checks, so a required parameter that is present but
      // duplicated or blank is reported as duplicate or invalid rather than also as missing.
      mReqParams &= ~mask;

      if (values.length > 1)
      {
         mErrorId = RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE;
         mErrorDesc = "Duplicate parameter";
         addErrorToList(key, values);
         return;
      }

      // A null or blank value is an error only for a required parameter; an optional one is
      // silently ignored.
      if (values[0] == null)
      {
         if ((mReqParamsMap & mask) != 0)
         {
            mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
            mErrorDesc = "Invalid parameter value";
            addErrorToList(key, values);
         }
         return;
      }

      // The trimmed value is written back into values, so getParamValue sees it without
      // surrounding spaces.
      values[0] = values[0].trim();
      if (values[0].length() == 0)
      {
         if ((mReqParamsMap & mask) != 0)
         {
            mErrorId = RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE;
            mErrorDesc = "Invalid parameter value";
            addErrorToList(key, values);
         }
         return;
      }

      getParamValue(paramId, key, values, addInfo);
   }
}
