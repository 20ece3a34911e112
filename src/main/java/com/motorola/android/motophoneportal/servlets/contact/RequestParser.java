/*
 * Turns the parameters of one HTTP request into a Record for a contact, along with the image crop
 * settings. parseRecord reads the single-valued fields directly. It then walks every parameter
 * name once to count the list entries of each kind, and passes each count to parseNumSet,
 * parseEmailSet, parseAddrSet or parseOrg. Each of those helpers probes numbered keys from index 1
 * up to its count and builds a chain linked through mNext, whose head is always allocated.
 * parseImgDim reads the image settings separately, and any result that reports isEmpty is replaced
 * with null.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters of an http request that describe a contact.
 * <dl>
 *    <dd>a. parameters related to contact;
 *    <dd>b. parameters related to image dimension;
 * </dl>
 */
class RequestParser {
    private static final String TAG = RequestParser.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    /**
     * Parameters are read by exact name, but parseRecord counts list entries by substring. Any new
     * key that contains C, E or A, or O with c or p, and has no t, changes those counts.
     */
    private static final String __NAME_KEY = "Nf";
    private static final String __IMG_KEY = "Mi";
    private static final String __RINGTONE_KEY = "Ri";
    private static final String __NUM_KEY = "C";
    private static final String __EMAIL_KEY = "E";
    private static final String __MAIL_KEY = "V";
    private static final String __FAV_KEY = "F";
    /**
     * Label companion such as C1l, read only when the entry's type is 0 or absent.
     */
    private static final String __LABEL_KEY = "l";
    /**
     * Any key that contains t is treated as a type companion and is left out of all four counts in
     * parseRecord.
     */
    private static final String __TYPE_KEY = "t";
    private static final String __NOTE_KEY = "Pn";
    private static final String __ORG_KEY = "O";
    /**
     * Position and company suffixes; an O key is counted as an organization only if it also holds
     * one of these.
     */
    private static final String __POS_KEY = "p";
    private static final String __COMP_KEY = "c";
    private static final String __ADDR_KEY = "A";

    /**
     * Every method is static, and the private constructor keeps instances from being created.
     */
    private RequestParser() {
    }

    /**
     * Builds a record from the request parameters. Empty values and empty
     * sets are stored as null.
     *
     * @param request Http request itself.
     */
    static Record parseRecord(final HttpServletRequest request) {
        // Fields not assigned below keep the defaults of a new Record, for example when V, F or Ri
        // is absent from the request.
        final Record record = new Record();
        int numSize = 0;
        int emailSize = 0;
        int organizationSize = 0;
        int addrSize = 0;

        /*
         * all below fields constitute a record.
         */
        record.mName = request.getParameter(__NAME_KEY);

        {
            final String temp = request.getParameter(__MAIL_KEY);
            if (temp != null) {
                // The value is trimmed before parsing, so " 1" gives 1. A non-numeric or blank
                // value makes Integer.parseInt throw NumberFormatException, which propagates out
                // of parseRecord.
                record.mIsMail = Integer.parseInt(temp.trim());
            }
        }

        {
            final String temp;
            temp = request.getParameter(__FAV_KEY);
            if (temp != null) {
                record.mIsFav = Integer.parseInt(temp.trim());
            }
        }

        record.mNote = request.getParameter(__NOTE_KEY);

        record.mImgPath = request.getParameter(__IMG_KEY);

        {
            final String temp;
            temp = request.getParameter(__RINGTONE_KEY);
            if (temp != null) {
                // An empty Ri value is kept as an empty string, unlike the name, note and image
                // path below, which become null.
                record.mRingtoneUri = temp;
            }
        }

        if (record.mName != null && record.mName.isEmpty()) {
            record.mName = null;
        }

        if (record.mNote != null && record.mNote.isEmpty()) {
            record.mNote = null;
        }

        if (record.mImgPath != null && record.mImgPath.isEmpty()) {
            record.mImgPath = null;
        }

        { /*---- parse number/email/addr/organization ----*/
            // Each name is classified once, testing number, then email, then address, then
            // organization, so a name containing both C and E counts only as a number. Label keys
            // still count: C1 and C1l both match, so a labelled number adds two to numSize. The
            // extra pass in parseNumSet then probes an index that stores nothing unless that key
            // exists.
            for (final Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
                final String key = (String) e.nextElement();
                if (key.contains(__NUM_KEY) && !key.contains(__TYPE_KEY)) {
                    numSize++;
                } else if (key.contains(__EMAIL_KEY) && !key.contains(__TYPE_KEY)) {
                    emailSize++;
                } else if (key.contains(__ADDR_KEY) && !key.contains(__TYPE_KEY)) {
                    addrSize++;
                } else {
                    // Organizations are counted by company and position keys such as O1c and O2p.
                    // An index with both keys counts twice, and the extra iteration stores nothing.
                    if (key.contains(__ORG_KEY)
                            && (key.contains(__COMP_KEY) || key.contains(__POS_KEY))
                            && !key.contains(__TYPE_KEY)) {
                        organizationSize++;
                    }
                }
            }

            // Each helper probes exactly count indices starting at 1. With the keys C1, C2 and C5
            // the count is 3, so C1, C2 and C3 are checked and C5 is never read.
            record.mNum = parseNumSet(request, numSize);
            // The helper always returns a non-null head, so isEmpty decides whether the record
            // stores null in its place.
            if (record.mNum.isEmpty()) {
                record.mNum = null;
            }

            record.mEmail = parseEmailSet(request, emailSize);
            if (record.mEmail.isEmpty()) {
                record.mEmail = null;
            }

            record.mAddr = parseAddrSet(request, addrSize);
            if (record.mAddr.isEmpty()) {
                record.mAddr = null;
            }

            record.mOrg = parseOrg(request, organizationSize);
            if (record.mOrg.isEmpty()) {
                record.mOrg = null;
            }

        }

        { /*---- parse image dimension ----*/
            // The image settings come from fixed key names and do not depend on the counts above.
            record.mImg = parseImgDim(request);
            if (record.mImg.isEmpty()) {
                record.mImg = null;
            }
        }

        return record;
    }

    /**
     * Reads the numbers C1, C2, ... with their types (C1t) and labels (C1l).
     *
     * @param request Http request itself.
     * @param numSize Sum of the phone numbers.
     */
    private static FieldSet parseNumSet(final HttpServletRequest request, final int numSize) {
        // set is the head handed back to the caller; crt is the tail where the next stored entry
        // is written.
        FieldSet set = new FieldSet();
        FieldSet crt = set;
        int size = numSize;
        int i = 1;
        // While first is true the head node is still unused, so the first stored entry fills it in
        // place and each later one appends a new node.
        boolean first = true;

        // One builder is reused for every key. setLength(nameLen) cuts it back to the prefix C
        // before the index and suffix are appended.
        final StringBuilder temp = new StringBuilder();
        temp.append(__NUM_KEY);
        final int nameLen = temp.length();

        String num = request.getParameter(temp.append(i).toString());
        // The builder still holds C1 here, so appending t gives C1t; the two reads depend on this
        // order.
        String type = request.getParameter(temp.append(__TYPE_KEY).toString());

        int realType = 0;
        if (type != null) {
            realType = Integer.parseInt(type.trim());
        }

        String label = null;
        // A type of 0, or no type key, means the entry relies on a label, so C1l is read only then
        // and label stays null for typed entries.
        if (realType == 0) { // need label
            temp.setLength(nameLen);
            label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
        }

        while (size > 0) {
            // An entry is stored only when its value is non-null and non-empty and it has a
            // non-zero type or a label. For example, C2=555 with C2t=0 and no C2l is skipped, but
            // the index still advances.
            if (((num != null && realType != 0)
                    || (num != null && label != null)) && !num.isEmpty()) {
                if (first) {
                    first = false;
                } else {
                    crt.mNext = new FieldSet();
                    crt = crt.mNext;
                }
                crt.mValue = num;
                crt.mType = realType;
                crt.mLabel = label;
                // Clearing mNext keeps the chain ending at the newest node.
                crt.mNext = null;
            }
            temp.setLength(nameLen);
            // The next index is read before the loop test, so the last pass probes one index past
            // the count and its result is discarded.
            num = request.getParameter(temp.append(++i).toString());
            type = request.getParameter(temp.append(__TYPE_KEY).toString());
            if (type != null) {
                realType = Integer.parseInt(type.trim());
            } else {
                realType = 0;
            }

            label = null;
            if (realType == 0) { // need label
                temp.setLength(nameLen);
                label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
            }

            size--;
        }
        return set;
    }

    /**
     * Reads the emails E1, E2, ... with their types (E1t) and labels (E1l).
     *
     * @param request Http request itself.
     * @param emailSize Sum of the Emails.
     */
    private static FieldSet parseEmailSet(final HttpServletRequest request, final int emailSize) {
        FieldSet set = new FieldSet();
        FieldSet crt = set;
        int size = emailSize;
        int i = 1;
        boolean first = true;

        final StringBuilder temp = new StringBuilder();
        temp.append(__EMAIL_KEY);
        final int nameLen = temp.length();
        // Uses the same key scheme as numbers with prefix E: E1, then E1t from the unreset
        // builder, and E1l only when the type is 0 or absent.
        String email = request.getParameter(temp.append(i).toString());
        String type = request.getParameter(temp.append(__TYPE_KEY).toString());

        int realType = 0;
        if (type != null) {
            realType = Integer.parseInt(type.trim());
        }
        String label = null;
        if (realType == 0) { // need label
            temp.setLength(nameLen);
            label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
        }

        while (size > 0) {
            // An empty E value is skipped even when it has a type or label.
            if (((email != null && realType != 0)
                    || (email != null && label != null)) && !email.isEmpty()) {
                if (first) {
                    first = false;
                } else {
                    crt.mNext = new FieldSet();
                    crt = crt.mNext;
                }
                crt.mValue = email;
                crt.mType = realType;
                crt.mLabel = label;
                crt.mNext = null;
            }
            temp.setLength(nameLen);
            email = request.getParameter(temp.append(++i).toString());
            type = request.getParameter(temp.append(__TYPE_KEY).toString());
            if (type != null) {
                realType = Integer.parseInt(type.trim());
            } else {
                realType = 0;
            }

            label = null;
            if (realType == 0) { // need label
                temp.setLength(nameLen);
                label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
            }

            size--;
        }

        return set;
    }

    /**
     * Reads the addresses A1, A2, ... with their types (A1t) and labels (A1l).
     *
     * @param request Http request itself.
     * @param addrSize Sum of the addresses.
     */
    private static FieldSet parseAddrSet(final HttpServletRequest request, final int addrSize) {
        FieldSet set = new FieldSet();
        FieldSet crt = set;
        int size = addrSize;
        int i = 1;
        boolean first = true;

        final StringBuilder temp = new StringBuilder();
        temp.append(__ADDR_KEY);
        final int nameLen = temp.length();

        // Address keys follow the prefix A pattern, and the whole address is kept as one string in
        // mValue.
        String addr = request.getParameter(temp.append(i).toString());
        String type = request.getParameter(temp.append(__TYPE_KEY).toString());

        int realType = 0;
        if (type != null) {
            realType = Integer.parseInt(type.trim());
        }
        String label = null;
        if (realType == 0) { // need label
            temp.setLength(nameLen);
            label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
        }

        while (size > 0) {
            // A typed address with an empty value, such as an empty A1 with A1t=2, is not stored.
            if (((addr != null && realType != 0)
                    || (addr != null && label != null)) && !addr.isEmpty()) {
                if (first) {
                    first = false;
                } else {
                    crt.mNext = new FieldSet();
                    crt = crt.mNext;
                }
                crt.mValue = addr;
                crt.mType = realType;
                crt.mLabel = label;
                crt.mNext = null;

            }
            temp.setLength(nameLen);
            addr = request.getParameter(temp.append(++i).toString());
            type = request.getParameter(temp.append(__TYPE_KEY).toString());
            if (type != null) {
                realType = Integer.parseInt(type.trim());
            } else {
                realType = 0;
            }

            label = null;
            if (realType == 0) { // need label
                temp.setLength(nameLen);
                label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
            }

            size--;
        }
        return set;
    }

    /**
     * Reads the organizations with their companies (O1c), positions (O1p),
     * types (O1t) and labels (O1l).
     *
     * @param request Http request itself.
     * @param orgSize Sum of the organizations.
     */
    private static Org parseOrg(final HttpServletRequest request, final int orgSize) {
        Org org = new Org();
        Org crt = org;
        int size = orgSize;
        int i = 1;
        boolean first = true;

        final StringBuilder temp = new StringBuilder();
        temp.append(__ORG_KEY);
        final int nameLen = temp.length();

        // Each organization index has two value keys, O1c and O1p, so the builder is reset before
        // each one, and the type key O1t is built in full rather than appended.
        String company = request.getParameter(temp.append(i).append(__COMP_KEY).toString());
        temp.setLength(nameLen);
        String position = request.getParameter(temp.append(i).append(__POS_KEY).toString());

        temp.setLength(nameLen);
        String type = request.getParameter(temp.append(i).append(__TYPE_KEY).toString());
        int realType = 0;
        if (type != null) {
            realType = Integer.parseInt(type.trim());
        }

        String label = null;
        if (realType == 0) { // need label
            temp.setLength(nameLen);
            label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
        }

        while (size > 0) {
            // A present company or position plus a type or label admits the entry. The check below
            // also needs one of the two to be non-empty, so an empty O1c with an empty O1p stores
            // nothing.
            if (((position != null) || (company != null))
                    && ((realType != 0) || (label != null))) {
                boolean compExist = false;
                boolean posExist = false;
                if (position != null && !position.isEmpty()) {
                    posExist = true;
                }
                if (company != null && !company.isEmpty()) {
                    compExist = true;
                }

                if (posExist || compExist) {
                    // isFirst copies first and is written back, so once the head is filled every
                    // later entry appends a new Org.
                    boolean isFirst = first;
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        crt.mNext = new Org();
                        crt = crt.mNext;
                    }
                    // Both values are stored as read, so a null or empty one can sit beside a
                    // non-empty one; O1c present with no O1p stores a null position.
                    crt.mCompany = company;
                    crt.mPosition = position;
                    crt.mType = realType;
                    crt.mLabel = label;
                    crt.mNext = null;

                    first = isFirst;

                    compExist = false;
                    posExist = false;
                }
            }

            temp.setLength(nameLen);
            // Position is read before company here, the reverse of the first read; the order has
            // no effect because each key is built from a reset builder.
            position = request.getParameter(temp.append(++i).append(__POS_KEY).toString());
            temp.setLength(nameLen);
            company = request.getParameter(temp.append(i).append(__COMP_KEY).toString());

            temp.setLength(nameLen);
            type = request.getParameter(temp.append(i).append(__TYPE_KEY).toString());
            if (type != null) {
                realType = Integer.parseInt(type.trim());
            } else {
                realType = 0;
            }

            label = null;
            if (realType == 0) { // need label.
                temp.setLength(nameLen);
                label = request.getParameter(temp.append(i).append(__LABEL_KEY).toString());
            }

            size--;
        }

        return org;
    }

    /**
     * Reads the image offset, size, crop and rotation parameters.
     *
     * @param request Http request itself.
     */
    private static ImgDim parseImgDim(final HttpServletRequest request) {
        // Each setting is parsed only when its key is present and non-empty, so an absent one
        // leaves that ImgDim field at its initial value.
        ImgDim temp = new ImgDim();
        final String x = request.getParameter("xoffset");
        final String y = request.getParameter("yoffset");
        final String h = request.getParameter("Mh");
        final String w = request.getParameter("Mw");
        final String c = request.getParameter("Mc");
        final String rot = request.getParameter("rot");

        // isEmpty is checked before trim, so a value made only of spaces passes the check and then
        // makes Integer.parseInt throw NumberFormatException.
        if (x != null && !x.isEmpty()) {
            temp.mX = Integer.parseInt(x.trim());
        }

        if (y != null && !y.isEmpty()) {
            temp.mY = Integer.parseInt(y.trim());
        }

        if (h != null && !h.isEmpty()) {
            temp.mH = Integer.parseInt(h.trim());
        }

        if (w != null && !w.isEmpty()) {
            temp.mW = Integer.parseInt(w.trim());
        }

        if (c != null && !c.isEmpty()) {
            temp.mC = Integer.parseInt(c.trim());
        }

        if (rot != null && !rot.isEmpty()) {
            temp.mRot = Integer.parseInt(rot.trim());
        }

        return temp;
    }
}
