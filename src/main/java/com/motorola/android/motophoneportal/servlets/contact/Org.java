/*
 * Holds one organization entry, with mNext linking further entries into a singly linked chain;
 * isEmpty is true only while every field still holds its constructor default.
 */
package com.motorola.android.motophoneportal.servlets.contact;

class Org {
    String mCompany = null;
    
    String mPosition = null;
    
    int mType = 1;
    
    String mLabel = null;
    
    Org mNext = null;
    
    Org() {
        mCompany = null;
        mPosition = null;
        mType = 1;
        mLabel = null;
        mNext = null;
    }
    
    boolean isEmpty() {
        return (mCompany == null)
            && (mPosition == null)
            && (mType == 1)
            && (mLabel == null)
            && (mNext == null);
    }
}
