/*
 * Turns one ContactEntry into a row of Outlook-style CSV cells for the CSVExporter base class,
 * supplying a charset, the column names and each row through three overrides. cFieldMap fixes the
 * column order, and the static block looks up each column's position once. exportRecord fills a
 * same-sized String array from the record's people, phones, contactMethods and organizations
 * values. Phones and e-mails fill numbered columns in arrival order and drop any surplus, and
 * columns left unset become empty strings.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Outlook CSV exporter implementation
 */
public class OutlookCSVExporter extends CSVExporter {
    private static final String TAG = "OutlookCSVExporter";
    private static final boolean LOCAL_LOGV = false;

    // required fields
    private static final String[] cFieldMap = {
            OutlookCSVConstants.cFirstNameString, OutlookCSVConstants.cCompanyString, OutlookCSVConstants.cTitleString,
            OutlookCSVConstants.cWorkAddressPart1String, OutlookCSVConstants.cHomeAddressPart1String,
            OutlookCSVConstants.cOtherAddressPart1String, OutlookCSVConstants.cWorkFaxString,
            OutlookCSVConstants.cWorkPhone1String, OutlookCSVConstants.cWorkPhone2String,
            OutlookCSVConstants.cHomeFaxString, OutlookCSVConstants.cHomePhone1String,
            OutlookCSVConstants.cHomePhone2String, OutlookCSVConstants.cMobilePhoneString,
            OutlookCSVConstants.cOtherPhoneString, OutlookCSVConstants.cPagerString,
            OutlookCSVConstants.cEmail1String, OutlookCSVConstants.cEmail2String,
            OutlookCSVConstants.cEmail3String, OutlookCSVConstants.cNotesString
    };

    /**
     * Column count of every exported row, 19 for the list above; exportRecord sizes its array with
     * it.
     */
    private static final int cFieldCount;

    /**
     * Positions are computed from cFieldMap in the static block rather than hard-coded, so
     * reordering the list keeps them right; a constant removed from the list would give -1, and
     * writing that column would throw ArrayIndexOutOfBoundsException.
     */
    private static final int cFirstNameIndex;
    private static final int cNotesIndex;

    private static final int cWorkFaxIndex;
    private static final int cWorkPhone1Index;
    private static final int cWorkPhone2Index;
    private static final int cHomeFaxIndex;
    private static final int cHomePhone1Index;
    private static final int cHomePhone2Index;
    private static final int cMobilePhoneIndex;
    private static final int cOtherPhoneIndex;
    private static final int cPagerIndex;

    private static final int cEmail1Index;
    private static final int cEmail2Index;
    private static final int cEmail3Index;
    private static final int cWorkAddressPart1Index;
    private static final int cHomeAddressPart1Index;
    private static final int cOtherAddressPart1Index;

    private static final int cCompanyIndex;
    private static final int cTitleIndex;
    
    static {
        // Runs once at class load, after cFieldMap is set, because static initializers run in
        // textual order.
        cFieldCount = cFieldMap.length;

        List<String> fields = Arrays.asList(cFieldMap);
        cFirstNameIndex = fields.indexOf(OutlookCSVConstants.cFirstNameString);
        cNotesIndex = fields.indexOf(OutlookCSVConstants.cNotesString);
        cWorkFaxIndex = fields.indexOf(OutlookCSVConstants.cWorkFaxString);
        cWorkPhone1Index = fields.indexOf(OutlookCSVConstants.cWorkPhone1String);
        cWorkPhone2Index = fields.indexOf(OutlookCSVConstants.cWorkPhone2String);
        cHomeFaxIndex = fields.indexOf(OutlookCSVConstants.cHomeFaxString);
        cHomePhone1Index = fields.indexOf(OutlookCSVConstants.cHomePhone1String);
        cHomePhone2Index = fields.indexOf(OutlookCSVConstants.cHomePhone2String);
        cMobilePhoneIndex = fields.indexOf(OutlookCSVConstants.cMobilePhoneString);
        cOtherPhoneIndex = fields.indexOf(OutlookCSVConstants.cOtherPhoneString);
        cPagerIndex = fields.indexOf(OutlookCSVConstants.cPagerString);

        cEmail1Index = fields.indexOf(OutlookCSVConstants.cEmail1String);
        cEmail2Index = fields.indexOf(OutlookCSVConstants.cEmail2String);
        cEmail3Index = fields.indexOf(OutlookCSVConstants.cEmail3String);

        cWorkAddressPart1Index = fields.indexOf(OutlookCSVConstants.cWorkAddressPart1String);
        cHomeAddressPart1Index = fields.indexOf(OutlookCSVConstants.cHomeAddressPart1String);
        cOtherAddressPart1Index = fields.indexOf(OutlookCSVConstants.cOtherAddressPart1String);

        cCompanyIndex = fields.indexOf(OutlookCSVConstants.cCompanyString);
        cTitleIndex = fields.indexOf(OutlookCSVConstants.cTitleString);
    }
    

    @Override
    protected String getCharacterEncoding() {
        // Single-byte Latin-1 charset for the exported text.
        return "ISO-8859-1";
    }
    
    @Override
    protected String[] getFieldMap() {
        // Returns the shared array itself, so changing its contents changes the column names for
        // every export.
        return cFieldMap;
    }

    @Override
    protected String[] exportRecord(ContactEntry record) {
        int workPhoneCount;
        int homePhoneCount;
        // Every slot starts as null; only matching data fills a slot, and the final loop turns the
        // rest into empty strings, so the row always has cFieldCount non-null cells.
        String[] out = new String[cFieldCount];

        ContentValues people = record.people;

        if (people != null) {
            // The whole stored name goes into the First Name column; Middle Name and Last Name are
            // not among the columns.
            out[cFirstNameIndex] = people.getAsString("name");
            out[cNotesIndex] = people.getAsString("notes");
        }

        {
            ArrayList<ContentValues> phones = record.phones;

            if (phones != null) {
                // The counters let home and work numbers fill two columns each in arrival order;
                // for home A, work B, home C, home D the row gets Home Phone A, Home Phone2 C and
                // Business Phone B, and D is dropped.
                workPhoneCount = 0;
                homePhoneCount = 0;

                for (ContentValues phone : phones) {
                    String number = phone.getAsString("number");
                    Integer typeValue = phone.getAsInteger("type");

                    // A missing type sends the number to Other Phone, while a missing number
                    // writes null there and the final loop blanks it. Single-slot columns such as
                    // Mobile, the faxes, Pager and Other keep the last number seen.
                    if ((number == null) || (typeValue == null)) {
                        // unknown number or type
                        out[cOtherPhoneIndex] = number;
                    } else {
                        // typeValue is unboxed here, which is why the null check above must come
                        // first; codes other than 1 to 6 go to Other Phone.
                        switch (typeValue) {
                            case 1: // home
                                if (homePhoneCount == 0) {
                                    out[cHomePhone1Index] = number;
                                } else if (homePhoneCount == 1) {
                                    out[cHomePhone2Index] = number;
                                } else {
                                    //does not support third occurrence
                                }

                                homePhoneCount++;
                                break;

                            case 2: // mobile
                                out[cMobilePhoneIndex] = number;
                                break;
                            
                            case 3: // work
                                if (workPhoneCount == 0) {
                                    out[cWorkPhone1Index] = number;
                                } else if (workPhoneCount == 1) {
                                    out[cWorkPhone2Index] = number;
                                } else {
                                    //does not support third occurrence
                                }

                                workPhoneCount++;
                                break;

                            case 4: // work fax
                                out[cWorkFaxIndex] = number;
                                break;

                            case 5: // home fax
                                out[cHomeFaxIndex] = number;
                                break;

                            case 6: // pager
                                out[cPagerIndex] = number;
                                break;

                            default:
                                out[cOtherPhoneIndex] = number;
                                break;
                        }
                    }
                }
            }
        }

        {
            ArrayList<ContentValues> contactMethods = record.contactMethods;

            if (contactMethods != null) {
                // Entries missing data or kind are skipped; kind 1 fills the three e-mail columns
                // in order, and kinds other than 1 and 2 are ignored.
                int emailCount = 0;

                for (ContentValues contactMethod : contactMethods) {
                    String value = contactMethod.getAsString("data");
                    Integer kindValue = contactMethod.getAsInteger("kind");

                    if ((value == null) || (kindValue == null)) {
                        // do nothing in this case
                    } else {
                        if (kindValue == 1) {
                            // e-mail
                            if (emailCount == 0) {
                                out[cEmail1Index] = value;
                            } else if (emailCount == 1) {
                                out[cEmail2Index] = value;
                            } else if (emailCount == 2) {
                                out[cEmail3Index] = value;
                            } else {
                                //does not support fourth e-mail occurrence
                            }
    
                            emailCount++;
                        } else if (kindValue == 2) {
                            //contact address
                            Integer typeValue = contactMethod.getAsInteger("type");
        
                            // The full address string goes into the Street column of its type, and
                            // a later address of the same type overwrites an earlier one; the
                            // field map has no city, state or postal code columns.
                            if (typeValue != null) {
                                switch (typeValue) {
                                    case 1: // home
                                    out[cHomeAddressPart1Index] = value;
                                    break;
        
                                    case 2: // work
                                    out[cWorkAddressPart1Index] = value;
                                    break;
        
                                    default:
                                    out[cOtherAddressPart1Index] = value;
                                    break;
                                }
                            } else {
                                // unexpected missing "type" value, default to "other"
                                out[cOtherAddressPart1Index] = value;
                            }
                        }
                    }
                }
            }
        }

        {
            ArrayList<ContentValues> organizationsArray = record.organizations;

            if (organizationsArray != null) {
                // only the last organization is kept
                for (ContentValues organization : organizationsArray) {
                    // A missing company or title writes null here, which blanks any value taken
                    // from an earlier organization.
                    out[cCompanyIndex] = organization.getAsString("company");
                    out[cTitleIndex] = organization.getAsString("title");
                }
            }
        }

        for (int i = 0; i < cFieldCount; i++) {
            if (out[i] == null) {
                out[i] = "";
            }
        }
        
        return out;
    }
}
