/*
 * Parses vCard text from an InputStream into ContactRecord objects and writes them through
 * ContactAccessor, and can also check whether a stream holds properly paired BEGIN/END vCard
 * blocks. The nested VCardReader decodes the stream as ISO-8859-1, joins quoted-printable soft
 * breaks and folded lines into logical lines, and hands out one vCard body at a time. importData
 * splits each body line into name, parameters and value with PATTERN_CONTENTLINE, then dispatches
 * on the upper-cased name to a stateless parser in the static mVCardPropertyParsers table. The
 * parsers share processValue for transfer decoding, charset handling and unescaping, and write all
 * their results into the ContactRecord passed in, so the order of properties within a card matters
 * for N after FN and for TITLE/ORG pairing. Finished records are committed singly or in batches,
 * depending on their size.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactCustomData;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactData;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactOrg;
import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for converting from VCARD format and return
 * {@code ContactRecord}s
 */
class VCardImporter implements Importer {
    private static final String TAG = "VCardImporter";

    /**
     * Local verbose logging flag
     */
    private static final boolean LOCAL_LOGV = false;

    /**
     * Value group - this will have the value portion of the contentline
     */
    private static final int CONTENTLINE_VALUE_GROUP = 13;

    /**
     * Parameter group - this will have the parameter portion of the contentline
     */
    private static final int CONTENTLINE_PARAM_GROUP = 3;

    /**
     * Name group - this will have the name portion of the contentline
     */
    private static final int CONTENTLINE_NAME_GROUP = 2;

    /**
     * Telephone type parameter for home numbers
     */
    private static final String TEL_TYPE_HOME = "HOME";

    /**
     * Telephone type parameter for work numbers
     */
    private static final String TEL_TYPE_WORK = "WORK";

    /**
     * Telephone type parameter for cell numbers
     */
    private static final String TEL_TYPE_CELL = "CELL";

    /**
     * Telephone type parameter for fax numbers
     */
    private static final String TEL_TYPE_FAX = "FAX";

    /**
     * Telephone type parameter for pager numbers
     */
    private static final String TEL_TYPE_PAGER = "PAGER";

    /**
     * Address/labels type parameter for home stuff
     */
    private static final String ADR_TYPE_HOME = "HOME";

    /**
     * Address/labels type parameter for work stuff
     */
    private static final String ADR_TYPE_WORK = "WORK";

    /**
     * Labels type parameter for home stuff
     */
    private static final String LABEL_TYPE_HOME = "HOME";

    /**
     * Labels type parameter for work stuff
     */
    private static final String LABEL_TYPE_WORK = "WORK";

    /**
     * Encoding for data: default
     */
    private static final String ENCODING_DEFAULT = "default";

    /**
     * Encoding for data: Quoted-Printable
     */
    private static final String ENCODING_QUOTEDPRINTABLE = "QUOTED-PRINTABLE";

    /**
     * Encoding for data: Base64
     */
    private static final String ENCODING_BASE64 = "BASE64";

    /**
     * Encoding for data: B (another way to say base64)
     */
    private static final String ENCODING_B = "B";

    /**
     * Encoding for data: 7Bit (plain text)
     */
    private static final String ENCODING_7BIT = "7BIT";

    /**
     * Encoding for data: 8Bit (plan text)
     */
    private static final String ENCODING_8BIT = "8BIT";

    /**
     * Default character encoding of the vCard data
     */
    private static final String VCARD_DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * Pattern that will examine the vCard value portion
     */
    private static final Pattern PATTERN_VALUE = Pattern
            .compile("[\\x21-\\x7E\\x20\\x09[^\\p{ASCII}]]*");// see
                                                              // RFC2425

    /**
     * Pattern that will examine the parameter portion of the vCard value.
     * NOTE: Since the value portion will have ";" separators, we need to
     * exclude them from this match
     */
    private static final Pattern PATTERN_PARAM = Pattern
            .compile("(([a-zA-Z0-9\\-]+)=)?(([a-zA-Z0-9\\-]+)|([\"][^\"]*[\"]))(,([a-zA-Z0-9\\-]+)|([\"][^\"]*[\"]))*");// see
                                                                                                                         // RFC2425

    /**
     * Regular expression pattern that will split each contentline into its name,
     * parameter, and value portions see RFC2425. This pattern also groups the
     * name, parameter, and value portions together
     */
    private static final Pattern PATTERN_CONTENTLINE = Pattern
            .compile("[\\s]*([a-zA-Z0-9\\-]+\\.)?([a-zA-Z0-9\\-]+)((;" + PATTERN_PARAM.pattern()
                    + ")*):(" + PATTERN_VALUE.pattern() + ")[\\s]*(\r\n)+");// see
                                                                            // RFC2425

    private static final Pattern PATTERN_VCARD_BEGIN = Pattern.compile(
            "[\\s]*([a-zA-Z0-9\\-]+\\.)?BEGIN:VCARD[\\s]*", Pattern.CASE_INSENSITIVE);

    /**
     * Used with matches(), so the whole unfolded line must be END:VCARD apart from an optional
     * group prefix, surrounding whitespace and letter case.
     */
    private static final Pattern PATTERN_VCARD_END = Pattern.compile(
            "[\\s]*([a-zA-Z0-9\\-]+\\.)?END:VCARD[\\s]*", Pattern.CASE_INSENSITIVE);

    /**
     * Maps an upper-case property name to its parser; filled once in the static block below and
     * only read afterwards, so one table serves every import. Properties with no entry, such as
     * VERSION, are skipped by importData.
     */
    private static final HashMap<String, VCardPropertyParser> mVCardPropertyParsers;
    static {
        mVCardPropertyParsers = new HashMap<String, VCardPropertyParser>();

        // FN always overrides N: it sets the name even when one is already set, and a value that
        // is empty after processing clears the name to null.
        mVCardPropertyParsers.put("FN", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value);

                    contactRecord.setName(value.length() > 0 ? value.toString() : null);
                }
            }
        });

        // N only fills the name when FN has not already set one, so in a card listing N before FN
        // the later FN value replaces it. The structured value is reordered as given name then
        // family name: "Doe;John;;;" splits to ["Doe", "John"] because split drops trailing empty
        // strings, giving "John Doe"; a single component such as "Doe" is used alone.
        mVCardPropertyParsers.put("N", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (contactRecord.getName() == null && value != null) {
                    StringBuilder sb;
                    String comps[];
                    int n;

                    value = processValue(param, value);

                    comps = value.toString().split(";");

                    n = comps.length;

                    if (n > 1) {
                        sb = new StringBuilder(comps[1]).append(" ").append(comps[0]);
                        contactRecord.setName(sb.toString());
                    } else if (n > 0) {
                        contactRecord.setName(comps[0]);
                    }
                }
            }
        });

        // Shared by PHOTO and LOGO, so whichever of them comes later in a card is the last one
        // passed to setPhoto. The value is turned back into raw bytes with convertToBytes instead
        // of going through processValue, so binary data is never charset-decoded or unescaped;
        // base64 or quoted-printable is decoded, while an unmarked value reaches setPhoto
        // unchanged because "default" matches no branch in contentTransferDecode.
        VCardPropertyParser photoTypeParser = new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    String encoding;

                    // parseEncodingParameter returns null only for a null param; lines matched in
                    // importData always supply a parameter string, possibly empty, so on that path
                    // the photo is always set.
                    if ((encoding = parseEncodingParameter(param)) != null) {
                        contactRecord.setPhoto(contentTransferDecode(convertToBytes(value), encoding));
                    }
                }
            }
        };

        mVCardPropertyParsers.put("PHOTO", photoTypeParser);
        mVCardPropertyParsers.put("LOGO", photoTypeParser);

        // ADR flattens the structured address into one line and skips it when an address of the
        // same type with the same letters and digits is already on the record.
        mVCardPropertyParsers.put("ADR", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value);
                    // Example: ";;12 Main St;Springfield;IL;62701;" becomes "12 Main St
                    // Springfield IL 62701".
                    value = serializeSemiColonSeparatedValue(value);

                    // Get type from address line.
                    int type = StructuredPostal.TYPE_OTHER;
                    // The type is found by substring search over the whole upper-cased parameter
                    // string, so TYPE=HOME, a bare HOME and a combined list all match; HOME is
                    // tested first, so a parameter naming both HOME and WORK yields TYPE_HOME.
                    if (param != null) {
                        String paramString = param.toString().toUpperCase();
                        if (paramString.contains(ADR_TYPE_HOME)) {
                            type = StructuredPostal.TYPE_HOME;
                        } else if (paramString.contains(ADR_TYPE_WORK)) {
                            type = StructuredPostal.TYPE_WORK;
                        }
                    }

                    // Comparing with non-word characters stripped makes "12 Main St." and "12 Main
                    // St" equal as "12MainSt", and it is also how a LABEL that repeats an ADR is
                    // recognised.
                    String strippedOutCodes = trimString(value.toString());

                    boolean sameAddressInList = false;
                    List<ContactCustomData> addressList = contactRecord.getAddresses();
                    for (final ContactCustomData aAddress : addressList) {
                        if (type == aAddress.mType
                                && strippedOutCodes.equals(trimString(aAddress.mValue))) {
                            sameAddressInList = true;
                            break;
                        }
                    }

                    // Only an address that matched none of the existing ones is added; the stored
                    // text keeps its original punctuation, because only the comparison strips it.
                    if (sameAddressInList == false) {
                        contactRecord.addAddress(new ContactCustomData(value.toString(), type, null));
                    }
                }
            }
        });

        // LABEL is handled like ADR except that the value is not flattened, and it goes into the
        // same address list, so a LABEL "12 Main St\nSpringfield IL 62701" is dropped after an ADR
        // of the same type giving "12 Main St Springfield IL 62701", since both strip to
        // "12MainStSpringfieldIL62701".
        mVCardPropertyParsers.put("LABEL", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value);

                    // Get type from address line.
                    int type = StructuredPostal.TYPE_OTHER;
                    if (param != null) {
                        String paramString = param.toString().toUpperCase();
                        if (paramString.contains(ADR_TYPE_HOME)) {
                            type = StructuredPostal.TYPE_HOME;
                        } else if (paramString.contains(ADR_TYPE_WORK)) {
                            type = StructuredPostal.TYPE_WORK;
                        }
                    }

                    String strippedOutCodes = trimString(value.toString());

                    boolean sameAddressInList = false;
                    List<ContactCustomData> addressList = contactRecord.getAddresses();
                    for (final ContactCustomData aAddress : addressList) {
                        if (type == aAddress.mType
                                && strippedOutCodes.equals(trimString(aAddress.mValue))) {
                            sameAddressInList = true;
                            break;
                        }
                    }

                    if (sameAddressInList == false) {
                        contactRecord.addAddress(new ContactCustomData(value.toString(), type, null));
                    }
                }
            }
        });

        // The phone type is chosen by substring tests in a fixed precedence: CELL beats
        // everything, then HOME or WORK combined with FAX gives the fax variant, then PAGER. For
        // example ";TYPE=WORK,FAX" gives TYPE_FAX_WORK and ";TYPE=CELL,HOME" gives TYPE_MOBILE; a
        // parameter containing X-MOT-OTHER resets the type to TYPE_OTHER whatever else it names.
        // Every TEL line is added, with no duplicate check as for addresses.
        mVCardPropertyParsers.put("TEL", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value);

                    String paramString;
                    int type = Phone.TYPE_OTHER;
                    if (param != null) {
                        paramString = param.toString();
                        paramString = paramString.toUpperCase();

                        if (paramString.contains(TEL_TYPE_CELL)) {
                            type = Phone.TYPE_MOBILE;
                        } else if (paramString.contains(TEL_TYPE_HOME)) {
                            if (paramString.contains(TEL_TYPE_FAX)) {
                                type = Phone.TYPE_FAX_HOME;
                            } else {
                                type = Phone.TYPE_HOME;
                            }
                        } else if (paramString.contains(TEL_TYPE_WORK)) {
                            if (paramString.contains(TEL_TYPE_FAX)) {
                                type = Phone.TYPE_FAX_WORK;
                            } else {
                                type = Phone.TYPE_WORK;
                            }
                        } else if (paramString.contains(TEL_TYPE_PAGER)) {
                            type = Phone.TYPE_PAGER;
                        }
                        
                        if (paramString.contains("X-MOT-OTHER")) {
                            type = Phone.TYPE_OTHER;
                        }
                    }
                    contactRecord.addPhone(new ContactCustomData(value.toString(), type, null));
                }
            }
        });

        // Only the X-MOT-HOME, X-MOT-WORK and X-MOT-OTHER markers choose a type; standard
        // parameters such as TYPE=HOME or INTERNET leave it at TYPE_OTHER.
        mVCardPropertyParsers.put("EMAIL", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value);

                    String paramString;
                    int type = CommonDataKinds.Email.TYPE_OTHER;
                    if (param != null) {
                        paramString = param.toString();
                        paramString = paramString.toUpperCase();

                        if (paramString.contains("X-MOT-HOME")) {
                          type = CommonDataKinds.Email.TYPE_HOME;
                        } else if (paramString.contains("X-MOT-WORK")) {
                          type = CommonDataKinds.Email.TYPE_WORK;
                        } else if (paramString.contains("X-MOT-OTHER")) {
                          type = CommonDataKinds.Email.TYPE_OTHER;
                        }
                    }
                    contactRecord.addEmail(new ContactCustomData(value.toString(), type, null));
                }
            }
        });

        mVCardPropertyParsers.put("TITLE", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {

                    // The last organization could either be empty or it already has a company and this one
                    // has title. Must save into the same organization objectt.

                    ContactOrg lastOrg = null;

                    // TITLE and ORG each fill the missing half of the most recent organization.
                    // The last entry is taken off the list from getOrganizations and, if its title
                    // is unset, receives this value and goes back at the end. So ORG:Acme followed
                    // by TITLE:Engineer yields one organization, while two TITLE lines in a row
                    // yield two; an entry that already has a title is put back unchanged and a new
                    // one is built below.
                    List<ContactOrg> orgsList = contactRecord.getOrganizations();
                    final int orgsListSize = orgsList.size();
                    if (orgsListSize > 0) {
                        lastOrg = orgsList.remove(orgsList.size() - 1);
                        if (lastOrg.mTitle == null) {
                            lastOrg.mTitle = processValue(param, value).toString();
                        } else {
                            contactRecord.addOrganization(lastOrg);
                            lastOrg = null;
                        }
                    }

                    // Only a newly built organization reads its type from the parameter: it
                    // defaults to TYPE_WORK and becomes TYPE_OTHER only for X-MOT-OTHER. When an
                    // existing entry is completed, this line's parameters affect only how the
                    // value is decoded.
                    if (null == lastOrg) {
                        int type = CommonDataKinds.Organization.TYPE_WORK;
                        if (param != null) {
                            String paramString = param.toString();
                            paramString = paramString.toUpperCase();

                            if (paramString.contains("X-MOT-WORK")) {
                                type = CommonDataKinds.Organization.TYPE_WORK;
                            } else if (paramString.contains("X-MOT-OTHER")) {
                                type = CommonDataKinds.Organization.TYPE_OTHER;
                            }
                        }

                        lastOrg = new ContactOrg(null, processValue(param, value).toString(), type, null);
                    }

                    contactRecord.addOrganization(lastOrg);
                }
            }
        });

        mVCardPropertyParsers.put("ORG", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {

                    // The last organization could either be empty or it already has a company and this one
                    // has title. Must save into the same organization objectt.

                    ContactOrg lastOrg = null;

                    // Mirror of the TITLE logic for the company slot: a company is written into
                    // the last organization only when it has none, so TITLE:Engineer followed by
                    // ORG:Acme also pairs into one entry.
                    List<ContactOrg> orgsList = contactRecord.getOrganizations();
                    final int orgsListSize = orgsList.size();
                    if (orgsListSize > 0) {
                        lastOrg = orgsList.remove(orgsList.size() - 1);
                        if (lastOrg.mCompany == null) {
                            lastOrg.mCompany = processValue(param, value).toString();
                        } else {
                            contactRecord.addOrganization(lastOrg);
                            lastOrg = null;
                        }
                    }

                    if (null == lastOrg) {
                        int type = CommonDataKinds.Organization.TYPE_WORK;
                        if (param != null) {
                            String paramString = param.toString();
                            paramString = paramString.toUpperCase();

                            if (paramString.contains("X-MOT-WORK")) {
                                type = CommonDataKinds.Organization.TYPE_WORK;
                            } else if (paramString.contains("X-MOT-OTHER")) {
                                type = CommonDataKinds.Organization.TYPE_OTHER;
                            }
                        }

                        lastOrg = new ContactOrg(processValue(param, value).toString(), null, type, null);
                    }

                    contactRecord.addOrganization(lastOrg);
                }
            }
        });

        // Each NOTE line adds a separate note with its value decoded and unescaped.
        mVCardPropertyParsers.put("NOTE", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = processValue(param, value).toString();
                    contactRecord.addNote(new ContactData(value.toString()));
                }
            }
        });

        // Reads the raw value without processValue and compares it case-insensitively after
        // trimming; only "true" sets the flag, and any other value leaves the record as it was
        // instead of clearing it.
        mVCardPropertyParsers.put("X-MOT-STARED", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = value.toString().trim().toLowerCase();
                    if (value.equals("true")) {
                        contactRecord.setIsStarred(true);
                    }
                }
            }
        });

        // Same rule as X-MOT-STARED: only a trimmed, case-insensitive "true" turns voicemail
        // forwarding on.
        mVCardPropertyParsers.put("X-MOT-VOICEMAIL", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    value = value.toString().trim().toLowerCase();
                    if (value.equals("true")) {
                        contactRecord.setForwardVoicemail(true);
                    }
                }
            }
        });

        // The ringtone value is decoded and unescaped like other text and stored as given.
        mVCardPropertyParsers.put("X-MOT-RINGTONE", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    contactRecord.setRingtoneUri(processValue(param, value).toString());
                }
            }
        });

        // Each X-MOT-GROUP line adds one group name, so a card in several groups repeats the
        // property.
        mVCardPropertyParsers.put("X-MOT-GROUP", new VCardPropertyParser() {
            @Override
            public void parseVCardProperty(CharSequence param, CharSequence value,
                    ContactRecord contactRecord) {
                /*
                 * Do nothing if value is null
                 */
                if (value != null) {
                    contactRecord.addGroup(processValue(param, value).toString());
                }
            }
        });
    }

    /**
     * Matches runs of characters outside [a-zA-Z0-9_]; used by trimString for the address
     * duplicate test.
     */
    private static final Pattern NONWORDSEQUENCE = Pattern.compile("[\\W]+");

    /**
     * Determines if the given data stream is vCard
     *
     * @param data
     * @return true if the data is a valid vCard, false otherwise
     */
    public boolean isDataValid(InputStream data) throws IOException {
        // Walks the unfolded lines with a single open/closed flag, so cards may not nest: a second
        // BEGIN before END, or an END with no open card, fails at once. This consumes data.
        VCardReader reader = new VCardReader(data);
        boolean stillInsideVCard = false;
        boolean foundVCard = false;
        // Each matcher is reset onto each line instead of being rebuilt; matches() requires the
        // whole line to be BEGIN:VCARD or END:VCARD, with an optional group prefix, surrounding
        // whitespace and any letter case.
        Matcher begin = PATTERN_VCARD_BEGIN.matcher("");
        Matcher end = PATTERN_VCARD_END.matcher("");

        try {
            StringBuilder nextLine;

            while (null != (nextLine = reader.readNextUnfoldedLine())) {
                if (begin.reset(nextLine).matches()) {
                    if (stillInsideVCard) {
                        return false;
                    }

                    stillInsideVCard = true;
                    foundVCard = true;
                } else if (end.reset(nextLine).matches()) {
                    if (!stillInsideVCard) {
                        return false;
                    }

                    stillInsideVCard = false;
                }
            }
        } finally {
            IOUtilities.closeStream(reader);
        }

        // Valid only if at least one card was seen and the last one was closed; an empty stream,
        // or one ending inside a card, returns false.
        if (!foundVCard) {
            return false;
        } else if (stillInsideVCard) {
            return false;
        }

        return true;
    }

    /**
     * Returns the number of contacts the accessor reports as created, which can be lower than the
     * number of cards parsed.
     */
    public int importData(Context appContext, InputStream data, String accountsIds) throws IOException {

        int commitedRecords = 0;

        VCardReader reader = new VCardReader(data);
        List<ContactRecord> rows = new LinkedList<ContactRecord>();
        final Matcher contentLine = PATTERN_CONTENTLINE.matcher("");
        final HashMap<String, VCardPropertyParser> VCardTypeParsers = mVCardPropertyParsers;

        long bytesProcessedInThisBatch = 0;
        int recordsPerTransaction = 0;
        String accountId = null;
        String accountType = null;
        // accountsIds is read as "<id>;<type>" split at the first semicolon, so "acct;com.example"
        // gives id "acct" and type "com.example"; without a semicolon, or when null, both stay
        // null and every record gets null account fields.
        if (accountsIds != null) {
            int colonIndex = accountsIds.indexOf(";");
            if (colonIndex >= 0 && colonIndex < accountsIds.length()) {
                accountId = accountsIds.substring(0, colonIndex);
                accountType = accountsIds.substring(colonIndex + 1);
            }
        }
        try {
            StringBuilder nextRecord;

            // Each call returns the body lines between BEGIN:VCARD and END:VCARD, each ending in
            // the CRLF that PATTERN_CONTENTLINE requires; a card cut off before its END is not
            // returned.
            while (null != (nextRecord = reader.readNextVCardObject())) {

                final ContactRecord contactRecord = new ContactRecord();
                contactRecord.setAccount(accountId, accountType);

                // Size is the character length of the unfolded body including the added CRLFs, and
                // it drives the batching below.
                long recordSize = nextRecord.length();

                contentLine.reset(nextRecord);
                while (contentLine.find()) {
                    // Group 2 is the name after any "group." prefix and group 3 the whole
                    // parameter run with its leading semicolons; the value is group 13 because
                    // groups 4 to 12 sit inside the repeated parameter pattern. Group 3 always
                    // takes part in a match, so parsers receive an empty string rather than null
                    // when a line has no parameters: "TEL;TYPE=CELL:555" gives "TEL", ";TYPE=CELL"
                    // and "555".
                    final String propertyName = contentLine.group(CONTENTLINE_NAME_GROUP);
                    final String propertyParams = contentLine.group(CONTENTLINE_PARAM_GROUP);
                    final String propertyValue = contentLine.group(CONTENTLINE_VALUE_GROUP);
                    if (propertyName != null) {
                        VCardPropertyParser parser;

                        // Lookup uses the upper-cased name, so "tel" and "TEL" reach the same
                        // parser; names without a parser are ignored.
                        if ((parser = VCardTypeParsers.get(propertyName.toUpperCase())) != null) {
                            parser.parseVCardProperty(propertyParams, propertyValue, contactRecord);
                        }
                    }
                }

                // Large records are written one by one, smaller ones in batches
                if (recordSize >= 51200L) {
                    // A record of 51200 characters or more is created on its own right away, ahead
                    // of any smaller records still waiting in rows, so contacts are not written
                    // strictly in input order; a positive result from createContact counts as one
                    // commit.
                    int created = 0;

                    created = (int) ContactAccessor.getInstance(appContext).createContact(
                            appContext, contactRecord);

                    if (created > 0) {
                        commitedRecords++;
                    }
                } else {
                    // Smaller records accumulate until their combined size reaches 51200
                    // characters or 100 records are waiting: 100 cards of 300 characters commit on
                    // the count, while cards of 20000 characters commit after the third, since
                    // 60000 passes the limit.
                    bytesProcessedInThisBatch += recordSize;
                    rows.add(contactRecord);

                    recordsPerTransaction++;
                    final boolean commitBatch = bytesProcessedInThisBatch >= 51200L
                            || recordsPerTransaction >= 100;

                    if (commitBatch) {
                        // Both counters and rows are reset after each batch so the next batch
                        // starts empty.
                        bytesProcessedInThisBatch = 0;
                        recordsPerTransaction = 0;

                        int created = 0;

                        created = ContactAccessor.getInstance(appContext).createContacts(appContext,
                                rows);


                        commitedRecords += created;

                        rows.clear();
                    }
                }
            }

            // Writes the rows still pending after the last threshold commit; the size counter
            // serves as the pending test.
            if (bytesProcessedInThisBatch != 0) {
                int created = 0;

                created = ContactAccessor.getInstance(appContext).createContacts(appContext,
                        rows);

                commitedRecords += created;
            }
        } finally {
            // Runs on success and on an IOException alike; rows not yet committed when an
            // exception escapes are discarded.
            IOUtilities.closeStream(reader);
            rows.clear();
        }
        return commitedRecords;
    }

    /**
     * The reader decoded the stream as ISO-8859-1, which maps each byte to one char, so encoding
     * back with the same charset recovers the original bytes for any char below 256; the platform
     * default is used only if ISO-8859-1 is unavailable.
     */
    private static byte[] convertToBytes(CharSequence value) {
        byte result[];

        try {
            result = value.toString().getBytes(VCARD_DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            result = value.toString().getBytes();
        }

        return result;
    }

    /**
     * Decodes a content transfer encoded data
     *
     * @param data data to be decoded
     * @param bits type of encoding
     * @return decoded data if `bits' can be handled, data otherwise
     */
    private static byte[] contentTransferDecode(byte[] data, String bits) {
        // Compares the encoding name case-insensitively; 7BIT, 8BIT, "default" and unknown names
        // return the input array itself, not a copy.
        byte[] ret = data;

        if (bits != null) {
            bits = bits.toUpperCase();
            if (bits.equals(ENCODING_QUOTEDPRINTABLE)) {
                ret = QuotedPrintable.decode(data);
            } else if (bits.equals(ENCODING_BASE64) || bits.equals(ENCODING_B)) {
                ret = Base64.decode(data);
            } else if (bits.equals(ENCODING_7BIT)) {
                // Does Nothing
            } else if (bits.equals(ENCODING_8BIT)) {
                // Does Nothing
            }
        }

        return ret;
    }

    /**
     * Unescapes a char sequence
     *
     * @param s char sequence to be escaped
     * @return unescaped char sequence
     */
    private static CharSequence unescapeCharSequence(CharSequence s) {
        int i, length;
        char bf, af;
        StringBuilder out;

        length = s.length();
        out = new StringBuilder(length);

        // Handles the escapes \\, \;, \, and \n or \N: the first three emit the escaped character,
        // \n emits a newline, and any other backslash, including a trailing one, is copied as is.
        // For example a\;b\nc becomes a;b, a newline, then c.
        for (i = 0; i < length; i++) {
            bf = s.charAt(i);

            if (bf == '\\' && i < length - 1) {
                af = s.charAt(i + 1);

                if (af == '\\' || af == ';' || af == ',') {
                    bf = s.charAt(++i);
                } else if (bf == '\\' && i < length - 1) {
                    af = s.charAt(i + 1);
                    if (af == 'n' || af == 'N') {
                        i++;
                        bf = '\n';
                    }
                }
            }
            out.append(bf);
        }

        return out;
    }

    /**
     * Serializes a ';' separated value
     *
     * @param value to be serialized
     * @return processed value
     */
    private static CharSequence serializeSemiColonSeparatedValue(CharSequence value) {
        // Empty components are dropped and the rest joined with single spaces; leading empties are
        // skipped first, so no space precedes the first component. An all-empty value such as
        // ";;;" gives an empty string, and null is returned as null.
        if (value != null) {
            String comps[];
            int i, n;
            StringBuilder sb;

            comps = value.toString().split(";");
            n = comps.length;
            sb = new StringBuilder(value.length());

            for (i = 0; i < n && comps[i].length() == 0; i++)
                ;
            if (i < n) {
                sb.append(comps[i]);
            }

            for (++i; i < n; i++) {
                if (comps[i].length() > 0) {
                    sb.append(" ").append(comps[i]);
                }
            }

            value = sb;
        }

        return value;
    }

    /**
     * Processes a value by considering its parameter (the way the value is
     * encoded, etc.).
     *
     * @param param parameter part of the value
     * @param value value part of the value
     * @return processed value
     */
    private static CharSequence processValue(CharSequence param, CharSequence value) {
        // With a parameter, the value is decoded in an order that matters: back to raw bytes, then
        // transfer decoding, then charset decoding, so =C3=A9 marked quoted-printable with
        // CHARSET=UTF-8 yields the single character é. Without CHARSET the bytes are read with the
        // platform default charset. Backslash escapes are undone only when there is no transfer
        // encoding, and a null param returns the value untouched.
        byte[] bytes;

        if (param != null) { // If there's a param, then we must process it
            bytes = convertToBytes(value);

            String encoding = parseEncodingParameter(param);
            if (encoding != null) {
                bytes = contentTransferDecode(bytes, encoding);
            }

            String charset = parseCharsetParameter(param);
            if (charset != null) {
                try {
                    value = new String(bytes, charset);
                } catch (UnsupportedEncodingException e) {
                    value = new String(bytes);
                }
            } else {
                value = new String(bytes);
            }

            if (encoding == null || ENCODING_DEFAULT.equals(encoding)) {
                value = unescapeCharSequence(value);
            }
        }

        return value;
    }

    /**
     * Parses the encoding parameter
     *
     * @param param to be parsed
     * @return encoding or null if no encondig is specified
     */
    private static String parseEncodingParameter(CharSequence param) {
        // Searches the whole parameter string, so the encoding may be given as ENCODING=... or as
        // a bare token; QUOTED-PRINTABLE is tested before BASE64, and ENCODING=B is checked only
        // after BASE64 has been ruled out. Any non-null parameter without these markers, including
        // an empty one, yields "default", so null means only that param was null.
        String encoding = null;

        if (param != null) {
            encoding = param.toString().toUpperCase();

            if (encoding.contains(ENCODING_QUOTEDPRINTABLE)) {
                encoding = ENCODING_QUOTEDPRINTABLE;
            } else if (encoding.contains(ENCODING_BASE64)) {
                encoding = ENCODING_BASE64;
            } else if (encoding.contains("ENCODING=" + ENCODING_B)) {
                encoding = ENCODING_B;
            } else {
                encoding = ENCODING_DEFAULT;
            }
        }

        return encoding;
    }

    /**
     * Parses the charset parameter
     *
     * @param param to be parsed
     * @return charset or null if no charset is specified
     */
    private static String parseCharsetParameter(CharSequence param) {
        // Takes the text after CHARSET= up to the next semicolon or the end, upper-cased:
        // ";CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE" gives "UTF-8". Returns null when param is
        // null or names no charset.
        String charset = null;

        if (param != null) {
            charset = param.toString().toUpperCase();
            int charSetIndex = charset.indexOf("CHARSET=");

            if (charSetIndex != -1) {
                charSetIndex += 8;

                int endIndex = charset.indexOf(";", charSetIndex);
                if (endIndex == -1) {
                    endIndex = charset.length();
                }

                charset = charset.substring(charSetIndex, endIndex);
            } else {
                charset = null;
            }
        }

        return charset;
    }

    /**
     * Replaces all non-word characters with nothing
     *
     * @param str to be processed
     * @return processed str
     */
    private static String trimString(String str) {
        // Example: "12 Main St., Apt #4" becomes "12MainStApt4"; underscores survive because they
        // count as word characters.
        return NONWORDSEQUENCE.matcher(str).replaceAll("");
    }

    /**
     * Interface for classes capable to parse vCard properties
     */
    private interface VCardPropertyParser {
        /**
         * Parses a vCard property
         *
         * @param param parameter part of the vCard property
         * @param value value part of the vCard property
         * @param contactRecord to be updated with the data parsed
         */
        public void parseVCardProperty(
                CharSequence param, CharSequence value, ContactRecord contactRecord);
    }

    /**
     * Line-oriented reader that keeps one physical line of lookahead in nextLine, because a
     * logical line ends only when the following physical line turns out not to continue it.
     */
    private static class VCardReader extends Reader {

        private static final int IO_BUFFER_SIZE = 1024*8;
        private static final int STRINGBUILDER_BUFFER_SIZE = 1024;
        private BufferedReader mReader;

        public VCardReader(InputStream is) {
            first = true;
            nextLine = null;
            try {
                // ISO-8859-1 turns every byte into exactly one char, which lets convertToBytes
                // restore the original bytes later for charset and base64 decoding.
                mReader = new BufferedReader(new InputStreamReader(is, VCARD_DEFAULT_ENCODING), IO_BUFFER_SIZE);
            } catch (UnsupportedEncodingException e) {
                mReader = new BufferedReader(new InputStreamReader(is), IO_BUFFER_SIZE);
            }
        }

        /**
         * first marks that the opening line has not been read yet; after that, a null nextLine
         * means the stream is exhausted.
         */
        private boolean first;
        private String nextLine;

        public StringBuilder readNextUnfoldedLine() throws IOException {

            BufferedReader reader = mReader;
            StringBuilder s = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
            
            // Both branches build a logical line the same way and differ only in where its first
            // physical line comes from: the stored lookahead or, on the first call, a fresh read.
            if (nextLine != null) { // There's an existing next line from previous iteration
                s.append(nextLine);

                // Quoted printable, has soft line feed and has more than one line to be appended
                if (nextLine.endsWith("=")
                        && nextLine.toUpperCase().contains("QUOTED-PRINTABLE")
                        && (nextLine = reader.readLine()) != null) {
                    // A quoted-printable line ending in = continues on the next physical line: the
                    // soft-break = is removed and following lines are appended while each also
                    // ends in =. For example "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd"
                    // becomes "NOTE;ENCODING=QUOTED-PRINTABLE:abcd"; only the first line is
                    // checked for the QUOTED-PRINTABLE marker.
                    do {
                        s.deleteCharAt(s.length() - 1);
                        s.append(nextLine);
                    } while (nextLine.endsWith("=") && ((nextLine = reader.readLine()) != null));
                }

                /*
                 * If next line is a soft line feed (which is a string that
                 * starts with white space or tab), then it should be unfolded
                 * See RFC2425
                 */
                while ((nextLine = reader.readLine()) != null)
                {
                    // Folding: a line starting with a space or tab continues the current one with
                    // only that first character removed, so "NOTE:hello" followed by " world"
                    // gives "NOTE:helloworld". The first line that does not continue stays in
                    // nextLine for the next call.
                    if(nextLine.length() > 0)
                    {
                        if(nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t')
                        {
                            s.append(nextLine.substring(1));
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        // An empty line ends the logical line and is itself returned by the next
                        // call as an empty logical line.
                        break;
                    }
                    
                }
            } else if (true == first && (nextLine = reader.readLine()) != null) { // No existing next
                                                         // line (FIRST LINE OF
                                                         // FILE)
                first = false;
                // first was cleared just before this, so later calls rely only on nextLine; for an
                // empty stream the readLine above returned null, first stays set and the method
                // returns null.
                s.append(nextLine);

                // Quoted printable, has soft line feed and has more than one line to be appended
                if ((nextLine.endsWith("=") && nextLine.toUpperCase().contains("QUOTED-PRINTABLE"))
                        && (nextLine = reader.readLine()) != null) {
                    do {
                        s.deleteCharAt(s.length() - 1);
                        s.append(nextLine);
                    } while (nextLine.endsWith("=") && ((nextLine = reader.readLine()) != null));
                }

                /*
                 * If next line is a soft line feed (which is a string that
                 * starts with white space or tab), then it should be unfolded
                 * See RFC2425
                 */
                while ((nextLine = reader.readLine()) != null)
                {
                    if(nextLine.length() > 0)
                    {
                        if(nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t')
                        {
                            s.append(nextLine.substring(1));
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            } else {
                // Reached when the lookahead is null after the first line was read, meaning the
                // stream is exhausted, or when the stream had no lines at all.
                s = null;
            }
            return s;
        }

        public StringBuilder readNextVCardObject() throws IOException {
            Matcher begin = PATTERN_VCARD_BEGIN.matcher("");
            Matcher end = PATTERN_VCARD_END.matcher("");
            StringBuilder nextVCard = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
            StringBuilder nextLine;

            // Lines before a BEGIN:VCARD, including anything between cards, are discarded; the
            // BEGIN and END lines themselves are not part of the returned body.
            while (((nextLine = readNextUnfoldedLine()) != null) && !begin.reset(nextLine).matches()) {
                // keep looking until (nextLine == null) or start of a vcard
            }

            if (nextLine != null) {
                // A BEGIN line inside an open card gets no special handling here and becomes part
                // of the body.
                while (((nextLine = readNextUnfoldedLine()) != null) && !end.reset(nextLine).matches()) {
                     nextVCard.append(nextLine).append("\r\n");
                }
            }

            // nextLine is null only when the stream ended before an END:VCARD or before any BEGIN,
            // so a truncated final card yields null and ends the import loop instead of returning
            // a partial body.
            return (nextLine == null) ? null : nextVCard;
        }

        /**
         * Closing the BufferedReader also closes the InputStreamReader under it and, with it, the
         * supplied stream.
         */
        @Override
        public void close() throws IOException {
            if (mReader != null) {
                mReader.close();
            }
        }

        /**
         * Reads straight from the buffered reader without consulting nextLine, so a pending
         * lookahead line is not returned here.
         */
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            return mReader.read(cbuf, off, len);
        }
    }
}
