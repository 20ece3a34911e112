package com.motorola.android.motophoneportal.webserver.flash;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.ServerProperties;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answers a Flash socket policy request with the cross-domain policy for the serving port. The
 * policy is not HTTP: it goes out null-terminated, with no status line, and the connection ends.
 */
public class FlashResponseHandler extends IResponseHandler
{
    @Override
    public void init()
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public boolean canHandleRequest(Transaction request)
    {
        return request.flashRequestPolicy();
    }

    @Override
    public void processResponse(Transaction request) throws IOException
    {
        Transaction response = request.getResponse();
        DataOutputStream dos = response.getDataOutputStream();

        response.setResponseSent(true);
        response.setKeepAlive(false);

        dos.writeBytes("<?xml version=\"1.0\"?>\r\n"
                + "<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">\r\n"
                + "<cross-domain-policy>\r\n"
                + "<site-control permitted-cross-domain-policies=\"master-only\"/>\r\n"
                + "<allow-access-from domain=\"*\" to-ports=\""
                + ServerProperties.getPropertyAsInt(R.string.ROOT_SERVING_PORT) + "\"/>\r\n"
                + "</cross-domain-policy>\r\n");
        dos.writeByte(0);
        dos.flush();
    }
}
