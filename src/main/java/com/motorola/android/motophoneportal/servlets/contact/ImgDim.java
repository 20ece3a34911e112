package com.motorola.android.motophoneportal.servlets.contact;

/**
 * This class represents picture dimension information.
 */
class ImgDim {
    int mX = 0;
    int mY = 0;
    int mH = 0;
    int mW = 0;
    int mC = 0;
    int mRot = 0;

    //Constructor
    ImgDim() {
        mX = 0;
        mY = 0;
        mH = 0;
        mW = 0;
        mC = 0;
        mRot = 0;
    }

    /**
     * This is true only while all six fields still hold the constructor's zero values.
     */
    boolean isEmpty() {
        return mX == 0 && mY == 0 && mH == 0 && mW == 0 && mC == 0 && mRot == 0;
    }
}
