// Stand-in for com.aditya.filebrowser.fileoperations.Operations (file browser library, not served by any registry).
// Called members only: the one shared instance that holds the filter the choosers list with.
package com.aditya.filebrowser.fileoperations;

import android.content.Context;

import com.aditya.filebrowser.Constants;

public class Operations {
    private static Operations instance;
    private Constants.FILTER_OPTIONS mCurrentFilterOption = Constants.FILTER_OPTIONS.ALL;

    public static synchronized Operations getInstance(Context context) {
        if (instance == null) instance = new Operations();
        return instance;
    }

    public void setmCurrentFilterOption(Constants.FILTER_OPTIONS option) {
        mCurrentFilterOption = option;
    }

    /** Read by the choosers. */
    public Constants.FILTER_OPTIONS getmCurrentFilterOption() {
        return mCurrentFilterOption;
    }
}
