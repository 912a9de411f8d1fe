/*
 * Defines negative integer error codes for this protocol and an exception that carries one of them
 * up to the common exception base.
 */
package com.pax.mpos.proto.baifutong.api;

import com.pax.commonlib.exception.CommonException;

public class BaiFuTongException extends CommonException {


    private static final long serialVersionUID = 1046731546738105203L;

    public static final int ERR_GENERAL = -1;
    public static final int ERR_ARG = -2;
    public static final int ERR_PROTO_CONN = -100;
    /**
     * Protocol codes count down from -100: send is -101, receive -102, and so on to cancel at
     * -110, so they never clash with the general and argument codes.
     */
    public static final int ERR_PROTO_SEND = ERR_PROTO_CONN - 1;
    public static final int ERR_PROTO_RECV = ERR_PROTO_CONN - 2;
    public static final int ERR_PROTO_PACKAGE_TOO_LONG = ERR_PROTO_CONN - 3;
    public static final int ERR_PROTO_NO_ENOUGH_DATA = ERR_PROTO_CONN - 4;
    public static final int ERR_PROTO_CHECKSUM = ERR_PROTO_CONN - 5;
    public static final int ERR_PROTO_DATA_FORMAT = ERR_PROTO_CONN - 6;
    public static final int ERR_PROTO_NAKED = ERR_PROTO_CONN - 7;
    public static final int ERR_PROTO_SYNC = ERR_PROTO_CONN - 8;
    public static final int ERR_PROTO_NOT_CONFIRM = ERR_PROTO_CONN - 9;
    public static final int ERR_PROTO_CANCEL = ERR_PROTO_CONN - 10;

    /**
     * The code goes unchanged to the superclass; this constructor sets no message or cause.
     */
    public BaiFuTongException(int exceptionCode) {
        super(exceptionCode);
    }

}
