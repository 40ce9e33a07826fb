/*
 * Scans a code with the camera and returns its text to the caller in the "result" extra. Camera
 * permission is checked on create and, if missing, requested through PermissionActivity, whose
 * result is handled by RequestCameraLauncher. onResume sets a cancelled result by default and
 * starts the camera only once permission is granted; handleResult replaces that with RESULT_OK and
 * the scanned text, then finishes.
 */
package com.app.rtt.deivcefragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.zxing.Result;
import com.lib.customtools.CustomTools;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler{
    private ZXingScannerView mScannerView;
    private static final int REQUEST_CAMERA = 1;
    /**
     * Static and not assigned in this class, so it keeps the default 0 that startCamera receives.
     */
    private static int camId;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        // Only a toast is shown here; the camera itself is started in onResume, which runs after
        // onCreate.
        if (checkPermission()) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.permission_granted_text), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            requestPermission();
        }

    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        // Returning from PermissionActivity resumes this activity, so onResume checks the
        // permission again and starts the camera if it was granted.
        PermissionActivity.startForResult(this,
                new String[]{Manifest.permission.CAMERA},
                RequestCameraLauncher
        );

    }

    private final ActivityResultLauncher<Intent> RequestCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Both branches show a toast; on denial, a retry dialog appears only if the system says a
        // rationale should be shown, so after a "don't ask again" denial the user sees just the
        // toast.
        if (CustomTools.check_permission(QrCodeScannerActivity.this, Manifest.permission.CAMERA)) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.permission_granted_text), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.permission_denied_text), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showMessageOKCancel(getString(R.string.permission_need_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Relaunches through the same launcher, so this callback runs
                                // again with the new outcome.
                                PermissionActivity.startForResult(QrCodeScannerActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        RequestCameraLauncher
                                );
                            }
                        });
            }
        }
    });

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new MaterialAlertDialogBuilder(QrCodeScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(com.lorvito.updater.R.string.cancel), null)
                .create()
                .show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so leaving by the back button reports RESULT_CANCELED with an empty
        // result; a successful scan overwrites it.
        Intent i = new Intent();
        i.putExtra("result", "");
        setResult(RESULT_CANCELED,i);
        if(checkPermission()) {
            if (mScannerView == null) {
                mScannerView = new ZXingScannerView(this);
                setContentView(mScannerView);
            }
            // The handler is set before the camera starts so that decoded frames reach
            // handleResult.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(camId);         // Start camera on resume
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause; onResume starts it again
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();           // Stop camera
        mScannerView = null;

    }

    @Override
    public void handleResult(Result rawResult) {
        // The decoded text is returned as is, with no format check.
        String trackerCode = rawResult.getText();
        Intent i = new Intent();
        i.putExtra("result", trackerCode);
        setResult(RESULT_OK,i);
        finish();
    }
}
