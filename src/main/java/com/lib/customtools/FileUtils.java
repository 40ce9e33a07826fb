/*
 * Converts between Storage Access Framework tree URIs and filesystem paths, keeps chosen folder
 * URIs in default shared preferences, launches the system folder and file pickers, and reads a
 * document into a string. The path conversions find volume roots by cutting each entry of
 * getExternalFilesDirs at "Android". The first entry is the primary root; the second is the
 * secondary root, used only when exactly two entries exist. writeStorageFolder stores a tree URI
 * under a caller-given key, and the four getters read it back under fixed keys. Picker results
 * return through the caller's launcher or through onActivityResult with the given request code.
 */
package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileUtils {
    public final static String PRIMARY_VOLUME_NAME = "primary";

    private static final String Tag = "FileUtils";

    /**
     * Get full path from uri on appropriate API versions
     *
     * @param context - application context
     * @param uri     document tree uri from which you want get file path
     * @return string with full path
     */
    public static String getFullPathFromTreeUri( Context context, Uri uri) {
        // A null uri returns null, but every other failure returns "", so callers must check for
        // both.
        if (uri == null) return null;
        String volumePath = "";
        String secondaryVolumeName = null;
        List<String> pathSegments = uri.getPathSegments();
        // Below API 24 no conversion is attempted and the result is "".
        if (pathSegments != null && pathSegments.size() != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Takes the first path segment that contains a colon and splits it into a volume
                // id and a relative path. For example, segments ["tree", "primary:Download/x"]
                // give ["primary", "Download/x"]. A segment with more than one colon gives more
                // than two parts and returns "".
                String[] split = pathSegments.parallelStream().filter(segment -> segment.contains(":")).findFirst().map(segment -> segment.split(":")).orElse(null);
                if (split == null || split.length != 2) {
                    return "";
                }

                // Entry 0 looks like /storage/emulated/0/Android/data/<pkg>/files, and cutting it
                // at "/Android" leaves the root /storage/emulated/0.
                File[] externalStoragesFiles = context.getExternalFilesDirs(null); // It's an array because there may be multiple SD cards
                if (externalStoragesFiles == null || externalStoragesFiles.length == 0) return "";
                if (externalStoragesFiles[0] != null) {
                    volumePath = externalStoragesFiles[0].getAbsolutePath().substring(0, externalStoragesFiles[0].getAbsolutePath().indexOf("/Android"));
                }
                // A secondary root is set only when there are exactly two entries. With three or
                // more, non-primary URIs return "".
                if (externalStoragesFiles.length == 2 && externalStoragesFiles[1] != null) {
                    secondaryVolumeName = externalStoragesFiles[1].getAbsolutePath().substring(0, externalStoragesFiles[1].getAbsolutePath().indexOf("/Android"));
                }
                // For example, "primary" with "Download/x" gives /storage/emulated/0/Download/x.
                // Any other volume id maps to the single secondary root, whatever that id is.
                if (split[0].equalsIgnoreCase("primary")) {
                    if (volumePath.length() != 0) {
                        return volumePath + File.separator + split[1];
                    }
                }
                else {
                    if (secondaryVolumeName != null && secondaryVolumeName.length() != 0) {
                        return secondaryVolumeName + File.separator + split[1];
                    }
                }
            }
        }
        return "";
    }

    /**
     * Get full path on external storage from uri on appropriate API versions
     *
     * @param context - application context
     * @param uri     from which you want return path
     * @return string - path in external storage apt to root
     */
    public static String getAbsoluteFileFromTreeUri(Context context, Uri uri) {
        if (uri == null) return null;
        String volumePath = "";
        String secondaryVolumeName = null;
        List<String> pathList = uri.getPathSegments();
        if (pathList == null || pathList.size() == 0) return "";
        // Unlike getFullPathFromTreeUri, this uses the last path segment and has no API check. For
        // a document URI such as tree/primary:A/document/primary:A/b, it resolves the document's
        // own path A/b rather than the tree root.
        String[] split = pathList.get(pathList.size() - 1).split(":");
        if (split == null || split.length != 2) {
            return "";
        }

        File[] externalStoragesFiles = context.getExternalFilesDirs(null); // It's an array because there may be multiple SD cards
        if (externalStoragesFiles == null || externalStoragesFiles.length == 0) return "";
        if (externalStoragesFiles[0] != null) {
            // When the app directory contains no "/Android", its whole path is taken as the
            // primary root instead of being cut.
            if (externalStoragesFiles[0].getAbsolutePath().contains("/Android")) {
                volumePath = externalStoragesFiles[0].getAbsolutePath().substring(0, externalStoragesFiles[0].getAbsolutePath().indexOf("/Android"));
            }
            else {
                volumePath = externalStoragesFiles[0].getAbsolutePath();
            }
        }
        if (externalStoragesFiles.length == 2 && externalStoragesFiles[1] != null) {
            secondaryVolumeName = externalStoragesFiles[1].getAbsolutePath().substring(0, externalStoragesFiles[1].getAbsolutePath().indexOf("/Android"));
        }
        if (split[0].equalsIgnoreCase("primary")) { // If primary storage uri
            if (volumePath.length() != 0) {
                return volumePath + File.separator + split[1];
            }
        }
        else { // If secondary storage uri
            if (secondaryVolumeName != null && secondaryVolumeName.length() != 0) {
                return secondaryVolumeName + File.separator + split[1];
            }
        }
        return "";
    }

    /**
     * Create uri instance of {@link Uri} from full file path
     *
     * @param context  - application context
     * @param filePath - full path of file
     * @return instance of {@link Uri} from full file path
     */
    public static Uri getUriFromPath(Context context, String filePath) {
        String secondaryVolumeName = null;
        String volumePath = "";
        File[] externalStoragesFiles = context.getExternalFilesDirs(null); // It's an array because there may be multiple SD cards
        if (externalStoragesFiles == null || externalStoragesFiles.length == 0) return null;
        if (externalStoragesFiles[0] != null) {
            if (externalStoragesFiles[0].getAbsolutePath().contains("/Android")) {
                volumePath = externalStoragesFiles[0].getAbsolutePath().substring(0, externalStoragesFiles[0].getAbsolutePath().indexOf("/Android"));
            }
            else {
                volumePath = externalStoragesFiles[0].getAbsolutePath();
            }
        }
        if (externalStoragesFiles.length == 2 && externalStoragesFiles[1] != null) {
            secondaryVolumeName = externalStoragesFiles[1].getAbsolutePath().substring(0, externalStoragesFiles[1].getAbsolutePath().indexOf("Android"));
        }

        // The primary root is tested first, and only the colon and the slashes are escaped in the
        // result.
        if (filePath.contains(volumePath)) {
            // Only the colon (%3A) and slashes (%2F) are escaped, and the leading slash is dropped.
            // For example, /storage/emulated/0/Download/x gives tree/primary%3ADownload%2Fx.
            String link = "content://com.android.externalstorage.documents/tree/primary%3A" +
                    filePath.replace(volumePath, "").replaceFirst("^/", "").replace("/", "%2F");
            Uri uri = Uri.parse(link);
            Logger.v(Tag, "Create uri: " + uri.toString(), false);
            return uri;
        }
        else if (secondaryVolumeName != null && filePath.contains(secondaryVolumeName)) {
            // The secondary root already ends in a slash, so the relative part has no leading
            // slash. For example, /storage/ABCD-1234/Music/a gives Music%2Fa.
            String link = filePath.replace(secondaryVolumeName, "").replace("/", "%2F");
            // The trailing slash is dropped before splitting. "/storage/ABCD-1234" splits into
            // ["", "storage", "ABCD-1234"], so the volume id is ABCD-1234 and the URI becomes
            // tree/ABCD-1234%3AMusic%2Fa.
            String[] volumeSplit = secondaryVolumeName.substring(0, secondaryVolumeName.length() - 1).split("/");
            String volumeName = null;
            if (volumeSplit != null) {
                volumeName = volumeSplit[volumeSplit.length - 1];
            }
            if (volumeName != null) {
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + volumeName + "%3A" + link);
                Logger.v(Tag, "Create uri: " + uri.toString(), false);
                return uri;
            }
        }
        // Null is returned when the path lies under neither root, or when no external directories
        // exist.
        return null;
    }

    /**
     * True from API 30 upward, because the check is strictly greater than Q (29).
     */
    public static boolean isNewApiRequired() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * These four getters read the tree URI string that writeStorageFolder saved under a fixed key.
     * They return "" when nothing was saved or the value was cleared.
     */
    public static String getAppStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString( "app_folder_tree", "" );
    }

    public static String getExportStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString( "export_folder_tree", "" );
    }

    public static String getMapStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString( "map_folder_tree", "" );
    }

    public static String getMapsForgeStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString( "mapsforge_folder_tree", "" );
    }

    /**
     * A non-null uri is stored, with true returned, only when fromTreeUri resolves it and it is
     * readable. An unreadable uri leaves the preference as it was and returns false. A null uri
     * clears the preference to "" and also returns false.
     */
    public static boolean writeStorageFolder(Context context, Uri uri, String prefName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (uri != null) {
            Logger.v(Tag, "Found file " + uri, false);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            if (documentFile != null && documentFile.canRead()) {
                // apply writes to disk in the background, but the in-memory preferences change at
                // once, so the getters see the new value straight away.
                sp.edit().putString(prefName, uri.toString()).apply();
                Logger.v(Tag, "Write preference " + prefName + " to " + uri, false);
                return true;
            }
        }
        else {
            sp.edit().putString(prefName, "").apply();
        }
        return false;
    }

    /**
     * The openStorageFolder overloads all send ACTION_OPEN_DOCUMENT_TREE, optionally with an
     * initial location. The chosen tree comes back through the launcher, or through the fragment's
     * onActivityResult with requestCode.
     */
    public static void openStorageFolder(Activity activity, ActivityResultLauncher resultLauncher) {
        openStorageFolder(activity, null, resultLauncher);
    }

    public static void openStorageFolder(Activity activity, Uri initial, ActivityResultLauncher resultLauncher) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        resultLauncher.launch(intent);
    }

    public static void openStorageFolder(Fragment fragment, Uri initial, ActivityResultLauncher<Intent> resultLauncher) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        resultLauncher.launch(intent);
    }

    public static void openStorageFolder(Fragment fragment, ActivityResultLauncher<Intent> resultLauncher) {
        openStorageFolder(fragment, null, resultLauncher);
    }

    public static void openStorageFolder(Fragment fragment, int requestCode) {
        openStorageFolder(fragment, null, requestCode);
    }

    public static void openStorageFolder(Fragment fragment, Uri initial, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The openStorageFile overloads send ACTION_OPEN_DOCUMENT, limited to openable documents of
     * any MIME type. The result returns the same ways as for the folder picker.
     */
    public static void openStorageFile(Activity activity, int requestCode) {
        openStorageFile(activity, null, requestCode);
    }

    public static void openStorageFile(Activity activity, ActivityResultLauncher resultLauncher) {
        openStorageFile(activity, null, resultLauncher);
    }

    public static void openStorageFile(Activity activity, Uri initial, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStorageFile(Activity activity, Uri initial, ActivityResultLauncher resultLauncher) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }

        resultLauncher.launch(intent);
    }

    public static void openStorageFile(Fragment fragment, int requestCode) {
        openStorageFile(fragment, null, requestCode);
    }

    public static void openStorageFile(Fragment fragment, Uri initial, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }

        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * The path is parsed as a URI string and opened through the content resolver, not as a
     * filesystem path. The result stays "" when the document cannot be opened or a read fails.
     */
    public static String readConfigFile(Context context, String path) {
        String result = "";
        DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(path));
        if (file != null) {
            FileInputStream inputStream = null;
            try {
                inputStream = (FileInputStream) context.getContentResolver().openInputStream(file.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    // The stream is read to its end. Bytes are decoded with the platform default
                    // charset.
                    ByteArrayOutputStream total = new ByteArrayOutputStream();
                    // The document is copied in 8 KB chunks until read returns -1 at the end of
                    // the stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) total.write(buffer, 0, count);
                    // result is assigned only after the loop finishes, so bytes read before an
                    // IOException are dropped and "" is returned.
                    result = new String(total.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            // Errors from close are ignored, because result was already set before
                            // it runs.
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

        }
        return result;
    }
}
