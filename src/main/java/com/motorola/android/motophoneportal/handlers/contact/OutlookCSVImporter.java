/*
 * Turns rows of an Outlook-style CSV export into ContactRecord objects. isFieldMapValid first
 * checks the header row for four required column titles. setFieldMap then stores the column
 * position of each known title in the index fields. importRecord reads each later row through
 * those positions, so it depends on setFieldMap having run; otherwise every index stays -1 and a
 * row yields a record holding only the account. One StringBuilder field is reused as scratch space
 * for every joined name, address and organization value.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactCustomData;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactOrg;

import java.util.Arrays;
import java.util.List;

/**
 * CSV importer class for outlook contacts format import.
 */
class OutlookCSVImporter extends CSVImporter {
    /**
     * This is only the starting capacity; StringBuilder grows as needed when a joined address or
     * name is longer than 128 characters.
     */
    private static final int STRINGBUILDER_BUFFER_SIZE = 128;
    // temp buffer to make strings
    private StringBuilder mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

    /**
     * Adds no setup of its own; all index fields start at -1 and are filled in later by
     * setFieldMap.
     */
    public OutlookCSVImporter() {
        super();
    }

    /**
     * Column positions found by setFieldMap. Here and in every index field below, -1 means the
     * header lacks that title, and importRecord then skips the value.
     */
    private int firstNameIndex = -1;

    private int middleNameIndex = -1;

    private int lastNameIndex = -1;

    private int notesIndex = -1;

    private int workFaxIndex = -1;

    private int workPhone1Index = -1;

    private int workPhone2Index = -1;

    private int homeFaxIndex = -1;

    private int homePhone1Index = -1;

    private int homePhone2Index = -1;

    private int mobilePhoneIndex = -1;

    private int otherFaxIndex = -1;

    private int otherPhoneIndex = -1;

    private int pagerIndex = -1;

    private int primaryPhoneIndex = -1;

    private int email1Index = -1;

    private int email2Index = -1;

    private int email3Index = -1;

    /**
     * Column holding a whole work address as one value. The Part1 to Part7 indexes that follow map
     * to street, street 2, street 3, city, state, postal code and country. importRecord joins them
     * in that order.
     */
    private int workAddressIndex = -1;

    private int workAddressPart1Index = -1;

    private int workAddressPart2Index = -1;

    private int workAddressPart3Index = -1;

    private int workAddressPart4Index = -1;

    private int workAddressPart5Index = -1;

    private int workAddressPart6Index = -1;

    private int workAddressPart7Index = -1;

    /**
     * Same layout as the work address: a single whole-address column plus seven part columns for
     * the home address.
     */
    private int homeAddressIndex = -1;

    private int homeAddressPart1Index = -1;

    private int homeAddressPart2Index = -1;

    private int homeAddressPart3Index = -1;

    private int homeAddressPart4Index = -1;

    private int homeAddressPart5Index = -1;

    private int homeAddressPart6Index = -1;

    private int homeAddressPart7Index = -1;

    /**
     * Same layout again for the other address. The part columns are read independently of the
     * whole-address column.
     */
    private int otherAddressIndex = -1;

    private int otherAddressPart1Index = -1;

    private int otherAddressPart2Index = -1;

    private int otherAddressPart3Index = -1;

    private int otherAddressPart4Index = -1;

    private int otherAddressPart5Index = -1;

    private int otherAddressPart6Index = -1;

    private int otherAddressPart7Index = -1;

    /**
     * Company, department and job title feed the single organization entry that importRecord
     * builds for a row.
     */
    private int companyIndex = -1;

    private int departmentIndex = -1;

    private int titleIndex = -1;

    @Override
    protected boolean isFieldMapValid(String[] fieldMap) {
        // Starts true so that each later check runs only while every earlier one has passed.
        boolean ret = true;

        // The base class check runs first; if it fails, the header titles are never examined and
        // false is returned.
        if (ret)
            ret = super.isFieldMapValid(fieldMap);
        //
        // Make sure the following fields exist in this import file:
        //
        // First Name
        // Notes
        // E-mail Address
        // Home Phone
        //
        if (ret) {
            // indexOf compares with equals, so a title must match exactly, case and spacing
            // included; "first name" would not count as "First Name".
            List<String> fields = Arrays.asList(fieldMap);
            // All four titles must be present. A header with "Business Phone" but no "Home Phone"
            // is rejected, even though importRecord could still read it.
            ret = fields.indexOf("First Name") != -1 && fields.indexOf("Notes") != -1
                    && fields.indexOf("E-mail Address") != -1 && fields.indexOf("Home Phone") != -1;
        }
        return ret;
    }

    @Override
    protected void setFieldMap(String[] fieldMap) {
        // The list is only used for lookups here. Every title absent from the header leaves its
        // index at -1.
        List<String> fields = Arrays.asList(fieldMap);

        // indexOf returns the first match, so if a title appears twice the leftmost column is used
        // and the duplicate is ignored.
        firstNameIndex = fields.indexOf("First Name");
        middleNameIndex = fields.indexOf("Middle Name");
        lastNameIndex = fields.indexOf("Last Name");

        notesIndex = fields.indexOf("Notes");

        workFaxIndex = fields.indexOf("Business Fax");
        workPhone1Index = fields.indexOf("Business Phone");
        workPhone2Index = fields.indexOf("Business Phone2");
        // Two spellings of the second business phone are accepted. "Business Phone2" wins when
        // both exist, because the spaced form is only tried when the first lookup returns -1.
        if (workPhone2Index < 0) {
            workPhone2Index = fields.indexOf("Business Phone 2");
        }

        homeFaxIndex = fields.indexOf("Home Fax");
        homePhone1Index = fields.indexOf("Home Phone");
        homePhone2Index = fields.indexOf("Home Phone2");
        // Same fallback as the business phone: "Home Phone 2" is used only when "Home Phone2" is
        // absent.
        if (homePhone2Index < 0) {
            homePhone2Index = fields.indexOf("Home Phone 2");
        }

        mobilePhoneIndex = fields.indexOf("Mobile Phone");

        otherFaxIndex = fields.indexOf("Other Fax");
        otherPhoneIndex = fields.indexOf("Other Phone");

        pagerIndex = fields.indexOf("Pager");
        primaryPhoneIndex = fields.indexOf("Primary Phone");

        // These three email columns become up to three email entries, added in this order.
        email1Index = fields.indexOf("E-mail Address");
        email2Index = fields.indexOf("E-mail 2 Address");
        email3Index = fields.indexOf("E-mail 3 Address");

        // Both the whole-address column and the part columns are looked up, because importRecord
        // can add an entry from each.
        workAddressIndex = fields.indexOf("Business Address");
        workAddressPart1Index = fields.indexOf("Business Street");
        workAddressPart2Index = fields.indexOf("Business Street 2");
        workAddressPart3Index = fields.indexOf("Business Street 3");
        workAddressPart4Index = fields.indexOf("Business City");
        workAddressPart5Index = fields.indexOf("Business State");
        workAddressPart6Index = fields.indexOf("Business Postal Code");
        workAddressPart7Index = fields.indexOf("Business Country");

        homeAddressIndex = fields.indexOf("Home Address");
        homeAddressPart1Index = fields.indexOf("Home Street");
        homeAddressPart2Index = fields.indexOf("Home Street 2");
        homeAddressPart3Index = fields.indexOf("Home Street 3");
        homeAddressPart4Index = fields.indexOf("Home City");
        homeAddressPart5Index = fields.indexOf("Home State");
        homeAddressPart6Index = fields.indexOf("Home Postal Code");
        homeAddressPart7Index = fields.indexOf("Home Country");

        otherAddressIndex = fields.indexOf("Other Address");
        otherAddressPart1Index = fields.indexOf("Other Street");
        otherAddressPart2Index = fields.indexOf("Other Street 2");
        otherAddressPart3Index = fields.indexOf("Other Street 3");
        otherAddressPart4Index = fields.indexOf("Other City");
        otherAddressPart5Index = fields.indexOf("Other State");
        otherAddressPart6Index = fields.indexOf("Other Postal Code");
        otherAddressPart7Index = fields.indexOf("Other Country");

        // A missing "Company", "Department" or "Job Title" simply leaves that piece out of the
        // organization.
        companyIndex = fields.indexOf("Company");
        departmentIndex = fields.indexOf("Department");
        titleIndex = fields.indexOf("Job Title");
    }

    @Override
    protected ContactRecord importRecord(final Context context, final String[] fields, final String accountName, final String accountType) {
        boolean isName1Set = false;
        boolean isName2Set = false;
        boolean isName3Set = false;

        ContactRecord record = null;
        // A row with zero or one field yields null instead of a record, so a blank line or a line
        // with no separators adds no contact.
        if (fields.length > 1) {
            record = new ContactRecord();

            // The account is set on every record that is built, even if no other column gives it
            // data.
            record.setAccount(accountName, accountType);

            // Local alias for the shared buffer. Every join below reuses this one object.
            StringBuilder sb = mBuilder;
            // A row may have fewer fields than the header. Every index is checked against this
            // count before use, so missing trailing columns count as empty instead of throwing
            // ArrayIndexOutOfBoundsException.
            int nrFields = fields.length;

            //
            // Get the name
            //
            isName1Set = firstNameIndex != -1 && firstNameIndex < nrFields
                    && fields[firstNameIndex].length() > 0;
            // A name part counts as set only if its column exists, lies inside this row and holds
            // non-empty text. The same three-part test guards every value read below.
            isName2Set = middleNameIndex != -1 && middleNameIndex < nrFields
                    && fields[middleNameIndex].length() > 0;
            isName3Set = lastNameIndex != -1 && lastNameIndex < nrFields
                    && fields[lastNameIndex].length() > 0;

            // Joins the present parts with single spaces, placing a separator only when text is
            // already in the buffer. Example: first "Ana", middle empty, last "Ruiz" gives "Ana
            // Ruiz", not "Ana  Ruiz". If all three parts are empty, no name is set at all.
            if (isName1Set || isName2Set || isName3Set) {
                sb.setLength(0);
                if (isName1Set)
                    sb.append(fields[firstNameIndex]);
                if (isName2Set) {
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(fields[middleNameIndex]);
                }
                if (isName3Set) {
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(fields[lastNameIndex]);
                }
                record.setName(sb.toString());
            }

            //
            // Note
            //
            if (notesIndex != -1 && notesIndex < nrFields && fields[notesIndex].length() > 0) {
                // The note is copied whole, with no trimming or splitting.
                record.setNote(fields[notesIndex]);
            }

            //
            // Phones
            //
            if (workFaxIndex != -1 && workFaxIndex < nrFields && fields[workFaxIndex].length() > 0) {
                // Each non-empty phone column adds its own entry. Fax columns get the fax types,
                // and plain numbers get the home, work or mobile type.
                ContactCustomData phone = new ContactCustomData(fields[workFaxIndex], Phone.TYPE_FAX_WORK,
                        null);
                record.addPhone(phone);
            }
            if (workPhone1Index != -1 && workPhone1Index < nrFields
                    && fields[workPhone1Index].length() > 0) {
                // "Business Phone" and the second business phone both use TYPE_WORK, so a row can
                // hold two work numbers of the same type.
                ContactCustomData phone = new ContactCustomData(fields[workPhone1Index],
                        Phone.TYPE_WORK, null);
                record.addPhone(phone);
            }
            if (workPhone2Index != -1 && workPhone2Index < nrFields
                    && fields[workPhone2Index].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[workPhone2Index],
                        Phone.TYPE_WORK, null);
                record.addPhone(phone);
            }
            if (homeFaxIndex != -1 && homeFaxIndex < nrFields && fields[homeFaxIndex].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[homeFaxIndex],
                        Phone.TYPE_FAX_HOME, null);
                record.addPhone(phone);
            }
            if (homePhone1Index != -1 && homePhone1Index < nrFields
                    && fields[homePhone1Index].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[homePhone1Index],
                        Phone.TYPE_HOME, null);
                record.addPhone(phone);
            }
            if (homePhone2Index != -1 && homePhone2Index < nrFields
                    && fields[homePhone2Index].length() > 0) {
                // As with work, both home columns share TYPE_HOME and are added in column order.
                ContactCustomData phone = new ContactCustomData(fields[homePhone2Index],
                        Phone.TYPE_HOME, null);
                record.addPhone(phone);
            }
            if (mobilePhoneIndex != -1 && mobilePhoneIndex < nrFields
                    && fields[mobilePhoneIndex].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[mobilePhoneIndex],
                        Phone.TYPE_MOBILE, null);
                record.addPhone(phone);
            }
            if (otherFaxIndex != -1 && otherFaxIndex < nrFields && fields[otherFaxIndex].length() > 0) {
                // "Other Fax" is stored as TYPE_OTHER rather than a fax type, so it shares its
                // type with "Other Phone".
                ContactCustomData phone = new ContactCustomData(fields[otherFaxIndex],
                        Phone.TYPE_OTHER, null);
                record.addPhone(phone);
            }
            if (otherPhoneIndex != -1 && otherPhoneIndex < nrFields
                    && fields[otherPhoneIndex].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[otherPhoneIndex],
                        Phone.TYPE_OTHER, null);
                record.addPhone(phone);
            }
            if (pagerIndex != -1 && pagerIndex < nrFields && fields[pagerIndex].length() > 0) {
                ContactCustomData phone = new ContactCustomData(fields[pagerIndex], Phone.TYPE_PAGER,
                        null);
                record.addPhone(phone);
            }
            if (primaryPhoneIndex != -1 && primaryPhoneIndex < nrFields
                    && fields[primaryPhoneIndex].length() > 0) {
                // "Primary Phone" is also stored as TYPE_OTHER; nothing here marks it as primary.
                ContactCustomData phone = new ContactCustomData(fields[primaryPhoneIndex],
                        Phone.TYPE_OTHER, null);
                record.addPhone(phone);
            }

            //
            // Emails
            //
            if (email1Index != -1 && email1Index < nrFields && fields[email1Index].length() > 0) {
                // Every email column uses Email.TYPE_OTHER, so the three addresses differ only in
                // the order they are added.
                ContactCustomData email = new ContactCustomData(fields[email1Index], Email.TYPE_OTHER,
                        null);
                record.addEmail(email);
            }

            if (email2Index != -1 && email2Index < nrFields && fields[email2Index].length() > 0) {
                ContactCustomData email = new ContactCustomData(fields[email2Index], Email.TYPE_OTHER,
                        null);
                record.addEmail(email);
            }

            if (email3Index != -1 && email3Index < nrFields && fields[email3Index].length() > 0) {
                ContactCustomData email = new ContactCustomData(fields[email3Index], Email.TYPE_OTHER,
                        null);
                record.addEmail(email);
            }

            //
            // Address
            //
            if (workAddressIndex != -1 && workAddressIndex < nrFields
                    && fields[workAddressIndex].length() > 0) {
                // The whole-address column is added as is. The part columns below are checked
                // separately, so a row filling both adds two work address entries.
                ContactCustomData addr = new ContactCustomData(fields[workAddressIndex],
                        StructuredPostal.TYPE_WORK, null);
                record.addAddress(addr);
            }
            // One flag per part column, using the same exists, in-range and non-empty test as the
            // other fields.
            boolean isAddressSet1 = workAddressPart1Index != -1 && workAddressPart1Index < nrFields
                    && fields[workAddressPart1Index].length() > 0;
            boolean isAddressSet2 = workAddressPart2Index != -1 && workAddressPart2Index < nrFields
                    && fields[workAddressPart2Index].length() > 0;
            boolean isAddressSet3 = workAddressPart3Index != -1 && workAddressPart3Index < nrFields
                    && fields[workAddressPart3Index].length() > 0;
            boolean isAddressSet4 = workAddressPart4Index != -1 && workAddressPart4Index < nrFields
                    && fields[workAddressPart4Index].length() > 0;
            boolean isAddressSet5 = workAddressPart5Index != -1 && workAddressPart5Index < nrFields
                    && fields[workAddressPart5Index].length() > 0;
            boolean isAddressSet6 = workAddressPart6Index != -1 && workAddressPart6Index < nrFields
                    && fields[workAddressPart6Index].length() > 0;
            boolean isAddressSet7 = workAddressPart7Index != -1 && workAddressPart7Index < nrFields
                    && fields[workAddressPart7Index].length() > 0;

            // Builds a work address if any part is present. Parts are joined with newlines,
            // skipping empty ones. Example: street "1 Main St", city "Springfield", postal code
            // "12345" gives "1 Main St\nSpringfield\n12345".
            if (isAddressSet1 || isAddressSet2 || isAddressSet3 || isAddressSet4 || isAddressSet5
                    || isAddressSet6 || isAddressSet7) {
                sb.setLength(0);
                if (isAddressSet1)
                    sb.append(fields[workAddressPart1Index]);
                if (isAddressSet2) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart2Index]);
                }
                if (isAddressSet3) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart3Index]);
                }
                if (isAddressSet4) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart4Index]);
                }
                if (isAddressSet5) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart5Index]);
                }
                if (isAddressSet6) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart6Index]);
                }
                if (isAddressSet7) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[workAddressPart7Index]);
                }
                // The joined text becomes one StructuredPostal.TYPE_WORK entry; the parts are not
                // kept as separate structured fields.
                ContactCustomData addr = new ContactCustomData(sb.toString(),
                        StructuredPostal.TYPE_WORK, null);
                record.addAddress(addr);
            }

            // The home address repeats the work logic: the whole column first, then the joined
            // parts, each able to add its own entry.
            if (homeAddressIndex != -1 && homeAddressIndex < nrFields
                    && fields[homeAddressIndex].length() > 0) {
                ContactCustomData addr = new ContactCustomData(fields[homeAddressIndex],
                        StructuredPostal.TYPE_HOME, null);
                record.addAddress(addr);
            }
            // Reuses the seven flags from the work address. Each is reassigned before being read,
            // so work values cannot leak into the home test.
            isAddressSet1 = homeAddressPart1Index != -1 && homeAddressPart1Index < nrFields
                    && fields[homeAddressPart1Index].length() > 0;
            isAddressSet2 = homeAddressPart2Index != -1 && homeAddressPart2Index < nrFields
                    && fields[homeAddressPart2Index].length() > 0;
            isAddressSet3 = homeAddressPart3Index != -1 && homeAddressPart3Index < nrFields
                    && fields[homeAddressPart3Index].length() > 0;
            isAddressSet4 = homeAddressPart4Index != -1 && homeAddressPart4Index < nrFields
                    && fields[homeAddressPart4Index].length() > 0;
            isAddressSet5 = homeAddressPart5Index != -1 && homeAddressPart5Index < nrFields
                    && fields[homeAddressPart5Index].length() > 0;
            isAddressSet6 = homeAddressPart6Index != -1 && homeAddressPart6Index < nrFields
                    && fields[homeAddressPart6Index].length() > 0;
            isAddressSet7 = homeAddressPart7Index != -1 && homeAddressPart7Index < nrFields
                    && fields[homeAddressPart7Index].length() > 0;
            if (isAddressSet1 || isAddressSet2 || isAddressSet3 || isAddressSet4 || isAddressSet5
                    || isAddressSet6 || isAddressSet7) {
                sb.setLength(0);
                if (isAddressSet1)
                    sb.append(fields[homeAddressPart1Index]);
                if (isAddressSet2) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart2Index]);
                }
                if (isAddressSet3) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart3Index]);
                }
                if (isAddressSet4) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart4Index]);
                }
                if (isAddressSet5) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart5Index]);
                }
                if (isAddressSet6) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart6Index]);
                }
                if (isAddressSet7) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[homeAddressPart7Index]);
                }
                // Joined home parts are stored as StructuredPostal.TYPE_HOME.
                ContactCustomData addr = new ContactCustomData(sb.toString(),
                        StructuredPostal.TYPE_HOME, null);
                record.addAddress(addr);
            }

            // The whole "Other Address" column becomes a TYPE_OTHER entry on its own.
            if (otherAddressIndex != -1 && otherAddressIndex < nrFields
                    && fields[otherAddressIndex].length() > 0) {
                ContactCustomData addr = new ContactCustomData(fields[otherAddressIndex],
                        StructuredPostal.TYPE_OTHER, null);
                record.addAddress(addr);
            }
            // The flags are reassigned once more, now for the other-address columns.
            isAddressSet1 = otherAddressPart1Index != -1 && otherAddressPart1Index < nrFields
                    && fields[otherAddressPart1Index].length() > 0;
            isAddressSet2 = otherAddressPart2Index != -1 && otherAddressPart2Index < nrFields
                    && fields[otherAddressPart2Index].length() > 0;
            isAddressSet3 = otherAddressPart3Index != -1 && otherAddressPart3Index < nrFields
                    && fields[otherAddressPart3Index].length() > 0;
            isAddressSet4 = otherAddressPart4Index != -1 && otherAddressPart4Index < nrFields
                    && fields[otherAddressPart4Index].length() > 0;
            isAddressSet5 = otherAddressPart5Index != -1 && otherAddressPart5Index < nrFields
                    && fields[otherAddressPart5Index].length() > 0;
            isAddressSet6 = otherAddressPart6Index != -1 && otherAddressPart6Index < nrFields
                    && fields[otherAddressPart6Index].length() > 0;
            isAddressSet7 = otherAddressPart7Index != -1 && otherAddressPart7Index < nrFields
                    && fields[otherAddressPart7Index].length() > 0;
            if (isAddressSet1 || isAddressSet2 || isAddressSet3 || isAddressSet4 || isAddressSet5
                    || isAddressSet6 || isAddressSet7) {
                sb.setLength(0);
                if (isAddressSet1)
                    sb.append(fields[otherAddressPart1Index]);
                if (isAddressSet2) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart2Index]);
                }
                if (isAddressSet3) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart3Index]);
                }
                if (isAddressSet4) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart4Index]);
                }
                if (isAddressSet5) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart5Index]);
                }
                if (isAddressSet6) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart6Index]);
                }
                if (isAddressSet7) {
                    if (sb.length() > 0)
                        sb.append("\n");
                    sb.append(fields[otherAddressPart7Index]);
                }
                // The joined other-address parts use StructuredPostal.TYPE_OTHER, the same type as
                // the whole-address entry above.
                ContactCustomData addr = new ContactCustomData(sb.toString(),
                        StructuredPostal.TYPE_OTHER, null);
                record.addAddress(addr);
            }

            //
            // Organization
            //
            boolean isCompanySet = companyIndex != -1 && companyIndex < nrFields
                    && fields[companyIndex].length() > 0;
            // The same three-part test decides which organization pieces are usable.
            boolean isDepartmentSet = departmentIndex != -1 && departmentIndex < nrFields
                    && fields[departmentIndex].length() > 0;
            boolean isTitleSet = titleIndex != -1 && titleIndex < nrFields
                    && fields[titleIndex].length() > 0;

            // At most one organization is added per row, and only when at least one of the three
            // columns holds text.
            if (isCompanySet || isDepartmentSet || isTitleSet) {
                String name = null;
                String title = null;

                // Company and department are merged into one name with a single space. Example:
                // "Acme" and "Sales" give "Acme Sales". When only one of them is present, that one
                // is used alone.
                if (isCompanySet && isDepartmentSet) {
                    sb.setLength(0);
                    sb.append(fields[companyIndex]).append(" ").append(fields[departmentIndex]);
                    name = sb.toString();
                } else if (isCompanySet)
                    name = fields[companyIndex];

                else if (isDepartmentSet)
                    name = fields[departmentIndex];

                // The job title is kept apart from the name and passed as its own argument.
                if (isTitleSet)
                    title = fields[titleIndex];

                // When only a job title is present, name stays null and the organization carries
                // just the title.
                ContactOrg org = new ContactOrg(name, title, Organization.TYPE_WORK, null);

                record.addOrganization(org);
            }
        }
        // This is null for rows with fewer than two fields; otherwise it is the filled record,
        // which may hold no contact data beyond the account.
        return record;
    }

    @Override
    protected String getCharacterEncoding() {
        // ISO-8859-1 maps each byte value to exactly one character, so decoding text in this
        // charset never fails on malformed byte sequences.
        return "ISO-8859-1";
    }
}
