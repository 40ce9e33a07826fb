// Stand-in for com.aditya.filebrowser.Constants (file browser library, not served by any registry).
// Called members only: the selection mode put in the chooser's "SELECTION_MODE" extra and the listing filters.
package com.aditya.filebrowser;

public class Constants {

    public enum SELECTION_MODES { SINGLE_SELECTION }

    public enum FILTER_OPTIONS { ALL, FOLDER }
}
