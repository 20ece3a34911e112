/*
 * Writes every row of the People contacts provider to an output stream as a series of vCard 3.0
 * records and returns how many records were written. exportData reads only the contact ids, loads
 * each one into a single reused ContactEntry, and passes it to writeVCardRecord. writeVCardRecord
 * emits the header, then name, note, phones, emails and postal addresses, organizations and photo,
 * then, only with custom types enabled, starred, voicemail, ringtone and group lines, then END.
 * Most property lines are built in the shared mBuilder, with text values run through
 * escapeCharSequence and the whole line through foldLines, before being written as UTF-8 bytes.
 * The custom-types flag, fixed at construction, decides whether X-MOT type parameters and
 * extension properties appear.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Contacts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class VCardExporter implements com.motorola.android.motophoneportal.servlets.contact.Exporter
{

   /**
    * Charset name for every getBytes call, so all output bytes are UTF-8, in line with the
    * CHARSET=UTF-8 parameters on the property names.
    */
   private static final String encoding = "UTF-8";

   /**
    * The query needs only the id; everything else about a contact is loaded per id through
    * ContactEntry.setContactEntry.
    */
   private static final String[] MIN_PROJECTION = new String[]{Contacts.People._ID};

   private static final int STRINGBUILDER_BUFFER_SIZE = 2048;

   private static final int FOLD_THRESHOLD = 74;

   /**
    * Continuation lines begin with the single space of FOLD_SEQUENCE, so 73 data chars plus that
    * space give the same 74-char width as the first line.
    */
   private static final int FOLDED_LINE_DATA_LENGTH = 73;

   private static final String CRLF = "\r\n";

   private static final String FOLD_SEQUENCE = CRLF + ' ';

   private static final String BEGIN_VERSION = "BEGIN:VCARD\r\nVERSION:3.0\r\n";

   private static final String END = "END:VCARD\r\n";

   private static final String N = "N;CHARSET=UTF-8:";

   private static final String FN = "FN;CHARSET=UTF-8:";

   private static final String NOTE = "NOTE;CHARSET=UTF-8:";

   private static final String TEL = "TEL;CHARSET=UTF-8:";

   private static final String TEL_OTHER = "TEL;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

   private static final String TEL_HOME = "TEL;CHARSET=UTF-8;TYPE=HOME:";

   private static final String TEL_WORK = "TEL;CHARSET=UTF-8;TYPE=WORK:";

   private static final String TEL_CELL = "TEL;CHARSET=UTF-8;TYPE=CELL:";

   private static final String TEL_FAX_WORK = "TEL;CHARSET=UTF-8;TYPE=FAX,WORK:";

   private static final String TEL_FAX_HOME = "TEL;CHARSET=UTF-8;TYPE=FAX,HOME:";

   private static final String TEL_PAGER = "TEL;CHARSET=UTF-8;TYPE=PAGER:";

   private static final String EMAIL = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET:";

   private static final String EMAIL_HOME = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-HOME:";

   private static final String EMAIL_WORK = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-WORK:";

   private static final String EMAIL_OTHER = "EMAIL;CHARSET=UTF-8;TYPE=INTERNET,X-MOT-OTHER:";

   private static final String ADR = "ADR;CHARSET=UTF-8:";

   private static final String ADR_HOME = "ADR;CHARSET=UTF-8;TYPE=HOME:";

   private static final String ADR_WORK = "ADR;CHARSET=UTF-8;TYPE=WORK:";

   private static final String ADR_OTHER = "ADR;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

   private static final String LABEL = "LABEL;CHARSET=UTF-8:";

   private static final String LABEL_HOME = "LABEL;CHARSET=UTF-8;TYPE=HOME:";

   private static final String LABEL_OTHER = "LABEL;CHARSET=UTF-8;TYPE=X-MOT-OTHER:";

   private static final String LABEL_WORK = "LABEL;CHARSET=UTF-8;TYPE=WORK:";

   private static final String ORG = "ORG;CHARSET=UTF-8:";

   private static final String ORG_WORK = "ORG;X-MOT-TYPE=X-MOT-WORK:";

   private static final String ORG_OTHER = "ORG;X-MOT-TYPE=X-MOT-OTHER:";

   private static final String TITLE = "TITLE;CHARSET=UTF-8:";

   private static final String PHOTO = "PHOTO;ENCODING=b:";

   private static final String STARRED = "X-MOT-STARED:true\r\n";

   private static final String VOICEMAIL = "X-MOT-VOICEMAIL:true\r\n";

   private static final String RINGTONE = "X-MOT-RINGTONE;CHARSET=UTF-8:";

   private static final String GROUP = "X-MOT-GROUP;CHARSET=UTF-8:";

   /**
    * Scratch buffer shared by every property of every record. Each property clears it with
    * setLength(0) before appending. The text must be turned into bytes before the next clear,
    * because foldLines can return this same builder.
    */
   private StringBuilder mBuilder = null;

   /**
    * When false, the default, phone and address "other" types, all email and organization types,
    * and the starred, voicemail, ringtone and group lines are left out or written untyped.
    */
   private boolean mEnableCustomTypes = false;

   public VCardExporter() {
      this.mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
   }

   public VCardExporter(boolean customTypes) {
      this.mEnableCustomTypes = customTypes;
      this.mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
   }

   /**
    * Returns 0 when the query gives a null cursor or no rows. Otherwise it returns one count per
    * row, since every id produces exactly one record.
    */
   public int exportData(ContentResolver cr, OutputStream os) throws IOException {
      int vCardCount = 0;
      long contactId = 0;
      Cursor cursor = cr.query(Contacts.People.CONTENT_URI, MIN_PROJECTION, null, null, null);
      ContactEntry entry = null;
      int columnIndex = 0;
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               columnIndex = cursor.getColumnIndex(Contacts.People._ID);
               // One entry object is passed to setContactEntry for each id in turn, and that
               // contact's record is written before the next id is read.
               entry = new ContactEntry();
               do {
                  contactId = cursor.getLong(columnIndex);
                  entry.setContactEntry(cr, contactId);
                  writeVCardRecord(entry, os);
                  vCardCount++;
               } while (cursor.moveToNext());
            }
         } finally {
            // Closing in finally releases the cursor even when writing to the stream throws an
            // IOException partway through the export.
            cursor.close();
         }
      }
      return vCardCount;
   }

   /**
    * Properties are written in a fixed order, each as soon as it is built, so a failing stream
    * leaves a partly written record behind. The record is always opened with BEGIN and VERSION and
    * closed with END, even when the entry carries no data.
    */
   private void writeVCardRecord(ContactEntry entry, OutputStream os) throws IOException {
      CharSequence str = null;
      Integer value = null;
      StringBuilder sb = mBuilder;
      os.write(BEGIN_VERSION.getBytes(encoding));
      ContentValues contactValues = entry.people;
      // The same escaped name feeds both FN and N, so escaping happens only once.
      if (contactValues != null && (str = contactValues.getAsString(Contacts.People.NAME)) != null) {
         str = escapeCharSequence(str);
         sb.setLength(0);
         sb.append(FN).append(str).append(CRLF);
         os.write(foldLines(sb).toString().getBytes(encoding));
         sb.setLength(0);
         // The whole name fills the first of N's five components, and the four semicolons add the
         // empty remaining ones. Escaping keeps a semicolon inside the name from starting a new
         // component: "Smith; Jr" becomes "N;CHARSET=UTF-8:Smith\; Jr;;;;".
         sb.append(N).append(str).append(";;;;").append(CRLF);
         os.write(foldLines(sb).toString().getBytes(encoding));
      } else {
         // With no name, FN and N are still written, empty. Both lines are short, so they skip
         // folding.
         sb.setLength(0);
         sb.append(FN).append(CRLF);
         sb.append(N).append(";;;;").append(CRLF);
         os.write(sb.toString().getBytes(encoding));
      }
      if (contactValues != null) {
         str = contactValues.getAsString(Contacts.People.NOTES);
         if (str != null) {
            str = escapeCharSequence(str);
            sb.setLength(0);
            sb.append(NOTE).append(str).append(CRLF);
            os.write(foldLines(sb).toString().getBytes(encoding));
         }
      }
      ArrayList<ContentValues> phonesList = entry.phones;
      if (phonesList != null) {
         for (ContentValues phone : phonesList) {
            str = phone.getAsString(Contacts.PhonesColumns.NUMBER);
            value = phone.getAsInteger(Contacts.PhonesColumns.TYPE);
            // A phone without a number is skipped entirely, and a phone without a type gets a
            // plain TEL line.
            if (str != null) {
               str = escapeCharSequence(str);
               sb.setLength(0);
               if (value != null) {
                  switch (value.intValue()) {
                  case Contacts.PhonesColumns.TYPE_HOME:
                     sb.append(TEL_HOME);
                     break;
                  case Contacts.PhonesColumns.TYPE_WORK:
                     sb.append(TEL_WORK);
                     break;
                  case Contacts.PhonesColumns.TYPE_FAX_WORK:
                     sb.append(TEL_FAX_WORK);
                     break;
                  case Contacts.PhonesColumns.TYPE_FAX_HOME:
                     sb.append(TEL_FAX_HOME);
                     break;
                  case Contacts.PhonesColumns.TYPE_PAGER:
                     sb.append(TEL_PAGER);
                     break;
                  case Contacts.PhonesColumns.TYPE_MOBILE:
                     sb.append(TEL_CELL);
                     break;
                  // Only TYPE_OTHER depends on the custom-types flag. Home, work, fax, pager and
                  // mobile numbers are typed in either mode.
                  case Contacts.PhonesColumns.TYPE_OTHER:
                     if (mEnableCustomTypes) {
                        sb.append(TEL_OTHER);
                     } else {
                        sb.append(TEL);
                     }
                     break;
                  default:
                     sb.append(TEL);
                  }
               }
               else {
                     sb.append(TEL);
               }
               sb.append(str).append(CRLF);
               os.write(foldLines(sb).toString().getBytes(encoding));
            }
         }
      }
      ArrayList<ContentValues> contactMethodsList = entry.contactMethods;
      if (contactMethodsList != null) {
         for (ContentValues contactMethodValues : contactMethodsList) {
            str = contactMethodValues.getAsString(Contacts.ContactMethodsColumns.DATA);
            value = contactMethodValues.getAsInteger(Contacts.ContactMethods.KIND);
            // A contact method needs both data and kind. Kinds other than email and postal produce
            // no output.
            if (str != null && value != null) {
               str = escapeCharSequence(str);
               if (value.intValue() == Contacts.KIND_EMAIL) {
                  sb.setLength(0);
                  value = contactMethodValues.getAsInteger(Contacts.ContactMethodsColumns.TYPE);
                  // Email types appear only with custom types enabled. Otherwise every address,
                  // including one with no type, is written as plain EMAIL.
                  if (value != null && mEnableCustomTypes) {
                     switch (value.intValue()) {
                     case Contacts.ContactMethods.TYPE_HOME:
                        sb.append(EMAIL_HOME);
                        break;
                     case Contacts.ContactMethods.TYPE_WORK:
                        sb.append(EMAIL_WORK);
                        break;
                     case Contacts.ContactMethods.TYPE_OTHER:
                        sb.append(EMAIL_OTHER);
                        break;
                     default:
                        sb.append(EMAIL);
                     }
                  } else {
                     sb.append(EMAIL);
                  }
                  sb.append(str).append(CRLF);
                  os.write(foldLines(sb).toString().getBytes(encoding));
               } else if (value.intValue() == Contacts.KIND_POSTAL) {
                  value = contactMethodValues.getAsInteger(Contacts.ContactMethodsColumns.TYPE);
                  if (value != null) {
                     value = contactMethodValues.getAsInteger(Contacts.ContactMethodsColumns.TYPE);
                     if (value != null) {
                        switch (value.intValue()) {
                        case Contacts.ContactMethods.TYPE_HOME:
                           sb.setLength(0);
                           // The two leading semicolons place the address text in the third of
                           // ADR's seven components, and the four trailing ones leave the last
                           // four empty. For example, "1 Main St" becomes
                           // "ADR;CHARSET=UTF-8;TYPE=HOME:;;1 Main St;;;;". The same text is then
                           // repeated as a LABEL line.
                           sb.append(ADR_HOME).append(";;").append(str).append(";;;;").append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           sb.setLength(0);
                           sb.append(LABEL_HOME).append(str).append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           // Moves straight to the next contact method once the ADR and LABEL pair
                           // has been written.
                           continue;
                        case Contacts.ContactMethods.TYPE_WORK:
                           sb.setLength(0);
                           sb.append(ADR_WORK).append(";;").append(str).append(";;;;").append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           sb.setLength(0);
                           sb.append(LABEL_WORK).append(str).append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           continue;
                        case Contacts.ContactMethods.TYPE_OTHER:
                           // With custom types disabled, an "other" address clears the builder and
                           // falls through to the untyped ADR and LABEL lines below.
                           if (mEnableCustomTypes) {
                              sb.setLength(0);
                              sb.append(ADR_OTHER).append(";;").append(str).append(";;;;").append(CRLF);
                              os.write(foldLines(sb).toString().getBytes(encoding));
                              sb.setLength(0);
                              sb.append(LABEL_OTHER).append(str).append(CRLF);
                              os.write(foldLines(sb).toString().getBytes(encoding));
                              continue;
                           } else {
                              sb.setLength(0);
                           }
                           sb.append(ADR).append(";;").append(str).append(";;;;").append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           sb.setLength(0);
                           sb.append(LABEL).append(str).append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           continue;
                        default:
                           sb.setLength(0);
                           sb.append(ADR).append(";;").append(str).append(";;;;").append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           sb.setLength(0);
                           sb.append(LABEL).append(str).append(CRLF);
                           os.write(foldLines(sb).toString().getBytes(encoding));
                           continue;
                        }
                     }
                     sb.setLength(0);
                     sb.append(ADR).append(";;").append(str).append(";;;;").append(CRLF);
                     os.write(foldLines(sb).toString().getBytes(encoding));
                     sb.setLength(0);
                     sb.append(LABEL).append(str).append(CRLF);
                     os.write(foldLines(sb).toString().getBytes(encoding));
                  }
                  else {
                     // A postal address with no type is written as untyped ADR and LABEL lines.
                     sb.setLength(0);
                     sb.append(ADR).append(";;").append(str).append(";;;;").append(CRLF);
                     os.write(foldLines(sb).toString().getBytes(encoding));
                     sb.setLength(0);
                     sb.append(LABEL).append(str).append(CRLF);
                     os.write(foldLines(sb).toString().getBytes(encoding));
                  }
               }
            }
         }
      }
      ArrayList<ContentValues> organizationsList = entry.organizations;
      if (organizationsList != null) {
         for (ContentValues organizationValues : organizationsList) {
            // Company and title are handled independently. An organization with only a title
            // yields just a TITLE line, and one with both yields ORG followed by TITLE.
            str = organizationValues.getAsString(Contacts.OrganizationColumns.COMPANY);
            if (str != null) {
               str = escapeCharSequence(str);
               sb.setLength(0);
               // The organization type is read only in custom-types mode. A missing or unknown
               // type falls back to plain ORG.
               if (mEnableCustomTypes) {
                  value = organizationValues.getAsInteger(Contacts.OrganizationColumns.TYPE);
                  if (value != null) {
                     switch (value.intValue()) {
                     case Contacts.OrganizationColumns.TYPE_WORK:
                        sb.append(ORG_WORK);
                        break;
                     case Contacts.OrganizationColumns.TYPE_OTHER: 
                        sb.append(ORG_OTHER);
                        break;
                     default:
                        sb.append(ORG);
                     }
                  } else {
                     sb.append(ORG);
                  }
               } else {
                  sb.append(ORG);
               }
               sb.append(str).append(CRLF);
               os.write(foldLines(sb).toString().getBytes(encoding));
            }
            str = organizationValues.getAsString(Contacts.OrganizationColumns.TITLE);
            if (str != null) {
               str = escapeCharSequence(str);
               sb.setLength(0);
               sb.append(TITLE).append(str).append(CRLF);
               os.write(foldLines(sb).toString().getBytes(encoding));
            }
         }
      }
      byte[] data = entry.photo;
      if (data != null) {
         sb.setLength(0);
         // The encoded photo usually forms one long line, which foldLines splits into continuation
         // lines. It is not run through escapeCharSequence.
         sb.append(PHOTO).append(Base64.encode(data)).append(CRLF);
         os.write(foldLines(sb).toString().getBytes(encoding));
      }
      if (mEnableCustomTypes) {
         if (contactValues != null) {
            value = contactValues.getAsInteger(Contacts.People.STARRED);
            // Only a stored value of exactly 1 counts. Zero, other values or a missing column
            // write nothing.
            if (value != null && value.intValue() == 1) {
               os.write(STARRED.getBytes(encoding));
            }
            value = contactValues.getAsInteger(Contacts.People.SEND_TO_VOICEMAIL);
            if (value != null && value.intValue() == 1) {
               os.write(VOICEMAIL.getBytes(encoding));
            }
            str = contactValues.getAsString(Contacts.People.CUSTOM_RINGTONE);
            if (str != null) {
               sb.setLength(0);
               // The ringtone text is escaped inline because it is read into str without a
               // separate escaping step.
               sb.append(RINGTONE).append(escapeCharSequence(str)).append(CRLF);
               os.write(foldLines(sb).toString().getBytes(encoding));
            }
         }
         ArrayList<String> groupsList = entry.groups;
         if (groupsList != null) {
            for (String group : groupsList) {
               // A group with exactly this name is left out. Every other group gets its own
               // X-MOT-GROUP line.
               if (group.equals("System Group: My Contacts")) {
                   continue;
               }
               sb.setLength(0);
               sb.append(GROUP).append(escapeCharSequence(group)).append(CRLF);
               os.write(foldLines(sb).toString().getBytes(encoding));
            }
         }
      }
      // Written unconditionally, so every record opened by BEGIN_VERSION is closed.
      os.write(END.getBytes(encoding));
   }

   /**
    * Breaks a line into pieces of at most 74 chars. For example, 200 chars gives linesCount =
    * ceil((200-74)/73)+1 = 3: chars 0-74, 74-147, then 147-200. The count is in chars, and the
    * trailing CRLF is not counted, so it always stays whole on the last line.
    */
   private CharSequence foldLines(CharSequence longline) {
      int sourceLineLength = longline.length();
      // The input is assumed to end with CRLF, which every caller appends. Those two chars are
      // excluded from the length check and carried over untouched onto the last piece.
      int contentLength = sourceLineLength - CRLF.length();
      if (contentLength > FOLD_THRESHOLD) {
         // linesCount only sizes the new builder. safeCut can shorten a piece by one char, which
         // may add a line, and the builder simply grows if needed.
         int linesCount = (int) Math.ceil((double) (contentLength - FOLD_THRESHOLD) / FOLDED_LINE_DATA_LENGTH) + 1;
         int totalFoldSequenceLength = linesCount * (FOLD_SEQUENCE.length());
         StringBuilder sb = new StringBuilder(sourceLineLength + totalFoldSequenceLength);
         int pos = 0;
         // The first piece is 74 chars, or 73 when char 73 is a high surrogate. Its low surrogate
         // then starts the next piece.
         int end = safeCut(longline, FOLD_THRESHOLD);
         sb.append(longline.subSequence(pos, end)).append(FOLD_SEQUENCE);
         pos = end;

         // Full 73-char continuations until the rest fits on the final line; for 200 chars, 74-147.
         while (contentLength - pos > FOLDED_LINE_DATA_LENGTH) {
            // Each cut lies below contentLength, because the loop only runs while more than 73
            // chars remain, so safeCut never reads past the content.
            end = safeCut(longline, pos + FOLDED_LINE_DATA_LENGTH);
            sb.append(longline.subSequence(pos, end)).append(FOLD_SEQUENCE);
            pos = end;
         }
         // The tail holds 1 to 73 chars plus the CRLF and gets no fold sequence after it.
         sb.append(longline.subSequence(pos, sourceLineLength));
         return sb;
      }
      // Short lines come back as the very same object, often the shared mBuilder, which is why
      // callers convert to bytes before reusing it.
      return longline;
   }

   /**
    * Moves a cut back by one char so it never separates a surrogate pair.
    */
   private static int safeCut(CharSequence line, int pos) {
      // Callers pass pos of at least 74 and inside the content, so pos - 1 is always a valid
      // index. For example, a cut at 74 with a high surrogate at index 73 returns 73.
      return Character.isHighSurrogate(line.charAt(pos - 1)) ? pos - 1 : pos;
   }

   /**
    * Backslash, semicolon and comma get a backslash prefix, and every line break becomes the two
    * chars backslash and n. For example, "a,b" followed by CRLF and "c" becomes "a\,b\nc". Each
    * input char yields at most two output chars, hence the doubled capacity. Empty input returns
    * an empty builder.
    */
   private static CharSequence escapeCharSequence(CharSequence str) {
      char c = 0;
      int li = str.length();
      StringBuilder sb = new StringBuilder(li * 2);
      for (int i = 0; i < li; i++) {
         c = str.charAt(i);
         switch (c) {
         case '\\':
         case ';':
         case ',':
            sb.append('\\');
            sb.append(c);
            break;
         // A CR before a newline is dropped; a lone CR is treated as a newline.
         case '\r':
            if (i + 1 < li && str.charAt(i + 1) == '\n') {
               break;
            }
            sb.append("\\n");
            break;
         case '\n':
            sb.append("\\n");
            break;
         default:
            sb.append(c);
         }
      }
      return sb;
   }
}
