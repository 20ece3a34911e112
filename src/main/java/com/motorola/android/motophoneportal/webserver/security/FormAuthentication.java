package com.motorola.android.motophoneportal.webserver.security;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.RequestType;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.ServerProperties;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Processes form type authentication
 */
public class FormAuthentication implements SecurityAuthIntfc
{
    private static final String TAG = "FormAuthentication";

    final static String
        EMPTY_STRING = "",
        LOGOUT = "/logout",
        J_USERNAME = "j_username",
        J_PASSWORD = "j_password",
        J_SECURITY_CHECK = "/j_security_check";
        
    private String mLoginName = null;
    private String mLoginPasswd = null;

    /**
     * Basic constructor
     */
    public FormAuthentication()
    {
        setLogin(EMPTY_STRING, EMPTY_STRING);
    }

    /**
     * Sets the login/password for the type of authentication
     * @param name Login username
     * @param passwd Login password
     */
    @Override
    public void setLogin(String name, String passwd)
    {
        try
        {
            mLoginName = (name != null) ? name : EMPTY_STRING;                
            mLoginPasswd = (passwd != null) ? SecurityManager.MD5(passwd) : SecurityManager.MD5(EMPTY_STRING);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Process an HTTP request.
     * @param req Request we are processing
     * @throws IOException If any I/O errors occur
     * @return 0 for success in that the request is valid and else for failure
     */
    @Override
    public int processRequest(Transaction req) throws IOException
    {        
        String name = req.getUri().getPath();

        int retVal = 0;
        
        if ((name.equalsIgnoreCase(LOGOUT)) && (req.getRequestType() == RequestType.POST))
        {
            retVal = processLogoutAttempt(req);
        }
        else if ((name.endsWith(J_SECURITY_CHECK)) && (req.getRequestType() == RequestType.POST))
        {
            retVal = processFormLoginRequest(req);
        }
        else if (checkForValidSession(req) == 0)
        {
            retVal = 0;
        }
        else if ((!name.equals("/" + ServerProperties.getPropertyAsString(R.string.LOGIN_PAGE))) &&
            (!name.equals("/" + ServerProperties.getPropertyAsString(R.string.ERROR_PAGE))))
        {
            retVal = processUnauthorizedRequest(req);
        }
        
        return retVal;
    }

    /**
     * Processes a form login request
     * @param req Request we are processing
     * @throws IOException If any I/O errors occur
     * @return Always returns 1
     */
    private int processFormLoginRequest(Transaction req) throws IOException
    {
        Transaction resp = req.getResponse();
        Cookie[] reqCookies = req.getCookies();

        Hashtable <String, String> qs = processPostData(req);

        if (qs == null)
        {
            Log.e(TAG, "Login failed");
            IResponseHandler.sendRedirect(resp, "/" + ServerProperties.getPropertyAsString(R.string.ERROR_PAGE), HttpCode.SEE_OTHER);
        }
        else
        {        
            String loginName = qs.get(J_USERNAME);
            String loginPassword = qs.get(J_PASSWORD);

            if ((mLoginName.equals(loginName)) && (mLoginPasswd.equals(loginPassword)))
            {                   
                CookieSessionRec csr = new CookieSessionRec();
                csr.inputCookies = reqCookies;

                processSessionsCookies(csr);

                if (csr.validSession != null)
                {
                    //OK, got a valid session. Now replace it with a new authenticated one
                    String storedPath = csr.validSession.mStoredURI.getPath();
                    
                    try
                    {
                        Session ses = Session.createSession(storedPath);
                        ses.mIsAuthenticated = true;
                        Session.removeSession(csr.validSession);
                        
                        //Remove incorrect session cookies
                        addInvalidSessionHeaders(req, csr);
                        
                        //Throw the session information into the response so future requests know what is up
                        addSetCookieHeader(req, ses);
                        
                        IResponseHandler.sendRedirect(resp, storedPath, HttpCode.SEE_OTHER);                        
                    }
                    catch (URISyntaxException e)
                    {
                        Log.e(TAG, "Unable to redirect to stored page!");
                        throw new IOException("Failed to redirect");
                    }
                    catch (IOException ioe)
                    {
                        throw ioe;
                    }
                }
                else 
                {                    
                    //We got no session, so create one
                    try
                    {
                        Session ses = Session.createSession(ServerProperties.getPropertyAsString(R.string.DEFAULT_PAGE));                        
                        ses.mIsAuthenticated = true;
                        
                        //Lets remove the invalid sesions
                        addInvalidSessionHeaders(req, csr);
                        
                        //Throw the session information into the response so future requests know what is up
                        addSetCookieHeader(req, ses);                        
                        
                        // Redirect to default page                        
                        IResponseHandler.sendRedirect(resp, ServerProperties.getPropertyAsString(R.string.DEFAULT_PAGE), HttpCode.SEE_OTHER);
                    }
                    catch (URISyntaxException e)
                    {
                        Log.e(TAG, "Unable to redirect to default page!");
                        throw new IOException("Failed to redirect");                        
                    }
                }
            }
            else
            {
                // Login failed
                Log.e(TAG, "Login failed");
                IResponseHandler.sendRedirect(resp, "/" + ServerProperties.getPropertyAsString(R.string.ERROR_PAGE), HttpCode.SEE_OTHER);
            }
        }

        return 1;
    }

    /**
     * Processes a logout form request
     * @param req Request we are processing
     * @throws IOException If any I/O errors occur
     * @return Always returns 1
     */
    private int processLogoutAttempt(Transaction req) throws IOException
    {
        Transaction resp = req.getResponse();
        Cookie[] reqCookies = req.getCookies();
        
        CookieSessionRec csr = new CookieSessionRec();
        csr.inputCookies = reqCookies;
        
        processSessionsCookies(csr);
        
        //OK, got a valid session to remove
        if (csr.validSession != null)
        {
            //Remove the session
            Session.removeSession(csr.validSession);
            
            //Tell the client to remove the session from its list
            Date exp = new Date(1);
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + csr.validSession.getID() + "; expires=" + Server.getTimeString(exp));
        }

        IResponseHandler.sendMessage(resp, HttpCode.OK);
        
        return 1;
    }

    /**
     * Processes POST data
     * @param req Request we are processing
     * @return HashTable of post parameters
     */
    private Hashtable<String, String> processPostData(Transaction req)
    {
        Hashtable <String, String> qs = null;

        String cl = req.getHeaders().hasHeader("CONTENT-LENGTH") ? req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0] : null;

        if (cl != null)
        {
            try
            {
                int len = Integer.valueOf(cl);

                if (len < 0)
                {
                    throw new NumberFormatException("Negative content length: " + cl);
                }

                int br = 0;
                int offset = 0;
                byte [] buf = new byte[Math.min(len, 1024)];
                ByteArrayOutputStream body = new ByteArrayOutputStream(buf.length);

                PushbackInputStream pis = req.getInputStream();

                while ((len - offset) > 0 && (br != -1))
                {
                    br = pis.read(buf, 0, Math.min(buf.length, len - offset));
                    
                    if (br != -1)
                    {
                        body.write(buf, 0, br);
                        offset += br;
                    }
                }

                String values = new String(body.toByteArray(), "UTF-8");
                qs = parseQueryString(values);
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "Exception reading post body: " + ioe.toString());
            }
            catch (NumberFormatException nfe)
            {
                Log.e(TAG, "Exception parsing content length: " + nfe.toString());
            }
        }

        return qs;
    }

    /**
     * Processes an unauthorized request
     * @param req Request we are processing
     * @throws IOException If any I/O errors occur
     * @return Returns 2 or 1
     */
    private int processUnauthorizedRequest(Transaction req) throws IOException
    {
        int retVal = 2;

        String path = req.getUri().getPath();
        Transaction resp = req.getResponse();
        
        // Remap root and html page requests to login page
        if (path.equals("/") || path.endsWith(".html"))
        {
            try
            {                
                // Remap requested page into session
                Session ses = Session.createSession(req.getUri().getPath());
                
                // Throw the session information into the response so future requests know what is up
                addSetCookieHeader(req, ses);
                
                // Point browser to login page
                IResponseHandler.sendRedirect(resp, "/" + ServerProperties.getPropertyAsString(R.string.LOGIN_PAGE), HttpCode.TEMPORARY_REDIRECT);
                
                retVal = 1;
            }
            catch (URISyntaxException e)
            {
                Log.e(TAG, "Unable to remap access to login.html");
                throw new IOException();
            }
        }
        else
        {
            IResponseHandler.sendError(resp, HttpCode.UNAUTHORIZED);
        }
        
        return retVal;
    }

    /**
     * Parses a query string
     * @param queryString Query string we are processing
     * @return HashTable of query parameters
     */
    private Hashtable<String, String> parseQueryString(String queryString)
    {
        Hashtable <String, String> table = null;

        if ((queryString != null) && (queryString.length() != 0))
        {
            table = new Hashtable <String, String>();

            String [] params = queryString.split("\\&");

            for (int i = 0; i < params.length; i++)
            {
                String [] item = params[i].split("=");

                if (item.length == 2)
                {
                    table.put(URLDecoder.decode(item[0]), URLDecoder.decode(item[1]));
                }
                else if (item.length == 1)
                {
                    table.put(URLDecoder.decode(item[0]), EMPTY_STRING);
                }
                else
                {
                    Log.e(TAG, "Invalid query parameter!");
                }
            }
        }

        return table;
    }

    /**
     * Checks to see if we have a valid session and returns it to the caller
     * @param req Request we are processing
     * @return 0 for success in that the request is valid and else for failure
     */
    private int checkForValidSession(Transaction req)
    {
        int retVal = 2;

        Cookie[] reqCookies = req.getCookies();

        // See if we got a Session ID. If we did, check to see if it is valid and save the one we got if it is.
        if (reqCookies != null)
        {
            try
            {
                CookieSessionRec csr = new CookieSessionRec();
                csr.inputCookies = reqCookies;
                
                processSessionsCookies(csr);
    
                //OK, got a valid session so try to return it
                if (csr.validSession != null)
                {
                    //Throw the session information into the response so future requests know what is up
                    addSetCookieHeader(req, csr.validSession);  
                    
                    //Remove incorrect session cookies
                    addInvalidSessionHeaders(req, csr);                    
                    
                    //Did this succeed past authentication?
                    if (csr.validSession.mIsAuthenticated)
                    {
                        retVal = 0;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Invalid Session ID");
            }
        }

        return retVal;
    }

    /**
     * Adds an outgoing header to the response
     * @param req Request we are processing
     * @param ses Session we are going to send out
     */
    private void addSetCookieHeader(Transaction req, Session ses)
    {
        //Make this session active, since the user has accessed it
        req.setSession(ses);
        
        Transaction resp = req.getResponse();
                
        if (ses.mExpires != null)
        {
            //Throw the session information into the response so future requests know what is up
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() + "; " +
                "expires=" + Server.getTimeString(ses.mExpires) + "; path=" + ses.mPath);
        }
        else
        {
            //Throw the session information into the response so future requests know what is up
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() +
                    "; path=" + ses.mPath);
        }
    }

    /**
     * Adds headers to invalidate session cookies
     * @param req Request we are processing
     * @param csr Cookie session record we are processing
     */
    private void addInvalidSessionHeaders(Transaction req, CookieSessionRec csr)
    {
        Transaction resp = req.getResponse();
        
        Date exp = new Date(1); //let's set a very short expire to suggest to the client to delete the cookie
        
        //Blank out the invalid cookie sessions
        if (csr.invalidCookieSessions != null)
        {
            for (int i = 0; i < csr.invalidCookieSessions.size(); i++)
            {
                resp.addHeader("SET-COOKIE", "SESSION_ID=" + csr.invalidCookieSessions.get(i).getValue() 
                    + "; expires=" + Server.getTimeString(exp));
            }
        }
    }
    
    /**
     * Process the session cookies we have in the record
     * @param csr Cookie session record we are processing
     */
    private void processSessionsCookies(CookieSessionRec csr)
    {
        List <Cookie> cookies = new ArrayList <Cookie> ();
        
        if (csr.inputCookies != null)
        {
            csr.validSession = null;
            
            //Go through each of the cookies to see if any apply
            for (int i = 0; i < csr.inputCookies.length; i++)
            {
                if (csr.inputCookies[i].getName().equalsIgnoreCase("SESSION_ID"))
                {
                    //If we haven't yet found a session, try this one
                    if (csr.validSession == null)
                    {
                        try
                        {
                            Session ses = Session.getSessionByID(csr.inputCookies[i].getValue());       
                            csr.validSession = ses;
                            
                            //OK, only update if a session timeout has been set
                            if (ses.mMaxInactiveInterval > 0)
                            {
                                Session.updateSession(ses);
                            }
                        }
                        catch (Exception e)
                        {
                            cookies.add(csr.inputCookies[i]);
                        }
                    }
                    else 
                    {
                        //This isn't a valid session so it needs to be removed
                        cookies.add(csr.inputCookies[i]);
                    }
                }
            }
            
            csr.invalidCookieSessions = cookies;
        }
    }
    
    /**
     * Clear any received cookies in a Transaction
     * @param req Request we are processing
     */
    void clearReceivedCookies(Transaction req)
    {
        Cookie[] reqCookies = req.getCookies();        
        
        if (reqCookies != null)
        {
            CookieSessionRec csr = new CookieSessionRec();
            csr.inputCookies = reqCookies;            
            processSessionsCookies(csr);
            addInvalidSessionHeaders(req, csr);
        }         
    }
}
