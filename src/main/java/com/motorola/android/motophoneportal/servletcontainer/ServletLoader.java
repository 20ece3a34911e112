package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.utility.Log;

import dalvik.system.DexFile;

import java.io.File;
import java.util.Enumeration;

/**
 * The ServletLoader class represents an object that can search a directory
 * for jar files containing Dalvik executables.
 * <p>
 * The class will attempt to load the dex files.
 * The intended use of this class is
 * for use with servlets intended
 * to run under this web server/servlet container.
 *
 */
public class ServletLoader {

    /**
     * Class name used in debug logging.
     */
    static final String TAG = "ServletLoader";

    /**
     * DexFile object used to load class files
     */
    private DexFile mDexFile = null;

    /**
     * Loads servlets (jars) from the path specified
     * (searches for and processes file with ".jar" extension).
     *
     * @param servletPath The file system path to use to load servlets from.
     *
     */
    public void loadServlets(String servletPath) {
        File folder=new File(servletPath);

        File[] servletList = folder.listFiles();
        if (!folder.exists() || servletList == null) {
            return;
        }
        //try loading each "jar" file
        for (int i = 0; i < servletList.length; i++) {
            // Check each jar file and try and load it, only if it has a
            // jar extension
            if (servletList[i].isFile() && servletList[i].getName().toLowerCase().endsWith(".jar")) {
                try {
                    loadServlet(folder, servletList[i]);
                } catch (Exception e) {
                    Log.e(TAG, e.toString() + e.getMessage());
                }
            }
        }
    }

    /**
     * Attempts to load the specified jar file.
     *
     * @param servletPath The file system path to use to load servlets from.
     * @param servletName Name of the servlet (jar) file we are loading.
     */
    private void loadServlet(File servletPath, File servletName) throws Exception {
        try {
            mDexFile = new DexFile(new File(servletName.getPath()));
            ClassLoader cl = getClass().getClassLoader();
            Enumeration<String> el = mDexFile.entries();
            //load every class contained in the dex file
            while (el.hasMoreElements()) {
                String className = el.nextElement();
                mDexFile.loadClass(className, cl);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw (new Exception());
        }
    }
}
