package com.motorola.android.motophoneportal.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.Cookie;

/**
 * The purposed of this class is to preprocess the security requirements prior
 * to allowing the request to be processed by the MPP server.  This class uses
 * the session management code for logging in.
 */
public class SecurityManager  {

   private final static String TAG = "SecurityManager";

   public final static int AUTHORIZED = 0;
   public final static int AUTHORIZED_REDIRECT = 1;
   public final static int UNAUTHORIZED = 2;

   private static final String J_SECURITY_CHECK = "/j_security_check";
   private static final String LOGOUT = "/logout";

   // The two parameters that are expected to be sent by a submit
   private final static String J_USERNAME = "j_username";
   private final static String J_PASSWORD = "j_password";

   private static Context mContext = null;

   private static String mLoginName = new String("");
   private static String mLoginPassword = new String("");
   private static boolean mLoginEnabled = false;

   // Paths that don't require authentication
   private String [] mUnsecurePaths = null;

   private static boolean mPrefReg = false;


   private static SharedPreferences.OnSharedPreferenceChangeListener mServerPreference =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(
         SharedPreferences sharedPreferences, String key) {
         if (key.equals(mContext.getResources().getString(R.string.LOGIN_NAME_KEY)) ||
            key.equals(mContext.getResources().getString(R.string.LOGIN_PASSWORD_KEY)) ||
            key.equals(mContext.getResources().getString(R.string.LOGIN_ENABLED_KEY))) {

            readLoginPrefs();
         }
      }
   };


   /**
    * Constructor
    * @param ctx The resources Context
    */
   public SecurityManager(Context ctx) {
      mContext = ctx;

      readLoginPrefs();
   }


   /**
    * Read in the login preferences and save as member variables.
    */
   private static void readLoginPrefs() {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
      setLoginEnabled(settings.getBoolean(mContext.getResources().getString(R.string.LOGIN_ENABLED_KEY),
         Boolean.valueOf(mContext.getResources().getString(R.string.CONF_LOGIN_ENABLED_DEFAULT))));
      setLoginCredentials(settings.getString(mContext.getResources().getString(R.string.LOGIN_NAME_KEY),
         mContext.getResources().getString(R.string.CONF_LOGIN_NAME_DEFAULT)),
         settings.getString(mContext.getResources().getString(R.string.LOGIN_PASSWORD_KEY),
         mContext.getResources().getString(R.string.CONF_LOGIN_PASSWD_DEFAULT)));

      // Only register once for changes (no need to keep adding the same listener
      // every time this function is called).
      if (!mPrefReg) {
         settings.registerOnSharedPreferenceChangeListener(mServerPreference);
         mPrefReg = true;
      }
   }


   /**
    * For a given transaction, determine if a session exists.  If no session
    * exists or if the session has expired create a new one.  If the request
    * is a multi-step submit then process the response.
    * @throws IOException  If we can't write to the current transaction
    */
   public synchronized int processRequest(Transaction req) throws IOException {
      Transaction resp = req.getResponse();
      boolean continueProcessing = true;
      String name = req.getUri().getPath();
      int authorization = AUTHORIZED;

      // Retrieve the cookie and parse it
      Cookie[] reqCookies = req.getCookies();

      // If the services are password protected and the user is not logged
      // in, then a check for a valid session is required.
      if (mLoginEnabled || name.equalsIgnoreCase(LOGOUT)) {
         if (name.equals("/")) {
            // Override with the MPP Portal default page
            String defaultPath = ServerProperties.getPropertyAsString(R.string.DEFAULT_PAGE);
            if (defaultPath != null) {
               name = defaultPath;
            }
         }

         if (name.equals("/favicon.ico") ||
            (req.getRequestType() == RequestType.OPTIONS ||
             req.getRequestType() == RequestType.PROPFIND)) {
            continueProcessing = false;
         }

         // Restricted access
         if (continueProcessing && mUnsecurePaths != null &&
            !name.endsWith(J_SECURITY_CHECK) && !name.equalsIgnoreCase(LOGOUT)) {
            boolean matched = false;
            int num = 0;

            // See if the URI matches to any of the unsecure paths
            while (num < mUnsecurePaths.length && !matched) {
               if (name.startsWith(mUnsecurePaths[num])) {
                  matched = true;
               }
               num++;
            }

            // The path needs no authentication, don't continue processing.
            if (matched) {
               continueProcessing = false;
               authorization = AUTHORIZED;
            }
         }


         if (continueProcessing) {
            // If logging out
            if (name.equalsIgnoreCase(LOGOUT) && req.getRequestType() == RequestType.POST) {
               CookieSessionRec csr = new CookieSessionRec();
               // Set the cookies to the input cookies
               csr.inputCookies = reqCookies;
               // Validate the current session
               processSessionsCookies(csr);
               if (csr.validSession != null) {
                  // Remove the current session (should be only one)
                  Session.removeSession(csr.validSession);
                  // All I have to do is set the cookie again with an invalid
                  // expire date.  Set an expire date of 0
                  Date exp = new Date(1);
                  resp.addHeader("SET-COOKIE", "SESSION_ID=" + csr.validSession.getID() +
                     "; expires=" + Server.getTimeString(exp));
               }
               IResponseHandler.sendMessage(resp, HttpCode.OK);
               authorization = AUTHORIZED_REDIRECT;

            } else if (name.endsWith(J_SECURITY_CHECK) && req.getRequestType() == RequestType.POST) {
               Hashtable qs = processPostData(req);
               if (qs == null) {
                  qs = new Hashtable();
               }
               String loginName = (String)qs.get(J_USERNAME);
               String loginPassword = (String)qs.get(J_PASSWORD);

               // Lets also check against expected values
               if (mLoginName.equals(loginName) &&
                  mLoginPassword.equals(loginPassword)) {

                  CookieSessionRec csr = new CookieSessionRec();
                  // Set the cookies to the input cookies
                  csr.inputCookies = reqCookies;
                  // Validate the current session
                  processSessionsCookies(csr);
                  if (csr.validSession != null) {
                     Session old = csr.validSession;
                     try {
                        // Replace the pre-login session with a new authenticated one
                        Session ses = Session.createSession(old.mStoredURI.getPath());
                        ses.mIsAuthenticated = true;
                        Session.removeSession(old);
                        // Set all of the invalidated session by deleting the cookies
                        addInvalidSessionHeaders(req, csr);
                        addSetCookieHeader(req, ses);
                        // Send the redirect to the login page that was stored
                        IResponseHandler.sendRedirect(resp, ses.mStoredURI.getPath(), HttpCode.SEE_OTHER);
                        authorization = AUTHORIZED_REDIRECT;

                     } catch (URISyntaxException e) {
                        Log.e(TAG, "Unable to redirect to stored page!");
                        throw new IOException("Failed to redirect");
                     } catch (IOException ioe) {
                        throw ioe;
                     }
                  } else {
                     try {
                        // Create the session directly and redirect to the default page
                        Session ses = Session.createSession(ServerProperties.getPropertyAsString(R.string.DEFAULT_PAGE));
                        ses.mIsAuthenticated = true;
                        addInvalidSessionHeaders(req, csr);
                        addSetCookieHeader(req, ses);
                        IResponseHandler.sendRedirect(resp, ServerProperties.getPropertyAsString(R.string.DEFAULT_PAGE),
                           HttpCode.SEE_OTHER);
                        authorization = AUTHORIZED_REDIRECT;
                     } catch (URISyntaxException e) {
                        Log.e(TAG, "Unable to redirect to default page!");
                        throw new IOException("Failed to redirect");
                     }
                  }
               } else {
                  Log.e(TAG, "Login failed");
                  // Set the redirection to the error page.
                  IResponseHandler.sendRedirect(resp, "/" +
                     ServerProperties.getPropertyAsString(R.string.ERROR_PAGE),
                     HttpCode.SEE_OTHER);
                  authorization = AUTHORIZED_REDIRECT;
               }
            } else {
               // If we have cookies
               if (reqCookies != null) {
                  try {
                     CookieSessionRec csr = new CookieSessionRec();
                     // Set the cookies to the input cookies
                     csr.inputCookies = reqCookies;
                     // Validate the current session
                     processSessionsCookies(csr);
                     if (csr.validSession != null) {
                        // Add the session to the response
                        addSetCookieHeader(req, csr.validSession);
                        // The session is still valid, so set all of the invalidated
                        // session by deleting the cookies
                        addInvalidSessionHeaders(req, csr);
                        // If authenticated, send request to MPP for handling
                        if (csr.validSession.mIsAuthenticated) {
                           continueProcessing = false;
                           authorization = AUTHORIZED;
                        }
                     }
                  } catch (Exception e) {
                     Log.e(TAG, "Invalid Session ID");
                  }
               }

               // If this is an HTML file request, redirect to login page as long
               //    as login is enabled.
               String path = req.getUri().getPath();
               if (continueProcessing && (path.equals("/") || path.endsWith(".html"))) {
                  try {
                     Session ses = Session.createSession(req.getUri().getPath());
                     addSetCookieHeader(req, ses);
                     // Redirect to login
                     IResponseHandler.sendRedirect(resp, "/" +
                        ServerProperties.getPropertyAsString(R.string.LOGIN_PAGE),
                        HttpCode.TEMPORARY_REDIRECT);
                     authorization = AUTHORIZED_REDIRECT;
                  } catch (URISyntaxException e) {
                     Log.e(TAG, "Unable to remap access to login.html");
                     throw new IOException();
                  }
               } else if (continueProcessing) {

                  // Reply with unauthorized
                  IResponseHandler.sendError(resp, HttpCode.UNAUTHORIZED);
                  authorization = UNAUTHORIZED;
               }
            }
         }
      } else if (reqCookies != null) {
         // Login is disabled: only expire the cookies of unknown sessions
         try {
            CookieSessionRec csr = new CookieSessionRec();
            csr.inputCookies = reqCookies;
            processSessionsCookies(csr);
            addInvalidSessionHeaders(req, csr);
         } catch (Exception e) {
            Log.e(TAG, "Invalid Session ID");
         }
      }

      return authorization;
   }


   /**
    * For a given processing request, send a maintainSession set cookie command
    * to tell the browser.
    * @param req  This contains the current response
    * @param ses  This contains the current session information
    */
   private void addSetCookieHeader(Transaction req, Session ses) {
      // Now save the session in the transaction if anyone needs it
      req.setSession(ses);
      Transaction resp = req.getResponse();

      // Now add the set cookie header using the expire date
      if (ses.mExpires != null) {
         resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() +
            "; expires=" + Server.getTimeString(ses.mExpires) + "; path=" + ses.mPath);
      } else {
         resp.addHeader("SET-COOKIE", "SESSION_ID=" + ses.mSessionID.toString() +
            "; path=" + ses.mPath);
      }
   }


   /**
    * For a given processing request, send invalidate session commands with
    * the expire date set before today's date.
    * @param req  This contains the current response
    * @param csr  This contains the session information with the invalidated
    * sessions.
    */
   private void addInvalidSessionHeaders(Transaction req, CookieSessionRec csr) {
      int num;
      Transaction resp = req.getResponse();
      // Set all sessions to be deleted by the browser
      Date exp = new Date(1);  // as soon as possible
      if (csr.invalidCookieSessions != null) {
         for (num = 0; num < csr.invalidCookieSessions.length; num++)  {
            resp.addHeader("SET-COOKIE", "SESSION_ID=" + csr.invalidCookieSessions[num].getValue() +
               "; expires=" + Server.getTimeString(exp));
         }
      }
   }


   private Hashtable processPostData(Transaction req) {
      int len;
      try {
         len = Integer.valueOf(req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0]);
      } catch (RuntimeException e) {
         Log.e(TAG, "Invalid content length: " + e.toString());
         return null;
      }
      if (len < 0) {
         return null;
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      String values;
      Hashtable qs;

      int br = 0;
      int offset = 0;

      PushbackInputStream pis = req.getInputStream();
      try {
         while ((len-offset) > 0 && br != -1) {
            br = pis.read();
            if (br != -1) {
               buf.write(br);
               offset++;
            }
         }
         values = buf.toString("UTF-8");
         qs = parseQueryString(values);
      } catch (IOException ioe) {
         Log.e(TAG, "Exception reading post body: " + ioe.toString());
         qs = null;
      }

      return qs;
   }


   /**
    * This function will look for a valid session from the input cookies
    */
   private void processSessionsCookies(CookieSessionRec csr) {
      int num;
      Session ses;
      Cookie [] tmp;
      Cookie [] saveSessions = null;

      // If we have input cookies then try to parse it
      if (csr.inputCookies != null)  {
         // Initilize our output parameter
         csr.validSession = null;
         // Loop through all of the cookies until we find the one labelled
         // "SESSION_ID"
         for (num = 0; num < csr.inputCookies.length; num++)  {
            if (csr.inputCookies[num].getName().equalsIgnoreCase("SESSION_ID")) {
               // The first session found is assumed to have the correct
               //   session username and ID.  If it's found to be corrupt or expired
               //   then this allows us to continue looking for another cookie
               if (csr.validSession == null) {
                  try {
                     ses = Session.getSessionByID(csr.inputCookies[num].getValue());
                     csr.validSession = ses;
                     if (ses.mMaxInactiveInterval > 0) {
                        Session.updateSession(ses);
                     }
                  } catch (Exception e) {
                     // Couldn't find the valid session ID, that's OK.  Add it
                     // to the delete list.
                     tmp = addCookie(csr.inputCookies[num], saveSessions);
                     saveSessions = tmp;
                  }
               } else {
                  // This is not a valid session, add it to the delete cookie list
                  tmp = addCookie(csr.inputCookies[num], saveSessions);
                  saveSessions = tmp;
               }
            }
         }

         csr.invalidCookieSessions = saveSessions;
      }
   }


   /**
    * For a given array of cookies, add a cookie to the list
    * @param co The cookie to add to the array
    * @param coa The original array of cookies, may be null
    * @return A newly allocated array holding the cookies of coa followed by co
    */
   private Cookie [] addCookie(Cookie co, Cookie [] coa) {
      Cookie [] tmp;

      // If the list is empty, allocate a new list
      if (coa == null) {
         tmp = new Cookie[1];
         tmp[0] = co;

      } else {
         // If non empty, make a new list and copy the session into it.
         tmp = new Cookie[(coa.length+1)];
         System.arraycopy(coa, 0, tmp, 0, coa.length);
         tmp[coa.length] = co;
      }

      return tmp;
   }


   /**
    * Set the paths that don't require authentication.
    */
   public void setUnsecurePaths(String [] paths) {
      mUnsecurePaths = paths;
   }


   /**
    * Turns the security for the MPP server on and off and clears all sessions.
    * @param enabled Indicates if logging in is enabled (authentication required)
    */
   private static void setLoginEnabled(boolean enabled) {
      mLoginEnabled = enabled;

      Session.clearSessions();
   }


   /**
    * The login name and password to compare to submitted values.
    * @param loginName The login name
    * @param loginPassword The password for the login name
    */
   private static void setLoginCredentials(String loginName, String loginPassword) {
      mLoginName = loginName;
      mLoginPassword = loginPassword;

      Session.clearSessions();
   }


   private Hashtable<String, String> parseQueryString(String queryString) {
      if (queryString == null || queryString.length() == 0) {
         return null;
      }

      Hashtable<String, String> table = new Hashtable<String, String>();
      String[] params;
      params = queryString.split("\\&");

      // Split each parameter into name and value
      for (int num = 0; num < params.length; num++) {
         String[] param = params[num].split("=");

         // We should have one of each
         if (param.length == 2) {
            table.put(Uri.decode(param[0].replace('+', ' ')), Uri.decode(param[1].replace('+', ' ')));
         } else if (param.length == 1) {
            table.put(Uri.decode(param[0]), "");
         } else {
            Log.e(TAG, "Invalid query parameter!");
         }
      }

      return table;
   }

}
