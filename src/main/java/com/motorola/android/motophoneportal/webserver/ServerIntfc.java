package com.motorola.android.motophoneportal.webserver;

/**
 * interface to notify the parent of Server events
 *  
 *
 */
public interface ServerIntfc {

    /**
     * callback to notify parent of Server progress
     * 
     * @param event 
     */
    void notifyServerState(int event);
}
