/*
 * Maps one row of an Outlook-style CSV contact export onto rows of the legacy Android Contacts
 * provider. setFieldMap finds each known header name in the header row and stores its column
 * position, replacing the built-in default positions. importRecord reads a data row by those
 * positions, skips cells that are absent, out of range or empty, and fills reusable ContentValues
 * for the person, phones, emails, postal addresses and organization. saveContactEntry inserts the
 * person first and writes its row id into every child row before bulk-inserting each group, so
 * child rows always follow their parent. The ContentValues, lists and StringBuilder are instance
 * state reused from record to record, so an instance must handle one record at a time.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specializes CSVImporter with the Outlook column names, the conversion of one record into
 * provider rows, and the text encoding of the input.
 */
public class OutlookCSVImporter extends CSVImporter {
    private static final boolean LOCAL_LOGV = false;

    /**
     * Used as the tag of the one verbose log entry, written when an other address is assembled
     * from its parts.
     */
    private static final String TAG = "OutlookCSVImporter";

    // default buffer size of StringBuilder
    private static final int STRINGBUILDER_BUFFER_SIZE = 128;

    /**
     * Passed to ArrayList.toArray only as a type hint: because its length is zero, toArray
     * allocates a fresh ContentValues array sized to the list, so this shared constant is never
     * written to.
     */
    private static final ContentValues[] sEmptyContentValuesArray = new ContentValues[0];
    
    /**
     * Preallocated holders reused for every record instead of new ContentValues per row;
     * importRecord clears the person, phone, email, assembled-address and organization holders at
     * its start, and passes these same objects to saveContactEntry. Their contents are therefore
     * only meaningful until the next importRecord call.
     */
    private ContentValues mPeopleValues = new ContentValues();
    private ContentValues mWorkFaxValues = new ContentValues();
    private ContentValues mWorkPhone1Values = new ContentValues();
    private ContentValues mWorkPhone2Values = new ContentValues();
    private ContentValues mHomeFaxValues = new ContentValues();
    private ContentValues mHomePhone1Values = new ContentValues();
    private ContentValues mHomePhone2Values = new ContentValues();
    private ContentValues mMobilePhoneValues = new ContentValues();
    private ContentValues mOtherFaxValues = new ContentValues();
    private ContentValues mOtherPhoneValues = new ContentValues();
    private ContentValues mPagerValues = new ContentValues();
    private ContentValues mPrimaryPhoneValues = new ContentValues();
    private ContentValues mEmail1Values = new ContentValues();
    private ContentValues mEmail2Values = new ContentValues();
    private ContentValues mEmail3Values = new ContentValues();
    /**
     * The formatted-address holders take the single-cell address columns. They are kept apart from
     * the assembled-address holders below, so one record can yield both a formatted and an
     * assembled address of the same kind.
     */
    private ContentValues mWorkFormattedAddressValues = new ContentValues();
    private ContentValues mHomeFormattedAddressValues = new ContentValues();
    private ContentValues mOtherFormattedAddressValues = new ContentValues();
    private ContentValues mWorkAddressValues = new ContentValues();
    private ContentValues mHomeAddressValues = new ContentValues();
    private ContentValues mOtherAddressValues = new ContentValues();
    private ContentValues mOrganizationValues = new ContentValues();
    /**
     * Per-record lists of only the holders that received data; their order is the order in which
     * importRecord adds them, which is also the order in which rows are passed to bulkInsert.
     */
    private ArrayList<ContentValues> mPhoneValues = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> mContactMethodsValues = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> mOrganizationsValues = new ArrayList<ContentValues>();
    /**
     * One builder shared by the name, the three assembled addresses and the
     * company-plus-department text. Each use resets it with setLength(0) first and copies it out
     * with toString() before the next use, so values from different fields never mix.
     */
    private StringBuilder mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

    /**
     * Default zero-based column positions, used until setFieldMap runs. After it runs, each holds
     * the header's position or -1 when that header is absent. Every read in importRecord checks
     * for -1 and for the row length before indexing.
     */
    private int firstNameIndex = 1;
    private int middleNameIndex = 2;
    private int lastNameIndex = 3;
    private int notesIndex = 77;
    private int workFaxIndex = 30;
    private int workPhone1Index = 31;
    private int workPhone2Index = 32;
    private int homeFaxIndex = 36;
    private int homePhone1Index = 37;
    private int homePhone2Index = 38;
    private int mobilePhoneIndex = 40;
    private int otherFaxIndex = 41;
    private int otherPhoneIndex = 42;
    private int pagerIndex = 43;
    private int primaryPhoneIndex = 44;
    private int email1Index = 57;
    private int email2Index = 60;
    private int email3Index = 63;
    /**
     * -1 turns off the single-cell formatted address columns by default, so with no header map
     * only the part columns are used to build addresses.
     */
    private int workAddressIndex = -1;
    private int workAddressPart1Index = 8;
    private int workAddressPart2Index = 9;
    private int workAddressPart3Index = 10;
    private int workAddressPart4Index = 11;
    private int workAddressPart5Index = 12;
    private int workAddressPart6Index = 13;
    private int workAddressPart7Index = 14;
    private int homeAddressIndex = -1;
    private int homeAddressPart1Index = 15;
    private int homeAddressPart2Index = 16;
    private int homeAddressPart3Index = 17;
    private int homeAddressPart4Index = 18;
    private int homeAddressPart5Index = 19;
    private int homeAddressPart6Index = 20;
    private int homeAddressPart7Index = 21;
    private int otherAddressIndex = -1;
    private int otherAddressPart1Index = 22;
    private int otherAddressPart2Index = 23;
    private int otherAddressPart3Index = 24;
    private int otherAddressPart4Index = 25;
    private int otherAddressPart5Index = 26;
    private int otherAddressPart6Index = 27;
    private int otherAddressPart7Index = 28;
    private int companyIndex = 5;
    private int departmentIndex = 6;
    private int titleIndex = 7;
    
    /**
     * Stores the position of each known header in the header row. List.indexOf returns the first
     * match, so if a header name appears twice the leftmost column wins. It returns -1 when the
     * name is absent, which importRecord treats as no such column. Matching is exact and
     * case-sensitive, so "Business Phone" does not match "business phone". Every index is
     * overwritten here, so none of the defaults survive this call.
     */
    protected void setFieldMap(String[] filedTokens) {
        List<String> fieldList = Arrays.asList(filedTokens);

        firstNameIndex = fieldList.indexOf("First Name");
        middleNameIndex = fieldList.indexOf("Middle Name");
        lastNameIndex = fieldList.indexOf("Last Name");
        notesIndex = fieldList.indexOf("Notes");
        workFaxIndex = fieldList.indexOf("Business Fax");
        workPhone1Index = fieldList.indexOf("Business Phone");
        workPhone2Index = fieldList.indexOf("Business Phone 2");
        // "Business Phone 2" is tried first. Only when it is absent is the alternative header name
        // from OutlookCSVConstants looked up, so a file that uses either header fills the second
        // work phone.
        if (workPhone2Index < 0) {
            workPhone2Index = fieldList.indexOf(OutlookCSVConstants.cWorkPhone2String);
        }
        homeFaxIndex = fieldList.indexOf("Home Fax");
        homePhone1Index = fieldList.indexOf("Home Phone");
        homePhone2Index = fieldList.indexOf("Home Phone 2");
        // Same fallback as the second work phone: the constant's header is used only when "Home
        // Phone 2" is missing.
        if (homePhone2Index < 0) {
            homePhone2Index = fieldList.indexOf(OutlookCSVConstants.cHomePhone2String);
        }
        mobilePhoneIndex = fieldList.indexOf("Mobile Phone");
        otherFaxIndex = fieldList.indexOf("Other Fax");
        otherPhoneIndex = fieldList.indexOf("Other Phone");
        pagerIndex = fieldList.indexOf("Pager");
        primaryPhoneIndex = fieldList.indexOf("Primary Phone");
        email1Index = fieldList.indexOf("E-mail Address");
        email2Index = fieldList.indexOf("E-mail 2 Address");
        email3Index = fieldList.indexOf("E-mail 3 Address");
        // The single-cell formatted address and the seven part columns are looked up
        // independently; a file may have either set, both, or neither, and importRecord handles
        // each set on its own.
        workAddressIndex = fieldList.indexOf("Business Address");
        workAddressPart1Index = fieldList.indexOf("Business Street");
        workAddressPart2Index = fieldList.indexOf("Business Street 2");
        workAddressPart3Index = fieldList.indexOf("Business Street 3");
        workAddressPart4Index = fieldList.indexOf("Business City");
        workAddressPart5Index = fieldList.indexOf("Business State");
        workAddressPart6Index = fieldList.indexOf("Business Postal Code");
        workAddressPart7Index = fieldList.indexOf("Business Country");
        homeAddressIndex = fieldList.indexOf("Home Address");
        homeAddressPart1Index = fieldList.indexOf("Home Street");
        homeAddressPart2Index = fieldList.indexOf("Home Street 2");
        homeAddressPart3Index = fieldList.indexOf("Home Street 3");
        homeAddressPart4Index = fieldList.indexOf("Home City");
        homeAddressPart5Index = fieldList.indexOf("Home State");
        homeAddressPart6Index = fieldList.indexOf("Home Postal Code");
        homeAddressPart7Index = fieldList.indexOf("Home Country");
        otherAddressIndex = fieldList.indexOf("Other Address");
        otherAddressPart1Index = fieldList.indexOf("Other Street");
        otherAddressPart2Index = fieldList.indexOf("Other Street 2");
        otherAddressPart3Index = fieldList.indexOf("Other Street 3");
        otherAddressPart4Index = fieldList.indexOf("Other City");
        otherAddressPart5Index = fieldList.indexOf("Other State");
        otherAddressPart6Index = fieldList.indexOf("Other Postal Code");
        otherAddressPart7Index = fieldList.indexOf("Other Country");
        companyIndex = fieldList.indexOf("Company");
        departmentIndex = fieldList.indexOf("Department");
        titleIndex = fieldList.indexOf("Job Title");
    }

    // Converts one Outlook CSV contact record into an Android contact entry
    protected void importRecord(final ContentResolver resolver,
            final String[] contactDataTokens) {

        // records with a single field are skipped
        if (contactDataTokens.length <= 1) {
            // A row of zero or one cells is dropped before any state is touched, so no person or
            // child rows are inserted for it.
            return;
        }

        // The length of this row, used in every bounds check below. A row shorter than the header
        // simply lacks its trailing fields instead of raising ArrayIndexOutOfBoundsException.
        // After these checks importRecord always calls saveContactEntry, so a person row is
        // created even when no name or notes were found.
        final int size = contactDataTokens.length;
        // Local final aliases of the instance fields. They refer to the same objects, so filling a
        // local fills the matching field.
        final StringBuilder builder = mBuilder;
        final ContentValues peopleValues = mPeopleValues;
        final ContentValues workFaxValues = mWorkFaxValues;
        final ContentValues workPhone1Values = mWorkPhone1Values;
        final ContentValues workPhone2Values = mWorkPhone2Values;
        final ContentValues homeFaxValues = mHomeFaxValues;
        final ContentValues homePhone1Values = mHomePhone1Values;
        final ContentValues homePhone2Values = mHomePhone2Values;
        final ContentValues mobilePhoneValues = mMobilePhoneValues;
        final ContentValues otherFaxValues = mOtherFaxValues;
        final ContentValues otherPhoneValues = mOtherPhoneValues;
        final ContentValues pagerValues = mPagerValues;
        final ContentValues primaryPhoneValues = mPrimaryPhoneValues;
        final ContentValues email1Values = mEmail1Values;
        final ContentValues email2Values = mEmail2Values;
        final ContentValues email3Values = mEmail3Values;
        final ContentValues workFormattedAddressValues = mWorkFormattedAddressValues;
        final ContentValues homeFormattedAddressValues = mHomeFormattedAddressValues;
        final ContentValues otherFormattedAddressValues = mOtherFormattedAddressValues;
        final ContentValues workAddressValues = mWorkAddressValues;
        final ContentValues homeAddressValues = mHomeAddressValues;
        final ContentValues otherAddressValues = mOtherAddressValues;
        final ContentValues organizationValues = mOrganizationValues;
        final ArrayList<ContentValues> phoneValues = mPhoneValues;
        final ArrayList<ContentValues> contactMethodsValues = mContactMethodsValues;
        final ArrayList<ContentValues> organizationsValues = mOrganizationsValues;

        // clear preallocated contentvalues
        peopleValues.clear();
        workFaxValues.clear();
        workPhone1Values.clear();
        workPhone2Values.clear();
        homeFaxValues.clear();
        homePhone1Values.clear();
        homePhone2Values.clear();
        mobilePhoneValues.clear();
        otherFaxValues.clear();
        otherPhoneValues.clear();
        pagerValues.clear();
        primaryPhoneValues.clear();
        email1Values.clear();
        email2Values.clear();
        email3Values.clear();
        workAddressValues.clear();
        homeAddressValues.clear();
        otherAddressValues.clear();
        organizationValues.clear();

        // clear previous states
        phoneValues.clear();
        contactMethodsValues.clear();
        organizationsValues.clear();

        // person
        final boolean hasFirstName = firstNameIndex != -1 && firstNameIndex < size
                && contactDataTokens[firstNameIndex].length() > 0;
        // Each name part counts only if its column exists, lies inside this row and holds text.
        final boolean hasMiddleName = middleNameIndex != -1 && middleNameIndex < size
                && contactDataTokens[middleNameIndex].length() > 0;
        final boolean hasLastName = lastNameIndex != -1 && lastNameIndex < size
                && contactDataTokens[lastNameIndex].length() > 0;
        // Parts are joined with one space, and a space is added only after text already in the
        // builder, so empty parts leave no extra spaces: first "Ann", middle "", last "Lee" gives
        // "Ann Lee", and middle "Q" alone gives "Q". If all three are empty, no NAME is put at
        // all.
        if (hasFirstName || hasMiddleName || hasLastName) {
            // Reset first, because the builder may still hold address or organization text from
            // the previous record.
            builder.setLength(0);
            if (hasFirstName) {
                builder.append(contactDataTokens[firstNameIndex]);
            }
            if (hasMiddleName) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(contactDataTokens[middleNameIndex]);
            }
            if (hasLastName) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(contactDataTokens[lastNameIndex]);
            }
            peopleValues.put(People.NAME, builder.toString());
        }
        // An empty notes cell leaves NOTES unset rather than storing an empty string; a filled
        // cell is stored unchanged.
        if (notesIndex != -1 && notesIndex < size && contactDataTokens[notesIndex].length() > 0) {
            peopleValues.put(People.NOTES, contactDataTokens[notesIndex]);
        }

        // phone
        if (workFaxIndex != -1 && workFaxIndex < size && contactDataTokens[workFaxIndex].length() > 0) {
            // Every phone column follows the same rule: a present, in-range, non-empty cell
            // becomes NUMBER with a fixed TYPE, and its holder joins phoneValues. The text is
            // stored as it appears, with no formatting or validation.
            workFaxValues.put(Phones.NUMBER, contactDataTokens[workFaxIndex]);
            workFaxValues.put(Phones.TYPE, Phones.TYPE_FAX_WORK);
            phoneValues.add(workFaxValues);
        }
        if (workPhone1Index != -1 && workPhone1Index < size && contactDataTokens[workPhone1Index].length() > 0) {
            workPhone1Values.put(Phones.NUMBER, contactDataTokens[workPhone1Index]);
            workPhone1Values.put(Phones.TYPE, Phones.TYPE_WORK);
            phoneValues.add(workPhone1Values);
        }
        if (workPhone2Index != -1 && workPhone2Index < size && contactDataTokens[workPhone2Index].length() > 0) {
            workPhone2Values.put(Phones.NUMBER, contactDataTokens[workPhone2Index]);
            // Both work phone columns use TYPE_WORK, so a row with both produces two work rows
            // that differ only in number.
            workPhone2Values.put(Phones.TYPE, Phones.TYPE_WORK);
            phoneValues.add(workPhone2Values);
        }
        if (homeFaxIndex != -1 && homeFaxIndex < size && contactDataTokens[homeFaxIndex].length() > 0) {
            homeFaxValues.put(Phones.NUMBER, contactDataTokens[homeFaxIndex]);
            homeFaxValues.put(Phones.TYPE, Phones.TYPE_FAX_HOME);
            phoneValues.add(homeFaxValues);
        }
        if (homePhone1Index != -1 && homePhone1Index < size
                && contactDataTokens[homePhone1Index].length() > 0) {
            homePhone1Values.put(Phones.NUMBER, contactDataTokens[homePhone1Index]);
            homePhone1Values.put(Phones.TYPE, Phones.TYPE_HOME);
            phoneValues.add(homePhone1Values);
        }
        if (homePhone2Index != -1 && homePhone2Index < size
                && contactDataTokens[homePhone2Index].length() > 0) {
            homePhone2Values.put(Phones.NUMBER, contactDataTokens[homePhone2Index]);
            // As with work phones, both home phone columns use TYPE_HOME.
            homePhone2Values.put(Phones.TYPE, Phones.TYPE_HOME);
            phoneValues.add(homePhone2Values);
        }
        if (mobilePhoneIndex != -1 && mobilePhoneIndex < size && contactDataTokens[mobilePhoneIndex].length() > 0) {
            mobilePhoneValues.put(Phones.NUMBER, contactDataTokens[mobilePhoneIndex]);
            mobilePhoneValues.put(Phones.TYPE, Phones.TYPE_MOBILE);
            phoneValues.add(mobilePhoneValues);
        }
        if (otherFaxIndex != -1 && otherFaxIndex < size && contactDataTokens[otherFaxIndex].length() > 0) {
            otherFaxValues.put(Phones.NUMBER, contactDataTokens[otherFaxIndex]);
            // Other fax and other phone both use TYPE_OTHER, so after import the two cannot be
            // told apart by type.
            otherFaxValues.put(Phones.TYPE, Phones.TYPE_OTHER);
            phoneValues.add(otherFaxValues);
        }
        if (otherPhoneIndex != -1 && otherPhoneIndex < size && contactDataTokens[otherPhoneIndex].length() > 0) {
            otherPhoneValues.put(Phones.NUMBER, contactDataTokens[otherPhoneIndex]);
            otherPhoneValues.put(Phones.TYPE, Phones.TYPE_OTHER);
            phoneValues.add(otherPhoneValues);
        }
        if (pagerIndex != -1 && pagerIndex < size && contactDataTokens[pagerIndex].length() > 0) {
            pagerValues.put(Phones.NUMBER, contactDataTokens[pagerIndex]);
            pagerValues.put(Phones.TYPE, Phones.TYPE_PAGER);
            phoneValues.add(pagerValues);
        }
        if (primaryPhoneIndex != -1 && primaryPhoneIndex < size
                && contactDataTokens[primaryPhoneIndex].length() > 0) {
            primaryPhoneValues.put(Phones.NUMBER, contactDataTokens[primaryPhoneIndex]);
            // The primary phone is flagged with ISPRIMARY = 1, and no TYPE is put on this holder,
            // unlike every other phone holder here.
            primaryPhoneValues.put(Phones.ISPRIMARY, 1);
            phoneValues.add(primaryPhoneValues);
        }

        // contact methods
        if (email1Index != -1 && email1Index < size && contactDataTokens[email1Index].length() > 0) {
            // All three email columns become KIND_EMAIL contact methods with TYPE_OTHER. They are
            // added in the order 1, 2, 3 and ahead of any postal rows in contactMethodsValues.
            email1Values.put(ContactMethods.DATA, contactDataTokens[email1Index]);
            email1Values.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
            email1Values.put(ContactMethods.TYPE, ContactMethods.TYPE_OTHER);
            contactMethodsValues.add(email1Values);
        }
        if (email2Index != -1 && email2Index < size && contactDataTokens[email2Index].length() > 0) {
            email2Values.put(ContactMethods.DATA, contactDataTokens[email2Index]);
            email2Values.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
            email2Values.put(ContactMethods.TYPE, ContactMethods.TYPE_OTHER);
            contactMethodsValues.add(email2Values);
        }
        if (email3Index != -1 && email3Index < size && contactDataTokens[email3Index].length() > 0) {
            email3Values.put(ContactMethods.DATA, contactDataTokens[email3Index]);
            email3Values.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
            email3Values.put(ContactMethods.TYPE, ContactMethods.TYPE_OTHER);
            contactMethodsValues.add(email3Values);
        }
        if (workAddressIndex != -1 && workAddressIndex < size
                && contactDataTokens[workAddressIndex].length() > 0) {
            // A filled formatted work address cell is stored unchanged as a work postal method,
            // independent of the part columns below; a row with both yields two work postal
            // entries.
            workFormattedAddressValues.put(ContactMethods.DATA, contactDataTokens[workAddressIndex]);
            workFormattedAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            workFormattedAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_WORK);
            contactMethodsValues.add(workFormattedAddressValues);
        }
        // Each address part counts only when its column exists, lies inside the row and is
        // non-empty, the same test used for the name parts.
        final boolean hasWorkAddress1 = workAddressPart1Index != -1
                && workAddressPart1Index < size
                && contactDataTokens[workAddressPart1Index].length() > 0;
        final boolean hasWorkAddress2 = workAddressPart2Index != -1
                && workAddressPart2Index < size
                && contactDataTokens[workAddressPart2Index].length() > 0;
        final boolean hasWorkAddress3 = workAddressPart3Index != -1
                && workAddressPart3Index < size
                && contactDataTokens[workAddressPart3Index].length() > 0;
        final boolean hasWorkAddress4 = workAddressPart4Index != -1
                && workAddressPart4Index < size
                && contactDataTokens[workAddressPart4Index].length() > 0;
        final boolean hasWorkAddress5 = workAddressPart5Index != -1
                && workAddressPart5Index < size
                && contactDataTokens[workAddressPart5Index].length() > 0;
        final boolean hasWorkAddress6 = workAddressPart6Index != -1
                && workAddressPart6Index < size
                && contactDataTokens[workAddressPart6Index].length() > 0;
        final boolean hasWorkAddress7 = workAddressPart7Index != -1
                && workAddressPart7Index < size
                && contactDataTokens[workAddressPart7Index].length() > 0;
        // Present parts are joined in a fixed order (street, street 2, street 3, city, state,
        // postal code, country) with a newline between them, skipping empty ones. Street "1 Main
        // St", city "Springfield", postal code "12345" and the rest empty give "1 Main
        // St\nSpringfield\n12345".
        if (hasWorkAddress1 || hasWorkAddress2 || hasWorkAddress3 || hasWorkAddress4
                || hasWorkAddress5 || hasWorkAddress6 || hasWorkAddress7) {
            // Cleared because the builder still holds the name from this record or text from an
            // earlier one.
            builder.setLength(0);
            if (hasWorkAddress1) {
                builder.append(contactDataTokens[workAddressPart1Index]);
            }
            if (hasWorkAddress2) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart2Index]);
            }
            if (hasWorkAddress3) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart3Index]);
            }
            if (hasWorkAddress4) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart4Index]);
            }
            if (hasWorkAddress5) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart5Index]);
            }
            if (hasWorkAddress6) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart6Index]);
            }
            if (hasWorkAddress7) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[workAddressPart7Index]);
            }
            // The joined text is the whole postal value; the provider row gets no separate city or
            // country fields from this code.
            workAddressValues.put(ContactMethods.DATA, builder.toString());
            workAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            workAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_WORK);
            contactMethodsValues.add(workAddressValues);
        }
        // Same rule as the formatted work address, stored with TYPE_HOME.
        if (homeAddressIndex != -1 && homeAddressIndex < size
                && contactDataTokens[homeAddressIndex].length() > 0) {
            homeFormattedAddressValues.put(ContactMethods.DATA, contactDataTokens[homeAddressIndex]);
            homeFormattedAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            homeFormattedAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_HOME);
            contactMethodsValues.add(homeFormattedAddressValues);
        }
        final boolean hasHomeAddress1 = homeAddressPart1Index != -1
                && homeAddressPart1Index < size
                && contactDataTokens[homeAddressPart1Index].length() > 0;
        final boolean hasHomeAddress2 = homeAddressPart2Index != -1
                && homeAddressPart2Index < size
                && contactDataTokens[homeAddressPart2Index].length() > 0;
        final boolean hasHomeAddress3 = homeAddressPart3Index != -1
                && homeAddressPart3Index < size
                && contactDataTokens[homeAddressPart3Index].length() > 0;
        final boolean hasHomeAddress4 = homeAddressPart4Index != -1
                && homeAddressPart4Index < size
                && contactDataTokens[homeAddressPart4Index].length() > 0;
        final boolean hasHomeAddress5 = homeAddressPart5Index != -1
                && homeAddressPart5Index < size
                && contactDataTokens[homeAddressPart5Index].length() > 0;
        final boolean hasHomeAddress6 = homeAddressPart6Index != -1
                && homeAddressPart6Index < size
                && contactDataTokens[homeAddressPart6Index].length() > 0;
        final boolean hasHomeAddress7 = homeAddressPart7Index != -1
                && homeAddressPart7Index < size
                && contactDataTokens[homeAddressPart7Index].length() > 0;
        // Same newline join and part order as the work address, stored as a postal method with
        // TYPE_HOME.
        if (hasHomeAddress1 || hasHomeAddress2 || hasHomeAddress3 || hasHomeAddress4
                || hasHomeAddress5 || hasHomeAddress6 || hasHomeAddress7) {
            builder.setLength(0);
            if (hasHomeAddress1) {
                builder.append(contactDataTokens[homeAddressPart1Index]);
            }
            if (hasHomeAddress2) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart2Index]);
            }
            if (hasHomeAddress3) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart3Index]);
            }
            if (hasHomeAddress4) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart4Index]);
            }
            if (hasHomeAddress5) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart5Index]);
            }
            if (hasHomeAddress6) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart6Index]);
            }
            if (hasHomeAddress7) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[homeAddressPart7Index]);
            }
            homeAddressValues.put(ContactMethods.DATA, builder.toString());
            homeAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            homeAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_HOME);
            contactMethodsValues.add(homeAddressValues);
        }
        // Same rule as the other formatted addresses, stored with TYPE_OTHER.
        if (otherAddressIndex != -1 && otherAddressIndex < size
                && contactDataTokens[otherAddressIndex].length() > 0) {
            otherFormattedAddressValues.put(ContactMethods.DATA, contactDataTokens[otherAddressIndex]);
            otherFormattedAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            otherFormattedAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_OTHER);
            contactMethodsValues.add(otherFormattedAddressValues);
        }
        final boolean hasOtherAddress1 = otherAddressPart1Index != -1
                && otherAddressPart1Index < size
                && contactDataTokens[otherAddressPart1Index].length() > 0;
        final boolean hasOtherAddress2 = otherAddressPart2Index != -1
                && otherAddressPart2Index < size
                && contactDataTokens[otherAddressPart2Index].length() > 0;
        final boolean hasOtherAddress3 = otherAddressPart3Index != -1
                && otherAddressPart3Index < size
                && contactDataTokens[otherAddressPart3Index].length() > 0;
        final boolean hasOtherAddress4 = otherAddressPart4Index != -1
                && otherAddressPart4Index < size
                && contactDataTokens[otherAddressPart4Index].length() > 0;
        final boolean hasOtherAddress5 = otherAddressPart5Index != -1
                && otherAddressPart5Index < size
                && contactDataTokens[otherAddressPart5Index].length() > 0;
        final boolean hasOtherAddress6 = otherAddressPart6Index != -1
                && otherAddressPart6Index < size
                && contactDataTokens[otherAddressPart6Index].length() > 0;
        final boolean hasOtherAddress7 = otherAddressPart7Index != -1
                && otherAddressPart7Index < size
                && contactDataTokens[otherAddressPart7Index].length() > 0;
        // Same newline join as the work and home addresses, stored with TYPE_OTHER; unlike those
        // two blocks, this one also writes a verbose log entry each time it runs.
        if (hasOtherAddress1 || hasOtherAddress2 || hasOtherAddress3 || hasOtherAddress4
                || hasOtherAddress5 || hasOtherAddress6 || hasOtherAddress7) {
            Log.v(TAG, "other address");
            builder.setLength(0);
            if (hasOtherAddress1) {
                builder.append(contactDataTokens[otherAddressPart1Index]);
            }
            if (hasOtherAddress2) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart2Index]);
            }
            if (hasOtherAddress3) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart3Index]);
            }
            if (hasOtherAddress4) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart4Index]);
            }
            if (hasOtherAddress5) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart5Index]);
            }
            if (hasOtherAddress6) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart6Index]);
            }
            if (hasOtherAddress7) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(contactDataTokens[otherAddressPart7Index]);
            }
            otherAddressValues.put(ContactMethods.DATA, builder.toString());
            otherAddressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
            otherAddressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_OTHER);
            contactMethodsValues.add(otherAddressValues);
        }

        // organization
        final boolean hasCompany = companyIndex != -1 && companyIndex < size
                && contactDataTokens[companyIndex].length() > 0;
        // Company, department and title each need a present, in-range, non-empty cell, like every
        // other field.
        final boolean hasDepartment = departmentIndex != -1 && departmentIndex < size
                && contactDataTokens[departmentIndex].length() > 0;
        final boolean hasTitle = titleIndex != -1 && titleIndex < size
                && contactDataTokens[titleIndex].length() > 0;
        // Company and department share the COMPANY field: with both, company "Acme" and department
        // "Sales" give "Acme Sales"; with only one, that value is used alone; a title with neither
        // leaves COMPANY unset. The organization row is added only when at least one of the three
        // has text.
        if (hasCompany || hasDepartment || hasTitle) {
            if (hasCompany && hasDepartment) {
                builder.setLength(0);
                builder.append(contactDataTokens[companyIndex]).append(" ").append(
                        contactDataTokens[departmentIndex]);
                organizationValues.put(Organizations.COMPANY, builder.toString());
            } else if (hasCompany) {
                organizationValues.put(Organizations.COMPANY, contactDataTokens[companyIndex]);
            } else if (hasDepartment) {
                organizationValues.put(Organizations.COMPANY, contactDataTokens[departmentIndex]);
            }
            if (hasTitle) {
                organizationValues.put(Organizations.TITLE, contactDataTokens[titleIndex]);
            }
            // Every imported organization is typed TYPE_WORK, whatever columns supplied it.
            organizationValues.put(Organizations.TYPE, Organizations.TYPE_WORK);
            organizationsValues.add(organizationValues);
        }

        // Each list becomes an array only when it has entries; an empty group is passed as null,
        // which saveContactEntry skips instead of calling bulkInsert. The returned Uri is not used
        // here.
        saveContactEntry(
                resolver,
                peopleValues,
                (phoneValues.size() > 0) ? phoneValues.toArray(sEmptyContentValuesArray) : null,
                (contactMethodsValues.size() > 0) ? contactMethodsValues
                        .toArray(sEmptyContentValuesArray) : null,
                (organizationsValues.size() > 0) ? organizationsValues
                        .toArray(sEmptyContentValuesArray) : null);
    }

    /**
     * Inserts the person through People.createPersonInMyContactsGroup, which adds the row and
     * places it in the My Contacts group, then links and inserts the child rows. The person must
     * be inserted first because every child row needs its id. Any child array may be null and is
     * then skipped; personValues may be empty. Returns the new person's Uri.
     */
    static Uri saveContactEntry(
            final ContentResolver resolver, final ContentValues personValues,
            final ContentValues[] phoneValues,
            final ContentValues[] contactMethodsValues,
            final ContentValues[] organizationValues) {
        final Uri person = People.createPersonInMyContactsGroup(resolver, personValues);
        // The last path segment of the new person's Uri is its row id; a Uri ending in 42 gives
        // "42". This string is stored under PERSON_ID in every child row.
        final String lastPathSegment = person.getLastPathSegment();

        // phone
        if (phoneValues != null) {
            // PERSON_ID is put into the caller's own ContentValues objects, so the holders passed
            // in from importRecord carry this id until they are next cleared.
            for (int i = 0; i < phoneValues.length; i++) {
                phoneValues[i].put(Phones.PERSON_ID, lastPathSegment);
            }
            // One bulkInsert call adds all of this person's phone rows, in array order.
            resolver.bulkInsert(Phones.CONTENT_URI, phoneValues);
        }

        // contact methods
        if (contactMethodsValues != null) {
            // Contact methods get the same person id before their bulk insert, which holds emails
            // and postal addresses together.
            for (int i = 0; i < contactMethodsValues.length; i++) {
                contactMethodsValues[i].put(ContactMethods.PERSON_ID, lastPathSegment);
            }
            resolver.bulkInsert(ContactMethods.CONTENT_URI, contactMethodsValues);
        }

        // organization
        if (organizationValues != null) {
            // The organization array holds at most one row when called from importRecord, but the
            // loop works for any length.
            for (int i = 0; i < organizationValues.length; i++) {
                organizationValues[i].put(Organizations.PERSON_ID, lastPathSegment);
            }
            resolver.bulkInsert(Organizations.CONTENT_URI, organizationValues);
        }

        // Callers can use the returned Uri to refer to the new person; the child Uris from
        // bulkInsert are not kept.
        return person;
    }
    
    /**
     * Names the character set in which this importer expects the CSV bytes. ISO-8859-1 maps each
     * byte to exactly one character, so decoding never fails, though text written in another
     * encoding may come out with the wrong characters.
     */
    protected String getCharacterEncoding() {
        return "ISO-8859-1";
    }
}
