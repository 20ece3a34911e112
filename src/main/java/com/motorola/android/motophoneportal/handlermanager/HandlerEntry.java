/*
 * Holds one URL-to-handler mapping: a name, a handler class name and a compiled pattern, with a
 * single reusable Matcher that URLMatch tests request paths against.
 */
package com.motorola.android.motophoneportal.handlermanager;

import com.motorola.android.motophoneportal.handlers.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandlerEntry {
	String mName = null;
	String mURLPattern = null;
	Pattern mPattern;
	String mClass = null;
	Handler mHandler = null;
	Matcher mMatcher = null;

	public HandlerEntry(String name) {
		mName = name;
	}
	
	public void setURLPattern(String pat) {
		mURLPattern = pat;
		mPattern = Pattern.compile(mURLPattern);
		mMatcher = mPattern.matcher("");
	}
	
	public String getHandlerName() {
		return mName;
	}
	
	public String getHandlerClass() {
		return mClass;
	}
	
	public String getURLPattern() {
		return mURLPattern;
	}
	
	// Matches only when the pattern is found at the start of the URL
    public Boolean URLMatch(String URL) {    	
    	// setURLPattern must run first, since mMatcher starts null. Example: pattern "/files"
    	// matches "/files/a.txt" and "/filesystem" but not "/x/files".
    	mMatcher.reset(URL);
    	
    	if (mMatcher.find() && mMatcher.start() == 0) {
    		return true;
    	}
    	
    	return false;
    }	
}
