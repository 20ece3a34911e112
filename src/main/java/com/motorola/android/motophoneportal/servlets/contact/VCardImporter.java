/*
 * Reads vCard text from a stream and stores each card as a contact through a ContentResolver.
 * VCardReader decodes the bytes as ISO-8859-1, joins folded lines and quoted-printable soft breaks
 * into logical lines, and cuts the stream into the bodies between BEGIN:VCARD and END:VCARD.
 * importData matches each content line of a body with PATTERN_CONTENTLINE and hands it, by
 * upper-cased property name, to a parser in the static mVCardPropertyParsers table; the parsers
 * fill one fresh ContactEntry per card, which is saved when the card ends. Most parsers pass
 * values through processValue, which turns the ISO-8859-1 text back into raw bytes, undoes any
 * transfer encoding, decodes the named charset and unescapes. isDataValid makes its own pass over
 * a stream and only checks that BEGIN and END lines pair up.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both entry points build their own VCardReader over the given stream and pass it to
 * IOUtilities.closeStream in a finally block, so no per-call state is kept in the instance and the
 * static parser table is only read.
 */
class VCardImporter implements Importer{
       private static final String TAG = "VCardImporter";
       private static final boolean LOCAL_LOGV = false;

       /**
        * ISO-8859-1 maps each of the 256 byte values to exactly one char and back, so text read
        * with it can be turned back into the original bytes by convertToBytes; processValue and
        * the photo parser depend on this before applying the real charset or transfer encoding.
        */
       private static final String VCARD_DEFAULT_ENCODING = "ISO-8859-1";
       // Phone numbers
       private static final String TEL_TYPE_CELL = "CELL";
       /**
        * These type names are matched as substrings of the upper-cased parameter text, not as
        * whole tokens, so the order of the checks in the TEL parser decides which type wins when
        * several appear.
        */
       private static final String TEL_TYPE_HOME = "HOME";
       private static final String TEL_TYPE_WORK = "WORK";
       private static final String TEL_TYPE_FAX = "FAX";
       private static final String TEL_TYPE_PAGER = "PAGER";
       // Contant methods
       private static final String ADR_TYPE_WORK = "WORK";
       /**
        * ADR and LABEL test HOME before WORK, so a parameter list naming both is filed as home.
        */
       private static final String ADR_TYPE_HOME = "HOME";
       private static final String LABEL_TYPE_WORK = "WORK";
       private static final String LABEL_TYPE_HOME = "HOME";
       // Encodings
       private static final String ENCODING_DEFAULT = "default";
       /**
        * parseEncodingParameter returns these exact String constants, which lets processValue
        * compare against ENCODING_DEFAULT by reference; ENCODING_DEFAULT names no real transfer
        * encoding, and contentTransferDecode returns the bytes unchanged for it.
        */
       private static final String ENCODING_QUOTEDPRINTABLE = "QUOTED-PRINTABLE";
       private static final String ENCODING_BASE64 = "BASE64";
       private static final String ENCODING_7BIT = "7BIT";
       private static final String ENCODING_8BIT = "8BIT";
       private static final String ENCODING_B = "B";

       // Pattern for matching allowed chars in a value string.
       // Valid ASCII chars 20-7E and tab without any encoding.
       // Also matching non-ASCII chars.
       private static final Pattern PATTERN_VALUE = Pattern.compile(
             "[\\x21-\\x7E\\x20\\x09[^\\p{ASCII}]]*"
       );
       // Pattern for matching allowed chars in a parameter of the content line.
       private static final Pattern PATTERN_PARAM = Pattern.compile(
             "(([a-zA-Z0-9\\-]+)=)?(([a-zA-Z0-9\\-]+)|([\"][^\"]*[\"]))(,([a-zA-Z0-9\\-]+)|([\"][^\"]*[\"]))*"
       );
       // Pattern for matching allowed chars in a content line.
       private static final Pattern PATTERN_CONTENTLINE = Pattern.compile(
             "[\\s]*([a-zA-Z0-9\\-]+\\.)?([a-zA-Z0-9\\-]+)" +
             "((;" + PATTERN_PARAM.pattern() + ")*):(" + PATTERN_VALUE.pattern() + ")[\\s]*(\r\n)+"
       );
       // Pattern for matching start of a vCard object.
       private static final Pattern PATTERN_VCARD_BEGIN = Pattern.compile(
             "[\\s]*([a-zA-Z0-9\\-]+\\.)?BEGIN:VCARD[\\s]*", Pattern.CASE_INSENSITIVE
       );
       // Pattern for matching end of a vCard object.
       private static final Pattern PATTERN_VCARD_END = Pattern.compile(
             "[\\s]*([a-zA-Z0-9\\-]+\\.)?END:VCARD[\\s]*", Pattern.CASE_INSENSITIVE
       );
       // Pattern for matching non word characters.
       private static final Pattern NONWORDSEQUENCE = Pattern.compile("[\\W]+");
       /**
        * Type of vCard property parser.
        */
       private interface VCardPropertyParser {
             /**
              * Called once per matching content line: params is the raw parameter text with each
              * leading ';' kept, value is the text after the ':' that ends the parameters, and
              * implementations change contactEntry in place.
              */
             public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry);
       }
       /**
        * The group numbers come from counting opening parentheses in PATTERN_CONTENTLINE: 1 is the
        * optional "group." prefix, 2 the property name, 3 all parameters, 4 to 12 the repeated
        * parameter and the groups inside PATTERN_PARAM, and 13 the value; editing either pattern
        * shifts these numbers.
        */
       private static final int CONTENTLINE_NAME_GROUP = 2;
       /**
        * Group 3 is not optional, so a line without parameters yields an empty string here, not
        * null, and processValue then still runs its byte and charset path with the default
        * encoding.
        */
       private static final int CONTENTLINE_PARAM_GROUP = 3;
       /**
        * Group 13 takes part in every match, so a value passed on from importData is not null; the
        * null checks in the parsers only matter for other callers.
        */
       private static final int CONTENTLINE_VALUE_GROUP = 13;
       /**
        * VCard property parsers.
        */
       private static final HashMap<String, VCardPropertyParser> mVCardPropertyParsers = new HashMap<String, VCardPropertyParser>();
       /** Static initializer **/
       static {
             // The table is filled once in this initializer and only read afterwards; keys are
             // upper-case because importData upper-cases the property name, so "fn" and "FN" reach
             // the same parser.
             mVCardPropertyParsers.put("FN", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               CharSequence processedValue = processValue(params, value);
                               if (contactEntry.people == null) {
                                     contactEntry.people = new ContentValues();
                               }
                               // FN writes NAME unconditionally while N writes it only when
                               // absent, so FN wins in either order; empty FN text stores null
                               // under NAME, and the key being present still makes a later N skip.
                               contactEntry.people.put(android.provider.Contacts.People.NAME, processedValue.length() > 0 ? processedValue.toString() : null);
                         }
                   }
             });
             mVCardPropertyParsers.put("N", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         // N only fills in a name when no FN (and no earlier N) has set NAME for
                         // this card.
                         if ((contactEntry.people == null || !contactEntry.people.containsKey(android.provider.Contacts.People.NAME))) {
                               if (value!=null) {
                                     CharSequence processedValue = processValue(params, value);
                                     String claimedName = processedValue.toString();
                                     // split drops trailing empty fields. "Doe;John;;;" gives
                                     // ["Doe","John"] and NAME "John Doe". "Doe" alone gives "Doe", and ";;;" gives
                                     // no fields, leaving NAME unset. processValue has already
                                     // turned an escaped "\;" into ';', so it splits too.
                                     String names[] = claimedName.split(";");
                                     int length = names.length;
                                     if (length > 1) {
                                           if (contactEntry.people == null) {
                                                 contactEntry.people = new ContentValues();
                                           }
                                           // Puts the second field before the first, giving given
                                           // name then family name; any fields after the second
                                           // are not used.
                                           contactEntry.people.put(android.provider.Contacts.People.NAME, new StringBuilder(names[1]).append(' ').append(names[0]).toString());
                                     } else if (length > 0) {
                                           if (contactEntry.people == null) {
                                                 contactEntry.people = new ContentValues();
                                           }
                                           contactEntry.people.put(android.provider.Contacts.People.NAME, names[0]);
                                     }
                               }
                         }
                   }
             });
             // Photo data goes through convertToBytes and contentTransferDecode directly, not
             // processValue, so no charset decoding or unescaping is applied to the bytes;
             // encoding is null only when params is null, and for an empty parameter list it is
             // ENCODING_DEFAULT, which keeps the bytes as read.
             VCardPropertyParser vCardPhotoParser = new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         byte[] photoData;
                         if (value!=null) {
                               String encoding = parseEncodingParameter(params);
                               if (encoding!=null) {
                                     photoData = convertToBytes(value);
                                     photoData = contentTransferDecode(photoData, encoding); // Decode if needed.
                                     // The photo field is overwritten, so when a card has several
                                     // PHOTO or LOGO lines the last one processed is kept.
                                     contactEntry.photo = photoData;
                               }
                         }

                   }
             };
             // PHOTO and LOGO share this one stateless parser instance and both fill the same
             // photo field.
             mVCardPropertyParsers.put("PHOTO", vCardPhotoParser );
             mVCardPropertyParsers.put("LOGO", vCardPhotoParser );
             mVCardPropertyParsers.put("ADR", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               // Address parts are joined with single spaces and empty parts
                               // dropped, for example ";;1 Main St;Springfield;;12345" becomes "1
                               // Main St Springfield 12345".
                               CharSequence adr = serializeSemiColonSeparatedValue(processValue(params, value));
                               String address = adr.toString();
                               // Without HOME or WORK in the parameters the address stays
                               // TYPE_OTHER; matching is on substrings of the upper-cased
                               // parameter text.
                               int type = android.provider.Contacts.ContactMethods.TYPE_OTHER;
                               if (params!=null) {
                                     String paramString = params.toString().toUpperCase();
                                     if (paramString.contains(ADR_TYPE_HOME)) {
                                           type = android.provider.Contacts.ContactMethods.TYPE_HOME;
                                     } else if(paramString.contains(ADR_TYPE_WORK)) {
                                           type = android.provider.Contacts.ContactMethods.TYPE_WORK;
                                     }
                               }
                               // Duplicates are found by comparing only word characters, so "1
                               // Main St." and "1 Main St" count as equal, while a difference in
                               // letter case still makes them differ.
                               String trimAddr = trimString(address);
                               boolean exists = false;
                               String name;
                               for (ContentValues dbValues : contactEntry.contactMethods ) {
                                     // Only postal entries of the same type are compared; KIND and
                                     // TYPE are read as Integer and unboxed, so every entry in
                                     // contactMethods is expected to carry both keys, as each
                                     // entry added in this class does.
                                     if (dbValues.getAsInteger(android.provider.Contacts.ContactMethods.KIND).intValue() != android.provider.Contacts.KIND_POSTAL) {
                                           continue;
                                     }
                                     if (type == dbValues.getAsInteger(android.provider.Contacts.ContactMethods.TYPE).intValue() ) {
                                           name = dbValues.getAsString(android.provider.Contacts.ContactMethods.DATA);
                                           if (trimAddr.equals(trimString(name))) {
                                                 exists = true;
                                                 break;
                                           }
                                     }
                               }
                               // A new postal row is added only when no equal address of the same
                               // type exists on this card.
                               if (!exists) {
                                     ContentValues postVals = new ContentValues();
                                     postVals.put(android.provider.Contacts.ContactMethods.KIND, android.provider.Contacts.KIND_POSTAL);
                                     postVals.put(android.provider.Contacts.ContactMethods.TYPE, type);
                                     postVals.put(android.provider.Contacts.ContactMethods.DATA, address);
                                     contactEntry.contactMethods.add(postVals);
                               }
                         }
                   }
             });
             mVCardPropertyParsers.put("LABEL", new VCardPropertyParser(){
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               // Unlike ADR, the label keeps its ';' separators, since only
                               // processValue is applied and not serializeSemiColonSeparatedValue.
                               String label = processValue(params, value).toString();
                               int type = android.provider.Contacts.ContactMethods.TYPE_OTHER;
                               if (params!=null) {
                                     String paramString = params.toString().toUpperCase();
                                     if ( paramString.contains(LABEL_TYPE_HOME)) {
                                           type = android.provider.Contacts.ContactMethods.TYPE_HOME;
                                     } else if ( paramString.contains(LABEL_TYPE_WORK) ) {
                                           type = android.provider.Contacts.ContactMethods.TYPE_WORK;
                                     }
                               }
                               // LABEL rows use the same postal kind and duplicate check as ADR,
                               // so a LABEL whose word characters repeat an ADR of the same type,
                               // in either order, adds no second row.
                               String trimLabel = trimString(label);
                               boolean exists = false;
                               String name;

                               for( ContentValues dbValues : contactEntry.contactMethods) {
                                     if ( dbValues.getAsInteger(android.provider.Contacts.ContactMethods.KIND).intValue() != android.provider.Contacts.KIND_POSTAL ) {
                                           continue;
                                     }
                                     if (type == dbValues.getAsInteger(android.provider.Contacts.ContactMethods.TYPE).intValue()) {
                                           name = dbValues.getAsString(android.provider.Contacts.ContactMethods.DATA);
                                           if (trimLabel.equals(trimString(name))) {
                                                 exists = true;
                                                 break;
                                           }
                                     }
                               }
                               if (!exists) {
                                     ContentValues postVals = new ContentValues();
                                     postVals.put(android.provider.Contacts.ContactMethods.DATA, label);
                                     postVals.put(android.provider.Contacts.ContactMethods.KIND, android.provider.Contacts.KIND_POSTAL);
                                     postVals.put(android.provider.Contacts.ContactMethods.TYPE, type);
                                     contactEntry.contactMethods.add(postVals);
                               }
                         }
                   }
             });
             mVCardPropertyParsers.put("TEL", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               // Each TEL line adds one phone row; unlike addresses, phone numbers
                               // are not checked for duplicates.
                               ContentValues values = new ContentValues();
                               values.put(android.provider.Contacts.Phones.NUMBER, processValue(params, value).toString());
                               values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_OTHER);
                               if (params != null) {
                                     String paramString = params.toString().toUpperCase();
                                     // CELL is tested first, so ";CELL;HOME" gives TYPE_MOBILE;
                                     // ";WORK;FAX" gives TYPE_FAX_WORK; FAX alone, with neither
                                     // HOME nor WORK, leaves TYPE_OTHER; and because matching is
                                     // by substring, X-MOT-HOME also reaches the HOME branch.
                                     if (paramString.contains(TEL_TYPE_CELL)) {
                                           values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_MOBILE);
                                     } else if (paramString.contains(TEL_TYPE_HOME)) {
                                           if (paramString.contains(TEL_TYPE_FAX)) {
                                                 values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_FAX_HOME);
                                           } else {
                                                 values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_HOME);
                                           }
                                     } else if (paramString.contains(TEL_TYPE_WORK)) {
                                           if (paramString.contains(TEL_TYPE_FAX)) {
                                                 values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_FAX_WORK);
                                           } else {
                                                 values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_WORK);
                                           }
                                     } else if (paramString.contains(TEL_TYPE_PAGER)) {
                                           values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_PAGER);
                                     }
                                     // This check runs after the chain above, so X-MOT-OTHER
                                     // resets the type to TYPE_OTHER whatever else was matched.
                                     if (paramString.contains("X-MOT-OTHER")) {
                                           values.put(android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.TYPE_OTHER);
                                     }
                               }
                               contactEntry.phones.add(values);
                         }
                   }
             });
             mVCardPropertyParsers.put("EMAIL", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               // Each EMAIL line adds one contact method of kind KIND_EMAIL, with
                               // no duplicate check.
                               ContentValues values = new ContentValues();
                               values.put(android.provider.Contacts.ContactMethods.DATA, processValue(params, value).toString());
                               values.put(android.provider.Contacts.ContactMethods.KIND, android.provider.Contacts.KIND_EMAIL);
                               values.put(android.provider.Contacts.ContactMethods.TYPE, android.provider.Contacts.ContactMethods.TYPE_OTHER);
                               // Only the X-MOT-HOME and X-MOT-WORK markers change the type;
                               // standard parameters such as HOME or INTERNET do not contain
                               // either marker and leave TYPE_OTHER.
                               if (params!=null) {
                                     String paramString = params.toString().toUpperCase();
                                     if (paramString.contains("X-MOT-HOME")) {
                                           values.put(android.provider.Contacts.ContactMethods.TYPE, android.provider.Contacts.ContactMethods.TYPE_HOME);
                                     } else if (paramString.contains("X-MOT-WORK")) {
                                           values.put(android.provider.Contacts.ContactMethods.TYPE, android.provider.Contacts.ContactMethods.TYPE_WORK);
                                     } else if (paramString.contains("X-MOT-OTHER")) {
                                           values.put(android.provider.Contacts.ContactMethods.TYPE, android.provider.Contacts.ContactMethods.TYPE_OTHER);
                                     } else if (paramString.contains("X-MOT-CUSTOM")) {
                                     }
                               }
                               contactEntry.contactMethods.add(values);
                         }
                   }
             });
             mVCardPropertyParsers.put("TITLE", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               ContentValues values = null;
                               // TITLE and ORG pair up through the last organization row: ORG then
                               // TITLE, or TITLE then ORG, merge into one row, while ORG, ORG or
                               // TITLE, TITLE give two rows.
                               ArrayList<ContentValues> organizations = contactEntry.organizations;
                               int index = organizations.size();
                               if (index > 0) {
                                     ContentValues lastValues = organizations.get(index-1);
                                     // The last row is reused only when it has no title yet; it is
                                     // removed here and added back at the end, so it stays the
                                     // last row.
                                     if (!lastValues.containsKey(android.provider.Contacts.Organizations.TITLE)) {
                                           values = organizations.remove(index-1);
                                     }
                               }
                               if (values == null) {
                                     values = new ContentValues();
                               }
                               values.put(android.provider.Contacts.Organizations.TITLE, processValue(params, value).toString());
                               // A TITLE merged into an ORG keeps the ORG's type unless it names
                               // its own.
                               if (!values.containsKey(android.provider.Contacts.Organizations.TYPE)) {
                                     values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_WORK);
                               }
                               // Explicit markers override both the default and a type carried
                               // over from a merged ORG.
                               if (params!=null) {
                                     String paramString = params.toString().toUpperCase();
                                     if (paramString.contains("X-MOT-WORK")) {
                                           values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_WORK);
                                     } else if (paramString.contains("X-MOT-OTHER")) {
                                           values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_OTHER);
                                     } else if (paramString.contains("X-MOT-CUSTOM")) {
                                     }
                               }
                               contactEntry.organizations.add(values);
                         }
                   }
             });
             mVCardPropertyParsers.put("ORG", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               ContentValues values = null;
                               ArrayList<ContentValues> organizations = contactEntry.organizations;
                               int index = organizations.size();
                               if (index > 0) {
                                     ContentValues lastValues = organizations.get(index-1);
                                     // The last row is reused only when it has no company yet,
                                     // which lets an ORG complete a row started by a TITLE.
                                     if (!lastValues.containsKey(android.provider.Contacts.Organizations.COMPANY)) {
                                           values = organizations.remove(index-1);
                                     }
                               }
                               if (values == null) {
                                     values = new ContentValues();
                               }
                               // Organization units are joined with spaces, for example
                               // "Widgets;Sales;" becomes "Widgets Sales".
                               CharSequence processedValue = serializeSemiColonSeparatedValue(processValue(params, value));
                               values.put(android.provider.Contacts.Organizations.COMPANY, processedValue.toString());
                               // ORG sets TYPE_WORK unconditionally, replacing any type carried
                               // over from a merged TITLE unless a marker below changes it again.
                               values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_WORK);
                               if (params!=null) {
                                     String paramString = params.toString().toUpperCase();
                                     if (paramString.contains("X-MOT-WORK")) {
                                           values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_WORK);
                                     } else if (paramString.contains("X-MOT-OTHER")) {
                                           values.put(android.provider.Contacts.Organizations.TYPE, android.provider.Contacts.Organizations.TYPE_OTHER);
                                     } else if (paramString.contains("X-MOT-CUSTOM")) {
                                     }
                               }
                               contactEntry.organizations.add(values);
                         }
                   }
             });
             mVCardPropertyParsers.put("NOTE", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               if (contactEntry.people == null) {
                                     contactEntry.people = new ContentValues();
                               }
                               // Each NOTE line replaces the previous one, so only the last note
                               // of a card is stored.
                               contactEntry.people.put(android.provider.Contacts.People.NOTES, processValue(params, value).toString());
                         }
                   }
             });
             mVCardPropertyParsers.put("X-MOT-STARED", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value,ContactEntry contactEntry) {
                         if (value!=null) {
                               // The raw value is compared, without processValue, so "true" in any
                               // letter case and with surrounding whitespace sets STARRED to 1;
                               // any other value leaves the field untouched rather than writing 0.
                               String paramString = value.toString().trim().toLowerCase();
                               if (paramString.equals("true")) {
                                     if (contactEntry.people == null) {
                                           contactEntry.people = new ContentValues();
                                     }
                                     contactEntry.people.put(android.provider.Contacts.People.STARRED, 1);
                               }
                         }
                   }
             });
             mVCardPropertyParsers.put("X-MOT-VOICEMAIL", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               // Same rule as X-MOT-STARED: only a value equal to "true" after
                               // trimming and lower-casing sets SEND_TO_VOICEMAIL to 1.
                               String paramString = value.toString().trim().toLowerCase();
                               if (paramString.equals("true")) {
                                     if (contactEntry.people == null) {
                                           contactEntry.people = new ContentValues();
                                     }
                                     contactEntry.people.put(android.provider.Contacts.People.SEND_TO_VOICEMAIL, 1);
                               }
                         }
                   }
             });
             mVCardPropertyParsers.put("X-MOT-RINGTONE", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value, ContactEntry contactEntry) {
                         if (value!=null) {
                               if (contactEntry.people == null) {
                                     contactEntry.people = new ContentValues();
                               }
                               // The ringtone is stored as the processed text of the value; a
                               // later line for the same card replaces it.
                               contactEntry.people.put(android.provider.Contacts.People.CUSTOM_RINGTONE, processValue(params, value).toString());
                         }
                   }
             });
             mVCardPropertyParsers.put("X-MOT-GROUP", new VCardPropertyParser() {
                   public void parseVCardProperty(CharSequence params, CharSequence value,ContactEntry contactEntry) {
                         if (value!=null) {
                               // The group list is created on first use, and each X-MOT-GROUP line
                               // appends one name, keeping duplicates.
                               if (contactEntry.groups == null) {
                                     contactEntry.groups = new ArrayList<String>();
                               }
                               contactEntry.groups.add(processValue(params,value).toString());
                         }
                   }
             });
       }
       /**
        * Class for reading data from stream and returning a vCard object.
        */
       private static class VCardReader extends Reader {

             /**
              * Initial capacity for logical lines and card bodies; the builders grow past it as
              * needed.
              */
             private static final int STRINGBUILDER_BUFFER_SIZE = 1024;
             private static final int IO_BUFFER_SIZE = 8 * 1024;

             /**
              * Wraps the caller's stream; closing this reader closes it through the BufferedReader
              * chain.
              */
             private BufferedReader mReader;

             /**
              * Look-ahead: the first physical line after the last logical line returned, or null
              * once the stream is used up; it is what lets folding be detected without pushing a
              * line back.
              */
             private String nextLine = null;
             /* Has already read from reader? */
             private boolean first = true;

             /**
              * Reads the stream as ISO-8859-1; that charset is required on every Java platform, so
              * the platform-default fallback only runs if the encoding name is rejected.
              */
             public VCardReader(InputStream in) {
                   first = true;
                   nextLine = null;
                   try {
                         mReader = new BufferedReader(new InputStreamReader(in, VCARD_DEFAULT_ENCODING), IO_BUFFER_SIZE);
                   } catch (UnsupportedEncodingException e) {
                         mReader = new BufferedReader(new InputStreamReader(in), IO_BUFFER_SIZE);
                   }
             }

             /**
              * Returns one logical line, or null at end of stream: the look-ahead line, if any, is
              * extended first by quoted-printable soft breaks and then by folded lines, and the
              * next non-folded line is kept in nextLine for the following call. An empty physical
              * line is returned as an empty builder, not null.
              */
             public StringBuilder readNextUnfoldedLine() throws IOException {
                   StringBuilder unfoldedLineBuilder = null;
                   BufferedReader reader = mReader;
                   String line;
                   unfoldedLineBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
                   // nextLine is null either before the first read or after the stream ended; the
                   // first flag tells these two cases apart.
                   if (nextLine!=null) {
                         unfoldedLineBuilder.append(nextLine);
                         // A soft break is only recognised when the line ends in '=' and its text
                         // names QUOTED-PRINTABLE, for example
                         // "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" gives
                         // "NOTE;ENCODING=QUOTED-PRINTABLE:abcd".
                         if (nextLine.endsWith("=")
                               && nextLine.toString().toUpperCase().contains(ENCODING_QUOTEDPRINTABLE)) {
                               line = reader.readLine();
                               if (line != null) {
                                     do {
                                           // Quoted printable soft line break.
                                           // Appending next line next to the '='.
                                           unfoldedLineBuilder.deleteCharAt(unfoldedLineBuilder.length()-1);
                                           unfoldedLineBuilder.append(line);
                                     } while (line.endsWith("=")
                                           && (line = reader.readLine()) != null);
                               }
                         }
                         // A following line that starts with a space or tab continues this one
                         // with only that first character removed, so "NOTE:hello" then " world"
                         // gives "NOTE:helloworld"; the first line that does not continue stays in
                         // nextLine.
                         while ( ((nextLine=reader.readLine()) != null)
                               && (nextLine.length() > 0)
                               && (nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t') ) {
                               unfoldedLineBuilder.append(nextLine.substring(1));
                         }
                   }else if ( first && ( (line=reader.readLine()) != null) ){
                         first =false;
                         unfoldedLineBuilder.append(line);
                         if (line.endsWith("=")
                               && line.toString().toUpperCase().contains(ENCODING_QUOTEDPRINTABLE)) {
                               line = reader.readLine();
                               if (line != null) {
                                     do {
                                           // Quoted printable soft line break.
                                           // Appending next line next to the '='.
                                           unfoldedLineBuilder.deleteCharAt(unfoldedLineBuilder.length()-1);
                                           unfoldedLineBuilder.append(line);
                                     } while (line.endsWith("=")
                                           && (line = reader.readLine()) != null);
                               }
                         }
                         while (((nextLine=reader.readLine()) != null)
                               && (nextLine.length() > 0)
                               && (nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t')) {
                               unfoldedLineBuilder.append(nextLine.substring(1));
                         }
                   } else{
                         // Reached after the stream is used up, so every later call also returns
                         // null.
                         return null;
                   }
                   return unfoldedLineBuilder;
             }

             /**
              * Returns the lines between the next BEGIN:VCARD and END:VCARD lines, each ended by
              * CRLF, without the tags themselves; returns null when no further BEGIN is found or
              * the stream ends before the matching END.
              */
             public StringBuilder readNextVCardObject() throws IOException {
                   StringBuilder unfoldedLineBuilder = null;
                   StringBuilder vCardBuilder = null;
                   // Matchers are created once here and reset for each line; matches() requires
                   // the whole line, apart from surrounding whitespace and an optional "group."
                   // prefix, to be the tag.
                   Matcher matcherVCardBegin = PATTERN_VCARD_BEGIN.matcher("");
                   Matcher matcherVCardEnd = PATTERN_VCARD_END.matcher("");
                   vCardBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
                   do { // Search for BEGIN card tag / find start of vCard object.
                         unfoldedLineBuilder = readNextUnfoldedLine();
                   } while ( (unfoldedLineBuilder != null) && (!matcherVCardBegin.reset(unfoldedLineBuilder).matches()));
                   if (unfoldedLineBuilder != null) {
                         do { // Loop until END tag or until no more data to read.
                               unfoldedLineBuilder = readNextUnfoldedLine();
                               // A BEGIN:VCARD inside an open card is not treated specially and is
                               // copied into the body like any other line.
                               if ( (unfoldedLineBuilder == null) || (matcherVCardEnd.reset(unfoldedLineBuilder).matches()) )break;
                               // The CRLF is needed because PATTERN_CONTENTLINE requires each
                               // content line to end in "\r\n"; without it no line of the body
                               // would match in importData.
                               vCardBuilder.append(unfoldedLineBuilder).append("\r\n");
                         } while (true);
                   }
                   // A card cut off by the end of the stream is discarded rather than returned in
                   // part.
                   if (unfoldedLineBuilder == null)
                         vCardBuilder = null;
                   return vCardBuilder;
             }

             @Override
             public void close() throws IOException {
                   // Closing more than once is harmless here because the reference is only checked
                   // for null, and close on a BufferedReader that is already closed has no effect.
                   if (mReader!=null) mReader.close();
             }

             @Override
             public int read(char[] buffer, int offset, int count) throws IOException {
                   // Plain character reads bypass unfolding and share the same buffer, so mixing
                   // them with the line methods would consume look-ahead data out of order.
                   return mReader.read(buffer, offset, count);
             }

       }

	/**
	 * Checks that the stream contains at least one vCard object and that
	 * BEGIN/END tags are properly paired and not nested.
	 */
	@Override
	public boolean isDataValid(InputStream in) throws IOException {
		VCardReader reader = new VCardReader(in);
		Matcher matcherVCardBegin = PATTERN_VCARD_BEGIN.matcher("");
		Matcher matcherVCardEnd = PATTERN_VCARD_END.matcher("");
		// inVCard tracks whether a BEGIN is open and hasVCard whether any BEGIN was seen; lines
		// other than the tags are ignored.
		boolean inVCard = false;
		boolean hasVCard = false;
		StringBuilder unfoldedLineBuilder;
		try {
			while ((unfoldedLineBuilder = reader.readNextUnfoldedLine()) != null) {
				if (matcherVCardBegin.reset(unfoldedLineBuilder).matches()) {
					if (inVCard) {
						return false; // BEGIN inside an open vCard.
					}
					inVCard = true;
					hasVCard = true;
				} else if (matcherVCardEnd.reset(unfoldedLineBuilder).matches()) {
					if (!inVCard) {
						return false; // END without BEGIN.
					}
					inVCard = false;
				}
			}
			// For example BEGIN, END, BEGIN, END gives true; BEGIN alone, END alone, an empty
			// stream or two BEGINs in a row give false.
			return hasVCard && !inVCard;
		} finally {
			IOUtilities.closeStream(reader);
		}
	}

	/**
	 * Returns the number of cards saved; a card is saved even when none of its lines matched a
	 * known parser, and a card whose END never arrives is neither saved nor counted.
	 */
	@Override
      public int importData(ContentResolver contentResolver, InputStream in) throws IOException {
		int count = 0;
		VCardReader reader = null;
		StringBuilder vcardObject = null;
		String key = null;
		String params = null;
		Matcher contentlineMatcher;
		HashMap<String, VCardPropertyParser> contactTypeParsers;
		VCardPropertyParser parser;
		try {
			reader = new VCardReader(in); // Create the InputStream reader
			contentlineMatcher = PATTERN_CONTENTLINE.matcher("");
			contactTypeParsers = mVCardPropertyParsers;
			// Each pass gets a fresh ContactEntry, so parsers only ever see and merge values from
			// the same card.
			while ((vcardObject = reader.readNextVCardObject()) != null) { // Split the incoming stream in vCard objects by begin/end tags.
				ContactEntry currEntry = new ContactEntry();
				contentlineMatcher.reset(vcardObject);
				// find() searches forward through the body, so text that does not fit the
				// content-line pattern is passed over instead of stopping the card.
				while (contentlineMatcher.find()) {
					key = contentlineMatcher.group(CONTENTLINE_NAME_GROUP); // Property
																			// name.
					params = contentlineMatcher.group(CONTENTLINE_PARAM_GROUP); // Property
																				// params.
					String value = contentlineMatcher.group(CONTENTLINE_VALUE_GROUP); // Property
																						// value.
					// Each property has a key name and can be mapped to a
					// Android contact type.
					parser = contactTypeParsers.get(key.toUpperCase());
					// Property names without a parser, such as VERSION or BDAY, are ignored.
					if (parser != null) {
						parser.parseVCardProperty(params, value, currEntry);
					}
				}
				// If saving throws, the exception leaves the loop, later cards are not read, and
				// the reader is still closed by the finally block.
				currEntry.saveContactEntry(contentResolver);
                            count++;
			}
		} finally {
			IOUtilities.closeStream(reader);
		}
		return count;
	}
       /**
        * Converts a CharSequence to a byte array using {@link #VCARD_DEFAULT_ENCODING} character set.
        * If CharSequence contains characters not appearing in the character set,
        *  non-displayable or unspecified characters may result.
        *
        * @param value The CharSequence to convert.
        * @return Byte array with the converted data.
        */
       private static byte[] convertToBytes(CharSequence value){
             byte[] convertedBytes = null;
             try{
                   // ISO-8859-1 maps each char back to the byte it was read from.
                   convertedBytes = value.toString().getBytes(VCARD_DEFAULT_ENCODING);
             }catch(UnsupportedEncodingException e){
                   // Should never happen.
                   convertedBytes = value.toString().getBytes();
             }
             return convertedBytes;
       }
       /**
        * Decodes byte array depending on the specified content transfer encoding.
        *
        * @param source Byte array containing the soruce value to be decoded.
        * @param encoding The content transfer encoding to decode with.
        * @return Decoded byte array, or unchanged if no encoding was specified.
        */
       private static byte[] contentTransferDecode(byte[] source, String encoding) {
             // Returns the same array when encoding is null or is not one of the recognised names,
             // ENCODING_DEFAULT included.
             byte[] result = source;
             if (encoding!=null) {
                   String upperEncoding = encoding.toUpperCase();
                   // Names are compared upper-cased, so "base64", "BASE64" and "b" choose the
                   // Base64 branch and "quoted-printable" the QuotedPrintable branch.
                   if (upperEncoding.equals(ENCODING_QUOTEDPRINTABLE)){
                         result = QuotedPrintable.decode(source);
                   }else if (upperEncoding.equals(ENCODING_BASE64) || upperEncoding.equals(ENCODING_B)) {
                         result = Base64.decode(source);
                   }else if (upperEncoding.equals(ENCODING_7BIT)) {
                         // Nothing to decode.
                   }else if (upperEncoding.equals(ENCODING_8BIT)) {
                         // Nothing to decode.
                   }
             }
             return result;
       }
       /**
        * Returns unescaped charsequence value.
        *
        * @param value Character sequence to unescape.
        * @return Unescaped character sequence.
        */
       private static CharSequence unescapeCharSequence(CharSequence value) {
             // Handles the vCard escapes: "a\;b" becomes "a;b", "\\" becomes one backslash, "\n"
             // or "\N" becomes a newline, and any other backslash pair such as "\t" is kept as
             // both characters; a backslash at the very end is kept.
             CharSequence unescapedValue = null;
             int length = value.length();
             StringBuilder unescapedValueBuilder = new StringBuilder(length);
             char currChar;
             for (int i = 0 ; i < length ; i++) {
                   currChar = value.charAt(i);
                   // The i < length - 1 check stops the look-ahead from reading past the end of
                   // the sequence.
                   if (currChar == '\\' && i < length - 1) {
                         char nextChar = value.charAt(i + 1);
                         if (nextChar == '\\' || nextChar == ';' || nextChar == ',') {
                               // The pre-increment moves past the escaped character, so the loop's
                               // own increment continues after it and "\\;" yields "\" followed by
                               // a literal ';' rather than an escaped ';'.
                               unescapedValueBuilder.append(value.charAt(++i)); // take char anyway and increment i.
                               continue;
                         }
                   }
                   // Escaped (newline/return) value.
                   if (currChar == '\\' && i < length - 1) {
                         char next = value.charAt(i+1);
                         if (next == 'n' || next == 'N') {
                               // newline char.
                               unescapedValueBuilder.append('\n');
                               i++;
                               continue;
                         }
                   }
                   unescapedValueBuilder.append(currChar);
             }
             unescapedValue = unescapedValueBuilder;
             return unescapedValue;
       }
       /**
        * Serializes a semicolon separated CharSequence into its non-empty
        * components separated by spaces.
        *
        * @param value CharSequence to serialize.
        * @return Space separated non-empty components, or null if value is null.
        */
       private static CharSequence serializeSemiColonSeparatedValue(CharSequence value) {
             // String.split drops trailing empty parts and an all-empty input yields no parts, so
             // ";;;" and "" both give an empty builder; leading empty parts are skipped by the
             // first loop, inner ones by the length test.
             if (value != null) {
                   String[] strings = value.toString().split(";");
                   int length = strings.length;
                   StringBuilder builder = new StringBuilder(value.length());
                   int first;
                   // Finds the first non-empty part so the joined text starts without a leading
                   // space.
                   for (first = 0;(first < length && strings[first].length() == 0) ; first++);
                   if (first < length) {
                         builder.append(strings[first]);
                   }
                   for (int i = first + 1 ; i < length ; i++ ){
                         if (strings[i].length()>0){
                               builder.append(" ").append(strings[i]);
                         }
                   }
                   value = builder;
             }
             return value;
       }
       /**
        * Processes the vcard value according to it's encoding paramater and character set.
        * - Transfer decodes.
        * - Converts to specified character set.
        *
        * @param params The key parameters of the value content line.
        * @param value The value to process.
        * @return Properly transfer decoded and charset converted value.
        */
       private static CharSequence processValue(CharSequence params, CharSequence value) {
             // When params is null the value is returned exactly as given, with no decoding or
             // unescaping; otherwise it goes bytes, transfer decode, charset decode, then
             // unescape.
             byte[] processedValueBytes = null;
             CharSequence processedValue = value;
             if (params!=null) {
                   // Because the reader decoded as ISO-8859-1, this recovers the exact bytes from
                   // the stream, which the charset below then decodes properly.
                   processedValueBytes = convertToBytes(value); // Assume 8bit.

                   String encoding = parseEncodingParameter(params);
                   if (encoding!=null) {
                         processedValueBytes = contentTransferDecode(processedValueBytes, encoding);
                   }
                   // For example ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" decodes the
                   // quoted-printable bytes first and then reads them as UTF-8.
                   String charset = parseCharsetParameter(params);
                   if(charset!=null) {
                         try {
                               processedValue = new String(processedValueBytes, charset);
                         } catch (UnsupportedEncodingException e) {
                               // Fall back to the platform default charset.
                               processedValue = new String(processedValueBytes);
                         }
                   }else{
                         // Without a CHARSET parameter the bytes are decoded with the platform
                         // default charset, not ISO-8859-1.
                         processedValue = new String(processedValueBytes);
                   }
                   // The reference comparison holds because parseEncodingParameter returns the
                   // ENCODING_DEFAULT constant itself; transfer-encoded values are left without
                   // unescaping.
                   if (encoding==null || encoding==ENCODING_DEFAULT) { // Only unescape if no transfer encoding
                         processedValue = unescapeCharSequence(processedValue);
                   }
             }
             return processedValue;
       }
       /**
        * Parses and returns the content transfer encoding of the parameters.
        *
        * @param params The key parameters of the content line.
        * @return Encoding string, {@link #ENCODING_DEFAULT} if none is listed, or null if params is null.
        */
       private static String parseEncodingParameter(CharSequence params) {
             // Matching is by substring on the upper-cased parameters, in order QUOTED-PRINTABLE,
             // BASE64, then "ENCODING=B", so a bare vCard 2.1 style ";QUOTED-PRINTABLE" is
             // recognised and ";ENCODING=BASE64" is caught by the BASE64 test before the "B" test.
             final String parameterName = "ENCODING=";
             String parsedEncoding = null;
             if (params!=null) {
                   String paramString = params.toString().toUpperCase();
                   if (paramString.contains(ENCODING_QUOTEDPRINTABLE)) {
                         parsedEncoding = ENCODING_QUOTEDPRINTABLE;
                   } else if (paramString.contains(ENCODING_BASE64)) {
                         parsedEncoding = ENCODING_BASE64;
                   } else if (paramString.contains(parameterName+"B")) {
                         parsedEncoding = ENCODING_B;
                   } else {
                         // Any parameter list, even an empty one, without a recognised encoding
                         // yields ENCODING_DEFAULT rather than null.
                         parsedEncoding = ENCODING_DEFAULT;
                   }
             }
             return parsedEncoding;
       }
       /**
        * Parses and returns the character set qualifier parameter.
        *
        * @param params The key parameters of the content line.
        * @return Character set string if present, otherwise null.
        */
       private static String parseCharsetParameter(CharSequence params) {
             final String parameterName = "CHARSET=";
             String charsetString = null;
             int index, endIndex;
             if (params!=null) {
                   String paramString = params.toString().toUpperCase();
                   // For example ";charset=utf-8;ENCODING=QUOTED-PRINTABLE" upper-cases to find
                   // "CHARSET=" and returns "UTF-8", ending at the next ';' or at the end of the
                   // text; the result is always upper-case.
                   index = paramString.indexOf(parameterName);
                   if (index!=-1) { // If the specified charset is listed in the parameters,
                         index += parameterName.length(); // skip '=' and start form first char in following token
                         endIndex = paramString.indexOf(";", index);
                         if (endIndex==-1) {
                               endIndex = paramString.length();
                         }
                         charsetString = paramString.substring(index, endIndex);
                   }
             }
             return charsetString;
       }
       /**
        * Removes special characters and whitespace leaving only the word characters.
        * @return a string with only [a-zA-Z0-9_] characters.
        */
       private static String trimString(String str) {
             String trimmedStr = null;
             Matcher trimmer;
             // \W matches any character outside [a-zA-Z0-9_], so spaces, punctuation and non-ASCII
             // letters are all removed, for example "12 Main St." becomes "12MainSt".
             trimmer = NONWORDSEQUENCE.matcher(str);
             trimmedStr = trimmer.replaceAll("");
             return trimmedStr;
       }
}
