/*
 * Exports the cached track of one device to a GPX, KML, time-stamped KML, PLT or CSV file in a
 * folder the user chooses. onCreate reads the device code and JSON track parameters from the
 * intent extras, loads the points from the track cache, and restores or defaults the file name,
 * folder and format. The export button starts an ExportTask thread, which picks a writer by
 * spinner position, writes to folder/name.extension and then posts a result dialog to the main
 * thread. When FileUtils.isNewApiRequired() is true, a tree URI stored under "export_folder_tree"
 * must exist before export. The folder pickers keep that key, "pref_export_folder" and the folder
 * label in step.
 */
package com.app.rtt.trackstat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackPath;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportActivity extends AppCompatActivity {
    private static final int CHOOSE_FOLDER_REQUEST = 5000;
    private static final int EXPORT_BUTTON_REQUEST = 5001;
    /**
     * Track points decoded from the cache in onCreate. They stay null when there are no params or
     * the cache string is empty, and the export button then shows an error instead of exporting.
     */
    private ArrayList<DeviceModel> points;
    private AppCompatSpinner typeSpinner;
    private SharedPreferences preferences;
    private TextView fileText;
    private LinearLayout fLayout;
    private LinearLayout dLayout;
    private Button exportBtn;
    private TextView dirText;
    /**
     * Device code from the "code" extra. It is the default file-name prefix and the track name
     * written into GPX, KML and PLT output.
     */
    private String deviceCode="";
    private TrackPath.TrackParams params;
    private ProgressDialog pd;
    /**
     * Saved to and restored from instance state as Gson JSON under the key "selected".
     */
    private SparseBooleanArray selected_devices =new SparseBooleanArray();
    private SparseBooleanArray tempselected =new SparseBooleanArray();
    /**
     * Current export thread. The progress dialog's cancel listener interrupts it while it is
     * alive, and each export click replaces it with a new instance.
     */
    private ExportTask exportTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before the activity uses it.
        // SplitCompat.installActivity then lets this activity reach code and resources from split
        // install modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.export_activity_layout);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        toolbar.setTitle(getString(R.string.export_track_title));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> ExportActivity.this.finish());
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // One progress dialog is built here and reused: hideProgress and onPause only hide it, and
        // later exports show it again.
        pd=new ProgressDialog(this);
        pd.setMessage(getString(R.string.exp_message));
        pd.setOnCancelListener(e->{
            if(exportTask!=null && exportTask.isAlive()) exportTask.interrupt();
        });
        typeSpinner=findViewById(R.id.type_spinner);
        fileText=findViewById(R.id.filename_text);
        dirText=findViewById(R.id.dir_text);
        fLayout=findViewById(R.id.file_layout);
        dLayout=findViewById(R.id.dir_layout);
        exportBtn=findViewById(R.id.export_button);

        // Tapping the file row opens the rename dialog. Tapping the folder row opens the folder
        // picker, whose result goes to ChooseFolderRequestLauncher.
        fLayout.setOnClickListener(v -> setFileText());
        dLayout.setOnClickListener(v ->  dirDlg(ChooseFolderRequestLauncher));

        // ExportTask maps spinner positions 0 to 4 to the GPX, DOM KML, gx:Track KML, PLT and CSV
        // writers. The order of entries in this string array must match that mapping.
        String[] array=getResources().getStringArray(R.array.exprot_format);
        ArrayList<String> list = new ArrayList<String>();
        for(int i=0;i<array.length;i++){
            list.add(array[i]);
        }
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_row, list);
        // getExtras() is dereferenced directly, so the starting intent must carry the "code" and
        // "params" extras.
        deviceCode=getIntent().getExtras().getString("code");
        Gson gson=new Gson();
        // The params JSON is deserialized with Gson. If it yields null, str stays empty and points
        // stays null.
        params=gson.fromJson(getIntent().getExtras().getString("params"), TrackPath.TrackParams.class);
        String str="";
        if(params!=null){
            str=TrackPath.readCache(getApplicationContext(), params, deviceCode);
        }
        if(str!=null && str.length()!=0){
            points=DeviceModel.fromGson(getApplicationContext(), str);
        }
        typeSpinner.setAdapter(aAdapter);
        // Restores the keys written by onSaveInstanceState. The progress dialog is shown again
        // only when "pd" was saved as true.
        if(savedInstanceState!=null){
            fileText.setText(savedInstanceState.getString("name"));
            dirText.setText(savedInstanceState.getString("dir"));
            selected_devices= new Gson().fromJson(savedInstanceState.getString("selected"),new TypeToken<SparseBooleanArray>(){}.getType());
            if(savedInstanceState.containsKey("pd") && savedInstanceState.getBoolean("pd")) pd.show();
            typeSpinner.setSelection(savedInstanceState.getInt("spin"));
        }else {
            // Default file name is the device code, an underscore and the yyyyMMdd form of the
            // last calendar in params.getDate(). A code "A1" gives "A1_" followed by eight digits.
            String date = "";
            if(params!=null) {
                if(params.getDate()!=null && params.getDate().size() != 0) {
                    Calendar dt = params.getDate().get(params.getDate().size() - 1);
                    date = new SimpleDateFormat("yyyyMMdd").format(dt.getTime());
                }
            }
            // When params or its date list is missing or empty, the date part comes from
            // CustomTools.get_current_date instead.
            if(date.equals("")) date=CustomTools.get_current_date("", 0);
            fileText.setText(deviceCode+"_"+date);
            // Folder label starts from the saved export folder, or from the app path when none is
            // saved.
            dirText.setText(preferences.getString("pref_export_folder", Commons.getAppPath(this.getApplicationContext())));
        }
        exportBtn.setOnClickListener(v->{
            // Export runs only when cached points were loaded. Otherwise an error dialog is shown
            // and nothing is written.
            if(points!=null && points.size()!=0) {
                // An empty "export_folder_tree" means no folder grant is stored. Under the new
                // storage API the user is then asked to pick a folder, and
                // ExportButtonRequestLauncher starts the export once a grant is saved.
                boolean isExportFolderRequired = preferences.getString("export_folder_tree", "").length() == 0;
                if(FileUtils.isNewApiRequired() && isExportFolderRequired)
                    CustomTools.setAppFoldersDialog(this, "export_folder_tree", getString(R.string.api31_exp_folder_message), com.lib.logger.R.style.Theme_AppCompat_Dialog, R.drawable.dlg_background, com.lorvito.updater.R.drawable.ic_warning_dialog, ExportButtonRequestLauncher, new CustomTools.OnFolderSelectListener() {
                        @Override
                        public void onPositivButtonClick() {

                        }

                        @Override
                        public void onNegativeButtonClick() {

                        }

                        @Override
                        public void onCancelDialog() {

                        }
                    });
                else {
                    // Failure to show the progress dialog is caught and printed, so the export
                    // still starts.
                    try {
                        pd.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A Java Thread can be started only once, so every click creates a new
                    // ExportTask.
                    exportTask = new ExportTask();
                    exportTask.start();
                }
            }else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.track_export_error)
                        .setPositiveButton(R.string.close, null);
                builder.show();
            }
        });
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown for the next export.
     */
    private synchronized void hideProgress() {
        if(pd!=null) pd.hide();
    }

    /**
     * Saves the state that onCreate reads back after recreation: device selection, file name,
     * folder, spinner position and whether progress was showing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String sel=new Gson().toJson(selected_devices);
        outState.putString("selected", sel);
        outState.putString("name",fileText.getText().toString());
        outState.putString("dir", dirText.getText().toString());
        outState.putInt("spin", typeSpinner.getSelectedItemPosition());
        if(pd!=null) outState.putBoolean("pd", pd.isShowing());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the progress dialog whenever the activity pauses. The export thread is not stopped
        // here.
        if(pd!=null && pd.isShowing()) pd.hide();
    }

    /**
     * Receives the folder chosen in the dialog shown by the export button. It saves the grant and
     * then starts the export directly, so the user does not click again.
     */
    private final ActivityResultLauncher<Intent> ExportButtonRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
            // Only handled under the new storage API, with a returned intent and RESULT_OK. A
            // cancelled pick leaves everything unchanged and starts no export.
            if(FileUtils.isNewApiRequired() && result.getData()!=null && result.getResultCode()==RESULT_OK){
                Uri opened_uri=result.getData().getData();
                // If the folder grant cannot be stored, a toast is shown and no export runs.
                if(!FileUtils.writeStorageFolder(this, opened_uri, "export_folder_tree")){
                    CustomTools.ShowToast(this, getString(R.string.param_save_error));
                    return;
                }
                String FilenamePart=FileUtils.getFullPathFromTreeUri(this, opened_uri);
                // Preferences, label and export change only when the tree URI resolves to a
                // non-empty path.
                if(FilenamePart.length() !=0) {
                    // Both keys are committed synchronously. The tree URI makes later clicks skip
                    // the folder dialog, and the resolved path becomes the default folder label.
                    preferences.edit().putString("export_folder_tree", opened_uri.toString()).commit();
                    preferences.edit().putString("pref_export_folder", FileUtils.getFullPathFromTreeUri(getApplicationContext(), opened_uri)).commit();
                    dirText.setText(FilenamePart);
                    pd.show();
                    exportTask=new ExportTask();
                    exportTask.start();
                }
            }
            });
    /**
     * Runs one export off the main thread. It reads the spinner and text views to choose the
     * format and build the target path, then reports through a dialog on the main looper.
     */
    private class ExportTask extends Thread{
        /**
         * Writer status. Every writer here returns 0 on success and 1 on failure, and the dialog
         * maps 0 to the success message.
         */
        private int result = 0;

        @Override
        public void run() {
            super.run();
            // Position 0 writes GPX. The path is the folder label, a slash, the file name and the
            // extension, so folder "/sdcard/x" and name "A1_d" give "/sdcard/x/A1_d.gpx".
            if(typeSpinner!=null && typeSpinner.getSelectedItemPosition()==0 && points.size()!=0) result= generateGfx(new File(dirText.getText().toString() + "/" + fileText.getText().toString() + ".gpx"), deviceCode, points);
            if(typeSpinner!=null && typeSpinner.getSelectedItemPosition()==1 ){
                // Position 1 builds a DOM document. writeFile runs even without points and then
                // writes a Document with no Placemark.
                KML kml=new KML();
                if(points !=null && points.size()!=0) {
                    kml.addPath(points, deviceCode);
                }

                result= kml.writeFile(new File(dirText.getText().toString() + "/" + fileText.getText().toString() + ".kml"));
            }
            // Position 2 writes the gx:Track KML, one Placemark per run of equal dates.
            if(typeSpinner!=null && typeSpinner.getSelectedItemPosition()==2) {
                if(points !=null && points.size()!=0) result= generateeKml(new File(dirText.getText().toString() + "/" + fileText.getText().toString() + ".kml"), deviceCode, points);
            }
            // Position 3 writes the PLT track.
            if(typeSpinner!=null && typeSpinner.getSelectedItemPosition()==3) {
                if(points !=null && points.size()!=0) result= generatePlt(new File(dirText.getText().toString() + "/" + fileText.getText().toString() + ".plt"), deviceCode, points);
            }
            // Position 4 writes the CSV table.
            if(typeSpinner!=null && typeSpinner.getSelectedItemPosition()==4) {
                if(points !=null && points.size()!=0) result= generateCsv(new File(dirText.getText().toString() + "/" + fileText.getText().toString() + ".csv"), points);
            }
            // The result dialog is posted to the main looper because dialogs may only be shown
            // from the UI thread. A screen finished or turned meanwhile has no window to show it on.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The progress dialog is hidden before the finishing check, so it is hidden even
                // when no result dialog can be shown.
                hideProgress();
                if(isFinishing() || isDestroyed()) return;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ExportActivity.this);
                // The dialog cannot be cancelled by touch or back. It closes only through its
                // single button.
                builder.setTitle(getString(R.string.export_title))
                        .setMessage(getString(result ==0 ?R.string.export_ok: R.string.export_no))
                        .setCancelable(false)
                        .setNegativeButton("\u041e\u041a", (dialog, id) -> dialog.cancel());
                builder.show();
            });
        }
    }

    /**
     * Removes any existing file with the target's name before a writer creates it again. Under the
     * new storage API it deletes inside the granted tree folder; otherwise it deletes the File
     * path directly.
     */
    private void deleteOldExportFile(File file){
        if (FileUtils.isNewApiRequired()){
            String api30_folder = preferences.getString("export_folder_tree", "");
            // Without a stored tree URI there is nothing to look up, so nothing is deleted.
            if(api30_folder.length() == 0) return;
            // findFile matches by display name among the direct children of the granted folder
            // only.
            DocumentFile mfolder = DocumentFile.fromTreeUri(this, Uri.parse(api30_folder));
            if (mfolder != null && mfolder.isDirectory() && mfolder.canWrite()) {
                DocumentFile newfile = mfolder.findFile(file.getName());
                if(newfile!=null && newfile.exists()) newfile.delete();
            }
        } else if(file.exists()) file.delete();
    }

    /**
     * Writes GPX 1.1 with one trkseg per run of equal dates. list must not be empty, since its
     * first item seeds the date. Each <time> holds the point's utc time in ISO 8601, in UTC.
     * Returns 0 on success, 1 on IOException.
     */
    public int generateGfx(File gpxFile, String path_name, ArrayList<DeviceModel> list){
        deleteOldExportFile(gpxFile);
        String trkName="<name>" + path_name + "</name>\n";

        String segment="<trkseg>\n";
        SimpleDateFormat dateFormat=new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first point's date seeds the run, so the first point lands in the opening trkseg.
        // Points are compared only with the current run, so dates d1, d1, d2, d1 give three
        // segments of 2, 1 and 1 points.
        String current_date=list.get(0).getDate();

        // a new track segment starts on each new date
        for(DeviceModel item: list){
            if(current_date.equals(item.getDate())){

                // Each trkpt carries satellites, elevation, azimuth as magvar, hdop, and
                // getGpsaccuracy as pdop. Values are concatenated as text without XML escaping.
                segment+="<trkpt lat=\""+item.getLatitude()+"\" lon=\""+item.getLongitude()+"\">\n" +
                        "<time>"+ dateFormat.format(new Date(item.getUtc())) + "</time>\n" +
                        "<sat>" + item.getSatCount() + "</sat>\n" +
                        "<ele>"+item.getAltitude()+"</ele>\n" +
                        "<magvar>"+item.getAzimuth()+
                        "</magvar>\n" +
                        "<hdop>"+item.getGpshdop()+"</hdop>\n" +
                        "<pdop>"+item.getGpsaccuracy()+"</pdop>\n" +
                        "</trkpt>\n";
            }else {
                // Closes the open segment and opens the next. Exactly one trkseg is always left
                // open, and the footer closes it.
                segment+="</trkseg>\n<trkseg>\n";
                current_date=item.getDate();
                segment+="<trkpt lat=\""+item.getLatitude()+"\" lon=\""+item.getLongitude()+"\">\n" +
                        "<time>"+ dateFormat.format(new Date(item.getUtc())) + "</time>\n" +
                        "<sat>" + item.getSatCount() + "</sat>\n" +
                        "<ele>"+item.getAltitude()+"</ele>\n" +
                        "<magvar>"+item.getAzimuth()+
                        "</magvar>\n" +
                        "<hdop>"+item.getGpshdop()+"</hdop>\n" +
                        "<pdop>"+item.getGpsaccuracy()+"</pdop>\n" +
                        "</trkpt>\n";
            }
        }
        try{
            // The false argument truncates the file instead of appending to it.
            FileWriter writer = new FileWriter(gpxFile,false);
            // The header opens gpx and trk. The track name follows, then the segments, then the
            // footer closing trkseg, trk and gpx.
            String version="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"LiveGPSTracker\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                    "<metadata>\n" +
                    "    <link href=\"http://www.garmin.com\">\n" +
                    "      <text>Garmin International</text>\n" +
                    "    </link>\n" +
                    "  </metadata>\n" +
                    "<trk>\n";

            writer.append(version);
            writer.append(trkName);
            writer.append(segment);
            writer.append("</trkseg>\n</trk>\n</gpx>");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.e("generateGfx", "Error Writting Path", true);
            return 1;
        }
        return 0;
    }

    /**
     * Writes a CSV table with the header "No,Latitude,Longitude,Altitude" and one row per point,
     * numbered from 1. An empty list writes only the header, and the method returns 0 or 1 like
     * the other writers.
     */
    public int generateCsv(File file,ArrayList<DeviceModel> list){
        deleteOldExportFile(file);
        String segment="";
        int index=1;
        for(DeviceModel item: list){
            // The third point, for example, becomes "3,lat,lon,alt", with values in their default
            // string form.
            segment+=index+","+item.getLatitude()+","+item.getLongitude()+","+item.getAltitude()+"\n";
            index++;
        }
        try{
            FileWriter writer = new FileWriter(file,false);
            writer.append("No,Latitude,Longitude,Altitude\n");
            writer.append(segment);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.e("generateCsv", "Error Writting Path", true);
            return 1;
        }
        return 0;
    }

    public int generatePlt(File file, String path_name,ArrayList<DeviceModel> list){
        deleteOldExportFile(file);
        // The sixth header line is list.size(), the number of point lines that follow. Commas in
        // the track name become underscores because fields in the name line are comma separated.
        String header="OziExplorer Track Point File Version 2.1\n" +
                "WGS 84\n" +
                "Altitude is in Feet\n" +
                "Reserved 3\n" +
                "0,2,255,"+path_name.replace(",","_")+", 1, 0, 0, 255\n" +
                list.size()+"\n";
        String segment="";
        SimpleDateFormat dateFormat=new SimpleDateFormat( "ddMMyy");
        SimpleDateFormat timeFormat=new SimpleDateFormat("HHmmss.SSS");
        // Starts empty, so the first point is flagged 1 unless its getDate() is itself an empty
        // string.
        String current_date="";

        // the first point of each date is flagged as a new segment (1)
        for(DeviceModel item: list){
            // The third field is 1 on the first point of each date and 0 otherwise. Dashes are
            // dropped from the date and colons from the time, so "12:30:05" becomes "123005".
            // Altitudes are metres, written in feet as the header says.
            if(current_date.equals(item.getDate())){
                // Fields are latitude, longitude, segment flag, altitude in feet, an empty field,
                // date and time. Altitude 100 m gives 100 / 0.3048 = 328.08, which rounds to 328.
                segment+=item.getLatitude()+", "+item.getLongitude()+", 0, "+Math.round(item.getAltitude()/0.3048)+",, "+item.getDate().replace("-","")+", "+item.getTime().replace(":","")+"\n";
            }else {
                current_date=item.getDate();
                segment+=item.getLatitude()+", "+item.getLongitude()+", 1, "+Math.round(item.getAltitude()/0.3048)+",, "+item.getDate().replace("-","")+", "+item.getTime().replace(":","")+"\n";
            }
        }
        try{
            FileWriter writer = new FileWriter(file,false);
            writer.append(header);
            writer.append(segment);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.e("generatePlt", "Error Writting Path", true);
            return 1;
        }
        return 0;
    }
    /**
     * Writes KML 2.2 with one Placemark and gx:Track per run of equal dates. list must not be
     * empty. gx:coord holds longitude, latitude and altitude separated by spaces, and <when> holds
     * the point's utc time in ISO 8601, in UTC.
     */
    public int generateeKml(File file, String path_name,ArrayList<DeviceModel> list){
        deleteOldExportFile(file);
        // The header declares the gx namespace that the gx:Track and gx:coord elements need, and
        // names the Document after path_name without escaping.
        String header="<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><Document><name>"+path_name+"</name>\n\n";
        String segment="";
        SimpleDateFormat dateFormat=new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String current_date=list.get(0).getDate();

        // The first Placemark and gx:Track are opened before the loop. Each date change closes the
        // open pair and opens a new one, and the footer closes the last, so dates d1, d2 give two
        // Placemarks.
        segment+="<Placemark>\n" +
                "<gx:Track>\n";
        // a new placemark track starts on each new date
        for(DeviceModel item: list){
            if(current_date.equals(item.getDate())){
                // One when is written before each gx:coord. KML pairs the two lists by position,
                // so their counts must stay equal.
                segment+="<when>"+ dateFormat.format(new Date(item.getUtc())) + "</when>\n" +
                        "<gx:coord>"+item.getLongitude()+" "+item.getLatitude()+" "+item.getAltitude()+"</gx:coord>\n";
            }else {
                current_date=item.getDate();
                segment+="</gx:Track>\n" +
                        "</Placemark>\n" +
                        "<Placemark>\n" +
                        "<gx:Track>\n";
                segment+="<when>"+ dateFormat.format(new Date(item.getUtc())) + "</when>\n" +
                        "<gx:coord>"+item.getLongitude()+" "+item.getLatitude()+" "+item.getAltitude()+"</gx:coord>\n";
            }
        }
        try{
            FileWriter writer = new FileWriter(file,false);
            writer.append(header);
            writer.append(segment);
            writer.append("</gx:Track>\n" +
                    "</Placemark>\n" +
                    "</Document>\n" +
                    "</kml>");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.e("generateExtKml", "Error Writting Path", true);
            return 1;
        }
        return 0;
    }

    /**
     * Builds a KML document in memory as a DOM tree. The constructor creates the kml root in the
     * KML 2.2 namespace with a Document child, addMark and addPath append Placemarks under
     * Document, and writeFile serializes the tree.
     */
    public class KML {
        private Element root;
        private Document doc;
        public KML() {
            // If building the document fails, the error is printed and doc and root stay null.
            try {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = docBuilder.newDocument();
                Element rootElement = doc.createElementNS("http://www.opengis.net/kml/2.2", "kml");
                doc.appendChild(rootElement);

                root = doc.createElement("Document");
                rootElement.appendChild(root);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Adds one Placemark named by the marker id. Its description holds coordinates, altitude
         * and a local-time timestamp with zone name, and its Point holds "lon, lat, alt".
         */
        public void addMark(DeviceModel marker) {
            Element placemark = doc.createElement("Placemark");
            root.appendChild(placemark);

            Element name = doc.createElement("name");
            name.appendChild( doc.createTextNode(String.valueOf(marker.getId())));
            placemark.appendChild(name);

            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

            Element description = doc.createElement("description");
            description.appendChild( doc.createTextNode(marker.getLatitude()+", "+marker.getLongitude()+"\nAltitude: "+marker.getAltitude()+" meters\nTime: " + timeFormat.format(new Date(marker.getUtc()))) );
            placemark.appendChild(description);

            Element point = doc.createElement("Point");
            placemark.appendChild(point);

            // Only a positive altitude adds altitudeMode absolute. Zero or negative altitude
            // leaves the KML default, which clamps the point to the ground.
            if(marker.getAltitude()>0.0) {
                Element altitudeMode = doc.createElement("altitudeMode");
                altitudeMode.appendChild( doc.createTextNode("absolute") );
                point.appendChild(altitudeMode);
            }

            Element coordinates = doc.createElement("coordinates");
            coordinates.appendChild( doc.createTextNode(marker.getLongitude()+", "+marker.getLatitude()+", "+marker.getAltitude()) );
            point.appendChild(coordinates);
        }
        /**
         * Adds one Placemark whose LineString joins every point of path in list order. The name
         * element is added only when pathName is non-null.
         */
        public void addPath(List<DeviceModel> path, String pathName) {
            Element placemark = doc.createElement("Placemark");
            root.appendChild(placemark);
            if(pathName!=null) {
                Element name = doc.createElement("name");
                name.appendChild(doc.createTextNode(pathName));
                placemark.appendChild(name);
            }

            Element linestring = doc.createElement("LineString");
            placemark.appendChild(linestring);

            Element extrude = doc.createElement("extrude");
            extrude.appendChild(doc.createTextNode("1"));
            linestring.appendChild(extrude);

            Element tesselate = doc.createElement("tesselate");
            tesselate.appendChild(doc.createTextNode("1"));
            linestring.appendChild(tesselate);

            Element altitudeMode = doc.createElement("altitudeMode");
            altitudeMode.appendChild(doc.createTextNode("absolute"));
            linestring.appendChild(altitudeMode);

            Element coordinates = doc.createElement("coordinates");
            String text = "";
            // One "lon,lat,alt" line per point, so latitude 55.1, longitude 37.2 and altitude 150
            // give "37.2,55.1,150".
            for (ListIterator<DeviceModel> it = path.listIterator(); it.hasNext(); ) {
                DeviceModel loc = it.next();
                text += loc.getLongitude() + "," + loc.getLatitude() + "," + loc.getAltitude() + "\n";
            }
            coordinates.appendChild(doc.createTextNode(text));
            linestring.appendChild(coordinates);
        }
        /**
         * Deletes any old file, then serializes the DOM straight to the file with indentation of 2
         * spaces. Returns 0 on success and 1 on any exception, like the string writers.
         */
        public int writeFile(File fileloc) {
            deleteOldExportFile(fileloc);
            try {

                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(fileloc);

                transformer.transform(source, result);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    }

    /**
     * Opens a folder picker for the export folder. Under the new storage API it uses the system
     * tree picker and reports to launcher; otherwise it uses the FolderChooser activity, whose
     * result always goes to AppFolderRequestLauncher.
     */
    public void dirDlg(ActivityResultLauncher<Intent> launcher) {
        if (FileUtils.isNewApiRequired()) {
            // The initial folder comes from FileUtils.getExportStorage, then from the saved
            // preference or app path. With neither, the picker opens without an initial location.
            String export_path=FileUtils.getExportStorage(this);
            if(export_path.isEmpty()) export_path=preferences.getString("pref_export_folder", Commons.getAppPath(ExportActivity.this));
            if(export_path.isEmpty()) {
                FileUtils.openStorageFolder(this, launcher);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) //only available on API 29 and higher
                FileUtils.openStorageFolder(this, CustomTools.getInitUri(this, export_path), launcher);
        } else {
            // FolderChooser starts at the current folder label in single-selection mode with the
            // app language. The filter is set to show all entries on the shared Operations
            // instance before launch.
            Intent intent = new Intent(getApplicationContext(), FolderChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            intent.putExtra("INITIAL_DIRECTORY", dirText.getText().toString());
            intent.putExtra("lang", Commons.getCurrentLocale(getApplicationContext()));
            Operations.getInstance(getApplicationContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
            AppFolderRequestLauncher.launch(intent);
        }
    }

    /**
     * Handles the tree picker opened from the folder row. It saves the grant, path preference and
     * label in the same way as ExportButtonRequestLauncher, but does not start an export.
     */
    private final ActivityResultLauncher<Intent> ChooseFolderRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(FileUtils.isNewApiRequired() && result.getResultCode()==RESULT_OK){
                    // On RESULT_OK the returned intent and its URI are used without a null check.
                    Uri opened_uri=result.getData().getData();
                    if(!FileUtils.writeStorageFolder(this, opened_uri, "export_folder_tree")){
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                        return;
                    }
                    String FilenamePart=FileUtils.getFullPathFromTreeUri(this, opened_uri);
                    if(FilenamePart.length() !=0){
                        preferences.edit().putString("export_folder_tree", opened_uri.toString()).commit();
                        preferences.edit().putString("pref_export_folder", FileUtils.getFullPathFromTreeUri(getApplicationContext(), opened_uri)).commit();
                        dirText.setText(FilenamePart);
                    }
                }
            });

    private int APP_FOLDER_REQUEST = 1;
    /**
     * Handles the FolderChooser result. The URI's path is kept as a plain file path in both the
     * label and "pref_export_folder", and the writers then use it through java.io.File.
     */
    private final ActivityResultLauncher<Intent> AppFolderRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode()==RESULT_OK){
                    Uri uri = result.getData().getData();
                    dirText.setText(uri.getPath());
                    preferences.edit().putString("pref_export_folder", uri.getPath()).commit();
                }
            });

    /**
     * Shows a dialog for editing the file name without extension. The field is prefilled with the
     * current name and the cursor is placed at the end.
     */
    private void setFileText(){
        MaterialAlertDialogBuilder alert=new MaterialAlertDialogBuilder(ExportActivity.this);
        alert.setMessage(getString(R.string.export_filename));

        final EditText edittext = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pads the text field 20 dp on each side.
        int dp20=Commons.convertDpToPixel(20, this);
        layout.setPadding(dp20, 0, dp20, 0);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setTextColor(getResources().getColor(R.color.color_text));
        // mutate() gives this field its own background drawable, so the color filter does not tint
        // other views that share the drawable.
        edittext.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        edittext.setText(fileText.getText());
        edittext.setSelection(edittext.getText().length());
        layout.addView(edittext);
        alert.setView(layout);
        alert.setOnCancelListener(dialog->dialog.dismiss());
        alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            // Empty input keeps the previous file name.
            if(edittext.getText().toString().equals("")) return;
            fileText.setText(edittext.getText().toString());
            dialog.dismiss();
        });
        alert.setNegativeButton(getString(com.lorvito.updater.R.string.cancel),
                (dialog, which) -> {
                    dialog.dismiss();
                });
        alert.show();
    }

}
