/*
 * Models one contact in memory: its id, lookup key, name, photo path and bytes, ringtone, starred
 * and voicemail flags, an account, and lists of phones, emails, postal addresses, organizations,
 * notes, groups, accounts, data ids and raw contact ids. Each detail is a ContactData holding a
 * value and a data id. ContactCustomData adds a type code and label, and ContactOrg adds company
 * and title, and each level has its own field-by-field Equals. Every list starts empty, and the
 * adders rebuild a list that was set to null. The getters hand out the live lists, so callers
 * change record state through them.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import java.util.LinkedList;
import java.util.List;

public class ContactRecord {
	/**
	 * Kind codes 1, 2 and 3 for phone, email and postal entries.
	 */
	static final int mPhoneTypeID = 1;
	static final int mEmailTypeID = 2;
	static final int mPostalTypeID = 3;

    /**
     * Stays -1 until setId is called.
     */
    private long mId = -1L;
	
	/**
	 * Holds the display name as its value together with that name's data id.
	 */
	private ContactData mName = new ContactData();
	/**
	 * Holds the photo path as its value and the photo's data id, which getPhotoId returns.
	 */
	private ContactData mPhotoPath = new ContactData();
    private byte[] mPhoto;

	private List<ContactCustomData> mPhones = new LinkedList<ContactCustomData>();
	private List<ContactCustomData> mEmails = new LinkedList<ContactCustomData>();
	private List<ContactCustomData> mAddresses = new LinkedList<ContactCustomData>();
	private List<ContactOrg> mOrganizations = new LinkedList<ContactOrg>();
	private List<ContactData> mNotes = new LinkedList<ContactData>();
	private List<String> mGroups = new LinkedList<String>();
	private List<AccountData> mAccounts = new LinkedList<AccountData>();
	private List<Long> mDataIds = new LinkedList<Long>();
	/**
	 * Appended to by setRawContactId, so one record can carry several raw contact ids, read back
	 * by position.
	 */
	private List<Long> mRawContactId = new LinkedList<Long>();
	private String mRingtoneUri;
	
	private boolean mForwardVoicemail;
	private boolean mIsStarred;
	private boolean mHasPhoto;
	
	private String mLookupId;
	
	private AccountData mAccount;
	
	/**
	 * Codes stored in ContactCustomData.mType; only code 0 (custom) makes the Equals methods
	 * compare labels as well.
	 */
	static class PhoneTypes {
		static final int TYPE_CUSTOM = 0;
		static final int TYPE_HOME = 1;
		static final int TYPE_MOBILE = 2;
		static final int TYPE_WORK = 3;
		static final int TYPE_FAX_WORK = 4;
		static final int TYPE_FAX_HOME = 5;
		static final int TYPE_PAGER = 6;
		static final int TYPE_OTHER = 7;
		static final int TYPE_UNKNOWN = 30;
	}
	
	static class EmailTypes {
		static final int TYPE_CUSTOM = 0;
		static final int TYPE_HOME = 1;
		static final int TYPE_WORK = 2;
		static final int TYPE_OTHER = 3;
	}
	
	static class AddressTypes {
		static final int TYPE_CUSTOM = 0;
		static final int TYPE_HOME = 1;
		static final int TYPE_WORK = 2;
		static final int TYPE_OTHER = 3;
	}
	
	static class OrganizationTypes {
		static final int TYPE_CUSTOM = 0;
		static final int TYPE_WORK = 1;
		static final int TYPE_OTHER = 2;
	}
			
	/**
	 * Base entry: a string value, a data id that defaults to -1, and an account.
	 */
	static class ContactData {
		String mValue;
		
		long mDataId = -1;
		
		AccountData mAccount = new AccountData();
  
		ContactData() {}
  		
		/**
		 * Copies only the value and data id; the copy's mAccount is a new AccountData from the
		 * field initializer, not the source's.
		 */
		ContactData(ContactData data) {
			this.mValue = data.mValue;
			this.mDataId = data.mDataId;
		}
  
		ContactData(String value) {
			this.mValue = value;
		}
  
		/**
		 * Capitalized, so it does not override Object.equals and collection lookups never call it.
		 * True only when data ids match and values are both null or equal by String.equals; for
		 * example id 5 "Ann" against id 5 "Ann" is true, against id -1 "Ann" is false.
		 */
		Boolean Equals(ContactData value) {
			if (mDataId != value.mDataId )
				return false;
			if (mValue != null && value.mValue == null)
				return false;
			if (mValue == null && value.mValue != null)
				return false;
			if (mValue != null && value.mValue != null && mValue.equals(value.mValue) != true)
				return false;
			return true;
		}
	}
	
	/**
	 * Adds a type code from the *Types classes (-1 until set) and a free-text label for custom
	 * types.
	 */
	static class ContactCustomData extends ContactData {
  
		int mType = -1;
		String mLabel;
  
		ContactCustomData() { }

		ContactCustomData(String value, int type, String label) {
			this.mValue = value;
			this.mLabel = label;
			this.mType = type;
		}
  
		ContactCustomData(ContactCustomData value) {
			this.mValue = value.mValue;
			this.mLabel = value.mLabel;
			this.mType = value.mType;
			this.mDataId = value.mDataId;
		}
  
		/**
		 * Data ids and types must match first. For type 0 both labels must be non-null and equal,
		 * so two custom entries with null labels never match; for other types labels are ignored,
		 * e.g. type 2, labels "a" and "b", same id and value "x" gives true.
		 */
		Boolean Equals(ContactCustomData value) {
			if (mDataId != value.mDataId )
				return false;			
			if (mType != value.mType)
				return false;
			if (mType == 0) {
				
				if (mLabel == null || value.mLabel == null)
					return false;
				if (mLabel.equals(value.mLabel) != true)
					return false;
			}
			if (mValue != null && value.mValue == null)
				return false;
			if (mValue == null && value.mValue != null)
				return false;
			if (mValue != null && value.mValue != null && mValue.equals(value.mValue) != true)
				return false;
			return true;
		}
	}

	/**
	 * Stores company and title; its constructors leave the inherited mValue unset.
	 */
	static class ContactOrg extends ContactCustomData {
		String mCompany;
		String mTitle;

		ContactOrg() { }
  
		ContactOrg(String company, String title, int type, String label) {
			this.mCompany = company;
			this.mTitle = title;
			this.mLabel = label;
			this.mType = type;
		}
  
		ContactOrg(ContactOrg value) {
			this.mCompany = value.mCompany;
			this.mTitle = value.mTitle;
			this.mLabel = value.mLabel;
			this.mType = value.mType;
			this.mDataId = value.mDataId;
		}
  
		/**
		 * Same id, type and custom-label rules as ContactCustomData.Equals, then company and title
		 * are compared with the same null handling; mValue plays no part.
		 */
		Boolean Equals(ContactOrg value) {
			if (mDataId != value.mDataId )
				return false;
			if (mType != value.mType)
				return false;
			if (mType == 0) {
				if (mLabel == null || value.mLabel == null)
					return false;
				if (mLabel.equals(value.mLabel) != true)
					return false;
			}
			if (mCompany != null && value.mCompany == null)
				return false;
			if (mCompany == null && value.mCompany != null)
				return false;
			if (mCompany != null && value.mCompany != null && mCompany.equals(value.mCompany) != true)
				return false;
			if (mTitle != null && value.mTitle == null)
				return false;
			if (mTitle == null && value.mTitle != null)
				return false;
			if (mTitle != null && value.mTitle != null && mTitle.equals(value.mTitle) != true)
				return false;
			return true;
		}
	}
  
	ContactRecord() {}
  
	/**
	 * Name and photo holders are copied into new objects. Each list is a new LinkedList holding
	 * the same element objects, so adding to or removing from one record's list leaves the other
	 * alone, but editing an element shows in both. The photo byte array is shared.
	 */
	ContactRecord(ContactRecord value) {
		this.mId = value.mId;
		this.mName = new ContactData(value.mName);
		this.mPhotoPath = new ContactData(value.mPhotoPath);
		this.mRingtoneUri = value.mRingtoneUri; 
		this.mIsStarred = value.mIsStarred;
		this.mForwardVoicemail = value.mForwardVoicemail;
		this.mPhones = new LinkedList<ContactCustomData>(value.mPhones);
		this.mEmails = new LinkedList<ContactCustomData>(value.mEmails); 
		this.mAddresses = new LinkedList<ContactCustomData>(value.mAddresses);
		this.mOrganizations = new LinkedList<ContactOrg>(value.mOrganizations);
		this.mHasPhoto = value.mHasPhoto;
		this.mPhoto = value.mPhoto;
		this.mNotes = new LinkedList<ContactData>(value.mNotes);
		this.mRawContactId = new LinkedList<Long>(value.mRawContactId); 
	}
	
	public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return this.mId;
    }

	/**
	 * Creates the holder if it was nulled, then replaces only its value, keeping any data id set
	 * by setNameId.
	 */
	public void setName(String name) {
		if (mName == null)
			mName = new ContactData();
		
		this.mName.mValue = name; 
	}
	
	public void setNameId(long value) {
		if (mName == null)
			mName = new ContactData();
		
		this.mName.mDataId = value; 
	}

	/**
	 * Appends a new note on each call rather than replacing; getNote returns only the first one.
	 */
	public void setNote(String note) {
		if (mNotes == null)
			mNotes = new LinkedList<ContactData>();
		
		ContactData data = new ContactData(note); 
		mNotes.add(data);
	}
	
	public void setLookup(String id) {
		this.mLookupId = id;
	}
	
	public String getLookup() {
		return this.mLookupId;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when position is outside the raw contact id list.
	 */
	public long getRawContactId(int position) {
		return this.mRawContactId.get(position);
	}
	
	public long getPhotoId() {
		return this.mPhotoPath.mDataId;
	}
	
	/**
	 * Value of the first note, or null when the note list is null or empty.
	 */
	public String getNote() {
		return hasNotes() ? mNotes.get(0).mValue : null;
	}
	
	public String getName() {
		return mName != null ? mName.mValue : null;
	}
	
	public ContactData getPhotoInfo() {
		return mPhotoPath;
	}
	
    public void setRingtoneUri(String path) {
        this.mRingtoneUri = path;
    }
    
    public String getRingtoneUri() {
        return this.mRingtoneUri;
    }
    
    public void setIsStarred(boolean value) {
        this.mIsStarred = value;
    }

    public boolean isStarred() {
        return this.mIsStarred;
    }
	
    public void setForwardVoicemail(boolean value) {
        this.mForwardVoicemail = value;
    }

    public boolean shouldForwardVoicemail() {
        return this.mForwardVoicemail;
    }
    
    public void setPhoto(byte[] value) {
    	mPhoto = value;
    }
    
    public void setPhotoPath(String path) {
		if (mPhotoPath == null)
			mPhotoPath = new ContactData();
		
		this.mPhotoPath.mValue = path;    	
    }
    
    public byte[] getPhoto() {
    	return mPhoto;
    }
    
    public String getPhotoPath() {
    	return this.mPhotoPath.mValue;
    }
    
    public void setRawContactId(long id) {
    	if (mRawContactId == null)
    		mRawContactId = new LinkedList<Long>();
    	
    	mRawContactId.add(id);
    }
    
    
	public void setPhotoId(long value) {
		if (mPhotoPath == null)
			mPhotoPath = new ContactData();
		
		this.mPhotoPath.mDataId = value;
	}
	
	public void sethasPhoto(boolean data) {
		this.mHasPhoto = data;
	}
	
	public boolean hasPhoto() {
		return this.mHasPhoto;
	}
	
	/**
	 * Like every has* method below, true only for a non-null, non-empty list.
	 */
	public boolean hasPhones() {
		return ((mPhones != null) && (mPhones.size() > 0)) ? true : false;
	}
	
	public boolean hasEmails() {
		return ((mEmails != null) && (mEmails.size() > 0)) ? true : false;
	}
	
	public boolean hasAddresses() {
		return ((mAddresses != null) && (mAddresses.size() > 0)) ? true : false;
	}

	public boolean hasOrganizations() {
		return ((mOrganizations != null) && (mOrganizations.size() > 0)) ? true : false;
	}
	
	public boolean hasNotes() {
		return ((mNotes != null) && (mNotes.size() > 0)) ? true : false;
	}
	
	public boolean hasGroups() {
		return ((mGroups != null) && (mGroups.size() > 0)) ? true : false;
	}
	
	public boolean hasAccounts() {
		return ((mAccounts != null) && (mAccounts.size() > 0)) ? true : false;
	}
	
	public boolean hasDataIds() {
		return ((mDataIds != null) && (mDataIds.size() > 0)) ? true : false;
	}	
	
	/**
	 * Live list, not a copy; the list getters below behave the same way.
	 */
	public List<Long> getDataIds() {
		return this.mDataIds;
	}
	
	public List<ContactCustomData> getPhones() {
		return this.mPhones;
	}

	public List<ContactCustomData> getEmails() {
		return this.mEmails;
	}

	public List<ContactCustomData> getAddresses() {
		return this.mAddresses;
	}

	public List<ContactOrg> getOrganizations() {
		return this.mOrganizations;
	}

	public ContactData getNames() {
		return this.mName;
	}

	public List<ContactData> getNotes() {
		return this.mNotes;
	}

	public List<String> getGroups() {
		return this.mGroups;
	}
	
    /**
     * Creates the account on first use; later calls change the existing AccountData through its
     * setters, so a reference from getAccount sees the new name and type.
     */
    public void setAccount(String name, String type) {
    	if (mAccount == null)
    		mAccount = new AccountData(name, type);
    	else {
    		mAccount.setName(name);
    		mAccount.setType(type);
    	}
    }
    
    public AccountData getAccount() {
    	return this.mAccount;
    }
    
    public List<AccountData> getAccounts() {
    	return this.mAccounts;
    }
	
	public void addPhone(ContactCustomData data) {
		if (mPhones == null)
			mPhones = new LinkedList<ContactCustomData>();
		
		this.mPhones.add(data);
	}
	
	public void addEmail(ContactCustomData data) {
		if (mEmails == null)
			mEmails = new LinkedList<ContactCustomData>();
		
		this.mEmails.add(data);
	}
	
	public void addAddress(ContactCustomData data) {
		if (mAddresses == null)
			mAddresses = new LinkedList<ContactCustomData>();
		
		this.mAddresses.add(data);
	}
	
	public void addOrganization(ContactOrg data) {
		if (mOrganizations == null)
			mOrganizations = new LinkedList<ContactOrg>();
		
		this.mOrganizations.add(data);
	}

	public void addNote(ContactData data) {
		if (mNotes == null)
			mNotes = new LinkedList<ContactData>();
		
		this.mNotes.add(data);
	}
	
	/**
	 * With no name holder the argument is copied (value and data id); otherwise the argument
	 * itself becomes the holder and stays shared with the caller.
	 */
	public void addName(ContactData data) {
		if (mName == null)
			mName = new ContactData(data);
		else
			mName = data;
	}
	
	/**
	 * Same rule as addName, applied to the photo holder.
	 */
	public void addPhotoInfo(ContactData data) {
		if (mPhotoPath == null)
			mPhotoPath = new ContactData(data);
		else
			mPhotoPath = data;
	}
	
	public void addGroup(String data) {
		if (mGroups == null)
			mGroups = new LinkedList<String>();

		this.mGroups.add(data);
	}
	
	public void addAccount(AccountData data) {
		if (mAccounts == null)
			mAccounts = new LinkedList<AccountData>();

		this.mAccounts.add(data);
	}	
	
	public void addDataId(Long data) {
		if (mDataIds == null)
			mDataIds = new LinkedList<Long>();

		this.mDataIds.add(data);
	}

	/**
	 * Appends every element in order; a null list argument makes addAll throw
	 * NullPointerException, as in the other list adders.
	 */
	public void addDataIds(List<Long> data) {
		if (mDataIds == null)
			mDataIds = new LinkedList<Long>();

		this.mDataIds.addAll(data);
	}

	public void addPhones(List<ContactCustomData> data) {
		if (mPhones == null)
			mPhones = new LinkedList<ContactCustomData>();
		
		this.mPhones.addAll(data);
	}
	
	public void addEmails(List<ContactCustomData> data) {
		if (mEmails == null)
			mEmails = new LinkedList<ContactCustomData>();
		
		this.mEmails.addAll(data);
	}
	
	public void addAddresses(List<ContactCustomData> data) {
		if (mAddresses == null)
			mAddresses = new LinkedList<ContactCustomData>();
		
		this.mAddresses.addAll(data);
	}
	
	public void addOrganizations(List<ContactOrg> data) {
		if (mOrganizations == null)
			mOrganizations = new LinkedList<ContactOrg>();
		
		this.mOrganizations.addAll(data);
	}
	
	public void addNotes(List<ContactData> data) {
		if (mNotes == null)
			mNotes = new LinkedList<ContactData>();
		
		this.mNotes.addAll(data);
	}
	
	public void addGroups(List<String> data) {
		if (mGroups == null)
			mGroups = new LinkedList<String>();

		this.mGroups.addAll(data);
	}
	
	public void addAccounts(List<AccountData> data) {
		if (mAccounts == null)
			mAccounts = new LinkedList<AccountData>();

		this.mAccounts.addAll(data);
	}	
}
