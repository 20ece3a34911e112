/*
 * Turns rows of a Korean-layout contact CSV into Android contact entries and saves them.
 * isFieldMapValid accepts a header row only when it holds a name column and a primary-number
 * column. setFieldMap finds each supported column by comparing header cells with the spelling sets
 * in KoreanCSVConstants, and stores the positions in the index fields. importRecord then reads
 * each data row at those positions into reused ContentValues objects and saves one ContactEntry
 * per row. importRecord relies on setFieldMap having run for the same header row; with every index
 * at -1, it saves an entry with no name, phone or email.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Contacts;
import android.provider.Contacts.People;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements a concrete CSVImporter for Korean phones.
 * The character encoding should be MS949 (Korean)
 */
public class KoreanCSVImporter extends CSVImporter {

    /*
     * When creating the content values, there are separate
     * containers created so that a new entry does not need to
     * create new objects.
     */
    private ContentValues mPeopleValues = new ContentValues();
    /**
     * Each phone type has its own container, so one record yields at most one mobile, home, work,
     * fax and other number plus one email.
     */
    private ContentValues mMobileNumberValues = new ContentValues();
    private ContentValues mHomeNumberValues = new ContentValues();
    private ContentValues mWorkNumberValues = new ContentValues();
    private ContentValues mFaxNumberValues = new ContentValues();
    private ContentValues mOtherNumberValues = new ContentValues();
    private ContentValues mEmailValues = new ContentValues();
    /**
     * These two lists are what importRecord hands to ContactEntry. They hold references to the
     * containers above and are emptied at the start of every record.
     */
    private ArrayList<ContentValues> mPhoneValues = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> mContactMethodsValues = new ArrayList<ContentValues>();

    /*
     * Indices are defaulted to not found
     */
    private int nameIndex          = -1;
    /**
     * Each index is overwritten only when setFieldMap finds a match, so an index set by an earlier
     * call stays if a later header row lacks that column.
     */
    private int primaryNumberIndex = -1;
    private int mobileNumberIndex  = -1;
    private int homeNumberIndex    = -1;
    private int workNumberIndex    = -1;
    private int faxNumberIndex     = -1;
    private int otherNumberIndex   = -1;
    private int emailIndex         = -1;
    private int memoIndex          = -1;

    @Override
    protected boolean isFieldMapValid(String fieldMap[]) {
        // The base class check must pass first; only then are the Korean name and primary-number
        // headers required, and if either is missing the method returns false.
        if (super.isFieldMapValid(fieldMap)) {
            List<String> fieldList = Arrays.asList(fieldMap);
            
            /*
             * Both a name and a primary number field must exist.
             */
            boolean hasName = false;
            // Stops at the first accepted spelling found anywhere in the header. The mobile, home,
            // work, fax, other, email and memo columns are optional and are not checked here.
            for (String name : KoreanCSVConstants.cNameSet) {
                if (fieldList.indexOf(name) != -1) {
                    hasName = true;
                    break;
                }
            }

            boolean hasPrimaryNumber = false;
            for (String number : KoreanCSVConstants.cPrimaryNumberSet) {
                if (fieldList.indexOf(number) != -1) {
                    hasPrimaryNumber = true;
                    break;
                }
            }
            
            return (hasName && hasPrimaryNumber);
        } else {
            return false;
        }
    }

    @Override
    protected void setFieldMap(String fieldMap[]) {
        // indexOf returns the first column whose text equals the spelling, so a header that
        // appears twice maps to its leftmost column.
        List<String> fieldList = Arrays.asList(fieldMap);

        // Each loop keeps the first set entry found in the row. HashSet iteration order is not
        // insertion order, so if a row holds two accepted spellings of one field, the column
        // chosen depends on that order.
        for (String name : KoreanCSVConstants.cNameSet) {
            int index = fieldList.indexOf(name);
            if (index != -1) {
                nameIndex = index;
                break;
            }
        }

        for (String primaryNumber : KoreanCSVConstants.cPrimaryNumberSet) {
            int index = fieldList.indexOf(primaryNumber);
            if (index != -1) {
                primaryNumberIndex = index;
                break;
            }
        }

        for (String mobileNumber : KoreanCSVConstants.cMobileNumberSet) {
            int index = fieldList.indexOf(mobileNumber);
            if (index != -1) {
                mobileNumberIndex = index;
                break;
            }
        }

        for (String homeNumber : KoreanCSVConstants.cHomeNumberSet) {
            int index = fieldList.indexOf(homeNumber);
            if (index != -1) {
                homeNumberIndex = index;
                break;
            }
        }

        // The work column is located through the office set, and the other column through the
        // surplus set.
        for (String workNumber : KoreanCSVConstants.cOfficeNumberSet) {
            int index = fieldList.indexOf(workNumber);
            if (index != -1) {
                workNumberIndex = index;
                break;
            }
        }

        for (String faxNumber : KoreanCSVConstants.cFaxNumberSet) {
            int index = fieldList.indexOf(faxNumber);
            if (index != -1) {
                faxNumberIndex = index;
                break;
            }
        }

        for (String otherNumber : KoreanCSVConstants.cSurplusNumberSet) {
            int index = fieldList.indexOf(otherNumber);
            if (index != -1) {
                otherNumberIndex = index;
                break;
            }
        }

        for (String emailAddress : KoreanCSVConstants.cEmailAddressSet) {
            int index = fieldList.indexOf(emailAddress);
            if (index != -1) {
                emailIndex = index;
                break;
            }
        }

        for (String memo : KoreanCSVConstants.cMemoSet) {
            int index = fieldList.indexOf(memo);
            if (index != -1) {
                memoIndex = index;
                break;
            }
        }
    }

    @Override
    protected void importRecord (ContentResolver contentResolver, String[] values)
    {
        // A null row, or a row of zero or one field, is ignored and nothing is saved for it.
        if (null != values) {
            int length = values.length;
            if (length > 1) {
                /*
                 * Re-initialize content values to the empty state.
                 */
                ContentValues peopleValues = mPeopleValues;
                ContentValues mobileNumberValues = mMobileNumberValues;
                ContentValues homeNumberValues = mHomeNumberValues;
                ContentValues workNumberValues = mWorkNumberValues;
                ContentValues faxNumberValues = mFaxNumberValues;
                ContentValues otherNumberValues = mOtherNumberValues;
                ContentValues emailValues = mEmailValues;

                // The containers are reused across calls and may still hold the previous record's
                // number, type or ISPRIMARY flag. Clearing them first keeps those values from
                // leaking into this record.
                peopleValues.clear();
                mobileNumberValues.clear();
                homeNumberValues.clear();
                workNumberValues.clear();
                faxNumberValues.clear();
                otherNumberValues.clear();
                emailValues.clear();

                ArrayList<ContentValues> phoneValues = mPhoneValues;
                ArrayList<ContentValues> contactMethodsValues = mContactMethodsValues;

                // These are the same list objects as the local aliases above, so clearing through
                // the fields empties both.
                mPhoneValues.clear();
                mContactMethodsValues.clear();

                /*
                 * The value in the correct index needs to
                 * match the primary to know whether to set
                 * the isprimary flag for that number.
                 * 
                 * For Korean CSV format, the primary is expressed
                 * as relative offset from the primary tag, not
                 * the complete index.
                 */                
                int primary = -1;
                // The primary cell holds an offset from its own column. For example, a cell
                // reading "1" has its quotes removed and parses to 1. An empty or non-integer cell
                // leaves primary at -1.
                if (primaryNumberIndex > -1 && primaryNumberIndex < length) {
                    String value = values[primaryNumberIndex];
                    // A non-null String must be present at each index read from the row, because
                    // length() is called on it directly.
                    if (value.length() > 0 ) {
                        try {
                            primary = Integer.valueOf(removeEnclosingQuotes(value));
                        }
                        catch (NumberFormatException e) {
                            // invalid number
                        }
                    }
                }

                // The name and the memo go into the people values without their quotes, and only
                // when the cell is non-empty.
                if (nameIndex > -1 && nameIndex < length) {
                    String value = values[nameIndex];
                    if (value.length() > 0 ) {
                        peopleValues.put(People.NAME, removeEnclosingQuotes(value));
                    }
                }

                if (memoIndex > -1 && memoIndex < length) {
                    String value = values[memoIndex];
                    if (value.length() > 0 ) {
                        peopleValues.put(People.NOTES, removeEnclosingQuotes(value));
                    }
                }

                if (mobileNumberIndex > -1 && mobileNumberIndex < length) {
                    String value = values[mobileNumberIndex];
                    if (value.length() > 0 ) {
                        mobileNumberValues.put(Contacts.PhonesColumns.NUMBER, removeEnclosingQuotes(value));
                        mobileNumberValues.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
                        // Worked example using the exporter layout: primary is column 3 and mobile
                        // is column 4, so 4 - 3 = 1. The exporter writes "1" whenever a mobile
                        // number exists, which gives this row ISPRIMARY 1.
                        if (primary == mobileNumberIndex - primaryNumberIndex) {
                            mobileNumberValues.put(Contacts.PhonesColumns.ISPRIMARY, 1);
                        }
                        phoneValues.add(mobileNumberValues);
                        
                    }
                }

                if (homeNumberIndex > -1 && homeNumberIndex < length) {
                    String value = values[homeNumberIndex];
                    if (value.length() > 0 ) {
                        homeNumberValues.put(Contacts.PhonesColumns.NUMBER, removeEnclosingQuotes(value));
                        homeNumberValues.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_HOME);
                        // With home at column 5, this matches an offset of 2, the value the
                        // exporter writes when a home number is chosen as primary.
                        if (primary == homeNumberIndex - primaryNumberIndex) {
                            homeNumberValues.put(Contacts.PhonesColumns.ISPRIMARY, 1);
                        }
                        phoneValues.add(homeNumberValues);
                        
                    }
                }

                if (workNumberIndex > -1 && workNumberIndex < length) {
                    String value = values[workNumberIndex];
                    if (value.length() > 0 ) {
                        workNumberValues.put(Contacts.PhonesColumns.NUMBER, removeEnclosingQuotes(value));
                        workNumberValues.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_WORK);
                        // With work at column 6, this matches an offset of 3.
                        if (primary == workNumberIndex - primaryNumberIndex) {
                            workNumberValues.put(Contacts.PhonesColumns.ISPRIMARY, 1);
                        }
                        phoneValues.add(workNumberValues);
                        
                    }
                }

                if (faxNumberIndex > -1 && faxNumberIndex < length) {
                    String value = values[faxNumberIndex];
                        if (value.length() > 0 ) {
                            faxNumberValues.put(Contacts.PhonesColumns.NUMBER, removeEnclosingQuotes(value));
                            // The single fax column is always stored as TYPE_FAX_HOME. A number
                            // the exporter took from a work fax therefore comes back with the home
                            // fax type.
                            faxNumberValues.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_FAX_HOME);
                            if (primary == faxNumberIndex - primaryNumberIndex) {
                                faxNumberValues.put(Contacts.PhonesColumns.ISPRIMARY, 1);
                            }
                            phoneValues.add(faxNumberValues);
                            
                        }
                    }

                if (otherNumberIndex > -1 && otherNumberIndex < length) {
                    String value = values[otherNumberIndex];
                    if (value.length() > 0 ) {
                        otherNumberValues.put(Contacts.PhonesColumns.NUMBER, removeEnclosingQuotes(value));
                        otherNumberValues.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_OTHER);
                        // With the other column at 7, this matches an offset of 4.
                        if (primary == otherNumberIndex - primaryNumberIndex) {                        
                            otherNumberValues.put(Contacts.PhonesColumns.ISPRIMARY, 1);
                        }
                        phoneValues.add(otherNumberValues);
                        
                    }
                }

                if (emailIndex > -1 && emailIndex < length) {
                    String value = values[emailIndex];
                    if (value.length() > 0 ) {
                        // The single email column becomes one contact method of KIND_EMAIL with
                        // the TYPE_OTHER type.
                        emailValues.put(Contacts.ContactMethodsColumns.DATA, removeEnclosingQuotes(value));
                        emailValues.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
                        emailValues.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_OTHER);
                        contactMethodsValues.add(emailValues);
                        
                    }
                }

                // Empty lists are passed as null, while the people values are passed even when
                // empty. The objects passed are the fields' instances, which the next call to
                // importRecord clears.
                ContactEntry contactEntry = new ContactEntry(peopleValues,
                        (phoneValues.size() > 0) ? phoneValues : null,
                        (contactMethodsValues.size() > 0) ? contactMethodsValues : null,
                        (ArrayList<ContentValues>) null,
                        (byte[]) null);

                // Saving inside this call keeps the entry's data in place before the shared
                // containers are cleared for the next row.
                contactEntry.saveContactEntry(contentResolver);
            } // if
        } // if
    } // importRecord()

    @Override
    protected String getCharacterEncoding() {
        return "MS949"; //$NON-NLS-1$
    }

    /**
     * Strips one pair of double quotes, and only when the string is longer than two characters and
     * both starts and ends with a quote. For example, "010" with its quotes becomes 010, while a
     * bare pair of quotes (length 2) is returned unchanged. Null is returned as null, and any
     * inner quotes are left as they are.
     */
    private String removeEnclosingQuotes(String value) {
        String retValue = value;
        if (value != null) {
            int senslessLen = value.length();
            if (senslessLen > 2
                    && value.charAt(0) == '"'
                    && value.charAt(senslessLen - 1) == '"'
            ) {
                retValue = value.substring(1, senslessLen - 1);
            }
        }
        return retValue;
    }
}
