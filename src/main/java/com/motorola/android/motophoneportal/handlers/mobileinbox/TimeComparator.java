/*
 * Orders Long values largest first: compare(5, 3) gives -1, while smaller or equal first values
 * give 1.
 */
package com.motorola.android.motophoneportal.handlers.mobileinbox;

import java.io.Serializable;
import java.util.Comparator;

public final class TimeComparator implements Comparator<Long>, Serializable {
    static final long serialVersionUID = 1L;

    @Override
    public int compare(Long arg0, Long arg1) {
        int result = 1;
        if (arg0 > arg1) {
            result = -1;
        }
        return result;
    }
}
