package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SyncConstants {

    public static final class LastSyncTime {
        /**
         * The form "last_sync_datetime" is stored in, in local time.
         */
        public static final SimpleDateFormat sLastSyncFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
