/*
 * Holds one tracker's calibration tables through the base TparamViewModel, adds save and delete
 * requests, and parses rows from a text file in the background. Creating a model stores it in the
 * static instance, so an editor screen can send through the list screen's model via getInstance().
 * onCleared drops that reference only if no newer model has replaced it. File import runs on the
 * app executor and publishes the rows and a result code together on the main thread.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.App_Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The calibration tables of one tracker (tparam.php act=tables, table_save, table_delete), see
 * TparamViewModel, and the rows read from a file for CreateTableActivity. The model made last is
 * getInstance(), so that the editor saves through the list's model and the list reloads.
 */
public class TarrViewModel extends TparamViewModel<TarrViewModel.Table> {
    /**
     * Holds the newest model created. It may be null once that model is cleared, so callers of
     * getInstance() must check.
     */
    private static TarrViewModel instance;
    private final MutableLiveData<ArrayList<Row>> importData = new MutableLiveData<>();
    private int importResult;

    public TarrViewModel(@NonNull Application application, String imei) {
        super(application, imei, "tables", new TypeToken<ArrayList<Table>>() {}.getType());
        instance = this;
    }

    public static TarrViewModel getInstance() {
        return instance;
    }

    @Override
    protected void onCleared() {
        // Only the current instance clears the field, so an older model cleared after a newer one
        // was created does not erase the newer reference.
        if (instance == this) instance = null;
    }

    public MutableLiveData<String> getSendData() {
        return sendData;
    }

    public void deleteTable(String imei, Table table) {
        send("table_delete", imei, values("id", table.id));
    }

    /** Saves the table in place of the one with oldId ("" for a new one); rows go as the Gson of the list. */
    public void sendTableToServer(String imei, Table table, String oldId) {
        // The rows go as one JSON string with the field names realValue and viewValue, for example
        // [{"realValue":"0","viewValue":"0"}].
        send("table_save", imei, values("id", table.id, "oldid", oldId, "name", table.name, "rows", new Gson().toJson(table.rows)));
    }

    public MutableLiveData<ArrayList<Row>> getImportData() {
        return importData;
    }

    /** 0 read (the rows in getImportData()), 1 the file could not be read, 2 a line is not "real;view" (or "," or tab). */
    public int getImportResult() {
        return importResult;
    }

    public void importRowsFromFile(DocumentFile file) {
        importRows(file.getUri());
    }

    public void importRowsFromFile(String uri) {
        importRows(Uri.parse(uri));
    }

    private void importRows(Uri uri) {
        App_Application.getInstance().getExecutorService().execute(() -> {
            ArrayList<Row> rows = new ArrayList<>();
            int code = 0;
            try (InputStream in = getApplication().getContentResolver().openInputStream(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // The loop also stops as soon as code becomes nonzero, so reading ends at the
                // first malformed line.
                for (String line = reader.readLine(); line != null && code == 0; line = reader.readLine()) {
                    if (line.trim().isEmpty()) continue;
                    // A semicolon, comma or tab separates the two values. For example, 10;100
                    // gives two parts, but 1,5;20 gives three and sets code 2.
                    String[] values = line.split("[;,\t]");
                    if (values.length == 2) rows.add(new Row(values[0].trim(), values[1].trim()));
                    else code = 2;
                }
            } catch (IOException | RuntimeException e) {
                Logger.e("TarrViewModel", "Import " + uri, e, false);
                code = 1;
            }
            int read = code;
            // On any error the rows read so far are dropped, and observers receive an empty list.
            ArrayList<Row> values = read == 0 ? rows : new ArrayList<>();
            // setValue must run on the main thread. Setting importResult first means an observer
            // that reads getImportResult() sees the code that belongs to this list.
            new Handler(Looper.getMainLooper()).post(() -> {
                importResult = read;
                importData.setValue(values);
            });
        });
    }

    public static class Table {
        /**
         * These defaults give a new Table, or one parsed from JSON without these keys, an empty
         * id, name and row list.
         */
        private String id = "", name = "";
        private ArrayList<Row> rows = new ArrayList<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<Row> getRows() {
            return rows;
        }
    }

    /** A sensor's value (real) and what is shown for it (view). */
    public static class Row {
        private String realValue, viewValue;

        public Row(String realValue, String viewValue) {
            this.realValue = realValue;
            this.viewValue = viewValue;
        }

        public String getRealValue() {
            return realValue;
        }

        public void setRealValue(String realValue) {
            this.realValue = realValue;
        }

        public String getViewValue() {
            return viewValue;
        }

        public void setViewValue(String viewValue) {
            this.viewValue = viewValue;
        }
    }

    public static class TarrViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String imei;

        public TarrViewModelFactory(Application application, String imei) {
            this.application = application;
            this.imei = imei;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored. The factory exists so that the tracker IMEI reaches the
            // constructor.
            return (T) new TarrViewModel(application, imei);
        }
    }
}
