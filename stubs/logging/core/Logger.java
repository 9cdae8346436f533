// Stand-in for the logging library's Logger (not served by any registry here): log(format, args)
// hands the formatted message on to the app's log (Timber).
package logging.core;

import timber.log.Timber;

public final class Logger {

    private Logger() {
    }

    public static void log(String format, Object... args) {
        Timber.d(format, args);
    }
}
