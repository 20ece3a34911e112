/*
 * Defines the column header names of an Outlook-style contact CSV as string constants. They cover
 * name parts, notes, fax and phone columns, three e-mail columns, company, job title and
 * department. Each of the business, home and other addresses has one combined column and seven
 * separate part columns.
 */
package com.motorola.android.motophoneportal.handlers.contact;

/**
 * Being final with only a private constructor, the class can be neither subclassed nor
 * instantiated, and package-private access limits use to the contact package.
 */
final class OutlookCSVConstants {
    static final String cLastNameString = "Last Name";
    static final String cFirstNameString = "First Name";
    static final String cMiddleNameString = "Middle Name";
    static final String cNotesString = "Notes";
    static final String cWorkFaxString = "Business Fax";
    static final String cWorkPhone1String = "Business Phone";
    static final String cWorkPhone2String = "Business Phone2";
    static final String cHomeFaxString = "Home Fax";
    static final String cHomePhone1String = "Home Phone";
    static final String cHomePhone2String = "Home Phone2";
    static final String cMobilePhoneString = "Mobile Phone";
    static final String cOtherFaxString = "Other Fax";
    static final String cOtherPhoneString = "Other Phone";
    static final String cPrimaryPhoneString = "Primary Phone";
    static final String cPagerString = "Pager";
    /**
     * The e-mail columns are numbered by position: the first has no digit, then "2" and "3".
     */
    static final String cEmail1String = "E-mail Address";
    static final String cEmail2String = "E-mail 2 Address";
    static final String cEmail3String = "E-mail 3 Address";
    /**
     * The combined address column stands apart from parts 1 to 7, which run in order street,
     * street 2, street 3, city, state, postal code, country.
     */
    static final String cWorkAddressString = "Business Address";
    static final String cWorkAddressPart1String = "Business Street";
    static final String cWorkAddressPart2String = "Business Street 2";
    static final String cWorkAddressPart3String = "Business Street 3";
    static final String cWorkAddressPart4String = "Business City";
    static final String cWorkAddressPart5String = "Business State";
    static final String cWorkAddressPart6String = "Business Postal Code";
    static final String cWorkAddressPart7String = "Business Country";
    /**
     * The home parts follow the same 1-to-7 order as the business parts.
     */
    static final String cHomeAddressString = "Home Address";
    static final String cHomeAddressPart1String = "Home Street";
    static final String cHomeAddressPart2String = "Home Street 2";
    static final String cHomeAddressPart3String = "Home Street 3";
    static final String cHomeAddressPart4String = "Home City";
    static final String cHomeAddressPart5String = "Home State";
    static final String cHomeAddressPart6String = "Home Postal Code";
    static final String cHomeAddressPart7String = "Home Country";
    /**
     * The other-address parts repeat that order with the "Other" prefix.
     */
    static final String cOtherAddressString = "Other Address";
    static final String cOtherAddressPart1String = "Other Street";
    static final String cOtherAddressPart2String = "Other Street 2";
    static final String cOtherAddressPart3String = "Other Street 3";
    static final String cOtherAddressPart4String = "Other City";
    static final String cOtherAddressPart5String = "Other State";
    static final String cOtherAddressPart6String = "Other Postal Code";
    static final String cOtherAddressPart7String = "Other Country";
    static final String cCompanyString = "Company";
    static final String cTitleString = "Job Title";
    static final String cDepartmentString = "Department";

    /**
     * Empty private constructor, present only so that no instance can be created.
     */
    private OutlookCSVConstants() {

    }

}
