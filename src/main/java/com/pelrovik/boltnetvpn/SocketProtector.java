/*
 * Single-method contract that is handed a socket and reports success as a boolean.
 */
package com.pelrovik.boltnetvpn;

import java.net.Socket;

public interface SocketProtector {
    boolean protect(Socket socket);
}
