/*
 * Holds six integer fields that all start at zero, and isEmpty returns true only while every one
 * of them is still zero.
 */
package com.motorola.android.motophoneportal.servlets.contact;

/**
 * This class represents picture dimension information.
 */
public class ImgDim {
    public int mX = 0;
    public int mY = 0;
    public int mH = 0;
    public int mW = 0;
    public int mC = 0;
    public int mRot = 0;

    //Constructor
    public ImgDim() {
        mX = 0;
        mY = 0;
        mH = 0;
        mW = 0;
        mC = 0;
        mRot = 0;
    }

    public boolean isEmpty() {
        return mX == 0 && mY == 0 && mH == 0 && mW == 0 && mC == 0 && mRot == 0;
    }
}
