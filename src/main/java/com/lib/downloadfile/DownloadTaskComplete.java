package com.lib.downloadfile;

/**
 * Called when a file download finishes; the argument is the download's result.
 */
public interface DownloadTaskComplete {
    void download_process_finish(int loaded);
}
