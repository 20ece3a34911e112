/*
 * Wraps a character stream and adds a line break after every ';', so several statements on one
 * line read back one per line.
 */
package com.motorola.android.motophoneportal.handlers.mmlinstall;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class UnminifyFilterReader extends FilterReader {
    
    private static final String TAG = "UnminifyFilterReader";    
    
    Reader reader;

    protected UnminifyFilterReader(Reader in) {
        super(in);
        reader = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int ch = 1;
        int pos = 0 + off;
        
        // Leaves two slots free so that a ';' and its added break both fit; -1 is returned only
        // when the stream ended before anything was stored.
        while ((pos + 2 <  len + off) && (ch > 0)) {
        	ch = reader.read();
		
        	if (ch > 0) {	   
                        
        		cbuf[pos++] = (char) ch;

        		 //unminify
        		 if((char) ch == ';')
        		 { 
        		     cbuf[pos++] = '\n';
        		 }
        	}
        }
        
        return ((ch == -1) && (pos == off))?-1:(pos  - off);
    }    
}
