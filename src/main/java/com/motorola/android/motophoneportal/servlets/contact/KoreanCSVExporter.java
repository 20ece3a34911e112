package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentValues;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Implements a concrete CSVExporter for Korean phones. Export is to
 * MS949 (Korean)
 */
public class KoreanCSVExporter extends CSVExporter {
    /**
     * Log tag used only by the LOCAL_LOGV-guarded calls below.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "KoreanCSVExporter";
    
    /**
     * A compile-time false, so the guarded Log.v calls never run and names, notes and numbers are
     * not logged.
     */
    private static final boolean LOCAL_LOGV = false;
    
    /**
     * Column order of the header and of every exported row. The index constants below are looked
     * up from this array, so reordering it moves columns without other edits. The primary-number
     * cell holds an offset from cPrimaryNumber's position, so moving phone columns changes the
     * numbers written there.
     */
    private static final String[] cFieldMap = new String[] {
        KoreanCSVConstants.cIndex,
        KoreanCSVConstants.cName,
        KoreanCSVConstants.cCategoryName,
        KoreanCSVConstants.cPrimaryNumber,
        KoreanCSVConstants.cMobileNumber,
        KoreanCSVConstants.cHomeNumber,
        KoreanCSVConstants.cOfficeNumber,
        KoreanCSVConstants.cSurplusNumber,
        KoreanCSVConstants.cFaxNumber,
        KoreanCSVConstants.cEmailAddress,
        KoreanCSVConstants.cMemo,
        KoreanCSVConstants.cBirthday,
        KoreanCSVConstants.cBirthdayType,
        KoreanCSVConstants.cBirthdayContent,
        KoreanCSVConstants.cWebsite
    };
            
    /**
     * 15 columns; every exported row has exactly this many cells.
     */
    private static final int cFieldCount = cFieldMap.length;
    
    private static final int cIndexIndex;
    private static final int cNameIndex;
    private static final int cPrimaryNumberIndex;
    private static final int cMobileNumberIndex;
    private static final int cHomeNumberIndex;
    private static final int cOfficeNumberIndex;
    private static final int cSurplusNumberIndex;
    private static final int cFaxNumberIndex;
    private static final int cEmailAddressIndex;
    private static final int cMemoIndex;

    static {
        // indexOf uses equals, so each constant must appear in cFieldMap exactly once. A constant
        // missing from the array would give -1 and an ArrayIndexOutOfBoundsException in
        // exportRecord.
        List<String> fieldList = Arrays.asList(cFieldMap);
        
        cIndexIndex          = fieldList.indexOf(KoreanCSVConstants.cIndex);
        cNameIndex           = fieldList.indexOf(KoreanCSVConstants.cName);
        cPrimaryNumberIndex  = fieldList.indexOf(KoreanCSVConstants.cPrimaryNumber);
        cMobileNumberIndex   = fieldList.indexOf(KoreanCSVConstants.cMobileNumber);
        cHomeNumberIndex     = fieldList.indexOf(KoreanCSVConstants.cHomeNumber);
        cOfficeNumberIndex   = fieldList.indexOf(KoreanCSVConstants.cOfficeNumber);
        cSurplusNumberIndex  = fieldList.indexOf(KoreanCSVConstants.cSurplusNumber);
        cFaxNumberIndex      = fieldList.indexOf(KoreanCSVConstants.cFaxNumber);
        cEmailAddressIndex   = fieldList.indexOf(KoreanCSVConstants.cEmailAddress);
        cMemoIndex           = fieldList.indexOf(KoreanCSVConstants.cMemo);
    }

    /**
     * Per-instance counter. The first exported record gets "0", and an exporter reused for another
     * export continues from where it stopped.
     */
    private int mIndex = 0;

    @Override
    protected String getCharacterEncoding() {
        // Same encoding as KoreanCSVImporter, so Hangul headers written here read back as the same
        // strings and match the header sets.
        return "MS949"; //$NON-NLS-1$
    }

    @Override
    protected String[] getFieldMap() {
        return cFieldMap;
    }

    @Override
    protected String[] exportRecord(ContactEntry entry) {
        String values[] = new String[cFieldCount];

        /*
         * The index is the save file number. This is a sequential counter.
         */
        values[cIndexIndex] = String.valueOf(mIndex++);

        if (entry.people != null) {
                String name = entry.people.getAsString(People.NAME);
            if (LOCAL_LOGV) {
                Log.v(TAG, "exportRecord() using name: " + name); //$NON-NLS-1$
            }
                String notes = entry.people.getAsString(People.NOTES);
            if (LOCAL_LOGV) {
                Log.v(TAG, "exportRecord() using notes: " + notes); //$NON-NLS-1$
            }

            values[cNameIndex] = name;
            values[cMemoIndex] = notes;
        }

        if (entry.phones != null) {
            for (ContentValues number : entry.phones) {
                String num = number.getAsString(Contacts.PhonesColumns.NUMBER);
                Integer type = number.getAsInteger(Contacts.PhonesColumns.TYPE);
                if (num != null && type != null) {
                    switch (type.intValue()) {
                        case Contacts.PhonesColumns.TYPE_HOME:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to home: " + num); //$NON-NLS-1$
                            if (values[cHomeNumberIndex] == null) {
                                /*
                                 * Save the home number, and set it as
                                 * the primary, if there is no primary.
                                 */
                                values[cHomeNumberIndex] = num;

                                if (values[cPrimaryNumberIndex] == null) {
                                    // Home is column 5 and primary is column 3, so this writes
                                    // "2", the offset that KoreanCSVImporter reads.
                                    values[cPrimaryNumberIndex] = String.valueOf(cHomeNumberIndex -
                                            cPrimaryNumberIndex);
                                }
                            }
                            break;

                        case Contacts.PhonesColumns.TYPE_MOBILE:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to mobile: " + num); //$NON-NLS-1$
                            if (values[cMobileNumberIndex] == null) {
                                /*
                                 * Save the mobile number, and set it as
                                 * the primary, even if there was a previous
                                 * primary phone number chosen.
                                 */
                                values[cMobileNumberIndex] = num;
                                // Mobile is column 4, so this writes "1". The first mobile number
                                // replaces any earlier home, work, fax or surplus choice; later
                                // mobile numbers are dropped.
                                values[cPrimaryNumberIndex] = String.valueOf(cMobileNumberIndex -
                                        cPrimaryNumberIndex);
                            }
                            break;

                        case Contacts.PhonesColumns.TYPE_WORK:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to work: " + num); //$NON-NLS-1$
                            if (values[cOfficeNumberIndex] == null) {
                                /*
                                 * Save the office number, and set it as
                                 * the primary, if there is no primary.
                                 */
                                values[cOfficeNumberIndex] = num;

                                if (values[cPrimaryNumberIndex] == null) {
                                    // Office is column 6, so this writes "3".
                                    values[cPrimaryNumberIndex] = String.valueOf(cOfficeNumberIndex -
                                            cPrimaryNumberIndex);
                                }
                            }
                            break;

                        // Home and work fax share one column. Whichever comes first in
                        // entry.phones is kept and the other is dropped.
                        case Contacts.PhonesColumns.TYPE_FAX_HOME:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to fax home: " + num); //$NON-NLS-1$
                            if (values[cFaxNumberIndex] == null) {
                                /*
                                 * Save the fax number, and set it as
                                 * the primary, if there is no primary.
                                 */
                                values[cFaxNumberIndex] = num;

                                if (values[cPrimaryNumberIndex] == null) {
                                    // Fax is column 8, so this writes "5".
                                    values[cPrimaryNumberIndex] = String.valueOf(cFaxNumberIndex -
                                            cPrimaryNumberIndex);
                                }
                            }
                            break;

                        case Contacts.PhonesColumns.TYPE_FAX_WORK:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to fax work: " + num); //$NON-NLS-1$
                            if (values[cFaxNumberIndex] == null) {
                                /*
                                 * Save the fax number, and set it as
                                 * the primary, if there is no primary.
                                 */
                                values[cFaxNumberIndex] = num;

                                if (values[cPrimaryNumberIndex] == null) {
                                    values[cPrimaryNumberIndex] = String.valueOf(cFaxNumberIndex -
                                            cPrimaryNumberIndex);
                                }
                            }
                            break;

                        // Every other phone type shares the surplus column, and only the first is
                        // kept.
                        default:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to surplus: " + num); //$NON-NLS-1$
                            if (values[cSurplusNumberIndex] == null) {
                                /*
                                 * Save the surplus number, and set it as
                                 * the primary, if there is no primary.
                                 */
                                values[cSurplusNumberIndex] = num;

                                if (values[cPrimaryNumberIndex] == null) {
                                    // Surplus is column 7, so this writes "4".
                                    values[cPrimaryNumberIndex] = String.valueOf(cSurplusNumberIndex -
                                            cPrimaryNumberIndex);
                                }
                            }
                            break;
                    }
                }
                else {
                    // A number without a type, or a null number, lands here. A null number leaves
                    // the surplus cell null, so a later entry can still fill it.
                    if (LOCAL_LOGV) Log.v(TAG, "exportRecord() to surplus: " + num); //$NON-NLS-1$
                    if (values[cSurplusNumberIndex] == null) {
                        /*
                         * Save the surplus number, and set it as
                         * the primary, if there is no primary.
                         */
                        values[cSurplusNumberIndex] = num;

                        if (num != null && values[cPrimaryNumberIndex] == null) {
                            values[cPrimaryNumberIndex] = String.valueOf(cSurplusNumberIndex -
                                    cPrimaryNumberIndex);
                        }
                    }
                } // if
            } // for
        } // if

        if (entry.contactMethods != null) {
            // The label lets the email case leave the whole loop. A plain break would only leave
            // the switch, and a later email would overwrite the first.
            methods:
            for (ContentValues method : entry.contactMethods) {
                String email = method.getAsString(Contacts.ContactMethodsColumns.DATA);
                Integer kind = method.getAsInteger(Contacts.ContactMethodsColumns.KIND);

                if (email != null && kind != null) {
                    switch (kind.intValue()) {
                        case Contacts.KIND_EMAIL:
                            values[cEmailAddressIndex] = email;
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() setting an email address"); //$NON-NLS-1$
                            // Only the first email address is exported
                            break methods;

                        // Other contact-method kinds have no column in this layout and are
                        // skipped.
                        default:
                            if (LOCAL_LOGV) Log.v(TAG, "exportRecord() ignoring an address kind: " + //$NON-NLS-1$
                                    kind);
                            break;
                    }
                } // if
            } // for
        }

        /*
         * Now that all values have been assigned or not, ensure that
         * all array elements are not null.
         */
        for (int i = 0; i < cFieldCount; ++i) {
            // Category, birthday and website are never assigned above, so those columns are always
            // exported as empty cells.
            if (values[i] == null) {
                values[i] = ""; //$NON-NLS-1$
            }
        }

        return values;
    }

}
