/*
 * Serves a phone's contacts over HTTP as JSON. It reads paged contact lists, single records,
 * photos, groups and accounts; it creates, updates and deletes contacts; and it exports or imports
 * them as files. handleGet and handlePost check each request, read its numeric command and pass it
 * to one process method. That method calls the ContactAccessor singleton and builds a JSON
 * envelope with the static serialize helpers, which RespUtils then sends. init must run first,
 * because every path uses mContext, mContentResolver and the two group flags that init sets.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.SystemProperties;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerOutputStream;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.handlers.pictureview.PictureViewHandler;
import com.motorola.android.motophoneportal.handlers.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.handlers.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;
import com.motorola.android.motophoneportal.servlets.contact.ImgDim;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for one contact endpoint. All request state stays in local variables, so the instance
 * holds only the context, the content resolver and the two group flags, which are set once in
 * init. The only synchronized method is handleReadListBlockRequest.
 */
public class ContactHandler extends HttpHandler {
    private static final String TAG = "ContactHandler";
    /**
     * Package-visible flag, fixed to false here.
     */
    static final boolean CONTACT_LOGV = false;

    private static final boolean LOCAL_LOGV = true;

    /* Scale image to 96x96 pixels */
    private static final int IMG_SCALE = 96;
    
    /**
     * Request parameter names. "i" carries the numeric contact id and is also written into the
     * photo URLs built by getContactPhotoUrl. "g" names a group, "x" switches delete and export to
     * exclusion mode when it equals 1, "blk" selects a list block and "c" is the command key. The
     * photo values "d" and "n" are markers, not paths, so they are never resized.
     */
    static final String __ID_KEY = "i";
    private static final String __FORMAT_KEY = "format";
    private static final String __FILTER_KEY = "filter";
    private static final String __GROUP_NAME_KEY = "g";
    private static final String __EXCLUDE_NAME_KEY = "x";
    private static final String __BLOCK_KEY = "blk";
    private static final String __CMD_KEY = "c";
    private static final String __IMG_DELETE_KEY = "d";
    private static final String __IMG_NOCHANGE_KEY = "n";

    /**
     * Names of the multipart form fields read during import: the uploaded file and the clear
     * switch.
     */
    private static final String __RESTORE_FILE_KEY = "FILE";

    private static final String __RESTORE_CLEAR_KEY = "clear";
    /**
     * Existing contacts are deleted before an import only when the clear field is exactly "on".
     * Because String.equals is case-sensitive, "ON" or "true" leave the contacts in place.
     */
    private static final String __RESTORE_CLEAR_ON = "on";

    //account pair used for import
    private static final String __ACCOUNT_PAIR_KEY = "Ac";

    /**
     * Top-level keys of the JSON envelopes. Each reply wraps its data as {<Resp key>: {PhoneBook:
     * {...}}}, except the block list, which puts its counters beside PhoneBook.
     */
    private static final String __CONTACT_RECORD = "ContactRecord";
    private static final String __PHONEBOOK = "PhoneBook";
    private static final String __CREATE_RESP = "ContactCreateResp";
    private static final String __READ_RESP = "ContactReadResp";
    private static final String __UPDATE_RESP = "ContactUpdateResp";
    private static final String __READ_ALL_RESP = "ContactReadMultiResp";
    private static final String __DELETE_RESP = "ContactDeleteResp";
    private static final String __DELETE_ALL_RESP = "ContactDeleteMultiResp";
    private static final String __RESTORE_ALL_RESP = "ContactRestoreResp";
    private static final String __READ_ACCOUNTS_RESP = "ContactAccountListResp";
    private static final String __READ_GROUP_RESP = "GroupReadResp";

    /**
     * Counter keys. In block replies BlockIndex echoes the requested block, BlockSize is always 20
     * and TotalBlocks is derived from TotalCount.
     */
    private static final String __TOTALCOUNT = "TotalCount";
    private static final String __RETURNCOUNT = "Count";
    private static final String __RETURNBLOCK = "BlockIndex"; //current block sent
    private static final String __BLOCK_SIZE = "BlockSize"; //number of contacts per block
    private static final String __TOTALBLOCKS = "TotalBlocks"; //total number of blocks

    /**
     * Field keys of a serialized contact record and of its phone, email, address, organisation and
     * note entries.
     */
    private static final String __ID_STR = "Id";
    private static final String __DISPLAYNAME_STR = "DisplayName";
    private static final String __LOC_STR = "Loc";
    private static final String __FIRSTNAME_STR = "FirstName";
    private static final String __LASTNAME_STR = "LastName";
    private static final String __VOICEMAIL_STR = "VoiceMail";
    private static final String __FAV_STR = "Favorite";
    private static final String __RINGTONE_STR = "Ringtone";
    private static final String __GROUP_NAME_STR = "GroupName";
    private static final String __SRC_NAME_STR = "SourceArray";

    private static final String __NAMEID_STR = "NameId";
    private static final String __TYPE_STR = "Type";
    private static final String __DATAID_STR = "DataId";
    private static final String __IMGPATH_STR = "ImgPath";
    private static final String __IMGID_STR = "ImgId";
    private static final String __IMGINFO_STR = "ImgInfo";
    private static final String __GROUP_ARRAY = "GroupArray";

    private static final String __DISPLAY_STR = "Display";
    private static final String __NUMBER_STR = "Number";
    private static final String __VALUE_STR = "Value";
    private static final String __SUBTYPE_STR = "SubType";
    private static final String __INDEX_STR = "Index";
    private static final String __LABEL_STR = "Label";
    private static final String __EMAIL_STR = "Email";
    private static final String __ADD_STR = "Address";
    private static final String __ORG_STR = "Organisation";
    private static final String __NOTE_STR = "Notes";

    /**
     * Keys of serialized account objects. Invisible is written only when an account's visibility
     * is positive.
     */
    private static final String __ACCOUNT_NAME_STR = "Name";
    private static final String __ACCOUNT_ACCESS_STR = "Access";
    private static final String __ACCOUNTS_STR = "Accounts";
    private static final String __ACCOUNT_STR = "Account";
    private static final String __ACCOUNT_FRIENDLY_NAME_STR = "Friendly";
    private static final String __ACCOUNT_VISIBILITY_STR = "Invisible";

    private static final String __COMP_STR = "Company";
    private static final String __POS_STR = "Position";

    /**
     * Export and import format values. Only the CSV value selects the CSV exporter or importer.
     * Export treats any other value as vCard, but import rejects any value other than these two.
     */
    private static final String __FORMAT_VCARD = "vcard";
    private static final String __FORMAT_OUTLOOKCSV = "outlookcsv";

    /**
     * Command ids taken from the "c" parameter. handleGet accepts 1, 2, 6, 7, 8, 10, 20 and 25.
     * handlePost accepts 0, 3, 4, 5, 20 and 25. Any other id gets the unknown-command error.
     */
    private static final int __ACTION_CREATE = 0;
    private static final int __ACTION_READ_LIST = 1;
    private static final int __ACTION_READ_DETAIL = 2;
    private static final int __ACTION_UPDATE = 3;
    private static final int __ACTION_DELETE = 4;
    private static final int __ACTION_DELETE_ALL = 5;
    private static final int __ACTION_READ_GROUPS = 6;
    private static final int __ACTION_READ_ACCOUNTS = 7;
    private static final int __ACTION_READ_BLOCK = 8;
    private static final int __ACTION_READ_IMAGE = 10;
    private static final int __ACTION_BACKUP_ALL = 20;
    private static final int __ACTION_EXPORT_ALL = 25;

    /**
     * Names of the two built-in groups that processReadGroupsCommand puts first in its list when
     * the matching flags are on.
     */
    static final String __GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS = "Contacts with phone numbers";
    static final String __GROUP_NAME_CONTACTS_FAVORITES = "Favorites";

    /**
     * Both fields are taken from handler-context attributes in init and are read by every request
     * path afterwards.
     */
    private ContentResolver mContentResolver;
    private Context mContext;

    /**
     * Error codes sent with the matching descriptions below. The two restore codes are not sent
     * through createSendError; the multipart import writes them into a Status object inside its
     * plain-text reply.
     */
    private static final short CODE_ID_CONTACT_CREATE_ERROR = -401;
    private static final short CODE_ID_CONTACT_READ_ERROR = -402;
    private static final short CODE_ID_CONTACT_UPDATE_ERROR = -403;
    private static final short CODE_ID_CONTACT_DELETE_ERROR = -404;
    private static final short CODE_ID_CONTACT_RESTORE_ERROR = -421;
    private static final short CODE_ID_CONTACT_RESTORE_INVALID_DATA_ERROR = -422;

    private static final String cDescRecordCreateError = "Fail to Add Contact to Phonebook";
    private static final String cDescRecordReadError = "Fail to read Contact Record in Phonebook";
    private static final String cDescRecordUpdateError = "Fail to Update Contact in Phonebook";
    private static final String cDescRecordDeleteError = "Fail to Delete Contact from Phonebook";
    private static final String cDescRecordRestoreError = "Fail to Restore Contacts in PhoneBook";
    private static final String cDescRecordRestoreInvalidDataError = "Fail to Restore Contacts in PhoneBook - Invalid Data";
    /**
     * Sent when a block read finds no block that contains the contact, or when the accessor throws
     * IndexOutOfBoundsException.
     */
    private static final String cDescRecordReadErrorOutOfBounds = "Fail to read Contact Record in Phonebook; Out of bounds";

    /**
     * Both default to true. init changes them only when the resource string is exactly "true" or
     * "false".
     */
    private boolean ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP = true;
    private boolean ENABLE_CONTACTS_FAVORITES_GROUP = true;
    
    /**
     * Must run before any request is handled. It stores the application context, reads the two
     * group flags from string resources and stores the content resolver, all of which later
     * requests use.
     */
    @Override
    public void init() {
        // get application context
        mContext = (Context) getHandlerContext().getAttribute("applicationContext");

        //Read the group handling flags from the resource strings
        Resources appRes = mContext.getResources();

        // equals is case-sensitive, so a resource value such as "False" matches neither branch and
        // the flag stays true.
        String flagString = appRes.getString(R.string.ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP);

        if (flagString != null) { // no flag value set -> keep true
            if (flagString.equals("true")) {
                ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP = true;
            } else if (flagString.equals("false")) {
                ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP = false;
            }
        }

        // Same rule for the favorites group: only the exact strings "true" and "false" change the
        // flag.
        flagString = appRes.getString(R.string.ENABLE_CONTACTS_FAVORITES_GROUP);

        if (flagString != null) { // no flag value set -> keep true
            if (flagString.equals("true")) {
                ENABLE_CONTACTS_FAVORITES_GROUP = true;
            } else if (flagString.equals("false")) {
                ENABLE_CONTACTS_FAVORITES_GROUP = false;
            }
        }
        
        // get content resolver
        mContentResolver = (ContentResolver) getHandlerContext().getAttribute("contentResolver");
    }
    
    /**
     * Returns the raw "i" parameter only if Integer.parseInt accepts it, and null otherwise. A
     * missing parameter also gives null, because parseInt(null) throws NumberFormatException. For
     * example, "42" comes back as "42", while "42a" and "3000000000" (larger than an int) give
     * null. Callers can therefore parse the result again with Long or Integer parsing without
     * failing.
     */
    private String collectId(HandlerRequest request) {
        String id = request.getParameter(__ID_KEY);
        try {
            Integer.parseInt(id);
        } catch(NumberFormatException nfe) {
            id = null;
        }

        return id;
    }

    /**
     * Turns phones, emails or addresses into JSON entries that keep list order. Index is the
     * position as a string starting at "0", SubType is always "0", and Account comes from
     * serializeAccount. org.json removes a key whose value is null, so Account is missing for
     * entries without an account.
     */
    private static JSONArray serializeContactDataList(List<ContactRecord.ContactCustomData> dataList)
    throws JSONException {
        JSONArray dataArray = new JSONArray();
        int size = dataList.size();

        for(int i=0; i < size; i++) {
            ContactRecord.ContactCustomData data = dataList.get(i);
            JSONObject dataObject = new JSONObject();

            dataObject.put(__INDEX_STR, String.valueOf(i));
            dataObject.put(__VALUE_STR, data.mValue);
            dataObject.put(__TYPE_STR, data.mType);
            dataObject.put(__LABEL_STR, data.mLabel);
            dataObject.put(__SUBTYPE_STR, "0");
            dataObject.put(__DATAID_STR, data.mDataId);
            dataObject.put(__ACCOUNT_STR, serializeAccount(data.mAccount));

            dataArray.put(dataObject);
        }

        return dataArray;
    }


    /**
     * Same layout as serializeContactDataList, but for organisations: mCompany goes out as Company
     * and mTitle as Position. There is no Value or SubType field.
     */
    private static JSONArray serializeContactOrgList(List<ContactRecord.ContactOrg> orgList)
    throws JSONException {
        JSONArray orgArray = new JSONArray();
        int size = orgList.size();

        for(int i=0; i < size; i++) {
            ContactRecord.ContactOrg data = orgList.get(i);
            JSONObject orgObject = new JSONObject();

            orgObject.put(__INDEX_STR, String.valueOf(i));
            orgObject.put(__COMP_STR, data.mCompany);
            orgObject.put(__POS_STR, data.mTitle);
            orgObject.put(__TYPE_STR, data.mType);
            orgObject.put(__LABEL_STR, data.mLabel);
            orgObject.put(__DATAID_STR, data.mDataId);
            orgObject.put(__ACCOUNT_STR, serializeAccount(data.mAccount));

            orgArray.put(orgObject);
        }

        return orgArray;
    }

    /**
     * Returns null for a null account. When a caller puts that null under the Account key,
     * org.json leaves the key out. Access is copied from getAccess, whereas
     * serializeAvailableAccounts always writes "0".
     */
    private static JSONObject serializeAccount(AccountData acc)
    throws JSONException {
        JSONObject accObject = null;

        if (acc != null ) {
            accObject = new JSONObject();
            accObject.put(__ACCOUNT_NAME_STR, acc.getName());
            accObject.put(__TYPE_STR, acc.getType());
            accObject.put(__ACCOUNT_FRIENDLY_NAME_STR, acc.getTypeLabel());
            accObject.put(__ACCOUNT_ACCESS_STR, acc.getAccess());
        }
        return accObject;
    }

    /**
     * One account object per list element, in list order, each built by serializeAccount.
     */
    private static JSONArray serializeContactAccList(List<AccountData> accList)
    throws JSONException {
        JSONArray accArray = new JSONArray();
        int size = accList.size();

        for(int i=0; i < size; i++) {
            AccountData data = accList.get(i);
            accArray.put(serializeAccount(data));
        }
        return accArray;
    }


    /*
    * The first available account that matches the primary account gets
    * the primary account's friendly name.
    */
    private static JSONArray serializeAvailableAccounts(List<AccountData> accList, 
    AccountData primary)
    throws JSONException {
        JSONArray accArray = new JSONArray();
        // A null list is allowed and gives an empty array; the loop does not run, so primary is
        // never read.
        int size = accList != null ? accList.size(): 0;
        // Makes sure only the first account whose name and type match the primary gets the
        // primary's label. Later matches and all other accounts keep their own type label. For
        // example, with accounts A, P, P where P matches, only the first P gets the primary's
        // label.
        boolean primaryHasSet = false;

        for(int i=0; i < size; i++) {
            AccountData acc = accList.get(i);
            JSONObject accObject = new JSONObject();
            accObject.put(__ACCOUNT_NAME_STR, acc.getName());
            accObject.put(__TYPE_STR, acc.getType());
            // Access is fixed at "0" in this list, whatever the account reports.
            accObject.put(__ACCOUNT_ACCESS_STR, "0");

            if(!primaryHasSet) {
                // primary is dereferenced here, so it must be non-null whenever the list has at
                // least one account.
                if(primary.getName().equals(acc.getName()) &&
                        primary.getType().equals(acc.getType())) {
                    primaryHasSet = true;
                    accObject.put(__ACCOUNT_FRIENDLY_NAME_STR, primary.getTypeLabel());        
                } else {
                    accObject.put(__ACCOUNT_FRIENDLY_NAME_STR, acc.getTypeLabel());          
                }
            } else {
                accObject.put(__ACCOUNT_FRIENDLY_NAME_STR, acc.getTypeLabel());          
            }

            // Invisible is added only for a positive visibility, so zero or negative values leave
            // the key out.
            if (acc.getVisibility() > 0) {
                accObject.put(__ACCOUNT_VISIBILITY_STR, acc.getVisibility());
            }

            accArray.put(accObject);
        }
        return accArray;
    }

    /**
     * Notes carry only a value, a data id and an account, with Index counting from "0" as in the
     * other list serializers.
     */
    private static JSONArray serializeContactNoteList(List<ContactRecord.ContactData> noteList)
    throws JSONException {
        JSONArray noteArray = new JSONArray();
        int size = noteList.size();

        for(int i=0; i < size; i++) {
            ContactRecord.ContactData data = noteList.get(i);
            JSONObject noteObject = new JSONObject();

            noteObject.put(__INDEX_STR, String.valueOf(i));
            noteObject.put(__VALUE_STR, data.mValue);
            noteObject.put(__DATAID_STR, data.mDataId);
            noteObject.put(__ACCOUNT_STR, serializeAccount(data.mAccount));

            noteArray.put(noteObject);
        }

        return noteArray;
    }

    /**
     * Wraps the contact's name data as Value, DataId and Account, for the Display field of a
     * detailed record.
     */
    private static JSONObject serializeContactName(ContactRecord.ContactData data)
    throws JSONException {
        JSONObject object = new JSONObject();

        object.put(__VALUE_STR, data.mValue);
        object.put(__DATAID_STR, data.mDataId);
        object.put(__ACCOUNT_STR, serializeAccount(data.mAccount));

        return object;
    }
    
    /**
     * The photo's data row plus an ImgPath URL that the client can fetch through the read-image
     * command.
     */
    private static JSONObject serializeContactPhoto(ContactRecord.ContactData data, long contactId)
    throws JSONException {
        JSONObject object = new JSONObject();

        object.put(__VALUE_STR, data.mValue);
        object.put(__DATAID_STR, data.mDataId);
        object.put(__ACCOUNT_STR, serializeAccount(data.mAccount));
        object.put(__IMGPATH_STR, getContactPhotoUrl(contactId));

        return object;
    }
    
    /**
     * Builds a relative URL that handleGet routes back to processReadImage. For contact 57 the
     * result is "/personalportal/contact?c=10&i=57", from command key "c", read-image id 10 and id
     * key "i".
     */
    private static String getContactPhotoUrl(long contactId) {
    	return "/personalportal/contact"
    	+ "?" + __CMD_KEY + "=" + __ACTION_READ_IMAGE
    	+ "&" + __ID_KEY + "=" + contactId;
    }
    
    /**
     * Full-detail form of a contact, used by create, update and single read. The whole name goes
     * into both DisplayName and FirstName, LastName is empty, and Loc is always "0". Optional
     * groups such as photo, numbers, emails, addresses, organisations, notes and accounts are
     * added only when the record has them, so clients must expect those keys to be missing.
     */
    private static JSONObject serializeContactRecord(ContactRecord record)
    throws JSONException {
        JSONObject contactObject = new JSONObject();

        contactObject.put(__ID_STR, record.getId());
        contactObject.put(__LOC_STR, "0");

        contactObject.put(__DISPLAYNAME_STR, record.getName());
        contactObject.put(__FIRSTNAME_STR, record.getName());
        contactObject.put(__LASTNAME_STR, "");

        contactObject.put(__VOICEMAIL_STR, record.shouldForwardVoicemail() ? "1" : "0");
        contactObject.put(__FAV_STR, record.isStarred() ? "1" : "0");
        contactObject.put(__RINGTONE_STR, record.getRingtoneUri());
        // ImgPath, ImgId and ImgInfo appear together and only for records that have a photo.
        if(record.hasPhoto()) {
        	contactObject.put(__IMGPATH_STR, getContactPhotoUrl(record.getId()));
        	contactObject.put(__IMGID_STR, record.getPhotoId());
        	contactObject.put(__IMGINFO_STR, serializeContactPhoto(record.getPhotoInfo(), record.getId()));
        }
        // getNames() is read without a null check, so the record must carry a name-data object
        // even when getName() is null.
        contactObject.put(__NAMEID_STR, record.getNames().mDataId);

        if (record.getName() != null) {
            contactObject.put(__DISPLAY_STR, serializeContactName(record.getNames()));
        }

        if(record.hasPhones()) {
            contactObject.put(__NUMBER_STR, serializeContactDataList(record.getPhones()));
        }

        if(record.hasEmails()) {
            contactObject.put(__EMAIL_STR, serializeContactDataList(record.getEmails()));
        }

        if(record.hasAddresses()) {
            contactObject.put(__ADD_STR, serializeContactDataList(record.getAddresses()));
        }
        if(record.hasOrganizations()) {
            contactObject.put(__ORG_STR, serializeContactOrgList(record.getOrganizations()));
        }
        if(record.hasNotes()) {
            contactObject.put(__NOTE_STR, serializeContactNoteList(record.getNotes()));
        }

        if(record.hasAccounts()) {
            contactObject.put(__ACCOUNTS_STR, serializeContactAccList(record.getAccounts()));
        }

        return contactObject;
    }

    /**
     * Loads one contact by numeric id and wraps it as {<Resp>: {PhoneBook: {TotalCount: "1",
     * ContactRecord: {...}}}}. The id string comes from collectId or createContact. Long.valueOf
     * throws NumberFormatException for anything else, and the caller's catch turns that into an
     * error reply.
     */
    private JSONObject readContact(String id, String groupName, int cmd)
    throws Exception {
    	ContactRecord record = ContactAccessor.getInstance(mContext).getContact(mContext, Long.valueOf(id).longValue());
    	int blockIndex = ContactAccessor.getInstance(mContext).getBlockIndex(mContext, Long.valueOf(id), groupName);
        JSONObject recordObject = serializeContactRecord(record);
        JSONObject phone_book, phone_book_rec;
        
        // The accessor reports -1 when it gives no block for this contact in the chosen group. In
        // that case BlockIndex is left out of the record.
        if (blockIndex != -1)
        	recordObject.put(__RETURNBLOCK, blockIndex);

        JSONObject resp = new JSONObject();

        phone_book = new JSONObject();
        phone_book_rec = new JSONObject();
        phone_book.put(__PHONEBOOK, phone_book_rec);
        phone_book_rec.put(__TOTALCOUNT, "1");
        phone_book_rec.put(__CONTACT_RECORD, recordObject);

        // The envelope key follows the command: create gives ContactCreateResp, update gives
        // ContactUpdateResp, and everything else, including read-detail, gives ContactReadResp.
        if (cmd == __ACTION_CREATE)
        	resp.put(__CREATE_RESP, phone_book);
        else if (cmd == __ACTION_UPDATE)
        	resp.put(__UPDATE_RESP, phone_book);
        else
        	resp.put(__READ_RESP, phone_book);

        return resp;
    }

    
    /**
     * Used after an update. It first finds the contact by lookup key together with the id, and if
     * that returns null it loads the contact by id alone. The envelope is the same as in
     * readContact.
     */
    private JSONObject readContactByLookup(String lookup, String id, String groupName, int cmd)
    throws Exception {

        ContactRecord record = ContactAccessor.getInstance(mContext).getContact(mContext, lookup, Long.valueOf(id).longValue());
        if (record == null) // not found by lookup key, fall back to the contact id
        	record = ContactAccessor.getInstance(mContext).getContact(mContext, Long.valueOf(id).longValue());
        
        JSONObject resp = new JSONObject();

        JSONObject recordObject = serializeContactRecord(record);
        JSONObject phone_book, phone_book_rec;
        
        // The block index is computed from the id of the record that was found, which can differ
        // from the requested id when the lookup key matched.
        if (record != null) {
        	int blockIndex = ContactAccessor.getInstance(mContext).getBlockIndex(mContext, record.getId(), groupName);

        	if (blockIndex != -1)
        		recordObject.put(__RETURNBLOCK, blockIndex);
        }
        
        phone_book = new JSONObject();
        phone_book_rec = new JSONObject();
        phone_book.put(__PHONEBOOK, phone_book_rec);
        phone_book_rec.put(__TOTALCOUNT, "1");
        phone_book_rec.put(__CONTACT_RECORD, recordObject);

        if (cmd == __ACTION_CREATE)
        	resp.put(__CREATE_RESP, phone_book);
        else if (cmd == __ACTION_UPDATE)
        	resp.put(__UPDATE_RESP, phone_book);
        else
        	resp.put(__READ_RESP, phone_book);

        return resp;
    }

    /**
     * Creates a new contact from the request data.
     *
     * @return the id of the created contact.
     */
    private String createContact(HandlerRequest request, String recordData, String groupName)
    throws Exception {
        ImgDim mImg;

        // RequestParser builds the record from the request parameters. recordData and groupName
        // are not read in this method.
        ContactRecord cRecord = RequestParser.parseRecord(request);
        
        // A record must have at least one of notes, a name, a photo path, phones, addresses,
        // emails or organisations. A record with only a photo is accepted here, unlike in
        // updateContact.
        if(!cRecord.hasNotes() &&
                cRecord.getName() == null &&
                cRecord.getPhotoPath() == null &&
                !cRecord.hasPhones() &&
                !cRecord.hasAddresses() &&
                !cRecord.hasEmails() &&
                !cRecord.hasOrganizations()) {
            throw new Exception("Cannot create empty record");
        }
        
        ContentResolver crsv = mContentResolver;
        
        // Only a real photo path is resized. The "d" (delete) and "n" (no change) markers are left
        // for the accessor to interpret.
        if (cRecord.getPhotoPath() != null 
        		&& !cRecord.getPhotoPath().equals(__IMG_DELETE_KEY) 
        		&& !cRecord.getPhotoPath().equals(__IMG_NOCHANGE_KEY)) {
        	// A crop rectangle sent by the client is used as given. An empty one is turned into
        	// null so that resizeImage falls back to its default centered crop.
        	mImg = RequestParser.parseImgDim(request);
        	if (mImg.isEmpty())
        		mImg = null;
        	cRecord.setPhoto(resizeImage(crsv, cRecord.getPhotoPath(), mImg));
        }
        
        long id = ContactAccessor.getInstance(mContext).createContact(mContext, cRecord);
        
        // The accessor's result is taken as a row id, so zero or a negative value means the insert
        // failed.
        if (id <= 0) {
        	throw new Exception("Failed to create record");
        }
        // Returned as a decimal string so that processCreateContact can pass it straight to
        // readContact.
        return String.valueOf(id);
    }

    /**
     * Produces the stored contact photo. It asks the picture-view handler, found as a
     * handler-context attribute, for the photo at imgPath and takes its image id. It then
     * center-crops to 96x96, or, when crop dimensions are given, rotates, crops a square of side
     * mC at (mX, mY) and scales it to 96x96. The bitmap is encoded as JPEG at quality 100 and
     * returned as bytes.
     */
    private byte[] resizeImage(ContentResolver crsv, String imgPath, ImgDim mImg) throws Exception {

    	byte[] imgData = null;
    	Bitmap bm;
    	ByteArrayOutputStream stream = new ByteArrayOutputStream(); 

		PictureViewHandler pvs = (PictureViewHandler) getHandlerContext().getAttribute(
	            "com.motorola.android.motophoneportal.handlers.pictureview.PictureViewHandler");
				
		String imageId = pvs.getPhoto(imgPath).getAsString("MS_IMAGE_ID");
		// With no crop dimensions the image is scaled and center-cropped to IMG_SCALE on each
		// side.
		if (mImg == null)
			bm = PictureUtility.scaleAndCenterCropImage(crsv, imageId, IMG_SCALE, true);
		else
			bm = PictureUtility.rotateCropScaleImage(crsv, imageId, mImg.mX, mImg.mY, 
				mImg.mC, mImg.mC, mImg.mRot, IMG_SCALE, IMG_SCALE, false);
		
    	// JPEG at quality 100 into an in-memory stream. The returned array is what setPhoto stores
    	// on the record.
    	bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    	imgData = stream.toByteArray();
    	
    	return imgData;
    }
    
    /**
     * Updates the existing contact given by the request id.
     *
     * @return the lookup key of the updated contact.
     */
    private String updateContact(HandlerRequest request)
    throws Exception {
        // The id is checked here as well as in processUpdateContact, so this method also stands
        // alone.
        String id = collectId(request);
        if (id == null) throw new Exception("Invalid Id");
        ImgDim mImg;
        
        ContactRecord cRecord = RequestParser.parseRecord(request);
        
        // Unlike createContact, a photo path does not count here, so an update that carries only a
        // new photo is rejected.
        if(!cRecord.hasNotes() &&
                cRecord.getName() == null &&
                !cRecord.hasPhones() &&
                !cRecord.hasAddresses() &&
                !cRecord.hasEmails() &&
                !cRecord.hasOrganizations()) {
            throw new Exception("Cannot update empty record");
        }
        
        ContentResolver crsv = mContentResolver;

        if (cRecord.getPhotoPath() != null 
        		&& !cRecord.getPhotoPath().equals(__IMG_DELETE_KEY) 
        		&& !cRecord.getPhotoPath().equals(__IMG_NOCHANGE_KEY)) {
        	mImg = RequestParser.parseImgDim(request);
        	if (mImg.isEmpty())
        		mImg = null;
        	cRecord.setPhoto(resizeImage(crsv, cRecord.getPhotoPath(), mImg));
        }
              
        // The id is trimmed before Long.parseLong. A false result from the accessor becomes an
        // exception, which the caller reports as -403.
        if (!(ContactAccessor.getInstance(mContext).updateContact(mContext, Long.parseLong(id.trim()), cRecord))) {
        	throw new Exception("Failed to update record");
        }
        // The lookup key from the record is handed to readContactByLookup. If no contact is found
        // by that key, the read falls back to the numeric id.
        return cRecord.getLookup();
    }

    /**
     * Deletes contacts and replies with TotalCount and Count. Normally it deletes exactly the ids
     * sent. When "x" is 1 it deletes the contacts of the selected group that were not listed. Any
     * exception, including a bad "x" value, leads to the delete error -404.
     */
    private void processDeleteContact(HandlerRequest request, HandlerResponse response) {
        List<Long> ids;
        JSONObject phone_book, phone_book_rec;
        String[] requestedGroupName;
        int xFlag;
        String xFlagStr;
        String[] xFlagStrings;
        int result = 0;
        int total = 0;

        String group = null;

        JSONObject resp = new JSONObject();

        try {
            ids = RequestParser.parseIds(request);

            // An empty or missing id list is rejected before any parameter is checked, even in
            // exclusion mode.
            if ((ids == null) || ids.isEmpty()) {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_DELETE_ERROR,
                        cDescRecordDeleteError,
                        null);

                return;
            }
            
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }

            if(requestedGroupName != null) {
            	group = requestedGroupName[0];
            }

            xFlagStrings = request.getParameterValues(__EXCLUDE_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(xFlagStrings, response)) {
                return;
            }

            if(xFlagStrings != null) {
            	xFlagStr = xFlagStrings[0];
                // A non-numeric "x" throws NumberFormatException here, and the outer catch turns
                // it into the delete error.
                xFlag = Integer.parseInt(xFlagStr);
            } else {
            	xFlag = 0;
            }

            // Any "x" value other than 1, including the default 0, deletes the listed ids.
            // TotalCount is then the number of ids requested and Count is the accessor's result.
            if (xFlag != 1) {
                result = ContactAccessor.getInstance(mContext).deleteContacts(mContext, ids);
                total = ids.size();
            } else {
            	// In exclusion mode two id lists are taken for the group, with false and true as
            	// the accessor flag. Only the first list is deleted; the second only sets
            	// TotalCount.
            	List<Long> id_filter = ContactAccessor.getInstance(mContext).getContactIds(mContext, group, false);
            	List<Long> id_all = ContactAccessor.getInstance(mContext).getContactIds(mContext, group, true);

            	for (int i = 0; i < ids.size(); i++) {
            		// ids.get(i) is a Long, so List.remove(Object) removes by value, not by index.
            		// For example, group ids [1,2,3,4] with request [2] leave [1,3,4] to delete.
            		id_filter.remove(ids.get(i));
            		id_all.remove(ids.get(i));
            	}

            	int total_nonrestriced = id_filter.size();
            	total = id_all.size();

            	// If nothing is left to delete, TotalCount is forced to 0 and Count stays 0.
            	if (total_nonrestriced != 0)
            		result = ContactAccessor.getInstance(mContext).deleteContacts(mContext, id_filter);
            	else
            		total = 0;
        	}
            phone_book = new JSONObject();
            resp.put(__DELETE_RESP, phone_book);

            phone_book_rec = new JSONObject();
            phone_book.put(__PHONEBOOK, phone_book_rec);
            phone_book_rec.put(__TOTALCOUNT, total);
            phone_book_rec.put(__RETURNCOUNT, result);

            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (Exception je) {
            Log.e(TAG, "JSON response error for delete fail." + je);
            try {
            	RespUtils.createSendError(
                    response,
                    CODE_ID_CONTACT_DELETE_ERROR,
                    cDescRecordDeleteError,
                    null);
            } catch (IOException e) {
                Log.e(TAG, "response error for delete fail." + e);
            }
        }
    }

    /**
     * Deletes every contact in the selected group, or in the scope the accessor uses for a null
     * group. Only the list taken with the false flag is deleted. TotalCount is the size of the
     * list taken with the true flag and is reported even when nothing was deleted.
     */
    private void processDeleteAll(HandlerRequest request, HandlerResponse response) {

    	JSONObject resp = new JSONObject();
        JSONObject phone_book, phone_book_rec;
        String[] requestedGroupName;

        String group = null;

        try {
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);
                        
            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }
            
            if(requestedGroupName != null) {
            	group = requestedGroupName[0];
            }

            List<Long> id_filter = ContactAccessor.getInstance(mContext).getContactIds(mContext, group, false);
            int total_nonrestriced = id_filter.size();
            List<Long> id_all = ContactAccessor.getInstance(mContext).getContactIds(mContext, group, true);
            int total = id_all.size();
            int result = 0;

            if (total_nonrestriced != 0)
                result = ContactAccessor.getInstance(mContext).deleteContacts(mContext, id_filter);

            phone_book = new JSONObject();
            resp.put(__DELETE_ALL_RESP, phone_book);

            phone_book_rec = new JSONObject();
            phone_book.put(__PHONEBOOK, phone_book_rec);
            phone_book_rec.put(__TOTALCOUNT, total);
            phone_book_rec.put(__RETURNCOUNT, result);

            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (Exception je) {
            Log.e(TAG, "JSON response error for delete all fail." + je);
            try {
            	RespUtils.createSendError(
                    response,
                    CODE_ID_CONTACT_DELETE_ERROR,
                    cDescRecordDeleteError,
                    null);
            } catch (IOException e) {
                Log.e(TAG, "response error for delete fail." + e);
            }
        }
    }
    
    
    
    /**
     * Streams a contact's photo as JPEG. A missing or non-numeric id, or a contact with no image
     * stream, gets 404. Date and Expires both carry the current GMT time and Cache-Control forbids
     * caching, so clients fetch the photo again each time. An IOException is only logged, and both
     * streams are closed in finally.
     */
    private void processReadImage(HandlerRequest request, HandlerResponse response) {
        InputStream is = null;
        OutputStream os = null;
        String contactId = null;
        contactId = collectId(request);
        
    	try {
    		if(contactId != null) {
    			is = ContactAccessor.getInstance(mContext).getImage(mContentResolver, Long.parseLong(contactId));    			
    			if (is != null) {
    				response.setStatus(HandlerResponse.RESP_OK);
    	    		response.setContentType("image/jpeg");
    				String currentDate = DateTimeUtils.getGMTCurrentTimeString();
    				response.setHeader("Date", currentDate);
    				response.setHeader("Expires", currentDate);
    				response.setHeader("Cache-Control", "no-cache, must-revalidate");
    				os = response.getOutputStream();
    				// Copies the image stream straight into the response body after the status and
    				// headers are set.
    				IOUtilities.copy(is, os);
    			} else
    				response.sendError(HandlerResponse.RESP_NOT_FOUND);
    		}
    		else
    		response.sendError(HandlerResponse.RESP_NOT_FOUND);
    	} catch (IOException e) {
    		Log.e(TAG, "Failed to send image");
    	} finally {
    		IOUtilities.closeStream(is);
    		IOUtilities.closeStream(os);
    	}
    }

    /**
     * Lists the available accounts, passing true to the accessor, together with the primary
     * account that serializeAvailableAccounts uses for its label. A JSON failure sends read error
     * -402. An IOException while sending is only logged.
     */
    private void processReadAccounts(HandlerRequest request, HandlerResponse response) {

    	try {
    		List<AccountData> availableAccounts = ContactAccessor.getInstance(mContext).getAccounts(mContext, true);
    		AccountData acc = ContactAccessor.getInstance(mContext).primaryAccountFriendlyName(mContext);
    		if(availableAccounts != null) {
    			for(int i = 0; i < availableAccounts.size(); i++) {
    				AccountData data = availableAccounts.get(i);
    			}
    		}
    		JSONObject resp = new JSONObject();
    		JSONObject accObject = new JSONObject();
    		// serializeAvailableAccounts accepts a null list and returns an empty array for it.
    		JSONArray accArray = serializeAvailableAccounts(availableAccounts, acc);

    		accObject.put(__ACCOUNTS_STR, accArray);
    		resp.put(__READ_ACCOUNTS_RESP, accObject);
    		RespUtils.createSendResp(response, resp, null, null, 0);
    	} catch (JSONException e) {
    		try {
    			RespUtils.createSendError(
    					response,
    					CODE_ID_CONTACT_READ_ERROR,
    					cDescRecordReadError,
    					null);
    		} catch (IOException je) {
    			Log.e(TAG, "JSON response error for read accounts." + je);
    		}   
    	} catch (IOException ioe) {
			Log.e(TAG, "JSON response error for read accounts." + ioe);    		
    	}
    }
    
    /**
     * Serves the read-detail command. The first "g" value, if any, only affects the BlockIndex in
     * the reply. A missing or non-numeric id, and any failure while reading, get -402.
     */
    private void processReadContact(HandlerRequest request, int cmd, HandlerResponse response) {
        String contactId;
        String[] requestedGroupName;
        String groupName;

        try {
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }

            if (requestedGroupName == null)
                groupName = null;
            else
                groupName = requestedGroupName[0];

            contactId = collectId(request);

            if (contactId == null) {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_READ_ERROR,
                        cDescRecordReadError,
                        null);
            } else {
            	JSONObject resp = readContact(contactId, groupName, cmd);
    			RespUtils.createSendResp(response, resp, null, null, 0);
            }
        } catch (Exception e) {
            try {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_READ_ERROR,
                        cDescRecordReadError,
                        null);
            } catch (IOException je) {
            	Log.e(TAG, "JSON response error for read fail." + je);
            }
        }
    }

    /**
     * Creates the contact, then reads it back so that the reply carries the stored record under
     * ContactCreateResp. Any exception from either step, including the read after a successful
     * create, is reported as -401.
     */
    private void processCreateContact(HandlerRequest request, int cmd, HandlerResponse response) {
        String contactId;
        String[] requestedGroupName;
        String groupName;

        try {
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }

            if (requestedGroupName == null)
                groupName = null;
            else
                groupName = requestedGroupName[0];

            contactId = createContact(request, null, groupName);
            JSONObject resp = readContact(contactId, groupName, cmd);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (Exception e) {
        	Log.e(TAG, "create contact error = " + e);
        	try {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_CREATE_ERROR,
                        cDescRecordCreateError,
                        null);
            } catch (IOException je) {
                Log.e(TAG, "JSON response error for create fail." + je);
            }
        }
    }

    /**
     * Updates the contact and reads it back by lookup key under ContactUpdateResp. A missing id is
     * answered here before updateContact runs, and any later exception becomes -403.
     */
    private void processUpdateContact(HandlerRequest request, int cmd, HandlerResponse response) {
        String contactId, lookupId;
        String[] requestedGroupName;
        String groupName;

        try {
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }

            if (requestedGroupName == null)
                groupName = null;
            else
                groupName = requestedGroupName[0];

            contactId = collectId(request);

            if (contactId == null) {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_UPDATE_ERROR,
                        cDescRecordUpdateError,
                        null);
            } else {
            	lookupId = updateContact(request);
            	JSONObject resp = readContactByLookup(lookupId, contactId, groupName, cmd);
    			RespUtils.createSendResp(response, resp, null, null, 0);
            }
        } catch (Exception e) {
        	Log.e(TAG, "update contact error = " + e);
        	try {
                RespUtils.createSendError(
                        response,
                        CODE_ID_CONTACT_UPDATE_ERROR,
                        cDescRecordUpdateError,
                        null);
            } catch (IOException je) {
                Log.e(TAG, "JSON response error for update fail." + je);
            }
        }
    }

    /**
     * Serves the page that holds a given contact. It asks the accessor for the contact's block
     * index in the group, then passes that index to handleReadListBlockRequest. Only a positive
     * index is served, so 0 and -1 both get the out-of-bounds error.
     */
    private void processReadBlockOfContact(HandlerRequest request, HandlerResponse response) 
    throws IOException {
    	long requestedBlock;
        String[] requestedGroupNames = request.getParameterValues(__GROUP_NAME_KEY);
        if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupNames, response)) {
            return;
        }
        String contactId = collectId(request);
        if (contactId == null) {
        	RespUtils.createSendError(
        			response, 
        			RespUtils.CODE_ID_GLOBAL_PARAM_MISSING, 
        			"Invalid parameter value", 
        			null);	
        } else {
        	if (requestedGroupNames != null) {
        		// contactId has already passed Integer.parseInt in collectId, so this parse cannot
        		// throw.
        		requestedBlock = ContactAccessor.getInstance(mContext).getBlockIndex(mContext, Integer.parseInt(contactId), requestedGroupNames[0]);
        	} else {
        		requestedBlock = ContactAccessor.getInstance(mContext).getBlockIndex(mContext, Integer.parseInt(contactId), null);
        	}
        	if (requestedBlock > 0) {
        		if (requestedGroupNames == null)
        			handleReadListBlockRequest(request, response, null, String.valueOf(requestedBlock));
        		else
        			handleReadListBlockRequest(request, response, requestedGroupNames[0], String.valueOf(requestedBlock));
        	} else {
    			RespUtils.createSendError(
		                response,
		                CODE_ID_CONTACT_READ_ERROR,
		                cDescRecordReadErrorOutOfBounds,
		                null);
    			}

        }

    }
    
    /**
     * Serves the list command. The filter, group and block parameters are checked one after
     * another, and the method returns as soon as one is reported invalid. A block value is
     * required; without one the reply is the parameter-missing error. Only the first value of each
     * parameter is used.
     */
    private void processReadList(HandlerRequest request, HandlerResponse response) 
    throws IOException {
        // validate optional parameters
        String[] requestedFilters = request.getParameterValues(__FILTER_KEY);
        if(!RequestValidationUtils.optionalParameterIsValid(requestedFilters, response)) {
            return;
        }

        String[] requestedGroupNames = request.getParameterValues(__GROUP_NAME_KEY);
        if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupNames, response)) {
            return;
        }

        String[] requestedBlocks = request.getParameterValues(__BLOCK_KEY);
        if(!RequestValidationUtils.optionalParameterIsValid(requestedBlocks, response)) {
            return;
        }

        if (requestedBlocks != null) {        	
        	if (requestedGroupNames == null)
        		handleReadListBlockRequest(request, response, null, requestedBlocks[0]);
        	else
        		handleReadListBlockRequest(request, response, requestedGroupNames[0], requestedBlocks[0]);         	
        } else {
            RespUtils.createSendError(
                    response,
                    RespUtils.CODE_ID_GLOBAL_PARAM_MISSING,
                    "Invalid parameter value",
                    null);
        }
       
    }
    
    
    /**
     * Builds one page of short contact entries. It is synchronized on the handler, so two page
     * reads never run at the same time. A non-numeric block string gets the invalid-parameter
     * error, an IndexOutOfBoundsException from the accessor gets the out-of-bounds error, and a
     * JSON failure is rethrown as IOException.
     */
    private synchronized void handleReadListBlockRequest(HandlerRequest request, HandlerResponse response, 
    		String groupName, String blockStr) 
    throws IOException {
    	// This is where we fetch the phone list 
    	// using the information gathered above

    	try {
    		int block = Integer.valueOf(blockStr);

    		JSONObject resp = new JSONObject();
    		JSONObject phone_book;
    		phone_book = new JSONObject();
    		resp.put(__READ_ALL_RESP, phone_book);
    		
    		ContactBlock contactBlock;
    		if (groupName == null)
    			contactBlock = ContactAccessor.getInstance(mContext).getContactBlockBrief(mContext, block);
    		else
    			contactBlock = ContactAccessor.getInstance(mContext).getContactBlockBrief(mContext, block, groupName);
    		
    		int totalContacts = 0;
    		int count = 0;
    		int totalBlocks = 0;
    		
    		// A missing or empty block gives zero for every counter and no PhoneBook key, but
    		// still echoes BlockIndex and BlockSize.
    		if (contactBlock == null || contactBlock.contacts == null || contactBlock.contacts.size() == 0) {//Invalid block 
        		totalContacts = 0;
        		count = 0;
        		totalBlocks = 0;
        	} else {
        		totalContacts = contactBlock.totalCount;
        		// Whole blocks of 20 rounded up. For example, 45 contacts give ceil(2.25) = 3
        		// blocks, and 40 give exactly 2.
        		totalBlocks = (int)Math.ceil(totalContacts / 20.0);
        		count = contactBlock.contacts.size();
        		
        		JSONObject contact_record;
        		JSONArray contact_array, num_array;
        		contact_record = new JSONObject();
        		phone_book.put(__PHONEBOOK, contact_record);
        		contact_array = new JSONArray();
        		contact_record.put(__CONTACT_RECORD, contact_array);
        		    		
        		// Short entries carry only name, Id, Loc, numbers, ImgPath and accounts. There are
        		// no emails, addresses, organisations or notes as in serializeContactRecord.
        		for (ContactRecord contactRecord : contactBlock.contacts) {
    				JSONObject record = new JSONObject();
					contact_array.put(record);
        			long id = contactRecord.getId();
    				String name = contactRecord.getName();
    				// A contact without a name still gets the three name keys, each set to an
    				// empty string.
    				if (name != null) {
    					record.put("DisplayName", name);
    					record.put("FirstName", name);    					
    					record.put("LastName", "");
    				} else {
    					record.put("DisplayName", "");
    					record.put("FirstName", "");    					
    					record.put("LastName", "");
    				}
    				record.put("Id", id);
    				record.put("Loc", "0");
    				if (contactRecord.hasPhones()) {
    					num_array = new JSONArray();
    					// Number indexes here start at 1 and are integers, whereas
    					// serializeContactDataList writes strings starting at "0".
    					int index = 1;
    					for (ContactRecord.ContactCustomData phone : contactRecord.getPhones()) {
    						// The same array object is put again on each pass, so the record ends
    						// up with one Number key holding every phone.
    						record.put("Number", num_array);
    						JSONObject num = new JSONObject();
    						num_array.put(num);
    						num.put("Index", index);
    						num.put("SubType", "0");
    						num.put("Type", phone.mType);
    						num.put("Value", phone.mValue);
    						index++;
    					}
    				}    				    				
        			if (contactRecord.hasPhoto()) {
        				record.put("ImgPath", getContactPhotoUrl(id));
        			}
        			if (contactRecord.hasAccounts()) {
        				JSONArray acc_array;
    					acc_array = new JSONArray();
        				for (AccountData acc : contactRecord.getAccounts()) {
        					// As with numbers, the one account array is put again on each pass.
        					// Each entry copies the account's own access value.
        					record.put("Accounts", acc_array);
        					JSONObject accObj = new JSONObject();
        					acc_array.put(accObj);
        					accObj.put(__ACCOUNT_NAME_STR, acc.getName());
        					accObj.put(__TYPE_STR, acc.getType());
        					accObj.put(__ACCOUNT_FRIENDLY_NAME_STR, acc.getTypeLabel());
        					accObj.put(__ACCOUNT_ACCESS_STR, acc.getAccess());
        				}
        			}
        		}
        	}
        	
        	// Unlike the other replies, the counters sit next to PhoneBook inside
        	// ContactReadMultiResp, not inside it.
        	phone_book.put(__TOTALCOUNT, totalContacts);
    		phone_book.put(__RETURNCOUNT, count);
    		phone_book.put(__TOTALBLOCKS, totalBlocks);
    		phone_book.put(__RETURNBLOCK, block);
    		phone_book.put(__BLOCK_SIZE, 20);
        	
        	RespUtils.createSendMessage(
        			response, 
        			resp.toString(), 
        			new Date(), 
        			null, 
        			0);
        	
    	} catch (NumberFormatException e) {
    		RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE, 
    				"Invalid parameter value", null);
    	
    	} catch (IndexOutOfBoundsException e) {
			RespUtils.createSendError(
	                response,
	                CODE_ID_CONTACT_READ_ERROR,
	                cDescRecordReadErrorOutOfBounds,
	                null);	
    	} catch (JSONException je) {
    		// A JSON failure is logged and rethrown as IOException, so handleGet passes it on to
    		// its own caller.
    		Log.e(TAG, "Failed to create response for __ACTION_READ_LIST" + je);
    		throw new IOException();
    	} 
    }

    /**
     * A backup is always vCard, created with the true flag, and is sent as an "application/text"
     * attachment with a .bak name.
     */
    private void processBackup(HandlerRequest request, HandlerResponse response) 
    throws IOException {
        handleBackupExport(request, response, true);
    }
    
    /**
     * An export picks CSV or vCard from the format parameter.
     */
    private void processExport(HandlerRequest request, HandlerResponse response) 
    throws IOException {
        handleBackupExport(request, response, false);
    }

    /**
     * Writes contacts to the response as a file attachment. A missing id list means the whole
     * group is written through the exporter's group method. Otherwise the listed ids are written,
     * or in exclusion mode the group's ids minus the listed ones. Parse failures send the
     * invalid-parameter error before any header is set, and the output stream is closed in
     * finally.
     */
    private void handleBackupExport(HandlerRequest request, HandlerResponse response, boolean isBackup)
    throws IOException {
    	HandlerOutputStream os = null;
        String[] requestedGroupName;
        int xFlag;
        String xFlagStr;
        String[] xFlagStrings;
        List<Long> ids;
        String group = null;

        try {
            // A non-numeric id makes RequestParser.parseIds throw NumberFormatException, which
            // ends the request with the invalid-parameter error.
            ids = RequestParser.parseIds(request);

        } catch(NumberFormatException nfe) {
            RespUtils.createSendError(
                    response,
                    RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    "Invalid parameter value",
                    null);
            return;
        }

        try {
            requestedGroupName = request.getParameterValues(__GROUP_NAME_KEY);

            if(!RequestValidationUtils.optionalParameterIsValid(requestedGroupName, response)) {
                return;
            }

            if(requestedGroupName != null) {
            	group = requestedGroupName[0];
            }
        } catch (IOException je) {
            Log.e(TAG, "JSON response error for Backup/ Export fail." + je);
        }

        xFlagStrings = request.getParameterValues(__EXCLUDE_NAME_KEY);

        if(!RequestValidationUtils.optionalParameterIsValid(xFlagStrings, response)) {
            return;
        }

        // Only the first "x" value is used. A non-numeric one is rejected, and a missing one means
        // 0, which exports the given ids or the whole group.
        if(xFlagStrings != null) {
        	xFlagStr = xFlagStrings[0];
            try {
                xFlag = Integer.parseInt(xFlagStr);
            } catch(NumberFormatException nfe) {
                RespUtils.createSendError(
                        response,
                        RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        "Invalid parameter value",
                        null);
                return;
            }
        } else {
        	xFlag = 0;
        }

        try {
            if (xFlag == 1) {
            	// Exclusion mode needs the list of ids to leave out, so it cannot run without one.
            	if (ids == null) {
            		RespUtils.createSendError(
            				response,
            				RespUtils.CODE_ID_GLOBAL_PARAM_MISSING,
            				"Invalid parameter value",
            				null);
            		return;
            	}
            	// The accessor is called with the false flag only, so the list to export is the
            	// group's ids minus the listed ones.
            	List<Long> id_filter = ContactAccessor.getInstance(mContext).getContactIds(mContext, group, false);

            	for (int i = 0; i < ids.size(); i++) {
            		id_filter.remove(ids.get(i));
            	}
                // The caller's list is refilled in place, so the rest of the method handles
                // exclusion and normal mode the same way.
                ids.clear();
                ids.addAll(id_filter);
            }

            Exporter exporter;
            if (isBackup) {
    			
				response.setContentType("application/text");
    			response.setHeader("Content-disposition", 
    					"attachment; filename=MotoContacts.bak");
                exporter = new VCardExporter(true);
            } else {
            	String[] formats = request.getParameterValues(__FORMAT_KEY);

            	if(!RequestValidationUtils.optionalParameterIsValid(formats, response)) {
            		return;
            	}

            	// Only the exact CSV format value selects CSV. Any other value, or none, falls
            	// back to a vCard attachment.
            	if(formats != null) {
            		String format =formats[0];
            		if (format.equals(__FORMAT_OUTLOOKCSV)) {
            			response.setContentType("text/csv");
            			response.setHeader("Content-disposition", 
            					"attachment; filename=MotoContacts.csv");
            			exporter = new OutlookCSVExporter();
            		} else {
            			response.setContentType("application/x-vcard");
            			response.setHeader("Content-disposition", 
            					"attachment; filename=MotoContacts.vcf");
            			exporter = new VCardExporter();	
            		}   
            	} else {
            		response.setContentType("application/x-vcard");
        			response.setHeader("Content-disposition", 
        					"attachment; filename=MotoContacts.vcf");
        			exporter = new VCardExporter();	
            	}
            }
            // Content type and attachment headers are all set before the output stream is opened.
            os = response.getOutputStream();

            if (ids == null) {
                exporter.exportData(mContext, group, os);
            } else {
                // When this system property equals "true", ignoring case, the ids are first passed
                // through the accessor's extractVF360Contact and its result is exported instead.
                // Otherwise the ids are exported as given.
                String vf360_features = SystemProperties.get("ro.vf360_features.enabled");
                if (vf360_features != null && vf360_features.compareToIgnoreCase("true") == 0) {
                    List<Long> exContactIds = ContactAccessor.getInstance(mContext)
                        .extractVF360Contact(mContext, ids);
                    exporter.exportData(mContext, exContactIds, os);
                } else {
                    exporter.exportData(mContext, ids, os);
                }
            }
            os.flush();
        } finally {
            IOUtilities.closeStream(os);
        }
    }

    /**
     * Handles multipart import. Uploads are stored under a "multipart" folder in the app's files
     * directory. Format and file fields are required, the format must be vCard or CSV, and the
     * importer must accept the file. Only then are contacts cleared, if asked, and the file
     * imported. The reply is always plain text holding a JSON object: TotalCount on success, or a
     * Status object with -421 for bad arguments and -422 for I/O failures.
     */
    private void processMultipartFormDataRequest(HandlerRequest request, HandlerResponse response) {
        JSONObject resp;
        PrintWriter out = null;

        try {
            resp = new JSONObject();

            out = response.getWriter();
            JSONObject phone_book, phone_book_rec;

            try {
                Context context = (Context) getHandlerContext().getAttribute(
                    "applicationContext");
                MultipartFormDataParser parser = new MultipartFormDataParser(
                    request, new File(context.getFilesDir(), "multipart"));

                String format = parser.getParameter(__FORMAT_KEY);
                if (format == null)
                    throw new IllegalArgumentException();

                // The account pair is optional and is passed to the importer unchanged; it may be
                // null.
                String accPair = parser.getParameter(__ACCOUNT_PAIR_KEY);  

                File importFile = parser.getFile(__RESTORE_FILE_KEY);
                if (importFile == null)
                    throw new IllegalArgumentException();

                FileImporter importer;
                if (format.equals(__FORMAT_VCARD))
                    importer = new FileImporter(new VCardImporter());
                else if (format.equals(__FORMAT_OUTLOOKCSV))
                    importer = new FileImporter(new OutlookCSVImporter());
                else
                    throw new IllegalArgumentException();

                // The file is validated before the clear step, so a rejected file never deletes
                // existing contacts.
                if (importer.isDataValid(importFile) == false)
                    throw new IllegalArgumentException();

                String clear = parser.getParameter(__RESTORE_CLEAR_KEY);
                if (clear != null && clear.equals(__RESTORE_CLEAR_ON)) {
                	// Clearing uses the accessor's overload that takes only a null group, and
                	// deletes every id it returns.
                	List<Long> id_filter = ContactAccessor.getInstance(mContext).getContactIds(mContext, null);
                	ContactAccessor.getInstance(mContext).deleteContacts(mContext, id_filter);
                }

                // The importer's return value becomes TotalCount in the reply.
                int count = importer.importData(mContext, importFile, accPair);

                phone_book = new JSONObject();
                resp.put(__RESTORE_ALL_RESP, phone_book);

                phone_book_rec = new JSONObject();
                phone_book.put(__PHONEBOOK, phone_book_rec);
                phone_book_rec.put(__TOTALCOUNT, count);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "error" + e);
                JSONObject code = new JSONObject();
                // Errors are reported inside the JSON body as Status {Code, Desc}, not through
                // RespUtils.createSendError.
                code.put("Code", CODE_ID_CONTACT_RESTORE_ERROR);
                code.put("Desc", cDescRecordRestoreError);
                resp.put("Status", code);
            } catch (IOException e) {
            	Log.e(TAG, "error" + e);
                JSONObject code = new JSONObject();
                code.put("Code", CODE_ID_CONTACT_RESTORE_INVALID_DATA_ERROR);
                code.put("Desc", cDescRecordRestoreInvalidDataError);
                resp.put("Status", code);
            }

            out.flush();
            response.setContentType("text/plain");
            out.println(resp.toString());
        } catch (JSONException je) {
            Log.e(TAG, "JSON response error for restore fail." + je);
        } catch (IOException je) {
            Log.e(TAG, "IO exception error for restore fail." + je);
        } finally {
            // The writer is closed in finally, whether the reply was written or a JSON or I/O
            // failure was logged.
            IOUtilities.closeStream(out);
        }
    }
    
    /**
     * Multipart form posts skip request checks and command parsing and go straight to import.
     * Other posts must pass requestIsValid and give a command id. A result of -1 ends the request,
     * and the method adds no reply of its own. Only create, update, delete, delete-all, backup and
     * export are accepted here.
     */
    @Override
    public void handlePost(HandlerRequest request, HandlerResponse response)
    throws HandlerException, IOException {
        if (MultipartFormDataParser.isMultipartFormDataRequest(request)) {
            processMultipartFormDataRequest(request, response);
        } else {
            // Validate the request
            if( !RequestValidationUtils.requestIsValid(request, response) ) {
                return;
            }
            int commandId = RequestValidationUtils.parseCommandId(request, response);
            if( commandId == -1 ) {
                return;
            }
            if (commandId == __ACTION_CREATE || commandId == __ACTION_UPDATE) {
                if (commandId == __ACTION_CREATE)
                    processCreateContact(request, commandId, response);
                else
                    processUpdateContact(request, commandId, response);
            } else if (commandId == __ACTION_DELETE) {
                processDeleteContact(request, response);
            } else if (commandId == __ACTION_DELETE_ALL) {
                processDeleteAll(request, response);
            } else if (commandId == __ACTION_BACKUP_ALL) {
                processBackup(request, response);
            } else if (commandId == __ACTION_EXPORT_ALL) {
                processExport(request, response);
            } else {
                RespUtils.createSendError(
                        response,
                        RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                        "Unknown command",
                        null);
            }
        }
    }

    /**
     * Routes read commands as well as backup and export, which are also served over POST. As in
     * handlePost, an invalid request or a -1 command id ends the request without a reply from this
     * method.
     */
    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response)
    throws HandlerException, IOException {
        // Validate the request
        if( !RequestValidationUtils.requestIsValid(request, response) ) {
            return;
        }
        int commandId = RequestValidationUtils.parseCommandId(request, response);
        if( commandId == -1 ) {
            return;
        }

        if (commandId == __ACTION_READ_LIST) {
            processReadList(request, response);
        } else if (commandId == __ACTION_READ_DETAIL) {
            processReadContact(request, commandId, response);
        } else if (commandId == __ACTION_READ_IMAGE) {
        	processReadImage(request, response);
        } else if (commandId == __ACTION_BACKUP_ALL) {
            processBackup(request, response);
        } else if (commandId == __ACTION_EXPORT_ALL) {
            processExport(request, response);
        } else if (commandId == __ACTION_READ_GROUPS) {
            processReadGroupsCommand(request, response);
        } else if (commandId == __ACTION_READ_ACCOUNTS) {
            processReadAccounts(request,response);
        } else if (commandId == __ACTION_READ_BLOCK) {
            processReadBlockOfContact(request,response);
        } else {
            RespUtils.createSendError(
                    response,
                    RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    "Unknown command",
                    null);
        }
    }

    /**
     * Scans two parallel lists for an index where both the name and the type match. types must be
     * at least as long as names. For example, names [a, a] and types [x, y] contain ("a", "y") at
     * index 1.
     */
    private static boolean containsPair(List<String> names, List<String> types, String name, String type) {
        for (int n = 0; n < names.size(); n++) {
            if (names.get(n).equals(name) && types.get(n).equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the group list in this order: the enabled built-in groups, then each real group
     * entry, then one entry per distinct account among the non-group entries, and then every
     * remaining available account that no group entry refers to. count follows each entry
     * appended. A JSON failure is only logged, and then no reply is sent.
     */
    private void processReadGroupsCommand(HandlerRequest request, HandlerResponse response) 
    throws IOException {
        try {
            JSONObject resp = new JSONObject();

            JSONObject group_list = new JSONObject();
            resp.put(__READ_GROUP_RESP, group_list);
            JSONArray group_array = new JSONArray();

            int count = 0;

            if (ENABLE_CONTACTS_WITH_PHONE_NUMBERS_GROUP) {
                JSONObject contactsWithPhoneRecord = new JSONObject();
                contactsWithPhoneRecord.put(__GROUP_NAME_STR, __GROUP_NAME_CONTACTS_WITH_PHONE_NUMBERS);
                group_array.put(contactsWithPhoneRecord);
                count++;
            }
            if (ENABLE_CONTACTS_FAVORITES_GROUP) {
                JSONObject favoritesRecord = new JSONObject();
                favoritesRecord.put(__GROUP_NAME_STR, __GROUP_NAME_CONTACTS_FAVORITES);
                group_array.put(favoritesRecord);
                count++;
            }

            List<AccountData> groupList = ContactAccessor.getInstance(mContext).getGroups(mContext);
            List<String> uniqueNameList = new ArrayList<String>();
            List<String> uniqueTypeList = new ArrayList<String>();
            List<Integer> accountIdList = new ArrayList<Integer>();
            AccountData temp, acc, remAcc = null;

            if (groupList != null) {
                int i;
                // The accessor's list is copied into a new ArrayList, so the remove below does not
                // change the accessor's list.
                List<AccountData> availableAccounts = new ArrayList<AccountData>(ContactAccessor.getInstance(mContext).getAccounts(mContext, false));

                if (availableAccounts != null) {
                	// The account to hide is removed with List.remove(Object), which relies on
                	// AccountData equality and removes only the first equal element.
                	remAcc = ContactAccessor.getInstance(mContext).getAccountToHide(mContext);
                }

                if (remAcc != null) {
                	availableAccounts.remove(remAcc);
                }

                // First pass: collects the distinct (name, type) pairs of the non-group entries,
                // in order of first appearance.
                for (i = 0; i < groupList.size(); i++) {
                    acc = groupList.get(i);

                    if (!acc.getIsGroup() &&
                                    !containsPair(uniqueNameList, uniqueTypeList, acc.getName(), acc.getType())) {
                        uniqueNameList.add(acc.getName());
                        uniqueTypeList.add(acc.getType());
                    }
                }

                for (int j = 0; j < groupList.size(); j++) {
                    temp = groupList.get(j);

                    if (temp.getIsGroup()) {
                        JSONObject groupRec = new JSONObject();
                        group_array.put(groupRec);
                        count++;
                        groupRec.put(__TYPE_STR, temp.getType());
                        groupRec.put(__ACCOUNT_NAME_STR, temp.getName());
                        groupRec.put(__GROUP_NAME_STR, temp.getTypeLabel());
                        groupRec.put(__ID_STR, temp.getId());
                    }
                }

                for (i = 0; i < uniqueNameList.size(); i++) {
                    JSONArray arr = new JSONArray();
                    int found = -1;
                    String accountName = "";
                    String name = "";
                    String type = "";
                    // Stops at the first available account with the same name and type, and
                    // records its index for the leftover pass. If none matches, the entry keeps
                    // empty strings for its label, name and type.
                    for (int k = 0; k < availableAccounts.size() && found < 0; k++) {
                        temp = availableAccounts.get(k);

                        if (temp.getName().equals(uniqueNameList.get(i)) &&
                                temp.getType().equals(uniqueTypeList.get(i))) {
                            found = k;
                            accountIdList.add(k);
                            accountName = temp.getTypeLabel();
                            name = temp.getName();
                            type = temp.getType();
                        }
                    }

                    JSONObject groupRec = new JSONObject();
                    group_array.put(groupRec);
                    groupRec.put(__GROUP_NAME_STR, accountName);
                    groupRec.put(__ACCOUNT_NAME_STR, name);
                    groupRec.put(__TYPE_STR, type);
                    groupRec.put(__SRC_NAME_STR, arr);
                    count++;

                    // SourceArray lists every non-group entry of this account, with its own type,
                    // name, label and id.
                    for (int j = 0; j < groupList.size(); j++) {
                        temp = groupList.get(j);

                        if ((!temp.getIsGroup()) &&
                                temp.getName().equals(uniqueNameList.get(i)) &&
                                temp.getType().equals(uniqueTypeList.get(i))) {
                            JSONObject record = new JSONObject();
                            record.put(__TYPE_STR, temp.getType());
                            record.put(__ACCOUNT_NAME_STR, temp.getName());
                            record.put(__ACCOUNT_FRIENDLY_NAME_STR, temp.getTypeLabel());
                            record.put(__ID_STR, temp.getId());
                            arr.put(record);
                        }
                    }
                }

                for (int j = 0; j < availableAccounts.size(); j++) {
                    // j is autoboxed to an Integer, so contains compares it with the Integer
                    // indexes added above. Each available account matched to a group entry is
                    // skipped here, so it is listed only once.
                    if (!accountIdList.contains(j)) {
                        temp = availableAccounts.get(j);
                        JSONObject groupRec = new JSONObject();
                        group_array.put(groupRec);
                        count++;
                        groupRec.put(__TYPE_STR, temp.getType());
                        groupRec.put(__ACCOUNT_NAME_STR, temp.getName());
                        groupRec.put(__GROUP_NAME_STR, temp.getTypeLabel());
                    }
                }
            }
            // TotalCount is written as a string and equals the number of entries in GroupArray.
            group_list.put(__TOTALCOUNT, Integer.toString(count));
            group_list.put(__GROUP_ARRAY, group_array);

            RespUtils.createSendMessage(response, resp.toString(), null, null, 0);
        } catch (JSONException je) {
            Log.e(TAG, "handleReadAllCommand() failed: " + je);
        } 
    }
}
