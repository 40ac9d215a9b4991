/*
 * Static logging facade that sends each message to Android logcat while Constants.isDebug is true,
 * and also to rotating text files through a java.util.logging logger when Constants.isWriteLog is
 * true and the logger was built. The static initializer sets up the file handler in the public
 * Downloads directory. flush() builds one under a folder in the external storage root if none
 * exists yet, then pushes buffered records to disk. close() releases the handler. Every file
 * record has the form "timestamp: X/(pid:tid)tag: message".
 */
package com.solronix.finevu2.util;

import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.solronix.finevu2.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
    /**
     * Default logcat tag, used by the overloads that take no tag and by the startup header record.
     */
    private static final String TAG = "finevu";
    /**
     * FileHandler replaces %g with the generation number, so files are named finevu0.txt through
     * finevu49.txt.
     */
    private static final String LOG_FILE_NAME = "finevu%g.txt";
    private static final String LOG_FILE_FOLDER = "com.solronix.finevudev";
    private static final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
    /**
     * One Date instance shared by both formatters and reset to the current time for each record
     * instead of being allocated again.
     */
    private static final Date date = new Date();
    private static java.util.logging.Logger logger;
    private static FileHandler fileHandler;
    /**
     * 1024 * 512 = 524288 bytes per file; with 50 files the rotation keeps at most about 25 MB.
     */
    private static final int LOG_FILE_SIZE_LIMIT = 1024 * 512;
    private static final int LOG_FILE_MAX_COUNT = 50;

    static {
        if (Constants.isWriteLog) {
            String log_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File path = new File(log_dir);

            try {
                path.mkdirs();
                // The final true makes the handler append to an existing file rather than truncate
                // it when the process starts again.
                fileHandler = new FileHandler(path + File.separator + LOG_FILE_NAME, LOG_FILE_SIZE_LIMIT, LOG_FILE_MAX_COUNT, true);
                fileHandler.setFormatter(new Formatter() {
                    @Override
                    public String format(final LogRecord r) {
                        date.setTime(System.currentTimeMillis());
                        return new StringBuilder(80)
                                .append(formatter.format(date))
                                .append(r.getMessage())
                                .toString();
                    }
                });

                // getLogger returns the same named instance on every call, so flush() adds its
                // handler to this same logger.
                logger = java.util.logging.Logger.getLogger(Logger.class.getName());
                logger.addHandler(fileHandler);
                logger.setLevel(Level.ALL);
                // Without this, records would also go to the root logger's handlers in addition to
                // the file.
                logger.setUseParentHandlers(false);
                // The first record in each session notes the device model, SDK level and release,
                // e.g. "I/( 1234: 1240)finevu: Model=...".
                logger.log(Level.INFO, String.format("I/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), TAG, "Model=" + Build.MODEL + ", SDK_INT=" + Build.VERSION.SDK_INT + ", Release=" + Build.VERSION.RELEASE));

                Log.d(TAG, "logger init success");
            } catch (Exception e) {
                Log.d(TAG, "logger init failure");
                // When setup fails, the stack trace goes to its own file named with pid and tid,
                // e.g. init_failure_log_file_1234_1240. logger then stays null, so later calls
                // reach logcat only.
                File localFile = new File(path + File.separator + "init_failure_log_file_"
                        + Process.myPid() + "_" + Process.myTid());
                try {
                    PrintStream f = new PrintStream(localFile);
                    e.printStackTrace(f);
                    f.close();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
    }

    /**
     * Throwing here stops instantiation even through reflection; all members are static.
     */
    private Logger() {
        throw new AssertionError();
    }

    /**
     * Turns logging on or off from the saved debug mode. Debug mode counts as on until it is
     * switched off in the debug settings.
     */
    public static void checkDebug(PrefManager prefManager) {
        // A missing preference counts as true, so logging stays on until the key is saved as
        // false.
        Constants.isDebug = prefManager.getBoolean("PREF_KEY_IS_DEBUG_MODE", true);
    }

    public static void d(String msg) {
        if (Constants.isDebug) {
            Log.d(TAG, msg);
            // logger is null when isWriteLog was false at class load or setup failed, so only
            // logcat gets the message.
            if (logger != null && Constants.isWriteLog) {
                // %5d pads ids to five characters, so pid 812 is written as "  812".
                logger.log(Level.INFO, String.format("D/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), TAG, msg));
            }
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.isDebug) {
            Log.d(tag, msg);
            if (logger != null && Constants.isWriteLog) {
                logger.log(Level.INFO, String.format("D/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, msg));
            }
        }
    }

    public static void i(String msg) {
        if (Constants.isDebug) {
            Log.i(TAG, msg);
            if (logger != null && Constants.isWriteLog) {
                logger.log(Level.INFO, String.format("I/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), TAG, msg));
            }
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.isDebug) {
            Log.i(tag, msg);
            if (logger != null && Constants.isWriteLog) {
                logger.log(Level.INFO, String.format("I/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, msg));
            }
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.isDebug) {
            Log.e(tag, msg);
            if (logger != null && Constants.isWriteLog) {
                // Error records use Level.SEVERE so they can be told apart from INFO and WARNING
                // in the file.
                logger.log(Level.SEVERE, String.format(Locale.getDefault(), "E/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, msg));
            }
        }
    }

    public static void e(String tag, Exception e) {
        if (Constants.isDebug) {
            Log.e(tag, e.getMessage(), e);
            if (logger != null && Constants.isWriteLog) {
                // The file text is the message, then one "\n\tat frame" line per stack element; a
                // null message yields "null" on the first line.
                String buffer = e.getMessage() + "\n";
                for (StackTraceElement element : e.getStackTrace()) {
                    if (buffer.length() == 0) {
                        buffer += "at " + element.toString();
                    }
                    else {
                        buffer += "\n\tat " + element.toString();
                    }
                }
                logger.log(Level.SEVERE, String.format(Locale.getDefault(), "E/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, buffer));
            }
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if (Constants.isDebug) {
            Log.e(tag, msg, e);
            if (logger != null && Constants.isWriteLog) {
                // printStackTrace into an in-memory writer captures the whole trace, including
                // causes, as a string for the file record.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                PrintWriter writer = new PrintWriter(stream);
                e.printStackTrace(writer);
                // Without this flush, the PrintWriter could still hold text when the stream is
                // read.
                writer.flush();
                String exception = stream.toString();
                logger.log(Level.SEVERE, String.format(Locale.getDefault(), "E/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, msg + " " + e.getMessage() + "\n" + exception));
            }
        }
    }

    public static void w(String tag, String msg) {
        if (Constants.isDebug) {
            Log.w(tag, msg);
            if (logger != null && Constants.isWriteLog) {
                logger.log(Level.WARNING, String.format("W/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), tag, msg));
            }
        }
    }

    public static void flush() {
        try {
            // A new handler is built only when none exists. It targets LOG_FILE_FOLDER under the
            // external storage root, not Downloads, and uses the same rotation settings.
            if (fileHandler == null && Constants.isWriteLog) {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + LOG_FILE_FOLDER);

                try {
                    path.mkdirs();
                    fileHandler = new FileHandler(path + File.separator + LOG_FILE_NAME, LOG_FILE_SIZE_LIMIT, LOG_FILE_MAX_COUNT, true);
                    fileHandler.setFormatter(new Formatter() {
                        @Override
                        public String format(final LogRecord r) {
                            date.setTime(System.currentTimeMillis());
                            return new StringBuilder(80)
                                    .append(formatter.format(date))
                                    .append(r.getMessage())
                                    .toString();
                        }
                    });

                    logger = java.util.logging.Logger.getLogger(Logger.class.getName());
                    logger.addHandler(fileHandler);
                    logger.setLevel(Level.ALL);
                    logger.setUseParentHandlers(false);
                    logger.log(Level.INFO, String.format("I/(%5d:%5d)%s: %s\n", Binder.getCallingPid(), Process.myTid(), TAG, "Model=" + Build.MODEL + ", SDK_INT=" + Build.VERSION.SDK_INT + ", Release=" + Build.VERSION.RELEASE));

                    Log.d(TAG, "logger init success");
                } catch (Exception e) {
                    Log.d(TAG, "logger init failure");
                    File localFile = new File(path + File.separator + "init_failure_log_file_"
                            + Process.myPid() + "_" + Process.myTid());
                    try {
                        PrintStream f = new PrintStream(localFile);
                        e.printStackTrace(f);
                        f.close();
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }

            // Forces records held by the handler onto disk, e.g. before the app goes to the
            // background.
            if (fileHandler != null) {
                fileHandler.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fileHandler stays non-null after closing, so a later flush() does not build a replacement
     * handler.
     */
    public static void close() {
        try {
            if (fileHandler != null) {
                fileHandler.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
