/*
 * Listener that the manager calls with an interface index such as NetworkManager.USB_IDX.
 */
package com.motorola.android.motophoneportal.net;

public interface NetworkManagerIntfc {
    public void onActiveConnectionDisconnect(int intfcIdx);
    public void onActiveConnectionChange(int intfcIdx);
    public void onAutoConnectionConnect(int intfcIdx);
}
