/*
 * Displays a tracker link as a QR code image and closes when the close button is tapped. The link
 * comes from the "link" intent extra and is encoded at 512 pixels by
 * TrackerLinkFragment.generateQrCode; if encoding throws WriterException, the stack trace is
 * printed and the image view stays empty.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.zxing.WriterException;

public class QrActivity extends AppCompatActivity {

    private ImageView qrImage;
    private Button closeButton;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context is attached first, then SplitCompat installs split resources
        // for this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.qr_activity_layout);
        RelativeLayout root = findViewById(R.id.qr_activity_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        qrImage = findViewById(R.id.qr_image);
        closeButton = findViewById(com.lorvito.updater.R.id.close_button);
        // Requires intent extras; a missing bundle throws here.
        String trackerLink = getIntent().getExtras().getString("link");
        Bitmap bitmap = null;
        try {
            bitmap = TrackerLinkFragment.generateQrCode(trackerLink, 512);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if(bitmap != null) {
            qrImage.setImageBitmap(bitmap);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
