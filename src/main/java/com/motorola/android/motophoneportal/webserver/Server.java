/*
 * Runs an embedded web server whose listening sockets follow the device's network addresses. init
 * must run first: it stores the context and preferences in statics, loads properties, builds the
 * virtual paths, content types, servlets and security manager, unpacks the web archive from assets
 * and creates the thread pool. addressChange posts a snapshot of the addresses to a handler
 * thread, where ServiceHandler compares it with the running SocketServers. It stops servers whose
 * address has gone and starts plain or TLS servers on new addresses, running each one in the pool,
 * and reports each phase to the parent. Static helpers give request code path mapping, content
 * types, servlet dispatch, security checks and GMT date text.
 */
package com.motorola.android.motophoneportal.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.net.NetworkInterface;
import com.motorola.android.motophoneportal.servletcontainer.HttpRequest;
import com.motorola.android.motophoneportal.servletcontainer.HttpResponse;
import com.motorola.android.motophoneportal.servletcontainer.ServletEntry;
import com.motorola.android.motophoneportal.servletcontainer.ServletManager;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.assetziparchive.AssetZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Server
{
    static final String TAG = "Server";
    static final boolean DEBUG = false;

    /**
     * Building this object stores the Resources that every ServerProperties getter reads, so it
     * must exist before any property is read.
     */
    ServerProperties mConfiguration = null;

    private int mServerState = SERVER_IDLE;
    /**
     * Holds one SocketServer per bound interface address; the handler thread changes it and
     * terminate empties it.
     */
    private Vector<SocketServer> mSocketServers = new Vector<SocketServer>();

    /**
     * These statics outlive a Server instance; the init helpers build each one only while it is
     * null, so a later init reuses the earlier instance.
     */
    private static VirtualPaths mVirtPaths = null;
    private static ContentTypes mContentTypes = null;
  
    private static ServletManager mServletManager;

    private static SecurityManager mSecurityManager = null;

    private static String mServerVer = null;

    /**
     * static app globals. access via static setting & getting functions and critical sections
     */
    static Context mAppContext = null;
    private static SharedPreferences mSettings = null;

    /**
     * SimpleDateFormat is not thread-safe, so every use goes through a synchronized static method;
     * initDate sets it to GMT, and callers append the literal " GMT".
     */
    private static SimpleDateFormat mFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

    /**
     * Stays null until initThreadPool runs, so addJob fails before init has finished.
     */
    private static ExecutorService mExecutor = null;
    public static int mDefaultBufferSize = 0;

    /**
     * A single timer thread shared by the whole process; Session schedules its expiry tasks here.
     */
    static final Timer mTimer = new Timer("SessionTimer");

    public static final int ADDRESS_CHANGE_EVENT = 1;
    /**
     * Guards mNewAddresses between the caller of addressChange and the handler thread, which holds
     * it for a whole add/remove pass.
     */
    private static final Lock mLock = new ReentrantLock();
    private static Vector<NetworkInterface> mNewAddresses = new Vector<NetworkInterface>();
    Looper mLooper;
    /**
     * During an address change the parent sees CHANGING, then CHANGED or CHANGE_FAILED, and
     * finally IDLE.
     */
    public static final int SERVER_IDLE = 0;
    public static final int SERVER_ADDRESS_CHANGING = 1;
    public static final int SERVER_ADDRESS_CHANGED = 2;
    public static final int SERVER_ADDRESS_CHANGE_FAILED = 3;
    Handler mHandler;
    private AssetManager mAmgr = null;
    private ServerIntfc mParent = null;

    /**
     * Only stores the parent to notify; all setup waits for init.
     */
    public Server(ServerIntfc parent) throws Exception
    {
        super();
        mParent = parent;
    }
    
    /**
     * iterates the socket servers and selects the ones that need to be killed
     * 
     */
    private Vector<SocketServer> lookForServersToKill(Vector<NetworkInterface> addresses)
    {
        // Returns each running server whose address is missing from the list. Example: servers on
        // A and B with addresses [B, C] gives the server on A. found stops the inner scan at the
        // first match and is reset for each server.
        boolean found = false;
        Vector<SocketServer> toKillServers = new Vector<SocketServer>();
        for (int i = 0; i < mSocketServers.size(); i++)
        {
            for (int j = 0; (j < addresses.size()) && !found; j++)
            {
                if (mSocketServers.elementAt(i).mInterfaceAddress.equals(addresses.elementAt(j).getIpAddress()))
                {
                    found = true;
                }
            }
            if (!found)
            {
                toKillServers.add(mSocketServers.elementAt(i));
            }
            found = false;
        }
        return toKillServers;
    }

    private Vector<NetworkInterface> lookForServersToAdd(Vector<NetworkInterface> addresses)
    {
        // The reverse of lookForServersToKill: returns each address with no running server, so [B,
        // C] against servers on A and B gives C.
        boolean found = false;
        Vector<NetworkInterface> toAddServers = new Vector<NetworkInterface>();

        for (int j = 0; j < addresses.size(); j++)
        {
            for (int i = 0; (i < mSocketServers.size()) && !found; i++)
            {
                if (mSocketServers.elementAt(i).mInterfaceAddress.equals(addresses.elementAt(j).getIpAddress()))
                {
                    found = true;
                }
            }
            if (!found)
            {
                toAddServers.add(addresses.elementAt(j));
            }
            found = false;
        }
        return toAddServers;
    }

    /**
     * removes the servers given in the parameter from the server list, and terminates them
     * 
     * @param killServers the servers to terminate
     */
    private void removeServers(Vector<SocketServer> killServers)
    {
        // Matches by host address text, not by the address objects, and removes only the first
        // list entry that matches each server to kill.
        boolean found = false;
        for (int i = 0; i < killServers.size(); i++)
        {
            // The server is stopped before it leaves the list, so it is never unlisted while still
            // accepting connections.
            killServers.elementAt(i).terminate();
            for (int j = 0; (j < mSocketServers.size()) && !found; j++)
            {
                if (mSocketServers.elementAt(j).mInterfaceAddress.getHostAddress().equals(
                        killServers.elementAt(i).mInterfaceAddress.getHostAddress()))
                {
                    found = true;
                    // Setting found ends the scan right after the removal, so the shifted indices
                    // are never walked.
                    mSocketServers.remove(j);
                }
            }
            found = false;
        }
    }

    private void addServers(Vector<NetworkInterface> addServers) throws IOException
    {
        // Read once per call, so every new server shares one port, backlog, connection limit and
        // idle timeout and differs only by bound address.
        int port = ServerProperties.getPropertyAsInt(R.string.ROOT_SERVING_PORT);
        int backlog = ServerProperties.getPropertyAsInt(R.string.SERVER_BACKLOG);
        int maxcon = ServerProperties.getPropertyAsInt(R.string.MAX_CONNECTIONS);
        int inactiveTimeout = ServerProperties.getPropertyAsInt(R.string.CONF_CONNECTION_INACTIVITY_TIMEOUT_MS);
        
        for (int i = 0; i < addServers.size(); i++)
        {
            SocketServer sserver = new SocketServer();           
            try 
            {
                // The interface's link type and the user's preference decide between TLS and plain
                // sockets.
                if (!isNetworkInterfaceSSL(addServers.elementAt(i)))
                    sserver.init(addServers.elementAt(i).getIpAddress(),
                            port, backlog,
                            maxcon,
                            inactiveTimeout);
                else
                    sserver.initSSL(addServers.elementAt(i).getIpAddress(),
                        port, backlog,
                        maxcon,
                        inactiveTimeout);
                // A server is listed only after its init succeeded, and then its loop is handed to
                // the pool.
                mSocketServers.add(sserver);
                addJob(sserver);
            }
            catch (Exception e)
            {
                Log.e(TAG,e.toString());
                // The first failure stops the loop; servers already started in this call stay
                // listed, and the handler reports CHANGE_FAILED.
                throw new IOException("Socket Server init failed");
            }
        }
    }

    public void init(Context appContext) throws Exception
    {
        mAppContext = appContext;
        mAmgr = appContext.getAssets();
        mSettings = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        // The handler thread exists before the try block because initServlets receives mHandler.
        HandlerThread thread = new HandlerThread("ServerEventHandler");
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new ServiceHandler(mLooper);

        try
        {
            // Runs first, so any date text produced while the rest of init runs is already in GMT.
            initDate();
            // Must come before every later step, since rootPath, the buffer size, the server
            // string and the other helpers all read properties.
            initServerProperties(appContext.getResources());
            String rootPath = ServerProperties.getPropertyAsString(R.string.ROOT_SERVING_PATH);
            mDefaultBufferSize = ServerProperties.getPropertyAsInt(R.string.DEFAULT_BUFFER_SIZE);

            // read properties file initialized in previous step
            if (rootPath == null)
            {
                throw new IOException("No root serving path found in server properties!");
            }

            // Needs mAppContext, which is set above, to look up the package version.
            createServerString();
            initVirtualPaths(rootPath, mAppContext.getResources());
            initContentTypes(mAppContext.getResources());
            // The web archive is unpacked into the root path before initServlets loads web.xml
            // from that path.
            initContent();
            initServlets(rootPath, appContext, mHandler);
            initSecurityManager(appContext);
            initResponseHandlers(appContext);
            // addJob needs the pool, so addressChange cannot start servers until init has
            // returned.
            initThreadPool();
            initParser();
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
    }

    public void terminate()
    {
        // Under the lock it drops pending addresses and queued change messages, so none of them
        // starts servers again. If a change is being handled, lock() waits for it to finish.
        if (mLock != null)
        {
            mLock.lock();

            mNewAddresses.setSize(0);
            mHandler.removeMessages(ADDRESS_CHANGE_EVENT);

            mLock.unlock();
        }
        mLooper.quit();
        // shutdownNow interrupts the pooled server loops before each server is told to stop.
        mExecutor.shutdownNow();
        for (int i = 0; i < mSocketServers.size(); i++)
        {
            mSocketServers.elementAt(i).terminate();
        }

        mSocketServers.clear();

        // Afterwards SMProcessRequest throws and the next init rebuilds the servlet manager.
        mSecurityManager = null;
        mServletManager = null;
        System.gc();
    }
    
    public boolean serving()
    {
        // True while at least one socket server is bound.
        return (mSocketServers.size() > 0);
        
    }

    /**
     * Always returns true because the work happens later on the handler thread.
     */
    public boolean addressChange(Vector<NetworkInterface> addresses)
    {
        Message msg = mHandler.obtainMessage();
        if (mLock != null)
        {
            mLock.lock();
            if (addresses != null)
            {
                // Collections.copy needs the destination to be at least as long as the source, so
                // the size is set first.
                mNewAddresses.setSize(addresses.size());
                Collections.copy(mNewAddresses, addresses);
            }
            else
            {
                // A null list becomes an empty snapshot, which the handler's diff turns into
                // stopping every server.
                mNewAddresses.clear();
            }
            // Each message carries its own copy, so a later change cannot overwrite an earlier
            // one before the handler has applied it.
            msg.obj = new Vector<NetworkInterface>(mNewAddresses);
            mLock.unlock();
        }
        msg.what = ADDRESS_CHANGE_EVENT;

        mHandler.sendMessage(msg);
        return true;
    }

    private void initServerProperties(Resources res) throws IOException
    {
        // Only the constructor's side effect matters; the getters are all static.
        mConfiguration = new ServerProperties(res);
    }

    private void initContent() throws IOException
    {
        extractContent();
    }

    private void initDate()
    {
        // A zero offset makes the shared formatter produce and parse GMT times.
        setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }

    private void initVirtualPaths(String rootPath, Resources res) throws IOException
    {
        if (mVirtPaths == null)
        {
            mVirtPaths = new VirtualPaths(rootPath, res);
        }
    }

    private void initContentTypes(Resources res) throws IOException
    {
        if (mContentTypes == null)
        {
            mContentTypes = new ContentTypes(res);
        }
    }

    private void initServlets(String rootPath, Context appContext, Handler han) throws IOException
    {
        if (mServletManager == null)
        {
            // Built once per process, or again after terminate has cleared it; failures while
            // loading web.xml turn into an IOException.
            mServletManager = new ServletManager(appContext, han);

            // load web.xml
            try
            {
                mServletManager.loadWeb(rootPath);
            }
            catch (Exception e)
            {
                Log.e(TAG,e.toString());
                throw new IOException("failed to load web.xml");
            }
        }
    }

    private void initSecurityManager(Context appContext)
    {
        // UNSECURE_PATHS is split on commas with no trimming, so "/a,/b" gives ["/a", "/b"] and
        // any spaces stay part of the paths.
        mSecurityManager = new SecurityManager(appContext);
        String unsecurePaths = ServerProperties.getPropertyAsString(R.string.UNSECURE_PATHS);
        if (unsecurePaths != null)
        {
            String paths[] = unsecurePaths.split(",");
            mSecurityManager.setUnsecurePaths(paths);
        }
    }

    private void initResponseHandlers(Context ctx)
    {
        // Response handlers read this static context.
        IResponseHandler.mContext = ctx;
    }

    private void initThreadPool()
    {
        // A cached pool grows a thread for each submitted job, so every socket server loop gets
        // its own thread.
        mExecutor = Executors.newCachedThreadPool();
    }

    private void initParser()
    {
        Parser.init();
    }

    /**
     * extracts the WAR file from assets to the root serving path
     */
    private void extractContent() throws IOException
    {
        // Only the first entry's modification time is read from the archive. A full unpack runs
        // when it differs from the saved stamp or when the target directory is empty. The saved
        // default of -1 makes the first run unpack.
        if (ServerProperties.getPropertyAsBool(R.string.ENABLE_ASSET_ZIP_ARCHIVE))
        {
            final String arc = ServerProperties.getPropertyAsString(R.string.ASSET_ZIP_ARCHIVE);
            InputStream in = mAmgr.open(arc);
            File dest = new File(ServerProperties.getPropertyAsString(R.string.ROOT_SERVING_PATH));
            ZipInputStream zin = new ZipInputStream(in);

            ZipEntry entry = zin.getNextEntry();
            // The probe stream is closed here, and the unpack opens the asset again from the
            // start.
            zin.close();
            dest.mkdirs();

            if ((entry.getTime() != getWARTimeStamp()) || (dest.list().length == 0))
            {
                AssetZipFile.explode(mAmgr.open(arc), dest);
                // The stamp is saved only after the unpack returned, so a failed unpack is tried
                // again on the next init.
                setWARTimeStamp(entry.getTime());
            }
        }
    }

    private void setWARTimeStamp(long timeStamp)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        final SharedPreferences.Editor editor = settings.edit();
        // Stored as text, and getWARTimeStamp parses it back with Long.parseLong.
        editor.putString(mAppContext.getResources().getString(R.string.WAR_TIME_STAMP), String.valueOf(timeStamp));
        editor.commit();
    }

    private long getWARTimeStamp()
    {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        return Long.parseLong(settings.getString(mAppContext.getResources().getString(R.string.WAR_TIME_STAMP), "-1"));
    }

    /**
     * Synchronized on Server.class, as are the other synchronized statics; it delegates to
     * VirtualPaths and needs init to have run.
     */
    public static synchronized String getAbsolutePath(String virtPath)
    {
        return mVirtPaths.getAbsPathFromVirPath(virtPath);
    }

    public static synchronized String getVirtualPath(String absPath)
    {
        return mVirtPaths.getVirPathFromAbsPath(absPath);
    }

    public static synchronized String getContentType(String file)
    {
        String contentType = null;
        // The suffix is the text after the last dot, so "a.tar.gz" looks up "gz". Names with no
        // dot, or with their only dot first, as in ".profile", get null without a lookup.
        int index = file.lastIndexOf('.');
        if (index > 0)
        {
            String suffix = file.substring(index + 1);
            contentType = mContentTypes.getContentType(suffix);
        }

        return contentType;
    }

    public static ServletEntry ServletContainerCanHandleRequest(String path)
    {
        // Callers use this lookup before handing the request to ServletContainerRunServlet.
        return mServletManager.getServletEntryByURLMatch(path);
    }

    public static void ServletContainerRunServlet(HttpRequest request, HttpResponse response)
    {
        mServletManager.handleRequest(request, response);
    }

    public static int SMProcessRequest(Transaction req) throws IOException
    {
        int rc;

        // Before init, or after terminate has cleared the manager, every request fails with an
        // IOException instead of bypassing the check.
        if (mSecurityManager == null)
        {
            throw new IOException("No security manager!");
        }
        rc = mSecurityManager.processRequest(req);

        return rc;
    }

    private static void createServerString()
    {
        // Builds "<os.name>/<os.version> Motorola/<versionName>", adding " DAV/2" when WebDAV is
        // enabled; "0.1.0" stands in if the package lookup throws.
        StringBuilder sb = new StringBuilder(128);
        sb.append(System.getProperty("os.name")).append("/").append(System.getProperty("os.version")).append(" ")
                .append("Motorola").append("/");
        PackageInfo tPackageInfo = null;
        try
        {
            tPackageInfo = mAppContext.getPackageManager().getPackageInfo(
                    mAppContext.getResources().getString(R.string.PACKAGE_NAME), 0);
            sb.append(tPackageInfo.versionName);
        }
        catch (Exception e)
        {
            sb.append("0.1.0");
        }
        if (ServerProperties.getPropertyAsBool(R.string.ENABLE_WEBDAV))
        {
            sb.append(" DAV/2");
        }
        mServerVer = sb.toString();
    }

    public static String getServerVersionString()
    {
        return mServerVer;
    }

    public static synchronized String getCurrentTimeString()
    {
        Calendar cal = Calendar.getInstance();
        // The formatter is in GMT, so the appended " GMT" matches the time it follows.
        return new StringBuilder(String.valueOf(mFormatter.format(cal.getTime()))).append(" GMT").toString();
    }

    public static synchronized String getTimeString(Date d)
    {
        return new StringBuilder(String.valueOf(mFormatter.format(d))).append(" GMT").toString();
    }

    public static synchronized Date getDate(String d) throws ParseException
    {
        // Parses in GMT; DateFormat.parse(String) ignores trailing text, so the output of
        // getTimeString, which ends in " GMT", parses back. A string whose start doesn't fit the
        // pattern throws ParseException.
        return mFormatter.parse(d);
    }

    public static synchronized void setTimeZone(SimpleTimeZone tz)
    {
        // Changes the zone for every later format and parse call process-wide.
        mFormatter.setTimeZone(tz);
    }

    public static synchronized void addJob(Runnable command)
    {
        // Once terminate has shut the pool down, execute rejects new jobs.
        mExecutor.execute(command);
    }

    public static Timer getSystemTimer()
    {
        return mTimer;
    }

    /**
     * TLS is chosen for the "WI-FI", "USB" and "ADB" links, from a user preference whose key and
     * default both come from the properties. Any other link is plain. mSettings is set in init.
     */
    public static boolean isNetworkInterfaceSSL(NetworkInterface ni) {
        // mSettings comes from init, so calling this earlier fails.
        boolean ssl = false;

        if (ni.mAppName.equals("WI-FI")) {
            ssl = mSettings.getBoolean(ServerProperties.getPropertyAsString(R.string.SECURE_WIFI_CONNECTION_KEY),
                    ServerProperties.getPropertyAsBool(R.string.CONF_WIFI_TLS_ENABLED_DEFAULT));
        } else if (ni.mAppName.equals("USB")) {
            ssl = mSettings.getBoolean(ServerProperties.getPropertyAsString(R.string.SECURE_USB_CONNECTION_KEY),
                    ServerProperties.getPropertyAsBool(R.string.CONF_USB_TLS_ENABLED_DEFAULT));
        } else if (ni.mAppName.equals("ADB")) {
            // ADB runs over the USB cable, so the secure USB preference applies.
            ssl = mSettings.getBoolean(ServerProperties.getPropertyAsString(R.string.SECURE_USB_CONNECTION_KEY),
                    ServerProperties.getPropertyAsBool(R.string.CONF_ADB_TLS_ENABLED_DEFAULT));
        }

        return ssl;
    }

    void notifyState(int state)
    {
        // Runs on the caller's thread, which for address changes is the handler thread.
        if (mParent != null)
            mParent.notifyServerState(state);
    }

    /**
     * Messages run one at a time on the looper thread, so two address changes never interleave.
     */
    private final class ServiceHandler extends Handler
    {

        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case ADDRESS_CHANGE_EVENT:

                {
                    // Starting with empty vectors lets the finally block clear them on every path.
                    Vector<SocketServer> toKillServers = new Vector<SocketServer>();
                    Vector<NetworkInterface> toAddServers = new Vector<NetworkInterface>();
                    @SuppressWarnings("unchecked")
                    Vector<NetworkInterface> addresses = (Vector<NetworkInterface>) msg.obj;

                    // Holding the lock for the whole pass makes addressChange and terminate wait
                    // until the change is done.
                    Server.mLock.lock();
                    notifyState(SERVER_ADDRESS_CHANGING);
                    try
                    {
                        // addressChange always sends a vector, so that path reaches this outcome
                        // through lookForServersToKill instead.
                        if (addresses == null)
                        {
                            // this is interpreted as the need to shut down all servers
                            // due to not having any address at all!
                            for (int i = 0; i < mSocketServers.size(); i++)
                            {
                                toKillServers.add(mSocketServers.elementAt(i));
                            }
                        }
                        else
                        {
                            toKillServers = lookForServersToKill(addresses);
                            toAddServers = lookForServersToAdd(addresses);
                        }
                        // Removal runs before adding, so a failed add still leaves the stale
                        // servers stopped.
                        removeServers(toKillServers);
                        addServers(toAddServers);
                        notifyState(SERVER_ADDRESS_CHANGED);
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG,"Failed to start socket server!");
                        notifyState(SERVER_ADDRESS_CHANGE_FAILED);
                    }
                    finally
                    {
                        // clean up and reset the new addresses list
                        toKillServers.clear();
                        toAddServers.clear();

                        // The message carried its own copy, so clearing the shared list here does
                        // not affect the pass that just ran.
                        Server.mNewAddresses.clear();
                        Server.mLock.unlock();
                        // IDLE is reported after the unlock and on every path, including failure.
                        notifyState(SERVER_IDLE);
                    }
                }
                    break;

                default:
            }
        }
    }
}
