/*
 * Describes one account: its name, its type, a readable label for that type, and extra attributes
 * for access level, id, unique-group flag and visibility. An instance is filled by one of three
 * constructors, or by the setters, or by copying another instance with assign. The copy paths take
 * the name, type, label, access and id, but not the group flag or visibility.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;

public class AccountData {
    private String mName = ""; // account name
    private String mType = ""; // e.g., com.google
    private String mTypeLabel = "Unknown"; // e.g. Google
    
    private int mAccess = 0; // Access Level
    /**
     * Stays -1 until setId, the copy constructor or assign gives it a value.
     */
    private long mId = -1L;
    private boolean mIsUniqueGroup = false; 
    private int mInvisible = 0;
    
    public AccountData() {
        // empty constructor
    }
    /**
     * A null source leaves every default in place, and the group flag and visibility are not
     * copied.
     */
    public AccountData(AccountData account) {
        if (account != null) {
            mName = account.mName;
            mType = account.mType;
            mTypeLabel = account.mTypeLabel;
            
            mAccess = account.mAccess;
            mId = account.mId;
        }
    }
    
    
    /**
     * With a null type, only the name is set, so the type stays "" and the label stays "Unknown".
     * A labelId of 0 gives an empty label. A nonzero labelId whose text the package manager cannot
     * find throws IllegalArgumentException. ctx is used only when type is non-null.
     */
    public AccountData(String name, AuthenticatorDescription type, Context ctx) {
        mName = name;
        if(type != null) {
            mType = type.type;
            final String accountType = type.packageName;
            final PackageManager pm = ctx.getPackageManager();
            if (type.labelId != 0) {
                final CharSequence label = pm.getText(accountType, type.labelId, null);
                if (label == null) {
                    throw new IllegalArgumentException("LabelID provided, but label not found");
                }
                mTypeLabel = label.toString();
            } else {
                mTypeLabel = "";
            }          
        }        
    }
    
    public AccountData(String name, String type) {
        mName = name;
        mType = type;
    }
    
    
    /**
     * Copies the same five fields as the copy constructor and does nothing when given null.
     */
    public void assign(AccountData account) {
        if (account != null) {
            mName = account.mName;
            mType = account.mType;
            mTypeLabel = account.mTypeLabel;
            
            mAccess = account.mAccess;
            mId = account.mId;
        }
        
    }
    
    /**
     * Compares name, type and label only, so two accounts with different access or id still match.
     * It returns a boxed Boolean and does not override Object.equals.
     */
    Boolean Equals(AccountData rhs) {
        if (!this.mName.equals(rhs.mName))
            return false;
        if (!this.mType.equals(rhs.mType))
            return false;
        if (!this.mTypeLabel.equals(rhs.mTypeLabel))
            return false;    
        
        return true;
    }
    
    public void setName(String name) {
        mName = name;
    }
    public void setType(String type) {
        mType = type;
    }
    public void setTypeLabel(String typeLabel) {
        mTypeLabel = typeLabel;
    }
    
    public void setAccess(int access) {
        mAccess = access;
    }
    public void setId(long id) {
        mId = id;
    }
    
    public void setGroup(boolean isUniqueGroup) {
        mIsUniqueGroup = isUniqueGroup;
    }
    
    /**
     * Stores the value in mInvisible, the field that getVisibility reads back.
     */
    public void setVisibility(int access) {
        mInvisible = access;
    }
    
    public int getVisibility() {
        return mInvisible;
    }
    
    public String getName() {
        return mName;
    }
    public String getType() {
        return mType;
    }
    public String getTypeLabel() {
        return mTypeLabel;
    }
    
    public int getAccess() {
        return mAccess;
    }
    public long getId() {
        return mId;
    }
    
    public boolean getIsGroup() {
        return mIsUniqueGroup;
    }
    
    /**
     * Returns only the account name, for example when the object is shown in a list.
     */
    @Override
    public String toString() {
        return mName;
    }
}
