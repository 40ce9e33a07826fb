// Stand-in for com.aditya.filebrowser.FileChooser (file browser library, not served by any registry).
// An activity that lists the device's files from the "INITIAL_DIRECTORY" extra (or external storage when that is
// empty or missing); a tap on a folder opens it, ".." goes up, a tap on a file returns RESULT_OK with the file's
// Uri (file://) as the result Intent's data. With the FOLDER filter of Operations only folders are listed.
package com.aditya.filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.aditya.filebrowser.fileoperations.Operations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser extends AppCompatActivity {
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File current;

    /** FolderChooser returns folders instead of files. */
    boolean choosesFolders() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (choosesFolders()) {
            Button choose = new Button(this);
            choose.setText(android.R.string.ok);
            choose.setOnClickListener(v -> finishWith(current));
            layout.addView(choose);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory()) show(entry);
            else if (!choosesFolders()) finishWith(entry);
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        String initial = getIntent().getStringExtra("INITIAL_DIRECTORY");
        show(initial != null && new File(initial).isDirectory() ? new File(initial) : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        current = dir;
        setTitle(dir.getPath());
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        boolean foldersOnly = Operations.getInstance(this).getmCurrentFilterOption() == Constants.FILTER_OPTIONS.FOLDER;
        for (File file : files) {
            if (foldersOnly && !file.isDirectory()) continue;
            entries.add(file);
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    private void finishWith(File chosen) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        finish();
    }
}
