/*
 * Defines the header cells of the Korean contact CSV layout and, for each column, the header
 * spellings that are accepted. The single quoted strings are the header texts that
 * KoreanCSVExporter puts in its field map, in column order. The HashSet fields are filled once by
 * the static blocks when the class loads, and KoreanCSVImporter searches them by exact String
 * equality against each header cell. Because matching is exact, every accepted form has to be
 * listed as its own entry: with or without enclosing double quotes, and in each letter case.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import java.util.HashSet;

/**
 * Holds only static package-private constants and cannot be extended.
 */
public final class KoreanCSVConstants {

    /**
     * Blocks instantiation, since every member is static.
     */
    private KoreanCSVConstants() {};

    /**
     * The enclosing double quotes are characters of the value itself, so this header equals only a
     * cell that still has its quotes; the unquoted spelling is added to cIndexSet separately.
     */
    @SuppressWarnings("nls")
    final static String cIndex            = "\"\uC800\uC7A5\uBC88\uD638\"";
      // Korean "저장번호"

    @SuppressWarnings("nls")
    final static String cName             = "\"\uC774\uB984\"";
      // Korean "이름"

    @SuppressWarnings("nls")
    final static String cCategoryName     = "\"\uADF8\uB8F9\"";
      // Korean "그룹"

    @SuppressWarnings("nls")
    final static String cPrimaryNumber    = "\"\uB300\uD45C\uBC88\uD638\"";
      // Korean "대표번호"

    @SuppressWarnings("nls")
    final static String cMobileNumber     = "\"\uD734\uB300\uD3F0\"";
      // Korean "휴대폰"

    @SuppressWarnings("nls")
    final static String cHomeNumber       = "\"\uC9D1\"";
      // Korean "집"

    @SuppressWarnings("nls")
    final static String cOfficeNumber     = "\"\uD68C\uC0AC\"";
      // Korean "회사"

    @SuppressWarnings("nls")
    final static String cSurplusNumber    = "\"\uAE30\uD0C0\"";
      // Korean "기타"

    @SuppressWarnings("nls")
    final static String cFaxNumber        = "\"Fax\"";

    /**
     * Unlike most headers, this one has no Korean text; cEmailAddressSet adds E-Mail but no
     * unquoted Email.
     */
    @SuppressWarnings("nls")
    final static String cEmailAddress     = "\"Email\"";

    @SuppressWarnings("nls")
    final static String cMemo             = "\"\uBA54\uBAA8\"";
      // Korean "메모"

    @SuppressWarnings("nls")
    final static String cBirthday         = "\"\uAE30\uB150\uC77C \uB0A0\uC9DC\"";
      // Korean "기념일 날짜"

    @SuppressWarnings("nls")
    final static String cBirthdayType     = "\"\uAE30\uB150\uC77C \uC591/\uC74C\"";
      // Korean "기념일 양/음"

    @SuppressWarnings("nls")
    final static String cBirthdayContent  = "\"\uAE30\uB150\uC77C \uB0B4\uC6A9\"";
      // Korean "기념일 내용"

    @SuppressWarnings("nls")
    final static String cWebsite          = "\"URL\"";

    /*
     * Sets of accepted header variations for each field. The first entry is
     * always the exporter header, followed by the other accepted variations.
     */
    
    final static HashSet<String> cIndexSet = new HashSet<String>();
    static {
        // HashSet keeps no insertion order, so iteration may visit these entries in any order,
        // regardless of the order in which they are added.
        cIndexSet.add(cIndex);
        
        // Korean "저장번호"
        final String pcsync_cIndex = "\uC800\uC7A5\uBC88\uD638";
        // Same text as cIndex without its quotes, so a header cell whose quotes were already
        // removed still matches.
        cIndexSet.add(pcsync_cIndex);
        
        // English variations
        final String pcsync_cIndexEng = "\"Saved number\"";
        cIndexSet.add(pcsync_cIndexEng);

        final String pcsync_cIndexEngRaw = "Save No.";
        cIndexSet.add(pcsync_cIndexEngRaw);
    }

    /**
     * KoreanCSVImporter.isFieldMapValid rejects a header row that contains none of these entries,
     * so removing an entry narrows which files can be imported at all.
     */
    final static HashSet<String> cNameSet = new HashSet<String>();
    static {
        cNameSet.add(cName);
        
        // Unquoted Korean "이름"
        final String pcsync_cName = "\uC774\uB984";
        cNameSet.add(pcsync_cName);

        // English variations
        final String pcsync_cNameEng = "\"Name\"";
        cNameSet.add(pcsync_cNameEng);

        final String pcsync_cNameEngRaw = "Name";
        // Matching is case-sensitive, so a header reading NAME would match no entry here.
        cNameSet.add(pcsync_cNameEngRaw);
    }


    final static HashSet<String> cCategoryNameSet = new HashSet<String>();
    static {
        cCategoryNameSet.add(cCategoryName);
        
        // Unquoted Korean "그룹"
        final String pcsync_cCategoryName = "\uADF8\uB8F9";
        cCategoryNameSet.add(pcsync_cCategoryName);

        // English variations
        final String pcsync_cCategoryNameEng = "\"Group\"";
        cCategoryNameSet.add(pcsync_cCategoryNameEng);

        final String pcsync_cCategoryNameEngRaw = "Group";
        cCategoryNameSet.add(pcsync_cCategoryNameEngRaw);
    }


    /**
     * KoreanCSVImporter.isFieldMapValid also requires one of these headers. The cell under it
     * holds a column offset, not a phone number.
     */
    final static HashSet<String> cPrimaryNumberSet = new HashSet<String>();
    static {
        cPrimaryNumberSet.add(cPrimaryNumber);
        
        // English variation
        final String pcsync_cPrimaryNumberEng = "\"Main number\"";
        cPrimaryNumberSet.add(pcsync_cPrimaryNumberEng);
        
        // Korean "대표전화"
        final String pcsync_cPrimaryNumberK = "\uB300\uD45C\uC804\uD654";
        cPrimaryNumberSet.add(pcsync_cPrimaryNumberK);

        final String pcsync_cPrimaryNumberEngRaw = "Main Number";
        cPrimaryNumberSet.add(pcsync_cPrimaryNumberEngRaw);
    }

    final static HashSet<String> cMobileNumberSet = new HashSet<String>();
    static {
        cMobileNumberSet.add(cMobileNumber);
        
        // Unquoted Korean "휴대폰"
        final String pcsync_cMobileNumber = "\uD734\uB300\uD3F0";
        cMobileNumberSet.add(pcsync_cMobileNumber);

        // English variations
        final String pcsync_cMobileNumberEng = "\"Mobile phone\"";
        cMobileNumberSet.add(pcsync_cMobileNumberEng);

        // This is the only unquoted English form, so a bare Mobile phone header without quotes
        // matches no entry.
        final String pcsync_cMobileNumberEngRaw2 = "Cell Phone";
        cMobileNumberSet.add(pcsync_cMobileNumberEngRaw2);
    }


    final static HashSet<String> cHomeNumberSet = new HashSet<String>();
    static {
        cHomeNumberSet.add(cHomeNumber);

        // English variation
        final String pcsync_cHomeNumberEng = "\"Home\"";
        cHomeNumberSet.add(pcsync_cHomeNumberEng);
        
        // Korean "집전화"
        final String pcsync_cHomeNumberK = "\uC9D1\uC804\uD654";
        cHomeNumberSet.add(pcsync_cHomeNumberK);

        final String pcsync_cHomeNumberEngRaw = "Home Phone";
        cHomeNumberSet.add(pcsync_cHomeNumberEngRaw);
    }

    final static HashSet<String> cOfficeNumberSet = new HashSet<String>();
    static {
        cOfficeNumberSet.add(cOfficeNumber);

        // English variation
        final String pcsync_cOfficeNumberEng = "\"Work\"";
        cOfficeNumberSet.add(pcsync_cOfficeNumberEng);
        
        // Korean "회사전화"
        final String pcsync_cOfficeNumberK = "\ud68c\uc0ac\uc804\ud654";
        cOfficeNumberSet.add(pcsync_cOfficeNumberK);

        final String pcsync_cOfficeNumberEngRaw = "Company Phone";
        cOfficeNumberSet.add(pcsync_cOfficeNumberEngRaw);
    }

    /**
     * KoreanCSVImporter stores the column matched by this set as TYPE_OTHER.
     */
    final static HashSet<String> cSurplusNumberSet = new HashSet<String>();
    static {
        cSurplusNumberSet.add(cSurplusNumber);

        // Unquoted Korean "기타"
        final String pcsync_cSurplusNumber = "\uAE30\uD0C0";
        cSurplusNumberSet.add(pcsync_cSurplusNumber);

        // English variations
        final String pcsync_cSurplusNumberEng = "\"Other\"";
        cSurplusNumberSet.add(pcsync_cSurplusNumberEng);

        final String pcsync_cSurplusNumberEngRaw = "Other";
        cSurplusNumberSet.add(pcsync_cSurplusNumberEngRaw);
    }

    /**
     * Both this column and the one read by the importer carry a single fax number. The importer
     * stores it as TYPE_FAX_HOME whichever fax type was exported.
     */
    final static HashSet<String> cFaxNumberSet = new HashSet<String>();
    static {
        cFaxNumberSet.add(cFaxNumber);

        // Unquoted variation
        final String pcsync_cFaxNumberEng = "Fax";
        cFaxNumberSet.add(pcsync_cFaxNumberEng);
    }

    /**
     * Only the quoted exporter header and E-Mail are accepted here.
     */
    final static HashSet<String> cEmailAddressSet = new HashSet<String>();
    static {
        cEmailAddressSet.add(cEmailAddress);

        // English variation
        final String pcsync_cEmailAddressEng = "E-Mail";
        cEmailAddressSet.add(pcsync_cEmailAddressEng);
    }

    final static HashSet<String> cMemoSet = new HashSet<String>();
    static {
        cMemoSet.add(cMemo);

        // English variations
        final String pcsync_cMemoEng = "\"Memo\"";
        cMemoSet.add(pcsync_cMemoEng);

        final String pcsync_cMemoEngRaw =  "Memo";
        cMemoSet.add(pcsync_cMemoEngRaw);        
    }

    /**
     * KoreanCSVImporter.setFieldMap searches none of the three anniversary sets, nor cWebsiteSet,
     * so that class drops those columns on import.
     */
    final static HashSet<String> cBirthdaySet = new HashSet<String>();
    static {
        cBirthdaySet.add(cBirthday);
        
        // English variation
        final String pcsync_cBirthdayEng = "\"Anniversary date\"";
        cBirthdaySet.add(pcsync_cBirthdayEng);
        
        // Korean "기념일"
        final String pcsync_cBirthdayK = "\uAE30\uB150\uC77C";
        cBirthdaySet.add(pcsync_cBirthdayK);

        // English variation
        final String pcsync_cBirthdayEngRaw = "Anniversary";
        cBirthdaySet.add(pcsync_cBirthdayEngRaw);
    }

    final static HashSet<String> cBirthdayTypeSet = new HashSet<String>();
    static {
        cBirthdayTypeSet.add(cBirthdayType);
        
        // English variation
        final String pcsync_cBirthdayTypeEng = "\"Anniversary Solar/Lunar\"";
        cBirthdayTypeSet.add(pcsync_cBirthdayTypeEng);
    }

    final static HashSet<String> cBirthdayContentSet = new HashSet<String>();
    static {
        cBirthdayContentSet.add(cBirthdayContent);
        
        // English variation
        final String pcsync_cBirthdayContentEng = "\"Anniversary content\"";
        cBirthdayContentSet.add(pcsync_cBirthdayContentEng);
    }

    /**
     * Holds only the quoted exporter header, with no alternative spelling.
     */
    final static HashSet<String> cWebsiteSet = new HashSet<String>();
    static {
        cWebsiteSet.add(cWebsite);
    }
}
