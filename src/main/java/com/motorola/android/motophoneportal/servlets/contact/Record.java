/*
 * Holds one contact's data in mutable package-private fields, with numbers, e-mails and addresses
 * as FieldSet values and the organization as an Org chain; the constructor resets everything to
 * zero or null.
 */
package com.motorola.android.motophoneportal.servlets.contact;

class Record {
    int mIsFav = 0;

    int mIsMail = 0;

    String mName = null;

    String mNote = null;

    String mImgPath = null;

    String mRingtoneUri = null;

    FieldSet mNum = null;

    FieldSet mEmail = null;

    FieldSet mAddr = null;

    Org mOrg = null;

    ImgDim mImg = null;

    Record() {
        mIsFav = 0;
        mIsMail = 0;
        mName = null;
        mNote = null;
        mImgPath = null;
        mRingtoneUri = null;
        mNum = null;
        mEmail = null;
        mAddr = null;
        mOrg = null;
        mImg = null;
    }
}
