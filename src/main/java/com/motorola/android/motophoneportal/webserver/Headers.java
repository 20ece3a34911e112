/*
 * Holds one message's HTTP headers as a map from upper-cased name to an array of values. Lookups
 * therefore ignore the case of the name, while each header keeps every value in the order it
 * arrived. Public methods upper-case their argument themselves; the private Priv variants expect a
 * key that is already upper case. Value tests come in an exact form and a case-ignoring form.
 * sendHeadersStatic writes the whole map out through getHeaderMap.
 */
package com.motorola.android.motophoneportal.webserver;

import java.util.Hashtable;
import java.util.Locale;

public class Headers 
{
    static final String       TAG                  = "Headers";
    
    /**
     * Header names are kept in upper case so they equal the keys addHeader stores; they can be
     * passed to any method here or used directly against getHeaderMap.
     */
    public static final String ALLOW                = "ALLOW";
    public static final String CALLBACK             = "CALLBACK";
    public static final String CACHE_CONTROL        = "CACHE-CONTROL";
    public static final String CONNECTION           = "CONNECTION";
    public static final String CONTENT_ENCODING     = "CONTENT-ENCODING";
    public static final String CONTENT_LENGTH       = "CONTENT-LENGTH";
    public static final String CONTENT_RANGE        = "CONTENT-RANGE";
    public static final String CONTENT_TYPE         = "CONTENT-TYPE";
    public static final String COOKIE               = "COOKIE";
    public static final String DATE                 = "DATE";    
    public static final String DAV                  = "DAV"; 
    public static final String DEPTH                = "DEPTH"; 
    public static final String DESTINATION          = "DESTINATION"; 
    public static final String EXPECT               = "EXPECT";
    public static final String EXPIRES              = "EXPIRES";
    public static final String EXT                  = "EXT";
    public static final String HOST                 = "HOST";    
    public static final String IF                   = "IF";
    public static final String IF_MODIFIED_SINCE    = "IF-MODIFIED-SINCE";   
    public static final String MAN                  = "MAN";
    public static final String MX                   = "MX";
    public static final String NT                   = "NT";
    public static final String NTS                  = "NTS"; 
    public static final String TIMEOUT              = "TIMEOUT"; 
    public static final String LAST_MODIFIED        = "LAST-MODIFIED"; 
    public static final String LOCATION             = "LOCATION";
    public static final String LOCK_TOKEN           = "LOCK-TOKEN";    
    public static final String RANGE                = "RANGE";
    public static final String SEQ                  = "SEQ"; 
    public static final String SERVER               = "SERVER";
    public static final String ST                   = "ST";
    public static final String USN                  = "USN"; 
    public static final String USER_AGENT           = "USER-AGENT";
    public static final String OVERWRITE            = "OVERWRITE";
    
    public static final String SET_COOKIE           = "SET-COOKIE";
    public static final String TRANSFER_ENCODING    = "TRANSFER-ENCODING";
    public static final String STATUS               = "STATUS";
 
    /**
     * These are lower-case header values, not names; testNoCaseHeaderValue compares them ignoring
     * case, so a request's "Chunked" still matches.
     */
    public static final String Chunked              = "chunked";
    public static final String Close                = "close";
    public static final String KeepAlive            = "keep-alive";
    public static final String gzip                 = "gzip";
       
    /**
     * Maps an upper-cased header name to every value added under it, in the order added; Hashtable
     * rejects null keys and values.
     */
    private Hashtable<String, String[]> mHeaderMap;
    
    
    /**
     * Package-private, so only code in this package creates header sets.
     */
    Headers() 
    {
        mHeaderMap = new Hashtable<String, String[]>();   
    }
    
     
    /**
     * Returns the live map, not a copy. Hashtable iteration order is unspecified, so headers
     * written from it need not reach the wire in the order they were added.
     */
    public Hashtable<String, String[]> getHeaderMap() 
    {
        return mHeaderMap;
    }
    
   
    /**
     * Upper-cases the name with Locale.ENGLISH so the key does not depend on the device locale,
     * then grows the value array by one. Example: addHeader("Cookie","a=1") followed by
     * addHeader("cookie","b=2") leaves COOKIE -> ["a=1","b=2"]. Duplicate values are kept, not
     * merged, and a null name throws NullPointerException.
     */
    public void addHeader(String header, String val) 
    {
        String    UCHeader = header.toUpperCase(Locale.ENGLISH);
        String[]  newvals;
        
        if(mHeaderMap.containsKey(UCHeader)) 
        {
            String[] vals = mHeaderMap.get(UCHeader);
            newvals = new String[vals.length + 1];
            System.arraycopy(vals, 0, newvals, 0, vals.length);
            newvals[vals.length] = val;
        }
        else 
        {
            newvals = new String[1];
            newvals[0] = val;
        }
        mHeaderMap.remove(UCHeader) ;
        mHeaderMap.put(UCHeader, newvals);
    }
 
    
    public void removeHeader(String header)
    {
        mHeaderMap.remove(header.toUpperCase(Locale.ENGLISH));
    }    

  
    /**
     * The Priv variants do no case conversion, so a mixed-case name would not find an entry stored
     * by addHeader.
     */
    private void removeHeaderPriv(String header)
    {
        mHeaderMap.remove(header);
    }
    
    
    public boolean hasHeader(String header)
    {
        return mHeaderMap.containsKey(header.toUpperCase(Locale.ENGLISH));
    }    
    
    
    private boolean hasHeaderPriv(String header) 
    {
        return mHeaderMap.containsKey(header);
    } 

    
    public String[] getHeaderValue(String header) 
    {
        return mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
    } 

    
    private String[] getHeaderValuePriv(String header)
    {
        return mHeaderMap.get(header);
    } 

       
    public void clear() 
    {
        mHeaderMap.clear();   
    }
    

    /**
     * Returns true only if some stored value equals val exactly by compareTo, and false when the
     * header is absent; the loop stops at the first match.
     */
    public boolean testCaseHeaderValue(String header,
                                       String val) 
    {
        String    UCHeader = header.toUpperCase(Locale.ENGLISH);
        String[]  vals;
        boolean   found = false;
        
        if (! hasHeaderPriv(UCHeader)) 
        {
            found = false;
        }
        else 
        {
            vals = getHeaderValuePriv(UCHeader);
            
            for(int i = 0; i < vals.length && !found; i++) 
            {
                if(val.compareTo(vals[i]) == 0)
                    found = true;
            }
        }

        return found;
    }    
  
    
    /**
     * Runs the same search as testCaseHeaderValue but ignores case, e.g. "CHUNKED" matches a
     * stored "chunked".
     */
    public boolean testNoCaseHeaderValue(String header,
                                         String val) 
    {
        String    UCHeader = header.toUpperCase(Locale.ENGLISH);
        String[]  vals;
        boolean   found = false;
        
        if (!hasHeaderPriv(UCHeader)) 
        {
            found = false;
        }
        else 
        {
            vals = getHeaderValuePriv(UCHeader);
            
            for(int i = 0; i < vals.length && !found; i++) 
            {
                if(val.compareToIgnoreCase(vals[i]) == 0)
                    found = true;
            }
        }
        
        return found;
    }
}
