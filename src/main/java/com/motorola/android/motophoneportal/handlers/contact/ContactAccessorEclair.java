/*
 * Reads and writes device contacts through the platform ContactsContract provider, and keeps a
 * cached split of the device accounts into contact-syncable accounts and all others. The account
 * lists and the list of upload-capable contact account types are built lazily by getAccounts and
 * getAccountTypes; AccountManager's onAccountsUpdated callback refills the same lists and re-reads
 * the cached My Contacts group id. Reads go from a Contacts row to its raw contacts and then to
 * each raw contact's data rows, filling one ContactRecord, while id lists and pages of 20 go
 * through queryContacts, which turns a group string into a selection. Writes are collected as
 * ContentProviderOperation lists and applied with applyBatch. Creation inserts a raw contact
 * followed by data rows that back-reference it; updateContact first prunes the old and new records
 * against each other, then queues deletes, updates, inserts and aggregation exceptions for one raw
 * contact.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.motorola.android.motophoneportal.handlers.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides functions to access Android's Eclair contact database.
 */
public class ContactAccessorEclair extends ContactAccessor implements OnAccountsUpdateListener {

    /**
     * Sort used for Data queries: rows whose is_super_primary flag is set come first, then rows
     * flagged is_primary. queryContactPhones and the raw-contact data queries therefore list a
     * contact's default number, email or photo ahead of the others, and records built from those
     * cursors keep that order in their lists.
     */
    protected static final String DATA_PRIMARY_SORT_ORDER = "is_super_primary DESC, is_primary DESC";
    /**
     * Localized ascending display-name order for Contacts list queries. getContactBlockBrief cuts
     * pages of 20 from a cursor in this order, and getBlockIndex computes a page number from a
     * position in the same order. Both must keep using the same sort for a page index to point at
     * the right contact.
     */
    protected static final String DISPLAY_NAME_SORT_ORDER = "display_name COLLATE LOCALIZED ASC";

    protected final static String TAG = "ContactAccessorEclair";
    protected final static boolean LOCAL_LOGV = true;

    /**
     * Exact group title matched against Groups.TITLE when looking up the group that new contacts
     * on a Google account join. getGroups later strips the "System Group: " prefix from titles
     * like this one, so the label it reports is "My Contacts".
     */
    private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";

    /**
     * System property read by getContactIds. Only the value "true", compared ignoring case, turns
     * on the VF360 filtering through extractVF360Contact; any other value, or an unset property,
     * returns every id.
     */
    protected static final String VF360_FEATURE_STRING = "ro.vf360_features.enabled";

    /**
     * Account type strings compared with AccountData.getType(). The Google type triggers the My
     * Contacts group membership on create, and the VF360 type is the one extractVF360Contact
     * treats as linked.
     */
    protected static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    protected static final String ACCOUNT_TYPE_VF360 = "com.motorola.vf360";

    /**
     * Syncable contact accounts: those whose type has a contacts sync adapter that supports
     * uploading. Null until getAccounts or onAccountsUpdated first builds it. Afterwards the same
     * list object is cleared and refilled, and getAccounts hands out this object itself, so
     * callers holding it see later refills.
     */
    protected ArrayList<AccountData> mAccounts = null;
    /**
     * Accounts whose type has no uploading contacts sync adapter. It is filled in the same pass as
     * mAccounts, so the two lists always split one snapshot of AccountManager's accounts.
     */
    protected ArrayList<AccountData> mAllAccounts = null;
    /**
     * Account types of upload-capable sync adapters for the contacts authority. getAccountTypes
     * caches it, and every onAccountsUpdated call clears and refills it.
     */
    private List<String> mAccountTypes = null;
    /**
     * Context kept from the constructor. onAccountsUpdated and AccountData construction use it
     * because the listener callback receives no context.
     */
    protected Context aContext = null;
    /**
     * Cached SOURCE_ID of the My Contacts group. A value below zero means not found yet, so
     * getGoogleMyContactGroupId queries the Groups table on every call until a row turns up.
     * onAccountsUpdated sets it back to -1.
     */
    protected long myContactsGoogleGroupId = -1;
    /**
     * Initial capacity of the StringBuilder that getGroupMembers uses to join raw contact ids; the
     * builder grows past this as needed.
     */
    protected int mDefaultSize = 256; // default string size
    /**
     * Operation count after which createContacts marks the next raw contact insert as a yield
     * point. Every raw contact insert and every data row adds one. For example, with 400 and
     * contacts of four operations each, yieldCount reaches 400 after 100 contacts, so the 101st
     * raw contact insert is built with yield allowed.
     */
    protected int mYieldLimit = 400; // the limit of the batched yield count

    // --------- contact related db queries ----------
    // minimum fields for contact queries
    final static String[] CONTACTS_MIN_PROJ = new String[] {
            Contacts._ID
    };

    // brief fields for contact queries
    final static String[] CONTACTS_BRIEF_PROJ = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.HAS_PHONE_NUMBER
    };

    /**
     * Rebuilds the cached account lists and account types from the accounts AccountManager passes
     * in. It refills the existing list objects instead of replacing them, so a list returned
     * earlier by getAccounts reflects the new accounts. If this runs before getAccounts,
     * getAccounts later finds mAccounts set and skips its own build; both paths use the same split
     * rule.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        SyncAdapterType[] syncs;

        // The first callback may arrive before getAccounts ever ran, so both lists are created
        // here. Later calls clear them, so accounts removed from the device also drop out of the
        // lists.
        if (mAccounts == null) {
            // initialize account list
            mAccounts = new ArrayList<AccountData>();
            mAllAccounts = new ArrayList<AccountData>();
        } else {
            // reset account list
            mAccounts.clear();
            mAllAccounts.clear();
        }

        // Clearing instead of keeping the cached types means that sync adapters installed since
        // getAccountTypes first ran are picked up on every account change.
        if (mAccountTypes == null) {
            mAccountTypes = new LinkedList<String>();
        } else {
            mAccountTypes.clear();
        }

        // Same filter as getAccountTypes: only adapters for the contacts authority that can
        // upload, which marks the account types whose contacts can be written back.
        syncs = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType sync : syncs) {
            if (ContactsContract.AUTHORITY.equals(sync.authority) && sync.supportsUploading()) {
                mAccountTypes.add(sync.accountType);
            }
        }

        // get all account types
        AuthenticatorDescription[] accountTypes = AccountManager.get(aContext)
                .getAuthenticatorTypes();

        // Each account goes into exactly one of the two lists. getAuthenticatorDescription returns
        // null for a type with no registered authenticator, and that null is passed on to
        // AccountData unchanged in both branches.
        for (int i = 0; i < accounts.length; i++) {
            // store all Syncable Accounts with their friendly types
            // retrieve friendly type from authenticator
            if (mAccountTypes.contains(accounts[i].type)) {
                AuthenticatorDescription ad = getAuthenticatorDescription(
                        accounts[i].type, accountTypes);

                AccountData data = new AccountData(accounts[i].name, ad, aContext);

                mAccounts.add(data);
            } else {
                // Store all others
                // retrieve friendly type from authenticator

                AuthenticatorDescription ad = getAuthenticatorDescription(
                        accounts[i].type, accountTypes);

                AccountData data = new AccountData(accounts[i].name, ad, aContext);

                mAllAccounts.add(data);
            }
        }

        // Invalidate the cached Google "My Contact" Group Id since
        // accounts have been modified
        myContactsGoogleGroupId = -1;
        // The cache was just set to -1, so this call queries the Groups table again and stores the
        // new source id. If no group with that title exists, the cache stays -1 and
        // addGrpMembershipToBatch adds no membership row.
        getGoogleMyContactGroupId(aContext);
    } /** End of onAccountsUpdated */

    /**
     * Linear search of the authenticator list by type string, returning the first match. A null
     * type never equals a registered type, so it returns null, as does any type with no
     * authenticator. The array itself must not be null.
     */
    protected static AuthenticatorDescription getAuthenticatorDescription(String type,
            AuthenticatorDescription[] dictionary) {

        for (int i = 0; i < dictionary.length; i++) {
            if (dictionary[i].type.equals(type)) {
                return dictionary[i];
            }
        }

        // No matching account type found in dictionary
        return null;
    }

    /**
     * The primary account is the first entry of the cached syncable list, that is, the first
     * upload-capable contacts account in the order AccountManager reported them. Each call builds
     * a new Account from that entry's name and type, or returns null when there are no syncable
     * accounts.
     */
    protected Account getPrimaryAccount(Context context) {
        Account acc;
        AccountData accData;
        List<AccountData> accList = getAccounts(context, false);

        if ((accList == null) || (accList.size() == 0)) {
            accData = null;
        } else {
            accData = accList.get(0);
        }

        acc = (accData != null ? new Account(accData.getName(),
                accData.getType()) : null);

        return acc;
    }

    /**
     * The primary account, with its type label as obtainFriendlyName gives it; null when there is
     * no syncable account.
     */
    @Override
    public AccountData primaryAccountFriendlyName(Context context) {
        Account primary = getPrimaryAccount(context);
        if (primary == null) {
            return null;
        }
        AccountData acc = new AccountData();
        acc.setName(primary.name);
        acc.setType(primary.type);
        acc.setTypeLabel(obtainFriendlyName(context, primary.type));
        return acc;
    }

    /**
     * No account is hidden here; ContactAccessorEclairBlur hides its primary account.
     */
    @Override
    public AccountData getAccountToHide(Context context) {
        return null;
    }

    /**
     * The type label of the first syncable account of this type. An unknown type keeps the text
     * after its last dot, as ContactAccessorEclairBlur does; a null or empty type gives null.
     */
    protected String obtainFriendlyName(Context context, String type) {
        // Only syncable accounts are searched, so a type held only by accounts in mAllAccounts
        // falls through to the fallback. Example of the fallback: type "org.sample.mail" gives
        // "mail". A type with no dot is returned whole, since lastIndexOf returns -1 and substring
        // then starts at 0.
        for (AccountData acc : getAccounts(context, false)) {
            if (acc.getType().equals(type)) {
                return acc.getTypeLabel();
            }
        }
        return (type == null || type.length() == 0) ? null : type.substring(type.lastIndexOf(".") + 1);
    }

    /**
     * Stores the context and registers for account changes. With a null handler and
     * updateImmediately set to true, AccountManager calls onAccountsUpdated on the main thread and
     * also once right after registering. The cached lists therefore get filled even when
     * getAccounts is never called.
     */
    public ContactAccessorEclair(Context context) {
        aContext = context;

        AccountManager am = AccountManager.get(context);

        // check for future account updates
        am.addOnAccountsUpdatedListener(this, null, true);
    }

    /**
     * Returns the list of accounts on the device
     *
     * @param context
     * @param visibiltyCheck
     * @return
     */
    public List<AccountData> getAccounts(Context context, Boolean visibiltyCheck) {

        // Returned accounts are displayed in contact settings screen.
        // Only Syncable Accounts should be included here
        // Non-Syncable Accounts have been stored in mAllAccounts
        // in case they need to be requested
        if (mAccounts == null) {
            // The lazy build runs only while mAccounts is null. Once this branch or
            // onAccountsUpdated has filled it, later calls return the cached list without asking
            // AccountManager again.
            mAccounts = new ArrayList<AccountData>();
            mAllAccounts = new ArrayList<AccountData>();

            AccountManager am = AccountManager.get(context);

            Account[] accounts = am.getAccounts();
            // Uses the cached list from getAccountTypes, so this path and onAccountsUpdated apply
            // the same upload-capable contacts filter when splitting accounts.
            List<String> contactAccountTypes = getAccountTypes();

            // get all account types
            AuthenticatorDescription[] accountTypes = AccountManager.get(context)
                    .getAuthenticatorTypes();

            for (Account account : accounts) {
                // store all Syncable Accounts with their friendly types
                // retrieve friendly type from authenticator
                if (contactAccountTypes.contains(account.type)) {

                    AuthenticatorDescription ad = getAuthenticatorDescription(
                            account.type, accountTypes);

                    AccountData data = new AccountData(account.name, ad, aContext);
                    mAccounts.add(data);
                }

                else {
                    // Store all others
                    // retrieve friendly type from authenticator

                    AuthenticatorDescription ad = getAuthenticatorDescription(
                            account.type, accountTypes);

                    AccountData data = new AccountData(account.name, ad, aContext);

                    mAllAccounts.add(data);
                }
            }
        }

        // Returns the shared cached list itself, not a copy. obtainFriendlyName and
        // getPrimaryAccount read it directly, and onAccountsUpdated may refill it later.
        return mAccounts;
    } /** End of getAccounts */

    /**
     * Extracts VF360 contacts from the given list of contact Ids.
     *
     * @param context
     * @return a list of extracted Ids.
     */
    public List<Long> extractVF360Contact(Context context, List<Long> contactIds) {
        List<Long> exportIds = null;
        AccountData acc = null;
        List<AccountData> accountList = null;
        boolean vf360ContactLink = true;

        exportIds = new LinkedList<Long>();

        // Query the Vf360 accounts associated with the contact;
        for (int i = 0; i < contactIds.size(); i++) {
            // One raw-contacts query runs per id. Only raw contacts with both an account name and
            // a type appear in accountList, so raw contacts without an account add nothing here.
            accountList = queryContactAccounts(context, contactIds.get(i));
            vf360ContactLink = true;
            for (int j = 0; j < accountList.size(); ++j) {
                acc = accountList.get(j);
                vf360ContactLink = true;
                // The flag turns false as soon as one account is neither of the VF360 type nor has
                // access 1, and that contact is then kept. A contact whose accounts are all VF360
                // or access 1, or whose accountList is empty, keeps the flag true and is left out.
                // Example: accounts [VF360, another type with access 0] turn the flag false at the
                // second entry, so the id is returned.
                if (!(ACCOUNT_TYPE_VF360.equals(acc.getType()))
                        && !(acc.getAccess() == 1)) { // VF360 is having access id of value "1"
                    vf360ContactLink = false;
                    break;
                }
            }
            // If contact does not have any vf360 link, it will be added exported Id's list
            if (!vf360ContactLink) {
                exportIds.add(contactIds.get(i));
            }
        }
        return exportIds;
    }

    /**
     * Built only once; nothing here refreshes it. Changes in installed sync adapters show up only
     * after onAccountsUpdated clears and refills the same list.
     */
    protected List<String> getAccountTypes() {

        if (mAccountTypes == null) {
            mAccountTypes = new LinkedList<String>();
            SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
            for (SyncAdapterType sync : syncs) {
                if (ContactsContract.AUTHORITY.equals(sync.authority) && sync.supportsUploading()) {
                    mAccountTypes.add(sync.accountType);
                }
            }
        }

        return mAccountTypes;
    }

    /**
     * @return the cached source id of the Google "My Contacts" group, or -1 if not found
     */
    protected long getGoogleMyContactGroupId(Context context) {
        // Returns the SOURCE_ID column, read with getLong, of the first group whose title is
        // exactly GOOGLE_MY_CONTACTS_GROUP, searching the groups of all accounts. When several
        // accounts own such a group, the first row the provider returns wins, and that single id
        // is cached for every account.
        long groupId = -1;
        Cursor cursor = null;

        if (myContactsGoogleGroupId < 0) {
            ContentResolver resolver = context.getContentResolver();

            try {
                // find the google "My Contact" group Id
                cursor = resolver
                        .query(ContactsContract.Groups.CONTENT_URI, new String[] {
                                ContactsContract.Groups.SOURCE_ID
                        },
                                ContactsContract.Groups.TITLE + "=?",
                                new String[] {
                                    GOOGLE_MY_CONTACTS_GROUP
                                }, null);

                // Only a found row updates the cache. A missing group leaves -1, so the next call
                // queries again instead of caching the miss.
                if (cursor != null && cursor.moveToFirst()) {
                    groupId = cursor.getLong(0);
                    myContactsGoogleGroupId = groupId;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            groupId = myContactsGoogleGroupId;
        }

        return groupId;
    } /** End of getGoogleMyContactGroupId */

    /**
     * Get the names of the Google accounts that have a "My Contacts" group.
     *
     * @return List<String>
     */
    protected List<String> getAccountsWithGoogleMyContact(Context context) {
        // Collects ACCOUNT_NAME from every Google-typed group with that title, one entry per
        // matching row. An account with two such groups appears twice, and rows with a null name
        // are skipped. Returns an empty list, never null, when nothing matches.
        Cursor cursor = null;
        List<String> accNames = new ArrayList<String>();
        ContentResolver resolver = context.getContentResolver();

        try {
            // find the accounts owning a google "My Contact" group
            cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {
                    ContactsContract.Groups.ACCOUNT_NAME
            },
                    ContactsContract.Groups.TITLE + "=? AND " +
                            ContactsContract.Groups.ACCOUNT_TYPE + "=?",
                    new String[] {
                            GOOGLE_MY_CONTACTS_GROUP, ACCOUNT_TYPE_GOOGLE
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(0);

                    if (name != null) {
                        accNames.add(name);
                    }
                } while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accNames;
    }

    /**
     * Adds contact notes to the list of Content Provider operations in
     * preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of added notes
     */
    protected int addNotesToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // insertIndex is the position in ops of the raw contact insert these rows belong to.
        // withValueBackReference replaces RAW_CONTACT_ID with that operation's result when
        // applyBatch runs, so that insert must already sit at insertIndex. The do-while reads the
        // first element before testing, so hasNotes must mean the list holds at least one note.
        // The returned count feeds createContacts' yield counter.
        int count = 0;

        if (contact.hasNotes()) {
            Iterator<ContactRecord.ContactData> iter = contact.getNotes().iterator();
            do {
                ContactRecord.ContactData subField = iter.next();
                ops.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, insertIndex)
                        .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, subField.mValue)
                        .build());
                count++;
            } while (iter.hasNext());
        }
        return count;
    } /** End of addNotesToBatch */

    /**
     * Adds phone numbers to the list of Content Provider operations in
     * preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of phone numbers added
     */
    protected int addPhonesToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // Same back-reference scheme as addNotesToBatch, with one insert per phone in list order.
        // Number, type and label are written exactly as the record holds them.
        int count = 0;

        if (contact.hasPhones()) {
            Iterator<ContactRecord.ContactCustomData> iter =
                    contact.getPhones().iterator();

            do {
                ContactRecord.ContactCustomData subRecord = iter.next();

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                insertIndex)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, subRecord.mValue)
                        .withValue(Phone.TYPE, subRecord.mType)
                        .withValue(Phone.LABEL, subRecord.mLabel)
                        .build());

                count++;
            } while (iter.hasNext());
        }
        return count;
    } /** End of addPhonesToBatch */

    /**
     * Adds email information to the list of Content Provider operations in
     * preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of email entries added
     */
    protected int addEmailsToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // One insert per email, writing the address into Email.DATA along with the record's type
        // and label. hasEmails must imply a non-empty list, because the do-while takes the first
        // element without checking.
        int count = 0;

        if (contact.hasEmails()) {
            Iterator<ContactRecord.ContactCustomData> iter =
                    contact.getEmails().iterator();

            do {
                ContactRecord.ContactCustomData subRecord = iter.next();

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                insertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, subRecord.mValue)
                        .withValue(Email.TYPE, subRecord.mType)
                        .withValue(Email.LABEL, subRecord.mLabel)
                        .build());

                count++;
            } while (iter.hasNext());
        }
        return count;
    } /** End of addEmailsToBatch */

    /**
     * Adds postal information to the list of Content Provider operations in
     * preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of postal entries added
     */
    protected int addPostalToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // Only the single formatted address string is stored, with its type and label; no street,
        // city or other structured postal columns are set.
        int count = 0;

        if (contact.hasAddresses()) {
            Iterator<ContactRecord.ContactCustomData> iter =
                    contact.getAddresses().iterator();

            do {
                ContactRecord.ContactCustomData subRecord = iter.next();
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                insertIndex)
                        .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.FORMATTED_ADDRESS, subRecord.mValue)
                        .withValue(StructuredPostal.TYPE, subRecord.mType)
                        .withValue(StructuredPostal.LABEL, subRecord.mLabel)
                        .build());

                count++;
            } while (iter.hasNext());
        }
        return count;
    } /** End of addPostalToBatch */

    /**
     * Adds organization information to the list of Content Provider operations in
     * preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of organizations added
     */
    protected int addOrgToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // Writes company, title, type and label for each organization. Null company or title
        // values are passed to the provider as they are.
        int count = 0;

        if (contact.hasOrganizations()) {
            Iterator<ContactRecord.ContactOrg> iter =
                    contact.getOrganizations().iterator();

            do {
                ContactRecord.ContactOrg orgRecord = iter.next();
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                insertIndex)
                        .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, orgRecord.mCompany)
                        .withValue(Organization.TITLE, orgRecord.mTitle)
                        .withValue(Organization.TYPE, orgRecord.mType)
                        .withValue(Organization.LABEL, orgRecord.mLabel)
                        .build());

                count++;
            } while (iter.hasNext());
        }
        return count;
    } /** End of addOrgToBatch */

    /**
     * Adds photo and name information to the list of Content Provider operations
     * in preparation for adding a new contact.
     *
     * @param ops
     * @param insertIndex
     * @param contact
     * @return the number of display names of photos added
     */
    protected int addNamePhotoToBatch(List<ContentProviderOperation> ops, int insertIndex,
            ContactRecord contact) {
        // Adds at most two rows, so it returns 0, 1 or 2. The name becomes a StructuredName row
        // holding only DISPLAY_NAME.
        int count = 0;

        String name = contact.getName();

        if (name != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());

            count++;
        }

        // A photo is added only when the byte array is non-empty. The row is flagged super-primary
        // so it stands as the contact's default photo.
        if ((contact.getPhoto() != null) && (contact.getPhoto().length > 0)) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertIndex)
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(Photo.PHOTO, contact.getPhoto())
                    .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .build());

            count++;
        }

        return count;
    } /** End of addNamePhotoToBatch */

    /**
     * Adds group memberships to the list of Content Provider operations in preparation
     * for adding a new contact.
     *
     * @param context
     * @param ops
     * @param insertIndex
     * @param account
     * @return the number of group associations added
     */
    protected int addGrpMembershipToBatch(Context context,
            List<ContentProviderOperation> ops,
            int insertIndex, AccountData account) {
        // Only records bound for a Google account get a membership row, and only when the cached
        // My Contacts source id is positive; -1 (not found) and 0 add nothing. The row names the
        // group by GROUP_SOURCE_ID, and the same cached id is used whatever the account's name.
        int count = 0;

        // Adding to Google accounts is a special case. Move to MyGoogle group
        if ((account != null) &&
                (ACCOUNT_TYPE_GOOGLE.equals(account.getType()))) {

            long myGroupsId = getGoogleMyContactGroupId(context);
            if (myGroupsId > 0) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                insertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_SOURCE_ID, myGroupsId)
                        .build());

                count++;
            }

        }

        return count;
    } /** End of addGrpMembershipToBatch */

    /**
     * Creates a new contact using the supplied data.
     *
     * @param context
     * @param contact
     * @return the id of the new contact, or -1 if failed to create one
     */
    public long createContact(Context context, ContactRecord contact) {
        // Creates one contact in a single batch. Operation 0 inserts the raw contact, and every
        // later operation references index 0 for its RAW_CONTACT_ID. The account may be null,
        // which inserts the raw contact with a null account type and name.
        AccountData account = contact.getAccount();
        String accountType = (account != null ? account.getType() : null);
        String accountName = (account != null ? account.getName() : null);
        String contactId = null;
        ContentResolver contentResolver = context.getContentResolver();
        long cId = contact.getId();

        // A record id of 0 or more is written as the raw contact's CONTACT_ID; a negative id
        // leaves CONTACT_ID null.
        if (cId >= 0) {
            contactId = String.valueOf(cId);
        }

        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        // Yield is allowed on this first operation. The raw contact row also carries the ringtone
        // URI and the starred and send-to-voicemail flags from the record.
        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withYieldAllowed(true)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.CUSTOM_RINGTONE, contact.getRingtoneUri())
                .withValue(RawContacts.STARRED, ((Boolean)contact.isStarred()).booleanValue())
                .withValue(RawContacts.SEND_TO_VOICEMAIL,
                        ((Boolean)contact.shouldForwardVoicemail()).booleanValue())
                .withValue(RawContacts.CONTACT_ID, contactId)
                .build());

        // Every data insert below passes 0 as the back-reference index, which is valid only
        // because the raw contact insert was added first.
        addNamePhotoToBatch(ops, 0, contact);
        addNotesToBatch(ops, 0, contact);
        addPhonesToBatch(ops, 0, contact);
        addEmailsToBatch(ops, 0, contact);
        addPostalToBatch(ops, 0, contact);
        addOrgToBatch(ops, 0, contact);
        addGrpMembershipToBatch(context, ops, 0, account);

        ContentProviderResult[] results;

        try {
            // Any exception from applyBatch, such as a provider or binder failure, makes the
            // method return -1.
            results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // results[0] belongs to ops[0], the raw contact insert, so its URI names the new raw
        // contact row.
        Uri newUri = results[0].uri;
        long id = -1;

        // Eclair version of Data.CONTACT_ID
        Cursor c = contentResolver.query(newUri,
                new String[] {
                    RawContacts.CONTACT_ID
                }, null, null, null);

        // The provider assigns the aggregate contact id, and reading CONTACT_ID back from the new
        // raw contact returns it. If the query finds no row, -1 is returned even though the batch
        // succeeded.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndexOrThrow(RawContacts.CONTACT_ID));
                }
            } finally {
                c.close();
            }
        }

        return id;
    } /** End of createContact */

    /**
     * Creates new contacts using the supplied data.
     *
     * @param context
     * @param contact
     * @return the number of contacts created
     */
    public int createContacts(Context context, List<ContactRecord> contacts) {
        // Inserts every record in one batch and returns how many raw contact inserts produced a
        // URI. The account of the first record is used for all records, including their group
        // memberships. On an applyBatch exception nothing is counted and 0 is returned; a null or
        // empty list also returns 0.
        int total = 0;
        List<Integer> contactIds = new LinkedList<Integer>();
        int yieldCount = 0;
        boolean yieldFlag = false;
        if (contacts != null && contacts.size() > 0) {
            ContactRecord contact = contacts.get(0);
            AccountData account = contact.getAccount();
            String accountType = (account != null ? account.getType() : null);
            String accountName = (account != null ? account.getName() : null);

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int insertIndex = 0;

            // create a raw contact and its data rows for each record in a single batch
            for (int i = 0; i < contacts.size(); i++) {
                ContactRecord currentContact = contacts.get(i);
                // contactIds keeps the ops index of each record's raw contact insert, which is
                // also the back-reference index its data rows use. Example: a record with a name
                // and two phones fills ops 0 to 3, so the next record's raw contact insert goes in
                // at index 4.
                contactIds.add(insertIndex);

                // When the counter reaches mYieldLimit, only this record's raw contact insert gets
                // yield allowed, and the flag is cleared right after. Yield points therefore fall
                // on raw contact inserts and never between a raw contact and its own data rows.
                if (yieldCount >= mYieldLimit) {
                    yieldFlag = true;
                    yieldCount = 0;
                }
                ops.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withYieldAllowed(yieldFlag)
                        .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(RawContacts.ACCOUNT_NAME, accountName)
                        .withValue(RawContacts.CUSTOM_RINGTONE, currentContact.getRingtoneUri())
                        .withValue(RawContacts.STARRED, currentContact.isStarred())
                        .withValue(RawContacts.SEND_TO_VOICEMAIL,
                                currentContact.shouldForwardVoicemail())
                        .build());
                yieldCount++;
                yieldFlag = false;
                yieldCount += addNamePhotoToBatch(ops, insertIndex, currentContact);
                yieldCount += addNotesToBatch(ops, insertIndex, currentContact);
                yieldCount += addPhonesToBatch(ops, insertIndex, currentContact);
                yieldCount += addEmailsToBatch(ops, insertIndex, currentContact);
                yieldCount += addPostalToBatch(ops, insertIndex, currentContact);
                yieldCount += addOrgToBatch(ops, insertIndex, currentContact);
                yieldCount += addGrpMembershipToBatch(context, ops, insertIndex, account);
                // After all of this record's rows are queued, the next raw contact insert lands at
                // the current size of ops.
                insertIndex = ops.size();
            }
            ContentResolver contentResolver = context.getContentResolver();
            ContentProviderResult[] insertResult = null;
            try {
                insertResult = contentResolver
                        .applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // quick confirmation
            if (insertResult != null) {
                // insertResult lines up with ops, so each stored index picks the raw contact
                // insert result of one record.
                for (int i = 0; i < contactIds.size() && i < insertResult.length; i++) {
                    if (insertResult[contactIds.get(i)].uri != null) {
                        total++;
                    }
                }
            }
        }
        return total;
    } /** End of createContacts */

    /**
     * Deletes the contact referred by contactId.
     *
     * @param context
     * @param contactId
     * @return true if at least one row was deleted; false otherwise
     */
    @Override
    public boolean deleteContact(Context context, long contactId) {
        int rowCount = 0;
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            // The URI names the aggregate contact, so the delete applies to the contact as a whole
            // rather than to a single raw contact. An id with no contact deletes nothing and
            // returns false.
            rowCount = resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                    null, null);
        }
        return rowCount > 0;
    } /** End of deleteContact */

    /**
     * Updates an existing contact using the supplied data.
     *
     * @param context
     * @param contactId
     * @param contact
     * @return true if successful; false otherwise
     */
    public boolean updateContact(Context context, long contactId, ContactRecord contact) {
        boolean updated = false;
        ContentResolver contentResolver = context.getContentResolver();
        // Re-reads the stored contact, with restricted data, as the baseline that the incoming
        // record is compared against. An id with no contact row returns false before any change is
        // queued.
        ContactRecord oldContact = getContact(context, contactId);
        if (oldContact == null) {
            return false;
        }
        List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        long rawId;
        // check if the contact is already created on the provided account
        // if it is, get the rawId, if it isn't, create a new one.
        contact.setLookup(oldContact.getLookup());
        // Index into oldContact's account list of the raw contact to write to; -1 means none
        // matched and a new raw contact must be created.
        int rawIdIndex = -1;

        // An AccountData with no fields set, compared with each stored account when the incoming
        // record carries no account.
        final AccountData temp = new AccountData();

        // The deletion passes run first and change the lists of both records. Rows named in
        // getDataIds are queued for deletion and dropped, and entries equal in old and new are
        // dropped from both lists, so the update passes below see only changed or added entries.
        // The same getDataIds list goes to every pass, so ids consumed by one kind are gone before
        // the next kind is checked.
        try {
            // perform complex data deletions
            complexDataDeletion(oldContact.getPhones(),
                    contact.getPhones(), contact.getDataIds(), ops);
            complexDataDeletion(oldContact.getEmails(),
                    contact.getEmails(), contact.getDataIds(), ops);
            complexDataDeletion(oldContact.getAddresses(),
                    contact.getAddresses(), contact.getDataIds(), ops);
            complexOrgDeletion(oldContact.getOrganizations(),
                    contact.getOrganizations(), contact.getDataIds(), ops);
            complexNoteDeletion(oldContact.getNotes(),
                    contact.getNotes(), contact.getDataIds(), ops);

            if ((contact.getDataIds() != null) && !contact.getDataIds().isEmpty()) {
            }

            // Account i in this list and getRawContactId(i) refer to the same raw contact, because
            // getRawContactDataDetails adds them together; the index found below relies on that
            // alignment.
            List<AccountData> accounts = oldContact.getAccounts();
            AccountData acc = contact.getAccount();

            // Gives the incoming account the same kind of label the stored accounts got in
            // queryRawContactAccount, before the two are compared.
            if (acc != null) {
                String label = obtainFriendlyName(context, acc.getType());
                acc.setTypeLabel(label);
            }

            // Stops at the first stored account that matches. When the record has no account, the
            // first stored account equal to the empty temp is taken.
            for (int i = 0; (i < accounts.size()) && (rawIdIndex < 0); i++) {
                if (acc != null) {
                    if (((accounts.get(i) != null) && accounts.get(i).Equals(acc))) {
                        rawIdIndex = i;
                    }
                } else {
                    if (accounts.get(i).Equals(temp)) {
                        rawIdIndex = i;
                    }
                }
            }

            // Either reuses the raw contact of the matching account or creates one on the
            // requested account. createRawContact returns -1 on failure, which skips all updates
            // and returns false.
            if (rawIdIndex >= 0) {
                rawId = oldContact.getRawContactId(rawIdIndex);
            } else {
                rawId = createRawContact(context, contact);
            }

            if (rawId >= 0) {
                // Aggregation exceptions are queued before the data changes, in the same batch, to
                // keep the reused or new raw contact joined to the existing contact.
                ensureRawContactAggregation(oldContact, ops, rawId);

                // Name and photo are handled here. Phones, emails, addresses, organizations and
                // notes follow, each receiving only the entries the deletion passes left. The
                // numeric argument picks the column set: 1 for phones, 2 for emails, 3 for
                // addresses.
                simpleDataUpdate(context, oldContact, contact, ops, rawId);

                complexDataUpdateNew(oldContact.getPhones(), contact.getPhones(),
                        ops, rawId, 1);
                complexDataUpdateNew(oldContact.getEmails(), contact.getEmails(),
                        ops, rawId, 2);
                complexDataUpdateNew(oldContact.getAddresses(), contact.getAddresses(),
                        ops, rawId, 3);
                orgDataUpdateNew(oldContact.getOrganizations(), contact.getOrganizations(),
                        ops, rawId);
                noteDataUpdateNew(oldContact.getNotes(), contact.getNotes(),
                        ops, rawId);

                // All queued deletes, updates and inserts go in one applyBatch call. Ringtone and
                // voicemail changes are written afterwards by aggreDataUpdate with a direct
                // update, outside this batch.
                contentResolver.applyBatch(ContactsContract.AUTHORITY,
                        (ArrayList<ContentProviderOperation>) ops);
                aggreDataUpdate(contentResolver, oldContact, contact);

                updated = true;
            }
        } catch (Exception e) {
            // Any exception, whether from the queries, applyBatch or aggreDataUpdate, yields
            // false.
            updated = false;
            e.printStackTrace();
        }
        return updated;
    } /** End of updateContact */

    /**
     * Deletes a list of contacts using the supplied list of ids.
     *
     * @param context
     * @param contactIds list
     * @return the number of contacts deleted
     */
    public int deleteContacts(Context context, List<Long> contactIds) {
        // Builds a selection like "contact_id IN ( 3,8)" from the ids and deletes all raw contacts
        // of those contacts. The result is the provider's count of deleted raw contact rows, so
        // one contact with two raw contacts counts twice. A null or empty list is rejected first,
        // since getSelectionFromIds would return null and a null selection matches every row.
        ContentResolver resolver = context.getContentResolver();
        int rowCount = 0;
        if (resolver != null && contactIds != null && !contactIds.isEmpty()) {
            String selection = getSelectionFromIds(RawContacts.CONTACT_ID, contactIds);
            rowCount = resolver.delete(RawContacts.CONTENT_URI, selection, null);
        }
        return rowCount;
    } /** End of deleteContacts */

    @Override
    public List<Long> getContactIds(Context context) {
        return getContactIds(context, null);
    } /** End of getContactIds */

    @Override
    public List<Long> getContactIds(Context context, String group) {
        return getContactIds(context, group, true);
    }

    /**
     * Passes false, so the ids come from queryNonRestrictedContacts instead of queryContactsMin.
     */
    @Override
    public List<Long> getNonRestrictedContactIds(Context context) {
        return getContactIds(context, null, false);
    }

    @Override
    public List<Long> getContactIds(Context context, String group,
            boolean includeRestrictedData) {
        // Collects contact ids from either query, keeping first-seen order and dropping repeats.
        // An unknown or malformed group gives a null cursor and so an empty list before the VF360
        // step.
        Cursor cursor = null;

        if (includeRestrictedData) {
            cursor = queryContactsMin(context, group);
        } else {
            cursor = this.queryNonRestrictedContacts(context, group);
        }

        List<Long> id_filter = new ArrayList<Long>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndex(Contacts._ID);

                    do {
                        long id = cursor.getLong(idColumnIndex);

                        if (!id_filter.contains(id)) {
                            id_filter.add(id);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // SystemProperties.get returns an empty string for an unset property, so filtering happens
        // only when the value is "true" ignoring case. In that case extractVF360Contact runs one
        // raw-contacts query per id and returns only the ids it keeps.
        String vf360_features = SystemProperties.get(VF360_FEATURE_STRING);
        if (vf360_features != null && vf360_features.compareToIgnoreCase("true") == 0) {
            List<Long> nonVFcontList = extractVF360Contact(context, id_filter);
            /* Return non-VF360 contacts */
            return nonVFcontList;
        } else {
            return id_filter;
        }

    } /** End of getContactIds */

    /**
     * Query the database for all contact phone numbers for this
     * contact id.
     */
    protected Cursor queryContactPhones(ContentResolver contentResolver, long contactId) {
        // Selects the phone rows of one aggregate contact through Data.CONTACT_ID. The id and
        // mimetype go in as arguments rather than inside the SQL text, and rows come default-first
        // under DATA_PRIMARY_SORT_ORDER.
        String phoneSelection = Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
        String[] phoneArgs = new String[] {
                String.valueOf(contactId), Phone.CONTENT_ITEM_TYPE
        };
        return contentResolver
                .query(Data.CONTENT_URI,
                        new String[] {
                                Phone.NUMBER, Phone.TYPE, Phone.LABEL
                        },
                        phoneSelection, phoneArgs, DATA_PRIMARY_SORT_ORDER);
    }

    /**
     * Returns a data record cursor that contains list of data records for this
     * contact id.
     */
    protected Cursor queryContactData(ContentResolver contentResolver, long contactId) {

        // Queries every column of every data row of the aggregate contact through its data
        // subdirectory, with default rows first.
        return contentResolver
                .query(Uri.withAppendedPath(
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                        Contacts.Data.CONTENT_DIRECTORY),
                        null,
                        null,
                        null,
                        DATA_PRIMARY_SORT_ORDER);
    }

    /**
     * Returns a raw contact data record cursor that contains list of data
     * records for this contact Id.
     */
    protected Cursor queryRawContacts(ContentResolver contentResolver, long contactId) {
        // Every column of every raw contact that belongs to the aggregate contact, in provider
        // order. getRawContactDataDetails and queryContactAccounts walk this cursor.
        return contentResolver
                .query(
                        RawContacts.CONTENT_URI,
                        null,
                        RawContacts.CONTACT_ID + "=?",
                        new String[] {
                                String.valueOf(contactId)
                        }, null);
    }

    /**
     * Parse group data. Its account data encoded into a string which has the format.
     * String = <group name>;<account name>;<account type>; <account id>
     * This is done since group account does not provide get API to get the extended account data.
     *
     * @param group
     * @return the account data of the group, or null if the string is malformed.
     */
    protected AccountData parseGroup(String group) {

        // Expects exactly four fields. Example: "Family;someone;com.google;7" gives name
        // "someone", type "com.google", id 7 and label "Family". A title containing a semicolon
        // yields more than four fields and returns null, and a non-numeric fourth field throws
        // NumberFormatException from parseLong.
        AccountData acc = null;
        String[] groupInfo = group.split(";");

        if (groupInfo.length == 4) {
            acc = new AccountData(groupInfo[1], groupInfo[2]);
            acc.setId(Long.parseLong(groupInfo[3]));
            acc.setTypeLabel(groupInfo[0]);
        }
        return acc;
    } /** End of parseGroup */

    /**
     * Gets contacts data for the specified project from the specified group.
     *
     * @param context
     * @param acc
     * @param proj
     * @return
     */
    protected Cursor getGroupMembers(Context context, AccountData acc, String[] proj,
            Boolean includeRestrictedContacts) {
        // Works in two steps. First it collects the raw contact ids of membership rows pointing at
        // group row id acc.getId(), joined with commas. Then it selects the contacts that own a
        // raw contact from that id list on the given account. The id list is pasted into the SQL
        // text, while the account name and type go in as arguments.
        String selection = null;
        String[] args = null;
        Cursor cursor = null;
        Uri uri = Data.CONTENT_URI;

        String idArray = "";
        selection =
                Data.MIMETYPE + " =? AND "
                        + GroupMembership.GROUP_ROW_ID + "=? ";

        args = new String[] {
                GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(acc.getId())
        };

        StringBuilder sb = new StringBuilder(mDefaultSize);

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri,
                    new String[] {
                            GroupMembership.RAW_CONTACT_ID
                    },
                    selection, args, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor
                            .getColumnIndexOrThrow(GroupMembership.RAW_CONTACT_ID));

                    sb.append(id);
                    sb.append(",");
                }

                idArray = sb.toString();
                // Strips the trailing comma: in "12,15," the last comma is at index 5, giving
                // "12,15". With no rows the text stays empty and index is -1, so nothing is cut.
                int index = idArray.lastIndexOf(",");

                if (index > 0) {
                    idArray = idArray.substring(0, index);
                }
            }

            selection =
                    "_id IN (" + "SELECT contact_id " + "FROM raw_contacts " +
                            "WHERE _id IN (" +
                            idArray + ") AND " +
                            RawContacts.ACCOUNT_NAME + "=? AND " +
                            RawContacts.ACCOUNT_TYPE + "=? )";

            args = new String[] {
                    acc.getName(), acc.getType()
            };

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // Contacts come back sorted by display name. Any exception is logged, the cursor is
            // closed, and null is returned, so callers must handle a null cursor.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, proj,
                    selection, args,
                    DISPLAY_NAME_SORT_ORDER);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    } /** End of getGroupMembers */

    /**
     * Get contact data for the specified group and projections.
     */
    protected Cursor queryContacts(Context context, String group, String[] proj) {
        // Maps a group string to a Contacts query. Null gives all contacts, and the two fixed
        // titles filter on HAS_PHONE_NUMBER and STARRED. Anything else must parse through
        // parseGroup, or null is returned without querying.
        Uri uri;
        String selection = null;
        String[] args = null;
        if (group == null) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else if ("Contacts with phone numbers".equals(group)) {
            uri = ContactsContract.Contacts.CONTENT_URI;
            selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
            args = new String[] {
                    "1"
            };

        } else if ("Favorites".equals(group)) {
            uri = ContactsContract.Contacts.CONTENT_URI;
            selection = ContactsContract.Contacts.STARRED + " = ?";
            args = new String[] {
                    "1"
            };
        } else {

            AccountData acc = parseGroup(group);
            if (acc == null) {
                return null;
            }

            // An id of 65535 in the group string selects every contact that has a raw contact on
            // that account, instead of the members of one group.
            if (acc.getId() != 65535L) {
                return getGroupMembers(context, acc, proj, true);
            } else {
                uri = ContactsContract.Contacts.CONTENT_URI;

                selection =
                        "_id IN (" + "SELECT contact_id " + "FROM raw_contacts " +
                                "WHERE " + RawContacts.ACCOUNT_NAME + "=? AND " +
                                RawContacts.ACCOUNT_TYPE + "=? )";

                args = new String[] {
                        acc.getName(), acc.getType()
                };
            }
        }

        return context.getContentResolver().query(
                uri, proj, selection, args, DISPLAY_NAME_SORT_ORDER);
    } /** End of queryContacts */

    /**
     * Get contact data for the specified group; we just query a limited set of fields.
     */
    private Cursor queryContactsBrief(Context context, String group) {
        return queryContacts(context, group, CONTACTS_BRIEF_PROJ);
    } /** End of queryContactsBrief */

    /**
     * Get contact data for the specified group; we just query a limited set of fields.
     */
    private Cursor queryContactsMin(Context context, String group) {
        return queryContacts(context, group, CONTACTS_MIN_PROJ);
    } /** End of queryContactsMin */

    private List<Long> getPrimaryAccountContactIds(Context context) {
        // The primary account's name and type go in as query parameters on the raw-contacts URI,
        // which restricts the provider's result to that account's raw contacts.
        Account account = getPrimaryAccount(context);
        String accountName = (account != null ? account.name : null);
        String accountType = (account != null ? account.type : null);
        List<Long> ids = new LinkedList<Long>();

        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();

        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {
                    RawContacts.CONTACT_ID
                }, null, null, RawContacts.CONTACT_ID + " DESC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int contactIdColumnIndex = cursor
                            .getColumnIndexOrThrow(RawContacts.CONTACT_ID);

                    // Sorting by CONTACT_ID descending puts raw contacts of the same contact next
                    // to each other, so comparing with the previous id is enough to drop repeats.
                    // Example: ids 9, 9, 4 give the list [9, 4].
                    long lastId = -1;

                    do {
                        long contactId = cursor.getLong(contactIdColumnIndex);

                        if (contactId != lastId) {
                            lastId = contactId;
                            ids.add(contactId);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    } /** End of getPrimaryAccountContactIds */

    /**
     * @see ContactAccessor#getNumberNameLookupTable(android.content.ContentResolver)
     */
    @Override
    public HashMap<String, String[]> getNumberNameLookupTable(ContentResolver contentResolver) {
        // Builds a map from normalized phone number to {display name, type as text}; numbers that
        // normalize to an empty string are skipped. Rows are read in descending display-name order
        // and later puts replace earlier ones. When several contacts share a number, the name that
        // comes first alphabetically wins: for "Bob" and "Alice" sharing one number, Alice is
        // kept.
        HashMap<String, String[]> table = new HashMap<String, String[]>(1);

        String[] args = new String[] {
                Phone.CONTENT_ITEM_TYPE
        };
        String selection = ContactsContract.Data.MIMETYPE + "=?";

        Cursor c = contentResolver.query(
                Data.CONTENT_URI,
                new String[] {
                        Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME
                },
                selection, args, Phone.DISPLAY_NAME + " DESC");

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Example of the sizing below: 100 rows give (100 + 2) * 4 / 3 = 136 as
                    // initial capacity, which holds 100 entries under a 0.75 load factor without
                    // rehashing.
                    int numberColumn = c.getColumnIndexOrThrow(Phone.NUMBER);
                    int typeColumn = c.getColumnIndexOrThrow(Phone.TYPE);
                    int displayNameColumn = c.getColumnIndexOrThrow(Phone.DISPLAY_NAME);
                    // Initial capacity sized for the default 0.75 load factor.
                    table = new HashMap<String, String[]>(
                            ((c.getCount() + 2) * 4 / 3));

                    do {
                        String number = c.getString(numberColumn);
                        String normalizedNumber =
                                MessageUtils.getInstance().getNormalizedNumber(number);

                        if (normalizedNumber.length() > 0) {
                            String type = c.getString(typeColumn);
                            String name = c.getString(displayNameColumn);
                            String[] nameTypes = new String[] {
                                    name, type
                            };

                            table.put(normalizedNumber, nameTypes);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return table;
    } /** End of getNumberNameLookupTable */

    /**
     * Passes types 0 through 7 through unchanged and maps every other value to 30. Example: a
     * stored type of 12 is reported as 30.
     */
    protected int getPhoneType(int eclairType) {
        switch (eclairType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            default:
                return 30;
        }
    } /** End of getPhoneType */

    /**
     * Passes email types 0, 1 and 2 through and maps every other value to 3.
     */
    protected int getEmailType(int eclairType) {
        switch (eclairType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    } /** End of getEmailType */

    /**
     * Passes postal types 0, 1 and 2 through and maps every other value to 3.
     */
    protected int getAddressType(int eclairType) {
        switch (eclairType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    } /** End of getAddressType */

    /**
     * Passes organization types 0 and 1 through and maps every other value to 2.
     */
    protected int getOrganizationType(int eclairType) {
        switch (eclairType) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    } /** End of getOrganizationType */

    /**
     * Reads the account of the cursor's current row without moving the cursor. Returns an empty
     * AccountData, not null, when the name or type is null, so callers test getName and getType.
     * Returns null when the cursor is null, or when an exception occurs before the object exists.
     */
    protected AccountData queryRawContactAccount(Context context, Cursor cursor) {
        AccountData acc = null;

        if (null != cursor) {
            try {
                // get/verify account information
                String name;
                String type;
                int nameColumnIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
                int typeColumnIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);

                name = cursor.getString(nameColumnIndex);
                type = cursor.getString(typeColumnIndex);

                acc = new AccountData();

                if ((name != null) && (type != null)) {
                    acc.setName(name);
                    acc.setType(type);
                    acc.setTypeLabel(obtainFriendlyName(context, acc.getType()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Err =" + e.toString());
            }
        }

        return acc;
    } /** End of queryRawContactAccount */

    protected List<AccountData> queryContactAccounts(Context context, long contactId) {
        List<AccountData> accList = new ArrayList<AccountData>();

        // Only accounts with both a name and a type are listed, in raw contact order. The list is
        // empty, never null, when none qualify or the query fails.
        Cursor cursor = queryRawContacts(context.getContentResolver(), contactId);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        AccountData acc = queryRawContactAccount(context, cursor);
                        if ((acc != null) && (acc.getName() != null) && acc.getType() != null) {
                            accList.add(acc);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Err =" + e.toString());
            } finally {
                cursor.close();
            }
        }
        return accList;
    } /** End of queryContactAccounts */

    public ContactRecord getContact(Context context, long contactId) {
        return getContact(context, null, contactId, true);
    } /** End of getContact */

    /**
     * Retrieves contact data for the contact referred by contactId. If
     * includeRestrictedData is false, restricted data will not be included.
     * Restricted data includes photo, ringtone, custom_ringtone, send_to_voice_mail, and phone
     * numbers.
     *
     * @param context
     * @param contactId
     * @param includeRestrictedData
     * @return ContactRecord
     */
    public ContactRecord getContact(Context context, long contactId, boolean includeRestrictedData) {
        return getContact(context, null, contactId, includeRestrictedData);
    } /** End of getContact */

    /**
     * Passes false, so getDataDetails reads rows through queryNonRestrictedDataDetails.
     */
    @Override
    public ContactRecord getNonRestrictedContact(Context context, long contactId) {
        return getContact(context, contactId, false);
    }

    /**
     * Copies contact-level fields from the current Contacts row. getColumnIndexOrThrow requires
     * every named column, which the null projection used by getContact provides; a row lacking one
     * of them throws. A null PHOTO_ID reads as 0 through getLong, and STARRED or SEND_TO_VOICEMAIL
     * values above zero count as set.
     */
    private void getContactBasicDetails(Cursor cursor, ContactRecord contactRecord,
            boolean includeRestrictedData) {
        boolean starred = cursor.getInt(cursor.
                getColumnIndexOrThrow(Contacts.STARRED)) > 0;
        contactRecord.setIsStarred(starred);

        starred = cursor.getInt(cursor.
                getColumnIndexOrThrow(Contacts.SEND_TO_VOICEMAIL)) > 0;
        contactRecord.setForwardVoicemail(starred);

        contactRecord.setRingtoneUri(cursor.getString(cursor
                .getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE)));

        contactRecord.setLookup(cursor.getString(cursor
                .getColumnIndexOrThrow(Contacts.LOOKUP_KEY)));

        contactRecord.setPhotoId(cursor.getLong(cursor
                .getColumnIndexOrThrow(Contacts.PHOTO_ID)));

        // Retrieves the contact display name. This name usually comes from the account where
        // the contact belongs to.
        contactRecord.setName(cursor.getString(cursor
                .getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
    }

    /**
     * Retrieves all the details of the contact from the Data Table for the contact
     * specified by the rawId
     *
     * @param context
     * @param contactRecord
     * @param contactId
     * @param rawId
     * @param acc
     * @param includeRestrictedData
     */
    private void getDataDetails(Context context, ContactRecord contactRecord,
            long contactId, long rawId,
            AccountData acc, boolean includeRestrictedData) {
        // Reads all data rows of one raw contact into the record, dispatching on mimetype.
        // getRawContactDataDetails calls this once per raw contact, so entries from every account
        // end up in the same lists, each tagged with the account of its raw contact.
        ContentResolver contentResolver = context.getContentResolver();
        LinkedList<Long> groupIds = new LinkedList<Long>();

        // used to ignore photos from 2nd+ accounts (not primary)
        long primaryPhotoId = contactRecord.getPhotoId();

        Cursor dataCursor = null;

        if (includeRestrictedData) {
            dataCursor = queryDataDetails(contentResolver, rawId);
        } else {
            dataCursor = queryNonRestrictedDataDetails(contentResolver, rawId);
        }

        if (dataCursor != null) {
            try {
                // Column indexes are taken once from the first row. The data directory returns the
                // generic data columns, and kind-specific names such as Phone.NUMBER and
                // Email.DATA map onto those shared columns. That is why every lookup succeeds on
                // one cursor, and why several of these indexes point at the same column.
                if (dataCursor.moveToFirst()) {
                    // get the correct column names
                    int mimetypeColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Data.MIMETYPE);
                    int nameColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(StructuredName.DISPLAY_NAME);
                    int noteNoteColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Note.NOTE);
                    int phoneNumberColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Phone.NUMBER);
                    int phoneTypeColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Phone.TYPE);
                    int phoneLabelColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Phone.LABEL);
                    int emailDataColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Email.DATA);
                    int emailTypeColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Email.TYPE);
                    int emailLabelColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Email.LABEL);
                    int addrDataColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(StructuredPostal.FORMATTED_ADDRESS);
                    int addrTypeColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(StructuredPostal.TYPE);
                    int addrLabelColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(StructuredPostal.LABEL);
                    int orgCompanyColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Organization.COMPANY);
                    int orgTitleColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Organization.TITLE);
                    int orgTypeColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Organization.TYPE);
                    int orgLabelColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(Organization.LABEL);
                    int groupRowIdColumnIndex = (int) dataCursor
                            .getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID);

                    boolean nameIsSet = false;
                    boolean photoIsSet = false;
                    String displayName = contactRecord.getName();

                    do {
                        // Each row's data id is kept on its entry so that later updates and
                        // deletions can address that exact row.
                        long dataId = dataCursor.getInt(
                                dataCursor.getColumnIndexOrThrow(Data._ID));
                        String mimetype = dataCursor.getString(mimetypeColumnIndex);

                        if (mimetype != null) {
                            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                String name = dataCursor.getString(nameColumnIndex);

                                // nameIsSet is local to this call, so at most one name per raw
                                // contact is added. A name is taken only if it equals the display
                                // name read from the Contacts row. Example: display name "Ann Lee"
                                // keeps a raw contact's "Ann Lee" row and ignores another raw
                                // contact's "Ann".
                                if (!nameIsSet) {
                                    // This is to make sure that the display name retrieved from
                                    // the Contacts Table matches the display name in the Data Table.
                                    // We ignore names coming from accounts others than the account
                                    // where the contact belongs to.
                                    if ((displayName != null) && displayName.equals(name)) {
                                        ContactRecord.ContactData data =
                                                new ContactRecord.ContactData();

                                        data.mValue = name;
                                        data.mDataId = dataId;
                                        // The entry's account is set from acc through assign, or
                                        // set to null when no account was read; the same pattern
                                        // repeats for every kind below.
                                        if (acc != null) {
                                            data.mAccount.assign(acc);
                                        } else {
                                            data.mAccount = null;
                                        }
                                        contactRecord.addName(data);
                                        nameIsSet = true; // only add it once
                                    }
                                }
                            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                // only take the photo row that matches the contact's primary photo id
                                if (!photoIsSet) {
                                    // Only the photo row whose data id equals the contact's
                                    // PHOTO_ID counts. The stream is opened just to confirm the
                                    // photo can be read and is closed at once;
                                    // getContactWithPicture reads the bytes later. photoIsSet
                                    // stops a second matching row from adding another entry.
                                    if (dataId == primaryPhotoId) {
                                        InputStream photoStream =
                                                getImage(contentResolver, contactId);

                                        if (photoStream != null) {
                                            try {
                                                contactRecord.sethasPhoto(true);

                                                ContactRecord.ContactData data =
                                                        new ContactRecord.ContactData();

                                                data.mDataId = dataId;
                                                if (acc != null) {
                                                    data.mAccount.assign(acc);
                                                } else {
                                                    data.mAccount = null;
                                                }

                                                contactRecord.addPhotoInfo(data);
                                                photoIsSet = true; // only set it once
                                            } finally {
                                                IOUtilities.closeStream(photoStream);
                                            }
                                        }
                                    }
                                }
                            } else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                ContactRecord.ContactData data =
                                        new ContactRecord.ContactData();

                                data.mValue = dataCursor.getString(noteNoteColumnIndex);
                                data.mDataId = dataId;
                                if (acc != null) {
                                    data.mAccount.assign(acc);
                                } else {
                                    data.mAccount = null;
                                }
                                contactRecord.addNote(data);
                            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                ContactRecord.ContactCustomData data =
                                        new ContactRecord.ContactCustomData();

                                data.mValue = dataCursor.getString(phoneNumberColumnIndex);
                                // The stored phone type is mapped through getPhoneType, so types
                                // above 7 come back as 30.
                                data.mType = getPhoneType(dataCursor.getInt(phoneTypeColumnIndex));
                                data.mLabel = dataCursor.getString(phoneLabelColumnIndex);
                                data.mDataId = dataId;
                                if (acc != null) {
                                    data.mAccount.assign(acc);
                                } else {
                                    data.mAccount = null;
                                }
                                contactRecord.addPhone(data);
                            } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                ContactRecord.ContactCustomData data =
                                        new ContactRecord.ContactCustomData();

                                data.mValue = dataCursor.getString(emailDataColumnIndex);
                                // The stored email type is mapped through getEmailType, so values
                                // above 2 come back as 3.
                                data.mType = getEmailType(dataCursor.getInt(emailTypeColumnIndex));
                                data.mLabel = dataCursor.getString(emailLabelColumnIndex);
                                data.mDataId = dataId;
                                if (acc != null) {
                                    data.mAccount.assign(acc);
                                } else {
                                    data.mAccount = null;
                                }
                                contactRecord.addEmail(data);
                            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                ContactRecord.ContactCustomData data =
                                        new ContactRecord.ContactCustomData();

                                data.mValue = dataCursor.getString(addrDataColumnIndex);
                                data.mType = getAddressType(dataCursor.getInt(addrTypeColumnIndex));
                                data.mLabel = dataCursor.getString(addrLabelColumnIndex);
                                data.mDataId = dataId;
                                if (acc != null) {
                                    data.mAccount.assign(acc);
                                } else {
                                    data.mAccount = null;
                                }
                                contactRecord.addAddress(data);
                            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                ContactRecord.ContactOrg data = new ContactRecord.ContactOrg();

                                data.mCompany = dataCursor.getString(orgCompanyColumnIndex);
                                data.mTitle = dataCursor.getString(orgTitleColumnIndex);
                                data.mType = getOrganizationType(
                                        dataCursor.getInt(orgTypeColumnIndex));
                                data.mLabel = dataCursor.getString(orgLabelColumnIndex);
                                data.mDataId = dataId;

                                if (acc != null) {
                                    data.mAccount.assign(acc);
                                } else {
                                    data.mAccount = null;
                                }
                                contactRecord.addOrganization(data);
                            } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                // Membership rows only contribute group row ids here; their titles
                                // are resolved in one query after the loop.
                                groupIds.add(dataCursor.getLong(groupRowIdColumnIndex));
                            }
                        }
                    } while (dataCursor.moveToNext());
                }
            } finally {
                dataCursor.close();
                dataCursor = null;
            }
        }
        // Group titles are looked up with one IN query and added to the record; a raw contact with
        // no memberships adds nothing.
        if (groupIds != null && groupIds.size() > 0) {
            contactRecord.addGroups(getGroupNames(contentResolver, groupIds));
        }
    }

    /**
     * Passes a null projection, so the cursor carries every Contacts column for the same selection
     * queryContacts builds for the group.
     */
    protected Cursor queryNonRestrictedContacts(Context context, String group) {
        // Every contact is unrestricted at this level, as in queryNonRestrictedDataDetails.
        return queryContacts(context, group, null);
    }

    protected Cursor queryNonRestrictedDataDetails(ContentResolver contentResolver, long rawId) {
        return queryDataDetails(contentResolver, rawId);
    }

    /**
     * Every column of every data row of one raw contact, read through its data subdirectory with
     * default rows first.
     */
    protected Cursor queryDataDetails(ContentResolver contentResolver, long rawId) {
        return contentResolver.query(Uri.withAppendedPath(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                        rawId), RawContacts.Data.CONTENT_DIRECTORY),
                        null,
                        null,
                        null,
                        DATA_PRIMARY_SORT_ORDER);
    }

    /**
     * Retrieves all the details of the contact from the RawContact Table for the contact
     * specified by the contactId
     */
    private void getRawContactDataDetails(Context context, ContactRecord contactRecord,
            long contactId, boolean includeRestrictedData) {
        // Walks every raw contact of the aggregate contact. The account and raw id are added
        // together, and only when both name and type are present, which keeps account i and raw
        // contact id i aligned for updateContact. Data rows are read for every raw contact,
        // including ones without a named account.
        ContentResolver contentResolver = context.getContentResolver();
        Cursor rawContactCursor = queryRawContacts(contentResolver, contactId);
        LinkedList<Long> groupIds = new LinkedList<Long>();

        if (rawContactCursor != null) {
            try {
                if (rawContactCursor.moveToFirst()) {
                    do {
                        // establish accountId association
                        AccountData acc = queryRawContactAccount(context, rawContactCursor);

                        long rawId = rawContactCursor.getLong(rawContactCursor
                                .getColumnIndexOrThrow(RawContacts._ID));
                        if ((acc != null) && (acc.getName() != null) && acc.getType() != null) {
                            contactRecord.addAccount(acc);
                            contactRecord.setRawContactId(rawId);
                        }
                        getDataDetails(context, contactRecord, contactId, rawId,
                                acc, includeRestrictedData);

                    } while (rawContactCursor.moveToNext());
                }
            } finally {
                rawContactCursor.close();
                rawContactCursor = null;
            }
        }
        if (groupIds != null && groupIds.size() > 0) {
            contactRecord.addGroups(getGroupNames(contentResolver, groupIds));
        }

    }

    public ContactRecord getContact(Context context, String lookup, long contactId) {
        return getContact(context, lookup, contactId, true);
    } /** End of getContact */

    /**
     * Retrieves contact data for the contact referred by contactId. If
     * includeRestrictedData is false, restricted data will not be included.
     * Restricted data includes photo, ringtone, custom_ringtone, send_to_voice_mail, and phone
     * numbers.
     *
     * @param context
     * @param lookup
     * @param contactId
     * @param includeRestrictedData
     * @return ContactRecord
     */
    public ContactRecord getContact(Context context, String lookup, long contactId,
            boolean includeRestrictedData) {
        // With a lookup key, the contact is found through its lookup URI, and if that query
        // throws, the plain id URI is used instead. Returns null when the query yields no row.
        ContactRecord contactRecord = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        if (lookup != null) {
            try {
                cursor = contentResolver.query(Contacts.getLookupUri(contactId, lookup),
                        null, null, null, null);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                Log.e(TAG, "Lookup key changed during edit. Falling back on id.");
                cursor = contentResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                        contactId), null, null, null, null);
            }
        } else {
            cursor = contentResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    contactId), null, null, null, null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The record takes its id from the returned row, and that id drives the raw
                    // contact walk below.
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));
                    contactRecord = new ContactRecord();
                    contactRecord.setId(id);

                    // Get the basic details for the contact
                    getContactBasicDetails(cursor, contactRecord, includeRestrictedData);
                    // Get the details of this contact and of its raw contacts details from
                    // the Data and RawContact Tables
                    getRawContactDataDetails(context, contactRecord, id, includeRestrictedData);
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return contactRecord;
    } /** End of getContact */

    /**
     * @see ContactAccessor#getContactWithPicture(Context, long)
     */
    public ContactRecord getContactWithPicture(Context context, long contactId) {
        return getContactWithPicture(context, contactId, true);
    } /** End of getContactWithPicture */

    @Override
    public ContactRecord getNonRestrictedContactWithPicture(Context context, long contactId) {
        return getContactWithPicture(context, contactId, false);
    }

    /**
     * Get contact which includes the photo for the contactId.
     * If includeRestrictedData is false, restricted data will not be included.
     * Restricted data includes photo, ringtone, custom_ringtone, send_to_voice_mail, and phone
     * numbers.
     *
     * @param context
     * @param contactId
     * @param includeRestrictedData
     * @return ContactRecord
     */
    public ContactRecord getContactWithPicture(Context context, long contactId,
            boolean includeRestrictedData) {
        // Reads the full record and then, only when hasPhoto is set, copies the whole photo stream
        // into a byte array on the record; getDataDetails sets hasPhoto after finding a readable
        // primary photo. An IOException during the copy leaves the record without photo bytes, but
        // it is still returned.
        ContentResolver contentResolver = context.getContentResolver();
        ContactRecord record = this.getContact(context, contactId, includeRestrictedData);

        if ((record != null) && record.hasPhoto()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream imageStream = getImage(contentResolver, contactId);

            if (imageStream != null) {
                try {
                    IOUtilities.copy(imageStream, out);

                    if (out != null) {
                        record.setPhoto(out.toByteArray());
                    }
                } catch (IOException e) {
                    // Something nasty happened, but we can just return the record
                } finally {
                    IOUtilities.closeStream(imageStream);
                    IOUtilities.closeStream(out);
                }
            }
        }

        return record;
    } /** End of getContactWithPicture */

    /**
     * Helper method to help form an SQL statement given a field and a list of
     * corresponding values to check match with.
     *
     * @param field selection string to check against
     * @param ids a set of ids to match with
     * @return String
     */
    protected String getSelectionFromIds(String field, List<Long> ids) {
        // Builds an IN clause from the ids. Example: field "_id" and ids [3, 8] give "_id IN (
        // 3,8)". Returns null for a null or empty list; callers must not pass that null on as a
        // delete selection, since a null selection matches every row.
        String ret = null;
        if (ids != null && ids.size() > 0) {
            boolean first = true;

            StringBuilder builder = new StringBuilder();
            for (Long id : ids) {
                if (first) {
                    builder.append(field);
                    builder.append(" IN ( ");
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(id);
            }
            builder.append(")");
            ret = builder.toString();
        }
        return ret;
    } /** End of getSelectionFromIds */

    /**
     * Helper method to help form an SQL statement given a field and a list of
     * corresponding values to exclude from the match
     *
     * @param field selection string to check against
     * @param ids a set of ids to match with
     * @return String
     */
    protected String getSelectionExcludeIds(String field, String[] ids) {
        // Builds a NOT IN clause, appending each string as it is, so the ids must already be valid
        // SQL literals such as digits. Example: field "_id" and ["4", "9"] give "_id NOT IN (
        // 4,9)". Returns null for a null or empty array.
        String ret = null;
        if (ids != null && ids.length > 0) {
            boolean first = true;

            StringBuilder builder = new StringBuilder();
            for (String id : ids) {
                if (first) {
                    builder.append(field);
                    builder.append(" NOT IN ( ");
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(id);
            }
            builder.append(")");
            ret = builder.toString();
        }
        return ret;
    } /** End of getSelectionExcludeIds */

    /**
     * Resolves group row ids to titles in one query. Names come back in provider order, one per
     * group found, so a repeated id yields one name and an unknown id yields none.
     */
    private List<String> getGroupNames(ContentResolver contentResolver, List<Long> groupIds) {
        List<String> groupNames = new LinkedList<String>();
        if (groupIds != null && groupIds.size() > 0) {
            String selection = getSelectionFromIds(ContactsContract.Groups._ID, groupIds);
            Cursor groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
                    new String[] {
                            ContactsContract.Groups._ID, ContactsContract.Groups.TITLE
                    }, selection, null, null);

            if (groupCursor != null) {
                try {
                    if (groupCursor.moveToFirst()) {
                        int titleColumnIndex = (int) groupCursor
                                .getColumnIndexOrThrow(ContactsContract.Groups.TITLE);
                        do {
                            groupNames.add(groupCursor.getString(titleColumnIndex));
                        } while (groupCursor.moveToNext());
                    }
                } finally {
                    groupCursor.close();
                    groupCursor = null;
                }
            }
        }
        return groupNames;
    }
    /**
     * @see ContactAccessor#getContactBlockBrief(Context,int )
     */
    public ContactBlock getContactBlockBrief(Context context, int block) {
        return getContactBlockBrief(context, block, null);
    } /** End of getContactBlockBrief */

    /**
     * Gets a range of contacts by a predefined number of fields to speed up the query
     *
     * @param context used for obtaining content resolver
     * @param block the block of contacts to send
     * @param group the contact group to search for
     * @return the contact block of contacts
     */
    public ContactBlock getContactBlockBrief(Context context, int block, String group) {
        // Returns page number block, counted from 1, of 20 rows from the brief query, plus the row
        // count of the whole query. Block 1 starts at position 0 and block 3 at position 40. A
        // block past the end, or a block of 0 or below, fails moveToPosition and gives an empty
        // page with the total still set.
        LinkedList<ContactRecord> records = new LinkedList<ContactRecord>();
        long id;
        boolean hasPhoneNumber;
        int totalCount = 0;
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        HashSet<Long> idsSet = new HashSet<Long>();

        cursor = queryContactsBrief(context, group);
        if (cursor != null) {
            try {
                ContactRecord contact = null;
                totalCount = cursor.getCount();
                int count = 0;
                int blockSize = 20;
                if (cursor.moveToPosition((block - 1) * blockSize)) {
                    if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                        int idColumnIndex = (int) cursor.getColumnIndexOrThrow(Contacts._ID);
                        int displayNameColumnIndex = (int) cursor.getColumnIndexOrThrow(
                                Contacts.DISPLAY_NAME);
                        int photoColumnIndex = (int) cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID);
                        int hasPhoneColumnIndex = (int) cursor.getColumnIndexOrThrow(
                                Contacts.HAS_PHONE_NUMBER);
                        do {
                            contact = new ContactRecord();
                            id = cursor.getLong(idColumnIndex);

                            // [NOTE] this check is needed DUE TO DUPLICATES
                            if (idsSet.contains(id)) {
                                // A repeated id still counts toward the 20 rows, so pages keep the
                                // same row boundaries that getBlockIndex assumes. continue inside
                                // a do-while jumps to the loop test, which advances the cursor.
                                count++;
                                continue;
                            }

                            idsSet.add(id);
                            contact.setId(id);

                            contact.setName(cursor.getString(displayNameColumnIndex));
                            // A contact is marked as having a photo whenever its PHOTO_ID is not
                            // null.
                            contact.sethasPhoto(cursor.getString(photoColumnIndex) != null);

                            hasPhoneNumber = cursor.getInt(hasPhoneColumnIndex) > 0;
                            // Each contact with a phone costs one more query for its numbers, and
                            // every contact one more for its accounts, so a page can issue up to
                            // 40 extra queries.
                            if (hasPhoneNumber) {
                                Cursor c = queryContactPhones(contentResolver, id);
                                if (c != null) {
                                    try {
                                        int numberColumn = c.getColumnIndex(Phone.NUMBER);
                                        int typeColumn = c.getColumnIndex(Phone.TYPE);
                                        int labelColumn = c.getColumnIndex(Phone.LABEL);
                                        if (c.moveToFirst()) {
                                            do {
                                                ContactRecord.ContactCustomData phone =
                                                        new ContactRecord.ContactCustomData();

                                                phone.mValue = c.getString(numberColumn);

                                                phone.mType = getPhoneType(c.getInt(typeColumn));
                                                phone.mLabel = c.getString(labelColumn);
                                                contact.addPhone(phone);
                                            } while (c.moveToNext());
                                        }
                                    } finally {
                                        c.close();
                                    }
                                }
                            }

                            contact.addAccounts(queryContactAccounts(context, id));

                            records.add(contact);
                            count++;
                        } while (cursor.moveToNext() && (count < blockSize));
                    }
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return new ContactBlock(records, totalCount, block);
    } /** End of getContactBlockBrief */

    /**
     * @see ContactAccessor#getBlockIndex(android.content.Context, long,
     *      java.lang.String)
     */
    public int getBlockIndex(Context context, long id, String group) {
        // Finds which page of 20 holds the contact by scanning the same brief query. Positions 0
        // to 19 give page 1, and position 20 gives ceil(21 / 20.0) = 2. With repeated rows the
        // last matching position wins; -1 means the id was not found.
        int index = -1;

        Cursor cursor = queryContactsBrief(context, group);

        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(Contacts._ID);
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getLong(idColumn) == id) {
                            index = (int)Math.ceil( (cursor.getPosition() + 1)
                                    / 20.0);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return index;
    } /** End of getBlockIndex */

    /**
     * Retrieves the list of users working groups (labels).
     */
    public List<AccountData> getGroups(Context context) {
        // Lists every group with a non-empty title. The label is the title without the "System
        // Group: " prefix, and the id is the group row id, which parseGroup reads back from a
        // group string and getGroupMembers matches against GROUP_ROW_ID.
        List<AccountData> groupList = new ArrayList<AccountData>();
        String temp = null;
        Cursor cursor = context.getContentResolver().query(
                Groups.CONTENT_URI,
                new String[] {
                        // Long story short, there are some groups that don't
                        // correspond to account types
                        // For the most part, we won't want to display those
                        // groups -- so we have the GROUP_VISIBLE
                        // column, so we know which groups can be seen by the UI
                        ContactsContract.Groups.GROUP_VISIBLE,
                        ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.ACCOUNT_NAME,
                        ContactsContract.Groups.ACCOUNT_TYPE,
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.SYSTEM_ID
                }, null, null, null);

        if (cursor != null) {
            try {
                int nameColumnIndex =
                        cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
                int titleColumnIndex =
                        cursor.getColumnIndex(ContactsContract.Groups.TITLE);
                int typeColumnIndex =
                        cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
                int idColumnIndex =
                        cursor.getColumnIndex(ContactsContract.Groups._ID);

                if (cursor.moveToFirst()) {
                    do {
                        temp = cursor.getString(titleColumnIndex);

                        if ((temp != null) && !temp.equals("")) {
                            AccountData acc = new AccountData();

                            acc.setName(cursor.getString(nameColumnIndex));
                            acc.setType(cursor.getString(typeColumnIndex));

                            temp = temp.replace("System Group: ", "");
                            acc.setTypeLabel(temp);

                            acc.setId(cursor.getLong(idColumnIndex));
                            groupList.add(acc);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return groupList;
    } /** End of getGroups */

    /**
     * Gets the picture for a contact as an InputStream.
     *
     * @param contentResolver for retrieving the input stream
     * @param contactId the contact to get picture for
     * @return the photo stream, or null if the contact has no photo
     * @see ContactAccessor#getImage(android.content.ContentResolver, long)
     */
    public InputStream getImage(ContentResolver contentResolver, long contactId) {
        // Opens the contact's photo through the platform helper, which returns null when the
        // contact has no photo; the caller must close the stream.
        return ContactsContract.Contacts.openContactPhotoInputStream(
                contentResolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
    } /** End of getImage */

    /**
     * Prunes entries before the update passes, changing all three lists in place. First, each id
     * in delList that matches a positive data id of an old entry queues a delete of that row and
     * removes both the id and the entry. Then every old entry that Equals a new one is removed
     * from both lists, so unchanged entries produce no operation. Example: delList [11, 12] with
     * old phone ids 11 and 30 queues a delete of row 11 and leaves [12].
     */
    private void complexDataDeletion(List<ContactRecord.ContactCustomData> oldList,
            List<ContactRecord.ContactCustomData> newList,
            List<Long> delList,
            List<ContentProviderOperation> ops) {
        int oldCount = 0;
        int delCount = 0;

        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (delList != null) {
            delCount = delList.size();
        }

        Iterator<ContactRecord.ContactCustomData> oldIter = null;
        boolean flag = true;

        // this is a good old deletion
        if ((oldCount > 0) && (delCount > 0)) {
            Iterator<Long> delIter = delList.iterator();

            while (delIter.hasNext()) {
                long delId = delIter.next();
                oldIter = oldList.iterator();
                flag = true;

                while (flag && oldIter.hasNext()) {
                    ContactRecord.ContactCustomData oldData = oldIter.next();

                    // delId must be positive, so ids of 0 or less never delete a row; only the
                    // first old entry with that id is matched.
                    if ((oldData.mDataId == delId) && (delId > 0)) {
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                        ContactsContract.Data._ID + "=?",
                                        new String[] {
                                            String.valueOf(oldData.mDataId)
                                        })
                                .build());
                        oldIter.remove();
                        delIter.remove();
                        flag = false;
                    }
                }
            }
        }

        // Counts are taken again because the first pass may have removed entries from oldList.
        int newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to remove old data that have the same values as the new data */
        if (oldCount > 0 && newCount > 0) {
            oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactCustomData oldData = oldIter.next();
                Iterator<ContactRecord.ContactCustomData> newIter = newList.iterator();
                flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactCustomData newData = newIter.next();
                    // Each old entry pairs with at most one equal new entry. The flag stops the
                    // inner loop after a match, so a second equal new entry stays in the list and
                    // is later inserted.
                    if (oldData.Equals(newData)) {
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }
        return;

    } /** End of complexDataDeletion */

    /**
     * Same two passes as complexDataDeletion, applied to organizations: ids from delList delete
     * the matching old rows, then organizations that Equals one another are dropped from both
     * lists.
     */
    private void complexOrgDeletion(List<ContactRecord.ContactOrg> oldList,
            List<ContactRecord.ContactOrg> newList,
            List<Long> delList,
            List<ContentProviderOperation> ops) {

        int oldCount = 0;
        int delCount = 0;

        if (oldList != null) {
            oldCount = oldList.size();
        }
        if (delList != null) {
            delCount = delList.size();
        }

        Iterator<ContactRecord.ContactOrg> oldIter = null;
        boolean flag = true;

        // this is a good old deletion
        if (oldCount > 0 && delCount > 0) {
            Iterator<Long> delIter = delList.iterator();
            while (delIter.hasNext()) {
                long delId = delIter.next();
                oldIter = oldList.iterator();
                flag = true;
                while (flag && oldIter.hasNext()) {
                    ContactRecord.ContactOrg oldData = oldIter.next();
                    if ((oldData.mDataId == delId) && delId > 0) {
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                        ContactsContract.Data._ID + "=?",
                                        new String[] {
                                            String.valueOf(oldData.mDataId)
                                        })
                                .build());

                        oldIter.remove();
                        delIter.remove();
                        flag = false;
                    }
                }
            }
        }

        int newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }
        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to remove old data that have the same values as the new data */
        if (oldCount > 0 && newCount > 0) {
            oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactOrg oldData = oldIter.next();
                Iterator<ContactRecord.ContactOrg> newIter = newList.iterator();
                flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactOrg newData = newIter.next();
                    if (oldData.Equals(newData)) {
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }
    } /** End of complexOrgDeletion */

    /**
     * Same two passes as complexDataDeletion, applied to notes, with the same consumption of ids
     * from the shared delList.
     */
    private void complexNoteDeletion(List<ContactRecord.ContactData> oldList,
            List<ContactRecord.ContactData> newList,
            List<Long> delList,
            List<ContentProviderOperation> ops) {

        int oldCount = 0;
        int delCount = 0;

        if (oldList != null) {
            oldCount = oldList.size();
        }
        if (delList != null) {
            delCount = delList.size();
        }

        Iterator<ContactRecord.ContactData> oldIter = null;
        boolean flag = true;

        // this is a good old deletion
        if (oldCount > 0 && delCount > 0) {
            Iterator<Long> delIter = delList.iterator();
            while (delIter.hasNext()) {
                long delId = delIter.next();
                oldIter = oldList.iterator();
                flag = true;
                while (flag && oldIter.hasNext()) {
                    ContactRecord.ContactData oldData = oldIter.next();

                    if ((oldData.mDataId == delId) && (delId > 0)) {
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                        ContactsContract.Data._ID + "=?",
                                        new String[] {
                                            String.valueOf(oldData.mDataId)
                                        })
                                .build());
                        oldIter.remove();
                        delIter.remove();
                        flag = false;
                    }
                }
            }
        }

        int newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }
        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to remove old data that have the same values as the new data */
        if (oldCount > 0 && newCount > 0) {
            oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactData oldData = oldIter.next();
                Iterator<ContactRecord.ContactData> newIter = newList.iterator();
                flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactData newData = newIter.next();
                    if (oldData.Equals(newData)) {
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }
        return;
    } /** End of complexNoteDeletion */

    /**
     * Turns the remaining entries into operations for one kind: type 1 is phones, 2 emails, 3
     * addresses, and any other value leaves the column names null. An old and a new entry with the
     * same positive data id become a delete when the new value is null, otherwise an update of
     * that row. Leftover new entries become inserts on rawId, skipping null values, and old
     * entries without a counterpart are left untouched. Example: old {5, "555"} with new {5,
     * "556"} and {0, "777"} update row 5 and insert "777".
     */
    private void complexDataUpdateNew(List<ContactRecord.ContactCustomData> oldList,
            List<ContactRecord.ContactCustomData> newList,
            List<ContentProviderOperation> ops, long rawId,
            int type) {
        int oldCount = 0;
        int newCount = 0;
        int index = 0;

        String valueStr = null;
        String typeStr = null;
        String labelStr = null;
        String mimeStr = null;

        switch (type) {
            case 1: // phone
                valueStr = Phone.NUMBER;
                typeStr = Phone.TYPE;
                labelStr = Phone.LABEL;
                mimeStr = Phone.CONTENT_ITEM_TYPE;
                break;
            case 2: // email
                valueStr = Email.DATA;
                typeStr = Email.TYPE;
                labelStr = Email.LABEL;
                mimeStr = Email.CONTENT_ITEM_TYPE;
                break;
            case 3: // address
                valueStr = StructuredPostal.FORMATTED_ADDRESS;
                typeStr = StructuredPostal.TYPE;
                labelStr = StructuredPostal.LABEL;
                mimeStr = StructuredPostal.CONTENT_ITEM_TYPE;
                break;
        }

        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to only contain non-matching new data */
        if (oldCount > 0 && newCount > 0) {
            Iterator<ContactRecord.ContactCustomData> oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactCustomData oldData = oldIter.next();
                Iterator<ContactRecord.ContactCustomData> newIter = newList.iterator();
                boolean flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactCustomData newData = newIter.next();
                    if (oldData.mDataId == newData.mDataId && newData.mDataId > 0) {
                        if (newData.mValue == null) {
                            ops.add(ContentProviderOperation
                                    .newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String.valueOf(oldData.mDataId)
                                            })
                                    .build());
                        } else {

                            // phone types beyond the known range are stored as 7
                            if (type == 1 && newData.mType > 7) {
                                newData.mType = 7;
                            }

                            ops.add(ContentProviderOperation
                                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String.valueOf(oldData.mDataId)
                                            })
                                    .withValue(ContactsContract.Data.MIMETYPE, mimeStr)
                                    .withValue(valueStr, newData.mValue)
                                    .withValue(typeStr, newData.mType)
                                    .withValue(labelStr, newData.mLabel)
                                    .build());

                        }
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }

        newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        // Inserts use rawId directly instead of a back reference, since the raw contact already
        // exists when this batch is built.
        while (newCount > 0) {
            ContactRecord.ContactCustomData newData = newList.get(index);
            if (newData.mValue != null) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, mimeStr)
                        .withValue(valueStr, newData.mValue)
                        .withValue(typeStr, newData.mType)
                        .withValue(labelStr, newData.mLabel)
                        .build());
            }
            newCount--;
            index++;
        }
        return;
    } /** End of complexDataUpdate */

    /**
     * Organization version of complexDataUpdateNew. A matched entry with both company and title
     * null becomes a delete, otherwise an update of company, title, type and label; leftover new
     * entries with a company or a title are inserted on rawId.
     */
    private void orgDataUpdateNew(List<ContactRecord.ContactOrg> oldList,
            List<ContactRecord.ContactOrg> newList,
            List<ContentProviderOperation> ops, long rawId) {
        int oldCount = 0;
        int newCount = 0;
        int index = 0;

        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to only contain non-matching new data */
        if (oldCount > 0 && newCount > 0) {
            Iterator<ContactRecord.ContactOrg> oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactOrg oldData = oldIter.next();
                Iterator<ContactRecord.ContactOrg> newIter = newList.iterator();
                boolean flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactOrg newData = newIter.next();
                    if (oldData.mDataId == newData.mDataId && newData.mDataId > 0) {
                        if ((newData.mCompany == null) && (newData.mTitle == null)) {
                            ops.add(ContentProviderOperation
                                    .newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String.valueOf(oldData.mDataId)
                                            })
                                    .build());
                        } else {
                            ops.add(ContentProviderOperation
                                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String.valueOf(oldData.mDataId)
                                            })
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            Organization.CONTENT_ITEM_TYPE)
                                    .withValue(Organization.COMPANY, newData.mCompany)
                                    .withValue(Organization.TITLE, newData.mTitle)
                                    .withValue(Organization.TYPE, newData.mType)
                                    .withValue(Organization.LABEL, newData.mLabel)
                                    .build());

                        }
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }

        newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        while (newCount > 0) {
            ContactRecord.ContactOrg newData = newList.get(index);
            if ((newData.mCompany != null) || (newData.mTitle != null)) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, newData.mCompany)
                        .withValue(Organization.TITLE, newData.mTitle)
                        .withValue(Organization.TYPE, newData.mType)
                        .withValue(Organization.LABEL, newData.mLabel)
                        .build());
            }
            newCount--;
            index++;
        }
        return;
    } /** End of orgDataUpdate */

    /**
     * Note version of complexDataUpdateNew: matched entries with a null value are deleted and the
     * rest updated, then leftover non-null notes are inserted on rawId.
     */
    private void noteDataUpdateNew(List<ContactRecord.ContactData> oldList,
            List<ContactRecord.ContactData> newList,
            List<ContentProviderOperation> ops, long rawId) {

        int oldCount = 0;
        int newCount = 0;
        int index = 0;

        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        /* doing this here - to only contain non-matching new data */
        if (oldCount > 0 && newCount > 0) {
            Iterator<ContactRecord.ContactData> oldIter = oldList.iterator();
            while (oldIter.hasNext()) {
                ContactRecord.ContactData oldData = oldIter.next();
                Iterator<ContactRecord.ContactData> newIter = newList.iterator();
                boolean flag = true;
                while (flag && newIter.hasNext()) {
                    ContactRecord.ContactData newData = newIter.next();
                    if (oldData.mDataId == newData.mDataId && newData.mDataId > 0) {
                        if (newData.mValue == null) {
                            ops.add(ContentProviderOperation
                                    .newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String
                                                        .valueOf(oldData.mDataId)
                                            })
                                    .build());
                        } else {
                            ops.add(ContentProviderOperation
                                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Data._ID + "=?",
                                            new String[] {
                                                String.valueOf(oldData.mDataId)
                                            })
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            Note.CONTENT_ITEM_TYPE)
                                    .withValue(Note.NOTE, newData.mValue)
                                    .build());
                        }
                        oldIter.remove();
                        newIter.remove();
                        flag = false;
                    }
                }
            }
        }

        newCount = 0;
        if (oldList != null) {
            oldCount = oldList.size();
        }

        if (newList != null) {
            newCount = newList.size();
        }

        while (newCount > 0) {
            ContactRecord.ContactData newData = newList.get(index);
            if (newData.mValue != null) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, newData.mValue)
                        .build());
            }
            newCount--;
            index++;
        }
        return;

    } /** End of noteDataUpdateNew */

    /**
     * Queues KEEP_TOGETHER exceptions through newUpdate, the way the AggregationExceptions table
     * takes changes. Consecutive stored raw contacts are chained pairwise, and rawId is also
     * paired with the first one unless it equals one of the first len - 1 stored ids. Example:
     * stored ids [4, 7, 9] give (4, 7) and (7, 9), and a new rawId 15 adds (4, 15). The count
     * comes from the account list, relying on its alignment with the raw contact ids.
     */
    private void ensureRawContactAggregation(ContactRecord oldContact,
            List<ContentProviderOperation> ops,
            long rawId) {
        boolean found = false;
        int len = oldContact.getAccounts().size();
        for (int i = 0; i < len - 1; i++) {
            if (rawId == oldContact.getRawContactId(i)) {
                found = true;
            }
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE,
                            AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(
                            ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                            oldContact.getRawContactId(i))
                    .withValue(
                            ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                            oldContact.getRawContactId(i + 1))
                            .build());
        }

        if (!found && len > 0) {
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE,
                            AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(
                            ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                            oldContact.getRawContactId(0))
                    .withValue(
                            ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                            rawId)
                            .build());
        }
        return;
    } /** End of ensureRawContactAggregation */

    /**
     * Queues the name and photo changes for rawId. The name row is updated in place when the name
     * changed and the old name came from a data row (mDataId 0 or more), or when the new name is
     * null. A row is inserted when there was no old name, or when the old name had no data row.
     * Equal names queue nothing.
     */
    private void simpleDataUpdate(Context context, ContactRecord oldContact,
            ContactRecord contact,
            List<ContentProviderOperation> ops,
            long rawId) {
        long tempId;

        Cursor cursor = null;

        String name = contact.getName();
        String oldName = oldContact.getName();

        /* If the new name is different from the old
         * and the old name is not detected from Local Token,
         * we just use the new name*/
        if ((((name != null) && (oldName != null) && (!oldName.equals(name))
                && (oldContact.getNames().mDataId >= 0)) ||
                ((name == null) && (oldName != null)))) {
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
                            ContactsContract.Data.MIMETYPE + "=? ",
                            new String[] {
                                String.valueOf(rawId),
                                StructuredName.CONTENT_ITEM_TYPE
                            })
                            .withValue(StructuredName.DISPLAY_NAME, name)
                            .build());
        } else if ((((oldName == null) && (name != null))
                || ((name != null) && (oldName != null) && (!oldName.equals(name))
                        && (oldContact.getNames().mDataId < 0)))) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME, name)
                            .build());
        }

        // When there is a new photo and an old one, and the contact's primary photo row belongs to
        // rawId, that raw contact's photo rows are updated; otherwise a new super-primary photo
        // row is inserted on rawId. When there is no new photo but an old one and the photo path
        // is "d", the old photo row's bytes are set to null instead.
        if (contact.getPhoto() != null && oldContact.hasPhoto()) {
            tempId = oldContact.getPhotoId();
            try {
                cursor = context.getContentResolver()
                        .query(
                                ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
                                        ContactsContract.Data._ID + "=? ",
                                        new String[] {
                                            String.valueOf(rawId),
                                            String.valueOf(tempId)
                                        }, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        ops.add(ContentProviderOperation
                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
                                        ContactsContract.Data.MIMETYPE + "=? ",
                                        new String[] {
                                            String.valueOf(rawId),
                                            Photo.CONTENT_ITEM_TYPE
                                        })
                                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                        .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                                        .withValue(Photo.PHOTO, contact.getPhoto())
                                        .build());
                    } else {
                        ops.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                                .withValue(Photo.PHOTO, contact.getPhoto())
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        Photo.CONTENT_ITEM_TYPE)
                                        .build());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } else if (oldContact.hasPhoto()
                && (contact.getPhoto() == null)
                && contact.getPhotoPath().equals("d")) {
            // need to delete the photo
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID + "=?",
                            new String[] {
                                String.valueOf(oldContact.getPhotoId())
                            }).withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(Photo.PHOTO, null)
                            .build());
        } else {
            // No old photo but a new one: rawId's existing photo rows are updated if there are
            // any, else one is inserted, in both cases flagged primary and super-primary.
            if ((!oldContact.hasPhoto())
                    && (contact.getPhoto() != null)) {
                cursor = null;
                try {
                    cursor = context.getContentResolver()
                            .query(
                                    ContactsContract.Data.CONTENT_URI,
                                    null,
                                    ContactsContract.Data.RAW_CONTACT_ID + " =? AND " +
                                            ContactsContract.Data.MIMETYPE + "=? ",
                                            new String[] {
                                                String.valueOf(rawId),
                                                Photo.CONTENT_ITEM_TYPE
                                            }, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            ops.add(ContentProviderOperation
                                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID
                                            + " =? AND " + ContactsContract.Data.MIMETYPE + "=? ",
                                            new String[] {
                                                String.valueOf(rawId),
                                                Photo.CONTENT_ITEM_TYPE
                                            })
                                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                            .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                                            .withValue(Photo.PHOTO, contact.getPhoto())
                                            .build());
                        } else {
                            ops.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                    .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                                    .withValue(Photo.PHOTO, contact.getPhoto())
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            Photo.CONTENT_ITEM_TYPE)
                                            .build());
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        return;
    } /** End of simpleDataUpdate */

    /**
     * Writes contact-level ringtone and send-to-voicemail changes with one direct update on the
     * aggregate contact, outside the batch. The ringtone goes in whenever old and new differ,
     * including a change to null, which clears it. Voicemail goes in as 1 or 0 only when the flag
     * changed. Nothing is sent when neither changed, and the lookup URI is preferred when the old
     * record has a lookup key.
     */
    private void aggreDataUpdate(ContentResolver contentResolver, ContactRecord oldContact,
            ContactRecord contact) {

        ContentValues values = new ContentValues();

        // if no diffs, don't issue ops
        String ringtoneUri = contact.getRingtoneUri();
        String oldRingtoneUri = oldContact.getRingtoneUri();

        if (((oldRingtoneUri != null)
                && (ringtoneUri != null) && !oldRingtoneUri.equals(ringtoneUri)
                || ((oldRingtoneUri != null) && (ringtoneUri == null))
                || ((oldRingtoneUri == null)
                && (ringtoneUri != null)))) {
            values.put(Contacts.CUSTOM_RINGTONE, ringtoneUri);
        }

        boolean forwardVoicemail = contact.shouldForwardVoicemail();
        boolean oldForwardVoicemail = oldContact.shouldForwardVoicemail();

        if (oldForwardVoicemail != forwardVoicemail) {
            values.put(RawContacts.SEND_TO_VOICEMAIL,
                    forwardVoicemail ? 1 : 0);
        }

        if (values.size() > 0) {
            if (oldContact.getLookup() != null) {
                contentResolver.update(
                        Contacts.getLookupUri(oldContact.getId(), oldContact.getLookup()),
                        values, null, null);
            } else {
                contentResolver.update(
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, oldContact.getId()),
                        values, null, null);
            }
            values.clear();
        }
        return;
    } /** End of aggreDataUpdate */

    /**
     * Creates a raw contact on the record's account, linked to the record's existing contact id
     * and carrying only a name row, in a separate batch that runs at once. Returns the new raw
     * contact id parsed from the last path segment of the result URI, or -1 when applyBatch
     * throws. The rest of the data is added later by updateContact's own batch.
     */
    protected long createRawContact(Context context, ContactRecord contact) {
        AccountData account = contact.getAccount();
        String accountType = (account != null ? account.getType() : null);
        String accountName = (account != null ? account.getName() : null);

        List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.STARRED, contact.isStarred())
                .withValue(RawContacts.CONTACT_ID, contact.getId())
                .build());

        String name = contact.getName();
        if (name != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME, name)
                            .build());
        }

        ContentProviderResult[] results;
        ContentResolver contentResolver = context.getContentResolver();

        try {
            results = contentResolver.applyBatch(ContactsContract.AUTHORITY,
                    (ArrayList<ContentProviderOperation>) ops);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return Long.parseLong(results[0].uri.getLastPathSegment());

    } /** End of createRawContact */

} /** End of ContactAccessorEclair class */
