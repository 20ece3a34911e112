package com.motorola.android.motophoneportal.webserver;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The Class SocketServer.
 */
public class SocketServer implements Runnable {
    
    /** The Constant TAG. */
    static final String TAG = "SocketServer";
    
    /** The Constant DEFAULT_BACKLOG. */
    static final int DEFAULT_BACKLOG = 5;
    
    /** The Constant DEFAULT_INACTIVE_TIMEOUT_MS. */
    static final int DEFAULT_INACTIVE_TIMEOUT_MS = 10000;
    
    /** The Constant DEFAULT_MAX_CONNECTIONS. */
    static final int DEFAULT_MAX_CONNECTIONS = 12;
    
    /** The Constant DEFAULT_SERVING_PORT. */
    static final int DEFAULT_SERVING_PORT = 8080;

    /** The m server socket. */
    private ServerSocket        mServerSocket = null;
    
    /** The m ssl server socket. */
    private SSLServerSocket     mSSLServerSocket = null;
    
    /** The m exit. */
    private volatile boolean    mExit = false;
    /** True while run() is in its accept loop; terminate waits for it to end. */
    private boolean             mRunning = false;
    
    /** The m port. */
    int                         mPort = DEFAULT_SERVING_PORT;
    
    /** The m backlog. */
    int                         mBacklog = DEFAULT_BACKLOG;
    
    /** The maxcon. */
    int                         maxcon = DEFAULT_MAX_CONNECTIONS;
    
    /** The m inactive timeout. */
    int                         mInactiveTimeout = DEFAULT_INACTIVE_TIMEOUT_MS;
    
    /** The m ssl. */
    boolean                     mSSL = false;
    
    /** The m interface address. */
    InetAddress                 mInterfaceAddress = null;
    
    /** The m connection cache. */
    private Cache<Connection>   mConnectionCache = null;
    
    /** The m lock. */
    private final ReentrantLock mLock = new ReentrantLock();
    
    /** The m current connections. */
    private Vector<Connection>  mCurrentConnections = new Vector<Connection>();
    
    /** The m ssl context. */
    private SSLContext          mSSLContext;
    
    /** The m key manager factory. */
    private KeyManagerFactory   mKeyManagerFactory;
    
    /** The m ssl server socket factory. */
    private SSLServerSocketFactory  mSSLServerSocketFactory;

    /**
     * Initialize the socket server for a non-SSL connection.
     *
     * @param addr             the addr
     * @param port             the port
     * @param backlog          the backlog
     * @param maxcon           the maxcon
     * @param inactiveTimeout  the inactive timeout
     */
    public void init(InetAddress addr, int port, int backlog, int maxcon,
                     int inactiveTimeout) throws IOException {
        // A null address or a zero value keeps the current setting, so a call overrides only what
        // it passes. Defaults are port 8080, backlog 5 and a 10000 ms inactivity timeout.
        if (addr != null)
            mInterfaceAddress = addr;
        if (port != 0)
            mPort = port;
        if (backlog != 0)
            mBacklog = backlog;
        if (inactiveTimeout != 0)
            mInactiveTimeout = inactiveTimeout;

        // run() uses this flag to pick the listening socket, so it must agree with the socket
        // created below.
        mSSL = false;

        // The pool is built only once per instance, so a later init keeps the first pool and its
        // size. Each Connection is constructed with the requested maxcon.
        if (mConnectionCache == null) {
            mConnectionCache = new Cache<Connection>();
            for (int i = 0; i < maxcon; ++i)
                mConnectionCache.addCacheEntry(new Connection(maxcon));
        }

        // Start listen on the socket.
        if (mInterfaceAddress != null) {
            // With a fixed address, binding is done separately so SO_REUSEADDR can be set first.
            // This lets the port be rebound while old connections linger. Without an address, the
            // server listens on all local addresses.
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(mInterfaceAddress, mPort), mBacklog);
        } else
            mServerSocket = new ServerSocket(mPort, mBacklog);
    }

    /**
     * Initialize the socket server for an SSL connection.
     *
     * @param addr the addr
     * @param port the port
     * @param backlog the backlog
     * @param maxcon the maxcon
     * @param inactiveTimeout the inactive timeout
     * @throws Exception the exception
     */
    public void initSSL(InetAddress addr, int port, int backlog, int maxcon,
                        int inactiveTimeout) throws Exception {
        if (addr != null)
            mInterfaceAddress = addr;
        if (port != 0)
            mPort = port;
        if (backlog != 0)
            mBacklog = backlog;
        if (inactiveTimeout != 0)
            mInactiveTimeout = inactiveTimeout;

        mSSL = true;

        if (mConnectionCache == null) {
            mConnectionCache = new Cache<Connection>();
            for (int i = 0; i < maxcon; ++i)
                mConnectionCache.addCacheEntry(new Connection(maxcon));
        }

        // Start listen on the socket.
        setupSSL(mInterfaceAddress);

        // The factory used here is produced by setupSSL, so that call must come first.
        if (mInterfaceAddress != null) {
            mSSLServerSocket = (SSLServerSocket)mSSLServerSocketFactory.createServerSocket();
            mSSLServerSocket.setReuseAddress(true);
            mSSLServerSocket.bind(new InetSocketAddress(mInterfaceAddress, mPort), mBacklog);
        } else
            mSSLServerSocket = (SSLServerSocket)mSSLServerSocketFactory.createServerSocket(mPort,
                                                                                            mBacklog);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Whichever listening sockets exist are closed. super.finalize still runs if a close
        // throws.
        try {
            if (mSSLServerSocket != null)
                mSSLServerSocket.close();
            if (mServerSocket != null)
                mServerSocket.close();
        } finally {
            super.finalize();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        synchronized (this) {
            mRunning = true;
        }
        while (!mExit) {
            Connection connection = null;
            try {
                // A pooled Connection is taken before accept blocks. It returns to the pool
                // through removeConnection, or here if no client is served with it.
                connection = mConnectionCache.getEntry();
                Socket client = null;
                if (mSSL)
                    client = mSSLServerSocket.accept();
                else
                    client = mServerSocket.accept();
                // Rejected clients are closed here and never enter mCurrentConnections.
                if (checkClient(client)) {
                    connection.init(client, this, mSSL, mInactiveTimeout);
                    Server.addJob(connection);
                    // The list is changed only under mLock, which terminate and removeConnection
                    // also hold.
                    mLock.lock();
                    mCurrentConnections.add(connection);
                    mLock.unlock();
                    connection = null;
                } else {
                    mConnectionCache.releaseEntry(connection);
                    connection = null;
                    client.close();
                }
            } catch (IOException e) {
                // Every IOException is logged and the loop re-checks mExit, including the one
                // accept throws after terminate closes the listening socket.
                if (connection != null)
                    mConnectionCache.releaseEntry(connection);
                Log.e(TAG, e.toString());
            }
        }
        synchronized (this) {
            mRunning = false;
            notifyAll();
        }
    }

    /**
     * Terminate.
     */
    public void terminate() {
        try {
            mLock.lock();
            try {
                // Each tracked client is shut down under mLock. shutdownInput comes first, so a
                // thread blocked reading that socket sees end of stream. A client that its own
                // thread has closed already throws here; that stops neither the other clients
                // nor the closing of the listening sockets.
                Enumeration<Connection> e = mCurrentConnections.elements();
                while (e.hasMoreElements()) {
                    Connection con = (Connection)e.nextElement();
                    if (con.client != null) {
                        try {
                            con.client.shutdownInput();
                            con.client.close();
                        } catch (Exception ce) {
                            Log.w(TAG, "Client already closing: " + ce.toString());
                        }
                    }
                }
            } finally {
                mLock.unlock();
            }
            // mExit is set before the listening sockets are closed, so when the close makes a
            // blocked accept throw, run() sees the flag and leaves its loop.
            mExit = true;
            // Interrupt the run thread.
            if (mSSLServerSocket != null)
                mSSLServerSocket.close();
            if (mServerSocket != null)
                mServerSocket.close();
            // A listening socket is released only when the thread accepting on it has left
            // accept, so the port is free for the next listener once run() has ended.
            synchronized (this) {
                long end = System.currentTimeMillis() + 2000;
                while (mRunning && System.currentTimeMillis() < end)
                    wait(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // An IOException from closing a listening socket skips the rest of this try.
            Log.e(TAG, e.toString());
            Log.w(TAG, "Failed to close all connections!");
        }
    }

    /**
     * Removes a connection.
     *
     * @param con the con
     */
    public void removeConnection(Connection con) {
        // A connection missing from the list is logged but still released back to the pool.
        mLock.lock();
        if (!mCurrentConnections.remove(con))
            Log.e(TAG, "Failed to locate connection for removal!");

        mLock.unlock();
        mConnectionCache.releaseEntry(con);
    }

    /**
     * Sets the cert up.
     *
     * @param addr the addr
     * @throws Exception the exception
     */
    private void setupSSL(InetAddress addr) throws Exception {
        final char[] ksPass = ServerProperties.getPropertyAsString(R.string.SSL_KEYSTORE_FILE_PASSWORD)
                .toCharArray();
        final char[] ctPass = ServerProperties.getPropertyAsString(R.string.SSL_CERTIFICATE_PASSWORD)
                .toCharArray();

        mSSLContext = SSLContext.getInstance("TLS");
        mKeyManagerFactory = KeyManagerFactory.getInstance("X509");

        final Certificate rootcrt = readRootCA(ksPass);
        initServerCert(addr, ksPass, ctPass, rootcrt);
        // Only key managers are supplied. Null trust managers and a null random source select the
        // provider defaults.
        mSSLContext.init(mKeyManagerFactory.getKeyManagers(), null, null);
        mSSLServerSocketFactory = mSSLContext.getServerSocketFactory();
    }

    /**
     * Inits the root ca.
     *
     * @param kestorePasswd the kestore passwd
     * @return the certificate
     * @throws Exception the exception
     */
    Certificate initRootCA(char[] kestorePasswd) throws Exception {
        // The keystore path is the files directory plus one slash plus the file name. For example,
        // "/files" becomes "/files/ca_cert.p12", and a directory already ending in "/" gets no
        // second slash.
        final StringBuilder sb = new StringBuilder(128);
        sb.append(Server.mAppContext.getFilesDir().toString());
        if (sb.charAt(sb.length() - 1) != '/')
            sb.append('/');
        sb.append("ca_cert.p12");
        KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
        File kfile = new File(sb.toString());
        // An existing root keystore is loaded. Otherwise one is created with a validity window
        // from the server properties and stored, so later runs reuse the same CA.
        if (kfile.exists()) {
            FileInputStream fis = new FileInputStream(kfile);
            try {
                keystore.load(fis, kestorePasswd);
            } finally {
                fis.close();
            }
        } else {
            SSLCertificates.createRootKeystore(keystore, kestorePasswd,
                                               ServerProperties.getPropertyAsInt(R.string.ROOT_CA_GOOD_FOR_DAYS_PAST),
                                               ServerProperties.getPropertyAsInt(R.string.ROOT_CA_GOOD_FOR_DAYS_FUTURE));
            FileOutputStream out = new FileOutputStream(sb.toString());
            keystore.store(out, kestorePasswd);
            out.close();
        }
        return keystore.getCertificate("Motorola SSL CA");
    }

    /**
     * Read root ca.
     *
     * @param kestorePasswd the kestore passwd
     * @return the certificate
     * @throws Exception the exception
     */
    Certificate readRootCA(char[] kestorePasswd) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
        // This reads the root keystore from the app assets, not from the files directory that
        // initRootCA writes to. Both request the "BC" provider by name.
        InputStream is = Server.mAppContext.getAssets().open("ca_cert.p12");
        try {
            keystore.load(is, kestorePasswd);
        } finally {
            is.close();
        }
        return keystore.getCertificate("Motorola SSL CA");
    }

    /**
     * Inits the server cert.
     *
     * @param addr the addr
     * @param kestorePasswd the kestore passwd
     * @param certPasswd the cert passwd
     * @param rootCA the root ca
     * @throws Exception the exception
     */
    void initServerCert(InetAddress addr, char[] kestorePasswd, char[] certPasswd,
            Certificate rootCA) throws Exception {

        final StringBuilder sb = new StringBuilder(128);

        String kfilename = new String(addr.getHostAddress()).replaceAll("\\.", "_");

        sb.append(Server.mAppContext.getFilesDir());
        if (sb.charAt(sb.length() - 1) != '/')
            sb.append('/');
        sb.append(kfilename).append(".bks");
        KeyStore keystore = KeyStore.getInstance("BKS", "BC");
        File kfile = new File(sb.toString());
        // An existing keystore is reused. Otherwise a new one is built from addr and rootCA with
        // validity days from the server properties, then saved so later runs load it. In both
        // branches the key manager is initialized with certPasswd, not the keystore password.
        if (kfile.exists()) {
            FileInputStream fis = new FileInputStream(kfile);
            try {
                keystore.load(fis, kestorePasswd);
            } finally {
                fis.close();
            }
            mKeyManagerFactory.init(keystore, certPasswd);
        } else {
            SSLCertificates.createServerKeystore(keystore, addr, kestorePasswd, certPasswd,
                                                 ServerProperties.getPropertyAsInt(R.string.SERVER_CA_GOOD_FOR_DAYS_PAST),
                                                 ServerProperties.getPropertyAsInt(R.string.SERVER_CA_GOOD_FOR_DAYS_FUTURE),
                                                 rootCA);
            FileOutputStream sout = new FileOutputStream(sb.toString());
            keystore.store(sout, kestorePasswd);
            sout.close();
            mKeyManagerFactory.init(keystore, certPasswd);
        }
    }

    /**
     * Check client.
     *
     * @param client the client
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    boolean checkClient(Socket client) throws IOException {
        // A null client is always rejected. When local connections are allowed, every client is
        // accepted. Otherwise a client whose remote address equals an address of any local network
        // interface, meaning one on this device, is rejected.
        boolean ret = false;
        if (client != null) {
            if (ServerProperties.getPropertyAsBool(R.string.CONF_ALLOW_LOCAL_CONNECTIONS)) {
                ret = true;
                return ret;
            }

            InetSocketAddress sa = (InetSocketAddress)client.getRemoteSocketAddress();
            InetAddress ca = sa.getAddress();
            ret = true;
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> ias = netint.getInetAddresses();
                for (InetAddress ia : Collections.list(ias)) {
                    if (ia.equals(ca)) {
                        ret = false;
                    }
                }
            }
            if (!ret)
                Log.e(TAG, "Local clients NOT ALLOWED!");
        }
        return ret;
    }
}
