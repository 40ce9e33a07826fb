/*
 * Drives the SMS collection screen end to end under Robolectric. The fragment hosted in a bare
 * activity starts the command editor for a result, and that result makes the list reload the
 * collection stored as JSON in shared preferences. Export passes a folder dialog, a cancelled tree
 * picker and two confirmations, and then the file lies in the folder stored before. After the
 * collection is deleted, import reads that file back and restores the same collection.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;

/** SMS command collections: made in the editor, kept per login, exported to a file and imported back. */
@RunWith(RobolectricTestRunner.class)
public class SmsCollectionsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The test seeds the login and folder here and later reads the stored collections back from
     * these same preferences.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Idles first so that a dialog shown by posted work exists before getLatestDialog picks it.
     * Idles again afterwards so that the work the click posts has run before the caller asserts.
     */
    private static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The key carries the login seeded in the test, so it holds only that account's collections,
     * parsed by Gson into a list.
     */
    private ArrayList<SmsCollection> stored() {
        return new Gson().fromJson(settings.getString("sms_collection_demo@example.com", ""),
                new TypeToken<ArrayList<SmsCollection>>() {}.getType());
    }

    @Test
    public void collectionMadeInTheEditorIsStoredExportedAndImportedBack() {
        File folder = new File(context.getFilesDir(), "sms");
        // mkdirs returns false when the folder already exists, so this also checks that the test
        // starts without it.
        assertTrue(folder.mkdirs());
        // a folder tree chosen before (its path is pref_app_folder), not reachable any more
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_app_folder", folder.getPath())
                .putString("app_folder_tree", "content://com.android.externalstorage.documents/tree/primary%3Asms").commit();
        // the folder pickers start at a folder of the primary volume
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // setup takes the activity to resumed, so the fragment can be added with commitNow and its
        // views looked up at once.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SmsManagerFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.sms_recycle);

        Shown.tap(host.findViewById(R.id.add_button));
        // Robolectric only records the editor launch; the editor is built by hand from the
        // captured intent.
        Intent add = shadowOf(host).getNextStartedActivityForResult().intent;
        SmsCommandActivity editor = Robolectric.buildActivity(SmsCommandActivity.class, add).setup().get();
        Shown.type(editor.findViewById(R.id.name_edit), "Engine");
        Shown.tap(editor.findViewById(R.id.add_button));
        Shown.type(editor.findViewById(R.id.sms_name_edit), "Stop");
        Shown.type(editor.findViewById(R.id.sms_cmd_edit), "STOP#");
        Shown.tap(editor.findViewById(R.id.sms_save));
        Shown.tap(editor.findViewById(R.id.save_button));
        // Saving the collection finishes the editor. The result is then handed to the host by
        // hand, with RESULT_OK and no data.
        assertTrue(editor.isFinishing());
        shadowOf(host).receiveResult(add, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The id is kept to check later that import brings back the same collection rather than a
        // new one.
        long id = stored().get(0).getId();
        assertEquals("STOP#", stored().get(0).getSmsList().get(0).getCommand());

        // export: the folder dialog, the picker (cancelled: the stored folder stays), then yes and the file name
        Shown.tap(host.findViewById(R.id.export_button));
        // The first yes accepts the folder dialog and opens the tree picker.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(host).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The cancelled picker leaves pref_app_folder as it was, so the next two yeses write
        // smscommands.conf into that folder.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        File file = new File(folder, "smscommands.conf");
        assertTrue(file.exists());

        // The long tap selects the card, so the delete button and its confirmation remove it.
        Shown.longTap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sms_card));
        Shown.tap(host.findViewById(R.id.delete_button));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored().size());

        Shown.tap(host.findViewById(R.id.import_button));
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        // The import picker is answered with a file Uri of the exported file; the yes that follows
        // confirms the import.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(id, stored().get(0).getId());
        assertEquals("Engine", stored().get(0).getName());
        assertEquals("STOP#", stored().get(0).getSmsList().get(0).getCommand());
    }
}
