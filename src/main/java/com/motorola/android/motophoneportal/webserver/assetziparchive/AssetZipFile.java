package com.motorola.android.motophoneportal.webserver.assetziparchive;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetZipFile {
	private static final String TAG = "AssetZipFile";
	
	/**
	 * Unpacks every entry of the zip stream under dest, creating folders as needed. An entry whose
	 * file already exists with the same timestamp as the entry is left untouched.
	 */
	public static void explode(InputStream asset, File dest) throws IOException {
		byte[] buffer = new byte[Server.mDefaultBufferSize];
		boolean found = false;
		String s = "";
		ZipEntry zipEntry;
		ZipInputStream zinstream = new ZipInputStream(asset);
		
		zipEntry = zinstream.getNextEntry();
		
		if (!dest.exists()) {
			// Create output path
			boolean created = dest.mkdirs();
			if(!created) {
				throw(new IOException("Failed to create destination!"));
			}
		}
		
		// A separator is added only when dest lacks a trailing slash, so "/sdcard/www" plus
		// "a.html" gives "/sdcard/www/a.html".
		if(!dest.toString().endsWith("/")) {
			s = "/";
		}
		
		while (zipEntry != null) {
		    File file = new File(dest + s + zipEntry.getName());
		    
		    // Skip entries whose file already exists with the same timestamp
		    if(file.exists() && file.lastModified() == zipEntry.getTime()) {
		    	// found holds for this entry only; it is cleared at the end of the loop.
		    	found = true;
		    }
		    
		    if(!found) {
			    if (!zipEntry.isDirectory()) {
			        if (!file.getParentFile().exists()) {
			            file.getParentFile().mkdirs();
			        }
			        
			        if(!file.exists()) {
			        	boolean res = file.createNewFile();
			        	
			        	if(!res) {
			        		throw(new IOException("Unable to create: " + file.toString()));
			        	}
			        }
			        
			        FileOutputStream fos = new FileOutputStream(file);
			        
			        // Copies up to the end of the entry, which the stream reports as -1. The
			        // header's size may be missing (-1) when a data descriptor follows the data.
			        int numread;
			        while((numread = zinstream.read(buffer)) != -1) {
			        	fos.write(buffer, 0, numread);
			        }
			        
			        fos.flush();
			        fos.close();
			    }else {
			        // Directory
			        if(!file.exists()) {
			        	boolean res = file.mkdir();
			        	if(!res) {
			        		throw(new IOException("Unable to create: " + file.toString()));
			        	}
			        }
			    }
			    
			    // Update last modified to the time specified by Zip header
			    file.setLastModified(zipEntry.getTime());
		    } else {
		    	found = false;
		    }
		    zipEntry = zinstream.getNextEntry();
		}
		
		Log.v(TAG, "Explode complete");
	}
	
	/**
	 * Children are removed before the folder itself, because File.delete fails on a folder that is
	 * not empty.
	 */
	private static void delete(File entry) {
		if (entry.isDirectory()) {
			File[] files = entry.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				delete(file);
			}
		}
		entry.delete();
	}
}
