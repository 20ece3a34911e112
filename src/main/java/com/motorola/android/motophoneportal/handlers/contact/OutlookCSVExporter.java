/*
 * Turns one ContactRecord into a row of Outlook-style CSV cells for the CSVExporter base class.
 * The static field map fixes the header names and their column order, and a static block looks up
 * each column's position by name once. getFieldMap and getCharacterEncoding give the base class
 * the header row and the ISO-8859-1 encoding. exportRecord places values at those positions, fills
 * each slot first-come, and turns any slot still empty into an empty string.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import java.util.Arrays;
import java.util.List;

class OutlookCSVExporter extends CSVExporter {
    /**
     * Column order of the output, 19 columns in total; the inline numbers mark where each group
     * starts (Business Fax is column 6, E-mail Address is column 15). Columns may be reordered
     * freely because the indices are found by name. A header renamed here but not in the static
     * block gives an index of -1, and exportRecord then fails with ArrayIndexOutOfBoundsException.
     */
    private static final String[] cFieldMap =
    {
            // 0
            "First Name",
            "Company",
            "Job Title",
            "Business Street",
            "Home Street",
            "Other Street",
            // 6
            "Business Fax",
            "Business Phone",
            "Business Phone2",
            "Home Fax",
            "Home Phone",
            "Home Phone2",
            "Mobile Phone",
            "Other Phone",
            "Pager",
            // 15
            "E-mail Address",
            "E-mail 2 Address",
            "E-mail 3 Address",
            "Notes",
    };

    /**
     * Equals 19 and sizes every exported row.
     */
    private static final int cFieldCount = cFieldMap.length;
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
        // indexOf returns -1 for a name not in the map, so each string here must match an entry
        // exactly.
        List<String> list = Arrays.asList(cFieldMap);
        cFirstNameIndex         = list.indexOf("First Name");
        cNotesIndex             = list.indexOf("Notes");
        cWorkFaxIndex           = list.indexOf("Business Fax");
        cWorkPhone1Index        = list.indexOf("Business Phone");
        cWorkPhone2Index        = list.indexOf("Business Phone2");
        cHomeFaxIndex           = list.indexOf("Home Fax");
        cHomePhone1Index        = list.indexOf("Home Phone");
        cHomePhone2Index        = list.indexOf("Home Phone2");
        cMobilePhoneIndex       = list.indexOf("Mobile Phone");
        cOtherPhoneIndex        = list.indexOf("Other Phone");
        cPagerIndex             = list.indexOf("Pager");
        cEmail1Index            = list.indexOf("E-mail Address");
        cEmail2Index            = list.indexOf("E-mail 2 Address");
        cEmail3Index            = list.indexOf("E-mail 3 Address");
        cWorkAddressPart1Index  = list.indexOf("Business Street");
        cHomeAddressPart1Index  = list.indexOf("Home Street");
        cOtherAddressPart1Index = list.indexOf("Other Street");
        cCompanyIndex           = list.indexOf("Company");
        cTitleIndex             = list.indexOf("Job Title");
    }

    public OutlookCSVExporter() {
    }

    @Override
    protected String getCharacterEncoding() {
        // Characters outside Latin-1, such as CJK names, cannot be written as-is in this encoding.
        return "ISO-8859-1";
    }

    @Override
    protected String[] getFieldMap() {
        return cFieldMap;
    }

    @Override
    protected String[] exportRecord(ContactRecord rec) {
        // Every slot starts null, and null means "still free" for the first-come checks below.
        final int size = cFieldCount;
        String[] fields = new String[size];

        // The whole display name goes into First Name; the last and middle name columns are not
        // part of this export.
        fields[cFirstNameIndex] = rec.getName();
        fields[cNotesIndex]     = rec.getNote();

        // Each phone type owns one slot, or two for home and work, and later phones of a full type
        // are dropped. For example, three home numbers give Home Phone = first, Home Phone2 =
        // second, and the third is lost. Any type code not listed lands in Other Phone. A null
        // mValue leaves its slot null, so the next phone of that type still fills it.
        if (rec.hasPhones()) {
            List<ContactRecord.ContactCustomData> phones = rec.getPhones();
            for (ContactRecord.ContactCustomData c : phones) {
                switch (c.mType) {
                    case 1: // home
                        if (fields[cHomePhone1Index] == null) {
                            fields[cHomePhone1Index] = c.mValue;
                        } else if (fields[cHomePhone2Index] == null) {
                            fields[cHomePhone2Index] = c.mValue;
                        }
                        break;
                    case 3: // work
                        if (fields[cWorkPhone1Index] == null) {
                            fields[cWorkPhone1Index] = c.mValue;
                        } else if (fields[cWorkPhone2Index] == null) {
                            fields[cWorkPhone2Index] = c.mValue;
                        }
                        break;
                    case 4: // work fax
                        if (fields[cWorkFaxIndex] == null) {
                            fields[cWorkFaxIndex] = c.mValue;
                        }
                        break;
                    case 5: // home fax
                        if (fields[cHomeFaxIndex] == null) {
                            fields[cHomeFaxIndex] = c.mValue;
                        }
                        break;
                    case 2: // mobile
                        if (fields[cMobilePhoneIndex] == null) {
                            fields[cMobilePhoneIndex] = c.mValue;
                        }
                        break;
                    case 6: // pager
                        if (fields[cPagerIndex] == null) {
                            fields[cPagerIndex] = c.mValue;
                        }
                        break;
                    default:
                        if (fields[cOtherPhoneIndex] == null) {
                            fields[cOtherPhoneIndex] = c.mValue;
                        }
                        break;
                }
            }
        }

        // E-mail type is ignored: the first three entries in list order fill E-mail, E-mail 2 and
        // E-mail 3, and the rest are dropped.
        if (rec.hasEmails()) {
            List<ContactRecord.ContactCustomData> emails = rec.getEmails();
            for (ContactRecord.ContactCustomData c : emails) {
                if (fields[cEmail1Index] == null) {
                    fields[cEmail1Index] = c.mValue;
                } else if (fields[cEmail2Index] == null) {
                    fields[cEmail2Index] = c.mValue;
                } else if  (fields[cEmail3Index] == null) {
                    fields[cEmail3Index] = c.mValue;
                }
            }
        }

        // Address type codes here differ from the phone codes (2 means work, not mobile). The
        // whole address value goes into the Street column of its group, and only the first address
        // of each type is kept.
        if (rec.hasAddresses()) {
            List<ContactRecord.ContactCustomData> addrs = rec.getAddresses();
            for (ContactRecord.ContactCustomData c : addrs) {
                switch (c.mType) {
                    case 1: // home
                        if (fields[cHomeAddressPart1Index] == null) {
                            fields[cHomeAddressPart1Index] = c.mValue;
                        }
                        break;
                    case 2: // work
                        if (fields[cWorkAddressPart1Index] == null) {
                            fields[cWorkAddressPart1Index] = c.mValue;
                        }
                        break;
                    default:
                        if (fields[cOtherAddressPart1Index] == null) {
                            fields[cOtherAddressPart1Index] = c.mValue;
                        }
                        break;
                }
            }
        }

        // The loop visits every organization, but assignment happens only while both company and
        // title are still null. An org with both fields null therefore lets the next one be used.
        // An org with only a company set still blocks all later ones.
        if (rec.hasOrganizations()) {
            List<ContactRecord.ContactOrg> orgs = rec.getOrganizations();
            // Only get the first one
            for (ContactRecord.ContactOrg c : orgs) {
                if (fields[cCompanyIndex] == null && fields[cTitleIndex] == null) {
                    fields[cCompanyIndex] = c.mCompany;
                    fields[cTitleIndex] = c.mTitle;
                }
            }
        }

        // Any column with no data, including a null name or note, becomes "", so all 19 cells are
        // non-null strings.
        for (int i = 0; i < size; i++) {
            if (fields[i] == null) {
                fields[i] = "";
            }
        }

        return fields;
    }
}
