/*
 * Stand-in for the native trace engine (libnrtc_engine): the native methods of Trace, run as a
 * Robolectric shadow. It writes each line to the trace file that setTraceFile names, or to the
 * Android log until one is set.
 */
package nrtc.stubs;

import android.util.Log;

import com.netease.nrtc.base.Trace;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(Trace.class)
public class ShadowTrace {
    private static PrintWriter file;
    /** Lines below this Android log priority are dropped. */
    private static int filter = Log.VERBOSE;

    @Implementation
    protected static synchronized void create() {
    }

    @Implementation
    protected static synchronized void dispose() {
        if (file != null) {
            file.close();
            file = null;
        }
    }

    @Implementation
    public static synchronized void setTraceFile(String path, boolean append) {
        dispose();
        try {
            file = new PrintWriter(new FileWriter(path, append), true);
        } catch (IOException e) {
            Log.e("Trace", "cannot open trace file " + path, e);
        }
    }

    @Implementation
    public static synchronized void setTraceFilter(int level) {
        filter = level;
    }

    @Implementation
    protected static void info(String tag, long time, String msg) {
        write(Log.INFO, tag, time, msg);
    }

    @Implementation
    protected static void error(String tag, long time, String msg) {
        write(Log.ERROR, tag, time, msg);
    }

    @Implementation
    protected static void debug(String tag, long time, String msg) {
        write(Log.DEBUG, tag, time, msg);
    }

    @Implementation
    protected static void warn(String tag, long time, String msg) {
        write(Log.WARN, tag, time, msg);
    }

    private static synchronized void write(int priority, String tag, long id, String msg) {
        if (priority < filter) {
            return;
        }
        if (file == null) {
            Log.println(priority, tag, msg);
            return;
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        file.println(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag
                + (id == -1 ? "" : " [" + id + "]") + ": " + msg);
    }
}
