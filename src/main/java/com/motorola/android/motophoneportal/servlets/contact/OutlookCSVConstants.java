/*
 * Holds the column header names of Outlook's contacts CSV format as package-visible constants, so
 * the exporter can build its column list from them and find each column's position by these exact
 * strings; the private constructor keeps the class from being instantiated.
 */
package com.motorola.android.motophoneportal.servlets.contact;

/**
 * CSV field name constants used by Outlook import/export
 */
public final class OutlookCSVConstants {
    /**
     * Values must match the header text exactly, spaces and case included, because the exporter
     * finds columns by string equality.
     */
    static final String cFirstNameString = "First Name";
    static final String cMiddleNameString = "Middle Name";
    static final String cLastNameString = "Last Name";
    static final String cEmail1String = "E-mail Address";
    static final String cEmail2String = "E-mail 2 Address";
    static final String cEmail3String = "E-mail 3 Address";
    static final String cCompanyString = "Company";
    static final String cDepartmentString = "Department";
    static final String cTitleString = "Job Title";
    /**
     * Phone names ending in 2 are the second column for the same phone type; the exporter fills
     * them with the second number of that type.
     */
    static final String cHomePhone2String = "Home Phone2";
    static final String cHomePhone1String = "Home Phone";
    static final String cWorkPhone2String = "Business Phone2";
    static final String cWorkPhone1String = "Business Phone";
    static final String cHomeFaxString = "Home Fax";
    static final String cWorkFaxString = "Business Fax";
    static final String cMobilePhoneString = "Mobile Phone";
    static final String cPagerString = "Pager";
    static final String cOtherPhoneString = "Other Phone";
    static final String cPrimaryPhoneString = "Primary Phone";
    /**
     * Whole-address columns, separate from the split street, city, state, postal code and country
     * columns below.
     */
    static final String cHomeAddressString = "Home Address";
    static final String cWorkAddressString = "Business Address";
    static final String cOtherAddressString = "Other Address";
    /**
     * Part numbers 1 to 7 run street, street 2, street 3, city, state, postal code, country, in
     * the same order for home, business and other addresses.
     */
    static final String cHomeAddressPart1String = "Home Street";
    static final String cHomeAddressPart2String = "Home Street 2";
    static final String cHomeAddressPart3String = "Home Street 3";
    static final String cHomeAddressPart4String = "Home City";
    static final String cHomeAddressPart5String = "Home State";
    static final String cHomeAddressPart6String = "Home Postal Code";
    static final String cHomeAddressPart7String = "Home Country";
    static final String cWorkAddressPart1String = "Business Street";
    static final String cWorkAddressPart2String = "Business Street 2";
    static final String cWorkAddressPart3String = "Business Street 3";
    static final String cWorkAddressPart4String = "Business City";
    static final String cWorkAddressPart5String = "Business State";
    static final String cWorkAddressPart6String = "Business Postal Code";
    static final String cWorkAddressPart7String = "Business Country";
    static final String cOtherAddressPart1String = "Other Street";
    static final String cOtherAddressPart2String = "Other Street 2";
    static final String cOtherAddressPart3String = "Other Street 3";
    static final String cOtherAddressPart4String = "Other City";
    static final String cOtherAddressPart5String = "Other State";
    static final String cOtherAddressPart6String = "Other Postal Code";
    static final String cOtherAddressPart7String = "Other Country";
    static final String cNotesString = "Notes";

    /**
     * Constructor
     */
    private OutlookCSVConstants() {
        // Do nothing
    }
}
