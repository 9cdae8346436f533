// Stand-in for the terminal library's session manager (com.crystalnix.termius.libtermius), which
// can't be had here: it keeps the sessions the app opens; no SSH connection runs.
package com.crystalnix.termius.libtermius.wrappers;

import java.util.ArrayList;
import java.util.List;

public final class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private final List<TerminalSession> sessions = new ArrayList<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized TerminalSession openSession() {
        TerminalSession session = new TerminalSession();
        sessions.add(session);
        return session;
    }

    public synchronized void disconnectAllSessions() {
        for (TerminalSession session : sessions) {
            session.disconnect();
        }
        sessions.clear();
    }
}
