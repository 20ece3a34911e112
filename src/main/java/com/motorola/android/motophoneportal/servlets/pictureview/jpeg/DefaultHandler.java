package com.motorola.android.motophoneportal.servlets.pictureview.jpeg;

/**
 * Receives progress callbacks from Jpeg.scan; markers arrive as sign-extended shorts, so 0xFFD8 is
 * passed as -40.
 */
public interface DefaultHandler {
	/**
	 * Called when we hit a new marker tag.
	 * 
	 * @param marker
	 */
	void marker(int marker);

	/**
	 * Called when we start a new IFD section of a JPEG.
	 * 
	 * @param ifdNum
	 */
	void ifd(int ifdNum);

	/**
	 * Called when we hit a tag within an IFD of a JPEG.
	 * 
	 * @param tag
	 */
	void tag(short tag);
}
