/*
 * Holds one SMS command collection and moves lists of them between memory and JSON through Gson.
 * exportToFile writes a whole list to a path. The two importFromFile overloads open either a plain
 * path or a document URI and pass the stream to read, which parses the same list shape back. Every
 * failure is logged and returned as false or null rather than thrown, so callers must test the
 * return value.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A named set of SMS commands and the trackers (hide codes) it is assigned to. The lists are kept
 * as Gson in the preference "sms_collection_" + login; export files hold the same Gson.
 */
public class SmsCollection {
    private static final String Tag = "SmsCollection";
    /**
     * Each new object gets its creation time as id. Gson keeps this default only when the JSON has
     * no id, because the implicit no-argument constructor runs before the stored fields are set.
     */
    private long id = System.currentTimeMillis();
    private String name = "";
    private String description = "";
    private ArrayList<SmsCommand> smsList = new ArrayList<>();
    /**
     * Holds the hide codes of the assigned trackers. Because it is a set, adding a code twice
     * keeps one entry and removing an absent code does nothing.
     */
    private Set<String> assignedTrackers = new HashSet<>();

    /** One command: a name for the user and the SMS text sent to the tracker. */
    public static class SmsCommand {
        private String name;
        private String command;

        public SmsCommand(String name, String command) {
            this.name = name;
            this.command = command;
        }

        public String getName() { return name; }
        public String getCommand() { return command; }
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /**
     * Returns the live list, not a copy, so a caller that adds or removes commands changes this
     * collection directly.
     */
    public ArrayList<SmsCommand> getSmsList() { return smsList; }
    public Set<String> getAssignedTrackers() { return assignedTrackers; }

    public boolean isTrackerAssigned(String code) {
        return assignedTrackers.contains(code);
    }

    public void addTracker(String code) {
        assignedTrackers.add(code);
    }

    public void removeTracker(String code) {
        assignedTrackers.remove(code);
    }

    public static boolean exportToFile(ArrayList<SmsCollection> list, String path) {
        // Try-with-resources closes the writer before the method returns, so true means the JSON
        // reached the file. A failure while closing also ends in the catch and returns false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            new Gson().toJson(list, writer);
            return true;
        } catch (Exception e) {
            Logger.e(Tag, "Export to " + path + " failed: " + e, false);
            return false;
        }
    }

    /** The collections of a file, null when it cannot be read. */
    public static ArrayList<SmsCollection> importFromFile(String path) {
        try (InputStream stream = new FileInputStream(path)) {
            return read(stream);
        } catch (Exception e) {
            Logger.e(Tag, "Import from " + path + " failed: " + e, false);
            return null;
        }
    }

    public static ArrayList<SmsCollection> importFromFile(Context context, DocumentFile file) {
        try (InputStream stream = context.getContentResolver().openInputStream(file.getUri())) {
            return read(stream);
        } catch (Exception e) {
            Logger.e(Tag, "Import from " + file.getUri() + " failed: " + e, false);
            return null;
        }
    }

    /**
     * The caller's try block owns and closes the stream. An empty file makes Gson return null, not
     * an empty list.
     */
    private static ArrayList<SmsCollection> read(InputStream stream) {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        return new Gson().fromJson(reader, new TypeToken<ArrayList<SmsCollection>>() {}.getType());
    }
}
