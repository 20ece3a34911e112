/*
 * Writes contacts to an output stream, chosen either by an account string or by a list of contact
 * ids, returning an int.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

interface Exporter {
	
	int exportData(Context context, String accountPair, OutputStream os) throws IOException;
	int exportData(Context context, List<Long> contactIDs, OutputStream os) throws IOException;
}
