/*
 * Holds the vCard property names, parameter names, extension names and separator characters used
 * in this package; each constant is package-private, and the private constructor keeps the class
 * from being instantiated.
 */
package com.motorola.android.motophoneportal.servlets.contact;

/**
 * vCard related constants.
 */
public final class VCardConstants {
    private VCardConstants() {
    }

    /**
     * vCard definition.
     */
    static final String PARAMETER_TYPE         = "TYPE";
    /**
     * Standard vCard property names; each is the text that begins a content line for that
     * property.
     */
    static final String TYPE_BDAY              = "BDAY";
    static final String TYPE_ADR               = "ADR";
    static final String TYPE_AGENT             = "AGENT";
    static final String TYPE_KEY               = "KEY";
    static final String TYPE_N                 = "N";
    static final String TYPE_NICKNAME          = "NICKNAME";
    static final String TYPE_LOGO              = "LOGO";
    static final String TYPE_ROLE              = "ROLE";
    static final String TYPE_REV               = "REV";
    static final String TYPE_SORTSTRING        = "SORT-STRING";
    static final String TYPE_SOUND             = "SOUND";
    static final String TYPE_URL               = "URL";
    static final String TYPE_UID               = "UID";
    static final String TYPE_VERSION           = "VERSION";
    static final String TYPE_TEL               = "TEL";
    static final String TYPE_EMAIL             = "EMAIL";
    static final String TYPE_TZ                = "TZ";
    static final String TYPE_GEO               = "GEO";
    static final String TYPE_NOTE              = "NOTE";
    static final String TYPE_ORG               = "ORG";
    static final String TYPE_CLASS             = "CLASS";
    static final String TYPE_CATEGORIES        = "CATEGORIES";
    static final String TYPE_PRODID            = "PRODID";
    static final String TYPE_MAILER            = "MAILER";
    static final String TYPE_LABEL             = "LABEL";
    static final String TYPE_PHOTO             = "PHOTO";
    static final String TYPE_FN                = "FN";
    static final String TYPE_TITLE             = "TITLE";
    /**
     * BEGIN and END mark the start and end of a vCard, while NAME, SOURCE and PROFILE are
     * directory-profile property names.
     */
    static final String DIRECTORY_TYPE_BEGIN   = "BEGIN";
    static final String DIRECTORY_TYPE_END     = "END";
    static final String DIRECTORY_TYPE_NAME    = "NAME";
    static final String DIRECTORY_TYPE_SOURCE  = "SOURCE";
    static final String DIRECTORY_TYPE_PROFILE = "PROFILE";

    /*-----additional defined parameter types-----*/
    static final String CUSTOM_PARAMETER_TYPE_CUSTOM = "X-MOT-CUSTOM"; // custom
    /**
     * These parameter values carry the X- prefix that vCard reserves for extensions, so readers
     * that do not know them may ignore them.
     */
    static final String CUSTOM_PARAMETER_TYPE_HOME   = "X-MOT-HOME"; // Home.
    static final String CUSTOM_PARAMETER_TYPE_WORK   = "X-MOT-WORK"; // Work.
    static final String CUSTOM_PARAMETER_TYPE_OTHER  = "X-MOT-OTHER"; // Other.

    /*-----additional defined type-----*/
    static final String CUSTOM_PARAMETER_TYPE = "X-MOT-TYPE"; // Type
    /**
     * Extension property names, also X- prefixed, for data that the standard names above do not
     * cover.
     */
    static final String CUSTOM_TYPE_STARRED                = "X-MOT-STARED";
    static final String CUSTOM_TYPE_RINGTONE               = "X-MOT-RINGTONE";
    static final String CUSTOM_TYPE_VOICEMAIL              = "X-MOT-VOICEMAIL";
    static final String CUSTOM_TYPE_GROUP                  = "X-MOT-GROUP";
    /**
     * A compile-time constant, so any branch that tests it is settled when the code is compiled.
     */
    static final boolean ENABLE_CUSTOM_TYPE                   = true;

    /**
     * Standard parameter names that may follow a property name, each separated from it by a
     * semicolon.
     */
    static final String DIRECTORY_PARAM_ENCODING = "ENCODING";
    static final String DIRECTORY_PARAM_CHARSET  = "CHARSET";
    static final String DIRECTORY_PARAM_LANGUAGE = "LANGUAGE";
    static final String DIRECTORY_PARAM_VALUE    = "VALUE";
    static final String DIRECTORY_PARAM_CONTEXT  = "CONTEXT";

    /**
     * NewLine.
     */
    static final char CR      = '\r';
    static final char LF      = '\n';
    /**
     * vCard content lines end with CR followed by LF, and CRLF joins the two into one string.
     */
    static final String CRLF  = "\r\n";

    static final char SEMICOLON     = ';';
    static final char COMMA         = ',';
    static final char BACKSLASH     = '\\';
    static final char HTAB          = '\t';
    static final char SPACE         = ' ';
    /**
     * Holds the same character as BACKSLASH; vCard uses it to escape semicolons, commas and
     * backslashes inside values.
     */
    static final char ESCAPE_CHAR   = '\\';
    static final char DQUOTE        = '"';
}
