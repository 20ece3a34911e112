package com.motorola.android.motophoneportal.servlets.pictureview;

import java.io.File;

/*
 * AlbumEntry represents the cache for a specific album list of PictureView
 */
public class AlbumEntry {
	/* Name of album. */
	String mName;
	/* Name of album in the photos database. */
	String mDBAlbumName;
	/* Cache files, one per block. */
	File[] mCachePath;
	/* Number of pictures in album */
	int mCount;
}
