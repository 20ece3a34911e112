/*
 * Shared helpers for the messaging handlers, held by one instance made with createInstance, plus
 * static methods. Numbers are normalized to their trailing digits in reverse order. These keys
 * drive the contact lookup used by getNameAndPhoneType and the own-number match. The table is
 * rebuilt lazily after setNameTableChanged, with mLock guarding the flag and the table swap. Query
 * fragments, directory-to-type lists, JSON-style escaping and file names are built with
 * StringBuilders taken from a static pool, and each one is returned in a finally block.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.handlers.contact.ContactAccessor;
import com.motorola.android.motophoneportal.utility.Cache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class MessageUtils {

    /**
     * Lists in parameters and results use ';'; cItemSeparatorPattern is the regex form used with
     * split.
     */
    public static final String cItemSeparator = ";";
    public static final String cItemSeparatorPattern = "[;]";
    public static final String cEmptyString = "";



    /**
     * The static block fills the pool with POOL_SIZE builders, each created with BUFFER_SIZE
     * capacity.
     */
    private static final int BUFFER_SIZE = 512;
    private static final int POOL_SIZE = 10;

    /**
     * Phone-type codes that getNameAndPhoneType reports for the own number and for unmatched
     * numbers.
     */
    private static final String cMobilePhoneType = "2";
    private static final String cUnknownPhoneType = "0";

    private static final String cLogicAND = " AND ";
    private static final String cLogicOR = " OR ";


    private static MessageUtils sSelf = null;
    private static Cache<StringBuilder> sStrBuilderPool = new Cache<StringBuilder>();

    /**
     * Maps a 7-digit normalized number to a {name, phone type} pair; null until first built.
     */
    private HashMap<String, String[]> mNameLookupTable = null;
    /**
     * Own number with all its digits reversed; it stays empty when the line number is unavailable,
     * and matchMyNumber then finds no match.
     */
    private String mMyNormNumber = "";
    private Context mContext = null;
    private ContentResolver mCtResolver = null;
    /**
     * Guards mNameTableChanged, the table swap and lookups, and mFirstPost.
     */
    private ReentrantLock mLock = null;
    private boolean mNameTableChanged = true;
    private Handler mHandler = null;
    private ArrayList<MessageBase> mMsgList = null;
    private boolean mFirstPost = true;
    private int mUniqueId = 0;

    /**
     * Digits kept for lookup keys: "555-123-4567" and "+1 555 123 4567" both become "7654321".
     */
    private static final int PHONE_NORM_NUMBER_LEN = 7;

    static {
        for (int i = 0; i < POOL_SIZE; i++) {
            sStrBuilderPool.addCacheEntry(new StringBuilder(BUFFER_SIZE));
        }
    }

    /**
     * Builds the instance only when none exists and both arguments are non-null; otherwise returns
     * the current one, which may be null.
     */
    public static MessageUtils createInstance(Context context, Handler handler) {
        synchronized(MessageUtils.class) {
            if (sSelf == null && context != null && handler != null) {
                sSelf = new MessageUtils(context, handler);
            }
        }
        return sSelf;
    }

    public static MessageUtils getInstance() {
        return sSelf;
    }

    /**
     * Drops the instance so that the next createInstance builds a new one.
     */
    public static void clearSelf() {
        if (sSelf != null) {
            sSelf = null;
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns a subdirectory of the app cache dir, creating it if needed, or null when it is not a
     * directory and cannot be made.
     */
    public File makeCacheDir(String dir_name) {
        File dir = new File(mContext.getCacheDir(), dir_name);
        if (!dir.isDirectory() && !dir.mkdir()) {
            dir = null;
        }
        return dir;
    }

    /**
     * Marks the contacts table stale; the next getNameAndPhoneType rebuilds it.
     */
    public void setNameTableChanged() {
        try {
            mLock.lock();
            mNameTableChanged = true;
        } finally {
            mLock.unlock();
        }
    }

    public void postInitUpdateDelay(MessageBase msg_object) {
        if (mMsgList.size() == 0) {
        }

        mMsgList.add(msg_object);
    }

    public void postNextUpdateDelay(boolean retry) {
        try {
            mLock.lock();
            if (mFirstPost) {
                mFirstPost = false;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Turns ';'-separated directory ids into the matching entries of type, joined with ';'; with
     * type {"1","2"}, "1;0" gives "2;1". An id equal to dir_id_all and outside the type range
     * returns null to mean all directories. Any other out-of-range id, or non-numeric text
     * including an empty string, throws IllegalArgumentException, and a null dir_id returns null.
     */
    public static String dirToType(String dir_id, String[] type, byte dir_id_all)
        throws IllegalArgumentException {
        String dir_id_str = null;
        if (dir_id != null) {
            StringBuilder dir_id_buf = MessageUtils.getStrBuilder();
            try {
                boolean is_dir_id_valid = true;
                try {
                    String[] dir_id_array = dir_id.split(MessageUtils.cItemSeparatorPattern);
                    for (int i = 0; i < dir_id_array.length; i++) {
                        int dir = Integer.parseInt(dir_id_array[i]);
                        if (dir >= 0 && dir < type.length) {
                            if (i > 0) {
                                dir_id_buf.append(MessageUtils.cItemSeparator);
                            }
                            dir_id_buf.append(type[dir]);
                        } else if (dir == dir_id_all) {
                            is_dir_id_valid = false;
                            break;
                        } else {
                            throw new IllegalArgumentException("Invalid dirId");
                        }
                    }
                    if (is_dir_id_valid) {
                        dir_id_str = dir_id_buf.toString();
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid char in dirId");
                }
            } finally {
                MessageUtils.releaseStrBuilder(dir_id_buf);
            }
        }
        return dir_id_str;
    }

    /**
     * Returns two ';'-joined strings, names and phone types, one item per number in number_list in
     * the same order. A number with no contact entry that matches the own number gets name and
     * type 2; any other gets an empty name and type 0.
     */
    public String[] getNameAndPhoneType(String number_list, String name) {
        String [] number = number_list.split(cItemSeparatorPattern);
        String [] name_type = new String[2];

        // Rebuilt before the lock is taken, so the contacts query does not run under it.
        if (mNameTableChanged || mNameLookupTable == null) {
            createNameLookupTable();
        }

        StringBuilder name_buf = MessageUtils.getStrBuilder();
        StringBuilder type_buf = MessageUtils.getStrBuilder();
        try {
            mLock.lock();

            for (int i = 0; i < number.length; ++i) {
                if (i > 0) {
                    name_buf.append(cItemSeparator);
                    type_buf.append(cItemSeparator);
                }

                String [] name_type_part = null;
                String num = getNormalizedNumber(number[i], PHONE_NORM_NUMBER_LEN);
                if (mNameLookupTable != null) {
                    name_type_part = mNameLookupTable.get(num);
                }
                if (name_type_part == null) {
                    name_type_part = new String[2];
                    if (matchMyNumber(number[i])) {
                        name_type_part[0] = name;
                        name_type_part[1] = cMobilePhoneType;
                    } else {
                        name_type_part[0] = MessageUtils.cEmptyString;
                        name_type_part[1] = cUnknownPhoneType;
                    }
                }
                name_buf.append(name_type_part[0]);
                type_buf.append(name_type_part[1]);
            }
            name_type[0] = name_buf.toString();
            name_type[1] = type_buf.toString();
        } finally {
            mLock.unlock();
            MessageUtils.releaseStrBuilder(name_buf);
            MessageUtils.releaseStrBuilder(type_buf);
        }

        return name_type;
    }

    /**
     * Public form that uses the 7-digit lookup key length.
     */
    public String getNormalizedNumber(String original_number) {
        return getNormalizedNumber(original_number, PHONE_NORM_NUMBER_LEN);
    }

    /**
     * Builds an SQL selection that matches column_name against each ';'-separated value, ANDed to
     * an existing filter. Filter "read=1", column "type" and value "1;2" give "read=1 AND
     * (type='1' OR type='2')"; a null column or value returns filter unchanged.
     */
    public static String constructFilter(String filter, String column_name, String filter_val) {
        if (column_name == null || filter_val == null) {
            return filter;
        }

        String[] f = filter_val.split(cItemSeparatorPattern);
        StringBuilder filter_buf = MessageUtils.getStrBuilder();
        try {
            if (filter != null) {
                filter_buf.append(filter).append(cLogicAND);
            }
            String value_term = "'";
            String filter_term = "='";
            filter_buf.append("(").append(column_name).append(filter_term);
            for (int i = 0; i < f.length; i++) {
                if (i > 0) {
                    filter_buf.append(cLogicOR)
                              .append(column_name)
                              .append(filter_term);
                }
                // double single quotes so the value stays inside the SQL literal
                filter_buf.append(f[i].replace("'", "''")).append(value_term);
            }
            filter_buf.append(")");

            filter = filter_buf.toString();
        } finally {
            MessageUtils.releaseStrBuilder(filter_buf);
        }

        return filter;
    }

    /**
     * Normalizes each ';'-separated address to its 7-digit key for comparison with lookup keys;
     * null input returns null.
     */
    public ArrayList<String> getAddressFilter(String msg_address) {
        ArrayList<String> f = null;
        if (msg_address != null) {
            String[] num = msg_address.split(cItemSeparatorPattern);
            f = new ArrayList<String>();
            for (int i = 0; i < num.length; i++) {
                f.add(getNormalizedNumber(num[i]));
            }
        }

        return f;
    }

    /**
     * Synchronized so concurrent callers get distinct ids; the first is 1.
     */
    public synchronized int getUniqueId() {
        return ++mUniqueId;
    }

    /**
     * Escapes quote, slash, backslash and the \n \f \r \t \b controls with backslashes as in JSON
     * string literals. Other characters, including other control characters, pass through, and
     * null returns null.
     */
    public static String escapeString(String str) {
        String s = str;
        if (s != null) {
            int len = s.length();
            StringBuilder str_buf = MessageUtils.getStrBuilder();
            try {
                for (int i = 0; i < len; i++) {
                    char ch = s.charAt(i);
                    switch (ch) {
                        case '"':
                        case '/':
                        case '\\':
                            str_buf.append('\\');
                            str_buf.append(ch);
                            break;

                        case '\n':
                            str_buf.append('\\');
                            str_buf.append('n');
                            break;

                        case '\f':
                            str_buf.append('\\');
                            str_buf.append('f');
                            break;

                        case '\r':
                            str_buf.append('\\');
                            str_buf.append('r');
                            break;

                        case '\t':
                            str_buf.append('\\');
                            str_buf.append('t');
                            break;

                        case '\b':
                            str_buf.append('\\');
                            str_buf.append('b');
                            break;

                        default:
                            str_buf.append(ch);
                            break;
                    }
                }
                s = str_buf.toString();
            } finally {
                MessageUtils.releaseStrBuilder(str_buf);
            }
        }

        return s;
    }

    /**
     * Packs id and dir_id into one decimal number: id 42 in dir 3 gives "423"; pairs stay distinct
     * only while dir_id is 0..9.
     */
    public static String getUniqueFileName(int dir_id, int id) {
        return String.valueOf(id * 10 + dir_id);
    }

    /**
     * Appends LIMIT and OFFSET clauses to a sort order and leaves out zero values; a negative
     * offset or limit returns sort_order as is. ("date DESC", 40, 20) gives "date DESC LIMIT 20
     * OFFSET 40", and a null sort order with both zero gives an empty string.
     */
    public static String addOffsetLimitString(String sort_order, int offset, int limit) {
        String order = sort_order;
        if (offset >= 0 && limit >= 0) {
            StringBuilder order_buf = MessageUtils.getStrBuilder();
            try {
                if (sort_order != null) {
                    order_buf.append(sort_order);
                }
                if (limit > 0) {
                    order_buf.append(" LIMIT ").append(limit);
                }
                if (offset > 0) {
                    order_buf.append(" OFFSET ").append(offset);
                }
                order = order_buf.toString();
            } finally {
                MessageUtils.releaseStrBuilder(order_buf);
            }
        }

        return order;
    }

    public static StringBuilder getStrBuilder() {
        return sStrBuilderPool.getEntry();
    }

    /**
     * Clears the builder before it goes back to the pool so the next caller starts empty; release
     * each builder once, after its last use.
     */
    public static void releaseStrBuilder(StringBuilder sb) {
        if (sb != null) {
            sb.setLength(0);
            sStrBuilderPool.releaseEntry(sb);
        }
    }

    /**
     * The own number is normalized with its full length, so every digit is kept, not just the last
     * seven.
     */
    private MessageUtils(Context context, Handler handler) {
        mContext = context;
        mCtResolver = context.getContentResolver();
        TelephonyManager tel_man = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        final String my_number = tel_man.getLine1Number();
        if (my_number != null) {
            mMyNormNumber = getNormalizedNumber(my_number, my_number.length());
        }
        mLock = new ReentrantLock();
        mHandler = handler;
        mMsgList = new ArrayList<MessageBase>();
    }

    private void createNameLookupTable() {
        ContactAccessor contact_accessor = ContactAccessor.getInstance(mContext);
        // The contacts query runs outside the lock. The flag is cleared before the query, so a
        // change during the query leaves it set; swapping in the new table is locked.
        try {
            mLock.lock();
            mNameTableChanged = false;
        } finally {
            mLock.unlock();
        }
        HashMap<String, String[]> lookup_table =
            contact_accessor.getNumberNameLookupTable(mCtResolver);
        try {
            mLock.lock();
            mNameLookupTable = lookup_table;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Keeps up to norm_len digits of the network portion, last digit first. Returns an empty
     * string for null, blank or a non-positive length, and the trimmed input when no digit is
     * found or PhoneNumberUtils throws.
     */
    private String getNormalizedNumber(String number, int norm_len) {
        if (number == null || norm_len <= 0) {
            return MessageUtils.cEmptyString;
        }

        String num = number.trim();
        if (num.length() == 0) {
            return MessageUtils.cEmptyString;
        }

        try {
            int i = 0;
            char[] digit = new char[norm_len];

            String valid_num = PhoneNumberUtils.extractNetworkPortion(num);
            int valid_len = (valid_num != null)? valid_num.length() : 0;

            // collect digits from the end, so the result holds the last digits reversed
            if (valid_len > 0) {
                for (int j = valid_len - 1; j >= 0 && i < digit.length; --j) {
                    char ch = valid_num.charAt(j);
                    if (ch >= '0' && ch <= '9') {
                        digit[i++] = ch;
                    }
                }
            }
            if (i != 0) {
                num = new String(digit, 0, i);
            }
        } catch (RuntimeException e) {
            // keep the trimmed number
        }

        return num;
    }

    /**
     * Compares the candidate's trailing digits with the own number. A candidate of seven or more
     * digits matches when they agree over the shorter reversed length; a shorter one needs equal
     * length. Own "+15551234567" reverses to "76543215551" and "123-4567" to "7654321", which
     * matches.
     */
    private boolean matchMyNumber(String possible_number) {
        boolean match_found = false;
        String possible_normnum = getNormalizedNumber(possible_number, possible_number.length());
        int len = possible_normnum.length();
        int my_number_len = mMyNormNumber.length();
        if (my_number_len > 0) {
            if (len >= PHONE_NORM_NUMBER_LEN) {
                match_found = matchMyNumUpTo(possible_normnum);
            } else if (my_number_len == len) {
                match_found = matchMyNumUpTo(possible_normnum);
            }
        }
        return match_found;
    }

    /**
     * True when both strings agree over the shorter of their lengths.
     */
    private boolean matchMyNumUpTo(String phone_number) {
        boolean match_found = true;
        char c1, c2;
        int my_number_len = mMyNormNumber.length();
        int len = phone_number.length();
        for (int i = 0; i < len && i < my_number_len && match_found; ++i) {
            c1 = mMyNormNumber.charAt(i);
            c2 = phone_number.charAt(i);
            if (c1 != c2) {
                match_found = false;
            }
        }
        return match_found;
    }
}
