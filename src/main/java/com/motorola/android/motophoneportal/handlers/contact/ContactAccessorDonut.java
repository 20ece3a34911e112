/*
 * Implements every contact store operation as a no-op for devices below SDK level 5. Each method
 * returns 0, false or null, so callers get no data, and a null result must be checked before it is
 * used.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.ContentResolver;
import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the implicit public no-argument constructor, because getInstance creates it with
 * Class.newInstance().
 */
public class ContactAccessorDonut extends ContactAccessor {

    @Override
    public int deleteContacts(Context ctx, List<Long> contactIds) {
        // Reports 0 contacts deleted, whatever ids are passed in.
        return 0;
    }

    @Override
    public boolean deleteContact(Context ctx, long contactId) {
        return false;
    }

    @Override
    public ContactRecord getContact(Context ctx, long contactId) {
        return null;
    }
    
    @Override
    public ContactRecord getContactWithPicture(Context ctx, long contactId) {
        return null;
    }

    @Override
    public long createContact(Context ctx, ContactRecord contact) {
        // Returning 0 means CSVImporter does not count the contact as committed.
        return 0;
    }

    @Override
    public boolean updateContact(Context ctx, long contactId, ContactRecord contact) {
        return false;
    }

    @Override
    public InputStream getImage(ContentResolver resolver, long contactId) {
        return null;
    }

    @Override
    public HashMap<String, String[]> getNumberNameLookupTable(ContentResolver resolver) {
        // Returns null, not an empty map, so callers get no lookup table.
        return null;
    }

	@Override
	public List<AccountData> getGroups(Context applicationContext) {
		return null;
	}

    @Override
    public List<Long> getContactIds(Context applicationContext) {
        return null;
    }

    @Override
    public int getBlockIndex(Context applicationContext, long contactId, String group) {
        // Reports block 0 for any contact and group.
        return 0;
    }

    @Override
    public ContactBlock getContactBlockBrief(Context applicationContext, int block) {
        return null;
    }
    
    @Override
    public ContactBlock getContactBlockBrief(Context applicationContext, int block, String group) {
        return null;
    }

    
    // Blur / Eclair Specific Stuff

    @Override
    public ContactRecord getContact(Context applicationContext, String lookup, long contactId) {
        return null;
    }
    
    @Override
    public AccountData getAccountToHide(Context ctx) {
        return null;
    }

    @Override
    public List<AccountData> getAccounts(Context ctx, Boolean includeGroups) {
        return null;
    }

    @Override
    public List<Long> extractVF360Contact(Context applicationContext, List<Long> inContactIds) {
        return null;
    }

    @Override
    public List<Long> getNonRestrictedContactIds(Context ctx) {
        return null;
    }
    
    @Override
    public ContactRecord getNonRestrictedContactWithPicture(Context ctx, long contactId) {
        return null;
    }
    
    @Override
    public ContactRecord getNonRestrictedContact(Context applicationContext, long contactId) {
        return null;
    }
    
    @Override
    public AccountData primaryAccountFriendlyName(Context ctx) {
        return null;
    }

    @Override
    public List<Long> getContactIds(Context applicationContext, String group) {
        return null;
    }
    
    @Override
    public List<Long> getContactIds(Context applicationContext, String group, boolean all) {
        // The includeRestrictedData flag, named all here, has no effect, and the result is null.
        return null;
    }

    @Override
    public int createContacts(Context applicationContext, List<ContactRecord> contacts) {
        // Reports 0 created, so a CSV import batch adds nothing to the committed count.
        return 0;
    }
}
