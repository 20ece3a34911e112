/*
 * Writes contacts as vCard 3.0 text to an output stream, one record per contact. The group-based
 * export gets contact ids from ContactAccessor and hands them to the list-based export. That
 * export loads each contact with its picture and passes it to writeVCardRecord. writeVCardRecord
 * builds each property line in the shared mBuilder, escapes the value with escapeCharSequence,
 * folds the line with foldLines and writes it as UTF-8 bytes. The custom-types flag chooses
 * between X-MOT typed property names and plain ones, and it also controls whether the starred,
 * voicemail, ringtone and group lines are written. Because mBuilder is instance state, calls on
 * one instance must not overlap.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Class that exports contact information in vCard format.
 * As defined in RFC 2426.
 */
class VCardExporter implements Exporter {
    /**
     * CRLF ends every property line and also begins each fold sequence.
     */
    private static final String CRLF = "\r\n";
    /**
     * Written at the start of every record without escaping or folding; it already ends in CRLF.
     */
    private static final String BEGIN_VERSION = "BEGIN:VCARD" + CRLF + "VERSION:3.0" + CRLF;
    private static final String END = "END:VCARD" + CRLF;
    /**
     * The name prefixes end in a colon, so the escaped value is appended directly after them.
     */
    private static final String N = "N;CHARSET=UTF-8:";
    private static final String FN = "FN;CHARSET=UTF-8:";
    private static final String GROUP = "X-MOT-GROUP;CHARSET=UTF-8:";

    /**
     * Plain TEL is the fallback for unmapped phone types, and for type 7 when custom types are
     * off.
     */
    private static final String TEL = "TEL;CHARSET=UTF-8:";
    private static final String TEL_HOME = "TEL;CHARSET=UTF-8;TYPE=HOME:";
    private static final String TEL_CELL = "TEL;CHARSET=UTF-8;TYPE=CELL:";
    private static final String TEL_WORK = "TEL;CHARSET=UTF-8;TYPE=WORK:";
    private static final String TEL_FAX_WORK = "TEL;CHARSET=UTF-8;TYPE=FAX,WORK:";
    private static final String TEL_FAX_HOME = "TEL;CHARSET=UTF-8;TYPE=FAX,HOME:";
    private static final String TEL_PAGER = "TEL;CHARSET=UTF-8;TYPE=PAGER:";
    private static final String TEL_OTHER = "TEL;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

    /**
     * With custom types off, plain EMAIL is the only email prefix used, whatever the stored type.
     */
    private static final String EMAIL = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET:";
    private static final String EMAIL_HOME = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-HOME:";
    private static final String EMAIL_WORK = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-WORK:";
    private static final String EMAIL_OTHER = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-OTHER:";

    /**
     * Each address produces an ADR line and a LABEL line from the matching prefix family: plain,
     * HOME, WORK or X-MOT-OTHER.
     */
    private static final String ADR = "ADR;CHARSET=UTF-8:";
    private static final String ADR_HOME = "ADR;CHARSET=UTF-8;TYPE=HOME:";
    private static final String ADR_WORK = "ADR;CHARSET=UTF-8;TYPE=WORK:";
    private static final String ADR_OTHER = "ADR;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

    private static final String LABEL = "LABEL;CHARSET=UTF-8:";
    private static final String LABEL_HOME = "LABEL;CHARSET=UTF-8;TYPE=HOME:";
    private static final String LABEL_WORK = "LABEL;CHARSET=UTF-8;TYPE=WORK:";
    private static final String LABEL_OTHER = "LABEL;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

    private static final String ORG = "ORG;CHARSET=UTF-8:";
    /**
     * These two typed ORG prefixes are used only when custom types are enabled, and unlike ORG
     * they carry no CHARSET parameter.
     */
    private static final String ORG_WORK = "ORG;X-MOT-TYPE=X-MOT-WORK:";
    private static final String ORG_OTHER = "ORG;X-MOT-TYPE=X-MOT-OTHER:";

    private static final String TITLE = "TITLE;CHARSET=UTF-8:";

    private static final String NOTE = "NOTE;CHARSET=UTF-8:";

    /**
     * The photo text is whatever Base64.encode returns, appended after this prefix.
     */
    private static final String PHOTO = "PHOTO;ENCODING=b:";

    /**
     * STARRED and VOICEMAIL already end in CRLF and are short, so they are written directly
     * without folding.
     */
    private static final String STARRED = "X-MOT-STARED:true" + CRLF;
    private static final String RINGTONE = "X-MOT-RINGTONE;CHARSET=UTF-8:";
    private static final String VOICEMAIL = "X-MOT-VOICEMAIL:true" + CRLF;

    /**
     * The first output line holds 74 chars, and each continuation line is a space plus 73 chars,
     * so every folded line is 74 chars before its CRLF. Lengths count UTF-16 chars, not encoded
     * bytes.
     */
    private static final int FOLD_THRESHOLD = 74;
    private static final String FOLD_SEQUENCE = CRLF + " ";
    private static final int FOLDED_LINE_DATA_LENGTH = 73;
    /**
     * Starting capacity of the shared builder; it grows on its own for long lines such as a photo.
     */
    private static final int STRINGBUILDER_BUFFER_SIZE = 2048;
    /**
     * Charset name passed to every getBytes call. An unsupported name would raise
     * UnsupportedEncodingException, which is an IOException and so is covered by the declared
     * throws.
     */
    private static final String encoding = "UTF-8";
    
    // Flag for use of custom TYPE fields
    private boolean mEnableCustomTypes = false;

    /**
     * Reused for every property line, and each use starts with setLength(0). foldLines may return
     * this same builder, so its text must be converted and written before the next reset.
     */
    private StringBuilder mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

    /**
     * Custom types stay off, so only plain property names are written and the X-MOT metadata lines
     * are skipped.
     */
    public VCardExporter() {
        super();
    }

    /**
     * Passing true turns on the X-MOT typed variants and the starred, voicemail, ringtone and
     * group lines.
     */
    public VCardExporter(boolean useCustomTypes) {
        super();
        mEnableCustomTypes = useCustomTypes;
    }

    /**
     * Returns the count from the list-based overload, using the ids ContactAccessor supplies for
     * the group.
     */
    @Override
    public int exportData(Context context, String group, OutputStream out) throws IOException {
        return exportData(context,
            ContactAccessor.getInstance(context).getContactIds(context, group, false), out);
    }

    @Override
    public int exportData(Context context, List<Long> contactIds, OutputStream out)
        throws IOException {

        // Counts the records written. An empty list writes nothing and returns 0, and an id listed
        // twice is exported and counted twice.
        int exportedContacts = 0;
        // Export contacts one at a time in vCard format
        for (Long id : contactIds) {
            // Each contact is fetched with its picture so the PHOTO line can be written.
            ContactRecord cr = ContactAccessor.getInstance(context).getNonRestrictedContactWithPicture(context, id);
            // An IOException here escapes the loop, leaving the stream holding the earlier records
            // and possibly part of this one.
            writeVCardRecord(cr, out);
            ++exportedContacts;
        }
        return exportedContacts;
    }

    /**
     * Writes one record from BEGIN to END. Sections come in a fixed order: names, notes, phones,
     * emails, addresses, organizations, photo, then the optional metadata. Within each section,
     * items keep their list order.
     */
    private void writeVCardRecord(ContactRecord cr, OutputStream out) throws IOException {
        // Begin the vCard record
        StringBuilder buffer = mBuilder;
        out.write(BEGIN_VERSION.getBytes(encoding));

        // Write name
        String name = cr.getName();
        // FN and N are written even for a contact with no name, with empty values.
        if (name != null) {
            CharSequence cs = escapeCharSequence(name);
            buffer.setLength(0);
            buffer.append(FN).append(cs).append(CRLF);
            out.write(foldLines(buffer).toString().getBytes(encoding));
            buffer.setLength(0);
            // The whole escaped name goes into the first N component. The four semicolons add the
            // empty given-name, additional-name, prefix and suffix components, so "Smith" becomes
            // "N;CHARSET=UTF-8:Smith;;;;".
            buffer.append(N).append(cs).append(";;;;").append(CRLF);
            out.write(foldLines(buffer).toString().getBytes(encoding));
        } else {
            buffer.setLength(0);
            buffer.append(FN).append(CRLF);
            out.write(foldLines(buffer).toString().getBytes(encoding));
            
            buffer.setLength(0);
            buffer.append(N).append(";;;;").append(CRLF);
            out.write(foldLines(buffer).toString().getBytes(encoding));
        }

        // Write notes
        if (cr.hasNotes()) {
            List<ContactRecord.ContactData> notes = cr.getNotes();
            for (ContactRecord.ContactData cd : notes) {
                CharSequence cs = escapeCharSequence(cd.mValue);
                buffer.setLength(0);
                buffer.append(NOTE);
                buffer.append(cs).append(CRLF);
                out.write(foldLines(buffer).toString().getBytes(encoding));
            }
        }

        // Write phones
        if (cr.hasPhones()) {
            List<ContactRecord.ContactCustomData> phones = cr.getPhones();
            for (ContactRecord.ContactCustomData ccd : phones) {
                CharSequence value = escapeCharSequence(ccd.mValue);
                buffer.setLength(0);
                // Stored types map to prefixes: 1 HOME, 2 CELL, 3 WORK, 4 FAX,WORK, 5 FAX,HOME, 6
                // PAGER. Type 7 gets X-MOT-OTHER only with custom types on, and any other value
                // gets plain TEL.
                switch (ccd.mType) {
                    case 2:
                        buffer.append(TEL_CELL);
                        break;

                    case 1:
                        buffer.append(TEL_HOME);
                        break;

                    case 3:
                        buffer.append(TEL_WORK);
                        break;

                    case 5:
                        buffer.append(TEL_FAX_HOME);
                        break;

                    case 4:
                        buffer.append(TEL_FAX_WORK);
                        break;

                    case 6:
                        buffer.append(TEL_PAGER);
                        break;

                    case 7:
                        if (mEnableCustomTypes) {
                            buffer.append(TEL_OTHER);
                        } else {
                            buffer.append(TEL);
                        }
                        break;

                    default:
                        buffer.append(TEL);
                        break;
                }
                buffer.append(value).append(CRLF);
                out.write(foldLines(buffer).toString().getBytes(encoding));
            }
        }

        // write emails
        if (cr.hasEmails()) {
            List<ContactRecord.ContactCustomData> emails = cr.getEmails();
            for (ContactRecord.ContactCustomData ccd : emails) {
                CharSequence value = escapeCharSequence(ccd.mValue);
                // If there are custom types, use the type label names
                buffer.setLength(0);
                // With custom types on, 1, 2 and 3 map to the X-MOT home, work and other variants,
                // and any other type gets plain EMAIL.
                if (mEnableCustomTypes) {
                    switch (ccd.mType) {
                        case 1:
                            buffer.append(EMAIL_HOME);
                            break;
                        case 2:
                            buffer.append(EMAIL_WORK);
                            break;
                        case 3:
                            buffer.append(EMAIL_OTHER);
                            break;
                        default:
                            buffer.append(EMAIL);
                            break;
                    }
                } else {
                    buffer.append(EMAIL);
                }
                buffer.append(value).append(CRLF);
                out.write(foldLines(buffer).toString().getBytes(encoding));
            }
        }

        // Write address
        if (cr.hasAddresses()) {
            List<ContactRecord.ContactCustomData> addresses = cr.getAddresses();
            for (ContactRecord.ContactCustomData ccd : addresses) {
                CharSequence value = escapeCharSequence(ccd.mValue);
                buffer.setLength(0);
                // Types 1 and 2 choose HOME and WORK, and type 3 chooses X-MOT-OTHER when custom
                // types are on. Every other case uses the plain ADR and LABEL prefixes.
                switch (ccd.mType) {
                    case 1:
                        // Write ADR field
                        buffer.setLength(0);
                        buffer.append(ADR_HOME);
                        buffer.append(";;"); // no PO box or extended address
                        // The whole escaped address goes into the third of seven components, so "1
                        // Main St" is written as ";;1 Main St;;;;".
                        buffer.append(value);
                        buffer.append(";;;;"); // no City, State, Zip, or Country
                        buffer.append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        // Write a corresponding LABEL field
                        buffer.setLength(0);
                        buffer.append(LABEL_HOME);
                        // The LABEL line repeats the same escaped value as free text.
                        buffer.append(value).append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        break;

                    case 2:
                        // Write ADR field
                        buffer.setLength(0);
                        buffer.append(ADR_WORK);
                        buffer.append(";;"); // no PO box or extended address
                        buffer.append(value);
                        buffer.append(";;;;"); // no City, State, Zip, or Country
                        buffer.append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        // Write a corresponding LABEL field
                        buffer.setLength(0);
                        buffer.append(LABEL_WORK);
                        buffer.append(value).append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        break;

                    case 3:
                        if (mEnableCustomTypes) {
                            // Write ADR field
                            buffer.setLength(0);
                            buffer.append(ADR_OTHER);
                            buffer.append(";;"); // no PO box or extended address
                            buffer.append(value);
                            buffer.append(";;;;"); // no City, State, Zip, or Country
                            buffer.append(CRLF);
                            out.write(foldLines(buffer).toString().getBytes(encoding));
                            // Write a corresponding LABEL field
                            buffer.setLength(0);
                            buffer.append(LABEL_OTHER);
                            buffer.append(value).append(CRLF);
                            out.write(foldLines(buffer).toString().getBytes(encoding));
                            break;
                        } else {
                            // With custom types off, type 3 has no break here and falls through to
                            // the plain ADR and LABEL lines below.
                            buffer.setLength(0);
                        }
                    default:
                        // other
                        // Write ADR field
                        buffer.append(ADR);
                        buffer.append(";;"); // no PO box or extended address
                        buffer.append(value);
                        buffer.append(";;;;"); // no City, State, Zip, or Country
                        buffer.append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        // Write a corresponding LABEL field
                        buffer.setLength(0);
                        buffer.append(LABEL);
                        buffer.append(value).append(CRLF);
                        out.write(foldLines(buffer).toString().getBytes(encoding));
                        break;
                }
            }
        }

        // Write organizations
        if (cr.hasOrganizations()) {
            List<ContactRecord.ContactOrg> orgs = cr.getOrganizations();
            for (ContactRecord.ContactOrg co : orgs) {
                // Company and title are checked separately, so one organization may produce an ORG
                // line, a TITLE line, both or neither.
                if (co.mCompany != null) {
                    CharSequence value = escapeCharSequence(co.mCompany);
                    buffer.setLength(0);
                    if (mEnableCustomTypes) {
                        // With custom types on, type 1 maps to the X-MOT work variant, type 2 to
                        // the other variant, and anything else to plain ORG.
                        switch(co.mType) {
                            case 1:
                                buffer.append(ORG_WORK);
                                break;
                            case 2:
                                buffer.append(ORG_OTHER);
                                break;
                            default:
                                // If there is no typing, use the plain ORG field
                                buffer.append(ORG);
                                break;
                        }
                    } else {
                        buffer.append(ORG);
                    }
                    buffer.append(value).append(CRLF);
                    out.write(foldLines(buffer).toString().getBytes(encoding));
                }
                // TITLE is written without a type, whatever the organization's type.
                if (co.mTitle != null) {
                    CharSequence value = escapeCharSequence(co.mTitle);
                    buffer.setLength(0);
                    buffer.append(TITLE);
                    buffer.append(value).append(CRLF);
                    out.write(foldLines(buffer).toString().getBytes(encoding));
                }
            }
        }
        
        // Write the photo if there is one
        byte[] photo = cr.getPhoto();
        // A contact without photo bytes gets no PHOTO line.
        if (photo != null) {
            buffer.setLength(0);
            // The encoded photo forms one long property, so foldLines spreads it over many
            // continuation lines.
            buffer.append(PHOTO).append(Base64.encode(photo)).append(CRLF);
            out.write(foldLines(buffer).toString().getBytes(encoding));
        }

        // Export special (non-default) metadata
        if (mEnableCustomTypes) {
            if (cr.isStarred()) {
                out.write(STARRED.getBytes(encoding));
            }

            if (cr.shouldForwardVoicemail()) {
                out.write(VOICEMAIL.getBytes(encoding));
            }

            // A null ringtone writes no line. Otherwise the URI is escaped, so any commas or
            // semicolons in it gain backslashes.
            String ringtone = cr.getRingtoneUri();
            if (ringtone != null) {
                buffer.setLength(0);
                buffer.append(RINGTONE);
                buffer.append(escapeCharSequence(ringtone));
                buffer.append(CRLF);
                out.write(foldLines(buffer).toString().getBytes(encoding));
            }

            if (cr.hasGroups()) {
                List<String> groups = cr.getGroups();
                // Null entries and the group named "System Group: My Contacts" are skipped; every
                // other group gets its own X-MOT-GROUP line.
                for (String group : groups) {
                    if (group != null) {
                        if (!group.equals("System Group: My Contacts")) {
                            buffer.setLength(0);
                            buffer.append(GROUP);
                            buffer.append(escapeCharSequence(group));
                            buffer.append(CRLF);
                            out.write(foldLines(buffer).toString().getBytes(encoding));
                        }
                    }
                }
            }
        }
        // Complete the vCard record
        out.write(END.getBytes(encoding));
    }

    /**
     * Splits one property line into pieces joined by CRLF plus a space. Input of up to 74 chars is
     * returned unchanged, which may be the caller's own builder. The counted length includes the
     * trailing CRLF the caller appended.
     */
    private CharSequence foldLines(CharSequence data) {
        int totalLength = data.length();
        if (totalLength <= FOLD_THRESHOLD) {
            return data;
        }

        // Example: 200 chars gives ceil((200 - 74) / 73) + 1 = ceil(1.73) + 1 = 3 lines.
        int numFoldedLines = (int) Math.ceil((totalLength - FOLD_THRESHOLD) /
                (double) FOLDED_LINE_DATA_LENGTH) + 1;

        // Sized for one fold sequence per line, one more than are inserted, so the builder rarely
        // has to grow.
        StringBuilder out =
            new StringBuilder(totalLength + numFoldedLines * FOLD_SEQUENCE.length());

        // Continuing the example, the first cut falls at 74. Then 200 - 74 = 126 > 73, so the next
        // cut is at 147, and the last 53 chars follow after the second fold sequence.
        int startPos = 0;
        int endPos = safeCut(data, FOLD_THRESHOLD);
        out.append(data.subSequence(startPos, endPos)).append(FOLD_SEQUENCE);

        startPos = endPos;
        // Full continuation lines until the rest fits on the last (possibly partial) line
        while (totalLength - startPos > FOLDED_LINE_DATA_LENGTH) {
            // If safeCut moves a cut back one char, that line is one char shorter. The next line
            // starts at the moved cut, so no char is lost or repeated.
            endPos = safeCut(data, startPos + FOLDED_LINE_DATA_LENGTH);
            out.append(data.subSequence(startPos, endPos)).append(FOLD_SEQUENCE);
            startPos = endPos;
        }

        out.append(data.subSequence(startPos, totalLength));

        return out;
    }

    /**
     * Moves a cut back by one char so it never separates a surrogate pair or a CR from its LF.
     */
    private static int safeCut(CharSequence data, int pos) {
        // Callers pass only a pos below the data length, so charAt(pos) stays in range. The LF
        // test runs only when the char before is a CR.
        char before = data.charAt(pos - 1);
        if (Character.isHighSurrogate(before) || (before == '\r' && data.charAt(pos) == '\n')) {
            return pos - 1;
        }
        return pos;
    }

    /**
     * Returns a new builder with the input escaped in a single pass. For example, "a;b" followed
     * by CR, LF and "c" becomes "a\;b" plus backslash-n plus "c".
     */
    private static CharSequence escapeCharSequence(CharSequence unescaped) {
        // Escape reserved characters (unescaped escape and separator) in input.
        int nInputChars = unescaped.length();
        // Each input char produces at most two output chars, so doubling the length means the
        // builder never has to grow.
        StringBuilder escaped = new StringBuilder(nInputChars * 2);
        for (int i = 0; i < nInputChars; i++) {
            char c = unescaped.charAt(i);
            switch(c) {
                // Because the escape runs in one pass, a backslash added here is never escaped
                // again.
                case '\\':
                case ';':
                case ',':
                    escaped.append('\\');
                    escaped.append(c);
                    break;

                case '\r':
                    // A CR before LF is dropped; a lone CR is a line break too.
                    if (i + 1 < nInputChars && unescaped.charAt(i + 1) == '\n') {
                        break;
                    }
                    escaped.append("\\n");
                    break;

                case '\n':
                    // Escape Line Breaks
                    escaped.append("\\n");
                    break;

                default:
                    escaped.append(c);
            }
        }
        // The caller gets this new builder, not the input sequence.
        return escaped;
    }
}
