/*
 * Checks the contact import and export formats against StandInContacts, which is registered under
 * the authority contacts before each test. Tests store contacts with save through
 * ContactEntry.saveContactEntry, export them to a byte stream and check the text. Import tests
 * feed UTF-8 or MS949 bytes to an importer and read the stored contact back with only. phoneType
 * and method then find a phone by number and a contact method by kind. only asserts that exactly
 * one contact exists, so a test that stores a second one first deletes all People rows.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.motorola.android.motophoneportal.stubs.StandInContacts;
import com.motorola.android.motophoneportal.stubs.StandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The rules of the contact file formats: vCard (folding, escapes, quoted-printable, Base64,
 * charsets), the Outlook CSV and the Korean CSV, read and written through the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFormatsTest {

    /**
     * Taken after registration, so queries made through it reach the registered provider.
     */
    private ContentResolver mResolver;

    @Before
    public void register() {
        StandInProvider.register(StandInContacts.class, "contacts");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void quotedPrintableAndBase64Decode() {
        // =C3=A9 is the two UTF-8 bytes of é and =3D is an equals sign, so the decoded bytes read
        // as café = x.
        assertEquals("caf\u00e9 = x", new String(QuotedPrintable.decode(
                "caf=C3=A9 =3D x".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8));
        // Lengths 300 to 305 cover each remainder of the length mod 3 twice, so no padding, one
        // pad and two pads are all compared with java.util.Base64.
        for (int n = 0; n < 6; n++) {
            byte[] data = new byte[n + 300];
            for (int i = 0; i < data.length; i++) {
                // Because 31 is odd, i*31+n cast to a byte takes all 256 values over any 256
                // consecutive i.
                data[i] = (byte) (i * 31 + n);
            }
            String encoded = Base64.encode(data).toString();
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
            assertArrayEquals(data, Base64.decode(encoded));
        }
    }

    @Test
    public void vCardImportUnfoldsDecodesAndUnescapes() throws Exception {
        byte[] photo = new byte[200];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (255 - i);
        }
        String b64 = java.util.Base64.getEncoder().encodeToString(photo);
        // The card holds a quoted-printable soft break (an equals sign at line end), EMAIL and
        // PHOTO lines folded onto a line starting with a space, an escaped comma and newline, and
        // a blank line before the X-MOT lines.
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\n"
                + "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:caf=C3=A9 =\r\n=3D ok\r\n"
                + "TEL;TYPE=FAX,WORK:555-1\r\nTEL;CELL:555-2\r\n"
                + "EMAIL;TYPE=INTERNET,X-MOT-WORK:ann@exa\r\n mple.org\r\n"
                + "ADR;TYPE=HOME:;;1 Main St\\, Apt 2;Springfield;;62701;\r\n"
                + "ORG;X-MOT-TYPE=X-MOT-OTHER:Globex;Labs\r\nTITLE:Chemist\\nLead\r\n"
                + "PHOTO;ENCODING=BASE64;TYPE=JPEG:" + b64.substring(0, 70) + "\r\n " + b64.substring(70)
                + "\r\n\r\nX-MOT-STARED:true\r\nX-MOT-GROUP:System Group: Friends\r\nEND:VCARD\r\n";
        VCardImporter importer = new VCardImporter();
        // isDataValid and importData each get their own stream of the same card.
        assertTrue(importer.isDataValid(stream(card)));
        assertEquals(1, importer.importData(mResolver, stream(card)));

        ContactEntry e = only();
        // N is family then given name, and the stored name is given then family: Ann Lee.
        assertEquals("Ann Lee", e.people.getAsString(People.NAME));
        // The soft break is removed, =C3=A9 is decoded as UTF-8 and =3D as an equals sign, giving
        // café = ok.
        assertEquals("caf\u00e9 = ok", e.people.getAsString(People.NOTES));
        // X-MOT-STARED:true comes after the blank line yet still sets STARRED to 1, so the blank
        // line does not end the card.
        assertEquals(1, (int) e.people.getAsInteger(People.STARRED));
        // TYPE=FAX,WORK maps to TYPE_FAX_WORK, and the bare CELL parameter maps to TYPE_MOBILE.
        assertEquals(Phones.TYPE_FAX_WORK, phoneType(e, "555-1"));
        assertEquals(Phones.TYPE_MOBILE, phoneType(e, "555-2"));
        // The folded address rejoins without the leading space, and X-MOT-WORK sets the email type
        // to work.
        assertEquals("ann@example.org", method(e, Contacts.KIND_EMAIL).getAsString(Contacts.ContactMethods.DATA));
        assertEquals(Contacts.ContactMethods.TYPE_WORK,
                (int) method(e, Contacts.KIND_EMAIL).getAsInteger(Contacts.ContactMethods.TYPE));
        // ADR fields are joined with single spaces, empty fields are dropped and the escaped comma
        // is kept: 1 Main St, Apt 2 Springfield 62701.
        assertEquals("1 Main St, Apt 2 Springfield 62701",
                method(e, Contacts.KIND_POSTAL).getAsString(Contacts.ContactMethods.DATA));
        ContentValues org = e.organizations.get(0);
        // ORG parts are joined with a space, and the \n in TITLE becomes a real newline.
        assertEquals("Globex Labs", org.getAsString(Contacts.Organizations.COMPANY));
        assertEquals("Chemist\nLead", org.getAsString(Contacts.Organizations.TITLE));
        assertEquals(Contacts.Organizations.TYPE_OTHER, (int) org.getAsInteger(Contacts.Organizations.TYPE));
        // The folded PHOTO Base64 is unfolded and decoded back to the 200 bytes.
        assertArrayEquals(photo, e.photo);
        assertTrue(e.groups.contains("System Group: Friends"));
    }

    @Test
    public void vCardNeedsEachBeginClosedByOneEnd() throws Exception {
        VCardImporter importer = new VCardImporter();
        // Refused: empty input, END without BEGIN, BEGIN without END, and a nested BEGIN;
        // lower-case begin and end are accepted, and a second card may be empty.
        assertFalse(importer.isDataValid(stream("")));
        assertFalse(importer.isDataValid(stream("FN:x\r\nEND:VCARD\r\n")));
        assertFalse(importer.isDataValid(stream("BEGIN:VCARD\r\nFN:x\r\n")));
        assertFalse(importer.isDataValid(stream("BEGIN:VCARD\r\nBEGIN:VCARD\r\nEND:VCARD\r\n")));
        assertTrue(importer.isDataValid(stream("begin:vcard\r\nFN:x\r\nend:vcard\r\nBEGIN:VCARD\r\nEND:VCARD\r\n")));
    }

    @Test
    public void vCardExportEscapesFoldsAndMarksBackupTypes() throws Exception {
        // 30 words make a 200-character note, long enough to need folding.
        StringBuilder note = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            note.append("word").append(i).append(' ');
        }
        save("Smith; John, \\Jr", note + "\nend", Phones.TYPE_HOME, "555-3", true);

        // true selects the backup form, which adds X-MOT properties; the plain exporter at the end
        // writes none.
        String backup = export(new VCardExporter(true));
        assertTrue(backup, backup.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"));
        // Semicolon and comma are escaped with a backslash, and the backslash itself is doubled.
        assertTrue(backup, backup.contains("\r\nFN;CHARSET=UTF-8:Smith\\; John\\, \\\\Jr\r\n"));
        assertTrue(backup, backup.contains("\r\nTEL;CHARSET=UTF-8;TYPE=HOME:555-3\r\n"));
        assertTrue(backup, backup.contains("\r\nX-MOT-STARED:true\r\n"));
        // No physical line may exceed 75 characters, so the long NOTE must be folded.
        for (String line : backup.split("\r\n")) {
            assertTrue(line, line.length() <= 75);
        }
        // Removing CRLF plus space undoes the folding; the newline in the note is written as \n.
        String unfolded = backup.replace("\r\n ", "");
        assertTrue(unfolded, unfolded.contains("\r\nNOTE;CHARSET=UTF-8:" + note + "\\nend\r\n"));
        assertFalse(export(new VCardExporter()).contains("X-MOT"));

        // A line one char short of the fold keeps its CRLF together.
        mResolver.delete(People.CONTENT_URI, null, null);
        // NOTE;CHARSET=UTF-8: is 19 characters, so with 54 n's the line is 73 long, 75 with its
        // CRLF.
        save("Ann", "n".repeat(54), Phones.TYPE_HOME, "555-3", false);
        assertTrue(export(new VCardExporter(true)).contains("\r\nNOTE;CHARSET=UTF-8:" + "n".repeat(54) + "\r\n"));
    }

    @Test
    public void outlookCsvReadsQuotedCommasQuotesAndLineBreaks() throws Exception {
        // Company is quoted to hold a comma, Middle Name has spaces around it, and Notes is quoted
        // and holds doubled quotes and a CRLF.
        String csv = "First Name,Middle Name,Last Name,Company,Business Phone,Mobile Phone,"
                + "E-mail Address,Notes\r\n"
                + "Ann, B ,Lee,\"Globex, Inc.\",555-4,555-5,ann@example.org,\"said \"\"hi\"\"\r\nthen left\"\r\n";
        OutlookCSVImporter importer = new OutlookCSVImporter();
        assertTrue(importer.isDataValid(stream(csv)));
        assertEquals(1, importer.importData(mResolver, stream(csv)));

        ContactEntry e = only();
        // Name parts are trimmed and joined with single spaces, so the middle name " B " becomes
        // B.
        assertEquals("Ann B Lee", e.people.getAsString(People.NAME));
        assertEquals("said \"hi\"\nthen left", e.people.getAsString(People.NOTES));
        assertEquals("Globex, Inc.", e.organizations.get(0).getAsString(Contacts.Organizations.COMPANY));
        // Business Phone maps to TYPE_WORK and Mobile Phone to TYPE_MOBILE.
        assertEquals(Phones.TYPE_WORK, phoneType(e, "555-4"));
        assertEquals(Phones.TYPE_MOBILE, phoneType(e, "555-5"));
        assertEquals("ann@example.org", method(e, Contacts.KIND_EMAIL).getAsString(Contacts.ContactMethods.DATA));

        // One field more than the header passes, two more do not.
        assertTrue(importer.isDataValid(stream("A,B\r\n1,2,3\r\n")));
        // Four fields under a two-field header fail, and so does a header preceded by an empty
        // line.
        assertFalse(importer.isDataValid(stream("A,B\r\n1,2,3,4\r\n")));
        assertFalse(importer.isDataValid(stream("\r\nA,B\r\n")));
    }

    @Test
    public void outlookCsvWritesLatin1QuotedFieldsThatReadBack() throws Exception {
        // The name holds é, quotes and a comma, to test Latin-1 output and quoting; the notes are
        // null.
        save("Jos\u00e9 \"JJ\", Jr", null, Phones.TYPE_MOBILE, "555-6", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(1, new OutlookCSVExporter().exportData(mResolver, out));
        // Decoded as ISO-8859-1, so é is read back as one byte and one character.
        String[] lines = new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        assertTrue(lines[0], lines[0].startsWith("\"First Name\",\"Company\","));
        // Each non-empty field is quoted with inner quotes doubled; an empty field is written as
        // nothing between two commas.
        assertTrue(lines[1], lines[1].startsWith("\"Jos\u00e9 \"\"JJ\"\", Jr\",,,"));
        assertTrue(lines[1], lines[1].contains(",\"555-6\","));
        mResolver.delete(People.CONTENT_URI, null, null);
        // Importing the export gives back the same name, so the writer and the reader agree on
        // quoting and charset.
        new OutlookCSVImporter().importData(mResolver, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Jos\u00e9 \"JJ\", Jr", only().people.getAsString(People.NAME));
    }

    @Test
    public void koreanCsvIsMs949AndMarksThePrimaryNumberByColumnOffset() throws Exception {
        Charset ms949 = Charset.forName("MS949");
        save("\uAE40\uBBFC\uC218", "\uBA54\uBAA8", Phones.TYPE_WORK, "02-555-7", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(1, new KoreanCSVExporter().exportData(mResolver, out));
        // Decoded with MS949; the header cells carry quotes inside their quoting, so they appear
        // as tripled quotes.
        String[] lines = new String(out.toByteArray(), ms949).split("\r\n");
        assertTrue(lines[0], lines[0].startsWith("\"\"\"\uC800\uC7A5\uBC88\uD638\"\"\",\"\"\"\uC774\uB984\"\"\","));
        // The primary marker counts columns from its own: the marker 3 sits at index 3 and points
        // at index 6, where 02-555-7 is written.
        assertTrue(lines[1], lines[1].startsWith("\"0\",\"\uAE40\uBBFC\uC218\",,\"3\",,,\"02-555-7\","));

        // Header cells are matched as spelled, quoted or not; the name and the primary number
        // columns must be there.
        KoreanCSVImporter importer = new KoreanCSVImporter();
        // Without the primary number column the file is refused.
        byte[] noPrimary = "Name,Cell Phone\r\nA,1\r\n".getBytes(ms949);
        assertFalse(importer.isDataValid(new ByteArrayInputStream(noPrimary)));
        // Main Number 2 sits at index 1 and points at index 3, Home Phone, so 02-2 is primary and
        // the cell number 010-1 is not.
        byte[] file = ("Name,Main Number,Cell Phone,Home Phone,Email\r\n"
                + "\uC774\uC601\uD76C,2,010-1,02-2,lee@example.kr\r\n").getBytes(ms949);
        assertTrue(importer.isDataValid(new ByteArrayInputStream(file)));
        mResolver.delete(People.CONTENT_URI, null, null);
        assertEquals(1, importer.importData(mResolver, new ByteArrayInputStream(file)));
        ContactEntry e = only();
        assertEquals("\uC774\uC601\uD76C", e.people.getAsString(People.NAME));
        assertEquals(Phones.TYPE_MOBILE, phoneType(e, "010-1"));
        // Each stored phone must be primary exactly when its number is 02-2; the number serves as
        // the assertion message.
        for (ContentValues phone : e.phones) {
            assertEquals(phone.getAsString(Phones.NUMBER), phone.getAsString(Phones.NUMBER).equals("02-2"),
                    isPrimary(phone));
        }
    }

    /**
     * Reads ISPRIMARY for one phone row by its _ID; a missing row counts as not primary.
     */
    private boolean isPrimary(ContentValues phone) {
        android.database.Cursor c = mResolver.query(Phones.CONTENT_URI, new String[] {Phones.ISPRIMARY},
                Phones._ID + "=?", new String[] {phone.getAsString(Phones._ID)}, null);
        try {
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /**
     * Stores one contact with a single phone through ContactEntry.saveContactEntry, passing null
     * for its four other arguments; starred is stored as 1 or 0.
     */
    private void save(String name, String notes, int phoneType, String number, boolean starred) {
        ContentValues people = new ContentValues();
        people.put(People.NAME, name);
        people.put(People.NOTES, notes);
        people.put(People.STARRED, starred ? 1 : 0);
        ContentValues phone = new ContentValues();
        phone.put(Phones.TYPE, phoneType);
        phone.put(Phones.NUMBER, number);
        ArrayList<ContentValues> phones = new ArrayList<>();
        phones.add(phone);
        ContactEntry.saveContactEntry(mResolver, people, phones, null, null, null, null);
    }

    /**
     * Exports every stored contact and decodes the bytes as UTF-8.
     */
    private String export(Exporter exporter) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.exportData(mResolver, out);
        return out.toString("UTF-8");
    }

    /** The one contact stored, as the exporters read it. */
    private ContactEntry only() {
        // Fails unless exactly one People row exists, then loads that contact through
        // setContactEntry by its _ID.
        android.database.Cursor c = mResolver.query(People.CONTENT_URI, new String[] {People._ID}, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContactEntry e = new ContactEntry();
            e.setContactEntry(mResolver, c.getLong(0));
            return e;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the TYPE of the first phone whose number matches; if none matches, it throws
     * AssertionError.
     */
    private static int phoneType(ContactEntry e, String number) {
        for (ContentValues phone : e.phones) {
            if (number.equals(phone.getAsString(Phones.NUMBER))) {
                return phone.getAsInteger(Phones.TYPE);
            }
        }
        throw new AssertionError(number + " not stored");
    }

    private static ContentValues method(ContactEntry e, int kind) {
        for (ContentValues m : e.contactMethods) {
            // The Integer is unboxed for the comparison, so a row without KIND throws
            // NullPointerException.
            if (m.getAsInteger(Contacts.ContactMethods.KIND) == kind) {
                return m;
            }
        }
        throw new AssertionError("no kind " + kind);
    }

    /**
     * Encodes the text as UTF-8, the charset in which the vCard and Outlook importers receive it
     * here.
     */
    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
