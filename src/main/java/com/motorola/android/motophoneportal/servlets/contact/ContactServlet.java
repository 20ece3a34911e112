/*
 * Serves the phone's contacts over HTTP as JSON. GET reads one contact, a list, the group names or
 * a photo, and also produces backup and export files. POST creates, updates and deletes contacts,
 * and a multipart POST restores them. Each request is sent on its numeric "c" command to a handler
 * that works on the Contacts provider through the content resolver taken from the servlet context.
 * The whole list, each group's list and the group names are kept as cached JSON strings with a
 * build time that getLastModified reports. Content observers drop these strings when the provider
 * changes, and the next read rebuilds them under mLock.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.util.Log;

import com.motorola.android.motophoneportal.servlets.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.servlets.pictureview.PictureViewServlet;
import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.servlets.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.servlets.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request threads that reach this servlet instance share its fields. That is why the cached
 * strings, their dates and the restore flag are changed only while mLock is held.
 */
public class ContactServlet extends HttpServlet
{

    private static final boolean LOCAL_LOGV = false;
    static final boolean CONTACT_LOGV = false;

    private static final String TAG = "ContactServlet";

    /**
     * Guards the cached strings, their dates, the per-group maps and mRestoreOngoing. It has to be
     * reentrant: processReadList and handleReadGroupsCommand hold it while they call the
     * update*Cache methods, and those methods lock it again on the same thread.
     */
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Set in init from the "contentResolver" context attribute. Every query, insert, update and
     * delete here goes through it, so init must have run before any request is handled.
     */
    private ContentResolver mContentResolver = null;

    /**
     * Sort order for the cached list builders and for block reads. getBlockIndex uses the same
     * display-name collation, so the block it reports is the block a paged list read would return.
     */
    private static final String CONTACT_DISPLAY_NAME_SORT_ORDER = "display_name COLLATE LOCALIZED ASC";

    // The read all list is a large result set, so it is cached. The cached
    // strings are invalidated by the content observers when the Contact
    // database changes and rebuilt on the next request.
    private String mReadAllListString = null;
    /**
     * Build time of the whole-list string, in milliseconds rounded down to whole seconds, or -1
     * when nothing is cached. getLastModified returns it for list reads that name no group.
     */
    private long mReadAllListDate = -1;
    /**
     * Cached reply for the group-name command. It is null until updateGroupListCache builds it,
     * and null again after mGroupObserver clears it.
     */
    private String mGroupListString = null;
    /**
     * Build time of the group-name reply, rounded to whole seconds, or -1 while that cache is
     * empty.
     */
    private long mGroupListDate = -1;
    /**
     * Cached list replies keyed by group name. cacheGroupList seeds every known group with a null
     * value, and a null value means processReadList builds that group's list on its next read.
     */
    private HashMap<String, String> mReadGroupListStringMap = new HashMap<String, String>();
    /**
     * Build time per group for getLastModified. A missing key or -1 means no date is known, so the
     * list is served in full.
     */
    private HashMap<String, Long> mReadGroupListDateMap = new HashMap<String, Long>();
    /**
     * True while a multipart restore runs. updateContactListCache and updateGroupListCache then
     * skip their builds, so a list taken halfway through an import is not kept as the cache.
     */
    private boolean mRestoreOngoing = false;
    /**
     * Handler taken from the server's context. The three observers get their onChange calls
     * through it, and init posts the first group-list build on it.
     */
    private Handler mUpdateHandler;

    /**
     * Columns for a single contact's detail read. getBlockIndex reuses this projection, although
     * it reads only the id from it.
     */
    private static final String[] detailProjection = new String[]
    { People._ID, People.NAME, People.DISPLAY_NAME, People.NOTES, People.STARRED,
            People.SEND_TO_VOICEMAIL, People.CUSTOM_RINGTONE };

    /**
     * Projection for block reads. Only the id, display name and name columns are read from this
     * cursor; the phone numbers come from a separate Phones query for each contact.
     */
    private static final String[] readAllProjection = new String[]
    { People._ID, People.NAME, People.DISPLAY_NAME, Phones.LABEL, Phones.NUMBER, Phones.NUMBER_KEY,
            Phones.TYPE };

    /**
     * Smallest set of columns, used by the cached list builders and by getMemberIds when all
     * people are wanted.
     */
    private static final String[] baseProjection = new String[]
    { People._ID, People.NAME, People.DISPLAY_NAME };

    private static final String[] phonesProjection = new String[]
    { Phones._ID, Phones.PERSON_ID, Phones.LABEL, Phones.NUMBER, Phones.NUMBER_KEY, Phones.TYPE };

    private static final String[] contactMethodsProjection = new String[]
    { ContactMethods._ID, ContactMethods.DATA, ContactMethods.AUX_DATA, ContactMethods.KIND,
            ContactMethods.LABEL, ContactMethods.TYPE, ContactMethods.ISPRIMARY };

    /**
     * Projection for the group-name cache; only Groups.NAME is read from it.
     */
    private static final String[] groupsProjection = new String[]
    { Groups._ID, Groups.NAME, Groups.SYSTEM_ID };

    /**
     * Observes People.CONTENT_URI together with its descendant URIs. Any change drops the
     * whole-list cache and every per-group list, and marks the contacts section as updated on the
     * status servlet.
     */
    private ContentObserver mPeopleObserver = null;

    /**
     * Observes Groups and drops only the group-name reply, because the contact lists do not carry
     * group names.
     */
    private ContentObserver mGroupObserver = null;

    /**
     * Observes group membership and drops only the per-group lists. The whole list does not depend
     * on membership, so it is kept.
     */
    private ContentObserver mGroupMembershipObserver = null;
    /**
     * Places the "Contacts with phone numbers" pseudo-group first in the group-name reply. That
     * group has no row in the Groups table; getMemberIds resolves it from the Phones table
     * instead.
     */
    private static final boolean ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP = true;

    /**
     * Request parameter that carries a contact id. collectId accepts it only when the whole text
     * parses as an int.
     */
    private static final String __ID_KEY = "i";
    private static final String __ID_STR = "Id";
    private static final String __LOC_STR = "Loc";
    private static final String __DISPLAYNAME_STR = "DisplayName";
    private static final String __FIRSTNAME_STR = "FirstName";
    private static final String __LASTNAME_STR = "LastName";
    private static final String __RINGTONE_STR = "Ringtone";
    private static final String __INDEX_STR = "Index";
    private static final String __TYPE_STR = "Type";
    private static final String __SUBTYPE_STR = "SubType";
    private static final String __LABEL_STR = "Label";
    private static final String __VALUE_STR = "Value";
    private static final String __NOTE_STR = "Notes";
    private static final String __VOICEMAIL_STR = "VoiceMail";
    private static final String __FAV_STR = "Favorite";
    private static final String __NUMBER_STR = "Number";
    private static final String __ADD_STR = "Address";
    private static final String __EMAIL_STR = "Email";
    private static final String __WEB_STR = "Website";
    private static final String __ORG_STR = "Organisation";
    private static final String __COMP_STR = "Company";
    private static final String __POS_STR = "Position";
    /**
     * Request parameter giving the 1-based block number of a paged list read. Without it,
     * processReadList sends the cached whole list instead.
     */
    private static final String __BLOCK_KEY = "blk";
    private static final String __BLOCK_SIZE = "BlockSize";
    private static final String __TOTALCOUNT = "TotalCount";
    private static final String __RETURNCOUNT = "Count";
    private static final String __RETURNBLOCK = "BlockIndex";
    private static final String __TOTALBLOCKS = "TotalBlocks";
    private static final String __CONTACT_RECORD = "ContactRecord";
    private static final String __PHONEBOOK = "PhoneBook";
    /**
     * With filter=all, a block read returns every number of each contact. Any other value returns
     * only the first number.
     */
    private static final String __FILTER_KEY = "filter";
    private static final String __FILTER_ALL_NUMBERS = "all";
    /**
     * ImgPath values with a special meaning. On update, "d" removes the stored photo and "n" keeps
     * it. createContact skips both, and any other value is treated as a picture path.
     */
    private static final String __IMG_DELETE_KEY = "d";
    private static final String __IMG_NOCHANGE_KEY = "n";
    private static final String __IMGPATH_STR = "ImgPath";
    private static final String __GROUP_NAME_KEY = "g";
    private static final String __GROUP_NAME_STR = "GroupName";
    private static final String __GROUP_ARRAY = "GroupArray";
    /**
     * Name of the pseudo-group. getMemberIds maps it to every person who has a phone number, and
     * createContact does not try to add new contacts to it.
     */
    private static final String __GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS = "Contacts with phone numbers";
    private static final String __FORMAT_KEY = "format";
    private static final String __FORMAT_VCARD = "vcard";
    private static final String __FORMAT_OUTLOOKCSV = "outlookcsv";
    private static final String __FORMAT_KOREANCSV = "koreancsv";
    /**
     * Multipart field names for a restore. FILE holds the uploaded file, and clear=on deletes
     * every contact before the import.
     */
    private static final String __RESTORE_FILE_KEY = "FILE";
    private static final String __RESTORE_CLEAR_KEY = "clear";
    private static final String __RESTORE_CLEAR_ON = "on";

    private static final String __CREATE_RESP = "ContactCreateResp";
    private static final String __READ_RESP = "ContactReadResp";
    private static final String __UPDATE_RESP = "ContactUpdateResp";
    private static final String __DELETE_RESP = "ContactDeleteResp";
    private static final String __READ_GROUP_RESP = "GroupReadResp";
    private static final String __READ_ALL_RESP = "ContactReadMultiResp";
    private static final String __DELETE_ALL_RESP = "ContactDeleteMultiResp";
    private static final String __RESTORE_ALL_RESP = "ContactRestoreResp";

    /**
     * Number of records per block in paged reads. Block b starts at cursor position (b-1)*20, so
     * with 45 contacts block 3 starts at position 40 and holds 5 records.
     */
    private static final int BLOCK_SIZE = 20;
    /**
     * Values of the "c" parameter. doGet serves the read, image, group, backup and export
     * commands, while doPost serves create, update, delete and delete-all; each side answers the
     * other's commands as unknown.
     */
    private static final int __ACTION_CREATE = 0;
    private static final int __ACTION_READ_LIST = 1;
    private static final int __ACTION_READ_DETAIL = 2;
    private static final int __ACTION_UPDATE = 3;
    private static final int __ACTION_DELETE = 4;
    private static final int __ACTION_DELETE_ALL = 5;
    private static final int __ACTION_READ_GROUPS = 6;
    private static final int __ACTION_READ_IMAGE = 10;
    private static final int __ACTION_BACKUP_ALL = 20;
    private static final int __ACTION_EXPORT_ALL = 25;

    /**
     * Error codes and descriptions passed to RespUtils.createSendError, one pair per failing
     * operation.
     */
    private static final short CODE_ID_CONTACT_CREATE_ERROR = -401;
    private static final String cDescRecordCreateError = "Fail to Add Contact to Phonebook";

    private static final short CODE_ID_CONTACT_READ_ERROR = -402;
    private static final String cDescRecordReadError = "Fail to read Contact Record in Phonebook";
    private static final String cDescRecordReadErrorOutOfBounds = "Fail to read Contact Record in Phonebook; Out of bounds";

    private static final short CODE_ID_CONTACT_UPDATE_ERROR = -403;
    private static final String cDescRecordUpdateError = "Fail to Update Contact in Phonebook";

    private static final short CODE_ID_CONTACT_DELETE_ERROR = -404;
    private static final String cDescRecordDeleteError = "Fail to Delete Contact from Phonebook";

    private static final short CODE_ID_CONTACT_RESTORE_ERROR = -421;
    private static final String cDescRecordRestoreError = "Fail to Restore Contacts in PhoneBook";

    /**
     * Target size passed to the picture utilities in createImage. In the rotate-and-crop path it
     * is used for both the width and the height.
     */
    private static final int IMG_SCALE = 96;
    /**
     * Delay in milliseconds before init's first group-list build runs on the update handler.
     */
    private static final int SERVLET_INIT_DELAY = 1000; // msec

    /**
     * Reads the handler and the content resolver from servlet context attributes. It then
     * registers three observers with notifyForDescendants set to true, so changes to any child URI
     * also fire them, and schedules a first group-list build. The observers only clear caches;
     * each rebuild waits for the next read.
     */
    public void init()
    {
        ServletContext servletContext = getServletContext();
        mUpdateHandler = (Handler) servletContext
                .getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
        mContentResolver = (ContentResolver) servletContext.getAttribute("contentResolver");

        mPeopleObserver = new ContentObserver(mUpdateHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // Cleared under mLock, so a reply never sends a list dropped after its rebuild.
                mLock.lock();
                try
                {
                    super.onChange(selfChange);
                    // Setting the string to null is what makes processReadList rebuild it. The
                    // date goes back to -1, so getLastModified reports no date until the rebuild.
                    mReadAllListString = null;
                    mReadAllListDate = -1;
                    // Group lists contain the same person records, so an edit to any person drops
                    // all of them too.
                    mReadGroupListStringMap.clear();
                    mReadGroupListDateMap.clear();
                    ((StatusServlet) getServletContext().getAttribute(
                            "com.motorola.android.motophoneportal.servlets.StatusServlet")).setUpdate(StatusServlet.CONTACTS_IDX);
                }
                catch (Exception e)
                {
                    // Exceptions are only logged. The caches are cleared before the status servlet
                    // is notified, so a failed notification still leaves them cleared.
                    Log.e(TAG, e.toString());
                }
                finally
                {
                    mLock.unlock();
                }
            }
        };

        mContentResolver.registerContentObserver(People.CONTENT_URI, true, mPeopleObserver);

        mGroupObserver = new ContentObserver(mUpdateHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                mLock.lock();
                try
                {
                    super.onChange(selfChange);
                    mGroupListString = null;
                    mGroupListDate = -1;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
                finally
                {
                    mLock.unlock();
                }
            }
        };

        mContentResolver.registerContentObserver(Groups.CONTENT_URI, true, mGroupObserver);

        mGroupMembershipObserver = new ContentObserver(mUpdateHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                mLock.lock();
                try
                {
                    super.onChange(selfChange);
                    mReadGroupListStringMap.clear();
                    mReadGroupListDateMap.clear();
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
                finally
                {
                    mLock.unlock();
                }
            }
        };

        mContentResolver.registerContentObserver(GroupMembership.CONTENT_URI, true,
                mGroupMembershipObserver);

        // Builds the group-name cache once, shortly after startup, so the first group read does
        // not pay for the build. If a restore is already running, this build does nothing and the
        // first read builds the cache instead.
        mUpdateHandler.postDelayed(mUpdateGroupListRunnable, SERVLET_INIT_DELAY);

    }

    /**
     * Unregisters the three observers that init registered, so the provider stops calling into a
     * destroyed servlet.
     */
    public void destroy()
    {
        mContentResolver.unregisterContentObserver(mPeopleObserver);
        mContentResolver.unregisterContentObserver(mGroupObserver);
        mContentResolver.unregisterContentObserver(mGroupMembershipObserver);
    }

    /**
     * Runs updateGroupListCache on the handler's thread. Exceptions are logged here, so a failed
     * build does not escape into that thread.
     */
    private Runnable mUpdateGroupListRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                updateGroupListCache();
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Supplies the date that HttpServlet uses for If-Modified-Since handling on GET. Only list and
     * group-name reads have a date, and it comes from the caches. Returning -1 tells HttpServlet
     * that no date is known, so the request is always served in full.
     */
    @Override
    protected long getLastModified(HttpServletRequest req)
    {
        String[] actionStr = req.getParameterValues("c");
        long date = -1;

        if (actionStr == null)
        {
            // No command given, so no modification date is known.
        }
        else
        {
            if (actionStr.length > 1)
            {
                // Several commands given, so no modification date is known.
            }
            else
            {
                int action;
                try
                {
                    // A non-numeric command becomes -1 and ends in the default case, which returns
                    // -1.
                    action = Integer.parseInt(actionStr[0]);
                }
                catch (NumberFormatException e)
                {
                    action = -1;
                }

                switch (action)
                {
                case __ACTION_READ_LIST:
                    String[] groupNames = req.getParameterValues(__GROUP_NAME_KEY);
                    mLock.lock();
                    try
                    {
                    // Without g, the whole-list date applies. With g, its first value is the key
                    // into the per-group date map, and a missing entry gives -1.
                    if (groupNames == null)
                    {
                        date = mReadAllListDate;
                    }
                    else
                    {
                        if (groupNames[0] != null)
                        {
                            Long l = mReadGroupListDateMap.get(groupNames[0]);
                            date = ((l != null) ? l : -1);
                        }
                        else
                        {
                            date = -1;
                        }
                    }
                    }
                    finally
                    {
                        mLock.unlock();
                    }
                    break;
                case __ACTION_READ_GROUPS:
                    // Build time of the group-name reply; it is -1 until that cache is built.
                    date = mGroupListDate;
                    break;
                case __ACTION_READ_DETAIL:
                case __ACTION_CREATE:
                case __ACTION_UPDATE:
                case __ACTION_DELETE:
                case __ACTION_DELETE_ALL:
                case __ACTION_BACKUP_ALL:
                case __ACTION_EXPORT_ALL:
                default:
                    date = -1;
                    break;
                }

            }
        }

        return date;
    }

    /**
     * Rebuilds the whole-list string and stamps it with its build time. While a restore runs it
     * returns without building and leaves the string as it was. Because the lock is reentrant,
     * processReadList can call this while already holding mLock.
     */
    private void updateContactListCache()
    {
        try
        {
            mLock.lock();

            // If a restore is ongoing, don't update the cache
            if (mRestoreOngoing)
                return;

            // cacheContactList returns null when the cursor is null or JSON building fails. The
            // string then stays null, and the next read tries again.
            mReadAllListString = cacheContactList();
            long currentTime = DateTimeUtils.getCurrentTimeMs();

            // HTTP dates only carry whole seconds, so drop the milliseconds
            // to keep if-modified-since comparisons consistent.
            currentTime = (currentTime / 1000) * 1000;
            // Example: 1234567 ms becomes 1234000 ms, which matches the second-resolution date a
            // client echoes back.
            mReadAllListDate = currentTime;
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Follows the same pattern as updateContactListCache, for the group-name reply. cacheGroupList
     * also seeds the per-group maps with every group name it finds, so this build touches those
     * maps as well.
     */
    private void updateGroupListCache()
    {
        try
        {
            mLock.lock();

            // If a restore is ongoing, don't update the cache
            if (mRestoreOngoing)
                return;

            mGroupListString = cacheGroupList();

            long currentTime = DateTimeUtils.getCurrentTimeMs();

            // HTTP dates only carry whole seconds, so drop the milliseconds
            // to keep if-modified-since comparisons consistent.
            currentTime = (currentTime / 1000) * 1000;
            mGroupListDate = currentTime;
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Builds one group's list and its date and stores both under that group name. processReadList
     * calls it while holding mLock. A null list from cacheGroupContactList is stored as null, so
     * the next read builds it again.
     */
    private void updateGroupContactListCache(String groupName)
    {
        try
        {
            mLock.lock();

            long currentTime = DateTimeUtils.getCurrentTimeMs();

            // HTTP dates only carry whole seconds, so drop the milliseconds
            // to keep if-modified-since comparisons consistent.
            currentTime = (currentTime / 1000) * 1000;
            mReadGroupListStringMap.put(groupName, cacheGroupContactList(groupName));
            mReadGroupListDateMap.put(groupName, currentTime);
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Returns the "i" parameter unchanged when it parses as an int, otherwise null. Example: "12"
     * gives "12", while "12a", a missing parameter, or "99999999999" (beyond the int range) gives
     * null.
     */
    private String collectId(HttpServletRequest req)
    {
        String ret = null;
        String id = req.getParameter(__ID_KEY);
        try
        {
            // The parsed value is discarded; parsing only checks that the text is an int.
            Integer.parseInt(id);
            ret = id;
        }
        catch (NumberFormatException e)
        {
            ret = null;
        }

        return ret;
    }

    private void readNum(ContentResolver crsv, String id, JSONObject contact_rec) throws Exception
    {
        Cursor cursor;
        JSONArray num_array = new JSONArray();
        String[] whereArgs =
        { id };

        // Retrieve all the Phone numbers associated with this person
        cursor = crsv.query(Phones.CONTENT_URI, phonesProjection, Phones.PERSON_ID + " = ?",
                whereArgs, Phones.TYPE + " ASC");

        // If the cursor is null, contact_rec gets no Number key.
        if (cursor != null)
        {
            try
            {
                JSONObject num;
                String number;
                String number_type;
                String possible_label;
                // Index is 1-based and follows the type-ascending order of the query.
                int index = 1;
                int numIndex = cursor.getColumnIndex(Phones.NUMBER);
                int typeIndex = cursor.getColumnIndex(Phones.TYPE);
                int labelIndex = cursor.getColumnIndex(Phones.LABEL);

                while (cursor.moveToNext())
                {
                    num = new JSONObject();
                    num_array.put(num);
                    number = cursor.getString(numIndex);
                    number_type = cursor.getString(typeIndex);
                    num.put(__INDEX_STR, Integer.toString(index++));
                    num.put(__TYPE_STR, number_type);
                    // The type column is read as text and parsed for the comparison. Only a custom
                    // type also carries its Label.
                    if (Integer.parseInt(number_type) == Phones.TYPE_CUSTOM)
                    {
                        possible_label = cursor.getString(labelIndex);
                        num.put(__LABEL_STR, possible_label);
                    }
                    // SubType is always "0" in every reader here.
                    num.put(__SUBTYPE_STR, "0");
                    num.put(__VALUE_STR, number);
                }

                // The Number key is added only when the person has at least one number, so clients
                // must allow it to be absent.
                if (num_array.length() > 0)
                {
                    contact_rec.put(__NUMBER_STR, num_array);
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Adds an Organisation array of company and position entries for the person. It follows the
     * same 1-based Index and custom-label rule as readNum. The query passes a null projection, so
     * all columns come back and are found by name.
     */
    private void readOrg(ContentResolver crsv, String id, JSONObject contact_rec) throws Exception
    {
        Cursor cursor;
        JSONArray org_array = new JSONArray();
        String[] whereArgs =
        { id };

        // Retrieve all the Organisations associated with this person
        cursor = crsv.query(Organizations.CONTENT_URI, null, Organizations.PERSON_ID + " = ?",
                whereArgs, Organizations.TYPE + " ASC");

        if (cursor != null)
        {
            try
            {
                JSONObject org_rec;
                String company;
                String position;
                String org_type;
                String possible_label;
                int index = 1;
                int companyIndex = cursor.getColumnIndex(Organizations.COMPANY);
                int positionIndex = cursor.getColumnIndex(Organizations.TITLE);
                int typeIndex = cursor.getColumnIndex(Organizations.TYPE);
                int labelIndex = cursor.getColumnIndex(Organizations.LABEL);

                while (cursor.moveToNext())
                {
                    org_rec = new JSONObject();
                    org_array.put(org_rec);
                    company = cursor.getString(companyIndex);
                    position = cursor.getString(positionIndex);
                    org_type = cursor.getString(typeIndex);

                    org_rec.put(__INDEX_STR, Integer.toString(index++));
                    org_rec.put(__TYPE_STR, org_type);
                    if (Integer.parseInt(org_type) == Phones.TYPE_CUSTOM)
                    {
                        possible_label = cursor.getString(labelIndex);
                        org_rec.put(__LABEL_STR, possible_label);
                    }
                    // org.json's put removes the key when the value is null, so a missing company
                    // or title leaves that key out of the entry.
                    org_rec.put(__COMP_STR, company);
                    org_rec.put(__POS_STR, position);
                }

                if (org_array.length() > 0)
                {
                    contact_rec.put(__ORG_STR, org_array);
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Fills in the id, names, notes, voicemail and starred flags, ringtone and an image link. When
     * the id matches no row, the defaults remain: DisplayName is empty and both flags are "0".
     * FirstName and Notes are then absent, because put with null removes the key.
     */
    private void readBasic(ContentResolver crsv, String id, JSONObject contact_rec) throws Exception
    {
        Cursor cursor;

        String display = null;
        String name = null;
        String notes = null;
        String ringtone = null;
        String isMail = Integer.toString(0);
        String isFav = Integer.toString(0);
        Uri personUri;
        InputStream istream;

        // Retrieve the basic details of the person
        cursor = crsv.query(ContentUris.withAppendedId(People.CONTENT_URI, Long.valueOf(id)),
                detailProjection, null, null, People.NAME + " ASC");

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    display = cursor.getString(cursor.getColumnIndex(People.DISPLAY_NAME));
                    name = cursor.getString(cursor.getColumnIndex(People.NAME));
                    notes = cursor.getString(cursor.getColumnIndex(People.NOTES));
                    // CUSTOM_RINGTONE may be missing from the cursor. getColumnIndex then returns
                    // -1, and the ringtone stays null, which leaves Ringtone out of the reply.
                    if (cursor.getColumnIndex(People.CUSTOM_RINGTONE) != -1)
                        ringtone = cursor.getString(cursor.getColumnIndex(People.CUSTOM_RINGTONE));
                    // Both flags are read as text, so the reply carries strings rather than JSON
                    // numbers.
                    isMail = cursor.getString(cursor.getColumnIndex(People.SEND_TO_VOICEMAIL));
                    isFav = cursor.getString(cursor.getColumnIndex(People.STARRED));
                }

                // now open the input stream to fetch the image.
                // if there is no image, no image path is given.
                personUri = (ContentUris.withAppendedId(People.CONTENT_URI, Long.valueOf(id)));

                // The photo stream is opened only to learn whether a photo exists, and it is
                // closed at once. The reply carries a link that fetches the photo with command 10,
                // not the bytes themselves.
                if ((istream = People.openContactPhotoInputStream(crsv, personUri)) != null)
                {
                    IOUtilities.closeStream(istream);
                    contact_rec.put(__IMGPATH_STR, "/personalportal/contact" + "?c="
                            + __ACTION_READ_IMAGE + "&i=" + id);
                }

                contact_rec.put(__ID_STR, id);
                contact_rec.put(__LOC_STR, "0");

                if (display != null)
                    contact_rec.put(__DISPLAYNAME_STR, display);
                else
                    contact_rec.put(__DISPLAYNAME_STR, "");

                // The whole stored name goes into FirstName, and LastName is always empty. Loc is
                // always "0".
                contact_rec.put(__FIRSTNAME_STR, name);
                contact_rec.put(__LASTNAME_STR, "");
                contact_rec.put(__NOTE_STR, notes);
                contact_rec.put(__VOICEMAIL_STR, isMail);
                contact_rec.put(__FAV_STR, isFav);

                if (ringtone != null)
                    contact_rec.put(__RINGTONE_STR, ringtone);
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Adds BlockIndex when the contact is found in the list for the given group, or in the list of
     * all contacts when group is null. The client can then tell which page holds it.
     */
    private void readBlockIndex(ContentResolver crsv, String id, String group, JSONObject contact_rec)
            throws JSONException
    {
        int blockIndex = getBlockIndex(crsv, id, group);
        if (blockIndex != -1)
        {
            contact_rec.put(__RETURNBLOCK, blockIndex);
        }
    }

    /**
     * Walks the list in the same order as paged reads and turns the 0-based position p of the
     * matching row into a 1-based block, ceil((p+1)/20). Positions 0 and 19 give block 1, and
     * position 20 gives block 2. Returns -1 when the id is absent or the cursor is null.
     */
    private int getBlockIndex(ContentResolver crsv, String id, String group)
    {
        // Null for no group; otherwise an _id IN (...) clause, or a clause that matches nothing
        // for an empty group.
        String groupSelection = getSelectionForGroup(group);
        int blockIndex = -1;

        // Retrieve all the contact ids in the group, if there is one.
        Cursor cursor = crsv.query(People.CONTENT_URI, detailProjection, groupSelection, null,
                People.DISPLAY_NAME + " COLLATE LOCALIZED" + " ASC");

        if (cursor != null)
        {
            try
            {
                int id_col_index = cursor.getColumnIndex(People._ID);

                if (cursor.moveToFirst())
                {
                    do
                    {
                        String person_id = cursor.getString(id_col_index);
                        // Ids are compared as strings, so the caller passes the id without spaces;
                        // processDeleteContact trims it first.
                        if (person_id.equals(id))
                        {
                            blockIndex = (int) Math.ceil(((double) cursor.getPosition() + 1)
                                    / BLOCK_SIZE);
                        }
                    }
                    while (cursor.moveToNext());
                }

            }
            finally
            {
                cursor.close();
            }
        }

        return blockIndex;
    }

    /**
     * Splits the person's contact-method rows by kind into postal, email and IM arrays, each with
     * its own 1-based Index counter. IM entries are sent under the Website key. Other kinds are
     * skipped, and each array is added only when it is not empty.
     */
    private void readUrl(ContentResolver crsv, String id, JSONObject contact_rec) throws Exception
    {
        Cursor cursor;
        String[] whereArgs =
        { id };

        // Retrieve all the email ids, im ids, and postal addresses associated with this person
        cursor = crsv.query(ContactMethods.CONTENT_URI, contactMethodsProjection,
                ContactMethods.PERSON_ID + " = ?", whereArgs, ContactMethods.KIND + " DESC");

        if (cursor != null)
        {
            try
            {
                JSONArray email_array = new JSONArray();
                JSONArray im_array = new JSONArray();
                JSONArray postal_array = new JSONArray();
                JSONObject email_rec;
                JSONObject im_rec;
                JSONObject postal_rec;
                String data;
                String label;
                int kind;
                int label_type;
                int index_of_email = 1;
                int index_of_im = 1;
                int index_of_postal = 1;
                int email_type_col = cursor.getColumnIndex(ContactMethods.KIND);
                int type_col = cursor.getColumnIndex(ContactMethods.TYPE);
                int data_col = cursor.getColumnIndex(ContactMethods.DATA);
                int label_col = cursor.getColumnIndex(ContactMethods.LABEL);
                while (cursor.moveToNext())
                {
                    data = cursor.getString(data_col);
                    kind = cursor.getInt(email_type_col);
                    label_type = cursor.getInt(type_col);
                    // kind decides which array a row joins, and label_type is sent as its number
                    // written out as text.
                    switch (kind)
                    {
                    case Contacts.KIND_EMAIL:
                        email_rec = new JSONObject();
                        email_array.put(email_rec);
                        email_rec.put(__INDEX_STR, Integer.toString(index_of_email++));
                        email_rec.put(__TYPE_STR, Integer.toString(label_type));
                        if (label_type == ContactMethods.TYPE_CUSTOM)
                        {
                            label = cursor.getString(label_col);
                            email_rec.put(__LABEL_STR, label);
                        }
                        email_rec.put(__VALUE_STR, data);
                        break;
                    case Contacts.KIND_IM:
                        im_rec = new JSONObject();
                        im_array.put(im_rec);
                        im_rec.put(__INDEX_STR, Integer.toString(index_of_im++));
                        im_rec.put(__TYPE_STR, Integer.toString(label_type));
                        if (label_type == ContactMethods.TYPE_CUSTOM)
                        {
                            label = cursor.getString(label_col);
                            im_rec.put(__LABEL_STR, label);
                        }
                        im_rec.put(__VALUE_STR, data);
                        break;
                    case Contacts.KIND_POSTAL:
                        postal_rec = new JSONObject();
                        postal_array.put(postal_rec);
                        postal_rec.put(__INDEX_STR, Integer.toString(index_of_postal++));
                        postal_rec.put(__TYPE_STR, Integer.toString(label_type));
                        if (label_type == ContactMethods.TYPE_CUSTOM)
                        {
                            label = cursor.getString(label_col);
                            postal_rec.put(__LABEL_STR, label);
                        }
                        postal_rec.put(__VALUE_STR, data);
                        break;
                    default:
                        // other kinds are not reported
                        break;
                    }
                }
                if (postal_array.length() > 0)
                {
                    contact_rec.put(__ADD_STR, postal_array);
                }
                if (email_array.length() > 0)
                {
                    contact_rec.put(__EMAIL_STR, email_array);
                }
                if (im_array.length() > 0)
                {
                    contact_rec.put(__WEB_STR, im_array);
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Builds the single-record reply that read, create and update share. The wrapper key depends
     * on action, TotalCount is "1", and the five readers fill the record in turn. JSON errors are
     * rethrown as a plain Exception, other failures propagate as they are, and the callers turn
     * either one into an error reply.
     */
    private JSONObject readContact(String id, String group, int action) throws Exception
    {
        JSONObject resp = new JSONObject();
        JSONObject phone_book;
        JSONObject phone_book_rec;
        JSONObject contact_rec;

        phone_book = new JSONObject();
        phone_book_rec = new JSONObject();
        phone_book.put(__PHONEBOOK, phone_book_rec);
        phone_book_rec.put(__TOTALCOUNT, "1");
        contact_rec = new JSONObject();
        phone_book_rec.put(__CONTACT_RECORD, contact_rec);

        try
        {
            readNum(mContentResolver, id, contact_rec);
            readOrg(mContentResolver, id, contact_rec);
            readUrl(mContentResolver, id, contact_rec);
            readBasic(mContentResolver, id, contact_rec);
            readBlockIndex(mContentResolver, id, group, contact_rec);

            if (action == __ACTION_CREATE)
            {
                resp.put(__CREATE_RESP, phone_book);
            }
            else if (action == __ACTION_UPDATE)
            {
                resp.put(__UPDATE_RESP, phone_book);
            }
            else
            {
                resp.put(__READ_RESP, phone_book);
            }

            return resp;
        }
        catch (JSONException je)
        {
            Log.e(TAG, "Failed to create response for __ACTION_READ_DETAIL" + je);
            throw new Exception("Failed to create response for read contact");
        }
    }

    /**
     * Reads every phone row once and groups [number, type] pairs by person id, so the cached list
     * builders need no phone query per contact. Because rows come in type-ascending order, each
     * person's numbers are listed by type. The table covers every person's numbers, not only those
     * in the list being built.
     */
    private static void createNumberLookupTable(ContentResolver crsv,
            Hashtable<String, ArrayList<String[]>> sNumLookupTable)
    {
        Cursor cursor = crsv.query(Phones.CONTENT_URI, phonesProjection, null, null, Phones.TYPE
                + " ASC");
        if (cursor != null)
        {
            try
            {
                int numberIndex = cursor.getColumnIndex(Phones.NUMBER);
                int idIndex = cursor.getColumnIndex(Phones.PERSON_ID);
                int phone_typeIndex = cursor.getColumnIndex(Phones.TYPE);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String number = cursor.getString(numberIndex);
                        String id = cursor.getString(idIndex);
                        String phone_type = cursor.getString(phone_typeIndex);
                        ArrayList<String[]> numbers;
                        if (!sNumLookupTable.containsKey(id))
                        {
                            numbers = new ArrayList<String[]>(1);
                        }
                        else
                        {
                            numbers = sNumLookupTable.get(id);
                        }
                        String[] num_types =
                        { number, phone_type };
                        numbers.add(num_types);
                        // Putting the list back is harmless for an existing id, and for a new id
                        // it stores the freshly made list.
                        sNumLookupTable.put(id, numbers);
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Turns a person's entries from the lookup table into the Number array of a list record.
     * Unlike readNum, it sends no Label. A null table, or an id with no numbers, leaves the record
     * without a Number key.
     */
    private void readListNum(String id, JSONObject record,
            Hashtable<String, ArrayList<String[]>> sNumLookupTable) throws JSONException
    {
        if (sNumLookupTable == null)
            return;
        ArrayList<String[]> numbers = sNumLookupTable.get(id);
        if (numbers == null)
            return;
        JSONObject num;
        JSONArray num_array = new JSONArray();
        for (int itr = 0; itr < numbers.size(); itr++)
        {
            num = new JSONObject();
            num_array.put(num);
            String[] num_types = numbers.get(itr);
            num.put(__INDEX_STR, Integer.toString(itr + 1));
            num.put(__TYPE_STR, num_types[1]);
            num.put(__SUBTYPE_STR, "0");
            num.put(__VALUE_STR, num_types[0]);
        }

        if (num_array.length() > 0)
        {
            record.put(__NUMBER_STR, num_array);
        }
    }

    /**
     * Runs the same photo-existence test as readBasic, once for every listed contact, and adds the
     * image link only when a photo exists.
     */
    private void readListImg(ContentResolver crsv, String id, JSONObject record)
            throws JSONException
    {
        Uri personUri;
        InputStream istream;
        // now open the input stream to fetch the image.
        // if there is no image, no image path is given.
        personUri = (ContentUris.withAppendedId(People.CONTENT_URI, Long.valueOf(id)));

        if ((istream = (People.openContactPhotoInputStream(crsv, personUri))) != null)
        {
            IOUtilities.closeStream(istream);
            record.put(__IMGPATH_STR, "/personalportal/contact" + "?c=" + __ACTION_READ_IMAGE
                    + "&i=" + id);
        }
    }

    /**
     * Reads the names from the cursor's current row, which must contain DISPLAY_NAME and NAME as
     * baseProjection does. The fields it writes match the layout readBasic uses.
     */
    private void readListBasic(Cursor cursor, String id, JSONObject record) throws JSONException
    {
        String display = null;
        String name = null;

        display = cursor.getString(cursor.getColumnIndex(People.DISPLAY_NAME));
        name = cursor.getString(cursor.getColumnIndex(People.NAME));

        if (display != null)
            record.put(__DISPLAYNAME_STR, display);
        else
            record.put(__DISPLAYNAME_STR, "");

        record.put(__FIRSTNAME_STR, name);
        record.put(__LASTNAME_STR, "");
        record.put(__ID_STR, id);
        record.put(__LOC_STR, "0");
    }

    /**
     * Deletes one person by id and returns the deleted-row count reported by the provider, or -1
     * when the provider throws SQLException. A non-numeric id throws NumberFormatException, which
     * is not caught here; callers pass ids that collectId has checked or that come from a new
     * row's id.
     */
    private int deleteContact(String id)
    {
        int i = -1;

        try
        {
            long personId = Long.parseLong(id);
            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, personId);
            i = mContentResolver.delete(personUri, null, null);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "delete contact error = " + e);
        }

        return i;
    }

    /**
     * Returns distinct person ids for a group. For the pseudo-group it takes every person_id in
     * Phones, for a named group its GroupMembership rows, and for null every person. A person with
     * three numbers appears once, because contains() filters out repeats.
     */
    public Vector<Long> getMemberIds(String group)
    {
        Cursor cursor;
        String columnName;
        if (group != null && group.equals(__GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS))
        {
            cursor = mContentResolver.query(Contacts.Phones.CONTENT_URI, // URI
                    phonesProjection, // projection
                    null, // selection
                    null, // selection args
                    null);
            columnName = Contacts.Phones.PERSON_ID;
        }
        else if (group != null)
        {
            String groupId = getGroupIdForGroup(group);
            cursor = mContentResolver.query(Contacts.GroupMembership.CONTENT_URI, // URI
                    null, // projection
                    Contacts.GroupMembership.GROUP_ID + "=?", // selection
                    new String[]
                    { groupId }, // selection args
                    null);
            columnName = Contacts.GroupMembership.PERSON_ID;
        }
        else
        {
            cursor = mContentResolver.query(Contacts.People.CONTENT_URI, // URI
                    baseProjection, // projection
                    null, // selection
                    null, // selection args
                    null);
            columnName = Contacts.People._ID;
        }

        Vector<Long> id_filter = new Vector<Long>();

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    int idColumnIndex = cursor.getColumnIndex(columnName);
                    do
                    {
                        Long id = cursor.getLong(idColumnIndex);

                        if (!id_filter.contains(id))
                        {
                            id_filter.add(id);
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return id_filter;
    }

    /**
     * Deletes the members one person URI at a time and returns the sum of deleted rows; an empty
     * group returns 0. Members are deleted as people, not just removed from the group. Any
     * exception returns -1, even after some deletions have happened. Example: three members that
     * each delete one row return 3.
     */
    private int deleteAll(String group)
    {
        int returnValue = -1;

        try
        {
            int rowCount = 0;
            // Contacts are deleted one at a time.

            Vector<Long> id_filter = getMemberIds(group);

            if (id_filter.isEmpty())
            {
                returnValue = rowCount;
            }
            else
            {
                for (int i = 0; i < id_filter.size(); i++)
                {
                    Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, id_filter.get(i));
                    rowCount += mContentResolver.delete(personUri, null, null);
                }

                returnValue = rowCount;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "deleteAll() " + e);
        }

        return returnValue;
    }

    /**
     * Add the photo to the newly created person
     * 
     * @param crsv
     *            - Contact Resolver
     * @param newPersonUri
     *            - Uri of the newly created person
     * @param imgPath
     *            - Image path of the photo
     * @param mImg
     *            - Image display dimensions
     */
    private void createImage(ContentResolver crsv, Uri newPersonUri, String imgPath, ImgDim mImg)
            throws Exception
    {
        PictureViewServlet pvs;
        ContentValues photo;
        String imgId;
        if (imgPath != null && !imgPath.isEmpty())
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The picture servlet is found through a servlet context attribute. The MS_IMAGE_ID
            // value of its getPhoto result chooses the image to scale.
            pvs = (PictureViewServlet) getServletContext().getAttribute(
                    "com.motorola.android.motophoneportal.servlets.pictureview.PictureViewServlet");
            photo = pvs.getPhoto(imgPath);
            imgId = photo.getAsString("MS_IMAGE_ID");

            Bitmap bm;
            // Without crop data, the image is scaled and centre-cropped to IMG_SCALE. With crop
            // data, mImg's position, crop size (passed for both sides) and rotation are given to
            // rotateCropScaleImage.
            if (mImg == null)
            {
                bm = PictureUtility.scaleAndCenterCropImage(crsv, imgId, IMG_SCALE, true);
            }
            else
            {
                bm = PictureUtility.rotateCropScaleImage(crsv, imgId, mImg.mX, mImg.mY, mImg.mC,
                        mImg.mC, mImg.mRot, IMG_SCALE, IMG_SCALE, false);
            }

            // Write the bitmap into os, get byte array from Bitmap
            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
            // The JPEG bytes, at quality 100, replace whatever photo the person had. A null or
            // empty imgPath skips all of this and leaves the photo unchanged.
            Contacts.People.setPhotoData(crsv, newPersonUri, os.toByteArray());
        }
    }

    /**
     * Inserts one Phones row for each node of the FieldSet list, starting at pNum and following
     * mNext; a null pNum inserts nothing. On the first failed insert, the whole person is deleted
     * and an exception is thrown, so a failed create leaves no half-filled contact.
     */
    private void createNumber(ContentResolver crsv, Uri newPersonUri, String id, FieldSet pNum)
            throws Exception
    {
        Uri PhoneUri;
        FieldSet numIter;
        ContentValues numvalues = new ContentValues();
        PhoneUri = Contacts.Phones.CONTENT_URI;
        // Creating a record for each phone number
        numIter = pNum;
        while (numIter != null)
        {
            numvalues.put(android.provider.Contacts.Phones.NUMBER, numIter.mValue);
            numvalues.put(android.provider.Contacts.Phones.TYPE, numIter.mType);
            numvalues.put(android.provider.Contacts.Phones.PERSON_ID, id);
            // LABEL is written for every row, as null when the type is not custom. numvalues is
            // reused between nodes and would otherwise carry the previous node's label.
            if (numIter.mType == android.provider.Contacts.Phones.TYPE_CUSTOM)
            {
                numvalues.put(android.provider.Contacts.Phones.LABEL, numIter.mLabel);
            }
            else
            {
                numvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
            }
            if (crsv.insert(PhoneUri, numvalues) == null)
            {
                deleteContact(id);
                throw new Exception("Failed to insert mobile phone number");
            }
            numIter = numIter.mNext;
        }
    }

    /**
     * Matches the person's stored numbers against the new list by position: the k-th stored row,
     * in type order, is overwritten with the k-th new node. Leftover stored rows are then deleted,
     * or leftover nodes inserted. With 3 stored and 2 new, that is 2 updates and 1 delete; with 1
     * stored and 3 new, 1 update and 2 inserts. A null pNum deletes every stored number.
     */
    private void updateNumber(ContentResolver crsv, Uri personUri, String id, FieldSet pNum)
            throws Exception
    {

        FieldSet numIter = pNum;
        ContentValues numvalues = new ContentValues();
        Uri numUri = Contacts.Phones.CONTENT_URI;
        Cursor numCursor;

        String[] whereArgs =
        { id };

        // First, find how many current numbers our person has.
        numCursor = crsv.query(numUri, phonesProjection, Phones.PERSON_ID + " = ?", whereArgs,
                Phones.TYPE + " ASC");
        if (numCursor != null)
        {

            // Get the current number of Numbers for this person
            int numCount = numCursor.getCount();

            try
            {
                Uri PhoneUri;

                int numIdIndex = numCursor.getColumnIndex(Phones._ID);
                String pId;

                // Walk the existing numbers and overwrite each with the next new one.
                // Once either list runs out, the rest of the old numbers are deleted
                // or the rest of the new numbers are inserted.
                while (numCount > 0 && numIter != null)
                {
                    // numCount never exceeds the cursor's row count, so each moveToNext lands on a
                    // row.
                    numCursor.moveToNext();

                    pId = numCursor.getString(numIdIndex);
                    // The row id is read as text, trimmed and parsed as an int to build the URI of
                    // that one phone row.
                    PhoneUri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, Integer
                            .parseInt(pId.trim()));

                    numvalues.put(android.provider.Contacts.Phones.NUMBER, numIter.mValue);
                    numvalues.put(android.provider.Contacts.Phones.TYPE, numIter.mType);
                    numvalues.put(android.provider.Contacts.Phones.PERSON_ID, id);
                    if (numIter.mType == android.provider.Contacts.Phones.TYPE_CUSTOM)
                    {
                        numvalues.put(android.provider.Contacts.Phones.LABEL, numIter.mLabel);
                    }
                    else
                    {
                        numvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                    }

                    crsv.update(PhoneUri, numvalues, null, null);

                    // Move our iterator to the next element in our new list
                    numIter = numIter.mNext;
                    numCount--;
                }

                // Case where we did not find enough numbers in our new list
                if (numIter == null)
                {
                    // For each remaining element in the old list, delete it
                    while (numCount > 0)
                    {
                        numCursor.moveToNext();
                        pId = numCursor.getString(numIdIndex);
                        PhoneUri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, Integer
                                .parseInt(pId.trim()));
                        crsv.delete(PhoneUri, null, null);
                        numCount--;
                    }
                }
                else
                {
                    // Add the left-over numbers
                    while (numIter != null)
                    {
                        numvalues.put(android.provider.Contacts.Phones.NUMBER, numIter.mValue);
                        numvalues.put(android.provider.Contacts.Phones.TYPE, numIter.mType);
                        numvalues.put(android.provider.Contacts.Phones.PERSON_ID, id);
                        if (numIter.mType == android.provider.Contacts.Phones.TYPE_CUSTOM)
                        {
                            numvalues.put(android.provider.Contacts.Phones.LABEL, numIter.mLabel);
                        }
                        else
                        {
                            numvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                        }
                        crsv.insert(numUri, numvalues);
                        numIter = numIter.mNext;
                    }
                }
            }
            finally
            {
                numCursor.close();
            }
        }

    }

    /**
     * Follows the same pattern as createNumber, for contact-method rows of kind email. It reuses
     * one ContentValues with an explicit null label, and deletes the person and throws on the
     * first failed insert.
     */
    private void createEmail(ContentResolver crsv, Uri newPersonUri, String id, FieldSet pEmail)
            throws Exception
    {
        Uri EmailUri;
        FieldSet emailIter;
        ContentValues emailvalues = new ContentValues();

        EmailUri = ContactMethods.CONTENT_URI;
        // Creating a record for email
        emailIter = pEmail;
        while (emailIter != null)
        {
            emailvalues.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
            emailvalues.put(ContactMethods.DATA, emailIter.mValue);
            emailvalues.put(ContactMethods.TYPE, emailIter.mType);
            emailvalues.put(ContactMethods.PERSON_ID, id);
            if (emailIter.mType == ContactMethods.TYPE_CUSTOM)
            {
                emailvalues.put(android.provider.Contacts.Phones.LABEL, emailIter.mLabel);
            }
            else
            {
                emailvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
            }
            if (crsv.insert(EmailUri, emailvalues) == null)
            {
                deleteContact(id);
                throw new Exception("Failed to insert email");
            }
            emailIter = emailIter.mNext;
        }
    }

    /**
     * Uses the same positional matching as updateNumber, but the KIND clause limits it to this
     * person's email rows, so IM and postal rows are untouched. A null pEmail deletes all of the
     * person's emails.
     */
    private void updateEmail(ContentResolver crsv, Uri personUri, String id, FieldSet pEmail)
            throws Exception
    {

        FieldSet emailIter = pEmail;
        ContentValues emailvalues = new ContentValues();
        Uri emailUri = ContactMethods.CONTENT_URI;
        Cursor emailCursor;

        // Retrieve our existing mail entries
        String[] whereArgs =
        { id };
        emailCursor = crsv.query(emailUri, contactMethodsProjection, ContactMethods.PERSON_ID
                + " = ? AND KIND=" + Contacts.KIND_EMAIL, whereArgs, ContactMethods.KIND + " DESC");
        if (emailCursor != null)
        {

            // Get the current number of emails for this person
            int emailCount = emailCursor.getCount();

            try
            {
                Uri PhoneUri;

                // The row id column is looked up by the name _ID and read as text, as in
                // updateNumber.
                int emailIdIndex = emailCursor.getColumnIndex(android.provider.Contacts.Phones._ID);
                String pId;

                while (emailCount > 0 && emailIter != null)
                {
                    emailCursor.moveToNext();
                    pId = emailCursor.getString(emailIdIndex);
                    PhoneUri = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,
                            Integer.parseInt(pId.trim()));

                    emailvalues.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
                    emailvalues.put(ContactMethods.DATA, emailIter.mValue);
                    emailvalues.put(ContactMethods.TYPE, emailIter.mType);
                    emailvalues.put(ContactMethods.PERSON_ID, id);

                    if (emailIter.mType == ContactMethods.TYPE_CUSTOM)
                    {
                        emailvalues.put(android.provider.Contacts.Phones.LABEL, emailIter.mLabel);
                    }
                    else
                    {
                        emailvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                    }
                    crsv.update(PhoneUri, emailvalues, null, null);
                    emailIter = emailIter.mNext;
                    emailCount--;
                }

                // Case where we did not find enough emails in our new list
                if (emailIter == null)
                {
                    // For each remaining element in the old list, delete it
                    while (emailCount > 0)
                    {
                        emailCursor.moveToNext();
                        pId = emailCursor.getString(emailIdIndex);
                        PhoneUri = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,
                                Integer.parseInt(pId.trim()));
                        crsv.delete(PhoneUri, null, null);
                        emailCount--;
                    }
                }
                else
                {
                    // Add the left-over emails
                    while (emailIter != null)
                    {
                        emailvalues.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
                        emailvalues.put(ContactMethods.DATA, emailIter.mValue);
                        emailvalues.put(ContactMethods.TYPE, emailIter.mType);
                        emailvalues.put(ContactMethods.PERSON_ID, id);

                        if (emailIter.mType == ContactMethods.TYPE_CUSTOM)
                        {
                            emailvalues.put(android.provider.Contacts.Phones.LABEL,
                                    emailIter.mLabel);
                        }
                        else
                        {
                            emailvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                        }
                        crsv.insert(emailUri, emailvalues);
                        emailIter = emailIter.mNext;
                    }
                }

            }
            finally
            {
                emailCursor.close();
            }
        }

    }

    /**
     * Postal version of createEmail: it inserts rows of KIND_POSTAL, and deletes the person and
     * throws on the first failed insert.
     */
    private void createAdd(ContentResolver crsv, Uri newPersonUri, String id, FieldSet pAdd)
            throws Exception
    {
        Uri AddUri;
        FieldSet addIter;
        ContentValues addvalues = new ContentValues();
        AddUri = Contacts.ContactMethods.CONTENT_URI;
        addIter = pAdd;
        while (addIter != null)
        {
            addvalues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            addvalues.put(ContactMethods.DATA, addIter.mValue);
            addvalues.put(ContactMethods.TYPE, addIter.mType);
            addvalues.put(ContactMethods.PERSON_ID, id);
            if (addIter.mType == android.provider.Contacts.Phones.TYPE_CUSTOM)
            {
                addvalues.put(android.provider.Contacts.Phones.LABEL, addIter.mLabel);
            }
            else
            {
                addvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
            }
            if (crsv.insert(AddUri, addvalues) == null)
            {
                deleteContact(id);
                throw new Exception("Failed to insert email");
            }
            addIter = addIter.mNext;
        }
    }

    /**
     * Postal version of updateEmail: only this person's KIND_POSTAL rows are matched against the
     * new list, and a null pAdd deletes all of them.
     */
    private void updateAdd(ContentResolver crsv, Uri personUri, String id, FieldSet pAdd)
            throws Exception
    {

        FieldSet addIter = pAdd;
        ContentValues addvalues = new ContentValues();
        Uri addUri = ContactMethods.CONTENT_URI;
        Cursor addCursor;

        // Retrieve our existing address entries
        String[] whereArgs =
        { id };
        addCursor = crsv.query(addUri, contactMethodsProjection, ContactMethods.PERSON_ID
                + " = ? AND KIND=" + Contacts.KIND_POSTAL, whereArgs, ContactMethods.KIND + " DESC");
        if (addCursor != null)
        {

            // Get the current number of addresses for this person
            int addCount = addCursor.getCount();

            try
            {
                Uri PhoneUri;

                int addIdIndex = addCursor.getColumnIndex(android.provider.Contacts.Phones._ID);
                String pId;

                while (addCount > 0 && addIter != null)
                {
                    addCursor.moveToNext();
                    pId = addCursor.getString(addIdIndex);
                    PhoneUri = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,
                            Integer.parseInt(pId.trim()));

                    addvalues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
                    addvalues.put(ContactMethods.DATA, addIter.mValue);
                    addvalues.put(ContactMethods.TYPE, addIter.mType);
                    addvalues.put(ContactMethods.PERSON_ID, id);

                    if (addIter.mType == ContactMethods.TYPE_CUSTOM)
                    {
                        addvalues.put(android.provider.Contacts.Phones.LABEL, addIter.mLabel);
                    }
                    else
                    {
                        addvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                    }
                    crsv.update(PhoneUri, addvalues, null, null);
                    addIter = addIter.mNext;
                    addCount--;
                }

                // Case where we did not find enough addresses in our new list
                if (addIter == null)
                {
                    // For each remaining element in the old list, delete it
                    while (addCount > 0)
                    {
                        addCursor.moveToNext();
                        pId = addCursor.getString(addIdIndex);
                        PhoneUri = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,
                                Integer.parseInt(pId.trim()));
                        crsv.delete(PhoneUri, null, null);
                        addCount--;
                    }
                }
                else
                {
                    // Add the left-over addresses
                    while (addIter != null)
                    {
                        addvalues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
                        addvalues.put(ContactMethods.DATA, addIter.mValue);
                        addvalues.put(ContactMethods.TYPE, addIter.mType);
                        addvalues.put(ContactMethods.PERSON_ID, id);

                        if (addIter.mType == ContactMethods.TYPE_CUSTOM)
                        {
                            addvalues.put(android.provider.Contacts.Phones.LABEL, addIter.mLabel);
                        }
                        else
                        {
                            addvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                        }
                        crsv.insert(addUri, addvalues);
                        addIter = addIter.mNext;
                    }
                }

            }
            finally
            {
                addCursor.close();
            }
        }

    }

    /**
     * Inserts one Organizations row for each Org node, holding company, title, type and label. On
     * the first failed insert it deletes the person and throws.
     */
    private void createOrg(ContentResolver crsv, Uri newPersonUri, String id, Org pOrg)
            throws Exception
    {
        Uri orgUri;
        Org orgIter;
        ContentValues orgvalues = new ContentValues();
        orgUri = Contacts.Organizations.CONTENT_URI;
        orgIter = pOrg;
        while (orgIter != null)
        {
            orgvalues.put(Organizations.COMPANY, orgIter.mCompany);
            orgvalues.put(Organizations.TITLE, orgIter.mPosition);
            orgvalues.put(Organizations.TYPE, orgIter.mType);
            orgvalues.put(Organizations.PERSON_ID, id);
            if (orgIter.mType == Organizations.TYPE_CUSTOM)
            {
                orgvalues.put(android.provider.Contacts.Phones.LABEL, orgIter.mLabel);
            }
            else
            {
                orgvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
            }
            if (crsv.insert(orgUri, orgvalues) == null)
            {
                deleteContact(id);
                throw new Exception("Failed to insert organisation");
            }
            orgIter = orgIter.mNext;
        }
    }

    /**
     * Matches stored organisations against the new list by position. The query gives no sort
     * order, so which stored row receives which new entry follows the provider's row order. A null
     * pOrg deletes them all.
     */
    private void updateOrg(ContentResolver crsv, Uri personUri, String id, Org pOrg)
            throws Exception
    {

        Org orgIter = pOrg;
        ContentValues orgvalues = new ContentValues();
        Uri orgUri = Contacts.Organizations.CONTENT_URI;
        Uri orgSingleUri;
        Cursor orgCursor;

        String[] whereArgs =
        { id };

        orgCursor = crsv.query(orgUri, null, Organizations.PERSON_ID + "= ?", whereArgs, null);
        if (orgCursor != null)
        {

            int orgCount = orgCursor.getCount();
            try
            {
                String pId;
                int orgIdIndex = orgCursor.getColumnIndex(Organizations._ID);
                while (orgCount > 0 && orgIter != null)
                {
                    orgCursor.moveToNext();
                    pId = orgCursor.getString(orgIdIndex);
                    orgSingleUri = ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI,
                            Integer.parseInt(pId.trim()));

                    // Clear our orgvalues Content Values before using it again
                    orgvalues.clear();

                    orgvalues.put(Organizations.COMPANY, orgIter.mCompany);
                    orgvalues.put(Organizations.TITLE, orgIter.mPosition);
                    orgvalues.put(Organizations.TYPE, orgIter.mType);
                    orgvalues.put(Organizations.PERSON_ID, id);
                    if (orgIter.mType == Organizations.TYPE_CUSTOM)
                    {
                        orgvalues.put(android.provider.Contacts.Phones.LABEL, orgIter.mLabel);
                    }
                    else
                    {
                        orgvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                    }

                    crsv.update(orgSingleUri, orgvalues, null, null);
                    orgIter = orgIter.mNext;
                    orgCount--;
                }

                if (orgIter == null)
                {
                    while (orgCount > 0)
                    {
                        orgCursor.moveToNext();
                        pId = orgCursor.getString(orgIdIndex);
                        orgSingleUri = ContentUris.withAppendedId(
                                Contacts.Organizations.CONTENT_URI, Integer.parseInt(pId.trim()));
                        crsv.delete(orgSingleUri, null, null);
                        orgCount--;
                    }
                }
                else
                {
                    while (orgIter != null)
                    {
                        orgvalues.clear();
                        orgvalues.put(Organizations.COMPANY, orgIter.mCompany);
                        orgvalues.put(Organizations.TITLE, orgIter.mPosition);
                        orgvalues.put(Organizations.TYPE, orgIter.mType);
                        orgvalues.put(Organizations.PERSON_ID, id);
                        if (orgIter.mType == Organizations.TYPE_CUSTOM)
                        {
                            orgvalues.put(android.provider.Contacts.Phones.LABEL, orgIter.mLabel);
                        }
                        else
                        {
                            orgvalues.put(android.provider.Contacts.Phones.LABEL, (String) null);
                        }
                        crsv.insert(orgUri, orgvalues);
                        orgIter = orgIter.mNext;
                    }

                }
            }
            finally
            {
                orgCursor.close();
            }
        }

    }

    private String createContact(HttpServletRequest req, String id, String group)
            throws Exception
    {
        Uri personUri;
        ContentValues values = new ContentValues();

        // Attempt to parse all the HTTP arguments.
        Record cRecord = RequestParser.parseRecord(req);

        // Right now, we have all our information stored; we need to parse this information
        // into the database
        if (cRecord.mNote == null && cRecord.mName == null && cRecord.mImgPath == null
                && cRecord.mNum == null && cRecord.mAddr == null && cRecord.mEmail == null
                && cRecord.mOrg == null)
        {
            // ImgPath alone counts as content here, so a record that carries only a photo is
            // accepted.
            throw new Exception("Cannot create empty record");
        }

        values.put(android.provider.Contacts.People.NAME, cRecord.mName);
        values.put(People.SEND_TO_VOICEMAIL, cRecord.mIsMail);
        values.put(People.STARRED, cRecord.mIsFav);
        values.put(android.provider.Contacts.People.NOTES, cRecord.mNote);
        if (cRecord.mRingtoneUri != null && cRecord.mRingtoneUri.length() > 0)
            values.put(People.CUSTOM_RINGTONE, cRecord.mRingtoneUri);

        // CREATING A NEW RECORD WITH NAME AND MULTIPLE OTHER FIELDS
        ContentResolver crsv = mContentResolver;
        // A null URI ends the create with an error before any other row is written.
        personUri = Contacts.People.createPersonInMyContactsGroup(crsv, values);
        if (personUri == null)
        {
            throw new Exception("Failed to create record");
        }

        // After this completion, personUri now has the URI to the generated Person.

        // Add this person to the specified group, if any.
        Long personId = ContentUris.parseId(personUri);
        // The pseudo-group has no Groups row, so new contacts are not added to it; they belong to
        // it by having a number. When addToGroup rejects a group name with IllegalStateException,
        // the failure is only logged and the create continues.
        if (group != null && !group.equals(__GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS))
        {
            try
            {
                Contacts.People.addToGroup(crsv, personId, group);
            }
            catch (IllegalStateException e)
            {
                Log.w(TAG, "Group not found");
            }
        }

        // The id parameter is replaced by the new person's id, which every later step and the
        // return value use.
        id = Long.toString(personId.longValue());

        // Add the photo
        if (cRecord.mImgPath != null && (!cRecord.mImgPath.equals(__IMG_DELETE_KEY))
                && (!cRecord.mImgPath.equals(__IMG_NOCHANGE_KEY)))
        {
            // A failed photo import deletes the new person before rethrowing, in the same way as a
            // failed insert in the create helpers.
            try
            {
                createImage(crsv, personUri, cRecord.mImgPath, cRecord.mImg);
            }
            catch (Exception e)
            {
                deleteContact(id);
                throw e;
            }
        }

        // Add the phone numbers
        createNumber(crsv, personUri, id, cRecord.mNum);

        createEmail(crsv, personUri, id, cRecord.mEmail);

        // Add an Address
        createAdd(crsv, personUri, id, cRecord.mAddr);

        // Add an Organization
        createOrg(crsv, personUri, id, cRecord.mOrg);

        return id;
    }

    /**
     * Overwrites the stored person with the parsed record: people columns first, then the photo,
     * then each sub-list by positional matching. Fields missing from the request are written as
     * null or, for sub-lists, deleted, so the client must send the full record. A failure after
     * the people update leaves the earlier changes in place.
     */
    private String updateContact(HttpServletRequest req) throws Exception
    {
        Uri personUri;
        ContentValues values = new ContentValues();
        ContentResolver crsv;

        // Attempt to parse all the HTTP arguments.
        Record cRecord = RequestParser.parseRecord(req);
        String id = collectId(req);

        // Verify that id is valid.
        if (id == null)
            throw new Exception("Invalid Id");

        // Unlike createContact, ImgPath does not count here, so a request carrying only a photo is
        // rejected.
        if (cRecord.mNote == null && cRecord.mName == null && cRecord.mNum == null
                && cRecord.mAddr == null && cRecord.mEmail == null && cRecord.mOrg == null)
        {
            throw new Exception("Cannot update empty record");
        }

        values.put(android.provider.Contacts.People.NAME, cRecord.mName);
        values.put(People.SEND_TO_VOICEMAIL, cRecord.mIsMail);
        values.put(People.STARRED, cRecord.mIsFav);
        values.put(android.provider.Contacts.People.NOTES, cRecord.mNote);
        // A null ringtone and an empty one both clear the stored custom ringtone.
        if (cRecord.mRingtoneUri == null)
        {
            values.put(People.CUSTOM_RINGTONE, (String) null);
        }
        else if (cRecord.mRingtoneUri.length() == 0)
        {
            values.put(People.CUSTOM_RINGTONE, (String) null);
        }
        else
        {
            values.put(People.CUSTOM_RINGTONE, cRecord.mRingtoneUri);
        }

        // A record was selected for editing; thus, update the entry.
        crsv = mContentResolver;

        // Retrieve personUri from id
        personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Integer.parseInt(id));

        // A count of 0 means no person has this id, and the request fails before any sub-row is
        // touched.
        int count = crsv.update(personUri, values, null, null);
        if (count <= 0)
        {
            throw new Exception("Failed to update all fields of the record");
        }

        // Add the photo
        if (__IMG_DELETE_KEY.equals(cRecord.mImgPath))
        {
            // NOTE: Deleting person's photo is simply achieved by setting the
            // Byte[] data field to null.
            People.setPhotoData(crsv, personUri, null);
        }
        else if (cRecord.mImgPath != null && !cRecord.mImgPath.equals(__IMG_NOCHANGE_KEY))
        {
            createImage(crsv, personUri, cRecord.mImgPath, cRecord.mImg);
        }

        // Update the phone numbers
        updateNumber(crsv, personUri, id, cRecord.mNum);

        // Update an Email
        updateEmail(crsv, personUri, id, cRecord.mEmail);

        // Update an Address
        updateAdd(crsv, personUri, id, cRecord.mAddr);

        // Update an Organization
        updateOrg(crsv, personUri, id, cRecord.mOrg);

        return id;
    }

    /**
     * Deletes one contact by id and replies with its id, Loc "0" and, when g is given, the block
     * it occupied. The block is computed before the delete, because afterwards the id is no longer
     * in the list.
     */
    private void processDeleteContact(HttpServletRequest req, HttpServletResponse resp)
    {
        int response;
        JSONObject out = new JSONObject();
        JSONObject phone_book;
        JSONObject phone_book_rec;
        JSONObject contact_rec;
        String[] groups;
        int blockIndex;

        try
        {
            String id = collectId(req);
            if (id == null)
            {
                RespUtils.createSendError(resp, CODE_ID_CONTACT_DELETE_ERROR,
                        cDescRecordDeleteError, null);
                return;
            }
            groups = req.getParameterValues(__GROUP_NAME_KEY);
            if (!RequestValidationUtils.optionalParameterIsValid(groups, resp))
            {
                return;
            }

            if (groups != null)
            {
                blockIndex = getBlockIndex(mContentResolver, id.trim(), groups[0]);
            }
            else
            {
                blockIndex = -1;
            }

            // Delete a contact from the records
            response = deleteContact(id);
            // Zero deleted rows, as for an unknown id, are reported with the same error as an
            // SQLException.
            if (response <= 0)
            {
                RespUtils.createSendError(resp, CODE_ID_CONTACT_DELETE_ERROR,
                        cDescRecordDeleteError, null);
                return;
            }
            else
            {
                phone_book = new JSONObject();
                out.put(__DELETE_RESP, phone_book);
                phone_book_rec = new JSONObject();
                phone_book.put(__PHONEBOOK, phone_book_rec);
                contact_rec = new JSONObject();
                phone_book_rec.put(__CONTACT_RECORD, contact_rec);
                contact_rec.put(__ID_STR, id);
                contact_rec.put(__LOC_STR, "0");

                if (blockIndex != -1)
                {
                    contact_rec.put(__RETURNBLOCK, blockIndex);
                }

                RespUtils.createSendResp(resp, out, null, null, 0);
            }
        }
        catch (IOException je)
        {
            Log.e(TAG, "JSON response error for delete fail." + je);
        }
        catch (JSONException je)
        {
            Log.e(TAG, "JSON response error for delete fail." + je);
        }
    }

    /**
     * Deletes every contact, or every member of group g, and replies with TotalCount set to the
     * number of rows deleted. g set to "Contacts with phone numbers" deletes every contact that
     * has a number.
     */
    private void processDeleteAll(HttpServletRequest req, HttpServletResponse resp)
    {
        int response;
        JSONObject out;
        JSONObject phoneBookInfo;
        JSONObject phoneBook;

        out = new JSONObject();
        try
        {
            // Only the first g value is read.
            String group = req.getParameter(__GROUP_NAME_KEY);

            response = deleteAll(group);
            if (response < 0)
            {
                RespUtils.createSendError(resp, CODE_ID_CONTACT_DELETE_ERROR,
                        cDescRecordDeleteError, null);
            }
            else
            {
                phoneBookInfo = new JSONObject();
                out.put("ContactDeleteMultiResp", phoneBookInfo);
                phoneBook = new JSONObject();
                phoneBookInfo.put("PhoneBook", phoneBook);
                phoneBook.put("TotalCount", response);
                RespUtils.createSendResp(resp, out, null, null, 0);
            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, "JSON response error for delete all fail." + je);
        }
        catch (IOException je)
        {
            Log.e(TAG, "JSON response error for delete all fail." + je);
        }
    }

    /**
     * Returns the photo stream for the id, or null when the id is invalid or the person has no
     * photo; doGet closes the stream after copying it.
     */
    private InputStream processReadImage(HttpServletRequest req, HttpServletResponse resp)
    {
        InputStream istream = null;
        ContentResolver crsv;
        Uri personUri;
        String id = collectId(req);
        if (id != null)
        {
            crsv = mContentResolver;

            // Set imgIstream
            personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Long.valueOf(id));
            istream = People.openContactPhotoInputStream(crsv, personUri);
        }
        return istream;
    }

    /**
     * Reads one contact for command 2. g, when given, only decides which list BlockIndex refers
     * to. A missing or non-numeric id gets the read error.
     */
    private void processReadContact(HttpServletRequest req, int cmd, HttpServletResponse resp)
    {
        JSONObject response = new JSONObject();
        String[] groups;

        try
        {
            groups = req.getParameterValues(__GROUP_NAME_KEY);
            if (!RequestValidationUtils.optionalParameterIsValid(groups, resp))
            {
                return;
            }
            else
            {
                String group = (groups == null) ? null : groups[0];

                // Read Contact
                String id = collectId(req);
                if (id == null)
                {
                    RespUtils.createSendError(resp, CODE_ID_CONTACT_READ_ERROR,
                            cDescRecordReadError, null);
                }
                else
                {
                    // Read Contact record
                    response = readContact(id, group, cmd);
                    RespUtils.createSendResp(resp, response, null, null, 0);
                }
            }
        }
        catch (Exception je)
        {
            // Send error message
            try
            {
                // Failures from readContact and from sending the reply both end here with the read
                // error; if even that error reply fails, it is only logged.
                RespUtils.createSendError(resp, CODE_ID_CONTACT_READ_ERROR, cDescRecordReadError,
                        null);
            }
            catch (IOException e)
            {
                Log.e(TAG, "JSON response error for read fail." + e);
            }
        }
    }

    /**
     * Creates the contact, in group g when one is given, then reads it back with the same group.
     * The reply thus carries the stored values and BlockIndex, and cmd selects the
     * ContactCreateResp wrapper.
     */
    private void processCreateContact(HttpServletRequest req, int cmd, HttpServletResponse resp)
    {
        JSONObject response = new JSONObject();
        String id;
        String[] groups;

        try
        {
            groups = req.getParameterValues(__GROUP_NAME_KEY);
            if (!RequestValidationUtils.optionalParameterIsValid(groups, resp))
            {
                return;
            }
            else
            {
                String group = (groups == null) ? null : groups[0];

                // Create a Contact
                id = createContact(req, null, group);

                // Read Contact record
                response = readContact(id, group, cmd);
                RespUtils.createSendResp(resp, response, null, null, 0);
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "create contact error = " + e);
            // Send error message
            try
            {
                RespUtils.createSendError(resp, CODE_ID_CONTACT_CREATE_ERROR,
                        cDescRecordCreateError, null);
            }
            catch (IOException je)
            {
                Log.e(TAG, "JSON response error for create fail." + je);
            }
        }
    }

    /**
     * Works like processCreateContact, for updates. The id is checked here so that a missing or
     * non-numeric i gets the update error code before the record is parsed.
     */
    private void processUpdateContact(HttpServletRequest req, int cmd, HttpServletResponse resp)
    {
        JSONObject response = new JSONObject();
        String id;
        String[] groups;

        try
        {
            groups = req.getParameterValues(__GROUP_NAME_KEY);
            if (!RequestValidationUtils.optionalParameterIsValid(groups, resp))
            {
                return;
            }
            else
            {
                String group = (groups == null) ? null : groups[0];
                id = collectId(req);
                if (id == null)
                {
                    RespUtils.createSendError(resp, CODE_ID_CONTACT_UPDATE_ERROR,
                            cDescRecordUpdateError, null);
                }
                else
                {
                    // Update a contact
                    id = updateContact(req);

                    // Retrieve the contact
                    response = readContact(id, group, cmd);

                    RespUtils.createSendResp(resp, response, null, null, 0);
                }
            }
        }
        catch (Exception e)
        {
            // Send error message
            Log.e(TAG, "update contact error = " + e);

            try
            {
                RespUtils.createSendError(resp, CODE_ID_CONTACT_UPDATE_ERROR,
                        cDescRecordUpdateError, null);
            }
            catch (IOException je)
            {
                Log.e(TAG, "JSON response error for update fail." + je);
            }
        }
    }

    /**
     * Builds the whole-list reply: one record per person in display-name order, with names,
     * numbers from a single lookup table and an image link. TotalCount sits next to PhoneBook
     * inside ContactReadMultiResp. Returns null when the cursor is null or JSON building fails.
     */
    private String cacheContactList()
    {
        Cursor cursor;
        Uri peopleUri;
        String selection;
        JSONObject phone_book;
        JSONObject contact_record;
        JSONArray contact_array;
        JSONObject record;
        int idIndex;
        String id;
        int count;
        Hashtable<String, ArrayList<String[]>> sNumLookupTable = null;
        JSONObject resp = new JSONObject();
        String ret = null;

        // Get all the People entries
        peopleUri = People.CONTENT_URI;
        selection = null;

        cursor = mContentResolver.query(peopleUri, baseProjection, selection, null,
                CONTACT_DISPLAY_NAME_SORT_ORDER);
        if (cursor != null)
        {
            try
            {

                try
                {

                    // Get number of People entries
                    count = cursor.getCount();

                    // Allocate space for JSON objects
                    phone_book = new JSONObject();
                    resp.put(__READ_ALL_RESP, phone_book);
                    contact_record = new JSONObject();
                    phone_book.put(__PHONEBOOK, contact_record);

                    // Fill TotalCount field
                    phone_book.put(__TOTALCOUNT, count);

                    // Allocate JSON array for records
                    contact_array = new JSONArray();
                    contact_record.put(__CONTACT_RECORD, contact_array);

                    // Allocate a hashtable for people ids and phone number arrays
                    sNumLookupTable = new Hashtable<String, ArrayList<String[]>>(count + 2);

                    // Filled before the loop, so each record takes its numbers from memory instead
                    // of from a query.
                    createNumberLookupTable(mContentResolver, sNumLookupTable);
                    idIndex = cursor.getColumnIndex(People._ID);
                    // Get People entries and fill JSON objects
                    while ((cursor.moveToNext()) && (count > 0))
                    {
                        record = new JSONObject();
                        contact_array.put(record);
                        id = cursor.getString(idIndex);

                        // Parse name field
                        readListBasic(cursor, id, record);
                        // Parse number field, using the lookup table
                        readListNum(id, record, sNumLookupTable);
                        // Parse image field
                        readListImg(mContentResolver, id, record);

                        // count limits the loop to the row count seen before the loop started.
                        count--;
                    }

                    // Keep the JSON response as a string
                    ret = resp.toString();
                }
                finally
                {
                    cursor.close();
                }
            }
            catch (JSONException je)
            {
                Log.e(TAG, "Failed to create response for __ACTION_READ_LIST" + je);
            }
            finally
            {
                if (sNumLookupTable != null)
                    sNumLookupTable.clear();
            }
        }

        return ret;
    }

    /**
     * Checks filter, g and blk, then sends either the cached full list for all contacts or for
     * group g, or, when blk is given, one freshly queried block. Only the first value of g and of
     * blk is used.
     */
    private void processReadList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        String[] action = req.getParameterValues(__FILTER_KEY);

        if (!RequestValidationUtils.optionalParameterIsValid(action, resp))
        {
            return;
        }
        String[] groups = req.getParameterValues(__GROUP_NAME_KEY);
        if (!RequestValidationUtils.optionalParameterIsValid(groups, resp))
        {
            return;
        }
        String group = (groups == null) ? null : groups[0];
        String[] blockNumbers = req.getParameterValues(__BLOCK_KEY);
        if (!RequestValidationUtils.optionalParameterIsValid(blockNumbers, resp))
        {
            return;
        }

        // Return list
        if (blockNumbers == null)
        {
            // Without blk the whole list is sent from the cache, rebuilt first if an observer
            // dropped it. The check, the rebuild and the sending happen under mLock, so the string
            // and its date stay a matching pair.
            if (group == null)
            {
                try
                {
                    mLock.lock();
                    if (mReadAllListString == null)
                    {
                        updateContactListCache();
                    }
                    // The reply is dated with the cache's build time, the same value
                    // getLastModified reports.
                    RespUtils.createSendMessage(resp, mReadAllListString,
                            new Date(mReadAllListDate), null, 0);
                }
                finally
                {
                    mLock.unlock();
                }
            }
            else
            {
                try
                {
                    mLock.lock();
                    // A missing entry and a null entry seeded by cacheGroupList both trigger the
                    // build.
                    if (mReadGroupListStringMap.get(groups[0]) == null)
                    {
                        updateGroupContactListCache(groups[0]);
                    }
                    String readGroupListString = mReadGroupListStringMap.get(groups[0]);
                    Long l = mReadGroupListDateMap.get(groups[0]);
                    // A missing date becomes -1.
                    long readGroupListDate = (l != null) ? l : -1;
                    RespUtils.createSendMessage(resp, readGroupListString, new Date(
                            readGroupListDate), null, 0);
                }
                finally
                {
                    mLock.unlock();
                }
            }
        }
        else
        {
            if (group == null)
            {
                handleReadListBlockRequest(req, resp, null, blockNumbers[0]);
            }
            else
            {
                handleReadListBlockRequest(req, resp, groups[0], blockNumbers[0]);
            }
        }
    }

    /**
     * Queries one block of the list for all contacts or for a group and replies with the records
     * and the paging counts. It is synchronized, so block reads run one at a time on this
     * instance. It uses no caches, so it does not take mLock.
     */
    private synchronized void handleReadListBlockRequest(HttpServletRequest req,
            HttpServletResponse resp, String group, String page) throws IOException
    {
        String[] action = req.getParameterValues(__FILTER_KEY);
        if (!RequestValidationUtils.optionalParameterIsValid(action, resp))
        {
            return;
        }

        int block = -1;
        boolean readAllNumbers = false;
        int totalEntries = 0;
        int totalBlocks = 0;
        int index = 0;

        try
        {
            if (action != null)
            {
                // filter=all turns on every number; any other filter value keeps one number per
                // contact.
                readAllNumbers = (action[0].equals(__FILTER_ALL_NUMBERS) ? true : false);
            }

            // A non-numeric blk throws NumberFormatException, which is answered with the
            // invalid-parameter error.
            block = Integer.valueOf(page);

            String groupSelection = getSelectionForGroup(group);
            // Retrieve all the contact ids in the group, if there is one.
            Cursor peopleCursor = mContentResolver.query(People.CONTENT_URI, readAllProjection,
                    groupSelection, null, CONTACT_DISPLAY_NAME_SORT_ORDER);

            JSONObject resp_out = new JSONObject();
            JSONObject readListResponse = new JSONObject();
            resp_out.put(__READ_ALL_RESP, readListResponse);

            if (peopleCursor != null)
            {

                // An empty list replies with block 0 and all counts 0, whatever blk was asked for.
                if (peopleCursor.getCount() == 0)
                {
                    block = 0;
                    peopleCursor.close();
                }
                else
                {
                    // For 45 entries, totalBlocks is ceil(45/20) = 3.
                    totalEntries = peopleCursor.getCount();

                    // Compute total number of blocks. There are BLOCK_SIZE entries per block.
                    totalBlocks = (int) Math.ceil(((double) totalEntries) / BLOCK_SIZE);

                    int idColumnIndex;
                    int peopleDisplayNameColumnIndex;
                    int peopleNameColumnIndex;
                    int phoneTypeColumnIndex;
                    int phoneNumberColumnIndex;

                    JSONObject contactRecord = new JSONObject();
                    readListResponse.put("PhoneBook", contactRecord);

                    JSONArray record_array = new JSONArray();
                    contactRecord.put("ContactRecord", record_array);

                    idColumnIndex = peopleCursor.getColumnIndex(People._ID);
                    peopleDisplayNameColumnIndex = peopleCursor
                            .getColumnIndex(People.DISPLAY_NAME);
                    peopleNameColumnIndex = peopleCursor.getColumnIndex(People.NAME);
                    try
                    {

                        // blk 0 or lower gives a negative position, and a block past the end gives
                        // a position at or beyond the count. Both fail moveToPosition and get the
                        // out-of-bounds error. With 45 entries, blk=3 starts at 40 and returns 5
                        // records.
                        if (!peopleCursor.moveToPosition((block - 1) * BLOCK_SIZE)
                                || peopleCursor.isBeforeFirst() || peopleCursor.isAfterLast())
                        {
                            throw new java.lang.IndexOutOfBoundsException();
                        }

                        do
                        {
                            String id = null;

                            JSONObject record = new JSONObject();
                            record_array.put(record);

                            id = peopleCursor.getString(idColumnIndex);
                            String displayName = peopleCursor.getString(peopleDisplayNameColumnIndex);
                            String name = peopleCursor.getString(peopleNameColumnIndex);
                            if (displayName != null)
                            {
                                record.put(__DISPLAYNAME_STR, displayName);
                            }
                            else
                            {
                                record.put(__DISPLAYNAME_STR, "");
                            }
                            record.put(__FIRSTNAME_STR, name);
                            record.put(__LASTNAME_STR, "");
                            record.put(__ID_STR, id);
                            record.put(__LOC_STR, "0");

                            // Get Phone numbers
                            Cursor phonesCursor = mContentResolver.query(Phones.CONTENT_URI,
                                    phonesProjection, Phones.PERSON_ID + "=" + id, null, null);
                            // Numbers here come from a query per contact, not from the lookup
                            // table. Index is sent as a JSON number rather than text, and no Label
                            // is included.
                            if (phonesCursor != null)
                            {
                                try
                                {
                                    String phoneNumber;
                                    String phoneType;
                                    int itemIndex = 1;
                                    JSONObject num;

                                    JSONArray num_array = new JSONArray();
                                    record.put(__NUMBER_STR, num_array);

                                    phoneTypeColumnIndex = phonesCursor
                                            .getColumnIndex(Phones.TYPE);
                                    phoneNumberColumnIndex = phonesCursor
                                            .getColumnIndex(Phones.NUMBER);

                                    // Only the first number is given unless all numbers are requested
                                    if (phonesCursor.moveToFirst())
                                    {
                                        do
                                        {
                                            phoneType = phonesCursor.getString(phoneTypeColumnIndex);
                                            phoneNumber = phonesCursor
                                                    .getString(phoneNumberColumnIndex);
                                            num = new JSONObject();
                                            num_array.put(num);

                                            num.put(__INDEX_STR, itemIndex);
                                            num.put(__SUBTYPE_STR, "0");
                                            num.put(__TYPE_STR, phoneType);
                                            num.put(__VALUE_STR, phoneNumber);
                                            itemIndex++;
                                        }
                                        while (phonesCursor.moveToNext() && readAllNumbers);
                                    }
                                }
                                finally
                                {
                                    phonesCursor.close();
                                }
                            }

                            // extract photo file path
                            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, Long
                                    .valueOf(id));
                            InputStream istream = People.openContactPhotoInputStream(
                                    mContentResolver, personUri);

                            if (istream != null)
                            {
                                IOUtilities.closeStream(istream);
                                record.put(__IMGPATH_STR, "/personalportal/contact" + "?c="
                                        + __ACTION_READ_IMAGE + "&i=" + id);
                            }

                            // index counts the records sent. The loop stops after BLOCK_SIZE
                            // records or at the end of the list, and index becomes the Count
                            // field.
                            index++;
                        }
                        while (peopleCursor.moveToNext() && index < BLOCK_SIZE);
                    }
                    finally
                    {
                        peopleCursor.close();
                    }

                }
            }

            readListResponse.put(__TOTALCOUNT, totalEntries);
            readListResponse.put(__RETURNCOUNT, index);
            readListResponse.put(__TOTALBLOCKS, totalBlocks);
            readListResponse.put(__RETURNBLOCK, block);
            readListResponse.put(__BLOCK_SIZE, BLOCK_SIZE);

            // The reply is dated now rather than with a cache time.
            RespUtils.createSendMessage(resp, resp_out.toString(), new Date(), null, 0);
        }
        catch (NumberFormatException e)
        {
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE, "Invalid parameter value", null);
        }
        catch (IndexOutOfBoundsException e)
        {
            RespUtils.createSendError(resp, CODE_ID_CONTACT_READ_ERROR,
                    cDescRecordReadErrorOutOfBounds, null);
        }
        catch (JSONException je)
        {
            Log.e(TAG, "Failed to create response for __ACTION_READ_LIST" + je);
            // JSON failures are passed on to doGet as IOException.
            throw new IOException();
        }
    }

    /**
     * Works like cacheContactList, limited by the group's selection. The lookup table still reads
     * every phone row, including those of non-members.
     */
    private String cacheGroupContactList(String group)
    {
        Cursor cursor;
        Uri peopleUri;
        String selection;
        JSONObject groupList;
        JSONObject contactRecord;
        JSONArray record_array;
        JSONObject record;
        int idIndex;
        String id;
        int count;
        Hashtable<String, ArrayList<String[]>> sNumLookupTable = null;
        JSONObject resp = new JSONObject();
        String ret = null;

        // Get all the People entries in the group
        peopleUri = People.CONTENT_URI;
        selection = getSelectionForGroup(group);

        cursor = mContentResolver.query(peopleUri, baseProjection, selection, null,
                CONTACT_DISPLAY_NAME_SORT_ORDER);
        if (cursor != null)
        {
            try
            {

                try
                {

                    // Get number of People entries
                    count = cursor.getCount();

                    // Allocate space for JSON objects
                    groupList = new JSONObject();
                    resp.put(__READ_ALL_RESP, groupList);
                    contactRecord = new JSONObject();
                    groupList.put(__PHONEBOOK, contactRecord);
                    // Fill TotalCount field
                    groupList.put(__TOTALCOUNT, count);
                    // Allocate JSON array for records
                    record_array = new JSONArray();
                    contactRecord.put(__CONTACT_RECORD, record_array);

                    // Allocate a hashtable for people ids and phone number arrays
                    sNumLookupTable = new Hashtable<String, ArrayList<String[]>>(count + 2);

                    createNumberLookupTable(mContentResolver, sNumLookupTable);
                    idIndex = cursor.getColumnIndex(People._ID);
                    // Get People entries and fill JSON objects
                    while ((cursor.moveToNext()) && (count > 0))
                    {
                        record = new JSONObject();
                        record_array.put(record);
                        id = cursor.getString(idIndex);

                        // Parse name field
                        readListBasic(cursor, id, record);
                        // Parse number field, using the lookup table
                        readListNum(id, record, sNumLookupTable);
                        // Parse image field
                        readListImg(mContentResolver, id, record);

                        count--;
                    }

                    // Keep the JSON response as a string
                    ret = resp.toString();
                }
                finally
                {
                    cursor.close();
                }
            }
            catch (JSONException je)
            {
                Log.e(TAG, "Failed to create response for __ACTION_READ_LIST" + je);
            }
            finally
            {
                if (sNumLookupTable != null)
                    sNumLookupTable.clear();
            }
        }

        return ret;
    }

    /**
     * Backup uses the vCard exporter built with true and names the download MotoContacts.bak.
     */
    private void handleBackup(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handleBackupExport(req, resp, true);
    }

    /**
     * Export picks its format from the "format" parameter.
     */
    private void handleExport(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handleBackupExport(req, resp, false);
    }

    /**
     * Streams all contacts as a file download. Backup always writes vCard. Export writes Outlook
     * CSV for outlookcsv, Korean CSV for koreancsv, and vCard for any other value or when the
     * parameter is absent.
     */
    private void handleBackupExport(HttpServletRequest req, HttpServletResponse resp,
            boolean isBackup) throws IOException
    {
        Exporter exporter = null;
        String[] format = null;
        ServletOutputStream sos = null;
        try
        {
            if (isBackup)
            {
                // backup
                resp.setContentType("application/text");
                resp.setHeader("Content-disposition", "attachment; filename=MotoContacts.bak");
                exporter = new VCardExporter(true);
            }
            else
            {
                // export
                format = req.getParameterValues(__FORMAT_KEY);
                if (!RequestValidationUtils.optionalParameterIsValid(format, resp))
                {
                    return;
                }
                if (format != null)
                {
                    if (format[0].equals(__FORMAT_OUTLOOKCSV))
                    {
                        resp.setContentType("text/csv");
                        resp.setHeader("Content-disposition", "attachment; filename=MotoContacts.csv");
                        exporter = new OutlookCSVExporter();
                    }
                    else if (format[0].equals(__FORMAT_KOREANCSV))
                    {
                        resp.setContentType("text/csv");
                        resp.setHeader("Content-disposition", "attachment; filename=MotoContacts.csv");
                        exporter = new KoreanCSVExporter();
                    }
                    else
                    {
                        resp.setContentType("application/x-vcard");
                        resp.setHeader("Content-disposition", "attachment; filename=MotoContacts.vcf");
                        exporter = new VCardExporter();
                    }
                }
                else
                {
                    resp.setContentType("application/x-vcard");
                    resp.setHeader("Content-disposition", "attachment; filename=MotoContacts.vcf");
                    exporter = new VCardExporter();
                }
            }

            // Content type and disposition headers are set before any data is written to this
            // stream.
            sos = resp.getOutputStream();

            exporter.exportData(mContentResolver, sos);
            sos.flush();
        }
        finally
        {
            // The stream is closed through IOUtilities even when the export throws partway
            // through.
            IOUtilities.closeStream(sos);
        }
    }

    /**
     * Restores contacts from an uploaded vCard, Outlook CSV or Korean CSV file. The file is
     * checked before anything changes, the contacts are optionally cleared, and the file is
     * imported. Success replies with TotalCount, and failure with a Status object.
     */
    private void handleMultipartFormDataRequest(HttpServletRequest req, HttpServletResponse resp)
    {
        FileImporter importer = null;
        File importFile = null;
        PrintWriter out = null;
        JSONObject restoreResp;
        JSONObject writeResp;
        JSONObject phoneBookResp;
        JSONObject codeResp;
        String format = null;
        String clearVal;
        int totalCount;

        try
        {
            // The flag is raised under mLock before parsing, so a list read that runs at the same
            // time cannot rebuild the caches from a half-imported set.
            mLock.lock();
            mRestoreOngoing = true;
        }
        finally
        {
            mLock.unlock();
        }

        try
        {
            restoreResp = new JSONObject();
            out = resp.getWriter();
            try
            {
                // MULTI PART FORM data post to import
                Context context = (Context) getServletContext().getAttribute("applicationContext");
                // The upload is stored in a "multipart" folder under the files directory of the
                // context held in the applicationContext attribute.
                MultipartFormDataParser parser = new MultipartFormDataParser(req, new File(context
                        .getFilesDir(), "multipart"));
                format = parser.getParameter(__FORMAT_KEY);

                // A missing format or file, an unknown format, and a file that the importer
                // rejects all go through IllegalArgumentException to the Status reply.
                if (format == null)
                {
                    throw new IllegalArgumentException();
                }

                importFile = parser.getFile(__RESTORE_FILE_KEY);

                if (importFile == null)
                {
                    throw new IllegalArgumentException();
                }

                if (format.equals(__FORMAT_VCARD))
                {
                    importer = new FileImporter(new VCardImporter());
                }
                else if (format.equals(__FORMAT_OUTLOOKCSV))
                {
                    importer = new FileImporter(new OutlookCSVImporter());
                }
                else if (format.equals(__FORMAT_KOREANCSV))
                {
                    importer = new FileImporter(new KoreanCSVImporter());
                }
                else
                {
                    throw new IllegalArgumentException();
                }

                if (!importer.isDataValid(importFile))
                {
                    throw new IllegalArgumentException();
                }

                clearVal = parser.getParameter(__RESTORE_CLEAR_KEY);
                // clear=on deletes every contact only after the file has passed validation, so a
                // bad upload leaves the existing contacts in place.
                if (clearVal != null && clearVal.equals(__RESTORE_CLEAR_ON))
                {
                    deleteAll(null);
                }

                // TotalCount reports the count returned by importData.
                totalCount = importer.importData(mContentResolver, importFile);
                writeResp = new JSONObject();
                restoreResp.put(__RESTORE_ALL_RESP, writeResp);
                phoneBookResp = new JSONObject();
                writeResp.put(__PHONEBOOK, phoneBookResp);
                phoneBookResp.put(__TOTALCOUNT, totalCount);
            }
            catch (IllegalArgumentException e)
            {
                // Errors are sent inside a normal text/plain body as a Status object with Code and
                // Desc, not as an HTTP error status.
                Log.e(TAG, "error" + e);
                codeResp = new JSONObject();
                codeResp.put("Code", CODE_ID_CONTACT_RESTORE_ERROR);
                codeResp.put("Desc", cDescRecordRestoreError);
                restoreResp.put("Status", codeResp);
            }
            catch (IOException e)
            {
                Log.e(TAG, "error" + e);
                codeResp = new JSONObject();
                codeResp.put("Code", CODE_ID_CONTACT_RESTORE_ERROR);
                codeResp.put("Desc", cDescRecordRestoreError);
                restoreResp.put("Status", codeResp);
            }

            out.flush();
            resp.setContentType("text/plain");
            out.println(restoreResp.toString());
        }
        catch (JSONException je)
        {
            Log.e(TAG, "JSON response error for restore fail." + je);
        }
        catch (IOException je)
        {
            Log.e(TAG, "IO exception error for restore fail." + je);
        }
        finally
        {
            // The flag is lowered before the reply ends, so a read that follows the reply
            // rebuilds the caches.
            try
            {
                mLock.lock();
                mRestoreOngoing = false;
            }
            finally
            {
                mLock.unlock();
            }
            IOUtilities.closeStream(out);
        }
    }

    /**
     * Sends create, update, delete and delete-all to their handlers and answers every other
     * command as unknown. A multipart upload is handled as a restore.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        int action;

        // Multipart uploads are recognised before requestIsValid and parseCommandId run, so a
        // restore needs no c parameter.
        if (MultipartFormDataParser.isMultipartFormDataRequest(req))
        {
            handleMultipartFormDataRequest(req, resp);
            return;
        }

        if (!RequestValidationUtils.requestIsValid(req, resp))
        {
            return;
        }

        // parseCommandId returns -1 when it cannot read a command, and nothing more is sent from
        // here.
        action = RequestValidationUtils.parseCommandId(req, resp);
        if (action == -1)
        {
            return;
        }

        // handle posts
        switch (action)
        {
        case __ACTION_CREATE:
            processCreateContact(req, action, resp);
            break;
        case __ACTION_UPDATE:
            processUpdateContact(req, action, resp);
            break;
        case __ACTION_DELETE:
            processDeleteContact(req, resp);
            break;
        case __ACTION_DELETE_ALL:
            processDeleteAll(req, resp);
            break;
        case __ACTION_BACKUP_ALL:
        case __ACTION_EXPORT_ALL:
        case __ACTION_READ_GROUPS:
        case __ACTION_READ_LIST:
        case __ACTION_READ_DETAIL:
        case __ACTION_READ_IMAGE:
        default:
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
            break;
        }
    }

    /**
     * Sends the read, image, backup, export and group commands to their handlers. Write commands
     * sent by GET get the unknown-command error.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        int action;

        if (!RequestValidationUtils.requestIsValid(req, resp))
        {
            return;
        }

        action = RequestValidationUtils.parseCommandId(req, resp);
        if (action == -1)
        {
            return;
        }

        switch (action)
        {
        case __ACTION_CREATE:
        case __ACTION_UPDATE:
        case __ACTION_DELETE:
        case __ACTION_DELETE_ALL:
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
            break;
        case __ACTION_READ_IMAGE:
            InputStream is = processReadImage(req, resp);
            OutputStream os = null;
            try
            {
                if (is != null)
                {
                    // OUTPUT IMAGE DATA
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.setContentType("image/jpeg");
                    // Date and Expires are both set to now and Cache-Control forbids reuse, so a
                    // changed photo is fetched again at once.
                    String currentDate = DateTimeUtils.getGMTCurrentTimeString();
                    resp.setHeader("Date", currentDate);
                    resp.setHeader("Expires", currentDate);
                    resp.setHeader("Cache-Control", "no-cache, must-revalidate");
                    os = resp.getOutputStream();

                    // Copy the image data to os
                    IOUtilities.copy(is, os);
                }
                else
                {
                    // A missing photo or an invalid id still answers 200, with an empty body.
                    resp.setStatus(HttpServletResponse.SC_OK);
                }
            }
            finally
            {
                IOUtilities.closeStream(is);
                IOUtilities.closeStream(os);
            }
            break;
        case __ACTION_READ_DETAIL:
            processReadContact(req, action, resp);
            break;
        case __ACTION_READ_LIST:
            processReadList(req, resp);
            break;
        case __ACTION_BACKUP_ALL:
            handleBackup(req, resp);
            break;
        case __ACTION_EXPORT_ALL:
            handleExport(req, resp);
            break;
        case __ACTION_READ_GROUPS:
            handleReadGroupsCommand(req, resp);
            break;
        default:
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
            break;
        }
    }

    /**
     * Sends the cached group-name reply, building it first when an observer has cleared it. The
     * check, the build and the send all happen under mLock, so the string and its date match.
     */
    private void handleReadGroupsCommand(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        try
        {
            mLock.lock();
            if (mGroupListString == null)
            {
                updateGroupListCache();
            }
            RespUtils.createSendMessage(resp, mGroupListString, new Date(mGroupListDate), null, 0);
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Builds the group-name reply: the pseudo-group first, then one entry for each Groups row. A
     * null cursor still yields the pseudo-group alone. Returns null when JSON building fails.
     */
    private String cacheGroupList()
    {
        // Get all the Group entries
        Cursor cursor = mContentResolver.query(Groups.CONTENT_URI, groupsProjection, null, null,
                null // String sortOrder
                );

        String ret = null;

        try
        {
            String groupName;
            JSONObject resp = new JSONObject();
            JSONObject groupList = new JSONObject();
            resp.put(__READ_GROUP_RESP, groupList);
            JSONArray groupArray = new JSONArray();
            JSONObject groupRecord;
            int count = 0;

            // ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP is always true.
            if (ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP)
            {
                groupRecord = new JSONObject();
                groupArray.put(groupRecord);

                groupRecord.put(__GROUP_NAME_STR, __GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS);
            }

            if (cursor != null)
            {
                try
                {

                    int groupNameColumnIndex = cursor.getColumnIndex(Groups.NAME);

                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            groupRecord = new JSONObject();
                            groupArray.put(groupRecord);

                            groupName = cursor.getString(groupNameColumnIndex);

                            groupRecord.put(__GROUP_NAME_STR, groupName);
                            count++;
                            // Seeds the per-group maps with each name not already present, using a
                            // null list and a -1 date; existing entries are kept.
                            if (!mReadGroupListStringMap.containsKey(groupName))
                            {
                                mReadGroupListStringMap.put(groupName, null);
                                mReadGroupListDateMap.put(groupName, Long.valueOf(-1));
                            }
                        }

                        while (cursor.moveToNext());
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            // TotalCount counts only Groups rows. With two stored groups, the array holds three
            // names, the pseudo-group first, and TotalCount is "2".
            groupList.put(__TOTALCOUNT, Integer.toString(count));
            groupList.put(__GROUP_ARRAY, groupArray);

            ret = resp.toString();

        }
        catch (JSONException je)
        {
            Log.e(TAG, "handleReadAllCommand() failed: " + je);
        }

        return ret;
    }

    /**
     * From a group name (as provided by a group lookup), return a custom SQL selection to be passed
     * to a query on People.CONTENT_URI
     * 
     * @param group
     *            The name of the group, or null for all contacts
     * @return The selection, or null if no group is given
     */
    private String getSelectionForGroup(String group)
    {

        if (group == null)
            return null;

        String selection;

        // Group has been specified, so we filter over the group members
        Vector<Long> ids = getMemberIds(group);

        // ids.toString() does not work because it adds [ and ] into the String,
        // which is invalid for an SQL query.
        StringBuilder sb = new StringBuilder(1024);
        int i;
        boolean first = true;

        // Example: for ids 3, 7 and 9 the result is "_id IN ( 3,7,9 )", or "people._id IN ( 3,7,9
        // )" below ECLAIR. An empty group gives " 1 = 0 ", which no row matches.
        for (i = 0; i < ids.size(); i++)
        {
            if (first)
            {
                if (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.ECLAIR)
                {
                    sb.append("people." + People._ID);
                }
                else
                    sb.append(People._ID);
                sb.append(" IN ( ")
                        .append(ids.elementAt(i));
                first = false;
            }
            else
            {
                sb.append(",").append(ids.elementAt(i));
            }
        }

        if (ids.size() > 0)
        {
            sb.append(" )");
        }
        else
        {
            // Empty group selected, so make a WHERE clause which makes all items false.
            sb.append(" 1 = 0 ");
        }

        selection = sb.toString();

        return selection;
    }

    /**
     * Given a group name, lookup the corresponding group id.
     * 
     * @param group
     *            The name of the group
     * @return The id of the group
     */
    private String getGroupIdForGroup(String group)
    {

        // Returns the _ID of the first Groups row whose name equals the argument, as text. Returns
        // null when no group has that name or the cursor is null.
        String groupId = null;

        StringBuilder sb = new StringBuilder(128);
        String[] selectionArgs =
        { group };
        int idx;

        // get group id for group name
        sb.append(Groups.NAME).append("=?");

        Cursor cursor = mContentResolver.query(Contacts.Groups.CONTENT_URI, null, // get all
                // columns
                sb.toString(), // selection
                selectionArgs, // selection args
                null);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    idx = cursor.getColumnIndex(Groups._ID);
                    groupId = String.valueOf(cursor.getLong(idx));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return groupId;
    }

}
