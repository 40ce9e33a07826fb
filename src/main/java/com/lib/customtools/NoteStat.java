package com.lib.customtools;

/**
 * How often and when a note was last shown; stored as JSON in the "notes_list" preference.
 */
public class NoteStat {
    private int id;
    private long lastShowTime;
    private int showCount;

    public NoteStat(int id, long lastShowTime, int showCount) {
        this.id = id;
        this.lastShowTime = lastShowTime;
        this.showCount = showCount;
    }

    public int getId() {
        return id;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public int getShowCount() {
        return showCount;
    }

    public void incrementShowCount() {
        showCount++;
    }

    public void setNow() {
        lastShowTime = System.currentTimeMillis();
    }
}
