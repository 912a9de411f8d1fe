// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.comm;

/** A byte link to a device, handed to BaiFuTong by its caller. */
public interface IComm {

    enum ConnectStatus {
        DISCONNECTED,
        CONNECTED
    }

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /** Reads up to len bytes; fewer when the transfer timeout runs out first. */
    byte[] recv(int len) throws CommException;

    void setTransTimeout(int timeoutMs) throws CommException;

    /** Drops the input not read yet. */
    void reset();

    /** Makes a pending recv return. */
    void cancelRecv();

    ConnectStatus getConnectStatus();
}
