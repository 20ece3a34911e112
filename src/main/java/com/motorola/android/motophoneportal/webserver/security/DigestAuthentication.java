package com.motorola.android.motophoneportal.webserver.security;

import android.util.Base64;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DigestAuthentication Class
 */
public class DigestAuthentication implements SecurityAuthIntfc
{
    private static final String TAG = "DigestAuthentication";
    static final String AUTHORIZATION_PAT = "(Digest)? ?((\\w+)=(\\\"([.[^\\\"]]+)\\\"|([.[^,]]+)),?)";
    
    final static String
        __REALM = "realm",
        __USERNAME = "username",
        __URI = "uri",
        __QOP = "qop",
        __NONCE = "nonce",
        __NC = "nc",
        __CNONCE = "cnonce",
        __RESPONSE = "response",
        __STALE = "stale",
        __OPAQUE = "opaque",
        __DIGEST = "Digest";
    
    /**
     * DigestEntry Class
     */
    static class DigestEntry
    {
        String mNonce;
        String mOpaque;
        HashSet<Long> mNonceCounts = new HashSet<Long>();
    }
    
    static final Pattern mAuthorizationPat = Pattern.compile(AUTHORIZATION_PAT);
    Matcher mAuthMatcher = mAuthorizationPat.matcher("");
    String mRealm = null;
    // Nonces handed out, oldest first; past MAX_NONCES the oldest is dropped, so unanswered challenges don't pile up
    static final int MAX_NONCES = 100;
    private Map<String, DigestEntry> mDigestTable = Collections.synchronizedMap(new LinkedHashMap<String, DigestEntry>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, DigestEntry> eldest)
        {
            return size() > MAX_NONCES;
        }
    });
    private String mLoginName = null;
    private String mLoginPasswd = null;
    
    /**
     * Constructor
     * @param realm Realm used for authentication
     */
    DigestAuthentication(String realm)
    {    
        mRealm = realm;
    }
    
    /**
     * Sets the login/password for the type of authentication
     * @param name Login username
     * @param passwd Login password
     */
    @Override
    public void setLogin(String name, String passwd)
    {
        mLoginName = name;
        mLoginPasswd = passwd;
    }
    
    /**
     * Process the incoming request
     * @param req Request we are processing
     * @return 0 for success in that the request is valid and else for failure
     * @throws IOException Throws an IOException if there is an issue with data sockets etc.
     */
    @Override
    public int processRequest(Transaction req) throws IOException
    {        
        return handleCheckAuthorization(req);
    }
    
    /**
     * Handles the checking of the authorization presented vs what we are expecting
     * @param req Request we are processing
     * @throws IOException Throws an IOException if there is an issue with data sockets etc.
     * @return 0 for success in that the request is valid and else for failure
     */
    private int handleCheckAuthorization(Transaction req) throws IOException
    {
        //See if we already have an authorization header
        String auth = req.getHeaders().hasHeader("AUTHORIZATION") ? req.getHeaders().getHeaderValue("AUTHORIZATION")[0] : null;

        int retVal;

        if (auth == null)
        {
            retVal = handleUnauthorized(req.getResponse(), false);        
        }
        else
        {
            StringBuilder sb = new StringBuilder(1024);

            //OK, now parse the nonce and match the received opaque with what we have
            Hashtable<String, String> authTable = parseAuthorizationString(auth);

            //Get the nonce
            String reqNonce = authTable.get(__NONCE);
            
            if (reqNonce == null)
            {
                //No nonce, so not authorized
                retVal = handleUnauthorized(req.getResponse(), false);
            }
            else
            {
                //Look the nonce up.
                DigestEntry de = mDigestTable.get(reqNonce);  
                
                if (de == null)
                {
                    //No such nonce, so not authorized
                    retVal = handleUnauthorized(req.getResponse(), false);
                }
                else 
                {
                    //OK, we found the current nonce. Is the response OK?
                    try
                    {
                        sb.append(mLoginName).append(":").append(mRealm).append(":").append(mLoginPasswd);                        
    
                        String HA1 = SecurityManager.MD5(sb.toString());                        
    
                        sb.setLength(0);

                        sb.append(req.getRequestType().type()).append(":");
                        
                        if (authTable.get(__URI) != null)
                        {
                            sb.append(authTable.get(__URI));                         
                        }
                        else
                        {
                            sb.append(req.getUri().getPath());
                        }
    
                        String HA2 = SecurityManager.MD5(sb.toString());
                        
                        sb.setLength(0);
    
                        //Handle entity digest?
                        sb.append(HA1).append(":").append(de.mNonce).append(":").append(authTable.get(__NC)).append(":").
                        append(authTable.get(__CNONCE)).append(":").append(authTable.get(__QOP)).append(":").append(HA2);
                        
                        String HA3 = SecurityManager.MD5(sb.toString());                        

                        if (HA3.equals(authTable.get(__RESPONSE)) && acceptNonceCount(de, authTable.get(__NC)))
                        {
                            retVal = 0;
                        }
                        else
                        {                            
                            //See if we got a username that just ends with the right name
                            String username = authTable.get(__USERNAME);
                            
                            if ((username != null) && (username.endsWith(mLoginName)))
                            {
                                sb.setLength(0);
                                sb.append(username.replaceAll("\\\\\\\\", "\\\\"));  
                                sb.append(":").append(mRealm).append(":").append(mLoginPasswd);                        
            
                                String HA11 = SecurityManager.MD5(sb.toString());                        
                                sb.setLength(0);
            
                                //Handle entity digest?
                                sb.append(HA11).append(":").append(de.mNonce).append(":").append(authTable.get(__NC)).append(":").
                                append(authTable.get(__CNONCE)).append(":").append(authTable.get(__QOP)).append(":").append(HA2);
                                
                                String HA31 = SecurityManager.MD5(sb.toString());                                
                                
                                if (HA31.equals(authTable.get(__RESPONSE)) && acceptNonceCount(de, authTable.get(__NC)))
                                {
                                    retVal = 0;
                                }
                                else
                                {
                                    retVal = handleUnauthorized(req.getResponse(), false); 
                                }
                            }
                            else
                            {                            
                                retVal = handleUnauthorized(req.getResponse(), false); 
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "handleCheckAuthorization: " + e.toString());
                        retVal = handleUnauthorized(req.getResponse(), false);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Accepts the nonce count only if it was not seen before for this nonce
     * @param de Digest entry for the nonce
     * @param nc Nonce count from the request (hex)
     * @return true if the nonce count is new
     */
    private static boolean acceptNonceCount(DigestEntry de, String nc)
    {
        long count = Long.parseLong(nc, 16);

        synchronized (de)
        {
            return de.mNonceCounts.add(count);
        }
    }

    /**
     * Handles the response necessary for unauthorized request
     * @param resp Response we are using
     * @param stale Sets if page is stale (old)
     * @return Always returns 2
     * @throws IOException Throws an IOException if there is an issue with data sockets etc.
     */
    private int handleUnauthorized(Transaction resp, boolean stale) throws IOException
    {        
        StringBuilder sb = new StringBuilder(512);

        DigestEntry de = new DigestEntry();
        String opaque = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();

        //Lets make sure we update the checks
        de.mOpaque = new String(Base64.encode(opaque.getBytes(), Base64.NO_WRAP));
        de.mNonce = new String(Base64.encode(nonce.getBytes(), Base64.NO_WRAP));

        //Fill what we need to keep track of
        mDigestTable.put(de.mNonce, de);

        //Build the string we need
        sb.append(__DIGEST).append(" ").append(__REALM).append("=\"");
        sb.append(mRealm).append("\", ").append(__QOP).append("=\"auth\", ");
        sb.append(__NONCE).append("=\"").append(de.mNonce).append("\", ");
        sb.append(__OPAQUE).append("=\"").append(de.mOpaque).append("\", ");
        sb.append(__STALE).append("= ").append(stale ? "\"true\"" : "\"false\"");

        //Add the header to the response
        resp.addHeader("WWW-AUTHENTICATE", sb.toString());
        
        IResponseHandler.sendError(resp, HttpCode.UNAUTHORIZED);

        return 2;
    }

    /**
     * Parses the authorization string for a transaction
     * @param auth Authorization String
     * @return HashTable of headers and values
     */
    private Hashtable<String, String> parseAuthorizationString(String auth)
    {
        Hashtable <String, String> at = new Hashtable <String, String>();

        mAuthMatcher.reset(auth);

        //Go through each value and parse
        while (mAuthMatcher.find())
        {
            String key = mAuthMatcher.group(3);
            String val = mAuthMatcher.group(5);
            
            if ((key != null) && (key.length() > 0))
            {
                if ((val != null) && (val.length() != 0))
                {
                    at.put(key, val);
                }
                else
                {
                    val = mAuthMatcher.group(6);
                    if ((val == null) || (val.length() == 0))
                    {
                        //This isn't in a key/value pair
                    }
                    else
                    {
                        at.put(key, val);
                    }
                }
            }
        }

        return at;
    }
}
