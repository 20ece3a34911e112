/*
 * Integer codes for UI event kinds: address and friendly-name updates, server state, service
 * connection and finish, plus an interface address record.
 */
package com.motorola.android.motophoneportal.androidui;

public class UIEvents {
    static final int NEW_INTERFACE_ADDRESS_EVENT = 0x1;
    static final int NEW_RESOLVED_FRIENDLY_NAME_EVENT = 0x2;
    static final int SERVER_STATE_CHANGE = 0x3;
    static final int SERVICE_CONNECTED = 0x4;
    static final int SERVICE_DISCONNECTED = 0x5;
    static final int FINISH_ACTIVITY = 0x6;

    public class InterfaceAddressEvtPkg {
        String interfaceName;
        String ip_addr;
        boolean ssl;
    }

}
