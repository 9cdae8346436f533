/*
 * An event that carries one gesture code, fixed at construction and read-only.
 */
package com.server.auditor.ssh.client.utils;

public class FingerprintGestureEvent {

    public final int gesture;

    public FingerprintGestureEvent(int gesture) {
        this.gesture = gesture;
    }
}
