/*
 * Turns a request's raw header bytes into fields on a Transaction: method, URI and HTTP version
 * from the first line, then headers, cookies, and the decision whether a body is stored. A Matcher
 * holds match state, so each step borrows one from a static pool and returns it in finally. init
 * must fill the pools before parseRequest is used. parseRequest is the only public entry point,
 * and every failure inside it surfaces as ParseException.
 */
package com.motorola.android.motophoneportal.webserver;

import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

public class Parser 
{
    private static final String    TAG                 = "Parser";    
    
    private static final int       MAX_MATCHER_CNT     = 5;
    
    /**
     * Matches the request line: method, target, and single-digit major and minor version. "GET
     * /index.html HTTP/1.1" gives GET, /index.html, 1, 1, while a two-digit version or extra
     * spaces fail the match.
     */
    private static final String    cRequestTypeExp     = "^(\\w+) (\\S+) HTTP/(\\d)\\.(\\d)$";
    /**
     * Matches a header line: a name of letters, digits, '_' or '-', a colon, at least one
     * whitespace, then the value. "Host:x", with no space after the colon, does not match.
     */
    private static final String    cHeaderExp          = "^([a-zA-Z_0-9\\-]+):\\s+(.+|)";
    private static final String    mCookieDel          = "[;|,]";                 //delim is ";", "|" or ","  
    private static final String    mCookieExp          = "^\\s*([a-zA-Z\\-_0-9]+)=([.[^[;|,]]]+)";    
    
    private static final Pattern   mRequestTypePattern = Pattern.compile(cRequestTypeExp);
    private static final Pattern   mHeaderPattern      = Pattern.compile(cHeaderExp);    
    private static final Pattern   mCookieDelPattern   = Pattern.compile(mCookieDel);    
    private static final Pattern   mCookiePattern      = Pattern.compile(mCookieExp);  
    
    /**
     * The pools stay null until init runs.
     */
    private static Cache<Matcher>  mRequestMatcherCache = null; 
    private static Cache<Matcher>  mHeaderMatcherCache = null; 
    private static Cache<Matcher>  mCookieMatcherCache = null; 
       
    public Parser() 
    {        
    }   
    
    
    public static void init()
    {
        int   i;
        
        if (mRequestMatcherCache == null) 
        {
            mRequestMatcherCache = new Cache<Matcher>();
            
            for (i = 0; i < MAX_MATCHER_CNT; i++)
                mRequestMatcherCache.addCacheEntry(mRequestTypePattern.matcher(""));
        }
        
        if (mHeaderMatcherCache == null) 
        {
            mHeaderMatcherCache = new Cache<Matcher>();
            
            for (i = 0; i < MAX_MATCHER_CNT; i++)
                mHeaderMatcherCache.addCacheEntry(mHeaderPattern.matcher(""));            
        }
        
        if (mCookieMatcherCache == null)
        {
            mCookieMatcherCache = new Cache<Matcher>();
            
            for (i = 0; i < MAX_MATCHER_CNT; i++)
                mCookieMatcherCache.addCacheEntry(mCookiePattern.matcher(""));            
        }
    } 
       
    
    /**
     * Decodes the bytes as UTF-8, splits them on CRLF and runs the steps in order. Cookies are
     * read from the parsed headers, and the body step reads Content-Length and Transfer-Encoding.
     * Every failure, including a null pointer or a bad number, is logged and rethrown as
     * ParseException("Parse Error", 0), so callers see one exception type.
     */
    public static void  parseRequest(Transaction req) 
        throws ParseException
    {
        try 
        {
            // String.split drops trailing empty strings, so a final blank line leaves no empty
            // last element.
            String[] inputLines = (new String(req.getRequestHeaderArray(), "UTF-8")).split("\r\n");
            
            parseRequestType(req, inputLines[0]);
            
            parseHeaders(req, inputLines);        
    
            parseCookies(req);
        
            parseBody(req);          
        }
        catch(ParseException pe) 
        {
            Log.e(TAG, "Parse exception:" + pe.getMessage());
            throw new ParseException("Parse Error", 0);                
        }
        catch(NullPointerException ne) 
        {
            Log.e(TAG, "Null pointer exception:" + ne.getMessage());
            throw new ParseException("Parse Error", 0);                
        } 
        catch(IOException ioe) 
        {
            Log.e(TAG, "IO Exception:" + ioe.getMessage());
            throw new ParseException("Parse Error", 0);                
        } 
        catch(URISyntaxException ue)
        {
            Log.e(TAG, "URI Exception:" + ue.getMessage());
            throw new ParseException("Parse Error", 0);                
        } 
        catch(NumberFormatException nfe)
        {
            Log.e(TAG, "Number format exception:" + nfe.getMessage());
            throw new ParseException("Parse Error", 0);
        }
    }
    
    
    private static void parseRequestType(Transaction req, String s)
        throws ParseException, 
               IOException,
               NullPointerException, 
               URISyntaxException 
    {       
        Matcher mRequestTypeMatcher;
        
        if(req == null) 
        {
            Log.e(TAG, "Invalid request(null)!");
            throw new NullPointerException("Request is null!");
        }
        
        mRequestTypeMatcher = mRequestMatcherCache.getEntry();
        
        try
        {
            // The pooled matcher is reset onto this line before use and released in finally, even
            // when the match fails.
            mRequestTypeMatcher.reset(s);
            
            if (mRequestTypeMatcher.find()) 
            {
                // An unrecognised method becomes RequestType.UNKNOWN rather than failing the
                // parse.
                req.setRequestType(RequestType.getType(mRequestTypeMatcher.group(1)));
                req.setUri(mRequestTypeMatcher.group(2));
                req.setHttpMajorVer(Integer.parseInt(mRequestTypeMatcher.group(3)));
                req.setHttpMinorVer(Integer.parseInt(mRequestTypeMatcher.group(4)));
            }
            else
                throw new ParseException("Parse Error", 0);
        }
        finally 
        {
            mRequestMatcherCache.releaseEntry(mRequestTypeMatcher);
        }
    }     
       
    
    private static void parseHeaders(Transaction req, String[] msgLines) 
        throws ParseException, 
               IOException,
               NullPointerException    
    {
        Matcher headerMatcher     = null;
        boolean hdrEnd            = false;

        if(req == null) 
        {
            Log.e(TAG, "Invalid request!");
            throw new NullPointerException("Request is null!");
        }

        // The loop starts at 1 because index 0 is the request line, and stops at the first empty
        // line or at the end of the array.
        for(int i = 1; i < msgLines.length && !hdrEnd; i++) 
        {                        
            if(msgLines[i] != null) 
            {   
                if(msgLines[i].length() == 0) 
                    hdrEnd = true;     //end of header marker (CRLF)
                else 
                {
                    headerMatcher = mHeaderMatcherCache.getEntry();                    
                    
                    try
                    {
                        headerMatcher.reset(msgLines[i]);                        
                        
                        if(headerMatcher.find()) 
                        {
                            // Group 2 can be the empty string, since the value part also accepts
                            // nothing after the whitespace. A repeated name adds another value
                            // under the same header.
                            if(headerMatcher.groupCount() == 2)
                                req.addHeader(headerMatcher.group(1), headerMatcher.group(2));   
                            else if(headerMatcher.groupCount() == 1)
                                req.addHeader(headerMatcher.group(1), "");  
                        }
                        else
                        {
                            Log.e(TAG, "No header match(" + msgLines[i] + ")");
                            throw new ParseException("Parse Error", 0);
                        }
                    }
                    finally
                    {
                        mHeaderMatcherCache.releaseEntry(headerMatcher);
                    }
                }
            }
        }                
    }   
    
    
    /**
     * Splits each Cookie header on ';', '|' or ',' and builds one Cookie per name=value segment.
     * The arrays from all Cookie headers are concatenated in header order before being stored on
     * the request. A segment that does not match, or that Cookie rejects with
     * IllegalArgumentException, leaves a null at its index. Example: "a=1; b=2" yields cookies a
     * and b.
     */
    private static void parseCookies(Transaction req) 
    {
        Matcher cookieMatcher;
        
        String  domain     = null;   
        String  path       = null;

        Cookie[] savedCookies = null;
        
        // Without a Cookie header nothing is set on the request.
        if(req != null && req.getHeaders().hasHeader(Headers.COOKIE)) 
        {
            String[] cookieHeaders = req.getHeaders().getHeaderValue(Headers.COOKIE);
                
            for(int i = 0; i < cookieHeaders.length; i++) 
            {                             
                String[] cookiesStrings = mCookieDelPattern.split(cookieHeaders[i]);
                    
                if(cookiesStrings.length == 0) 
                    return;
                        
                int version = 0;
                 
                Cookie co = null;
                
                Cookie[] cookies = new Cookie[cookiesStrings.length];      

                for(int j = 0; j < cookiesStrings.length; j++) 
                {                    
                    cookieMatcher = mCookieMatcherCache.getEntry();  
                    
                    try
                    {
                        cookieMatcher.reset(cookiesStrings[j]);
                        
                        if (cookieMatcher.find() && (cookieMatcher.groupCount() % 2 == 0)) 
                        {
                            String name = cookieMatcher.group(1);
                            String val  = cookieMatcher.group(2);
                            
                            if(!name.equalsIgnoreCase("$VERSION") || version == 0) 
                            {
                                if(name.equalsIgnoreCase("$PATH") && version != 0) 
                                    co.setPath(path);
                                else if(name.equalsIgnoreCase("$DOMAIN") && version != 0)
                                    co.setDomain(domain);
                                else 
                                {
                                    try
                                    {
                                        cookies[j] = new Cookie(name, val);
                                    }
                                    catch(IllegalArgumentException iae)
                                    {
                                        Log.e(TAG, "Invalid cookie:" + iae.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    finally
                    {
                        mCookieMatcherCache.releaseEntry(cookieMatcher);
                    }
                }
            
                // The first header's array is copied; each later one is appended into a new array
                // sized to hold both.
                if(savedCookies == null) 
                {
                    savedCookies = new Cookie[cookies.length];
                    System.arraycopy(cookies, 0, savedCookies, 0, cookies.length); 
                }
                else 
                {
                    Cookie[] newCookies = new Cookie[savedCookies.length + cookies.length]; 
                    System.arraycopy(savedCookies, 0, newCookies, 0, savedCookies.length);
                    System.arraycopy(cookies, 0, newCookies, savedCookies.length, cookies.length);
                    savedCookies = newCookies;
                }               
            }  
            
            req.setCookies(savedCookies);
        }
    }        

    
    /**
     * Reads the first Content-Length value, with -1 when it is absent, and detects chunked coding
     * ignoring case. storeBody is called for an HTTP/1.1 chunked request or for any positive
     * length; a zero or missing length without chunking stores nothing. A non-numeric length
     * throws NumberFormatException, which parseRequest turns into ParseException.
     */
    private static void parseBody(Transaction req)
        throws ParseException, IOException, NullPointerException 
    {
        int      contentLength = -1;
        boolean  chunked       = false;

        if(req == null) 
            throw new NullPointerException("Request is null!");

        if(req.getHeaders().hasHeader(Headers.CONTENT_LENGTH)) 
            contentLength = Integer.parseInt(req.getHeaders().getHeaderValue(Headers.CONTENT_LENGTH)[0]);
            
        if (req.getHeaders().testNoCaseHeaderValue(Headers.TRANSFER_ENCODING, 
                Headers.Chunked)) 
            chunked = true;
        
        if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 1 && chunked) 
            storeBody(req, contentLength, chunked);
        else if (contentLength > 0) 
            storeBody(req, contentLength, chunked);
        else if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 0 && contentLength > 0) 
            storeBody(req, contentLength, chunked);
    }


    private static void storeBody(Transaction req, int contentLength, boolean chunked) 
        throws IOException 
    {
    }   
}
