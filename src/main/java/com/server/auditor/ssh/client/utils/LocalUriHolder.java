package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Special holder class for getting one and the same URI of Local terminal.
 */
public final class LocalUriHolder {
    private static URI localUri;

    static {
        try{
            localUri = new URI("local://user@local");
        } catch(URISyntaxException e){
            e.printStackTrace();
         }
    }

    public static URI getLocalUri() {
        return localUri;
    }
}
