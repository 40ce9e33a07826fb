/*
 * Shows a list of countries, or the currencies of one country, and returns the tapped entry to the
 * screen that opened it. The country data is parsed from a JSON string kept in the default shared
 * preferences under "country_request_list". The "mode" and "cc" extras set by the two static
 * launch helpers decide which list is shown. A tap sets RESULT_OK with the country code or
 * currency under "value" and finishes. Leaving any other way keeps the RESULT_CANCELED set in
 * onCreate.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.Country;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class CountryActivity extends AppCompatActivity {
    /**
     * Passed as the "mode" extra. Any value other than COUNTRY_MODE makes onCreate look for
     * currencies instead of countries.
     */
    public static final int COUNTRY_MODE = 1;
    public static final int CURRENCY_MODE = 2;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ArrayList<Country> countryArrayList;
    private final String Tag = "CountryActivity";
    private CountryAdapter adapter;
    private SharedPreferences preferences;
    private int mode;
    /**
     * Filled from the "cc" extra. getStringExtra gives null if the extra is absent, and
     * equalsIgnoreCase(null) is false, so in that case no country matches.
     */
    private String countryCode= "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context from Commons must be handed to super here so resources load
        // in that locale. SplitCompat.installActivity then makes split-install module code and
        // resources reachable from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(Tag, "Start activity", true);
        Commons.initLocale(this);
        setContentView(R.layout.country_activity_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v->finish());

        recyclerView = findViewById(R.id.country_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        Intent intent = getIntent();
        if (intent != null){
            // Without a "mode" extra the screen falls back to the country list.
            mode = intent.getIntExtra("mode", COUNTRY_MODE);
            countryCode = intent.getStringExtra("cc");
        }

        // An empty or missing string skips parsing and leaves the list null. The next check then
        // swaps in an empty list, so the loop and the size calls below always have a list.
        String jsonData = preferences.getString("country_request_list", "");
        if(jsonData != null && jsonData.length() != 0)
            countryArrayList = Country.getAllCountryFromJson(jsonData);
        if (countryArrayList == null)
            countryArrayList = new ArrayList<>();
        Set<String> currencyList = null;

        // In currency mode the first country whose code matches cc ignoring case supplies the
        // currencies; for example "us" matches a country with code "US".
        if (mode != COUNTRY_MODE){
            for (Country country: countryArrayList){
                if (country.getCode().equalsIgnoreCase(countryCode)){
                    currencyList = country.getAvailableCurrencies();
                    break;
                }
            }
            if (currencyList != null){
                Logger.v(Tag, "Mode: "  + " Select currency. Currency list size = " + currencyList.size(), true);
                adapter = new CountryAdapter(currencyList);
            }
        }else {
            Logger.v(Tag, "Mode: "  + " Select country. Country list size = " + countryArrayList.size(), true);
            adapter = new CountryAdapter(countryArrayList);
        }
        recyclerView.setAdapter(adapter);
        // Set before any tap so that the back arrow or the system back returns RESULT_CANCELED.
        // Only a row click in ModelViewHolder overrides it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is chosen from the mode read in onCreate, which always runs before onResume.
        if (mode == COUNTRY_MODE){
            toolbar.setTitle(R.string.select_country);
        }
        else {
            toolbar.setTitle(R.string.select_currency);
        }
    }

    /**
     * Both helpers send the same extras, and the chosen value comes back through the launcher's
     * result callback. The Fragment overload builds the intent from the fragment's context instead
     * of an activity.
     */
    public static void startActivityForResult(Activity sourceActivity, int mode, String countryCode, ActivityResultLauncher<Intent> resultLauncherItem){
        Intent intent = new Intent(sourceActivity, CountryActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("cc", countryCode);
        resultLauncherItem.launch(intent);
    }

    public static void startActivityForResult(Fragment sourceFragment, int mode,  String countryCode,ActivityResultLauncher<Intent> resultLauncherItem){
        Intent intent = new Intent(sourceFragment.getContext(), CountryActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("cc", countryCode);
        resultLauncherItem.launch(intent);
    }

    private class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ModelViewHolder>{
        private ArrayList<Country> countryArrayList;
        private ArrayList<String> currencyList;
        private View view;
        private int mode;

        public CountryAdapter(ArrayList<Country> countryArrayList) {
            this.countryArrayList = countryArrayList;
            // Mode 1 here means rows come from Country objects; the currency constructor uses 2.
            this.mode = 1;
        }

        /**
         * Copies the set into a list kept in String natural order, so rows are stable between
         * runs. For example {"USD","EUR"} becomes ["EUR","USD"].
         */
        public CountryAdapter(Set<String> currency) {
            this.currencyList = new ArrayList<>();
            for (String it: currency){
                this.currencyList.add(it);
                Collections.sort(this.currencyList);
            }
            this.mode = 2;
        }


        @NonNull
        @Override
        public ModelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item_layout, parent, false);
            return new ModelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ModelViewHolder holder, int position) {
            // The row text is the country name in country mode and the raw currency string
            // otherwise.
            if (mode == 1)
                holder.nameText.setText(countryArrayList.get(position).getCountry());
            else
                holder.nameText.setText(currencyList.get(position));
        }

        @Override
        public int getItemCount() {
            // The count comes from whichever list the constructor filled; the other one stays
            // null.
            if (countryArrayList != null)
                return countryArrayList.size();
            else
                return currencyList.size();
        }

        public class ModelViewHolder extends RecyclerView.ViewHolder{
            private TextView nameText;
            private final CardView cardView;
            private final CheckBox checkBox;
            private final ImageView icon;

            public ModelViewHolder(View view) {
                super(view);
                this.nameText = view.findViewById(R.id.name_text);
                this.cardView = view.findViewById(R.id.tracker_recycle);
                checkBox = view.findViewById(R.id.check_item);
                icon = view.findViewById(R.id.icon_image);
                // The shared item layout has a checkbox and an icon this screen does not use.
                // INVISIBLE still keeps the icon's space, so text alignment matches other lists
                // using the layout.
                checkBox.setVisibility(View.GONE);
                icon.setVisibility(View.INVISIBLE);
                this.cardView.setOnClickListener(v->{
                    // getAdapterPosition is -1 when the holder is no longer bound to a row, and
                    // such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != -1){
                        Intent intent = new Intent();
                        // Returns the country code, not the displayed name, in country mode.
                        // setResult and finish belong to the outer activity, so the caller
                        // receives the value as soon as this screen closes.
                        intent.putExtra("value", mode == 1 ? countryArrayList.get(position).getCode() : currencyList.get(position));
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
            }
        }
    }
}
