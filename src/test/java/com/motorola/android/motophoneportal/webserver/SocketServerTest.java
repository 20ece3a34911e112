package com.motorola.android.motophoneportal.webserver;

import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.androidui.PersonalPortalService;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/** Stopping the server frees its port, whatever state its clients are in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocketServerTest {

    /**
     * Reads a private field by reflection and casts it unchecked to the caller's type; owner is
     * null for a static field.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> cls, Object owner, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    public void stopClosesTheListenerEvenWhenAClientIsAlreadyClosed() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            // mSrv is static, so no owner is given.
            Server server = field(PersonalPortalService.class, null, "mSrv");
            Vector<SocketServer> servers = field(Server.class, server, "mSocketServers");
            // A client whose own thread has just closed its socket, and is not yet removed.
            Connection closing = new Connection(1);
            closing.client = new Socket();
            closing.client.close();
            Vector<Connection> clients = field(SocketServer.class, servers.get(0), "mCurrentConnections");
            // Added straight to the list of current connections, where it stays while stop runs.
            clients.add(closing);
        } finally {
            phone.stop();
        }
        // bind throws if the port is still held, so reaching the assertion shows the listener was
        // closed.
        try (ServerSocket again = new ServerSocket()) {
            again.bind(new InetSocketAddress("127.0.0.1", StandInPhone.PORT));
            assertTrue(again.isBound());
        }
    }
}
