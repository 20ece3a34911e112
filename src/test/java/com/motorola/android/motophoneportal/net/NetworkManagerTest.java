/*
 * Tests NetworkManager's per-link state without real network links. setUp replaces every entry of
 * mInterfaces with an anonymous NetworkInterface that keeps the entry's mAppName but is given the
 * names nosuch0 and lo, so each link has the loopback address. A callback records the indexes
 * passed to onAutoConnectionConnect. The tests set the address filter and then check which links
 * are enabled, which is chosen first, which report an auto connection and which
 * lockInUseInterfaces locks.
 */
package com.motorola.android.motophoneportal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The interface choice and the filter rules of NetworkManager. Each link is given the loopback
 * interface, so that all three have an address.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * Indexes passed to onAutoConnectionConnect, in call order; the other two callbacks do
     * nothing.
     */
    final List<Integer> mAutoConnects = new ArrayList<Integer>();
    NetworkManager mNetMan;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        mNetMan = new NetworkManager(app, new NetworkManagerIntfc() {
            public void onAutoConnectionConnect(int idx) {
                mAutoConnects.add(idx);
            }

            public void onActiveConnectionDisconnect(int idx) {
            }

            public void onActiveConnectionChange(int idx) {
            }
        }, null);
        for (int i = 0; i < mNetMan.mInterfaces.size(); i++) {
            // The empty subclass keeps each slot's app name, so the filter names still match the
            // same slots.
            NetworkInterface ni = new NetworkInterface(app, mNetMan, mNetMan.mInterfaces.elementAt(i).mAppName) {};
            ni.mInterfaceName = new String[] {"nosuch0", "lo"};
            mNetMan.mInterfaces.set(i, ni);
        }
    }

    String first() {
        // Gives null when getFirstFilteredAddress returns null, as it does after
        // setAddressFilter(null).
        Vector<NetworkInterface> list = mNetMan.getFirstFilteredAddress();
        return list == null ? null : list.elementAt(0).mAppName;
    }

    @Test
    public void filterEnablesExactlyTheNamedLinks() {
        // Names are compared exactly: WI-FI enables Wi-Fi, lower-case usb does not enable USB, and
        // ADB, which is not named, stays off.
        mNetMan.setAddressFilter(new String[] {"WI-FI", "usb"});
        assertFalse(mNetMan.mInterfaces.elementAt(NetworkManager.ADB_IDX).mEnabled);
        assertTrue(mNetMan.mInterfaces.elementAt(NetworkManager.WIFI_IDX).mEnabled);
        assertFalse(mNetMan.mInterfaces.elementAt(NetworkManager.USB_IDX).mEnabled);

        // A null filter leaves no link enabled, so there is no first address and no current app
        // name, and the list of all addresses is empty.
        mNetMan.setAddressFilter(null);
        assertNull(first());
        assertNull(mNetMan.getCurrentAppName());
        assertEquals(0, mNetMan.getAllFilteredAddresses().size());
    }

    @Test
    public void usbIsChosenBeforeWifiAndWifiBeforeAdb() {
        // With all three enabled, USB is preferred, then WI-FI, then ADB, whatever the order of
        // the filter array; all three addresses are listed.
        mNetMan.setAddressFilter(new String[] {"ADB", "WI-FI", "USB"});
        assertEquals("USB", first());
        assertEquals("USB", mNetMan.getCurrentAppName());
        assertEquals(3, mNetMan.getAllFilteredAddresses().size());

        mNetMan.setAddressFilter(new String[] {"ADB", "WI-FI"});
        assertEquals("WI-FI", first());

        mNetMan.setAddressFilter(new String[] {"ADB"});
        assertEquals("ADB", first());
        assertEquals("127.0.0.1", mNetMan.getFirstFilteredAddress().elementAt(0).getIpAddress().getHostAddress());
    }

    @Test
    public void onlyAnEnabledAutoStartLinkReportsItsConnection() {
        mNetMan.setAddressFilter(new String[] {"ADB", "USB"});
        // All three links report a connection, but only USB reaches the callback: WI-FI is not
        // enabled, and ADB, though enabled, does not report one.
        mNetMan.onConnect(NetworkManager.ADB_IDX);
        mNetMan.onConnect(NetworkManager.WIFI_IDX);
        mNetMan.onConnect(NetworkManager.USB_IDX);
        assertEquals(List.of(NetworkManager.USB_IDX), mAutoConnects);

        mNetMan.setAddressFilter(new String[] {"ADB"});
        // Once USB is filtered out, its connection no longer reaches the callback.
        mNetMan.onConnect(NetworkManager.USB_IDX);
        assertEquals(1, mAutoConnects.size());
    }

    @Test
    public void onlyInterfacesOfTheListInUseAreLocked() {
        mNetMan.setAddressFilter(new String[] {"ADB", "USB"});
        // Locks the enabled interfaces whose address appears in the given list, here USB's
        // loopback address.
        mNetMan.lockInUseInterfaces(mNetMan.getFirstFilteredAddress());
        // All three share the loopback address, but a disabled one is never locked.
        assertTrue(mNetMan.mInterfaces.elementAt(NetworkManager.USB_IDX).mLocked);
        assertTrue(mNetMan.mInterfaces.elementAt(NetworkManager.ADB_IDX).mLocked);
        assertFalse(mNetMan.mInterfaces.elementAt(NetworkManager.WIFI_IDX).mLocked);

        // A null list unlocks them again.
        mNetMan.lockInUseInterfaces(null);
        assertFalse(mNetMan.mInterfaces.elementAt(NetworkManager.USB_IDX).mLocked);
    }
}
