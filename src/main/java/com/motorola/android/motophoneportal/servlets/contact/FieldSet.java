package com.motorola.android.motophoneportal.servlets.contact;

/**
 * This single class represents a generic field set.
 * It contains value, type and label and can hold a nested
 * chain of FieldSet instances.
 */
class FieldSet {
    String mValue = null;
    int mType = 1;
    String mLabel = null;
    FieldSet mNext = null;

    //Constructor
    FieldSet() {
        mValue = null;
        mType = 1;
        mLabel = null;
        mNext = null;
    }

    /**
     * Type 1 is the default, so a set with type 1 and nothing else counts as empty; any other type
     * makes it non-empty.
     */
    boolean isEmpty() {
        return mValue == null &&
                mType == 1 &&
                mLabel == null &&
                mNext == null;
    }
}
