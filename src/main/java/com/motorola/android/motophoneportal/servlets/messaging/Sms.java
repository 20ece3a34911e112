package com.motorola.android.motophoneportal.servlets.messaging;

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
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

public final class Sms extends MessageBase
{
   public final class SmsParameter
   {
       // Sms specific parameters
       public String mAddress = null;
       public String mMsgId   = null;
       public String mDirId   = null;
       public String mBody    = null;
       /**
        * 0 means the whole list without paging; 1 and up select blocks of sBlockSize rows.
        */
       public int    mBlockId = 0 ;
   };

   /**
    * Each name's position is its parameter id. The getParamValue switch and the flag bits both
    * depend on this order, so reordering the list shifts both.
    */
   private static final String[] cParamList =
         new String[] { "i", "a", "d", "b", "blk" };
	
   /**
    * Bit masks with one entry per command id, in the order used by handleCmd. Bit n stands for the
    * parameter at cParamList[n], matching the flag constants below. For example, command 3
    * requires 2 (address) and accepts 8 (body) as optional.
    */
   private static final byte cRequiredParams[] = new byte[]
                                         { 0, 0, 1, 2, 1, 0, 1 };
	
   /**
    * Same layout for optional parameters. 22 is 0x16, so the list command accepts address,
    * directory and block id.
    */
   private static final byte cOptionalParams[] = new byte[]
                                         { 22, 7, 0, 8, 4, 11, 0 };

   private static final Hashtable<String, Byte> cParamMap = 
         new Hashtable<String, Byte>(cParamList.length*2);

   // Map each parameter name to its index
   static
   {
      for (byte i=0; i<cParamList.length; i++)
      { cParamMap.put (cParamList[i], Byte.valueOf (i)); }
   }
	
   // Parameter flags
   private static final byte MESSAGE_ID_FLAG         = 0x01;
   private static final byte MESSAGE_ADDRESS_FLAG    = 0x02;
   private static final byte MESSAGE_DIRECTORY_FLAG  = 0x04;
   private static final byte MESSAGE_BODY_FLAG       = 0x08;
   private static final byte MESSAGE_BLOCK_FLAG      = 0x10;
	
   /**
    * Holds one entry per command. getNumCmd returns this length, so cRequiredParams and
    * cOptionalParams must keep the same seven entries in the same order.
    */
   private static final byte cMethods[] = new byte[]
                                    { 0, 1, 1, 1, 0, 1, 1 };

   private static final int LIST_DIR_CMD = 0;
   private static final int POOL_SIZE    = 10;

   /**
    * Matches one directory digit 0 to 4, or several joined by ',' or ';'. A match guarantees the
    * first character is a digit that fits the five slots of sRecordCounts.
    */
   private static final Pattern cDirIdPattern
         = Pattern.compile( "([0-4])([,;][0-4])*" );

   private static final String cTag = "Sms";
	
   // Response parameter names
   private static final String cMsgBody           = "MsgBody";
   private static final String cMsgByteCount      = "ByteCount";
   private static final String cLoadSMSListResp   = "LoadSMSListResp";
   private static final String cDeleteSMSResp     = "DeleteSMSResp";
   private static final String cLoadSMSResp       = "LoadSMSResp";
   private static final String cSendSMSTextResp   = "SendSMSTextResp";
   private static final String cSendSMSIdResp     = "SendSMSIdResp";
   private static final String cSaveSMSResp       = "SaveSMSResp";
   private static final String cSetReadFlagResp   = "SetReadFlagResp";

   // Error descriptions
   private static final short cCodeIdSmsFailToSendMsgErrorCode = -201;
   private static final String cDescFailToSendMsgError = 
      "Fail to send message";
	
   private static final short cCodeIdSmsFailToSaveMsgErrorCode = -202;
   private static final String cDescFailToSaveMsgError = 
      "Fail to save message";
	
   private static final short cCodeIdSmsFailToLoadListErrorCode = -203;
   private static final String cDescFailToLoadListError = 
      "Fail to load list; out of bound";
	
   private static final short cCodeIdSmsFailToDeleteMsgErrorCode = -205;
   private static final String cDescFailToDeleteMsgError = 
      "Fail to delete message";
	
   private static final short cCodeIdSmsFailToSetReadFlagErrorCode = -206;
   private static final String cDescFailToSetReadFlagError = 
      "Fail to set read flag";
	
   private static boolean sChanged = true;
   /**
    * Guards the cache files and sRecordCounts across requests. Code that reads a cache file holds
    * it too, so the file cannot be cleared while it is being sent.
    */
   private static ReentrantLock sLock = new ReentrantLock();
   /**
    * Number of rows per block in list responses and cache files.
    */
   private static int sBlockSize = 20;
	
   private static Cache<SmsInterface> sSmsIntPool = null;
   private static int[] sRecordCounts = null;

    /**
     * Constructor
     *
     * @param    Object  context
     */
	public Sms (Object context)
	{
      // Cache directory for this class; createCache recreates it if it no longer exists.
      mCacheDir = MessageUtils.getInstance().makeCacheDir (cTag);

      // The pool and the counts are static and shared by all instances. Only the first
      // construction fills them, so the pool is always built from the first context.
      if (sSmsIntPool == null)
      {
         // First create the SMS interface cache
         sSmsIntPool = new Cache<SmsInterface> ();
		
         for (int i=0; i<POOL_SIZE; i++)
         { sSmsIntPool.addCacheEntry (new SmsInterface (context)); }
      }

      if (sRecordCounts == null)
      {
         // Holds one count per directory id, 0 to 4. -1 means not yet counted, so createCache
         // queries the store once and reuses the number until the counts are reset.
         sRecordCounts = new int[5];

         for (int i=0; i<5; i++)
         { sRecordCounts[i] = -1; }
      }
	}

	public static Cache<SmsInterface> getSmsIntPool ()
	{ return sSmsIntPool; }
	
	public static String getJSONString (SmsInterface.SmsMsgDesc desc,
	                                    StringBuilder msg)
	{
		String respMsg = null;

		// With a null desc or builder, nothing is appended and null is returned.
		if (desc != null && msg != null)
		{
		   msg.append("{\"").append("MsgType").append("\":").append(desc.mMsgType)
		      .append(',');
		   msg.append('"').append("MsgId").append("\":").append(desc.mMsgId)
		      .append(',');
		   msg.append('"').append("Name").append("\":\"")
		      .append(MessageUtils.escapeString(desc.mName)).append("\",");
		   msg.append('"').append("Address").append("\":\"")
		      .append(MessageUtils.escapeString(desc.mAddress)).append("\",");
		   msg.append('"').append("PhoneType").append("\":\"")
		      .append(desc.mPhoneType).append("\",");
		   msg.append('"').append("DirId").append("\":").append(desc.mDirId)
		      .append(',');
		   msg.append('"').append("TimeStamp").append("\":")
		      .append(desc.mTimeStamp).append(",");
		   msg.append('"').append(cMsgBody).append("\":\"")
		      .append(MessageUtils.escapeString(desc.mTextBody)).append("\",");
		   msg.append('"').append("MsgReadState").append("\":")
		      .append(desc.mReadState).append('}');

			// Returns everything in msg, including any prefix already appended, such as the
			// "MsgDesc" array opener or a separating comma. It then empties msg so the same
			// builder can be reused for the next row.
			respMsg = msg.toString();
			msg.setLength(0);
		}

		return respMsg;
	}
	
	public static void setChangedStatus ()
	{ sChanged = true; }
	
	/**
     * Initial create of cache
     */
    @Override
    public void createListResp () 
    {
       // Rebuilds only when sChanged is set. The rebuild runs under sLock so that no request reads
       // a half-cleared cache.
       if (sChanged)
       {
          try
          {
             sLock.lock();
             sChanged = false;

             // Clear any existing cache and reset the record counts
             if (mCacheDir.exists())
             { clearCache(); }

             // The counts are reset together with the files, so createCache recounts directory 4
             // from the store.
             for (int i=0; i<5; i++)
             { sRecordCounts[i] = -1; }

             // Re-create main cache
             createCache (4, 1);
          }
          catch (Exception ex)
          {
             Log.e (cTag, "Fail to create cache");
          }
          finally
          { sLock.unlock(); }
       }
    }	

    /**
     * Get the last modification time of request file
     *
     * @param    HttpServletRequest req  request
     * @return   long                    modified timestamp
     */
    public long getLastModified (HttpServletRequest req)
    {
       // Stays -1 whenever sChanged is set, or when the request is not a single-directory list
       // without an address.
       long timeStamp = -1L;

       if (!sChanged)
       {
          // Parse the request as a list command; errors are ignored here
          SmsParameter smsParams = new SmsParameter ();
          int cmdId = -1;

          try { cmdId = handleRequest (req, null, (byte) LIST_DIR_CMD, smsParams, false); }
          catch (Exception ex) { }

          if ((cmdId == LIST_DIR_CMD) && (smsParams.mAddress == null))
          {
             String[] dirs;
             // With no "d" parameter the list defaults to directory 4, the one that createListResp
             // pre-builds.
             int dirId = 4;
             int numDirs = 1;

             if (smsParams.mDirId != null)
             {
                dirs = smsParams.mDirId.split("[,;]");
                numDirs = dirs.length;
                // The pattern match ensures this is a digit from 0 to 4.
                dirId = dirs[0].charAt(0) - '0';
             }

             // Only single-directory lists are cached, so only those have a timestamp.
             if (numDirs == 1)
             {
                File cacheFile = new File (mCacheDir,
                      MessageUtils.getUniqueFileName (dirId, smsParams.mBlockId));

                try
                {
                   sLock.lock();

                   if (cacheFile.exists())
                   { timeStamp = cacheFile.lastModified(); }
                }
                finally { sLock.unlock(); }
             }
          }
       }

       return timeStamp;
    }

    @Override
    protected byte getMethod (int cmdId)
    { return cMethods[cmdId]; }
   
    @Override
    protected int getNumCmd ()
    { return cMethods.length; }
   
    @Override
    protected int getNumParam ()
    { return cParamList.length; }

    @Override
    protected byte getOptParamsMap (int cmdId)
    { return cOptionalParams[cmdId]; }

    @Override
    protected String getParamName (byte id)
    { return cParamList[id]; }
   
    @Override
    protected byte getReqParamsMap (int cmdId)
    { return cRequiredParams[cmdId]; }

    @Override
    protected Byte getParamId(String param)
    { return cParamMap.get (param); }
   
    @Override
    protected void getParamValue (byte paramId, String paramDesc,
                                  String[] values, Object paramObj)
    {
       // Obtain the parameter value
       SmsParameter smsParam = (SmsParameter)paramObj;

       switch (paramId)
       {
       // Case numbers are parameter ids, the positions in cParamList.
       case 0: parseMsgIdParam (paramDesc, values, smsParam);     break;
       case 1: parseAddressParam (paramDesc, values, smsParam);   break;
       case 2: parseDirectoryParam (paramDesc, values, smsParam); break;
       case 3: parseBodyParam (paramDesc, values, smsParam);      break;
       case 4: parseBlockIdParam (paramDesc, values, smsParam);   break;
       }
    }
	
    @Override
    protected void handleCmd (int cmdId, Object paramObj)
            throws IllegalArgumentException, IOException
    {
       SmsParameter smsParam = (SmsParameter)paramObj;
       switch (cmdId)
       {
       // Case numbers are the command ids that index cMethods and the parameter masks.
       case LIST_DIR_CMD: handleLoadMsgListCmd (smsParam);  break;
       case 1: handleDeleteMsgCmd (smsParam);    break;
       case 2: handleSetReadFlagCmd (smsParam);  break;
       case 3: handleSendMsgTextCmd (smsParam);  break;
       case 4: handleLoadMsgCmd (smsParam);      break;
       case 5: handleSaveMsgCmd (smsParam);      break;
       case 6: handleSendMsgIdCmd (smsParam);    break;
       }
    }

    private void parseMsgIdParam (String paramDesc, String[] values,
                                  SmsParameter smsParam)
    {
       if (!cMsgIdPattern.matcher(values[0]).matches())
       { addInvalidParamToList(paramDesc, values); }
       else
       { smsParam.mMsgId = values[0]; }
    }

    private void parseAddressParam (String paramDesc, String[] values,
		                              SmsParameter smsParam)
    {
       if (!cAddressPattern.matcher(values[0]).matches())
       { addInvalidParamToList(paramDesc, values); }
       else
       { smsParam.mAddress = values[0]; }
    }

    private void parseDirectoryParam (String paramDesc, String[] values,
		                                SmsParameter smsParam)
    {
       if (!cDirIdPattern.matcher(values[0]).matches())
       { addInvalidParamToList(paramDesc, values); }
       else
       { smsParam.mDirId = values[0]; }
    }

    private void parseBodyParam (String paramDesc, String[] values,
                                 SmsParameter smsParam)
    { smsParam.mBody = values[0]; }

    private void parseBlockIdParam (String paramDesc, String[] values,
                                    SmsParameter smsParam)
    {
       int blockId;
       try
       {
          // The block id must be a non-negative integer. Anything else is reported as invalid and
          // mBlockId stays 0.
          blockId = Integer.parseInt (values[0]);
          if (blockId < 0)
          { addInvalidParamToList (paramDesc, values); return; }
       }
       catch (NumberFormatException nfEx)
       {
          addInvalidParamToList (paramDesc, values);
          return;
       }

       smsParam.mBlockId = blockId;
    }

    /**
     * Send the given Message
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleSendMsgTextCmd (SmsParameter smsParam)
                 throws IllegalArgumentException, IOException
    {
       // Every pooled interface taken here is returned in the finally block, even when sending
       // throws.
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          int byteCount = smsInt.sendMessage (smsParam.mAddress, smsParam.mBody);

          sendCountResp (cMsgByteCount, byteCount, cSendSMSTextResp,
                         cCodeIdSmsFailToSendMsgErrorCode,
                         cDescFailToSendMsgError, smsParam.mDirId);
       }
       finally
       { sSmsIntPool.releaseEntry (smsInt); }
    }

    /**
     * Send the given MSG ID
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleSendMsgIdCmd (SmsParameter smsParam)
            throws IllegalArgumentException, IOException
    {
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          int byteCount = smsInt.sendMessage (smsParam.mMsgId);

          sendCountResp (cMsgByteCount, byteCount, cSendSMSIdResp,
                         cCodeIdSmsFailToSendMsgErrorCode,
                         cDescFailToSendMsgError, smsParam.mDirId);
       }
       finally
       { sSmsIntPool.releaseEntry (smsInt); }
    }

    /**
     * Save the given Msg ID
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleSaveMsgCmd (SmsParameter smsParam)
            throws IllegalArgumentException, IOException
    {
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          int byteCount = 0;

          // Without a message id a new message is saved; with one, the existing message is
          // updated.
          if (smsParam.mMsgId == null)
          { byteCount = smsInt.saveMessage ((byte) 3,
                                            smsParam.mAddress, smsParam.mBody); }
          else
          {
             byteCount = smsInt.updateMessage (smsParam.mMsgId,
                                               smsParam.mAddress, smsParam.mBody);
          }

          sendCountResp (cMsgByteCount, byteCount, cSaveSMSResp,
                         cCodeIdSmsFailToSaveMsgErrorCode,
                         cDescFailToSaveMsgError, smsParam.mDirId);
       }
       finally
       { sSmsIntPool.releaseEntry (smsInt); }
    }

    /**
     * Load MsgList
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleLoadMsgListCmd (SmsParameter smsParam)
                 throws IllegalArgumentException, IOException
    {
       MessageUtils.getInstance().setNameTableChanged();

		 // Check if the cached list can be used
		 if (smsParam.mAddress == null)
		 {
          // Get the Directory ID from the parameter
          String[] dirs = null;
          int dirId = 4;
          int numDirs = 1;

          if (smsParam.mDirId != null)
          {
             dirs = smsParam.mDirId.split("[,;]");
             numDirs = dirs.length;
             dirId = dirs[0].charAt(0) - '0';
          }

          // A cached response is used only when there is no address and a single directory. Any
          // other filter is streamed from the store below.
          if (numDirs == 1 && dirId <= 4)
          {
             try
             {
                sLock.lock();

                // Delete the cache and reset the record counts when changed
                if (sChanged)
                {
                   sChanged = false;
                   // While sChanged is set, every cached file and count is dropped before the
                   // requested block is looked up.
                   clearCache();
						 
                   for (int i=0; i<5; i++)
                   { sRecordCounts[i] = -1; }
                }
					
		          File cacheFile = new File (mCacheDir,
                      MessageUtils.getUniqueFileName(dirId, smsParam.mBlockId));

                // The file name is built from the directory and the block id, so each block has
                // its own cache file.
                if (!cacheFile.exists())
                {
                   // Create the cache; fails if the block is out of range
					    if (!createCache (dirId, smsParam.mBlockId))
					    {
					       RespUtils.createSendError (mResponse,
					                cCodeIdSmsFailToLoadListErrorCode,
					                cDescFailToLoadListError, null);
					       // The lock is still released by the finally block on this return.
					       return;
					    }
                }

                FileInputStream fileInputStream =
                                new FileInputStream (cacheFile);
                try
                {
                GZIPInputStream zis = new GZIPInputStream (fileInputStream);
                long timeStamp = cacheFile.lastModified ();
						
					 // Send the cached response
                RespUtils.createSendResp (mResponse, zis, new Date(timeStamp),
                                      null, 0);
                zis.close();
                }
                finally
                { fileInputStream.close(); }
             }
             finally
             { sLock.unlock (); }

             // Return after sent cached version
             return;
          }
       }

       // Grab a resource from the pool
       SmsInterface smsInt = sSmsIntPool.getEntry();
       StringBuilder buf = MessageUtils.getStrBuilder ();
       try
       {
          int totalBlocks, blockSize, count = 0;
			 int totalCount = 0;
          boolean blockFull = false;
          Writer out = null;

          // Get the filters
          String filterStr = SmsInterface.getFilter (smsParam.mDirId, null);
          smsInt.setFilter (filterStr, smsParam.mAddress, true);
			
          SmsInterface.SmsMsgDesc desc = smsInt.new SmsMsgDesc ();

          // if blockbased load, setup starting cursor point
          int startIndex = 0;
          if (smsParam.mBlockId > 0)
          {
             // Block ids start at 1. With 20-row blocks, block 3 starts at row 40. Block 0 never
             // sets blockFull, so every row is written.
             startIndex = (smsParam.mBlockId-1)*sBlockSize;
          }

          // Initiate the JSON message that will be sent back to client
          buf.append("{\"").append(cLoadSMSListResp).append("\":{");

          // Get the next message
          while (smsInt.getNextMsg (desc))
          {
				 // Only rows of the requested block are written, all rows are
				 // counted
		       if (totalCount >= startIndex && !blockFull)
				 {
                // Create the outgoing stream
                if (totalCount == startIndex)
                {
                   buf.append('"').append("MsgDesc").append("\":[");
						
					 	// Headers go out only once a row of the block exists, so the out-of-range
					 	// error below can still be sent as a fresh response.
					 	RespUtils.createSendHeaders (mResponse, null, null, 0);
						out = mResponse.getWriter();
                }
                else
                { buf.append(','); }

                // Write out the string associated with this message
					 out.write (getJSONString (desc, buf));
                count++; 

                // Stop writing once the block holds the rows of one BlockId
                if (smsParam.mBlockId > 0 && count == sBlockSize)
                { blockFull = true; }
            }
            // Rows after the block are still counted, so TotalCount and TotalBlocks cover the
            // whole filtered list.
            totalCount++;
          }

			 // If out-of-range
          if ((smsParam.mBlockId > 1) && (count == 0))
          {
             // Reached only when no row was written, so no headers have been sent yet. Block 1 of
             // an empty list is not an error and yields Count 0.
             RespUtils.createSendError (mResponse,
                             cCodeIdSmsFailToLoadListErrorCode,
                             cDescFailToLoadListError, null);
             return;
          }

			 if (count > 0)
          { buf.append("],"); }
			 else
			 {
				 // Even with no rows written, headers and a writer are still needed for the
				 // summary below.
				 RespUtils.createSendHeaders (mResponse, null, null, 0);
             out = mResponse.getWriter();
			 }

			 // Convert number records to num blocks
          totalBlocks = (totalCount > 0) ? ((totalCount-1)/sBlockSize) + 1 : 0;
          blockSize = sBlockSize;

          // TotalBlocks rounds up: 41 rows at 20 per block give 3 blocks, 40 rows give 2, and 0
          // rows give 0.
          buf.append('"').append("TotalBlocks").append("\":").append(totalBlocks)
             .append(',');
          buf.append('"').append("TotalCount").append("\":").append(totalCount)
             .append(',');
          buf.append('"').append("BlockIndex").append("\":")
             .append(smsParam.mBlockId).append(',');
          buf.append('"').append("BlockSize").append("\":").append(blockSize)
             .append(',');
          buf.append('"').append("Count").append("\":").append(count)
             .append("}}");

          // buf may still hold the closing "]," of the message array, which is written here
          // together with the totals.
          out.write (buf.toString());
          out.flush();
          out.close();
       }
       finally
       {
          // Release the resource back to the pool
          sSmsIntPool.releaseEntry (smsInt);
          MessageUtils.releaseStrBuilder (buf);
       }
    }

    /**
     * Load the given Msg ID
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleLoadMsgCmd (SmsParameter smsParam)
                     throws IllegalArgumentException, IOException
    {
       // Get an SMS interface from the pool
       SmsInterface smsInt = sSmsIntPool.getEntry();
       StringBuilder buf = MessageUtils.getStrBuilder ();
		
       try
       {
          // Get the filters
          String filterStr = SmsInterface.getFilter (null, smsParam.mMsgId);
          SmsInterface.SmsMsgDesc desc = smsInt.new SmsMsgDesc ();
          int count = 0;
          boolean first = true;

          // Set the filter in the interface
          smsInt.setFilter (filterStr, null, true);

          // Send headers before the messages are read
			 RespUtils.createSendHeaders (mResponse, null, null, 0);
          Writer out = mResponse.getWriter ();
			
          // Initiate the JSON message that will be sent back to client
          buf.append("{\"").append(cLoadSMSResp).append("\":{");
                
          // Get the next message
          while (smsInt.getNextMsg (desc))
          {
             // Create the outgoing stream
             if (first)
             {
                first = false;
                buf.append('"').append("MsgDesc").append("\":[");
             }
             else
             { buf.append(','); }

             // Write the string associated with this message
				 out.write (getJSONString (desc, buf));
             count++;
          }

          if (count > 0)
          { buf.append("],"); }

          buf.append('"').append("Count").append("\":").append(count)
             .append("}}");

          out.write (buf.toString());
          out.flush();
          // The read flag below is set after this close, so its result never reaches the client.
          out.close();

          // set the READ flag if it was an unread message
          smsInt.setReadStatus (smsParam.mMsgId, true);
       }
       finally
       {
          // Release the resource back to the pool
          sSmsIntPool.releaseEntry (smsInt);
          MessageUtils.releaseStrBuilder (buf);
       }
    }
	
    /**
     * Delete the given Msg ID
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleDeleteMsgCmd (SmsParameter smsParam)
            throws IllegalArgumentException, IOException
    {
       // Get an SMS interface from the pool
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          int msgCount = smsInt.deleteMessages (smsParam.mDirId,
                                                smsParam.mAddress,
                                                smsParam.mMsgId);

          sendCountResp ("Count", msgCount, cDeleteSMSResp,
                         cCodeIdSmsFailToDeleteMsgErrorCode,
                         cDescFailToDeleteMsgError, smsParam.mDirId);
       }
       finally
       {
          // Release the resource back to the pool
          sSmsIntPool.releaseEntry (smsInt);
       }
    }

    /**
     * Set the READ status for the given Msg ID
     * 
     * @param smsParam   SMSParam obj containing info needed to perform cmd
     * 
     * @throws IllegalArgumentException
     * @throws IOException
    */
    private void handleSetReadFlagCmd (SmsParameter smsParam)
            throws IllegalArgumentException, IOException
    {
       // Get an SMS interface from the pool
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          int msgCount = smsInt.setReadStatus (smsParam.mMsgId, true);

          sendCountResp ("Count", msgCount, cSetReadFlagResp,
                         cCodeIdSmsFailToSetReadFlagErrorCode,
                         cDescFailToSetReadFlagError, smsParam.mDirId);
       }
       finally
       {
          // Release the resource back to the pool
          sSmsIntPool.releaseEntry (smsInt);
       }
    }

    /**
     * Build, Send the success response
     *
     * @param  String  countDesc     Count String
     * @param  int     count         record count of delete/update
     * @param  String  responseStr   response string
     * @param  short   errCode       error code
     * @param  String  errStr        error string
     * @param  String  dirId         associated Directory ID
     *
     * @throws IOException
     */
    private void sendCountResp (String countDesc, int count,
                                String responseStr, short errCode,
                                String errStr, String dirId)
            throws IOException
    {
       // A negative count from the store marks failure and yields the given error instead. Zero is
       // still a success. A success looks like {"DeleteSMSResp":{"DirId":1,"Count":2}}.
       if (count >= 0)
       {
          StringBuilder buf = MessageUtils.getStrBuilder ();
			 try
			 {
             buf.append("{\"").append(responseStr).append("\":{");
                
				 if (dirId != null)
				 {
				 	// Append the directory on which the command was performed
				 	buf.append('"').append("DirId").append("\":").append(dirId)
                   .append(',');
				 }

             buf.append('"').append(countDesc).append("\":").append(count)
                .append("}}");

             RespUtils.createSendMessage (mResponse, buf.toString (),
		                                    null, null, 0);
			 }
			 finally
			 { MessageUtils.releaseStrBuilder (buf); }
       }
       else
       { RespUtils.createSendError (mResponse, errCode, errStr, null); }
    }
	
    // Given a Directory ID, create directory specific cache
    // Make sure that directory looked for exists
    private boolean createCache (int dirId, int startBlock) throws IOException
    {
       StringBuilder buf = MessageUtils.getStrBuilder ();
       SmsInterface smsInt = sSmsIntPool.getEntry();
       try
       {
          String filterStr = SmsInterface.getFilter(Integer.toString(dirId), null);
          int numRecords = 0;

          // A negative entry means the directory has not been counted yet. Otherwise the stored
          // count is reused until the counts are reset to -1.
          if (sRecordCounts[dirId] < 0)
          {
             numRecords = smsInt.getNumRecords (filterStr);
       		    sRecordCounts[dirId] = numRecords;
          }
          else
          { numRecords = sRecordCounts[dirId]; }

          // Uses the same rounding as the list response: 41 records give 3 blocks. Block 1 of an
          // empty directory is still built with Count 0; only a later block past the end returns
          // false.
          int totalBlocks = (numRecords > 0) ? ((numRecords-1)/sBlockSize + 1): 0;

          // Verify if freshly retrieved definitions are out-of-range
          if ((startBlock > 1) && (startBlock > totalBlocks))
          { return false; }

          if (!mCacheDir.exists())
          { MessageUtils.getInstance().makeCacheDir (cTag); }
		
          int offset = 0;
          int limit = 0;
                  
          // if blockbased load, setup starting cursor point and limit
          if (startBlock > 0)
          {
             offset = (startBlock-1)*sBlockSize;
             limit = sBlockSize;
          }

          // count is the number of rows in this block as reported by setFilter. It decides whether
          // "]," is appended and is reported as Count, while TotalCount covers the whole
          // directory.
          int count = smsInt.setFilter (filterStr, null, offset, limit);
          SmsInterface.SmsMsgDesc desc = smsInt.new SmsMsgDesc ();
          boolean first = true;

          // Initiate the JSON message that will be sent back to client
          buf.append("{\"").append(cLoadSMSListResp).append("\":{");

          // Create the zip output & writer for buffer
          File cacheFile = new File (mCacheDir,
                                     MessageUtils.getUniqueFileName (dirId, startBlock));
          // The name comes from the directory and block, the same name that getLastModified and
          // the list command look up.
          FileOutputStream fos = new FileOutputStream (cacheFile);
          boolean written = false;
          try
          {
          GZIPOutputStream zos = new GZIPOutputStream (fos);
          OutputStreamWriter out = new OutputStreamWriter (zos);

          while (smsInt.getNextMsg(desc))
          {
             // Create the outgoing stream
             if (first)
             {
                first = false;
                buf.append('"').append("MsgDesc").append("\":[");
             }
             else
             { buf.append(','); }

             // Write the string associated with this message
				 out.write (getJSONString (desc, buf));
          }

          if (count > 0)
          { buf.append("],"); }

          buf.append('"').append("TotalBlocks").append("\":")
             .append(totalBlocks).append(',');
          buf.append('"').append("TotalCount").append("\":")
             .append(numRecords).append(',');
          buf.append('"').append("BlockIndex").append("\":")
             .append(startBlock).append(',');
          buf.append('"').append("BlockSize").append("\":")
             .append(sBlockSize).append(',');
          buf.append('"').append("Count").append("\":")
             .append(count).append("}}");

          out.write (buf.toString());
          out.flush();
          zos.finish(); 		// Force the GZIP to write out any remaining data
          out.close();
          written = true;
          }
          finally
          {
             // A partly written file is removed so it is never sent
             if (!written)
             {
                fos.close();
                cacheFile.delete();
             }
          }

          return true;
       }
       finally
       {
          sSmsIntPool.releaseEntry (smsInt);
          MessageUtils.releaseStrBuilder (buf);
       }
    }
}
