/*
 * Builds a ContactRecord from the parameters of a HandlerRequest, and also reads image crop
 * settings and a list of contact ids from a request. parseRecord first copies the single-valued
 * fields. It then scans every parameter name to count how many look like phone, email, address,
 * organization, note and data-id keys. Each count goes to a helper that walks numbered keys made
 * of a prefix, an index and an optional one-letter suffix. Each helper reuses one StringBuilder,
 * truncating it back to the prefix length before building the next key. Numbers are parsed with
 * Integer.parseInt or Long.parseLong, so a malformed value ends the parse with a
 * NumberFormatException.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactCustomData;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactData;
import com.motorola.android.motophoneportal.handlers.contact.ContactRecord.ContactOrg;
import com.motorola.android.motophoneportal.servlets.contact.ImgDim;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

// TODO: simplify the functions and create a proper interface to extract contact details
class RequestParser {

    /**
     * A flag counts as set only when its trimmed value equals this exactly, so "true", "01" or "2"
     * all give false.
     */
    private static final String __TRUE_KEY = "1";

    /**
     * For the list prefixes (C, E, A, O, Pn, Di), the parameter name is the prefix, then an index,
     * then an optional suffix (t, l, p, c or i); for example C2t holds the type of the second
     * phone.
     */
    private static final String __NAME_KEY = "Nf";
    private static final String __NAMEID_KEY = "NfId";

    private static final String __IMG_KEY = "Mi";
    private static final String __MAIL_KEY = "V";
    private static final String __FAV_KEY = "F";
    private static final String __ORG_KEY = "O";
    private static final String __NUM_KEY = "C";
    private static final String __EMAIL_KEY = "E";
    private static final String __ADDR_KEY = "A";
    private static final String __DATA_KEY = "i";
    private static final String __RINGTONE_KEY = "Ri";
    private static final String __TYPE_KEY = "t";
    private static final String __LABEL_KEY = "l";
    private static final String __POS_KEY = "p";
    private static final String __COMP_KEY = "c";
    private static final String __ACCOUNT_PAIR_KEY = "Ac";
    private static final String __IMGID_KEY = "MiId";
    private static final String __NOTE_KEY = "Pn";
    private static final String __DATAID_KEY = "Di";

    /**
     * Splits the Ac value into account name and type, and splits the ids in parameter i; as a
     * regular expression in split a semicolon has no special meaning, so it splits literally.
     */
    public static final String __IDS_SEPARATOR = ";";

    /**
     * Needs the whole value to be digit runs joined by single semicolons, such as "4;17;9";
     * spaces, signs, empty segments or a trailing semicolon make matches() fail.
     */
    private static final Pattern __CONTACT_IDS = Pattern.compile("([0-9]+)([;][0-9]+)*");


    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private RequestParser() { }

    /**
     * Reads fixed-name fields first, then counts the list keys, then fills each list through its
     * helper; the counting pass must finish before the helpers run, because each helper needs its
     * count to know how many indices to probe.
     */
    static ContactRecord parseRecord(HandlerRequest request) {
        ContactRecord record = new ContactRecord();

        // parameter count
        int totalNumKey = 0;
        int totalEmailKey = 0;
        int totalOrgKey = 0;
        int totalAddKey = 0;
        int totalNoteKey = 0;
        int totalDataKey = 0;

        // extract separate parameters
        record.setName(request.getParameter(__NAME_KEY));
        String dataId = request.getParameter(__NAMEID_KEY);
        // A non-numeric or empty NfId throws NumberFormatException and aborts the whole parse.
        if (dataId != null) record.setNameId(Long.parseLong(dataId));

        String mail = request.getParameter(__MAIL_KEY);
        // The setter runs only when V is present, so an absent V leaves the record's default in
        // place rather than forcing false.
        if (mail != null) record.setForwardVoicemail(mail.trim().equals(__TRUE_KEY));

        String fav = request.getParameter(__FAV_KEY);
        if ( fav != null) record.setIsStarred(fav.trim().equals(__TRUE_KEY));

        record.setPhotoPath(request.getParameter(__IMG_KEY));
        dataId = request.getParameter(__IMGID_KEY);
        if (dataId != null) record.setPhotoId(Long.parseLong(dataId));

        String ringtoneUri = request.getParameter(__RINGTONE_KEY);
        if (ringtoneUri != null) record.setRingtoneUri(ringtoneUri);

        String accPair = request.getParameter(__ACCOUNT_PAIR_KEY);
        if (accPair != null) {
        		// The value splits at the first semicolon: "a;b;c" gives name "a" and type "b;c".
        		// Without a semicolon the account is not set.
        		int index = accPair.indexOf(__IDS_SEPARATOR);
        		if (index >= 0 && index < accPair.length()) { // avoid errors
        			String accName = accPair.substring(0, index);
        			String accType = accPair.substring(index + 1);
        			record.setAccount(accName, accType);
        		}
        }
        // An empty Mi is handled like a missing one, so an empty string never reaches the record
        // as a photo path.
        if ( record.getPhotoPath() != null && record.getPhotoPath().isEmpty())
        	record.setPhotoPath(null);

        // calculate the current number of parameters
        Enumeration<?> e = request.getParameterNames();
        String key;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            if ((key.contains(__NUM_KEY)) && (!key.contains(__TYPE_KEY))) {
                ++totalNumKey;
            } else if ((key.contains(__EMAIL_KEY))  && (!key.contains(__TYPE_KEY))) {
                ++totalEmailKey;
            } else if ((key.contains(__ADDR_KEY))  && (!key.contains(__TYPE_KEY))) {
                ++totalAddKey;
            } else if ((key.contains(__ORG_KEY)) && (key.contains(__COMP_KEY) || key.contains(__POS_KEY)) && (!key.contains(__TYPE_KEY))) {
                ++totalOrgKey;
            } else if ((key.contains(__NOTE_KEY)) && (!key.contains(__DATA_KEY))) {
                ++totalNoteKey;
            } else if (key.contains(__DATAID_KEY)) {
                ++totalDataKey;
            }
        }

        // phone set
        record.addPhones(parseNumSet(request, totalNumKey));

        // email set
        record.addEmails(parseEmailSet(request, totalEmailKey));

        // address set
        record.addAddresses(parseAddrSet(request, totalAddKey));

        // organization
        record.addOrganizations(parseOrg(request, totalOrgKey));

        // note set
        record.addNotes(parseNoteSet(request, totalNoteKey));

        // data id set
        record.addDataIds(parseDataIds(request, totalDataKey));

        return record;
    }

    /**
     * Walks indices 1 to totalKey and reads C<n>, C<n>t and C<n>i, plus C<n>l when the type is 0
     * or absent. An entry is kept when it has a type or label and also a value or a positive data
     * id.
     */
    private static List<ContactCustomData> parseNumSet(HandlerRequest request, int totalKey) {
    	List<ContactCustomData> phoneData = new LinkedList<ContactCustomData>();
        int index = 1;
        StringBuilder numKey = new StringBuilder(__NUM_KEY);
        final int lenKey = numKey.length();

        // extract before entering the loop
        String num = request.getParameter(numKey.append(index).toString());
        // This appends to "C1" without resetting the builder, giving "C1t"; the type key is the
        // value key plus t.
        String type = request.getParameter(numKey.append(__TYPE_KEY).toString());
        String label = null;
        String data = null;
        long dataId = -1;

        int typeVal = 0;
        if (type != null) typeVal = Integer.parseInt(type.trim());

        // A type of 0 (or a missing type) is the only case where a label is looked up; a nonzero
        // type leaves the label null.
        if (typeVal == 0) {
            numKey.setLength(lenKey);
            label = request.getParameter(numKey.append(index).append(__LABEL_KEY).toString());
        }
        numKey.setLength(lenKey);
        data = request.getParameter(numKey.append(index).append(__DATA_KEY).toString());
        if (data != null)
          dataId = Long.parseLong(data);


        // go through all parameters
        while (totalKey > 0) {

            // Example: C1=555 with C1t=2 keeps value 555, type 2 and data id -1. C2l=Gym with no
            // C2 and no C2i is skipped. C3t=1 with C3i=8 and no C3 is kept with a null value and
            // data id 8.
            if (((typeVal != 0) || (label != null)) && (num != null || dataId > 0)) {
                ContactCustomData currentNumIter = new ContactRecord.ContactCustomData();
                currentNumIter.mValue = num;
                currentNumIter.mType = typeVal;
                currentNumIter.mLabel = label;
                currentNumIter.mDataId = dataId;
                phoneData.add(currentNumIter);
            }

            // update num key and parameter
            numKey.setLength(lenKey);
            ++index;
            num = request.getParameter(numKey.append(index).toString());

            // update type key and parameter
            type = request.getParameter(numKey.append(__TYPE_KEY).toString());
            // Reset on every pass so an index without a t key does not inherit the previous
            // index's type.
            typeVal = 0;
            if (type != null) typeVal = Integer.parseInt(type.trim());

            // update label key and parameter
            if (typeVal == 0) {
                numKey.setLength(lenKey);
                label = request.getParameter(numKey.append(index).append(__LABEL_KEY).toString());
            } else {
                label = null;
            }
            // update data key and parameter
            numKey.setLength(lenKey);
            data = request.getParameter(numKey.append(index).append(__DATA_KEY).toString());
            // Same reset for the data id; without it an index lacking an i key would reuse the
            // last id.
            dataId = -1;
            if (data != null)
            	dataId = Long.parseLong(data);

            --totalKey;
        }

        return phoneData;
    }

    /**
     * Same scheme as phones with prefix E: E<n> value, E<n>t type, E<n>l label when the type is 0,
     * and E<n>i data id, under the same keep rule.
     */
    private static List<ContactCustomData> parseEmailSet(HandlerRequest request, int totalKey) {
    	List<ContactCustomData> emailData = new LinkedList<ContactCustomData>();
        int index = 1;

        StringBuilder emailKey = new StringBuilder(__EMAIL_KEY);
        final int lenKey = emailKey.length();

        // extract before entering the loop
        String email = request.getParameter(emailKey.append(index).toString());
        String type = request.getParameter(emailKey.append(__TYPE_KEY).toString());
        String label = null;
        String data = null;
        long dataId = -1;

        int typeVal = 0;

        if (type != null) typeVal = Integer.parseInt(type.trim());

        if (typeVal == 0) {
            emailKey.setLength(lenKey);
            label = request.getParameter(emailKey.append(index).append(__LABEL_KEY).toString());
        }
        emailKey.setLength(lenKey);
        data = request.getParameter(emailKey.append(index).append(__DATA_KEY).toString());
        if (data != null)
          dataId = Long.parseLong(data);


        while (totalKey > 0) {

            if (((typeVal != 0) || (label != null)) && (email != null || dataId > 0)) {
                ContactCustomData currentIter = new ContactRecord.ContactCustomData();
                currentIter.mValue = email;
                currentIter.mType = typeVal;
                currentIter.mLabel = label;
                currentIter.mDataId = dataId;
                emailData.add(currentIter);
            }
            
            emailKey.setLength(lenKey);
            ++index;
            email = request.getParameter(emailKey.append(index).toString());

            // update type key and parameter
            type = request.getParameter(emailKey.append(__TYPE_KEY).toString());
            typeVal = 0;
            if (type != null) typeVal = Integer.parseInt(type.trim());

            // update label key and parameter
            if (typeVal == 0) {
                emailKey.setLength(lenKey);
                label = request.getParameter(emailKey.append(index).append(__LABEL_KEY).toString());
            } else {
                label = null;
            }
            // update data key and parameter
            emailKey.setLength(lenKey);
            data = request.getParameter(emailKey.append(index).append(__DATA_KEY).toString());
            dataId = -1;
            if (data != null)
            	dataId = Long.parseLong(data);

            --totalKey;
        }
        return emailData;
    }

    /**
     * Same scheme with prefix A; each address arrives as one string value, not split into parts.
     */
    private static List<ContactCustomData> parseAddrSet(HandlerRequest request, int totalKey) {
        List<ContactCustomData> addrData = new LinkedList<ContactCustomData>();

        StringBuilder addKey = new StringBuilder(__ADDR_KEY);
        final int lenKey = addKey.length();
        String type;
        String label = null;
        String data = null;
        long dataId = -1;

        int index = 1;

        // extract before entering the loop
        String add = request.getParameter(addKey.append(index).toString());
        type = request.getParameter(addKey.append(__TYPE_KEY).toString());
        int typeVal = 0;
        if (type != null) typeVal = Integer.parseInt(type.trim());
        if (typeVal == 0) {
            addKey.setLength(lenKey);
            label = request.getParameter(addKey.append(index).append(__LABEL_KEY).toString());
        }
        addKey.setLength(lenKey);
        data = request.getParameter(addKey.append(index).append(__DATA_KEY).toString());
        if (data != null) dataId = Long.parseLong(data);

        while (totalKey > 0) {

            if (((typeVal != 0) || (label != null)) && (add != null || dataId > 0)) {
                ContactCustomData currentIter = new ContactRecord.ContactCustomData();
                currentIter.mValue = add;
                currentIter.mType = typeVal;
                currentIter.mLabel = label;
                currentIter.mDataId = dataId;
                addrData.add(currentIter);
            }

            // update add. key and parameter
            addKey.setLength(lenKey);
            ++index;
            add = request.getParameter(addKey.append(index).toString());

            // update type key and parameter
            type = request.getParameter(addKey.append(__TYPE_KEY).toString());
            typeVal = 0;
            if (type != null) typeVal = Integer.parseInt(type.trim());

            // update label key and parameter
            if (typeVal == 0) {
                addKey.setLength(lenKey);
                label = request.getParameter(addKey.append(index).append(__LABEL_KEY).toString());
            } else {
                label = null;
            }
            // update data key and parameter
            addKey.setLength(lenKey);
            data = request.getParameter(addKey.append(index).append(__DATA_KEY).toString());
            dataId = -1;
            if (data != null)
            	dataId = Long.parseLong(data);

            --totalKey;
        }
        return addrData;
    }

    /**
     * Reads O<n>c company, O<n>p title, O<n>t type, O<n>l label and O<n>i data id for indices 1 to
     * totalKey.
     */
    private static List<ContactOrg> parseOrg(HandlerRequest request, int totalKey) {
        String type;
        String label = null;
        String data = null;
        long dataId = -1;
        
        ContactOrg currentOrg;
        List<ContactOrg> orgList = new LinkedList<ContactOrg>();

        StringBuilder orgKey = new StringBuilder(__ORG_KEY);
        final int lenKey = orgKey.length();
        int index = 1;

        // extract before entering the loop
        boolean hasName = false;
        boolean hasDept = false;
        String cmy = request.getParameter(orgKey.append(index).append(__COMP_KEY).toString());
        orgKey.setLength(lenKey);
        String pos = request.getParameter(orgKey.append(index).append(__POS_KEY).toString());
        orgKey.setLength(lenKey);
        type = request.getParameter(orgKey.append(index).append(__TYPE_KEY).toString());
        int typeVal = 0;
        if (type != null) typeVal = Integer.parseInt(type.trim());
        if (typeVal == 0) {
            orgKey.setLength(lenKey);
            label = request.getParameter(orgKey.append(index).append(__LABEL_KEY).toString());
        }
        orgKey.setLength(lenKey);
        data = request.getParameter(orgKey.append(index).append(__DATA_KEY).toString());
        if (data != null) dataId = Long.parseLong(data);

        while (totalKey > 0) {

            // The entry needs a type or label. Then it is kept if the title or company is
            // non-empty, or if both are absent and the data id is positive. Two empty strings with
            // a data id are dropped.
            if ((typeVal != 0) || (label != null)) {
                if (pos != null && !pos.isEmpty()) hasName = true;
                if (cmy != null && !cmy.isEmpty()) hasDept = true;
                if (hasName || hasDept || (pos == null && cmy == null && dataId > 0)) {
                    currentOrg = new ContactOrg();
                    currentOrg.mCompany = cmy;
                    currentOrg.mTitle = pos;
                    currentOrg.mType = typeVal;
                    currentOrg.mLabel = label;
                    currentOrg.mDataId = dataId;
                    orgList.add(currentOrg);
                    // The flags are cleared whenever an entry is added, and an entry is always
                    // added once either flag is set, so they never carry into the next index.
                    hasName = false;
                    hasDept = false;
                }
            }

            // update cmy. key and parameter
            orgKey.setLength(lenKey);
            ++index;
            cmy = request.getParameter(orgKey.append(index).append(__COMP_KEY).toString());
            orgKey.setLength(lenKey);

            // update pos. key and parameter
            pos = request.getParameter(orgKey.append(index).append(__POS_KEY).toString());
            orgKey.setLength(lenKey);

            // update type key and parameter
            type = request.getParameter(orgKey.append(index).append(__TYPE_KEY).toString());
            typeVal = 0;
            if (type != null) typeVal = Integer.parseInt(type.trim());

            // update label key and parameter
            if (typeVal == 0) {
                orgKey.setLength(lenKey);
                label = request.getParameter(orgKey.append(index).append(__LABEL_KEY).toString());
            } else {
                label = null;
            }
            // update data key and parameter
            orgKey.setLength(lenKey);
            data = request.getParameter(orgKey.append(index).append(__DATA_KEY).toString());
            dataId = -1;
            if (data != null)
            	dataId = Long.parseLong(data);

            --totalKey;
        }
        return orgList;
    }

    /**
     * Notes have no type or label: Pn<n> is the text and Pn<n>i the data id. An index is kept when
     * either is present (with a positive id).
     */
    private static List<ContactData> parseNoteSet(HandlerRequest request, int totalKey) {
        List<ContactData> addrData = new LinkedList<ContactRecord.ContactData>();
        StringBuilder noteKey = new StringBuilder(__NOTE_KEY);
        final int lenKey = noteKey.length();
        String data = null;
        long dataId = -1;

        int index = 1;

        // extract before entering the loop
        String note = request.getParameter(noteKey.append(index).toString());
        noteKey.setLength(lenKey);
        data = request.getParameter(noteKey.append(index).append(__DATA_KEY).toString());
        if (data != null)
          dataId = Long.parseLong(data);

        while (totalKey > 0) {

            if (note != null || dataId > 0) {
                ContactData currentIter = new ContactRecord.ContactData();
                currentIter.mValue = note;
                currentIter.mDataId = dataId;
                addrData.add(currentIter);
            }

            // update note key and parameter
            noteKey.setLength(lenKey);
            ++index;
            note = request.getParameter(noteKey.append(index).toString());
            noteKey.setLength(lenKey);
            data = request.getParameter(noteKey.append(index).append(__DATA_KEY).toString());
            dataId = -1;
            if (data != null)
            	dataId = Long.parseLong(data);
            --totalKey;
        }
        return addrData;
    }
    
    /**
     * Unlike the other lists, indices start at 0 (Di0, Di1, …). Missing indices are skipped, and a
     * non-numeric value throws NumberFormatException.
     */
    private static List<Long> parseDataIds(HandlerRequest request, int totalKey) {
        List<Long> dataIds = new ArrayList<Long>();
        StringBuilder dataKey = new StringBuilder(__DATAID_KEY);
        final int lenKey = dataKey.length();
        int index = 0;
        
        while (totalKey > 0) {
        	String data = request.getParameter(dataKey.append(index).toString());
        	if (data != null) {
        		dataIds.add(Long.valueOf(Long.parseLong(data)));
        	}
        	++index;
        	// The builder is truncated after each lookup, because the key was built by appending
        	// the index directly to the prefix.
        	dataKey.setLength(lenKey);
        	--totalKey;
        }
        return dataIds;
    }
    
    /**
     * Copies each of xoffset, yoffset, Mh, Mw, Mc and rot into ImgDim when present and non-empty;
     * any absent value leaves that field as ImgDim sets it.
     */
    static ImgDim parseImgDim(HandlerRequest request) {
    	ImgDim imgDim = new ImgDim();
    	String x = request.getParameter("xoffset");
    	String y = request.getParameter("yoffset");
    	String h = request.getParameter("Mh");
    	String w = request.getParameter("Mw");
    	String c = request.getParameter("Mc");
    	String r = request.getParameter("rot");
    	
    	// A whitespace-only value passes the isEmpty check but trims to "", so parseInt throws
    	// NumberFormatException.
    	if ((x != null) && (!x.isEmpty()))
    		imgDim.mX = Integer.parseInt(x.trim());	
        if ((y != null) && (!y.isEmpty()))
            imgDim.mY = Integer.parseInt(y.trim());
        if ((h != null) && (!h.isEmpty()))
    		imgDim.mH = Integer.parseInt(h.trim());	
        if ((w != null) && (!w.isEmpty()))
            imgDim.mW = Integer.parseInt(w.trim());
        if ((c != null) && (!c.isEmpty()))
            imgDim.mC = Integer.parseInt(c.trim());
        if ((r != null) && (!r.isEmpty()))
            imgDim.mRot = Integer.parseInt(r.trim());
    	return imgDim;
    }

    /**
     * Returns null, not an empty list, when parameter i is absent.
     */
    static List<Long> parseIds(HandlerRequest request) throws NumberFormatException {
    		LinkedList<Long> ids = null;
        String id = request.getParameter("i");
        if (id != null) {
            // Checking the whole string first means "3;x" or "3;;4" is rejected before any parsing
            // starts.
            if (!__CONTACT_IDS.matcher(id).matches()) {
                throw new NumberFormatException("invalid contact Id");
            }

            final String idsSeparator = __IDS_SEPARATOR;
            final String[] strIds = id.split(idsSeparator);

            ids = new LinkedList<Long>();
            // A digit run too long for a long still passes the pattern, but Long.parseLong then
            // throws NumberFormatException.
            for (int i = 0; i < strIds.length; i++ )
            	ids.add(Long.parseLong(strIds[i]));
        }
        return ids;
    }

}
