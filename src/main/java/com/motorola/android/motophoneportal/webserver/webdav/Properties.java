/*
 * Lists the WebDAV property names a PROPFIND can ask for, each paired with an integer code that
 * XMLPropfindHandler uses as an index into its flag array.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

public enum Properties
{
	ALLPROP(0, "allprop"),
    CREATIONDATE(1, "creationdate"),
    DISPLAYNAME(2, "displayname"),
    GETCONTENTLANGUAGE(3, "getcontentlanguage"),
    GETCONTENTLENGTH(4, "getcontentlength"),
    GETCONTENTTYPE(5, "getcontenttype"),
    GETETAG(6, "getetag"),
    GETLASTMODIFIED(7, "getlastmodified"),
    LOCKDISCOVERY(8, "lockdiscovery"),
    RESOURCETYPE(9, "resourcetype"),
    SUPPORTEDLOCK(10, "supportedlock"),
    PROPNAME(11, "propname");

	/**
	 * Size of those flag arrays. It must equal the number of constants, and the codes must run
	 * from 0 to 11 without gaps, or indexing breaks.
	 */
	static final int PROPERTY_COUNT = 12;

	private final int mCode;
	private final String mProperty;

	private Properties(int code, String property)
	{
		mCode = code;
		mProperty = property;
	}

	public int code()
	{
		return(mCode);
	}

	public String property()
	{
		return(mProperty);
	}

	/**
	 * Linear search mapping a code back to its name; for example, 7 gives getlastmodified, and a
	 * code with no constant gives null.
	 */
	public static String propertyForCode(int code)
	{
		String ret = null;

		for(Properties p : Properties.values())
		{
			if(p.code() == code)
			{
				ret = p.property();
				break;
			}
		}
		return(ret);
	}
}
