package com.app.rtt.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root view of paint_help_layout. It is only inflated from XML, so the XML constructor is the one
 * needed.
 */
public class TransparentPanelDlgs extends RelativeLayout {
    public TransparentPanelDlgs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
