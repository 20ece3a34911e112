package com.motorola.android.motophoneportal.handlers.pictureview;

import java.io.File;

public class AlbumEntry {
    String mName;                   /** Album name */
    String mDBAlbumName;            /** Database Album name  */
    int mCount;                     /** Photo count */
    /**
     * Index 0 caches the whole album; each later index caches one block of it.
     */
    File mCachePath[];              /** Stored cached response */
}
