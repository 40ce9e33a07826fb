package com.lorvito.updater;

/**
 * Values shared by the update check.
 */
public class Constants {
    /**
     * When the next update check is due after a found update was notified: one day after the
     * process started.
     */
    public static final long NEXT_UPDATE_TIME = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
}
