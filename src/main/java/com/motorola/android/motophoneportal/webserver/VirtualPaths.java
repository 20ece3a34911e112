package com.motorola.android.motophoneportal.webserver;

import android.content.res.Resources;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Class VirtualPaths.
 */
public class VirtualPaths {
    
    /** The Constant WEB_SEP. */
    private static final String WEB_SEP = "/";
    
    /** The Constant DIRECTORY_SEP. */
    private static final String DIRECTORY_SEP = "/";
    
    /** The Constant TAG. */
    private static final String TAG = "VirtualPaths";
    
    /** The Constant MAX_CACHE_CNT. */
    protected static final int MAX_CACHE_CNT = 5;
    
    /** The Constant MAX_BUILDER_SIZE. */
    protected static final int MAX_BUILDER_SIZE = 256;
    
    /** The m builder cache. */
    private static Cache<StringBuilder> mBuilderCache = null;

    /** The m root path. */
    private String mRootPath = null;
    
    /** The m resources. */
    private Resources mResources = null;
    
    /** The m virtual paths tbl. */
    private Hashtable<String, String> mVirtualPathsTbl = new Hashtable<String, String>();

    /**
     * Instantiates a new virtual paths.
     *
     * @param rootPath the root path
     * @param res the res
     */
    VirtualPaths(String rootPath, Resources res) {
        mRootPath = rootPath;
        mResources = res;
        // Initialize the string buffer cache.
        if (mBuilderCache == null) {
            mBuilderCache = new Cache<StringBuilder>();
            for (int i = 0; i < MAX_CACHE_CNT; ++i)
                mBuilderCache.addCacheEntry(new StringBuilder(MAX_BUILDER_SIZE));
        }

        final String[] elements = mResources.getStringArray(R.array.SERVER_VIRTUAL_PATHS);
        for (int i = 0; i < elements.length; ++i) {
            String[] item =elements[i].split(",");
            // Each entry has the form "virtualPrefix,absolutePath", for example "/sd,/sdcard".
            // Only the first two fields are used, and a later entry with the same prefix replaces
            // an earlier one.
            mVirtualPathsTbl.put(item[0], item[1]);
        }
    }
    
    /**
     * Gets the abs path from vir path.
     *
     * @param virPath the vir path
     * @return the abs path from vir path
     */
    public synchronized String getAbsPathFromVirPath(String virPath) {
        StringBuilder buf = mBuilderCache.getEntry();
        String valueKey = null;
        String value = null;
        boolean bFound = false;
        try {
            for (Map.Entry<String, String> entry : mVirtualPathsTbl.entrySet()) {
                // If several prefixes match, the last one met wins. Hashtable iteration order is
                // unspecified.
                if (hasPathPrefix(virPath, entry.getKey(), WEB_SEP)) {
                    bFound = true;
                    valueKey = entry.getKey();
                    value = entry.getValue();
                }
            }
            if (bFound) {
                buf.append(value);
                // The remainder is normalized before joining, so ".." cannot climb above the
                // mapped folder. For example, "/sd/../x" with prefix "/sd" gives "/x" and then
                // "/sdcard/x".
                String path = normalizePath(virPath.substring(valueKey.length()));
                // The join leaves exactly one separator, so "/sdcard/" with "/a" and "/sdcard"
                // with "a" both give "/sdcard/a".
                if (value.endsWith(DIRECTORY_SEP) && path.startsWith(DIRECTORY_SEP))
                     buf.append(path.substring(1));
                else if (!value.endsWith(DIRECTORY_SEP) && !path.startsWith(DIRECTORY_SEP)) {
                    buf.append(DIRECTORY_SEP);
                    buf.append(path);
                } else {
                    buf.append(path);
                }
                return buf.toString();
            }
            // Paths matching no prefix fall under the root path and get the same normalizing and
            // joining.
            String relPath = normalizePath(virPath);
            buf.append(mRootPath);
            if (mRootPath.endsWith(DIRECTORY_SEP) && relPath.startsWith(DIRECTORY_SEP))
                buf.append(relPath.substring(1));
            else if (!mRootPath.endsWith(DIRECTORY_SEP) && !relPath.startsWith(DIRECTORY_SEP)) {
                buf.append(DIRECTORY_SEP);
                buf.append(relPath);
            } else {
                buf.append(relPath);
            }
            return buf.toString();
        }
        finally {
            // The builder is emptied in the finally block before going back to the pool, so the
            // next borrower starts empty. The returned string was already copied out by toString.
            buf.setLength(0);
            buf.ensureCapacity(MAX_BUILDER_SIZE);
            mBuilderCache.releaseEntry(buf);
        }
    }
    
    /**
     * Gets the vir path from abs path.
     *
     * @param absPath the abs path
     * @return the vir path from abs path
     */
    public synchronized String getVirPathFromAbsPath(String absPath) {
        StringBuilder buf = mBuilderCache.getEntry();
        String valueKey = null;
        String value = null;
        try {
            boolean bFound = false;
            for (Map.Entry<String, String> entry : mVirtualPathsTbl.entrySet()) {
                // Here the reverse lookup matches on absolute prefixes without normalizing. It
                // returns null when nothing matches, unlike the forward lookup, which falls back
                // to the root.
                if (hasPathPrefix(absPath, entry.getValue(), DIRECTORY_SEP)) {
                    bFound = true;
                    valueKey = entry.getKey();
                    value = entry.getValue();
                }
            }
            if (bFound) {
                buf.append(valueKey);
                String path = absPath.substring(value.length());
                if (valueKey.endsWith(WEB_SEP) && path.startsWith(WEB_SEP))
                    buf.append(path.substring(1));
                else if (!valueKey.endsWith(WEB_SEP) && !path.startsWith(WEB_SEP)) {
                    buf.append(WEB_SEP);
                    buf.append(path);
                } else {
                    buf.append(path);
                }
                return buf.toString();
            }
            return null;
        }
        finally {
            buf.setLength(0);
            buf.ensureCapacity(MAX_BUILDER_SIZE);
            mBuilderCache.releaseEntry(buf);
        }
    }

    /**
     * Checks that the prefix covers whole segments of the path.
     *
     * @param path the path
     * @param prefix the prefix
     * @param sep the separator
     * @return true if the path lies under the prefix
     */
    private static boolean hasPathPrefix(String path, String prefix, String sep) {
        return path.startsWith(prefix) && (path.length() == prefix.length()
                || prefix.endsWith(sep) || path.startsWith(sep, prefix.length()));
    }

    /**
     * Resolves "." and ".." segments of a relative path so that it never
     * climbs above the folder it is appended to.
     *
     * @param path the relative path
     * @return the normalized path
     */
    private static String normalizePath(String path) {
        ArrayList<String> parts = new ArrayList<String>();
        // Empty segments from repeated or edge slashes are dropped, and ".." past the start is
        // ignored. For example, "a/./b/../../../c/" gives "c/", "/" stays "/", and "" stays "".
        for (String seg : path.split(DIRECTORY_SEP)) {
            if (seg.length() == 0 || seg.equals("."))
                continue;
            if (seg.equals("..")) {
                if (!parts.isEmpty())
                    parts.remove(parts.size() - 1);
                continue;
            }
            parts.add(seg);
        }
        StringBuilder sb = new StringBuilder(path.length());
        if (path.startsWith(DIRECTORY_SEP))
            sb.append(DIRECTORY_SEP);
        for (int i = 0; i < parts.size(); ++i) {
            if (i > 0)
                sb.append(DIRECTORY_SEP);
            sb.append(parts.get(i));
        }
        // A trailing slash is kept only when segments remain, so "/" never becomes "//".
        if (path.endsWith(DIRECTORY_SEP) && !parts.isEmpty())
            sb.append(DIRECTORY_SEP);
        return sb.toString();
    }

    /**
     * Gets the root path.
     *
     * @return the root path
     */
    public synchronized String getRootPath() { return mRootPath; }
}
