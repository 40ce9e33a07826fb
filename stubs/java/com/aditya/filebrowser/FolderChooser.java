// Stand-in for com.aditya.filebrowser.FolderChooser (file browser library, not served by any registry).
// The FileChooser listing, where the OK button returns the folder shown (RESULT_OK, its file:// Uri as data).
package com.aditya.filebrowser;

public class FolderChooser extends FileChooser {

    @Override
    boolean choosesFolders() {
        return true;
    }
}
