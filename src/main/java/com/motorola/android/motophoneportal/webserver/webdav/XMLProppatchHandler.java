/*
 * Results come back through getExtraProperties as element text: DAV names bare, other names
 * followed by an xmlns attribute with their namespace.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the name of every element directly under prop in a PROPPATCH body, whether it sits in set or
 * remove.
 */
public class XMLProppatchHandler extends DefaultHandler
{
	static final String TAG = "XMLProppatchHandler";
	static final String DAV_NS = "DAV:";

	private boolean mPropSection = false;
	/**
	 * Nesting level below prop. The post-increment test records a child only when the level was 0,
	 * so grandchildren are skipped, and endElement brings the level back down.
	 */
	private int mPropDepth = 0;
	private Vector<String> mExtraProperties = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if(localName.equals("prop"))
		{
			mPropSection = true;
		}
		else if(mPropSection && mPropDepth++ == 0)
		{
			if(mExtraProperties == null)
			{
				mExtraProperties = new Vector<String>();
			}

			if(uri.equals(DAV_NS))
			{
				// DAV names are kept without a prefix, unlike the D: form used by
				// XMLPropfindHandler.
				mExtraProperties.add(localName);
			}
			else
			{
				mExtraProperties.add(localName + " xmlns=\"" + uri + "\"");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if(localName.equals("prop"))
		{
			mPropSection = false;
		}
		else if(mPropSection)
		{
			mPropDepth--;
		}
	}

	/**
	 * Null when the body had no element under prop.
	 */
	public Vector<String> getExtraProperties()
	{
		return(mExtraProperties);
	}
}
