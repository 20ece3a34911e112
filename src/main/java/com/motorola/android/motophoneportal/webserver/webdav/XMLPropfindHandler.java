/*
 * SAX handler that records which properties a PROPFIND body requests, as one flag per Properties
 * code plus a list of names it does not know. All-properties is assumed until a prop element
 * appears. Inside prop, known names set their flags and any other element is stored as element
 * text ready to echo back. Callers read the result through the getters after parsing.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLPropfindHandler extends DefaultHandler
{
	static final String TAG = "XMLPropfindHandler";
	static final String DAV_NS = "DAV:";

	/**
	 * A true entry at index code means that property was requested.
	 */
	private boolean[] mProperties = new boolean[Properties.PROPERTY_COUNT];
	private boolean mPropSection = false;
	/**
	 * Stays null until the first unrecognised property, so callers must expect null.
	 */
	private Vector<String> mExtraProperties = null;

	public XMLPropfindHandler()
	{
		int i;
		for(i = 0; i < Properties.PROPERTY_COUNT; i++)
		{
			mProperties[i] = false;
		}
		// ALLPROP is the default, so an empty body or one without a prop element asks for all
		// properties.
		mProperties[Properties.ALLPROP.code()] = true;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		if(localName.equals("prop"))
		{
			mPropSection = true;
			// A prop element means the client lists its properties, so the all-properties default
			// is dropped.
			mProperties[Properties.ALLPROP.code()] = false;
		}
		else if(localName.equals(Properties.PROPNAME.property()))
		{
			// propname is honoured wherever it appears, inside prop or not.
			mProperties[Properties.PROPNAME.code()] = true;
		}
		else if(mPropSection)
		{
			if(localName.equals(Properties.CREATIONDATE.property()))
			{
				mProperties[Properties.CREATIONDATE.code()] = true;
			}
			else if(localName.equals(Properties.DISPLAYNAME.property()))
			{
				mProperties[Properties.DISPLAYNAME.code()] = true;
			}
			else if(localName.equals(Properties.GETCONTENTLANGUAGE.property()))
			{
				mProperties[Properties.GETCONTENTLANGUAGE.code()] = true;
			}
			else if(localName.equals(Properties.GETCONTENTLENGTH.property()))
			{
				mProperties[Properties.GETCONTENTLENGTH.code()] = true;
			}
			else if(localName.equals(Properties.GETCONTENTTYPE.property()))
			{
				mProperties[Properties.GETCONTENTTYPE.code()] = true;
			}
			else if(localName.equals(Properties.GETETAG.property()))
			{
				mProperties[Properties.GETETAG.code()] = true;
			}
			else if(localName.equals(Properties.GETLASTMODIFIED.property()))
			{
				mProperties[Properties.GETLASTMODIFIED.code()] = true;
			}
			else if(localName.equals(Properties.LOCKDISCOVERY.property()))
			{
				mProperties[Properties.LOCKDISCOVERY.code()] = true;
			}
			else if(localName.equals(Properties.RESOURCETYPE.property()))
			{
				mProperties[Properties.RESOURCETYPE.code()] = true;
			}
			else if(localName.equals(Properties.SUPPORTEDLOCK.property()))
			{
				mProperties[Properties.SUPPORTEDLOCK.code()] = true;
			}
			else if(localName.equals(Properties.ALLPROP.property()))
			{
				mProperties[Properties.ALLPROP.code()] = true;
			}
			else
			{
				if(mExtraProperties == null)
				{
					mExtraProperties = new Vector<String>();
				}

				// A DAV name is stored as D:name, while others carry their namespace; for example,
				// foo in urn:a becomes foo xmlns="urn:a".
				if(uri.equals(DAV_NS))
				{
					mExtraProperties.add("D:" + localName);
				}
				else
				{
					mExtraProperties.add(localName + " xmlns=\"" + uri + "\"");
				}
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
	}

	public boolean getProperty(int prop)
	{
		// An out-of-range code reads as not requested instead of throwing.
		if(prop >= 0 && prop < Properties.PROPERTY_COUNT)
		{
			return(mProperties[prop]);
		}
		else
		{
			return(false);
		}
	}

	public boolean hasPropname()
	{
		return(mProperties[Properties.PROPNAME.code()]);
	}

	public boolean hasAllprop()
	{
		return(mProperties[Properties.ALLPROP.code()]);
	}

	public boolean[] getProperties()
	{
		// Returns the handler's own array, so changes made by the caller show up in later queries.
		return(mProperties);
	}

	public Vector<String> getExtraProperties()
	{
		return(mExtraProperties);
	}
}
