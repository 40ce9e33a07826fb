package com.app.rtt.traffic;

import java.io.File;

/**
 * File helpers of the traffic layer.
 */
public class Algorithms {

    /**
     * Deletes the folder's files and sub-folders and the folder itself; a missing folder is left
     * alone. True when nothing of it is left.
     */
    public static boolean removeAllFiles(File dir) {
        if (dir == null || !dir.exists())
            return true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    removeAllFiles(file);
                else
                    file.delete();
            }
        }
        return dir.delete();
    }
}
