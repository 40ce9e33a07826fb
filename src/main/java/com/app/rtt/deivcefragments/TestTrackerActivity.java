/*
 * Runs a single server check of whether a tracker has started sending. The button checks the
 * entered IMEI and the network, then posts a testport request on a plain thread with the port from
 * the intent. The reply is handled on the main thread, where the button and progress bar are reset
 * before the JSON is examined. Only a reply with result 1000 and data 1 closes the screen with a
 * result; every other outcome leaves it open with a message in the status text.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Connection test of a new tracker: shows the server (extra "server") and port (extra "port") the
 * tracker must send to and asks the server whether data from the entered IMEI arrived
 * (tparam.php, act=testport: [{"result":1000,"data":0|1,"port"}]). When it did, the screen
 * finishes with the extras "imei" and "port"; otherwise it returns no data.
 */
public class TestTrackerActivity extends AppCompatActivity {
    private final String Tag = "TestTracker";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.test_tracker_layout);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), findViewById(R.id.test_tracker_layout_root));
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.test_port_title));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        // The port is used both in the request and as the fallback value of the returned port.
        String port = getIntent().getStringExtra("port");
        TextView serverText = findViewById(R.id.server_text);
        serverText.setText(getString(R.string.add_tracker_server) + " " + getIntent().getStringExtra("server") + "\n"
                + getString(R.string.add_tracker_port) + " " + port);
        TextInputEditText imeiEdit = findViewById(R.id.imei_edit);
        TextView statusText = findViewById(R.id.status_text);
        ProgressBar progress = findViewById(R.id.progress);
        Button testButton = findViewById(R.id.test_button);

        testButton.setOnClickListener(view -> {
            // Spaces are stripped, so a grouped IMEI such as 35 1234 5678 is sent as 3512345678.
            String imei = imeiEdit.getText().toString().replace(" ", "");
            if (imei.isEmpty()) {
                CustomTools.ShowToast(this, getString(R.string.add_tracker_imei_empty));
                return;
            }
            if (!CustomTools.haveNetworkConnection(this, Tag)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }
            // Disabling the button blocks a second request until this request's reply has been
            // handled.
            testButton.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            Map<String, String> params = Commons.accountParams(this, "testport", imei);
            params.put("port", port);
            Context context = getApplicationContext();
            new Thread(() -> {
                // This is a blocking network call, so it runs off the main thread.
                String output = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
                // Views may only be changed on the main thread, so the reply handling is posted
                // there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Logger.i(Tag, "Test port result: " + output, true);
                    testButton.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    try {
                        // Only the first element of the reply array is read. A reply that is not
                        // such an array throws JSONException and shows the timeout text.
                        JSONObject result = new JSONArray(output).getJSONObject(0);
                        // Any code other than 1000 is a server error, and Commons.getTparamError
                        // turns it into text.
                        if (result.getInt("result") != 1000) {
                            statusText.setText(Commons.getTparamError(context, result.getInt("result")));
                        } else if (result.getInt("data") == 1) {
                            CustomTools.ShowToast(context, getString(R.string.test_port_ok));
                            // The port from the reply is used when present; otherwise the port
                            // that was sent is returned.
                            setResult(RESULT_OK, new Intent().putExtra("imei", imei).putExtra("port", result.optString("port", port)));
                            finish();
                        } else {
                            // Result 1000 with data 0 means the request worked but nothing from
                            // this IMEI has arrived yet. The user can press the button again.
                            statusText.setText(getString(R.string.test_port_no_data));
                        }
                    } catch (JSONException e) {
                        statusText.setText(getString(R.string.device_load_timeout_error));
                    }
                });
            }).start();
        });
    }
}
