/*
 * Loads the account on start and again after each payment attempt. Each time it stores the reply
 * through TarifParams and then shows the stored tariff name and balance. The calculate button only
 * fills the sum field. buy checks the sum, posts the request on a background thread and shows the
 * server's result code in a dialog from the UI thread. The login and password come from the
 * default preferences.
 */
package com.app.rtt.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.PaymentActivityLayoutBinding;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Locale;
import java.util.Map;

/**
 * Tops up the balance: shows the account's tariff and balance (rttinfo.php, kept by TarifParams),
 * fills the sum as a month of the tariff for the account's own trackers and sends the sum or a
 * certificate code to the tparam script (act=payment), which hands it to the payment service. The
 * answer is shown and the account is reloaded.
 */
public class PaymentActivity extends AppCompatActivity {
    private final String Tag = "RTTViewer_PaymentActivity";
    private PaymentActivityLayoutBinding binding;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Lets this activity use code and resources delivered in split APKs; it runs in
        // attachBaseContext, after the base context is set.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = PaymentActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.paymentActivityLayoutRoot);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.calc_apply_button));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        binding.calcButton.setOnClickListener(view -> calc());
        binding.buyButton.setOnClickListener(view -> buy());
        loadAccount();
    }

    private void loadAccount() {
        binding.progress.setVisibility(View.VISIBLE);
        Connection.TaskAccountInfoThread thread = new Connection.TaskAccountInfoThread(this);
        thread.setParams(preferences.getString("pref_lgt_login", ""), preferences.getString("pref_lgt_passwd", ""), Commons.getCurrentLocale(this));
        thread.delegate = output -> {
            binding.progress.setVisibility(View.GONE);
            // An empty or missing reply keeps the stored tariff values, so the fields below show
            // what the last successful load saved.
            if (output == null || output.isEmpty()) CustomTools.ShowToast(this, getString(R.string.error_no_load_data));
            else new TarifParams(this).setParamsFromJson(output);
            // A fresh TarifParams rereads the stored values, including any just written by
            // setParamsFromJson.
            TarifParams tarifParams = new TarifParams(this);
            binding.tarifText.setText(tarifParams.getTarifName());
            binding.balanceText.setText(tarifParams.getBalance() + " " + tarifParams.getCurrency());
        };
        thread.start();
    }

    /**
     * The sum of a month of the tariff (cost in hundredths) for the account's own trackers of the
     * stored device list.
     */
    private void calc() {
        int own = 0;
        try {
            for (Commons.DeviceInfo info : Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), false))
                if (info.GetUsername().equals(getString(R.string.mydevice))) own++;
        } catch (JSONException e) {
            Logger.e(Tag, "Device list does not parse", e, false);
        }
        // The cost is in hundredths. For example, a cost of 15000 with 3 own trackers gives 15000
        // * 3 / 100.0 = 450.00. Locale.US keeps the point as the decimal mark, so buy can parse
        // the value back.
        binding.priceEdit.setText(String.format(Locale.US, "%.2f", new TarifParams(this).getTarifCost() * own / 100.0));
    }

    private void buy() {
        String sum = binding.priceEdit.getText().toString().trim(), cert = binding.sertEdit.getText().toString().trim();
        double value;
        try {
            value = Double.parseDouble(sum);
        } catch (NumberFormatException e) {
            // Text that is not a number counts as 0, which passes only together with a certificate
            // code.
            value = 0;
        }
        if (cert.isEmpty() && value <= 0) {
            binding.priceLayout.setError(getString(R.string.field_required));
            return;
        }
        binding.priceLayout.setError(null);
        binding.progress.setVisibility(View.VISIBLE);
        Map<String, String> params = Commons.accountParams(this, "payment", null);
        // The sum is sent as the trimmed text as typed, not as the parsed value, and an empty
        // certificate is still sent.
        params.put("sum", sum);
        params.put("cert", cert);
        new Thread(() -> {
            String response = HttpTools.get_https_post_response(this, WebApi.getParamPhpPath(this), params);
            Logger.v(Tag, "Payment answer: " + response, false);
            String code = "";
            try {
                // Takes the server's result code from the first object; a reply that does not
                // parse leaves the code empty.
                code = String.valueOf(new JSONArray(response).getJSONObject(0).optInt("result"));
            } catch (JSONException | NullPointerException e) {
                Logger.e(Tag, "Payment answer does not parse", e, false);
            }
            String result = code;
            runOnUiThread(() -> {
                binding.progress.setVisibility(View.GONE);
                // 1008 and 1007 have their own messages; any other code, including an empty one,
                // is translated by TranslateConfirmLoginCode.
                Commons.showAlertDialog(this, result.equals("1008") ? getString(R.string.payment_not_paid)
                        : result.equals("1007") ? getString(R.string.payment_cert_error) : Connection.TranslateConfirmLoginCode(this, result));
                // Reloads the account so that the balance shown reflects the payment.
                loadAccount();
            });
        }).start();
    }
}
