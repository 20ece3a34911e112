package com.motorola.android.motophoneportal.webserver.security;

import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;

/**
 * SecurityAuthIntfc Interface
 */
public interface SecurityAuthIntfc
{      
    /**
     * Sets the login/password for the type of authentication
     * @param name Login username
     * @param passwd Login password
     */
    void setLogin(String name, String passwd);
    
    /**
     * Process an HTTP request.
     * @param req Request we are processing
     * @return 0 for success and else for failure
     * @throws IOException If any errors occur
     */
    int processRequest(Transaction req) throws IOException;
}
