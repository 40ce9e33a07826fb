// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart, not served by any registry).
// Called members only: its one caller (ReportMethods.generateOilSensorReportFile) takes a LineChart parameter
// and uses none of its members, so this is the view type and its constructors, with no data API.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
