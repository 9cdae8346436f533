// Stand-in for a terminal library session (com.crystalnix.termius.libtermius), which can't be had
// here: it keeps what it is sent while connected; nothing goes to a server.
package com.crystalnix.termius.libtermius.wrappers;

public class TerminalSession {

    private final StringBuilder received = new StringBuilder();
    private boolean connected = true;

    public synchronized void write(String data) {
        if (connected) {
            received.append(data);
        }
    }

    public synchronized String getReceived() {
        return received.toString();
    }

    synchronized void disconnect() {
        connected = false;
    }
}
