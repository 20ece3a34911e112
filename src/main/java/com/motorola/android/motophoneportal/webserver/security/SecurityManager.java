package com.motorola.android.motophoneportal.webserver.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.ServerProperties;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Security Manager singleton class is used to process authentication requests
 * for requests being serviced by this web server.
 */
public class SecurityManager {
    /**
     * Static constant defining that NO_AUTH will be used
     */
    static final int NO_AUTH =0 ;
    /**
     * Static constant defining that FormsBase authentication will be used
     */
    static final int FORM_AUTH =1 ;
    /**
     * Static constant defining that DigestBase authentication will be supported
     */
    static final int DIGEST_AUTH =2 ;
    /**
     * Static constant that defines ANY transport type
     */
    static final int ANY_TRANS =0 ;
    /**
     * Static constant that defines unsecure (typically 'http') transport
     */
    static final int UNSECURE_TRANS =1 ;
    /**
     * Static constant that defines secure (typically 'https') transport
     */
    static final int SECURE_TRANS =2 ;

    /**
     * A constant to indicate that the request was authorized already, proceed as appropriate
     */
    public static final int AUTHORIZED =0 ;
    /**
     * A constant to indicate that the request was not authorized, but a response was issued
     */
    public static final int AUTHORIZED_REDIRECT =1 ;
    /**
     * A constant to indicate that the request was not authorized, and no response was issued.
     * Authorization could not be determined, release connection.
     */
    public static final int UNAUTHORIZED =2 ;

    private Context mContext = null;
    private boolean mPrefReg = false;
    private SharedPreferences mSettings = null;
    private SecurityMgrDataSync mData = new SecurityMgrDataSync();
    private static SecurityManager sInstance;
    final static boolean DEBUG=false;

    private final static String TAG = "SecurityManager";
    private SecurityManager()
    {
    }

    /**
     * Gets the security manager singleton instance
     *
     * @return the SecurityManager singleton object
     * @throws IllegalStateException
     *             is thrown if the SecurityManager singleton could not be
     *             created.
     */
    public static synchronized SecurityManager getInstance()
            throws IllegalStateException {
        // Lazy creation runs inside the class lock, so concurrent first calls still yield a single
        // instance. Any reflection failure surfaces as IllegalStateException.
        if (sInstance == null) {
            try {
                sInstance = SecurityManager.class.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return sInstance;
    }

    /**
     * Set the runtime application context for the SecurityManager.
     * @param ctx The application context
     */
    public void setContext(Context ctx) {
        // The context must be stored first, since both readers below resolve resources through it.
        // processRequest reads mSettings, so this must run before any request is handled.
        mContext = ctx;
        // Entries are appended, not replaced. A second call adds duplicates, which the first-match
        // lookups never reach.
        readRealmAuthTable();
        readLoginPrefs();
    }

    private void readLoginPrefs() {
        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Boolean.valueOf(String) yields true only for "true" in any case. Any other default text
        // means false.
        mData.setLoginEnabled(mSettings.getBoolean(mContext.getResources().getString(R.string.LOGIN_ENABLED_KEY), Boolean.valueOf(mContext.getResources().getString(R.string.CONF_LOGIN_ENABLED_DEFAULT))));
        // Setting credentials clears every session, so each reload of these preferences logs all
        // clients out.
        mData.setLoginCredentials(mSettings.getString(mContext.getResources().getString(R.string.LOGIN_NAME_KEY), mContext.getResources().getString(R.string.CONF_LOGIN_NAME_DEFAULT)),
                                  mSettings.getString(mContext.getResources().getString(R.string.LOGIN_PASSWORD_KEY), mContext.getResources().getString(R.string.CONF_LOGIN_PASSWD_DEFAULT)));
        // readLoginPrefs is called again from the listener, so the flag keeps the listener from
        // being registered twice.
        if (!mPrefReg) {
            mSettings.registerOnSharedPreferenceChangeListener(mServerPreference);
            mPrefReg = true;
        }
    }

    private void readRealmAuthTable() {
        String[] realmAuth = ServerProperties.getPropertyAsStringArray(R.array.SERVER_REALM_TO_AUTH_METHOD);
        for (int i = 0; i < realmAuth.length; i++) {
            // Each entry is "methodRegex,realmRegex,authType,transportType". For example,
            // "GET,/secure/.*,2,2" sends GET requests under /secure/ to digest auth and requires
            // https. A regex containing a comma would split wrongly. Fewer than four fields, or
            // non-numeric numbers, throw here.
            String item[] =  realmAuth[i].split(",");
            RealmAuthEntry rae = new RealmAuthEntry();
            rae.mRequestTypePattern = Pattern.compile(item[0]);
            // Matchers are built once on empty input and reset per request, so no Matcher is
            // allocated per lookup.
            rae.mRequestTypeMatcher = rae.mRequestTypePattern.matcher("");
            // The auth type later indexes mAuthTable, so only 0 to 2 are usable.
            rae.mAuthType = Integer.valueOf(item[2]);
            rae.mRealmPattern = Pattern.compile(item[1]);
            rae.mRealmMatcher = rae.mRealmPattern.matcher("");
            rae.mTransportType = Integer.valueOf(item[3]);
            mData.addRealmAuthEntry(rae);
        }
    }
    /**
     * Will determine if a request requires authorization and, if so, invoke the matching authorization module.
     * May redirect the client if the request's transport does not match the one required for its realm.
     *
     * @param req the Request object the authorization is being requested for
     * @return One of the SecurityManager object members, AUTHORIZED, AUTHORIZED_REDIRECT, or UNAUTHORIZED.  If AUTHORIZED,
     * continue processing the request as no further security processing is needed.  If AUTHORIZED_REDIRECT, the security
     * module has sent a redirection response to the HTTP client and it should be ignored by the caller.  If UNAUTHORIZED,
     * Authorization could not be determined and the security module did not issue a response in any case.  The caller should drop
     * the connection. Request should not be processed
     * @throws IOException
     */
    public int processRequest(Transaction req ) throws IOException
    {

       Uri uri = req.getUri();
       String name = (uri != null) ? uri.getPath() : "";
       name = (name == null) ? "" : name;
       // -1 means undecided. Each later step acts only while ret is still -1.
       int ret = -1;

       int rt = mData.requestTransportType(req);
       boolean secureServer = false;

       // Transport redirects happen only with the secure Wi-Fi preference on. A transaction does not
       // name the link it came in on, so the preference alone decides.
       if (mSettings.getBoolean(ServerProperties.getPropertyAsString(R.string.SECURE_WIFI_CONNECTION_KEY), ServerProperties.getPropertyAsBool(R.string.CONF_WIFI_TLS_ENABLED_DEFAULT) )){
           secureServer = true;
       }

       // A scheme that differs from the realm's transport gets a redirect response. The request
       // then skips authentication entirely.
       if (rt != ANY_TRANS) {
           //Let's make sure the protocol matches the transport
           if (rt==UNSECURE_TRANS && req.getSSLSession() != null && secureServer) {
               redirect(req,false);
               ret = AUTHORIZED_REDIRECT;
           } else if (rt==SECURE_TRANS && req.getSSLSession() == null && secureServer) {
               redirect(req,true);
               ret = AUTHORIZED_REDIRECT;
           }
      }

        // With login disabled, everything is authorized except /logout, which still goes through
        // the realm lookup below.
        if (!mData.isLoginEnabled() && !name.equalsIgnoreCase("/logout") && ret==-1) {
            //clear recieved cookies if applicable
            mData.clearFormCookies(req);
            ret = AUTHORIZED;
        }

        if (ret == -1) {
            int authType = mData.requestAuthType(req);
            // No matching realm gives 0, which is NO_AUTH, so unmatched paths are authorized.
            if (authType == NO_AUTH){
               ret = AUTHORIZED;
           } else {
               // The NO_AUTH slot of the table is null, which is why that case is handled before
               // this call.
               ret = mData.processRequest(authType,req);
           }
        }

        return ret;
    }

    private void redirect(Transaction req,boolean secure)throws IOException {
        // Splitting the Host header on ':' keeps only the host. For example, "host:8080" gives
        // "host", and the configured port replaces the client's.
        String[] aut = req.getHeaders().getHeaderValue("HOST")[0].split(":");
        StringBuilder sb = new StringBuilder(128);
        sb.append((secure) ? "https" : "http");
        sb.append("://").append(aut[0]).append(":");
        if (secure) {
            sb.append(ServerProperties.getPropertyAsString(R.string.ROOT_SECURE_SERVING_PORT));
        } else {
            sb.append(ServerProperties.getPropertyAsString(R.string.ROOT_SERVING_PORT));
        }
        // Only the path is carried over. The query string and fragment are not.
        sb.append(req.getUri().getPath());
        Uri path = Uri.parse(sb.toString());

        IResponseHandler.sendRedirect(req.getResponse(), path, HttpCode.TEMPORARY_REDIRECT);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, 0x3A becomes
     * "3a", so output length is twice the input.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended before >>>, but the mask keeps just the high nibble. For
            // example, (byte)0xF0 gives 0xF.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice, for two_halfs 0 and 1: first the high nibble, then the low one.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char)('0' + halfbyte));
                else
                    buf.append((char)('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }


    /**
     * Method       : MD5
     * Description  : Computes a hash of the input using MD5.
     * @param s -- The string to be hashed.
     *
     * @return A hex string that represents the hashed output.
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        String hashString="";
        // Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        // Each char becomes one byte. Chars above U+00FF are encoded as '?'. The result is always
        // 32 hex chars.
        digest.update(s.getBytes("iso-8859-1"));
        byte messageDigest[] = digest.digest();
        hashString = convertToHex(messageDigest);

        return hashString;
    }

    /**
     * All methods lock this object, so the shared Matchers in each entry are reset and read by one
     * caller at a time.
     */
    final static class SecurityMgrDataSync {

        private boolean mLoginEnabled = false;
        /**
         * Indexed by the auth type constants, so the size is DIGEST_AUTH + 1.
         */
        private SecurityAuthIntfc[] mAuthTable = new SecurityAuthIntfc[3];

        private Vector<RealmAuthEntry> mRealmAuthVec = new Vector<RealmAuthEntry>();

        SecurityMgrDataSync() {
            mAuthTable[NO_AUTH] = null;
            mAuthTable[FORM_AUTH] = new FormAuthentication();
            mAuthTable[DIGEST_AUTH] = new DigestAuthentication(ServerProperties.getPropertyAsString(R.string.APP_NAME));
        }

        synchronized boolean isLoginEnabled() {
            return mLoginEnabled;
        }

        /**
         * Toggling login clears every session, so all clients must log in again.
         */
        synchronized void setLoginEnabled(boolean enabled) {
            mLoginEnabled = enabled;
            //clear sessions
            Session.clearSessions();
        }

        synchronized void setLoginCredentials(String loginName, String loginPassword) {
            mAuthTable[FORM_AUTH].setLogin(loginName,loginPassword);
            mAuthTable[DIGEST_AUTH].setLogin(loginName,loginPassword);
            //clear sessions
            Session.clearSessions();
        }

        synchronized void addRealmAuthEntry(RealmAuthEntry rae) {
            mRealmAuthVec.add(rae);
        }

        /**
         * The first entry whose method and path both fully match wins, so the configured order
         * matters. No match gives 0 (NO_AUTH).
         */
        synchronized int requestAuthType(Transaction req) {
            Uri uri = req.getUri();
            String path = (uri != null) ? uri.getPath():"";
            path = (path == null) ? "" : path;
            boolean found = false;
            int ret = NO_AUTH;
            for(int i = 0; i < mRealmAuthVec.size() && !found; i++) {
                //compare method
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType().type());
                if (mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    //compare path to realm
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(path);
                    if (mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mAuthType;
                    }
                }
            }
            return (ret);
        }
        /**
         * This is the same search as requestAuthType. No match gives 0 (ANY_TRANS).
         */
        synchronized int requestTransportType(Transaction req) {
            Uri uri = req.getUri();
            String path = (uri != null) ? uri.getPath():"";
            path = (path == null) ? "" : path;
            boolean found = false;
            int ret = ANY_TRANS;
            for(int i = 0; i < mRealmAuthVec.size() && !found; i++) {
                //compare method
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType().type());
                if (mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    //compare path to realm
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(path);
                    if (mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mTransportType;
                    }
                }
            }
            return (ret);
        }

        synchronized int processRequest(int requestType, Transaction req) throws IOException {
            // requestType outside 0 to 2 throws ArrayIndexOutOfBoundsException. NO_AUTH would
            // reach the null slot.
            return mAuthTable[requestType].processRequest(req);
        }
        synchronized void clearFormCookies(Transaction req) {
            if (mAuthTable[FORM_AUTH] != null)
                ((FormAuthentication) mAuthTable[FORM_AUTH]).clearReceivedCookies(req);
        }
    }


    static class RealmAuthEntry {
        Pattern mRequestTypePattern;
        Pattern mRealmPattern;
        Matcher mRequestTypeMatcher;
        Matcher mRealmMatcher;
        int mAuthType;
        int mTransportType;
    }


    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mServerPreference = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Changes to other keys are ignored.
            if (key.equals(mContext.getResources().getString(R.string.LOGIN_NAME_KEY))
                    || key.equals(mContext.getResources().getString(R.string.LOGIN_PASSWORD_KEY))
                    || key.equals(mContext.getResources().getString(R.string.LOGIN_ENABLED_KEY)))
            {
                readLoginPrefs();
            }
        }
    };

}
