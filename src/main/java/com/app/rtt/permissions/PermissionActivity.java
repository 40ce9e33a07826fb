/*
 * Walks the user through runtime permissions one page at a time and finishes once the last page is
 * passed. The static helpers keep only the permissions not yet granted and pass them in the
 * "permissions" extra. onCreate builds a ViewPager with one PermissionFragment per permission,
 * indexed in the same order as that array. Swiping and tab taps are blocked, so pages change only
 * through nextPage. The next button asks the system for the current permission, or offers the app
 * settings screen when the system will no longer ask. The permission callback, the return from
 * settings and the dialog's decline button each move to the next page, and a granted storage
 * permission first sets up the folder preferences in setPaths.
 */
package com.app.rtt.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Request code used by start(), so callers can match this activity's result in their own
     * onActivityResult.
     */
    public static final int REQUEST_PERMISSION_ACTIVITY = 9001;
    private final static String Tag= "PermissionActivity";
    /**
     * Results with this code move straight to the next page and skip the storage folder setup.
     */
    private final static int REQUEST_FIRST_RUN= 10000;
    /**
     * Request code for returning from the app details settings screen opened by showNoAskDialog.
     */
    private final static int DIALOG_PERMISSION_REQUEST= 5000;
    private final static int BACKGROUND_REQUEST= 5001;
    /**
     * Passed with each permission request; onRequestPermissionsResult does not check the code.
     */
    private final static int WRITE_REQUEST= 5002;
    /**
     * Filled only from the "permissions" extra; pager position i shows permissions[i].
     */
    private String[] permissions;
    private TabLayout tabLayout;
    private ScreenPagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * When true, onResume clears it and advances a page; it is kept across recreation through the
     * saved state bundle.
     */
    private boolean isPermissionSystemOpened= false;
    private Button nextButton;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context must be attached before SplitCompat installs split resources
        // on top of it.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Commons.initLocale(this);
        setContentView(R.layout.permission_activity_layout);
        RelativeLayout root = findViewById(R.id.permissions_activity_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(),root);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        viewPager= findViewById(R.id.view_pager);
        tabLayout =findViewById(R.id.tab_layout);
        nextButton= findViewById(com.lorvito.updater.R.id.next_button);
        if (this.getIntent()!=null)
            if (this.getIntent().getExtras()!=null)
                permissions= this.getIntent().getExtras().getStringArray("permissions");
        // Only the visible page's fragment is moved to the resumed state.
        adapter=new ScreenPagerAdapter(getSupportFragmentManager(),FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,permissions);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // A single permission needs no page indicator, so the tab strip is hidden.
        if (permissions.length<=1)
            tabLayout.setVisibility(View.GONE);
        // Disabling the tab views stops the user from jumping to another page by tapping a tab.
        for (View v: tabLayout.getTouchables())
            v.setEnabled(false);
        // Consuming every touch event blocks swiping, so only the button logic can change pages.
        viewPager.setOnTouchListener((v, event) -> {
            return true;
        });

        // If the current permission is already granted, the button just advances; otherwise it
        // requests the permission or falls back to the settings dialog.
        nextButton.setOnClickListener(v -> {
            if (!CustomTools.check_permission(this, permissions[viewPager.getCurrentItem()])){
                // The system is asked when it reports a rationale is due or when
                // "first_<permission>" is still at its default of true. For example, on the first
                // tap for CAMERA the rationale is false but the flag is true, so the request goes
                // out. After the user refuses for good, both are false and the dialog is shown
                // instead.
                if (shouldShowRequestPermissionRationale(permissions[viewPager.getCurrentItem()]) || preferences.getBoolean("first_" + permissions[viewPager.getCurrentItem()], true)) {
                    // commit() writes the flag synchronously, so a later tap always sees this
                    // permission as already asked once.
                    preferences.edit().putBoolean("first_" + permissions[viewPager.getCurrentItem()], false).commit();
                    ActivityCompat.requestPermissions(this, new String[]{permissions[viewPager.getCurrentItem()]}, WRITE_REQUEST);
                }
                else showNoAskDialog();

            } else setNextPage();

        });

        if (icicle!=null) {
            int position= icicle.getInt("position");
            // The bounds check keeps a restored position from pointing past the end of the page
            // list.
            if (position < adapter.getCount())
                viewPager.setCurrentItem(position);
            isPermissionSystemOpened=icicle.getBoolean("permission");
        }
    }


    /**
     * Advances one page, or finishes on the last one. With three permissions, index 2 fails 2 < 2,
     * so the activity finishes.
     */
    private void nextPage(){
        if (viewPager.getCurrentItem()<permissions.length-1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else this.finish();
    }




    private void setNextPage(){

        // Only the storage page with the permission actually granted triggers the folder setup
        // before moving on.
        if (permissions[viewPager.getCurrentItem()].equals("android.permission.WRITE_EXTERNAL_STORAGE") &&  CustomTools.check_permission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) )
        {
            setPaths();
        }
      nextPage();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_FIRST_RUN){
            nextPage();
        }
        // Returning from app settings goes through setNextPage, so storage granted there still
        // gets its folders.
        if (requestCode==DIALOG_PERMISSION_REQUEST)
            setNextPage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Advances whatever the grant result, so a denied permission simply moves on to the next
        // page.
        setNextPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPermissionSystemOpened) {
            Logger.v(Tag, "Location back settings", false);
            isPermissionSystemOpened=false;
            nextPage();
        }

    }

    /**
     * Keeps the input order of permissions that are not yet granted. It launches only if at least
     * one remains and returns true; false means all are granted and nothing was started.
     */
    public static boolean start(Activity activity, String[] permissions){
        List<String> notallowed_permissions= new LinkedList<>();
        for (String s:permissions)
            if (!CustomTools.check_permission(activity,s))
                notallowed_permissions.add(s);
        if (notallowed_permissions.size()!=0) {
            Intent intent = new Intent(activity, PermissionActivity.class);
            String[] temp = new String[notallowed_permissions.size()];
            notallowed_permissions.toArray(temp);
            intent.putExtra("permissions", temp);
            activity.startActivityForResult(intent, REQUEST_PERMISSION_ACTIVITY);
            return true;
        }
        return false;
    }

    /**
     * Same filtering as start(), but launches through the caller's ActivityResultLauncher.
     */
    public static boolean startForResult(Activity activity, String[] permissions, ActivityResultLauncher resultLauncher){
        List<String> notallowed_permissions= new LinkedList<>();
        for (String s:permissions)
            if (!CustomTools.check_permission(activity,s))
                notallowed_permissions.add(s);
        if (notallowed_permissions.size()!=0) {
            Intent intent = new Intent(activity, PermissionActivity.class);
            String[] temp = new String[notallowed_permissions.size()];
            notallowed_permissions.toArray(temp);
            intent.putExtra("permissions", temp);
            resultLauncher.launch(intent);
            return true;
        }
        return false;
    }

    /**
     * Returns null when every permission is already granted, so callers must check before
     * launching.
     */
    public static Intent getIntent(Context context, String[] permissions){
        List<String> notallowed_permissions= new LinkedList<>();
        for (String s:permissions)
            if (!CustomTools.check_permission(context,s))
                notallowed_permissions.add(s);
        if (notallowed_permissions.size()!=0) {
            Intent intent = new Intent(context, PermissionActivity.class);
            String[] temp = new String[notallowed_permissions.size()];
            notallowed_permissions.toArray(temp);
            intent.putExtra("permissions", temp);
            return intent;
        }
        return null;
    }

    /**
     * Uses the fragment's context for both the checks and the intent, so the fragment must be
     * attached when this is called.
     */
    public static boolean startForResult(Fragment fragment, String[] permissions, ActivityResultLauncher resultLauncher){
        List<String> notallowed_permissions= new LinkedList<>();
        for (String s:permissions)
            if (!CustomTools.check_permission(fragment.getContext(),s))
                notallowed_permissions.add(s);
        if (notallowed_permissions.size()!=0) {
            Intent intent = new Intent(fragment.getContext(), PermissionActivity.class);
            String[] temp = new String[notallowed_permissions.size()];
            notallowed_permissions.toArray(temp);
            intent.putExtra("permissions", temp);
            Logger.i(Tag,"launcher.launch",false);
            resultLauncher.launch(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putInt("position",viewPager.getCurrentItem());
        outState.putBoolean("permission",isPermissionSystemOpened);

    }

    /**
     * Shown once the system will no longer show its own prompt. The dialog cannot be cancelled, so
     * the user must choose either settings or skipping the page.
     */
    private void showNoAskDialog(){
        MaterialAlertDialogBuilder builder= new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(com.lorvito.updater.R.string.warning_title));
        builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
        builder.setMessage(getString(R.string.permission_noask_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update_settings_button), (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package URI opens the details screen for this app. NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep that screen off the back stack and out of the recents
            // list.
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The result code routes the return through onActivityResult to setNextPage.
            startActivityForResult(intent,DIALOG_PERMISSION_REQUEST);
        });
        // Declining skips the page through nextPage, without the storage folder setup.
        builder.setNegativeButton(getString(R.string.no_thanks_button), (dialog, which) -> nextPage());
        builder.show();
    }

    /**
     * An inner class, because getItem needs the outer activity's getString.
     */
    public class ScreenPagerAdapter extends FragmentStatePagerAdapter {
        private String[] permissions;
        public ScreenPagerAdapter(FragmentManager fm, int behavior, String[] permissions) {
            super(fm, behavior);
            this.permissions=permissions;
        }
        @Override
        public int getCount() {
            return permissions.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Logger.i(Tag, "getItem", false);
            // A permission not matched below gets empty texts and 0 images, which the fragment
            // treats as "no image".
            String header="",description="";
            int smallImage=0,bigImage=0;
            if (permissions[position].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                header=getString(R.string.permission_GPS_title);
                description=getString(R.string.permission_GPS_summary);
                smallImage=R.drawable.ic_location;
                bigImage =R.drawable.perm_map;
            }
            if (permissions[position].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                header=getString(R.string.permission_Storage_title);
                description=getString(R.string.permission_Storage_summary);
                smallImage=R.drawable.ic_folder_open;
                bigImage =R.drawable.storage_icon;
            }
            if (permissions[position].equals(Manifest.permission.CAMERA)){
                header=getString(R.string.permission_camera_title);
                description=getString(R.string.permission_camera_summary);
                smallImage=R.drawable.ic_baseline_camera;
                bigImage =R.drawable.camera;
            }
            return PermissionFragment.newInstance(permissions[position],smallImage,bigImage,header,description);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs get no text.
            return "";
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Logger.i(Tag, "getItemPosition", false);
            // POSITION_NONE makes the pager rebuild its fragments whenever the data set changes.
            return POSITION_NONE;
        }
    }

    public static class PermissionFragment extends Fragment {
        private int smallIcon;
        private String descripton;
        private String header;
        private int bigIcon;
        private String permission;
        private View mView;
        private ImageView sIcon, bIcon;
        private TextView hText, dText;

        /**
         * Values go into the arguments Bundle so the fragment can be rebuilt with them after
         * recreation.
         */
        public static PermissionFragment newInstance( String perm, int small_icon, int big_icon, String head, String desc) {
            Bundle args = new Bundle();
            args.putString("permission",perm);
            args.putInt("small", small_icon);
            args.putString("desc", desc);
            args.putString("head", head);
            args.putInt("big", big_icon);
            PermissionFragment fragment = new PermissionFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.permission_fragment_layout, container, false);
            Bundle args= getArguments();
            permission=args.getString("permission");
            smallIcon = args.getInt("small");
            descripton = args.getString("desc");
            header = args.getString("head");
            bigIcon= args.getInt("big");
            sIcon= mView.findViewById(R.id.header_icon);
            bIcon= mView.findViewById(R.id.big_icon);
            hText= mView.findViewById(com.lorvito.updater.R.id.header);
            dText= mView.findViewById(R.id.description);
            // A resource id of 0 means no image, leaving the layout's default in place.
            if (smallIcon!=0)
                sIcon.setImageResource(smallIcon);
            if (bigIcon!=0)
                bIcon.setImageResource(bigIcon);
            hText.setText(header);
            dText.setText(descripton);

            return mView;
        }
    }


    /**
     * For the app, map and mapsforge folders, an empty preference is filled with a default path
     * and the directory is created if absent. mkdir creates only the last level, not missing
     * parents.
     */
    private void setPaths(){
        String pref_app= preferences.getString("pref_app_folder","");
        if (pref_app==null || pref_app.equals("")){
            pref_app= Commons.getAppPath(getApplicationContext());
            preferences.edit().putString("pref_app_folder", pref_app).commit();
        }
        File app= new File(pref_app);
        if (!app.exists())
            app.mkdir();

        String pref_map=preferences.getString("pref_map_folder","");
        if (pref_map==null || pref_map.equals("")){
            pref_map=Commons.getMapPath(getApplicationContext());
            preferences.edit().putString("pref_map_folder", pref_map).commit();
        }
        File map= new File(pref_map);
        if (!map.exists())
            map.mkdir();

        // Unlike the other two folders, this value is written back on every call, and an empty one
        // defaults to the app path.
        String pref_mapsforge= preferences.getString("pref_mapsforge_folder","");
        if (pref_mapsforge.equals(""))
            pref_mapsforge= Commons.getAppPath(getApplicationContext());
        preferences.edit().putString("pref_mapsforge_folder",pref_mapsforge).commit();
        File mapsforge= new File(pref_mapsforge);
        if (!mapsforge.exists())
            mapsforge.mkdir();

    }

}
