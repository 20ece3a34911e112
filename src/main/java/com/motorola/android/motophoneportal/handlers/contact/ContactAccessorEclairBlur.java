/*
 * Adds a contacts accessor layer that reaches a vendor contacts extension provider only through
 * reflection, resolving its classes, static fields and methods by name in the constructor.
 * Requests for accounts whose type matches the extension's default account are handled here. They
 * use its identity model to build contacts, its per-source account id column to split that account
 * into groups, and the raw contact is_restricted flag to filter queries and deletes. Other
 * accounts, and many failures, fall back to the superclass. Account lists live in the inherited
 * mAccounts and mAllAccounts, built lazily by getAccounts and rebuilt by onAccountsUpdated.
 * Single-contact creation keeps a model object in mPersonObj that the add* helpers fill before it
 * is persisted, while bulk creation emits one ContentProviderOperation batch.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContactAccessorEclairBlur extends ContactAccessorEclair {
    /**
     * Nested class whose static PREFERRED_IMAGE_SRC field supplies the broadcast action stored in
     * mBlurUIIntent.
     */
    private static final String BLUR_PHTOCONTEXT_CLASS =
     "com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions$PhotoAlgorithm$PhotoContext";
    private static final String TAG = "ContactAccessorEclairBl";
    private static final boolean LOCAL_LOGV = true;

    /**
     * Column name read from BLUR_ACCOUNT_ID. Raw contacts of the default account carry a
     * per-source account id in this column, which getGroups and queryRawContactAccount turn into
     * AccountData ids.
     */
    private String mBlurAccountIdStr = null;
    /**
     * Broadcast action sent by updateContact when a photo path is given; stays null if the
     * constructor failed before reading it, and then no broadcast is sent.
     */
    private String mBlurUIIntent = null;
    /**
     * Reflection handles into the extension provider, filled in sequence by the constructor; if
     * one lookup throws, every handle after it stays null.
     */
    private Class<?> mValuesDeltaCls = null;
    private Method mFromAfterMtd = null;
    private Method mAddtoEditableContactsMtd = null;
    private Method mGetDefaultAccountMtd = null;
    /**
     * Identity model object under construction. createContact and createRawContact replace it, and
     * each add* helper appends to whichever object is current, so the helpers must only run after
     * it is set, and overlapping builds on one accessor would share it.
     */
    private Object mPersonObj = null;
    private Class<?> mIdentityModelCls = null;
    private Class<?> mRawContactCls = null;
    private Method mNewContactMtd = null;
    private Class<?> mEntityDeltaCls = null;
    private Method mGetValuesMtd = null;
    private Method mGetAllEntriesMtd = null;
    private Method mGetAfterMtd = null;
    private Class<?> mIdentityModelProviderCls = null;
    private Class<?> mModelApiCls = null;
    private Method mSingletonMtd = null;
    private Field mModelApi = null;
    private Method mNewIdentityMtd = null;
    private Class<?> mProviderQueriesCls = null;
    private Method mGetOwnerContactIdMtd = null;
    /**
     * Provider-queries instance taken from the IdentityModelProvider singleton once;
     * getMyContactId invokes mGetOwnerContactIdMtd on it.
     */
    private Object mProviderQueriesObj = null;
    /**
     * Accounts table URI plus its id and pretty-name column names, used by getPrettyName to turn a
     * source account id into a display label.
     */
    private Uri mAccountsUri = null;
    private String mAccountPrettyName = null;
    private String mAccountId = null;
    private Class<?> mAccountCls = null;
    /**
     * Extension contract classes and their URIs. Queries that need the extra account id column go
     * through ContactsContentUri and RawContactsContentUri rather than the platform URIs.
     */
    private Class<?> ContactsCls;
    private Class<?> AccountsCls;
    private Class<?> RawContactsCls;
    private Uri ContactsContentUri;
    private Uri RawContactsContentUri;
    /**
     * Display labels and account type read from resources; mVerizonType accounts are relabelled
     * with mVerizonLabel wherever labels are set.
     */
    private String mBlurLabel = null;
    private String mVerizonLabel = null;
    private String mVerizonType = null;
    private Class<?> mDeviceSetupCls = null;
    private Field mBlurType = null;
    /**
     * Authenticator type read from DeviceSetup; accounts of this type go only into mAllAccounts
     * and never into the visible mAccounts list.
     */
    private String mSpecialType = null;
    /**
     * True once the constructor resolved every handle, or once getAccounts has built the lists;
     * onAccountsUpdated rebuilds the lists only when it is true.
     */
    private boolean mConstuctFlag = false;
    /**
     * Each of these three switches stays on unless its resource reads "false" in any letter case.
     */
    private boolean mShowBlurAccount = true;
    private boolean mShowBlurSources = true;
    private boolean mShowBlurGroups = true;
    /**
     * Turned on only by a resource reading "true" in any letter case; when on, deletes keep the
     * raw contact ids in mProtectedRawIds out of the selection.
     */
    private boolean mIsProtectedNum = false;
    /**
     * Raw contact ids split on semicolons from a resource string, e.g. "12;40" gives {"12", "40"}.
     */
    private String[] mProtectedRawIds = null;

    /**
     * Resolves every extension class, field and method by name, then reads the label and switch
     * resources. The order matters only for failure: each exception type is logged and swallowed,
     * so the object is still built, with the handles after the failing step left null and
     * mConstuctFlag false.
     */
    public ContactAccessorEclairBlur(Context context) {
        super(context);
        try {
            ContactsCls = Class.forName("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions$Contacts");
            AccountsCls = Class.forName(
                    "com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions$Accounts");
            RawContactsCls = Class.forName("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions$RawContacts");
            // Static fields are read with get(null); the casts assume the extension declares them
            // as Uri.
            ContactsContentUri = (Uri) ContactsCls.getField("CONTENT_URI").get(null);
            RawContactsContentUri = (Uri) RawContactsCls.getField("CONTENT_URI").get(null);
            Class<?> blurSyncCls = Class.forName(
                    "com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions$BlurSyncColumns");
            Field idStr = blurSyncCls.getField("BLUR_ACCOUNT_ID");
            mBlurAccountIdStr = idStr.get(null).toString();
            Class<?> amCls = Class.forName(BLUR_PHTOCONTEXT_CLASS);
            Field name = amCls.getField("PREFERRED_IMAGE_SRC");
            mBlurUIIntent = name.get(null).toString();
            mIdentityModelCls = Class.forName("com.motorola.blur.provider.contacts.IdentityModel");
            mValuesDeltaCls = Class.forName("com.motorola.blur.provider.contacts.EntityDelta$ValuesDelta");
            mFromAfterMtd = mValuesDeltaCls.getMethod("fromAfter", ContentValues.class);
            mAddtoEditableContactsMtd = mIdentityModelCls.getMethod("addToEditableContacts",
                mValuesDeltaCls);
            mGetDefaultAccountMtd = AccountsCls.getMethod("getDefaultAccount", Context.class);
            // The singleton is fetched here only to reach its providerQueries field; the object
            // stored from it is reused by every getMyContactId call.
            Class<?> identityModelProviderCls = Class.forName(
                    "com.motorola.blur.provider.contacts.IdentityModelProvider");
            Method singletonIdentityMtd = identityModelProviderCls.getMethod("singleton");
            Object identityObj = singletonIdentityMtd.invoke(identityModelProviderCls);
            Field providerQueries = identityModelProviderCls.getField("providerQueries");
            mProviderQueriesObj = providerQueries.get(identityObj);
            mProviderQueriesCls = Class.forName(
                    "com.motorola.blur.provider.contacts.IdentityModelProvider$ProviderQueries");
            // Takes a Context and returns the owner contact id, which the delete methods refuse to
            // remove.
            mGetOwnerContactIdMtd = mProviderQueriesCls.getMethod("getOwnerContactId", Context.class);
            mAccountCls = Class.forName("com.motorola.blur.provider.DeviceSetup$Accounts");
            mAccountsUri = (Uri) mAccountCls.getField("CONTENT_URI").get(null);
            mAccountId = mAccountCls.getField("_ID").get(null).toString();
            mAccountPrettyName = mAccountCls.getField("ACCOUNT_PRETTY_NAME").get(null).toString();
            mRawContactCls = Class.forName("com.motorola.blur.provider.contacts.RawContactHelper");
            // Static factory for a fresh raw contact delta; createContact and createContacts both
            // start from it.
            mNewContactMtd = mRawContactCls.getMethod("createNewBlurRawContact", Context.class);
            mEntityDeltaCls = Class.forName("com.motorola.blur.provider.contacts.EntityDelta");
            mGetValuesMtd = mEntityDeltaCls.getMethod("getValues");
            mGetAllEntriesMtd = mEntityDeltaCls.getMethod("getAllEntries");
            mGetAfterMtd = mValuesDeltaCls.getMethod("getAfter");
            // Loaded again and kept with mSingletonMtd and mModelApi so createContact can fetch
            // the singleton's current modelApi on every call.
            mIdentityModelProviderCls = Class.forName(
                    "com.motorola.blur.provider.contacts.IdentityModelProvider");
            mModelApiCls = Class.forName("com.motorola.blur.provider.contacts.IdentityModelProvider$ModelApi");
            mSingletonMtd = mIdentityModelProviderCls.getMethod("singleton");
            mModelApi = mIdentityModelProviderCls.getField("modelApi");
            // newIdentity takes a List of raw contact deltas, which is why callers wrap the single
            // new delta in a one-element list.
            mNewIdentityMtd = mModelApiCls.getMethod("newIdentity", List.class);
            Resources resources = context.getResources();
            mBlurLabel = resources.getString(R.string.CONTACTS_BLUR_ADDRESSBOOK_GROUP);
            mVerizonLabel = resources.getString(R.string.CONTACTS_VERIZON_ADDRESSBOOK_GROUP);
            mVerizonType = resources.getString(R.string.CONTACTS_VERIZON_ACCOUNT_TYPE);
            // Any value other than "false" keeps the switch on, e.g. "FALSE" turns it off but "no"
            // leaves it on.
            String param = resources.getString(R.string.ENABLE_CONTACTS_BLUR_ACCOUNT);
            if(param.equalsIgnoreCase("false")) {
                mShowBlurAccount = false;
            } else {
                mShowBlurAccount = true;
            }
            param = resources.getString(R.string.ENABLE_CONTACTS_BLUR_SOURCES);
            if(param.equalsIgnoreCase("false")) {
                mShowBlurSources = false;
            } else {
                mShowBlurSources = true;
            }
            param = resources.getString(R.string.ENABLE_CONTACTS_BLUR_GROUPS);
            if(param.equalsIgnoreCase("false")) {
                mShowBlurGroups = false;
            } else {
                mShowBlurGroups = true;
            }
            param = resources.getString(R.string.ENABLE_PROTECTED_CONTACTS_LIST);
            if(param.equalsIgnoreCase("true")) {
                mIsProtectedNum = true;
            } else {
                mIsProtectedNum = false;
            }
            // Kept as strings; they are passed to getSelectionExcludeIds as they stand.
            param = resources.getString(R.string.PROTECTED_CONTACT_RAW_IDS);
            mProtectedRawIds = param.split(";");

            mDeviceSetupCls = Class.forName("com.motorola.blur.provider.DeviceSetup");
            mBlurType = mDeviceSetupCls.getField("GAMS_BLUR_AUTHENTICATOR_TYPE");
            mSpecialType = mBlurType.get(null).toString();
            // Reached only when every lookup and resource read above succeeded.
            mConstuctFlag = true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (SecurityException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "ContactAccessorEclairBlur() " + e);
        }
    }

    /**
     * Rebuilds the cached account lists from the account manager callback, reusing the list
     * objects so references handed out by getAccounts see the new contents. Accounts of type
     * mSpecialType go only to mAllAccounts; every other account goes to mAccounts unless
     * mShowBlurAccount is off and its type equals the default account's type. The "com.google"
     * my-contacts group id is reset and looked up again even when the lists were not rebuilt.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Account primary = null;
        if(mConstuctFlag) {
            // First call creates the lists; later calls clear them in place rather than replacing
            // them.
            if(mAccounts == null) {
                mAccounts = new ArrayList<AccountData>();
                mAllAccounts = new ArrayList<AccountData>();
            } else {
                mAccounts.clear();
                mAllAccounts.clear();
            }
            // Read once before the loop; its type is only needed for the hidden-type check below.
            primary = getPrimaryAccount(aContext);
            AuthenticatorDescription[] accountTypes = AccountManager.get(
                        aContext).getAuthenticatorTypes();
            for (int i = 0; i < accounts.length; i++) {
                // Hidden-type accounts are still kept in mAllAccounts so obtainFriendlyName can
                // find a label for them.
                if(accounts[i].type.equals(mSpecialType)) {
                    AuthenticatorDescription ad = getAuthenticatorDescription(
                            accounts[i].type, accountTypes);
                    AccountData data = new AccountData(accounts[i].name, ad, aContext);
                    // mVerizonType accounts show mVerizonLabel instead of the authenticator's
                    // label.
                    if (accounts[i].type.equals(mVerizonType)) {
                        data.setTypeLabel(mVerizonLabel);
                    }
                    mAllAccounts.add(data);
                } else {
                    AuthenticatorDescription ad = getAuthenticatorDescription(
                            accounts[i].type, accountTypes);
                    AccountData data = new AccountData(accounts[i].name, ad, aContext);
                    if (accounts[i].type.equals(mVerizonType)) {
                        data.setTypeLabel(mVerizonLabel);
                    }
                    if(mShowBlurAccount) {
                        mAccounts.add(data);
                    } else {
                        // With the default account hidden, every account sharing the default
                        // account's type is left out, not only the one with its name.
                        if(!accounts[i].type.equals(primary.type)) {
                            mAccounts.add(data);
                        }
                    }
                }
            }
        }
        // Reset before the lookup so the old id is not carried over.
        myContactsGoogleGroupId = -1;
        getGoogleMyContactGroupId(aContext);
    }

    /**
     * Returns the cached AccountData whose name and type both equal the default account's, or null
     * when there is no default account or no entry matches. getAccounts(context, false) builds the
     * cache first if needed and skips the visibility refresh.
     */
    @Override
    public AccountData getAccountToHide(Context context) {
        Account acc = getPrimaryAccount(context);
        List<AccountData> accountsList = getAccounts(context, false);
        if(accountsList != null && acc != null) {
            for(int i=0; i< accountsList.size(); i++) {
                AccountData remAcc = (AccountData) accountsList.get(i);
                if(remAcc.getName().equals(acc.name) && remAcc.getType().equals(acc.type)) {
                    return remAcc;
                }
            }
        }
        return null;
    }

    /**
     * Looks getDefaultAccount up afresh on each call instead of using mGetDefaultAccountMtd, and
     * turns every failure, including a null AccountsCls after a failed constructor, into a logged
     * null result.
     */
    @Override
    protected Account getPrimaryAccount(Context context) {
        Account account = null;
        try {
            Method getDefaultAccountMtd = AccountsCls.getMethod("getDefaultAccount",
                    Context.class);
            // Static method, so the receiver is null.
            account = (Account) getDefaultAccountMtd.invoke(null, context);
        } catch (Exception e) {
            Log.e(TAG, "getPrimaryAccount() exception " + e );
        }
        return account;
    }

    /**
     * Builds mAccounts and mAllAccounts only while mAccounts is null, using the same split as
     * onAccountsUpdated, then optionally refreshes the visibility of "com.google" accounts. The
     * returned list is the shared cache itself, so callers see later rebuilds and visibility
     * changes in place.
     */
    @Override
    public List<AccountData> getAccounts(Context context,
            Boolean visibiltyCheck) {

        if (mAccounts == null) {
            mAccounts = new ArrayList<AccountData>();
            mAllAccounts = new ArrayList<AccountData>();
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccounts();
            // Needed only when mShowBlurAccount is off, to drop accounts of the default account's
            // type.
            Account primary = getPrimaryAccount(context);
            AuthenticatorDescription[] accountTypes = AccountManager.get(context)
                    .getAuthenticatorTypes();
            for (Account account : accounts) {
                if(account.type.equals(mSpecialType)) {
                    AuthenticatorDescription ad = getAuthenticatorDescription(account.type,
                                    accountTypes);
                    AccountData data = new AccountData(account.name, ad, aContext);
                    if(account.type.equals(mVerizonType)) {
                        data.setTypeLabel(mVerizonLabel);
                    }
                    mAllAccounts.add(data);
                } else {
                    AuthenticatorDescription ad = getAuthenticatorDescription(account.type,
                            accountTypes);
                    AccountData data = new AccountData(account.name, ad, aContext);
                    if(account.type.equals(mVerizonType)) {
                        data.setTypeLabel(mVerizonLabel);
                    }
                    if(mShowBlurAccount) {
                        mAccounts.add(data);
                    } else {
                        if(!account.type.equals(primary.type)) {
                            mAccounts.add(data);
                        }
                    }
                }

            }
            // Marks the lists as built so onAccountsUpdated maintains them from now on, even if
            // the constructor failed.
            mConstuctFlag = true;
        }

        // Visibility 0 marks a "com.google" account whose name is in
        // getAccountsWithGoogleMyContact and 1 one whose name is not; e.g. a listed account
        // holding 1 is switched to 0 and written back at the same index.
        if(visibiltyCheck) {
            List<String> syncGoogleAccountNames = getAccountsWithGoogleMyContact(context);
            for (int i = 0; i < mAccounts.size(); i++) {
                AccountData data = mAccounts.get(i);
                if ("com.google".equals(data.getType())) {
                    // this is a google account, so set visibility
                    if (syncGoogleAccountNames.contains(data.getName())) {
                        // Entries already holding the right value are skipped; other account types
                        // are never touched.
                        if (data.getVisibility() == 0) continue;
                        data.setVisibility(0);
                        mAccounts.set(i, data);
                    } else {
                        if (data.getVisibility() == 1) continue;
                        // this google account does not have visibility
                        data.setVisibility(1);
                        mAccounts.set(i, data);
                    }
                }
            }
        }
        return mAccounts;
    }

    /**
     * Builds one structured-name row through the extension's StructuredName helper, wraps it with
     * fromAfter into a values delta, and appends it to mPersonObj; a null name adds nothing.
     * Static helpers are invoked with their Class object as receiver, which reflection ignores for
     * static methods.
     */
    private void addName(String name) throws Exception {
        if (name != null) {
            Class<?> structureNameCls = Class.forName(
                    "com.motorola.blur.provider.contacts.DataHelper$StructuredName");
            Method createNewMtd = structureNameCls.getMethod("createNew");
            ContentValues val = (ContentValues) createNewMtd.invoke(structureNameCls);
            Method putDisplayNameMtd = structureNameCls.getMethod("putDisplayName",
                    ContentValues.class, String.class);
            putDisplayNameMtd.invoke(structureNameCls, val, name);
            // fromAfter turns the plain values into a delta marked as new content, the form
            // addToEditableContacts accepts.
            Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, val);
            mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
        }
    }

    /**
     * Adds one note row per entry of getNotes(), each carrying that entry's mValue. It relies on
     * hasNotes() being true only when the list has an element, because next() runs before the
     * first hasNext() check.
     */
    private void addNotes(ContactRecord contact) throws Exception {
        if (contact.hasNotes()) {
            Iterator<ContactRecord.ContactData> iter = contact.getNotes().iterator();
            Class<?> noteCls = Class.forName(
                    "com.motorola.blur.provider.contacts.DataHelper$Note");
            Method createNewNoteMtd = noteCls.getMethod("createNew");
            Method putNoteMtd = noteCls.getMethod("putNote", ContentValues.class, String.class);
            do {
                ContactRecord.ContactData subField = iter.next();
                // Each row starts from createNew so it gets the note's row type before the text is
                // put in.
                ContentValues v = (ContentValues) createNewNoteMtd.invoke(noteCls);
                putNoteMtd.invoke(noteCls, v, subField.mValue);
                Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, v);
                mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
            } while (iter.hasNext());
        }
    }

    /**
     * Adds one phone row per entry, writing the number, its integer type and its label into the
     * same row before appending it to mPersonObj. As with notes, hasPhones() must imply a
     * non-empty list because next() runs before hasNext().
     */
    private void addPhones(ContactRecord contact) throws Exception {
        if (contact.hasPhones()) {
            Iterator<ContactRecord.ContactCustomData> iter = contact.getPhones().iterator();
            Class<?> phoneCls = Class.forName("com.motorola.blur.provider.contacts.DataHelper$Phone");
            Method createNewPhoneMtd = phoneCls.getMethod("createNew");
            Method putPhoneMtd = phoneCls.getMethod("putPhone",
                    ContentValues.class, String.class);
            Method putPhoneTypeMtd = phoneCls.getMethod("putType",
                    ContentValues.class, int.class);
            Method putPhoneLabelMtd = phoneCls.getMethod("putLabel",
                    ContentValues.class, String.class);
            do {
                ContactRecord.ContactCustomData subRecord = iter.next();
                ContentValues v = (ContentValues) createNewPhoneMtd.invoke(phoneCls);
                putPhoneMtd.invoke(phoneCls, v, subRecord.mValue);
                putPhoneTypeMtd.invoke(phoneCls, v, subRecord.mType);
                putPhoneLabelMtd.invoke(phoneCls, v, subRecord.mLabel);
                Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, v);
                mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
            } while (iter.hasNext());
        }
    }

    /**
     * Adds one email row per entry with address, type and label. Its helper class and methods are
     * resolved before hasEmails() is checked, so even a contact without emails needs those lookups
     * to succeed, otherwise createContact catches the exception and returns -1.
     */
    private void addEmails(ContactRecord contact) throws Exception {
        Class<?> emailCls = Class.forName("com.motorola.blur.provider.contacts.DataHelper$Email");
        Method createNewEmailMtd = emailCls.getMethod("createNew");
        Method putEmailMtd = emailCls.getMethod("putEmail",
                ContentValues.class,  String.class);
        Method putEmailTypeMtd = emailCls.getMethod("putEmailType",
                ContentValues.class, int.class);
        Method putEmailLabelMtd = emailCls.getMethod("putEmailLabel",
                ContentValues.class, String.class);

        if (contact.hasEmails()) {
            Iterator<ContactRecord.ContactCustomData> iter = contact.getEmails().iterator();
            do {
                ContactRecord.ContactCustomData subRecord = iter.next();
                ContentValues v = (ContentValues) createNewEmailMtd.invoke(emailCls);
                putEmailMtd.invoke(emailCls, v, subRecord.mValue);
                putEmailTypeMtd.invoke(emailCls, v, subRecord.mType);
                putEmailLabelMtd.invoke(emailCls, v, subRecord.mLabel);
                Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, v);
                mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
            } while (iter.hasNext());
        }
    }

    /**
     * Stores each address as one formatted-address string with its postal type and label, not
     * split into street or city parts.
     */
    private void addAddress(ContactRecord contact) throws Exception {
        if (contact.hasAddresses()) {
            Iterator<ContactRecord.ContactCustomData> iter = contact.getAddresses().iterator();
            Class<?> addCls = Class.forName(
                    "com.motorola.blur.provider.contacts.DataHelper$StructuredPostal");
            Method createNewAddMtd = addCls.getMethod("createNew");
            Method putAddMtd = addCls.getMethod("putFormattedAddress",
                ContentValues.class, String.class);
            Method putAddTypeMtd = addCls.getMethod("putPostalType",
                ContentValues.class, int.class);
            Method putAddLabelMtd = addCls.getMethod("putPostalLabel",
                ContentValues.class, String.class);

            do {
                ContactRecord.ContactCustomData subRecord = iter.next();
                ContentValues v = (ContentValues) createNewAddMtd.invoke(addCls);
                putAddMtd.invoke(addCls, v, subRecord.mValue);
                putAddTypeMtd.invoke(addCls, v, subRecord.mType);
                putAddLabelMtd.invoke(addCls, v, subRecord.mLabel);
                Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, v);
                mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
            } while (iter.hasNext());
        }
    }

    /**
     * Adds one organization row per entry, carrying company, title, type and label together in the
     * same row.
     */
    private void addOrg(ContactRecord contact) throws Exception {
        if (contact.hasOrganizations()) {
            Iterator<ContactRecord.ContactOrg> iter = contact.getOrganizations().iterator();
            Class<?> orgCls = Class.forName(
                    "com.motorola.blur.provider.contacts.DataHelper$Organization");
            Method createNewOrgMtd = orgCls.getMethod("createNew");
            Method putCompanyMtd = orgCls.getMethod("putCompany",
                    ContentValues.class, String.class);
            Method putTitleMtd = orgCls.getMethod("putTitle",
                    ContentValues.class, String.class);
            Method putOrgTypeMtd = orgCls.getMethod("putType",
                    ContentValues.class, int.class);
            Method putOrgLabelMtd = orgCls.getMethod("putLabel",
                    ContentValues.class, String.class);
            do {
                ContactRecord.ContactOrg orgRecord = iter.next();
                ContentValues v = (ContentValues) createNewOrgMtd.invoke(orgCls);
                putCompanyMtd.invoke(orgCls, v, orgRecord.mCompany);
                putTitleMtd.invoke(orgCls, v, orgRecord.mTitle);
                putOrgTypeMtd.invoke(orgCls, v, orgRecord.mType);
                putOrgLabelMtd.invoke(orgCls, v, orgRecord.mLabel);
                Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, v);
                mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
            } while (iter.hasNext());
        }
    }

    /**
     * Adds a photo row only for a non-null, non-empty byte array; getPhoto() is read again for the
     * bytes themselves.
     */
    private void addPhoto(ContactRecord contact) throws Exception {
        if (contact.getPhoto() != null && contact.getPhoto().length >0) {
            Class<?> photoCls = Class.forName(
                    "com.motorola.blur.provider.contacts.DataHelper$BlurPhoto");
            Method createNewPhotoMtd = photoCls.getMethod("createNew");
            ContentValues ph = (ContentValues) createNewPhotoMtd.invoke(photoCls);
            Method putPhotoMtd = photoCls.getMethod("putPhotoData",
                    ContentValues.class, byte[].class);
            putPhotoMtd.invoke(photoCls, ph, contact.getPhoto());
            Object valuesDeltaObj = mFromAfterMtd.invoke(mValuesDeltaCls, ph);
            mAddtoEditableContactsMtd.invoke(mPersonObj, valuesDeltaObj);
        }
    }

    /**
     * Sets the ringtone on the identity itself rather than adding a data row; a null URI leaves it
     * unset.
     */
    private void addRingtone(String ringtoneUri) throws Exception {
        if (ringtoneUri != null) {
            Method setRingtoneMtd = mIdentityModelCls.getMethod("setCustomRingTone",
                    String.class);
            setRingtoneMtd.invoke(mPersonObj, ringtoneUri);
        }
    }

    /**
     * Only a true flag is applied, so false leaves whatever the new identity already has. The
     * setter is found with a primitive boolean parameter and invoke unboxes the Boolean.
     */
    private void addFrwVoiceMail(Boolean flag) throws Exception {
        if (flag) {
            Method setFrwMtd = mIdentityModelCls.getMethod("setSendToVoiceMail",
                    Boolean.TYPE);
            setFrwMtd.invoke(mPersonObj, flag);
        }
    }

    /**
     * Like addFrwVoiceMail: only true is pushed to the identity through setStarred.
     */
    private void addStarred(Boolean flag) throws Exception {
        if (flag) {
            Method setFrwMtd = mIdentityModelCls.getMethod("setStarred", Boolean.TYPE);
            setFrwMtd.invoke(mPersonObj, flag);
        }
    }

    /**
     * True only when both the default account and the requested account exist and their types
     * match. Names are not compared, so any account of the default account's type counts, e.g. a
     * request of that type with a different name gives true, while a null request or no default
     * account gives false.
     */
    private boolean isBlurAccount(Context context, AccountData reqAcc) {
        boolean flag = true;
        Account blurAcc = getPrimaryAccount(context);
        if (blurAcc != null && reqAcc != null) {
            if (!blurAcc.type.equals(reqAcc.getType())) {
                flag = false;
            }
        } else if (blurAcc == null || reqAcc == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * Requests for other account types go to the superclass. Otherwise a fresh raw contact delta
     * becomes a new identity, the helpers add name, notes, phones, emails, addresses,
     * organizations, photo and flags in that order, and persist writes it. The returned id is the
     * contact id read back through the first persist result's URI; any exception gives -1.
     */
    @Override
    public long createContact(Context context, ContactRecord contact) {
        long id = -1;
        Object entityDeltaObj = null, modelApiObj = null, identityObj = null;

        if (!isBlurAccount(context, contact.getAccount())) {
            id = super.createContact(context, contact);
        } else {
            try {
                entityDeltaObj = mNewContactMtd.invoke(mRawContactCls, context);
                ArrayList list = new ArrayList();
                list.add(entityDeltaObj);
                // The singleton is fetched on every call and modelApi read from it, so the current
                // model API instance is used.
                identityObj = mSingletonMtd.invoke(mIdentityModelProviderCls);
                modelApiObj = mModelApi.get(identityObj);
                // Replaces mPersonObj, which every add* call below writes into.
                mPersonObj = mNewIdentityMtd.invoke(modelApiObj, list);
                addName(contact.getName());
                addNotes(contact);
                addPhones(contact);
                addEmails(contact);
                addAddress(contact);
                addOrg(contact);
                addPhoto(contact);
                addRingtone(contact.getRingtoneUri());
                addFrwVoiceMail(contact.shouldForwardVoicemail());
                addStarred(contact.isStarred());
                ContentResolver contentResolver = context.getContentResolver();
                // persist returns the provider results of its inserts; the first one is taken as
                // the raw contact insert.
                Method persistMtd = mIdentityModelCls.getMethod("persist", Context.class);
                ContentProviderResult[] insertResult =
                        (ContentProviderResult[]) persistMtd.invoke(mPersonObj, context);
                Uri newUri = insertResult[0].uri;
                // Reads CONTACT_ID from the new raw contact row, so the caller gets the aggregate
                // contact id rather than the raw id.
                Cursor c = contentResolver.query(newUri, new String[] {RawContacts.CONTACT_ID},
                        null, null, null);

                // A null cursor or an empty result leaves id at -1.
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndexOrThrow(RawContacts.CONTACT_ID));
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (Exception e) {
                id = -1;
            }
        }
        return id;
    }

    /**
     * Inserts all records with a single applyBatch call. The first record's account decides the
     * path for the whole list: if it is not of the default account's type, every record goes to
     * the superclass. Otherwise each record adds one raw contact insert followed by data inserts
     * that back-reference it, and total counts raw contact inserts whose result URI is non-null;
     * an exception before the batch runs returns 0.
     */
    @Override
    public int createContacts(Context context, List<ContactRecord> contacts) {
        int total = 0;
        int yieldCount = 0;      // the count of operations added since the last yield point

        // Set when the yield limit is reached, so the next raw contact insert may yield.
        boolean yieldFlag = false;

        // Batch index of each record's raw contact insert, e.g. records producing 5 and 3
        // operations give indexes 0 and 5.
        List<Integer> contactIds = new LinkedList<Integer>();
        // The labelled block lets the superclass path skip the batch code while still reaching the
        // single return.
        contacts: if (contacts != null && contacts.size() > 0) {

            ContactRecord contact = contacts.get(0);
            if (!isBlurAccount(context, contact.getAccount())) {
                total = super.createContacts(context, contacts);
                break contacts;
            }

            try {
                List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // index of the current raw contact's insert operation
                int rawContactIndex = 0;

                for (int i = 0; i < contacts.size(); i++) {
                    ContactRecord contact1 = contacts.get(i);
                    // Recorded before any of this record's operations are added, so it equals the
                    // position of the raw contact insert added below.
                    contactIds.add(rawContactIndex);

                    // create a new Blur raw contact and take its raw contact and data values
                    Object entityDeltaObj = mNewContactMtd.invoke(mRawContactCls, context);
                    // The delta's after-values become the raw contact row, and getAllEntries
                    // supplies the data rows the new delta already carries.
                    Object valueDeltaObj = mGetValuesMtd.invoke(entityDeltaObj);
                    ContentValues rawContactValues = (ContentValues) mGetAfterMtd.invoke(valueDeltaObj);
                    List<?> entityDataDeltas = (List<?>) mGetAllEntriesMtd.invoke(entityDeltaObj);

                    // allow a yield once the yield limit is reached
                    if (yieldCount >= mYieldLimit) {
                        yieldFlag = true;
                        // Counting restarts here and the insert below is counted as 1, e.g. with
                        // mYieldLimit 50, a record starting at a count of 52 yields and leaves the
                        // count at 1.
                        yieldCount = 0;
                    }

                    // The model's _ID is dropped so the provider assigns the row id. Ringtone,
                    // starred and voicemail go directly on the raw contact row, instead of through
                    // the identity setters that createContact uses.
                    rawContactValues.remove(Data._ID);
                    rawContactValues.put(RawContacts.CUSTOM_RINGTONE, contact1.getRingtoneUri());
                    rawContactValues.put(RawContacts.STARRED, contact1.isStarred());
                    rawContactValues.put(RawContacts.SEND_TO_VOICEMAIL, contact1.shouldForwardVoicemail());

                    ops.add(ContentProviderOperation
                            .newInsert(RawContacts.CONTENT_URI)
                            .withYieldAllowed(yieldFlag)
                            .withValues(rawContactValues)
                            .build());
                    ++yieldCount;
                    // Only raw contact inserts can yield, so a yield never falls between a raw
                    // contact and its own data rows.
                    yieldFlag = false;    // reset yield flag

                    // then create data insert operations of that new raw contact
                    for (int j = 0; j < entityDataDeltas.size(); j++) {

                        valueDeltaObj = entityDataDeltas.get(j);
                        ContentValues dataTableValues = (ContentValues) mGetAfterMtd.invoke(valueDeltaObj);
                        // drop the ID value before inserting
                        dataTableValues.remove(Data._ID);
                        // The back reference fills RAW_CONTACT_ID with the id returned for the
                        // operation at rawContactIndex, the raw contact inserted above.
                        ops.add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI)
                                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
                                .withValues(dataTableValues)
                                .build());
                        dataTableValues.clear();
                        ++yieldCount;
                    }

                    // add name and photo
                    yieldCount += addNamePhotoToBatch(ops, rawContactIndex, contact1);

                    // add notes
                    yieldCount += addNotesToBatch(ops, rawContactIndex, contact1);

                    // add phones
                    yieldCount += addPhonesToBatch(ops, rawContactIndex, contact1);

                    // add emails
                    yieldCount += addEmailsToBatch(ops, rawContactIndex, contact1);

                    // add addresses
                    yieldCount += addPostalToBatch(ops, rawContactIndex, contact1);

                    // add organizations
                    yieldCount += addOrgToBatch(ops, rawContactIndex, contact1);

                    // set next one's index
                    rawContactIndex = ops.size();
                }

                // Nothing is written before this single applyBatch. A failure inside it is printed
                // and leaves insertResult null, so total stays 0.
                ContentResolver contentResolver = context.getContentResolver();
                ContentProviderResult[] insertResult = null;
                try {
                    insertResult = contentResolver.applyBatch(ContactsContract.AUTHORITY, (ArrayList) ops);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (insertResult != null){
                    // Only results at recorded raw contact indexes are counted, e.g. three records
                    // at indexes 0, 6 and 11 with non-null URIs give 3.
                    for (int i = 0; i < contactIds.size() && i < insertResult.length; i++) {
                        if (insertResult[contactIds.get(i)].uri != null)
                            total++;
                    }
                }

            } catch (Exception e) {
            }
        }
        return total;
    }

    /**
     * Keeps only requests whose type matches the default account's type, the same test as
     * isBlurAccount written inline. The identity is built as in createContact but with the name
     * only, resolving the helper classes again instead of using the cached handles. The result is
     * the last path segment of the first persist result's URI, a raw contact id rather than a
     * contact id; any failure returns -1.
     */
    @Override
    protected long createRawContact(Context context, ContactRecord contact) {

        Account blurAcc = getPrimaryAccount(context);
        AccountData reqAcc = contact.getAccount();
        if (blurAcc != null && reqAcc != null) {
            if (!blurAcc.type.equals(reqAcc.getType())) {
                return super.createRawContact(context, contact);
            }
        } else if (blurAcc == null || reqAcc == null) {
            return super.createRawContact(context, contact);
        }

        long l = -1;
        Object entityDeltaObj = null, modelApiObj = null, identityObj = null;
        try {
            Class<?> rawContactCls = Class.forName(
                    "com.motorola.blur.provider.contacts.RawContactHelper");
            Method newContactMtd = rawContactCls.getMethod("createNewBlurRawContact", Context.class);
            entityDeltaObj = newContactMtd.invoke(rawContactCls, context);
            ArrayList list = new ArrayList();
            list.add(entityDeltaObj);
            Class<?> identityModelProviderCls = Class.forName(
                    "com.motorola.blur.provider.contacts.IdentityModelProvider");
            Method singletonMtd = identityModelProviderCls.getMethod("singleton");
            Field modelApi = identityModelProviderCls.getField("modelApi");

            identityObj = singletonMtd.invoke(identityModelProviderCls);

            Class<?> modelApiCls = Class.forName(
                    "com.motorola.blur.provider.contacts.IdentityModelProvider$ModelApi");
            modelApiObj = modelApi.get(identityObj);
            Method newIdentityMtd = modelApiCls.getMethod("newIdentity", List.class);
            // Replaces mPersonObj so addName below writes into this new identity.
            mPersonObj = newIdentityMtd.invoke(modelApiObj, list);
            addName(contact.getName());
            Method persistMtd = mIdentityModelCls.getMethod("persist", Context.class);
            ContentProviderResult[] insertResult =
                    (ContentProviderResult[]) persistMtd.invoke(mPersonObj, context);
            // e.g. a URI ending in raw_contacts/57 gives 57; a non-numeric segment throws, is
            // ignored, and leaves -1.
            l = Long.parseLong(insertResult[0].uri.getLastPathSegment());
        } catch (Exception e) {
            //ignore
        }
        return l;
    }

    /**
     * Delegates the update to the superclass. When a photo path other than "n" is supplied and
     * mBlurUIIntent was resolved, it then broadcasts that action. The broadcast does not change
     * the returned result.
     */
    @Override
    public boolean updateContact(Context context, long contactId, ContactRecord contact) {
        boolean result = super.updateContact(context, contactId, contact);
        String photoPath = contact.getPhotoPath();
        if (photoPath != null && !photoPath.equals("n") && (mBlurUIIntent != null)) {
            Intent i = new Intent(mBlurUIIntent);
            context.sendBroadcast(i);
        }
        return result;
    }

    /**
     * Asks the provider-queries object for the owner contact id; any failure, including null
     * handles or a result that is not a Long, is logged and gives -1.
     */
    private long getMyContactId(Context context) {
        long myId = -1;

        try {
            myId = ((Long)this.mGetOwnerContactIdMtd.invoke(this.mProviderQueriesObj,
                    new Object[]{context})).longValue();
        } catch (Exception e) {
            Log.e(TAG, "getMyContactId() " + e);
        }
        return myId;
    }

    /**
     * Deletes only the contact's raw contacts with is_restricted 0, so restricted raw contacts
     * survive. The owner contact from getMyContactId is never deleted and gives false. Returns
     * true when at least one row went away; if anything throws, the superclass delete is tried
     * instead.
     */
    @Override
	public boolean deleteContact(Context context, long contactId) {
		try {
			int rowCount = 0;
			String selection;
			ContentResolver resolver = context.getContentResolver();
			// Compared with contactId below; -1 from a failed lookup matches no real id, so the
			// delete then proceeds.
			long myId = getMyContactId(context);

			if ((resolver != null) && (contactId != myId)) {
				 // With protection on, the clause ends in "_id" and getSelectionExcludeIds
				 // completes it from mProtectedRawIds; the two bound arguments still fill
				 // contact_id and is_restricted in that order.
				 if (mIsProtectedNum)
		                {
		                        selection = getSelectionExcludeIds("contact_id=? AND is_restricted=? AND _id",
		                          this.mProtectedRawIds);
		                } else {
		                         selection = "contact_id=? AND is_restricted=?";
		                        }

			        rowCount = resolver.delete(RawContacts.CONTENT_URI, selection,
			        new String[]{String.valueOf(contactId), "0"});
			}

			return rowCount > 0;

		} catch (Exception e) {
			Log.e(TAG, "deleteContact() " + e);
			return super.deleteContact(context, contactId);
		}
	}


  /**
   * Deletes the unrestricted raw contacts of many contacts in one call and returns the row count.
   * The owner contact id is removed from the caller's own list first, changing that list. If only
   * the owner was asked for, -1 comes back; a null or empty list gives 0. The only bound argument
   * is "0" for is_restricted, so the ids must be carried in the selection text built by
   * getSelectionFromIds.
   */
  @Override
    public int deleteContacts(Context context, List<Long> contactIds) {

        ContentResolver resolver = context.getContentResolver();
        long myId = getMyContactId(context);
        int rowCount = 0;
        if ((contactIds != null) && !(contactIds.isEmpty())) {
            // remove gets the boxed long, so it removes that value and not an index, e.g. ids [7,
            // 3] with owner 3 become [7].
            contactIds.remove(myId);
            if (contactIds.isEmpty()) {
                rowCount = -1;
            }
        }

        if ((resolver != null) && (contactIds != null) && !(contactIds.isEmpty())) {
            String selection;
            if (mIsProtectedNum)
            {
                // With protection on, the contact-id clause is extended with an "_id" clause that
                // getSelectionExcludeIds builds from mProtectedRawIds.
                String partialSelect = getSelectionFromIds(" is_restricted=? AND contact_id", contactIds);
                    selection = getSelectionExcludeIds(partialSelect + " AND _id", mProtectedRawIds);
            } else {
                    selection = getSelectionFromIds(" is_restricted=? AND contact_id", contactIds);
                  }

            rowCount = resolver.delete(RawContacts.CONTENT_URI,
            selection,
            new String[]{"0"});
        }

        return rowCount;
    }

    /**
     * Returns 0 when a raw contact with this id has is_restricted 0, and 1 when none does or no
     * cursor comes back. The id is a raw contact id, since it is matched against raw_contacts _id.
     */
    protected int queryContactAccess(ContentResolver contentResolver, long contactId) {
        int access = 0;
        Cursor c = contentResolver.query(
            RawContacts.CONTENT_URI, null,
            "_id=? AND is_restricted=?",
            new String[]{String.valueOf(contactId), "0"}, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    access = 0;
                } else {
                    access = 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "queryContactsAccess() " + e);
            } finally {
                c.close();
            }
        } else {
            access = 1;
        }
        return access;
    }

    /**
     * Builds an AccountData from the cursor's current row without moving the cursor. Name and type
     * columns are required; the extension id column and raw _id are read without an index check.
     * For rows of the default account the label is getPrettyName for a positive source id,
     * otherwise mBlurLabel, and access comes from queryContactAccess. Other accounts are labelled
     * by obtainFriendlyName. Without a default account no label is set.
     */
    @Override
    protected AccountData queryRawContactAccount(Context context, Cursor cursor) {

        AccountData acc = null;
        String name, type;
        long rawId;
        Account blurAcc = null;

        if (cursor != null) {

            int nameColumnIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
            int typeColumnIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
            int accountidColumnIndex = cursor.getColumnIndex(mBlurAccountIdStr);
            int rawidColumnIndex = cursor.getColumnIndex(RawContacts._ID);

            if ((nameColumnIndex >= 0) && (typeColumnIndex >= 0)) {
                name = cursor.getString(nameColumnIndex);
                type = cursor.getString(typeColumnIndex);

                // Created before the null checks, so a row with a null name or type returns an
                // empty AccountData, which queryContactAccounts then drops.
                acc = new AccountData();

                if ((name != null) && (type != null)) {
                    acc.setName(name);
                    acc.setType(type);
                    // A source id of 0 or less stands for the default account's own address book,
                    // e.g. id 4 is labelled with the pretty name of account 4.
                    acc.setId(cursor.getLong(accountidColumnIndex));

                    rawId = cursor.getLong(rawidColumnIndex);
                    try {
                        // Exceptions outside the three caught types, such as a null handle, leave
                        // this method.
                        blurAcc = (Account) mGetDefaultAccountMtd.invoke(null, context);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "queryRawContactAccounts() " + e);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "queryRawContactAccounts() " + e);
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "queryRawContactAccounts() " + e);
                    }

                    if(blurAcc != null) {
                        if (acc.getName().equals(blurAcc.name) && acc.getType().equals(blurAcc.type)) {
                            try {
                                if(acc.getId() > 0) {
                                    acc.setTypeLabel(getPrettyName(context, acc.getId()));
                                } else {
                                acc.setTypeLabel(mBlurLabel);
                                }
                                // Uses the raw contact id of this row, so access describes this
                                // raw contact only.
                                acc.setAccess(queryContactAccess(context.getContentResolver(), rawId));
                            } catch (Exception e) {
                                Log.e(TAG, "queryRawContactAccounts() 1" + e);
                            }
                        } else {
                            if (acc.getType() != null) {
                                acc.setTypeLabel(obtainFriendlyName(context, acc.getType()));
                            } else {
                                acc.setTypeLabel(null);
                            }
                        }
                    }
                }
            }
        }
        return acc;
    }

    /**
     * Queries every raw contact of the contact through the extension URI with a null projection,
     * so the account id column is present. Rows that yield an account with both name and type are
     * kept. Errors are logged and return what was gathered so far.
     */
    @Override
    protected List<AccountData> queryContactAccounts(Context context, long contactId) {

        List<AccountData> accList = new ArrayList<AccountData>();

        String selection = RawContacts.CONTACT_ID +"=?";
        String[] args = {String.valueOf(contactId)};
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(RawContactsContentUri, null, selection, args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        AccountData acc = queryRawContactAccount(context, cursor);
                        if(acc != null && acc.getName() != null && acc.getType() != null) {
                            accList.add(acc);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(TAG, "queryContactAccounts() " + e);
            } finally {
                cursor.close();
            }
        }
        return accList;
    }

    /**
     * Looks up a source account's display name by id in the extension accounts table. It returns
     * the name from the last matching row, or null when nothing matches or the query fails.
     */
    protected String getPrettyName(Context context, long accountId) {
        String[] projection = { mAccountPrettyName };
        String name = null;
        String selection = mAccountId + " =? ";
        String[] selectArgs = {String.valueOf(accountId)};
        Cursor cursor = context.getContentResolver().query(mAccountsUri, projection, selection,
                selectArgs, null);
        int nameColumnIndex = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The index stays 0 unless the cursor has a first row; the projection holds
                    // only this column, so 0 points at it anyway.
                    nameColumnIndex = cursor.getColumnIndex(mAccountPrettyName.toString());
                }
                 do {
                    name = cursor.getString(nameColumnIndex);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                Log.e(TAG, "getPrettyName() " + e);
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Lists groups for display. One group is made per distinct non-negative source id among the
     * default account's raw contacts: positive ids become source groups labelled by getPrettyName
     * when mShowBlurSources is on, and id 0 becomes the main group labelled mBlurLabel when
     * mShowBlurAccount is on. Non-system groups from getBlurNonSystemGroups follow. Returns null
     * with no default account and falls back to the superclass on any exception.
     */
    @Override
    public List<AccountData> getGroups(Context context) {

        Cursor cursor = null;

        List<AccountData> groupList = new ArrayList<AccountData>();
        List<Long> providerIds = new ArrayList<Long>();

        try {
            boolean isDefaultGrpAvailable = false;
            Account blurAcc = (Account) mGetDefaultAccountMtd.invoke(null, context);
            if (blurAcc == null) {
                return null;
            }
            // With both switches off no raw contacts are scanned and only getBlurNonSystemGroups
            // contributes.
            if (mShowBlurAccount || (mShowBlurSources)) {
                String selection = ContactsContract.RawContacts.ACCOUNT_NAME + "=?" + " AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
                String[] args = {blurAcc.name, blurAcc.type};
                cursor = context.getContentResolver().query(
                        RawContactsContentUri,
                        new String[] {
                                mBlurAccountIdStr },
                        selection, args, null);

                if (cursor != null) {
                    int idColumnIndex = cursor.getColumnIndexOrThrow(mBlurAccountIdStr);
                    if (cursor.moveToFirst()) {
                        do {
                            long providerId = cursor.getLong(idColumnIndex);

                            // providerIds removes duplicates, e.g. ids 0, 3, 3, 5 give groups 0,
                            // 3, 5; negative ids are skipped.
                            if (!providerIds.contains(providerId) && (providerId >= 0)) {

                                providerIds.add(providerId);

                                AccountData acc = new AccountData();
                                acc.setName(blurAcc.name);
                                acc.setType(blurAcc.type);
                                acc.setId(providerId);

                                if (acc.getId() > 0) {
                                    if(mShowBlurSources) {
                                        acc.setTypeLabel(getPrettyName(context, acc.getId()));
                                        acc.setGroup(true);
                                        groupList.add(acc);
                                    }
                                } else {
                                if(mShowBlurAccount) {
                                        acc.setTypeLabel(mBlurLabel);
                                        isDefaultGrpAvailable = true;
                                        acc.setGroup(true);
                                        groupList.add(acc);
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // Adds the main group with id 0 even when no raw contact of the account carries id
                // 0, e.g. a new empty account.
                if (!isDefaultGrpAvailable && mShowBlurAccount) {
                    AccountData acc = new AccountData();
                    acc.setName(blurAcc.name);
                    acc.setType(blurAcc.type);
                    acc.setTypeLabel(mBlurLabel);
                    acc.setId(0);
                    acc.setGroup(true);
                    groupList.add(acc);
                }
            }
            // Added whatever the two switches say.
            List<AccountData> tempAcc = getBlurNonSystemGroups(context, blurAcc);
            groupList.addAll(tempAcc);
            return groupList;
        } catch (Exception e) {
              Log.e(TAG, "Exception" + e);
              return super.getGroups(context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every row of the platform groups table and keeps those with an account type and a
     * non-empty title. "com.google" groups are all kept, system ones included, with the "System
     * Group: " prefix removed and the group flag left unset. Groups of other types are kept only
     * without a system id, and those of the default account's type only when mShowBlurGroups is
     * on.
     */
    public List<AccountData> getBlurNonSystemGroups(Context context, Account blurAcc) {
        List<AccountData> groupList = new ArrayList<AccountData>();
        Cursor cursor = context.getContentResolver().query(
            ContactsContract.Groups.CONTENT_URI,
            new String[] {
                    ContactsContract.Groups.GROUP_VISIBLE,
                    ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.ACCOUNT_NAME,
                    ContactsContract.Groups.ACCOUNT_TYPE,
                    ContactsContract.Groups._ID,
                    ContactsContract.Groups.SYSTEM_ID},
            null, null, null);
        if (cursor != null) {
            try {
                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
                int titleColumnIndex = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
                int typeColumnIndex = cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
                int idColumnIndex = cursor.getColumnIndex(ContactsContract.Groups._ID);
                int systemIdColumnIndex = cursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);

                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(nameColumnIndex);
                        String type = cursor.getString(typeColumnIndex);
                        String temp = cursor.getString(titleColumnIndex);
                        if (type != null && temp != null && !(temp.equals(""))) {
                            if (!type.equals("com.google")) {
                                if(cursor.getString(systemIdColumnIndex) == null) {
                                    // Groups of other account types pass regardless of
                                    // mShowBlurGroups.
                                    if((type.equals(blurAcc.type) && mShowBlurGroups) || (!type.equals(blurAcc.type))) {
                                        AccountData acc = new AccountData();
                                        acc.setName(name);
                                        acc.setType(type);
                                        acc.setTypeLabel(temp);
                                        acc.setGroup(true);
                                        acc.setId(cursor.getLong(idColumnIndex));
                                        groupList.add(acc);
                                    }
                                }
                            } else {
                                AccountData acc = new AccountData();
                                acc.setName(name);
                                acc.setType(type);
                                // e.g. "System Group: Friends" becomes "Friends".
                                temp = temp.replace("System Group: ", "");
                                acc.setTypeLabel(temp);
                                acc.setId(cursor.getLong(idColumnIndex));
                                groupList.add(acc);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return groupList;
    }

    /**
     * Serves groups of the default account itself. The label expected for the group id is
     * recomputed (getPrettyName for a positive id, otherwise mBlurLabel, or mVerizonLabel for
     * mVerizonType), and it must equal the group's label while name and type match the default
     * account. Matching groups are answered from the extension contacts URI by source id; every
     * other group, and any exception, goes to the superclass.
     */
    @Override
    protected Cursor getGroupMembers(Context context, AccountData acc, String[] proj, Boolean includeRestrictedContacts) {

        Cursor cursor;
        try {
            Account blurAcc = (Account) mGetDefaultAccountMtd.invoke(null, context);
            String label;
            if (acc.getId() > 0) {
                label = getPrettyName(context, acc.getId());
            }else {
                label = mBlurLabel;
            }

            // Overrides the label computed above, so an mVerizonType group only matches when it
            // carries mVerizonLabel.
            if (acc.getType().equals(mVerizonType)) {
                label = mVerizonLabel;
            }

            if (blurAcc != null && label != null &&  acc.getName() != null) {
                if (label.equals(acc.getTypeLabel()) && blurAcc.name.equals(acc.getName()) &&
                        blurAcc.type.equals(acc.getType())) {
                    ContentResolver resolver = context.getContentResolver();
                    String selection;
                    // Both forms pick contacts having a raw contact of this account and source id;
                    // the second also requires that contact to have some raw contact with
                    // is_restricted 0, from any account.
                    if (includeRestrictedContacts) {
                        selection = "_id IN (SELECT contact_id FROM raw_contacts "+
                        "WHERE account_name=? AND account_type=? AND " + mBlurAccountIdStr +"=?  )";
                    } else {
                        selection = " _id IN (SELECT contact_id FROM raw_contacts " +
                        "WHERE _id IN (SELECT _id FROM raw_contacts WHERE contact_id IN " +
                        "(SELECT contact_id FROM raw_contacts " +
                        "WHERE account_name=? AND account_type=? AND " + mBlurAccountIdStr +"=? ) AND is_restricted=0 ))";
                    }
                    // Bound in order as account name, account type and source id, e.g. a group
                    // with id 3 binds "3".
                    String[] args = {acc.getName(), acc.getType(), String.valueOf(acc.getId())};
                    cursor = resolver.query(ContactsContentUri, proj, selection, args,
                            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                } else {
                    cursor = super.getGroupMembers(context, acc, proj, includeRestrictedContacts);
                }
            } else {
                cursor = super.getGroupMembers(context, acc, proj, includeRestrictedContacts);
            }
        } catch (Exception E){
            Log.e(TAG, E.toString());
            cursor = super.getGroupMembers(context, acc, proj, includeRestrictedContacts);
        }

        return cursor;
    }

    @Override
    protected Cursor queryNonRestrictedContacts(Context context, String uriStr) {
        // Passes a null projection, so every contact column is returned.
        return queryNonRestrictedContacts(context, uriStr, null);
    }

    /**
     * Maps a list name to a contacts query that keeps only contacts with at least one unrestricted
     * raw contact. A null name gives all of them, "Contacts with phone numbers" and "Favorites"
     * add a HAS_PHONE_NUMBER or STARRED test, and any other string is parsed as a group. Results
     * sort by display name with localized collation, and any exception falls back to the
     * superclass queryContacts.
     */
    protected Cursor queryNonRestrictedContacts(Context context, String uriStr, String[] proj) {
        Cursor cursor;

        try {
            String selection;
            Uri uri;
            String[] args = null;

            if (uriStr != null) {
                // Decoded first so the fixed list names compare against plain text.
                uriStr = Uri.decode(uriStr);
            }

            // Compared case-insensitively with "true"; when set, the built-in lists also require a
            // raw contact outside one fixed account type.
            String vf360_features = SystemProperties.get("ro.vf360_features.enabled");
            if (uriStr == null) {
                uri = ContactsContentUri;
                if(vf360_features != null && vf360_features.compareToIgnoreCase("true") == 0) {
                    selection = "_id IN (SELECT contact_id FROM raw_contacts " +
                            "WHERE account_type<>? AND is_restricted=0)";
                    args = new String[] {
                            "com.motorola.vf360" };
                } else {
                    selection = "_id IN (SELECT contact_id FROM raw_contacts " +
                            "WHERE is_restricted=0)";
                 }
            } else if ("Contacts with phone numbers".equals(uriStr)) {
                uri = ContactsContentUri;
                if(vf360_features != null && vf360_features.compareToIgnoreCase("true") == 0) {
                    selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?"
                            + " AND _id IN (SELECT contact_id FROM raw_contacts " +
                            "WHERE account_type<>? AND is_restricted=0)";
                    args = new String[] {
                            "1", "com.motorola.vf360" };
                }else {
                    selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?"
                        + " AND _id IN (SELECT contact_id FROM raw_contacts " +
                        "WHERE is_restricted=0)";
                    args = new String[] {
                                   "1" };
                }
            } else if ("Favorites".equals(uriStr)) {
                uri = ContactsContentUri;
                if(vf360_features != null && vf360_features.compareToIgnoreCase("true") == 0) {
                    selection = ContactsContract.Contacts.STARRED + "=?"
                            + " AND _id IN (SELECT contact_id FROM raw_contacts " +
                            "WHERE account_type<>? AND is_restricted=0)";
                    args = new String[] {
                            "1", "com.motorola.vf360" };
                }else {
                selection = ContactsContract.Contacts.STARRED + "=?"
                        + " AND _id IN (SELECT contact_id FROM raw_contacts " +
                        "WHERE is_restricted=0)";
                args = new String[] {
                                "1" };
                }
            } else {
                Uri.withAppendedPath(ContactsContentUri, Uri.encode(uriStr));
                AccountData acc = parseGroup(uriStr);
                // A string that parseGroup cannot read gives null, not a fallback query.
                if (acc == null) return null;
                // Any id other than 65535 goes through getGroupMembers without restricted
                // contacts; 65535 instead selects contacts by account name and type alone.
                if (acc.getId() != 65535L) {
                    return getGroupMembers(context, acc, proj, false);
                } else {

                    uri = ContactsContentUri;
                    selection = "_id IN (SELECT contact_id FROM raw_contacts " +
                            "WHERE account_name=? AND account_type=? AND is_restricted=0)";
                    args = new String[] {
                            acc.getName(), acc.getType() };
                }
            }

            cursor = context.getContentResolver().query(uri, proj, selection, args,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        } catch (Exception e) {
            Log.e(TAG, "queryNonRestrictedContacts() " + e);
            cursor = super.queryContacts(context, uriStr,proj);
        }
        return cursor;
    }

    /**
     * Returns the data rows of one raw contact that have is_restricted 0, super-primary rows first
     * and then primary rows.
     */
    @Override
    protected Cursor queryNonRestrictedDataDetails(ContentResolver contentResolver, long rawId) {
        return contentResolver.query(
                Uri.withAppendedPath(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                        RawContacts.Data.CONTENT_DIRECTORY),
                    null,
                    "is_restricted=?",
                    new String[] {String.valueOf(0)},
                    Data.IS_SUPER_PRIMARY + " DESC, " +
                    Data.IS_PRIMARY   + " DESC");
    }

    /**
     * Finds a display label for an account type, taking the first match from the visible accounts,
     * then the groups, then mAllAccounts. In the two account searches the default account's own
     * entry gets mBlurLabel; a type equal to mVerizonType returns mVerizonLabel at once. With no
     * match, the text after the last dot is used, e.g. "org.example.sync" gives "sync"; null or
     * empty types give null.
     */
    @Override
    protected String obtainFriendlyName(Context context, String type) {
        List<AccountData> accList = getAccounts(context, false);
        int found = -1;
        AccountData acc = null;
        String friendly;
        Account blurAcc = getPrimaryAccount(context);

        if(type != null && type.equals(mVerizonType)) {
            friendly = mVerizonLabel;
            return friendly;
        }
        // found < 0 ends the loop at the first match, so acc is left pointing at it.
        for(int i = 0; i < accList.size() && found < 0; i++) {
            acc = accList.get(i);
            if(acc.getType().equals(type)) {
                found = i;
            }
        }
        if (found >= 0) {
            if (acc.getName().equals(blurAcc.name) && acc.getType().equals(blurAcc.type)) {
                friendly = mBlurLabel;
            } else {
                friendly = acc.getTypeLabel();
            }
        } else {
            // Groups are consulted only when no visible account has the type, e.g. a type known
            // only through its groups.
            List<AccountData> grpList = getGroups(context);
            for(int i = 0; i < grpList.size() && found < 0; i++) {
                acc = grpList.get(i);
                if(acc.getType().equals(type)) {
                    found = i;
                }
            }
            if (found >= 0) {
                friendly = acc.getTypeLabel();
            } else {
                // Reaches accounts of type mSpecialType, which are kept only in mAllAccounts.
                List<AccountData> noSync = mAllAccounts;
                if(noSync != null) {
                    for(int i = 0; i < noSync.size() && found < 0; i++) {
                        acc = noSync.get(i);
                        if(acc.getType().equals(type)) {
                            found = i;
                        }
                    }
                }
                if (found >= 0) {
                    if (acc.getName().equals(blurAcc.name) && acc.getType().equals(blurAcc.type)) {
                        friendly = mBlurLabel;
                    } else {
                        friendly = acc.getTypeLabel();
                    }
                } else {
                    if (type == null) {
                        friendly = null;
                    } else if (type != null && type.equals("")) {
                        friendly = null;
                    } else {
                        // lastIndexOf gives -1 when there is no dot, so index is 0 and the whole
                        // type is kept.
                        int index = type.lastIndexOf(".") + 1;
                        if (index < 0 ) {
                            friendly = null;
                        } else {
                            friendly = type.substring(index);
                        }
                    }
                }
            }
        }
        return friendly;
    }
}
