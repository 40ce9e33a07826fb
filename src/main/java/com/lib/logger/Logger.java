/*
 * Static logging facade that mirrors Android logcat calls and can also append the same entries to
 * a per-day log file. Each level method (v, d, i, w, e) writes to logcat only when debug mode is
 * on. When file logging is on and the caller passes writeLOG, it either posts a file write,
 * stamped with the call time, to the single ThreadQueue worker, or without a worker writes
 * synchronously through logInFile. logInFile writes through java.io files, with Storage Access
 * Framework lookups as a fallback above Android Q, while writeLogToFile writes only through the
 * DocumentFile tree given to setLogFolder; both write a device-info header into each new daily
 * file and, for one package, start hourly-throttled deletion of old logs. setContext must run
 * before any file write, because permission checks, preferences and header data all read the
 * shared static context.
 */
package com.lib.logger;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Holds only static state, and the private constructor prevents instances. All configuration lives
 * in static fields shared by every caller, so a setter called while the worker is writing takes
 * effect on the next write.
 */
public final class Logger {
    /**
     * Used for preferences, permission checks, display metrics and the content resolver; until
     * setContext runs, check_write_permission fails on it and every file write returns 0.
     */
    private static Context context;
    /**
     * Tag for the class's own diagnostics. These are always sent with writeLOG false, so they
     * reach logcat only in debug mode and never loop back into file writing.
     */
    private static final String Tag = "Logger";
    /**
     * When true, each level method returns logcat's result instead of the file result.
     */
    private static boolean DEBUG_MODE = false;
    /**
     * Master switch for file output: level methods skip file work unless both this and their
     * writeLOG argument are true, and both deleteOldLogs threads do nothing while it is false.
     */
    private static boolean FILE_LOG = false;
    /**
     * Base of the log file name; an empty value is replaced with "default" on the first write,
     * giving names of the form <yyyyMMdd>_default.log.
     */
    private static String file_name = "";
    /**
     * Folder for java.io writes, where empty means the external storage root.
     * check_write_permission also tests whether this path lies inside the app-specific external
     * files directory.
     */
    private static String file_path = "";
    /**
     * Newline-separated text that becomes one header line per segment, written only for one
     * specific package.
     */
    private static String travelParams = "";
    private static String app_version = "";
    /**
     * Default shared preferences stored by setContext; they hold the delete_old_log_time timestamp
     * that throttles cleanup.
     */
    private static SharedPreferences preferences;
    /**
     * logFolderFile caches the DocumentFile resolved from logFolder, so the tree walk runs only
     * while it is null. file holds the last log document found or created by writeLogToFile.
     */
    private static DocumentFile logFolderFile, file;
    /**
     * While false, check_write_permission checks write access on the stored tree URI on every
     * call; setLogFolder resets it.
     */
    private static boolean isWritePermissionGranted = false;

    private Logger() {}

    /**
     * Affects logcat output only, not file output.
     */
    public static void setDebugLogging(boolean is_debug_logging) {
        DEBUG_MODE = is_debug_logging;
    }

    /**
     * Single worker thread that runs queued file writes one at a time. It stays null until file
     * logging is first enabled, and until then level methods write synchronously on the caller's
     * thread.
     */
    private static ThreadQueue logQueue;

    /**
     * Enabling always builds a new worker, and disabling drops queued writes and stops the current
     * worker.
     */
    public static void setFileLogging(boolean is_file_logging) {
        FILE_LOG = is_file_logging;
        if(FILE_LOG) {
            // The old worker is told to quit through its own queue, so writes already posted to it
            // run before its looper stops; the new worker takes every later write.
            if(logQueue != null)
                logQueue.postRunnable(logQueue::recycleQueue);
            logQueue = new ThreadQueue("Logger");
        } else {
            // Pending writes are removed before the looper quits, so entries queued but not yet
            // written never reach the file.
            if(logQueue != null) {
                logQueue.cleanupQueue();
                logQueue.recycleQueue();
            }
        }
    }

    /**
     * Not validated here; an empty name becomes "default" when the next file write runs.
     */
    public static void setFileName(String name) {
        file_name = name;
    }

    /**
     * Changing the path also changes the result of check_write_permission, which compares it with
     * the app-specific directory.
     */
    public static void setFilePath(String path) {
        file_path = path;
    }

    public static String getFilePath() {
        return file_path;
    }

    public static void setTravelParams(String travel_params) {
        travelParams = travel_params;
    }

    public static void setAppVersion(String version) {
        app_version = version;
    }

    /**
     * Must be called before file logging. The default preferences are fetched once here and reused
     * for the cleanup timestamp.
     */
    public static void setContext(Context ctx) {
        context = ctx;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Wall-clock milliseconds, captured on the calling thread so that queued entries carry the
     * moment they were logged rather than the moment the worker writes them.
     */
    private static long getCurrentDate() {
        return System.currentTimeMillis();
    }

    /**
     * Returns 1 when the entry was queued, even though the write has not happened yet, or when it
     * was written synchronously. It returns 0 when file output was off or the write failed. With
     * DEBUG_MODE on, logcat's return value replaces either result.
     */
    public static int v(String tag, String message, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            if(logQueue != null) {
                // The timestamp is fixed here, but the file's day is computed when the worker
                // runs. An entry logged just before midnight and written just after it therefore
                // lands in the next day's file with the earlier timestamp.
                final long date = getCurrentDate();
                Runnable logRunnable = () -> logInFile(Log.VERBOSE, tag, message, date);
                logQueue.postRunnable(logRunnable);
                result = 1;
            } else {
                // Without a worker the caller blocks for the file I/O, and the entry carries the
                // time of writing.
                result = logInFile(Log.VERBOSE, tag, message);
            }
        }
        if(DEBUG_MODE)
            return Log.v(tag, message);
        else
            return result;
    }

    /**
     * Same flow as the plain overload, except that the stack trace is appended after a CRLF when
     * it is not empty.
     */
    public static int v(String tag, String message, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            // getStackTraceString returns an empty string for a null throwable, and in that case
            // only the message is written.
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.VERBOSE, tag, message + "\r\n" + stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.VERBOSE, tag, message + "\r\n" + stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.VERBOSE, tag, message, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.VERBOSE, tag, message);
            }
        }
        if (DEBUG_MODE)
            return Log.v(tag, message, message_error);
        else
            return result;
    }

    /**
     * Debug-level variant; it differs from v only in the priority number written to the file and
     * in the logcat call.
     */
    public static int d(String tag, String message, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            if(logQueue != null) {
                final long date = getCurrentDate();
                Runnable logRunnable = () -> logInFile(Log.DEBUG, tag, message, date);
                logQueue.postRunnable(logRunnable);
                result = 1;
            } else
                result = logInFile(Log.DEBUG, tag, message);
        }
        if(DEBUG_MODE)
            return Log.d(tag, message);
        else
            return result;
    }

    /**
     * Debug-level variant of the throwable overload; a non-empty stack trace follows the message
     * after a CRLF.
     */
    public static int d(String tag, String message, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.DEBUG, tag, message + "\r\n" + stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.DEBUG, tag, message + "\r\n" + stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.DEBUG, tag, message, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.DEBUG, tag, message);
            }
        }
        if(DEBUG_MODE)
            return Log.d(tag, message, message_error);
        else
            return result;
    }

    /**
     * Info-level variant with the same queue-or-write logic and the same return rules.
     */
    public static int i(String tag, String message, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            if(logQueue != null) {
                final long date = getCurrentDate();
                Runnable logRunnable = () -> logInFile(Log.INFO, tag, message, date);
                logQueue.postRunnable(logRunnable);
                result = 1;
            } else
                result = logInFile(Log.INFO, tag, message);
        }
        if(DEBUG_MODE)
            return Log.i(tag, message);
        else
            return result;
    }

    /**
     * Info-level variant of the throwable overload.
     */
    public static int i(String tag, String message, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.INFO, tag, message + "\r\n" + stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.INFO, tag, message + "\r\n" + stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.INFO, tag, message, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.INFO, tag, message);
            }
        }
        if(DEBUG_MODE)
            return Log.i(tag, message, message_error);
        else
            return result;
    }

    /**
     * Warning-level variant with the same queue-or-write logic.
     */
    public static int w(String tag, String message, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            if(logQueue != null) {
                final long date = getCurrentDate();
                Runnable logRunnable = () -> logInFile(Log.WARN, tag, message, date);
                logQueue.postRunnable(logRunnable);
                result = 1;
            } else
                result = logInFile(Log.WARN, tag, message);
        }
        if(DEBUG_MODE)
            return Log.w(tag, message);
        else
            return result;
    }

    /**
     * Warning-level variant of the throwable overload.
     */
    public static int w(String tag, String message, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.WARN, tag, message + "\r\n" + stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.WARN, tag, message + "\r\n" + stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.WARN, tag, message, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.WARN, tag, message);
            }
        }
        if(DEBUG_MODE)
            return Log.w(tag, message, message_error);
        else
            return result;
    }

    /**
     * Throwable-only warning: the file line holds just the stack trace, or an empty message when
     * there is none.
     */
    public static int w(String tag, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.WARN, tag, stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.WARN, tag, stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.WARN, tag, "", date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.WARN, tag, "");
            }
        }
        // Logcat receives the throwable with no message text.
        if(DEBUG_MODE)
            return Log.w(tag, message_error);
        else
            return result;
    }

    /**
     * Error-level variant; the file line carries priority 6, the value of Log.ERROR.
     */
    public static int e(String tag, String message, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            if(logQueue != null) {
                final long date = getCurrentDate();
                Runnable logRunnable = () -> logInFile(Log.ERROR, tag, message, date);
                logQueue.postRunnable(logRunnable);
                result = 1;
            } else
                result = logInFile(Log.ERROR, tag, message);
        }
        if(DEBUG_MODE)
            return Log.e(tag, message);
        else
            return result;
    }

    /**
     * Error-level variant of the throwable overload.
     */
    public static int e(String tag, String message, Throwable message_error, boolean writeLOG) {
        int result = 0;
        if(FILE_LOG && writeLOG) {
            String stackTrace = Log.getStackTraceString(message_error);
            if(stackTrace != null && !stackTrace.equals("")) {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.ERROR, tag, message + "\r\n" + stackTrace, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.ERROR, tag, message + "\r\n" + stackTrace);
            } else {
                if(logQueue != null) {
                    final long date = getCurrentDate();
                    Runnable logRunnable = () -> logInFile(Log.ERROR, tag, message, date);
                    logQueue.postRunnable(logRunnable);
                    result = 1;
                } else
                    result = logInFile(Log.ERROR, tag, message);
            }
        }
        if(DEBUG_MODE)
            return Log.e(tag, message, message_error);
        else
            return result;
    }

    /**
     * Synchronous write stamped with the current time; the level methods use it when no worker
     * exists.
     */
    public static int logInFile(int logPriority, String tag, String message) {
        return logInFile(logPriority, tag, message, null);
    }
    /**
     * Appends one line of the form "<priority>\t<dd.MM.yy HH:mm:ss> (<tag>)\t<message>" to
     * <folder>/<yyyyMMdd>_<name>.log. For example, an error with tag Net and message timeout
     * produces "6\t<timestamp> (Net)\ttimeout". Returns 1 only when the append happened, and 0
     * when the permission check fails, the file is not writable, or an exception occurs.
     */
    public static int logInFile(int logPriority, String tag, String message, Long date) {
        long startAt = System.currentTimeMillis();
        int result = 0;
        try {
            // Logcat-only diagnostic naming the writing thread, which shows whether queued writes
            // run on the worker or on the main thread.
            d(Tag, "Start record. Thread name is " +  Thread.currentThread().getName() + ". Main thread is " + Looper.getMainLooper().getThread().getName(), false);
            File logFile;
            String PATH;
            String folderPath;
            // Without write permission nothing is written and the method returns 0.
            if(check_write_permission()) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                String sDay;
                // Four-digit year followed by month and day padded to two digits. Calendar months
                // are zero-based, so the month index 2 becomes "03".
                sDay = String.format("%02d%02d%02d", year, month + 1, day);

                if (file_name.equals("") || file_name == null)
                    file_name = "default";

                // Without a configured path the file goes in the external storage root, which is
                // also the folder handed to deleteOldLogs below.
                if (file_path.equals("") || file_path == null) {
                    PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sDay + "_" + file_name + ".log";
                    folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    // A missing folder is created here. Above Android Q, a failed mkdirs falls
                    // back to recreateUriFolder. Either way the path is still used below, so a
                    // folder that could not be created makes createNewFile throw an IOException,
                    // which the catch at the end handles.
                    File file = new File(file_path);
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                if (!recreateUriFolder(file))
                                    v(Tag, "Log folder recreate failure.", false);
                            } else
                                v(Tag, "Log folder create failure.", false);
                        } else
                            v(Tag, "Log folder create successfully.", false);
                        PATH = file_path + "/" + sDay + "_" + file_name + ".log";
                        folderPath = file_path;
                    } else {
                        PATH = file_path + "/" + sDay + "_" + file_name + ".log";
                        folderPath = file_path;
                    }
                }
                logFile = new File(PATH);
                try {
                    // Runs only above Android Q, when the file is missing or not writable, a tree
                    // URI has been set and no folder has been resolved yet; the lookup result
                    // stays cached in logFolderFile for later calls.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && (!logFile.exists() || !logFile.canWrite()) && logFolder != null && logFolderFile == null) {
                        logFolderFile = DocumentFile.fromTreeUri(context, logFolder);
                        d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);
                        // Walk down from the tree root to the folder encoded in the URI.
                        String resourcePath = logFolder.toString().replace(logFolderFile.getUri().toString(), "");
                        // The text of logFolder after the root document URI is split on %2F, the
                        // encoded slash. Each non-empty segment is looked up as a child, and a
                        // missing segment leaves logFolderFile null and ends the walk.
                        if (!resourcePath.isEmpty()) {
                            String[] splitPath = resourcePath.split("%2F");
                            if (splitPath != null)
                                for (String path : splitPath) {
                                    if (!path.isEmpty()) {
                                        logFolderFile = logFolderFile.findFile(path);
                                        if (logFolderFile == null)
                                            break;
                                    }
                                }
                        }
                        d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);

                        if (logFolderFile != null) {
                            // If a document with the day's file name already exists in that
                            // folder, it is deleted so that createNewFile below can make a fresh
                            // file; any entries it held are gone.
                            DocumentFile logFile2 = logFolderFile.findFile(logFile.getName());
                            if (logFile2 != null && logFile2.exists()) {
                                v(Tag, "Log file access denied. Delete old file and recreate.", false);
                                logFile2.delete();
                                logFile = new File(PATH);
                            }
                        }
                    }

                    // The header is written only when this call created the file. Every header
                    // line is tagged "(info)" and carries the current entry's priority and
                    // timestamp.
                    if (!logFile.exists()) {
                        if (logFile.createNewFile()) {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                            String dateString;
                            if(date != null) {
                                date.longValue();
                                dateString = formatter.format(date);
                            } else {
                                Date dateTime = new Date();
                                dateString = formatter.format(dateTime);
                            }
                            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "Android version: " + Build.VERSION.RELEASE + "\n");
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "API version: " + Build.VERSION.SDK_INT + "\n");
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "APP version: " + app_version + "\n");
                            // Display metrics and orientation are read from the context when the
                            // file is created; any orientation other than portrait is recorded as
                            // Landscape.
                            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                            int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
                            int screenOrientation = context.getResources().getConfiguration().orientation;
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "Screen resolution (WxH): " + screenWidth + "x" + screenHeight + "\n");
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "Screen density dots per inch (DPI): " + screenDensity + "\n");
                            buf.append(logPriority + "\t" + dateString + " (info)\t" + "Screen orientation: " + (screenOrientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape") + "\n");
                            // The value of the pref_imei preference is added only when the package
                            // name contains a specific string.
                            if (context.getPackageName().contains("com.app.realtimetracker"))
                                buf.append(logPriority + "\t" + dateString + " (info)\t" + "IMEI of device: " + PreferenceManager.getDefaultSharedPreferences(context).getString("pref_imei", "") + "\n");

                            try {
                                PackageInfo pi;
                                // Login and travel-parameter lines are added only for one exact
                                // package name. If the lookup fails, only the stack trace is
                                // printed and the rest of the header is still written.
                                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                if (pi.packageName.equals("com.app.LiveGPSTracker")) {
                                    buf.append(logPriority + "\t" + dateString + " (info)\t" + "Login: " + PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "") + "\n");
                                    // An empty travelParams still splits into one empty segment,
                                    // so it adds one header line with no text after the tag.
                                    String[] params = travelParams.split("\n");
                                    for (String param : params)
                                        buf.append(logPriority + "\t" + dateString + " (info)\t" + param + "\n");
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            buf.close();
                            // Cleanup runs at most once an hour, and here only when a new daily
                            // file has just been created. At least 3600 * 1000 = 3,600,000 ms must
                            // have passed since delete_old_log_time, and Math.abs means a clock
                            // moved back by an hour or more also triggers it. The timestamp is
                            // saved before deleteOldLogs starts its thread.
                            if (context.getPackageName().contains("com.app.realtimetracker")) {
                                long lastDeleteTime = preferences.getLong("delete_old_log_time", 0);
                                if (Math.abs(System.currentTimeMillis() - lastDeleteTime) >= 3600 * 1000) {
                                    v(Tag, "Get and delete old files.", false);
                                    preferences.edit().putLong("delete_old_log_time", System.currentTimeMillis()).apply();
                                    // Passing false keeps the deletion results out of the log
                                    // file, so they reach logcat only in debug mode.
                                    deleteOldLogs(folderPath, false);
                                } else
                                    v(Tag, "No need to retrieve and delete old files. Check was not later than an hour ago.", false);
                            }
                        }
                    }
                    // The entry is appended whether or not a header was just written; a file that
                    // exists but cannot be written leaves the result at 0.
                    if (logFile.exists() && logFile.canWrite()) {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                        String dateString;
                        if(date != null) {
                            date.longValue();
                            dateString = formatter.format(date);
                        } else {
                            Date dateTime = new Date();
                            dateString = formatter.format(dateTime);
                        }
                        // Opens a FileWriter in append mode for each entry and closes it right
                        // after, so no handle stays open between calls.
                        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                        // in this line string appended to file logFile, we could append as much as lines, we want.
                        buf.append(logPriority + "\t" + dateString + " (" + tag + ")\t" + message + "\n");
                        buf.close();
                        result = 1;
                    }
                } catch (IOException e) {
                    // I/O failures go to logcat only, because writeLOG is false, and leave the
                    // result at 0.
                    e(Tag, "", e, false);
                }
            }
        } catch (Exception e) {
            // Any other exception prints its trace and returns 0 without the closing diagnostic.
            e.printStackTrace();
            return 0;
        }
        try {
            // Elapsed time of the write in milliseconds, sent to logcat only.
            d(Tag, "Stop record. Time = " + (System.currentTimeMillis() - startAt), false);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns true only when all of these hold: the device is above Android Q, a tree URI is set,
     * no folder is cached, the folder is found through the tree, deleted, and then recreated with
     * mkdir. mkdir creates only the last path element, so its parent must already exist. Once
     * logFolderFile is set, later calls skip the lookup and return false.
     */
    private static boolean recreateUriFolder(File file) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (logFolder != null) {
                if (logFolderFile == null) {
                    logFolderFile = DocumentFile.fromTreeUri(context, logFolder);
                    d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);
                    String resourcePath = logFolder.toString().replace(logFolderFile.getUri().toString(), "");
                    if (!resourcePath.isEmpty()) {
                        String[] splitPath = resourcePath.split("%2F");
                        if (splitPath != null)
                            for (String path : splitPath) {
                                if (!path.isEmpty()) {
                                    logFolderFile = logFolderFile.findFile(path);
                                    if (logFolderFile == null)
                                        break;
                                }
                            }
                    }
                    d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);
                    if (logFolderFile != null) {
                        v(Tag, "Log folder access denied. Remove folder, and create new.", false);
                        if (logFolderFile.delete()) {
                            v(Tag, "Log folder delete successfully.", false);
                            if (file.mkdir()) {
                                v(Tag, "New log folder create successfully.", false);
                                return true;
                            } else
                                v(Tag, "New log folder create failure.", false);
                        } else
                            v(Tag, "Log folder delete failure.", false);
                    } else
                        v(Tag, "Log folder create failure.", false);
                }
            } else
                v(Tag, "Log folder create failure. Log uri path is empty. Grant access to app folder.", false);
        }
        return false;
    }

    /**
     * Tree URI of the log folder, used by writeLogToFile and by the fallbacks above Android Q in
     * logInFile and recreateUriFolder.
     */
    private static Uri logFolder;

    public static Uri getLogFolder() {
        return logFolder;
    }

    /**
     * Stores the URI and forces the next permission check to test the tree again.
     */
    public static void setLogFolder(Uri uriPath) {
        logFolder = uriPath;
        isWritePermissionGranted = false;
    }

    /**
     * Writes one entry only through the Storage Access Framework, stamped with the current time.
     * It is synchronized, so two callers cannot both create the day's document. Returns 1 when the
     * line was appended and 0 otherwise, including when no log folder is set.
     */
    public synchronized static int writeLogToFile(int logPriority, String tag, String message) {
        d(tag, "Write log to DocumentFile. Start operation.", false);
        int result = 0;
        if(logFolder != null && check_write_permission()) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String sDay;
            sDay = String.format("%02d%02d%02d", year, month + 1, day);

            if (getLogFolder() != null) {
                d(Tag, "Find log folder start at " + System.currentTimeMillis(), false);

                // Same tree walk as in logInFile; because both methods share the cached
                // logFolderFile, whichever resolves it first fixes the folder for both.
                if (logFolderFile == null) {
                    logFolderFile = DocumentFile.fromTreeUri(context, getLogFolder());
                    String resourcePath = getLogFolder().toString().replace(logFolderFile.getUri().toString(), "");
                    if(!resourcePath.isEmpty()) {
                        String[] splitPath = resourcePath.split("%2F");
                        if(splitPath != null)
                            for(String path: splitPath) {
                                if(!path.isEmpty()) {
                                    logFolderFile = logFolderFile.findFile(path);
                                    if(logFolderFile == null)
                                        break;
                                }
                            }
                    }
                }
                d(Tag, "Find log folder stop at " + System.currentTimeMillis(), false);
                d(tag, "Write log to DocumentFile. Log folder: " + (logFolderFile != null ? logFolderFile.getUri() : "null"), false);

                if (file_name.equals("") || file_name == null)
                    file_name = "default";

                if(logFolderFile != null && logFolderFile.exists()) {
                    DocumentFile logfile = null;
                    d(Tag, "Find log file start at " + System.currentTimeMillis(), false);
                    // The day's document is found by exact name among all children. The listing
                    // runs on every call, so its cost grows with the number of files in the
                    // folder.
                    DocumentFile childFiles[] = logFolderFile.listFiles();
                    for(DocumentFile file: childFiles) {
                        if(file.getName().equals(sDay + "_" + file_name + ".log")) {
                            logfile = file;
                            break;
                        }
                    }
                    d(Tag, "Find log file stop at " + System.currentTimeMillis(), false);
                    // Stores the match, or null, in the shared field.
                    file = logfile;

                    d(tag, "Write log to DocumentFile. Log file: " + sDay + "_" + file_name + ".log", false);
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                        Date date = new Date();
                        String dateString = formatter.format(date);

                        if (file == null) {
                            d(tag, "Write log to DocumentFile. Log file: " + sDay + "_" + file_name + ".log" + " not exist. Create new file", false);
                            // A missing document is created with a wildcard MIME type, and its
                            // header is written in "wa" (write-append) mode through the content
                            // resolver. Unlike the logInFile header, this one has no screen lines.
                            file = logFolderFile.createFile("*/*", sDay + "_" + file_name + ".log");
                            if(file != null && file.isFile()) {
                                OutputStream fileOutputStream = context.getContentResolver().openOutputStream(file.getUri(), "wa");

                                StringBuilder buf = new StringBuilder();
                                buf.append(logPriority + "\t" + dateString + " (info)\t" + "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
                                buf.append(logPriority + "\t" + dateString + " (info)\t" + "Android version: " + Build.VERSION.RELEASE + "\n");
                                buf.append(logPriority + "\t" + dateString + " (info)\t" + "API version: " + Build.VERSION.SDK_INT + "\n");
                                buf.append(logPriority + "\t" + dateString + " (info)\t" + "APP version: " + app_version + "\n");
                                if (context.getPackageName().contains("com.app.realtimetracker"))
                                    buf.append(logPriority + "\t" + dateString + " (info)\t" + "IMEI of device: " + PreferenceManager.getDefaultSharedPreferences(context).getString("pref_imei", "") + "\n");

                                try {
                                    PackageInfo pi;
                                    pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                    if (pi.packageName.equals("com.app.LiveGPSTracker")) {
                                        buf.append(logPriority + "\t" + dateString + " (info)\t" + "Login: " + PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "") + "\n");
                                        String[] params = travelParams.split("\n");
                                        for (String param : params)
                                            buf.append(logPriority + "\t" + dateString + " (info)\t" + param + "\n");
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // getBytes uses the platform default charset, which is UTF-8 on
                                // Android.
                                fileOutputStream.write(buf.toString().getBytes());
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                        }

                        // Appended whenever a document was found or created; a document that
                        // cannot be written leaves the result at 0.
                        if (file != null && file.isFile() && file.canWrite()) {
                            OutputStream fileOutputStream = context.getContentResolver().openOutputStream(file.getUri(), "wa");
                            String message_format = logPriority + "\t" + dateString + " (" + tag + ")\t" + message + "\n";
                            fileOutputStream.write((message_format + "").getBytes());
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            result = 1;
                        }
                        d(Tag, "Write log file stop at " + System.currentTimeMillis(), false);
                    } catch (FileNotFoundException e) {
                        // Failures while opening or writing the stream are printed and swallowed,
                        // leaving 0, and the cleanup check below still runs.
                        e.printStackTrace();
                    } catch(IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Unlike in logInFile, this check runs on every write here, but it is still
                    // limited to once an hour by the stored timestamp.
                    if (context.getPackageName().contains("com.app.realtimetracker")) {
                        long lastDeleteTime = preferences.getLong("delete_old_log_time", 0);
                        if (Math.abs(System.currentTimeMillis() - lastDeleteTime) >= 3600 * 1000) {
                            v(Tag, "Get and delete old files.", false);
                            preferences.edit().putLong("delete_old_log_time", System.currentTimeMillis()).apply();
                            deleteOldLogs(logFolderFile);
                        } else
                            v(Tag, "No need to retrieve and delete old files. Check was not later than an hour ago.", false);
                    }
                }
            }
        }
        d(tag, "Write log to DocumentFile. End operation.", false);
        return result;
    }

    /**
     * Starts a new thread on each call. The thread deletes every readable file in the folder,
     * other than a directory, whose name contains ".log" and whose last-modified time is older
     * than the start of today minus pref_log_period days. With the default of 7, 86400000 × 7 =
     * 604,800,000 ms is subtracted from that start of day.
     */
    public static void deleteOldLogs(DocumentFile logFolderFile) {
        if(check_write_permission()) {
            Thread thread = new Thread(() -> {
                try {
                    long log_period = 86400000L * PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_log_period", 7);
                    Calendar calendar = Calendar.getInstance();
                    // Clearing hour, minute and second moves the cutoff back to the start of the
                    // current day, so age is counted from midnight rather than from now.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    // FILE_LOG is checked again inside the thread, so turning file logging off
                    // before the thread runs skips the deletion.
                    if (FILE_LOG && logFolderFile != null && logFolderFile.exists() && logFolderFile.canWrite()) {
                        DocumentFile list[] = logFolderFile.listFiles();
                        if (list != null && list.length != 0) {
                            for (DocumentFile file : list) {
                                if (!file.isDirectory() && file.canRead()) {
                                    long file_last_modified = file.lastModified();
                                    if (file_last_modified < calendar.getTimeInMillis() - log_period) {
                                        // The check uses contains, so names with ".log" anywhere
                                        // in them also qualify.
                                        if (file.getName().contains(".log")) {
                                            String file_name = file.getName();
                                            if (file.delete()) {
                                                v(Tag, "File " + file_name + " deleted successfully from " + logFolderFile.getUri() + ".", false);
                                            } else
                                                v(Tag, "Error of deleting file " + file_name + " from " + logFolderFile.getUri() + ".", false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }
    }

    /**
     * Passes true, so each deletion result is also written to the current log file when file
     * logging is on.
     */
    public static void deleteOldLogs(String path) {
        deleteOldLogs(path, true);
    }
    /**
     * Applies the same cutoff rule as the DocumentFile overload to java.io files in path. verbose
     * is passed as writeLOG, so false keeps the results out of the file.
     */
    public static void deleteOldLogs(String path, boolean verbose) {
        if(check_write_permission()) {
            Thread thread = new Thread(() -> {
                try {
                    long log_period = 86400000L * PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_log_period", 7);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    if (FILE_LOG) {
                        File file_path_protect = new File(path);
                        // A nonexistent path does nothing, and listFiles returning null, as it
                        // does for a plain file, is also skipped.
                        if (file_path_protect.exists()) {
                            File[] list = file_path_protect.listFiles();
                            if (list != null && list.length != 0) {
                                for (File file : list) {
                                    if (!file.isDirectory() && file.canRead()) {
                                        long file_last_modified = file.lastModified();
                                        if (file_last_modified < calendar.getTimeInMillis() - log_period) {
                                            if (file.getName().contains(".log")) {
                                                String file_name = file.getName();
                                                if (file.delete()) {
                                                    v(Tag, "File " + file_name + " deleted successfully.", verbose);
                                                } else
                                                    v(Tag, "Error of deleting file " + file_name + ".", verbose);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }
    }

    /**
     * The checks run in this order. A path inside the app-specific external files directory needs
     * no permission. Above Android Q, the app_folder_tree preference must name a writable tree
     * unless isWritePermissionGranted is set. On older versions, the WRITE_EXTERNAL_STORAGE grant
     * decides. Any exception, such as a null context or external files directory, returns false.
     */
    private static boolean check_write_permission() {
        try {
            String protect_path = context.getExternalFilesDir(null).getAbsolutePath();
            String path = Logger.file_path;
            v("CheckWritePermission", "Android 11+", false);
            // With file_path empty this test fails, because an empty string does not contain a
            // non-empty directory path.
            if (path.contains(protect_path)) {
                v("CheckWritePermission", "App path is internal app path. Permission is not required.", false);
                return true;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String pathFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
                v("CheckWritePermission", "Android 11+", false);
                // Above Android Q with no stored tree, the method falls through to false, whatever
                // the legacy storage permission says.
                if (pathFolder != null && !pathFolder.isEmpty()) {
                    if(!isWritePermissionGranted) {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(pathFolder));
                        if(documentFile == null || !documentFile.canWrite())
                            return false;
                    }
                    return true;
                }
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Worker thread with its own Looper. Its Handler runs posted runnables one at a time in
     * posting order, which serializes file writes. The constructor starts the thread, so creating
     * a ThreadQueue spawns it at once.
     */
    public static class ThreadQueue extends Thread {
        private Handler handler;
        private String name;
        /**
         * Released once run has created the handler. Each method that needs the handler waits on
         * it first, so nothing is posted before the looper exists.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        public ThreadQueue(String name) {
            super(name);
            this.name = name;
            v(Tag, "Start Thread for write log to file.", false);
            start();
        }

        /**
         * Blocks the caller until the worker is ready. An interrupted wait is printed and the post
         * is still attempted, and it is skipped only if the handler is still null.
         */
        public void postRunnable(Runnable runnable) {
            try {
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(handler != null)
                handler.post(runnable);
        }

        /**
         * With recycle true the looper quits right after the post. Looper.quit discards messages
         * still queued, so this runnable runs only if the worker has already taken it.
         */
        public void postRunnable(Runnable runnable, boolean recycle) {
            try {
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(handler != null)
                handler.post(runnable);
            if(recycle)
                recycleQueue();
        }

        /**
         * Removes a posted runnable that has not started yet; once it is running this has no
         * effect.
         */
        public void cancelRunnable(Runnable runnable) {
            try {
                latch.await();
                if (handler != null) {
                    Log.v(Tag, "Cancel handler.");
                    handler.removeCallbacks(runnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Passing null to removeCallbacksAndMessages matches every pending runnable and message,
         * so the whole queue is emptied.
         */
        public void cleanupQueue() {
            try {
                latch.await();
                if (handler != null) {
                    Log.v(Tag, "Remove all messages.");
                    handler.removeCallbacksAndMessages(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does not wait on the latch, so if it is called before run has created the handler it
         * does nothing and the thread still goes on to loop.
         */
        public void recycleQueue() {
            if (handler != null && handler.getLooper() != null) {
                Log.v(Tag, "Quit looper.");
                handler.getLooper().quit();
            }
        }

        /**
         * Only writes the text to logcat.
         */
        public final void handleMessage(String inputMessage) {
            Log.v(Tag, "Handle message is " + inputMessage);
        }

        @Override
        public void run() {
            // Thread.run does nothing here, because no Runnable was passed to the constructor.
            super.run();

            // The looper must be prepared on this thread before the Handler is built, since the
            // no-argument Handler constructor binds to the current thread's looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message inputMessage) {
                    handleMessage(inputMessage);
                }
            };
            // Counted down only after handler is assigned, which releases any callers blocked in
            // postRunnable or cleanupQueue.
            latch.countDown();
            // Processes messages until recycleQueue quits the looper, after which run returns and
            // the thread ends.
            Looper.loop();
        }
    }
}
