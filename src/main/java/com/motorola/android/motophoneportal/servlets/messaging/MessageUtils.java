/*
 * Process-wide helper, created once through createInstance, that matches phone numbers to contacts
 * and builds SQL-style filter fragments and escaped strings for the messaging servlets. Numbers
 * are compared by a normalized key made of their last seven digits in reverse order.
 * getNameAndPhoneType looks such keys up in a table built from the contacts provider, rebuilding
 * it after setNameTableChanged marks it stale. mLock guards the table and its stale flag, while
 * the contacts query itself runs outside the lock. The string helpers borrow a StringBuilder from
 * a shared pool and return it in a finally block.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.utility.Cache;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public final class MessageUtils
{
   /**
    * Number of StringBuilders created for the pool at class load, each with initial capacity
    * BUFFER_SIZE.
    */
   private static final int POOL_SIZE = 15;
   /**
    * Digits kept in a normalized lookup key; numbers ending in the same seven digits share a key.
    */
   private static final int PHONE_NORM_NUMBER_LEN = 7;

   private static MessageUtils sSelf = null;
   private static final String cLogicAND = " AND ";
   private static final String cLogicOR = " OR ";
   /**
    * The own number is reported with cMobilePhoneType and numbers with no contact match with
    * cUnknownPhoneType.
    */
   private static final String cMobilePhoneType = "2";
   private static final String cUnknownPhoneType = "0";

   /**
    * Maps a normalized number key to {display name, phone type}; it is replaced as a whole by
    * createNameLookupTable or createEmptyTable, never edited in place.
    */
   private Hashtable<String, String[]> mNameLookupTable = null;
   /**
    * Own line number normalized at its full length, so it holds all its digits reversed; stays
    * empty when the device reports no number.
    */
   private String mMyNormNumber = MessageUtils.cEmptyString;
   private Context mContext = null;
   private ContentResolver mCtResolver = null;
   private ReentrantLock mLock = null;
   /**
    * Starts true so the first lookup builds the table; set again by setNameTableChanged.
    */
   private boolean mNameTableChanged = true;
   private Handler mHandler = null;
   private Vector<MessageBase> mMsgList = null;
   private boolean mFirstPost = true;
   private int mUniqueId = 0;

   static private final int BUFFER_SIZE = 512;
   
   // global string builder
   static private Cache<StringBuilder> sStrBuilderPool = new Cache<StringBuilder>();

   /**
    * Column indexes for cContactPhones, resolved from the first non-empty contacts cursor and
    * reused afterwards.
    */
   private static int[] sColumns = null;
   
   static
   {
      for (byte i = 0; i < POOL_SIZE; ++i)
         sStrBuilderPool.addCacheEntry(new StringBuilder(BUFFER_SIZE));
   }

   /**
    * Order matters: createNameLookupTable reads number, name, then type by position through
    * sColumns.
    */
   static private final String[] cContactPhones = { 
      Contacts.Phones.NUMBER,
      Contacts.People.DISPLAY_NAME,
      Contacts.PhonesColumns.TYPE
      };

   public static final String cItemSeparatorPattern = "[,;]";
   public static final String cItemSeparator = ",";
   public static final String cEmptyString = "";

   /**
    * Creates the singleton only when none exists and both arguments are non-null; otherwise
    * returns the existing instance, which is null before a successful creation or after clearSelf.
    */
   public static MessageUtils createInstance(Context ctx, Handler handler)
   {
      if (sSelf == null && ctx != null && handler != null)
         sSelf = new MessageUtils(ctx, handler);

      return sSelf;
   }

   public static MessageUtils getInstance()
   {
      return sSelf;
   }

   public static void clearSelf()
   {
      if (sSelf != null)
         sSelf = null;
   }

   public Handler getHandler()
   {
      return mHandler;
   }

   /**
    * Returns the directory under the app cache directory whether or not mkdir created it, so an
    * existing directory is reused.
    */
   public File makeCacheDir(String dirName)
   {
      File cacheDir = new File(mContext.getCacheDir(), dirName);
      cacheDir.mkdir();
      return cacheDir;
   }

   /**
    * Only marks the table stale; the next getNameAndPhoneType call rebuilds it.
    */
   public void setNameTableChanged()
   {
      mLock.lock();
      mNameTableChanged = true;
      mLock.unlock();
   }

   public void postInitUpdateDelay(MessageBase msgObject)
   {
      boolean needPost = (mMsgList.size() == 0);

      mMsgList.add(msgObject);
      
   }

   public void postNextUpdateDelay(boolean clearCache)
   {
      try
      {
         mLock.lock();
         
         if (mFirstPost)
         {
            mFirstPost = false;
         }
      }
      finally
      {
         mLock.unlock(); 
      }
   }

   /**
    * Maps a list of directory indexes to their type strings joined by commas: "0;2" with dirToType
    * {"a","b","c"} gives "a,c". An index past the table ends the scan: if it equals
    * specialDirValue the result is null, otherwise IllegalArgumentException is thrown, as it is
    * for any non-numeric item. A null dirId returns null.
    */
   public static String dirToType(String dirId, String[] dirToType, byte specialDirValue)
   throws IllegalArgumentException
   {
      String type = null;

      if (dirId != null)
      {
         StringBuilder typeStrBuilder = getStrBuilder();

         try
         {
            boolean validDirId = true;

            try
            {
               byte specialDir = specialDirValue;
               String[] dirIds = dirId.split(cItemSeparatorPattern);

               for (int i = 0; i < dirIds.length; i++)
               {
                  int id = Integer.parseInt(dirIds[i]);

                  if (id < dirToType.length)
                  {
                     if (i > 0)
                        typeStrBuilder.append(MessageUtils.cItemSeparator);
                     typeStrBuilder.append(dirToType[id]);
                  }
                  else
                  {
                     // A special value anywhere in the list makes the whole result null, even
                     // after earlier valid indexes were appended.
                     if (id == specialDir)
                        validDirId = false;
                     else
                        throw new IllegalArgumentException("Invalid dirId");
                     break;
                  }
               }

               if (validDirId)
                  type = typeStrBuilder.toString();
            }

            catch (NumberFormatException e)
            {
               throw new IllegalArgumentException("Invalid char in dirId");
            }
         }
         finally
         {
            releaseStrBuilder(typeStrBuilder);
         }
      }

      return type;
   }

   /**
    * Returns two comma-joined strings in the order of the numbers in address: their contact names
    * and their phone types. A number missing from the table gets myName and the mobile type when
    * it matches the device's own number, else an empty name and the unknown type; a known number
    * followed by an unknown one gives names ending in "," and types ending in ",0".
    */
   public String[] getNameAndPhoneType(String address, String myName)
   {
      String[] numbers = address.split(cItemSeparatorPattern);
      String[] addrNameArray = new String[2]; // 2 is number of name & phone types

      // The rebuild happens before mLock is taken here; it locks only around its flag and table
      // updates, keeping the contacts query outside the lock.
      if (mNameTableChanged || mNameLookupTable == null)
         createNameLookupTable();

      StringBuilder nameString = MessageUtils.getStrBuilder();
      StringBuilder phoneTypeString = MessageUtils.getStrBuilder();

      try
      {
         mLock.lock();

         for (int i = 0; i < numbers.length; i++)
         {
            if (i > 0) 
            {
               nameString.append(MessageUtils.cItemSeparator);
               phoneTypeString.append(MessageUtils.cItemSeparator);
            }

            // explicitly defined the length of the normalized number
            String normalizedNum = getNormalizedNumber(numbers[i],
                        MessageUtils.PHONE_NORM_NUMBER_LEN);
            String[] nameInfo = null;

            if (mNameLookupTable != null)
               nameInfo = mNameLookupTable.get(normalizedNum);

            if (nameInfo == null)
            {
               nameInfo = new String[2]; // 2 is number of name & phone types
               if (matchedMyNumber(numbers[i]))
               {
                  nameInfo[0] = myName;
                  nameInfo[1] = cMobilePhoneType;
               }
               else
               {
                  nameInfo[0] = MessageUtils.cEmptyString;
                  nameInfo[1] = cUnknownPhoneType;
               }
            }

            nameString.append(nameInfo[0]);
            phoneTypeString.append(nameInfo[1]);
         }

         addrNameArray[0] = nameString.toString();
         addrNameArray[1] = phoneTypeString.toString();

         return addrNameArray;
      }
      finally
      {
         mLock.unlock();
         MessageUtils.releaseStrBuilder(nameString);
         MessageUtils.releaseStrBuilder(phoneTypeString);
      }
   }

   /**
    * Public form using the seven-digit key, the same key the lookup table uses.
    */
   public String getNormalizedNumber(String address)
   {
      return getNormalizedNumber(address, MessageUtils.PHONE_NORM_NUMBER_LEN);
   }

   /**
    * Builds an OR group of equality tests, ANDed onto any existing filter: filter "read=1", col
    * "address" and value "5,6" give "read=1 AND (address='5' OR address='6')". With a null col or
    * value the filter is returned unchanged.
    */
   public static String constructFilter(String filter, String col, String value)
   {
      String newFilter = filter;

      if (col != null && value != null)
      {
         String[] valueStrs = value.split(cItemSeparatorPattern);

         StringBuilder filterString = getStrBuilder();

         try
         {
            if (filter != null)
               filterString.append(filter).append(cLogicAND);

            String startTerm = "='";
            String endTerm = "'";

            filterString.append("(").append(col).append(startTerm);

            for (int i = 0; i < valueStrs.length; i++)
            {
               if (i > 0)
                  filterString.append(cLogicOR).append(col).append(startTerm);

               // double the quotes so the value stays inside the SQL literal
               filterString.append(valueStrs[i].replace("'", "''")).append(endTerm);
            }
            filterString.append(")");

            newFilter = filterString.toString();
         }
         finally
         {
            releaseStrBuilder(filterString);
         }
      }

      return newFilter;
   }

   /**
    * Turns a comma or semicolon list into seven-digit reversed keys, one per item in order; a null
    * address returns null.
    */
   public Vector<String> getAddressFilter(String address)
   {
      Vector<String> filterArray = null;

      if (address != null)
      {
         String[] filterStringList = address.split(cItemSeparatorPattern);
         filterArray = new Vector<String>();
         for (int i = 0; i < filterStringList.length; i++)
         {
            filterArray.add(getNormalizedNumber(filterStringList[i]));
         }
      }

      return filterArray;
   }

   /**
    * Synchronized so concurrent callers get distinct values; the first call returns 1.
    */
   public synchronized int getUniqueId()
   {
      return ++mUniqueId;
   }

   /**
    * Escapes for a double-quoted JSON-style literal: quote, slash and backslash get a leading
    * backslash, and backspace, form feed, newline, carriage return and tab become two-character
    * escapes; every other character, including other control characters, passes through unchanged.
    */
   public static String escapeString(String str)
   {
      if (str == null)
         return null;

      int len = str.length();
      char c;

      StringBuilder buf = MessageUtils.getStrBuilder();

      try
      {
         for (int i = 0; i < len; i++)
         {
            c = str.charAt(i);

            switch (c)
            {
               case '\"':
               case '/':
               case '\\':
                  buf.append('\\');
                  buf.append(c);
                  break;

               case '\b':
                  buf.append('\\');
                  buf.append('b');
                  break;

               case '\f':
                  buf.append('\\');
                  buf.append('f');
                  break;

               case '\n':
                  buf.append('\\');
                  buf.append('n');
                  break;

               case '\r':
                  buf.append('\\');
                  buf.append('r');
                  break;

               case '\t':
                  buf.append('\\');
                  buf.append('t');
                  break;

               default:
                  buf.append(c);
            }
         }

         return buf.toString();
      }
      finally
      {
         MessageUtils.releaseStrBuilder(buf);
      }
   }

   /**
    * Puts dir in the last decimal digit, so dir 3 and index 12 give "123"; distinct pairs give
    * distinct names while dir stays from 0 to 9.
    */
   public static String getUniqueFileName(int dir, int index)
   {
      return String.valueOf(index * 10 + dir);
   }

   /**
    * Appends LIMIT then OFFSET, leaving out a clause whose value is 0: ("date DESC", 20, 40) gives
    * "date DESC LIMIT 20 OFFSET 40". A negative offset or limit returns origStr untouched, and a
    * null origStr with valid values yields just the clauses.
    */
   public static String addOffsetLimitString(String origStr, int offset, int limit)
   {
      if (offset >= 0 && limit >= 0)
      {
         StringBuilder strBuf =
            MessageUtils.getStrBuilder();

         try
         {
            if (origStr != null)
               strBuf.append(origStr);

            if (limit > 0)
               strBuf.append(" LIMIT ").append(limit);
            if (offset > 0)
               strBuf.append(" OFFSET ").append(offset);

            return strBuf.toString();
         }
         finally
         {
            MessageUtils.releaseStrBuilder(strBuf);
         }
      }
      return origStr;
   }


   /**
    * A borrowed builder must go back through releaseStrBuilder after any toString call, since
    * release empties it for its next user.
    */
   public static StringBuilder getStrBuilder()
   {
      return sStrBuilderPool.getEntry();
   }

   public static void releaseStrBuilder(StringBuilder strBuilder)
   {
      strBuilder.setLength(0);
      sStrBuilderPool.releaseEntry(strBuilder);
   }

   /**
    * Reads the device's own number once; later changes to it are not picked up by this instance.
    */
   private MessageUtils(Context ctx, Handler handler)
   {
      mContext = ctx;
      mCtResolver = ctx.getContentResolver();

      TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

      String myNumber = telManager.getLine1Number();

      if (myNumber != null)
         mMyNormNumber = getNormalizedNumber(myNumber, myNumber.length());

      mLock = new ReentrantLock();

      mHandler = handler;
      mMsgList = new Vector<MessageBase>();
   }

   /**
    * Queries all contact phone rows and builds a fresh table outside the lock, then swaps it in
    * under mLock; an empty result or a null cursor installs an empty table instead.
    */
   private void createNameLookupTable()
   {
      // Cleared before the query, so a change during the query leaves it set.
      mLock.lock();
      mNameTableChanged = false;
      mLock.unlock();

      Cursor contactsCursor = mCtResolver.query(Contacts.Phones.CONTENT_URI,
            cContactPhones, null, null, "name DESC");

      if (contactsCursor != null)
      {
         if (contactsCursor.moveToFirst())
         {
            if (sColumns == null)
            {
               // retrieve the indexes of the columns we care
               sColumns = new int[cContactPhones.length];
               for (int i = 0; i < cContactPhones.length; i++)
               {
                  sColumns[i] = contactsCursor.getColumnIndex(cContactPhones[i]);
               }
            }

            int count = contactsCursor.getCount();
            // Sized so count entries fit under the default 0.75 load factor: for 100 rows the
            // capacity is 136, which holds up to 102 entries before growing.
            Hashtable<String, String[]> lookupTable =
               new Hashtable<String, String[]>((count + 2) * 4 / 3);

            do
            {
               String name = null;
               String number = null;
               String type = null;

               int col = 0;
               number = contactsCursor.getString(sColumns[col++]);
               name = contactsCursor.getString(sColumns[col++]);
               type = contactsCursor.getString(sColumns[col++]);

               if (name == null)
                  name = cEmptyString; // initialized to ""

               if (number != null)
               {
                  String[] nameInfo =
                  {name, type};
                  String normalizedNum = getNormalizedNumber(number, PHONE_NORM_NUMBER_LEN);
                  // Rows sharing a key overwrite one another, so the last row in the query's "name
                  // DESC" order wins.
                  if (normalizedNum.length() > 0) // ignore empty numbers
                     lookupTable.put(normalizedNum, nameInfo);
               }
            }
            while (contactsCursor.moveToNext());

            mLock.lock();
            mNameLookupTable = lookupTable;
            mLock.unlock();
         }
         else
            createEmptyTable();

         contactsCursor.close();
      }
      else
         createEmptyTable();
   }

   private void createEmptyTable()
   {
      mLock.lock();
      mNameLookupTable = new Hashtable<String, String[]>(1);
      mLock.unlock();
   }

   /**
    * Keeps up to length digits taken from the end of the number's network portion, stored in
    * reverse: "555-123-4567" with length 7 gives "7654321". When no digit is found, or the
    * extraction throws, the trimmed input is returned as is; null or blank input or a non-positive
    * length gives an empty string.
    */
   private String getNormalizedNumber(String address, int length)
   {
      if (address == null || length <= 0)
         return MessageUtils.cEmptyString;

      String retNumber = address.trim();

      if (retNumber.length() == 0)
         return MessageUtils.cEmptyString;

      try
      {
         char[] normalizedNumber = new char[length];

         String networkPortion = PhoneNumberUtils.extractNetworkPortion(retNumber);

         // collect the last digits in reverse order
         int counter = 0;
         for (int indx = networkPortion.length() - 1; indx >= 0 &&
                  counter < length; --indx)
         {
            char c = networkPortion.charAt(indx);
            if (c >= '0' && c <= '9') // only add digits
               normalizedNumber[counter++] = c;
         }

         if (counter != 0)
            retNumber = new String(normalizedNumber, 0, counter);
      } catch (Exception e)
      {
         // If extract network returns null, just keep the trimmed retNumber
      }

      return retNumber;
   }

   /**
    * Normalizes the number at its own length so all its digits are kept reversed, then compares
    * from the last digit backwards against the own number. Inputs with at least seven digits match
    * when their digits agree over the shorter length; shorter inputs must equal the own number
    * exactly. With own number 5551234567, "123-4567" matches but "4567" does not.
    */
   private boolean matchedMyNumber(String number)
   {
      boolean matched = false;
      String normalizedNum = getNormalizedNumber(number, number.length());
      int numLen = normalizedNum.length();
      int myNumLen = mMyNormNumber.length();

      if ((myNumLen > 0) && ((numLen >= PHONE_NORM_NUMBER_LEN) || ((numLen < PHONE_NORM_NUMBER_LEN) && (myNumLen == numLen))))
      {
         matched = true;
         for (int i = 0; i < numLen && i < myNumLen && matched; i++)
         {
            if (mMyNormNumber.charAt(i) != normalizedNum.charAt(i))
               matched = false;
         }
      }

      return matched;
   }
}
