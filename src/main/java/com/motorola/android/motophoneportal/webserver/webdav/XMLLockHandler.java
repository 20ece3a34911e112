/*
 * SAX handler that copies a LOCK request body into a Lock as the parser walks it. A small state
 * machine remembers the enclosing element, so write counts only inside locktype, exclusive or
 * shared only inside lockscope, and href only inside owner. The owner href text becomes the lock's
 * mOwner. Elements are matched by local name, so namespace prefixes are ignored.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLLockHandler extends DefaultHandler
{
	static final String TAG = "XMLLockHandler";

	private static final String LOCKTYPE = "locktype";
	private static final String WRITE = "write";
	private static final String LOCKSCOPE = "lockscope";
	private static final String EXCLUSIVE = "exclusive";
	private static final String SHARED = "shared";
	private static final String OWNER = "owner";
	private static final String HREF = "href";

	private enum mStates
	{
		UNKNOWN,
		LOCKTYPE,
		WRITE,
		LOCKSCOPE,
		EXCLUSIVE,
		SHARED,
		OWNER,
		HREF
	};

	/**
	 * Records where the parser is, so a nested value element is honoured only under its expected
	 * parent.
	 */
	private mStates mCurrentState = mStates.UNKNOWN;

	private Lock mLock = null;

	/**
	 * Collects the owner href text across possibly several characters() calls.
	 */
	private final StringBuilder mHrefText = new StringBuilder();

	XMLLockHandler(Lock loc)
	{
		mLock = loc;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		if(localName.equals(LOCKTYPE))
		{
			mCurrentState = mStates.LOCKTYPE;
		}
		else if(localName.equals(WRITE) && mCurrentState == mStates.LOCKTYPE)
		{
			mCurrentState = mStates.WRITE;
			mLock.mLocktype = Lock.Locktypes.WRITE;
		}
		else if(localName.equals(LOCKSCOPE))
		{
			mCurrentState = mStates.LOCKSCOPE;
		}
		else if(localName.equals(EXCLUSIVE) && mCurrentState == mStates.LOCKSCOPE)
		{
			mCurrentState = mStates.EXCLUSIVE;
			mLock.mLockscope = Lock.Lockscopes.EXCLUSIVE;
		}
		else if(localName.equals(SHARED) && mCurrentState == mStates.LOCKSCOPE)
		{
			mCurrentState = mStates.SHARED;
			mLock.mLockscope = Lock.Lockscopes.SHARED;
		}
		else if(localName.equals(OWNER))
		{
			mCurrentState = mStates.OWNER;
		}
		else if(localName.equals(HREF) && mCurrentState == mStates.OWNER)
		{
			mCurrentState = mStates.HREF;
			// Clears text from any earlier href, so each owner href starts from empty.
			mHrefText.setLength(0);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if(localName.equals(LOCKTYPE))
		{
			mCurrentState = mStates.UNKNOWN;
		}
		else if(localName.equals(LOCKSCOPE))
		{
			mCurrentState = mStates.UNKNOWN;
		}
		else if(localName.equals(EXCLUSIVE))
		{
			// Leaving a scope value returns to LOCKSCOPE, so a sibling value is still recognised
			// and the closing lockscope resets to UNKNOWN.
			mCurrentState = mStates.LOCKSCOPE;
		}
		else if(localName.equals(SHARED))
		{
			mCurrentState = mStates.LOCKSCOPE;
		}
		else if(localName.equals(OWNER))
		{
			mCurrentState = mStates.UNKNOWN;
		}
		else if(localName.equals(HREF))
		{
			// Returning to OWNER stops text capture until another href opens inside owner.
			mCurrentState = mStates.OWNER;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		String text = String.copyValueOf(ch, start, length);
		if(mCurrentState == mStates.HREF)
		{
			// SAX may deliver one text node in several chunks, so they are appended and mOwner is
			// rewritten after each chunk to hold the full text so far.
			mHrefText.append(text);
			mLock.mOwner = mHrefText.toString();
		}
	}
}
