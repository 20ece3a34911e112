/*
 * Holds one contact as ContentValues rows for the person, phones, contact methods and
 * organizations, plus photo bytes and group names. setContactEntry(cr, personId) fills these from
 * the Contacts provider in a fixed order: the person row, then phones, contact methods,
 * organizations, group memberships (each group id resolved to a name through getGroupNameFromId),
 * then the photo. saveContactEntry writes the same data back as a brand-new person: it strips
 * every stored row id, creates the person, points each child row at the new person id,
 * bulk-inserts them, then sets the photo and group memberships. One instance can be refilled
 * repeatedly, because loading clears the previous contact's data first.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class defines the structure use to represent a contact entry.
 */
class ContactEntry {
    /**
     * Initial capacity of the in-memory buffer the photo is copied into; larger photos still fit
     * because the stream grows as needed.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024; //8K

    /**
     * cursorRowToContentValues copies these columns as keys, and saveContactEntry later inserts
     * those same values without the row id.
     */
    private static final String[] mContactsProjection = new String[]{
            People._ID,
            People.NAME,
            People.CUSTOM_RINGTONE,
            People.NOTES,
            People.STARRED,
            People.SEND_TO_VOICEMAIL,
    };
    /**
     * Child-row projections include _ID so loaded rows carry it, and saveContactEntry removes it
     * again before inserting so the provider assigns fresh ids.
     */
    private static final String[] mPhonesProjection = new String[]{
            Phones._ID,
            Phones.PERSON_ID,
            Phones.LABEL,
            Phones.NUMBER,
            Phones.TYPE,
    };
    private static final String[] mContactMethodsProjection = new String[]{
            ContactMethods._ID,
            ContactMethods.DATA,
            ContactMethods.KIND,
            ContactMethods.LABEL,
            ContactMethods.TYPE,
    };
    private static final String[] mOrganizationsProjection = new String[]{
            Organizations._ID,
            Organizations.COMPANY,
            Organizations.LABEL,
            Organizations.TITLE,
            Organizations.TYPE,
    };

    /**
     * Keys are the mContactsProjection columns copied from the person row, _ID included until
     * saveContactEntry removes it.
     */
    ContentValues people;
    ArrayList<ContentValues> phones;
    ArrayList<ContentValues> contactMethods;
    ArrayList<ContentValues> organizations;
    /**
     * Stays null when the contact has no photo or the copy fails with an IOException.
     */
    byte[] photo;
    /**
     * Holds group names rather than ids, because saveContactEntry adds the new contact to groups
     * by name.
     */
    ArrayList<String> groups;
    boolean isStarred;
    boolean forwardVoicemail;

    /* Empty constructor */
    ContactEntry() {
        people = new ContentValues();
        phones = new ArrayList<ContentValues>();
        contactMethods = new ArrayList<ContentValues>();
        organizations = new ArrayList<ContentValues>();
        photo = null;
        groups = new ArrayList<String>();
        isStarred = false;
        forwardVoicemail = false;
    }

    /**
     * Full constructor
     */
    ContactEntry(ContentValues people, ArrayList<ContentValues> phones,
                 ArrayList<ContentValues> contactMethods, ArrayList<ContentValues> organizations,
                 byte[] photo) {
        setContactEntry(people, phones, contactMethods, organizations, photo);
    }

    /**
     * Stores the given references rather than copies, so later changes, including those
     * saveContactEntry makes, reach the caller's objects. Groups are reset to an empty list, so an
     * entry built through the full constructor starts with no groups.
     */
    void setContactEntry(
            ContentValues people,
            ArrayList<ContentValues> phones,
            ArrayList<ContentValues> contactMethods,
            ArrayList<ContentValues> organizations,
            byte[] photo) {
        this.people = people;
        this.phones = phones;
        this.contactMethods = contactMethods;
        this.organizations = organizations;
        this.photo = photo;
        this.groups = new ArrayList<String>();
        this.isStarred = false;
        this.forwardVoicemail = false;
    }

    /**
     * Loads contact and options data from DB and store it locally.
     *
     * @param cr       the <code>ContentResolver</code>
     * @param personId <code>long</code> resource ID of desired contact
     */
    void setContactEntry(ContentResolver cr, long personId) {
        // For personId 42 this is People.CONTENT_URI with "/42" appended; the same URI is used for
        // the person query and for opening the photo.
        Uri person = ContentUris.withAppendedId(People.CONTENT_URI, personId);
        Cursor data;

        // Clear collections, if they exist, or allocate them
        if (people == null) {
            // Collections may be null after the five-argument setContactEntry, so each is
            // allocated if missing and otherwise cleared, keeping a reused entry from carrying
            // rows of the previous contact.
            people = new ContentValues();
        } else {
            people.clear();
        }
        if (phones == null) {
            phones = new ArrayList<ContentValues>();
        } else {
            phones.clear();
        }
        if (contactMethods == null) {
            contactMethods = new ArrayList<ContentValues>();
        } else {
            contactMethods.clear();
        }
        if (organizations == null) {
            organizations = new ArrayList<ContentValues>();
        } else {
            organizations.clear();
        }
        if (groups == null) {
            groups = new ArrayList<String>();
        } else {
            groups.clear();
        }
        photo = null;
        isStarred = false;
        forwardVoicemail = false;

        // If this query returns null, every later query is skipped and the entry stays in its
        // cleared state.
        data = cr.query(person, mContactsProjection, null, null, null);
        if (data != null) {
            try {
                // With no matching row the person values stay empty, but the child queries below
                // still run.
                if (data.moveToFirst()) {
                    // Put contact information in map
                    DatabaseUtils.cursorRowToContentValues(data, people);

                }
            } finally {
                data.close();
            }

			/* -------------------
			 * Phone data
			 */
            String sIdSelectionArg = Long.toString(personId);
            // The id is bound to the "?" placeholder in each child query instead of being pasted
            // into the selection text.
            String sIdSelectionArgs[] = new String[]{sIdSelectionArg};
            data = cr.query(Phones.CONTENT_URI, mPhonesProjection,
                    Phones.PERSON_ID + " = ?", sIdSelectionArgs, Phones.TYPE + " ASC");
            if (data != null) {
                try {
                    // Walks rows by position; a position that cannot be reached is skipped rather
                    // than ending the loop. Phones arrive ordered by type, ascending.
                    int nlen = data.getCount();
                    for (int i = 0; i < nlen; i++) {
                        if (data.moveToPosition(i)) {
                            // Load contact phone information map and add it to index
                            ContentValues contentValues = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(data, contentValues);
                            phones.add(contentValues);
                        }
                    }
                } finally {
                    data.close();
                }
            }

			/* -------------------
			 * Contact Methods
			 */
            data = cr.query(ContactMethods.CONTENT_URI, mContactMethodsProjection,
                    ContactMethods.PERSON_ID + " = ?", sIdSelectionArgs, ContactMethods.KIND + " DESC");
            // Contact methods arrive ordered by kind, highest first, so rows of one kind stay
            // together in the list.
            if (data != null) {
                try {
                    int nlen = data.getCount();
                    for (int i = 0; i < nlen; i++) {
                        if (data.moveToPosition(i)) {
                            // Load contact information map and add it to index
                            ContentValues contentValues = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(data, contentValues);
                            contactMethods.add(contentValues);
                        }
                    }
                } finally {
                    data.close();
                }
            }

			/* -------------------
			 * Organizations data
			 */
            data = cr.query(Organizations.CONTENT_URI, mOrganizationsProjection,
                    Organizations.PERSON_ID + " = ?", sIdSelectionArgs, null);
            if (data != null) {
                try {
                    int nlen = data.getCount();
                    for (int i = 0; i < nlen; i++) {
                        if (data.moveToPosition(i)) {
                            // Load contact organization information map and add it to index
                            ContentValues contentValues = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(data, contentValues);
                            organizations.add(contentValues);
                        }
                    }
                } finally {
                    data.close();
                }
            }

			/* -------------------
			 * Group data
			 */
            data = cr.query(GroupMembership.CONTENT_URI, null,
                    GroupMembership.PERSON_ID + " = ?", sIdSelectionArgs, null);

            // The membership query has no projection, so all columns are returned, but only
            // GROUP_ID is read.
            if (data != null) {
                // Put all group names = person's groups
                try {
                    if (data.moveToFirst()) {
                        int idColumn = data.getColumnIndex(GroupMembership.GROUP_ID);
                        do {
                            String groupId = data.getString(idColumn);
                            // Costs one extra provider query per membership; a group whose id
                            // finds no row returns null and is left out.
                            String groupName = getGroupNameFromId(cr, groupId);
                            if (groupName != null) {
                                groups.add(groupName);
                            }
                        } while (data.moveToNext());
                    }
                } finally {
                    data.close();
                }
            }

            // -------------------
            // Photo
            InputStream photoStream = null;   // Contact photo
            // A null stream means the contact has no photo.
            photoStream = People.openContactPhotoInputStream(cr, person);
            if (photoStream != null) {
                ByteArrayOutputStream bytePhoto = null;
                try {
                    bytePhoto = new ByteArrayOutputStream(IO_BUFFER_SIZE);
                    // photo is assigned only after the whole copy succeeds, so an IOException
                    // leaves it at the null set earlier; both streams are closed in the finally
                    // block either way.
                    IOUtilities.copy(photoStream, bytePhoto);
                    photo = bytePhoto.toByteArray();
                } catch (IOException ee) {
                    // Do nothing about this
                } finally {
                    IOUtilities.closeStream(bytePhoto);
                    IOUtilities.closeStream(photoStream);
                }
            } else {
                photo = null;
            }
        }
    }

    /**
     * Saves this contact entry as a new contact.
     *
     * @param cr the <code>ContentResolver</code>
     * @return the <code>Uri</code> of the created contact
     */
    Uri saveContactEntry(ContentResolver cr) {
        // Passes this entry's own objects, so saving changes them: _ID is removed from every row
        // and child rows gain the new PERSON_ID.
        return saveContactEntry(cr, people, phones, contactMethods, organizations, photo, groups);
    }

    static String getGroupNameFromId(ContentResolver cr, String groupId) {
        // Long.parseLong throws NumberFormatException if groupId is null or not a decimal number.
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, Long.parseLong(groupId));
        Cursor data = cr.query(groupUri, null, null, null, null);
        String groupName = null;
        if (data != null) {
            try {
                if (data.moveToFirst()) {
                    // Get the group name
                    int idColumn = data.getColumnIndex(Groups.NAME);
                    // groupName stays null when the group URI matches no row.
                    groupName = data.getString(idColumn);
                }
            } finally {
                data.close();
            }
        }

        return groupName;
    }

    /**
     * Saves a contact entry as a new contact.
     *
     * @param cr the <code>ContentResolver</code>
     * @return the <code>Uri</code> of the created contact
     */
    static Uri saveContactEntry(ContentResolver cr,
                                ContentValues people,
                                ArrayList<ContentValues> phones,
                                ArrayList<ContentValues> contactMethods,
                                ArrayList<ContentValues> organizations,
                                byte[] photo,
                                ArrayList<String> groups) {

        // This is only used to facilitate method calls
        ContentValues[] buffer = new ContentValues[1];

        //-------- Create the person
        people.remove(People._ID);
        // _ID was removed just above so the provider assigns a new one; the contact is created
        // inside the My Contacts group. For a returned URI ending in "/57", personId is the string
        // "57".
        Uri contact = Contacts.People.createPersonInMyContactsGroup(cr, people);
        String personId = contact.getLastPathSegment();

        // Phones (to bulkInsert)
        if (phones != null && !phones.isEmpty()) {
            // With exactly one element the shared one-slot buffer itself is filled and returned;
            // longer lists get a new array. Reusing the buffer across sections is harmless because
            // each bulkInsert finishes before the next toArray.
            ContentValues[] array = phones.toArray(buffer);
            int length = array.length;
            for (int i = 0; i < length; i++) {
                ContentValues phone = array[i];
                // Drops the source row id and links the row to the newly created person before the
                // bulk insert.
                phone.remove(Phones._ID);
                phone.put(Contacts.Phones.PERSON_ID, personId);
            }
            cr.bulkInsert(Phones.CONTENT_URI, array);
        }

        // ContactMethods
        if (contactMethods != null && !contactMethods.isEmpty()) {
            ContentValues[] array = contactMethods.toArray(buffer);
            int length = array.length;
            for (int i = 0; i < length; i++) {
                ContentValues contactMethod = array[i];
                contactMethod.remove(ContactMethods._ID);
                contactMethod.put(Contacts.ContactMethods.PERSON_ID, personId);
            }
            cr.bulkInsert(ContactMethods.CONTENT_URI, array);
        }

        // Organizations
        if (organizations != null && !organizations.isEmpty()) {
            ContentValues[] array = organizations.toArray(buffer);
            int length = array.length;
            for (int i = 0; i < length; i++) {
                ContentValues org = array[i];
                org.remove(Organizations._ID);
                org.put(Contacts.Organizations.PERSON_ID, personId);
            }
            cr.bulkInsert(Organizations.CONTENT_URI, array);
        }

        // Photo
        if (photo != null) {
            // The photo is attached to the new contact's URI, not to the one it was loaded from.
            People.setPhotoData(cr, contact, photo);
        }

		/* -------------------
         * Groups -- add the contact to each named group
		 * -------------------
		 */
        if (groups != null && !groups.isEmpty()) {
            for (String groupName : groups) {
                // The id parsed here is the same on every pass because the contact URI does not
                // change inside the loop.
                long id = ContentUris.parseId(contact);
                try {
                    // A group name the provider cannot find raises IllegalStateException; catching
                    // it skips only that group, so the remaining groups are still added.
                    Contacts.People.addToGroup(cr, id, groupName);
                } catch (IllegalStateException ee) {
                    // Group could not be found - skip it
                }
            }
        }

        // The returned URI identifies the newly created person, never the one the data was
        // originally loaded from.
        return contact;
    }
}
