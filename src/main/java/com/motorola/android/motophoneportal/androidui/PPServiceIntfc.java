/*
 * Listener for the address, friendly-name and server-state events and the connect and disconnect
 * notices that PPServiceConnection delivers on its handler's thread.
 */
package com.motorola.android.motophoneportal.androidui;

public interface PPServiceIntfc {
    public void onNewAddress(UIEvents.InterfaceAddressEvtPkg event);
    public void onNewFriendlyName(String friendlyName);
    public void onServerStateChange(int newState);
    public void onServiceConnected();
    public void onServiceDisconnected();
}
