// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.comm;

import com.pax.commonlib.exception.CommonException;

/**
 * A link failure; BaiFuTong maps its codes onto its own (-131073 connect, -131074 send, -131075
 * receive, -131079 cancel).
 */
public class CommException extends CommonException {

    private static final long serialVersionUID = 1L;

    public static final int ERR_SEND = -131074;
    public static final int ERR_RECV = -131075;

    public CommException(int exceptionCode) {
        super(exceptionCode);
    }
}
