/*
 * Hosts the finance screens. It applies the app locale, sets up the toolbar, places
 * MainFinanceFragment in the frame and owns the activity-scoped FinanceViewModel its fragments
 * share. A temporary password is kept in app settings together with a timestamp. startActivity
 * stores both, onPause refreshes the time while a password is stored, and onResume closes the
 * screen after a prompt once more than ten minutes have passed. Back first lets the view model
 * clear a selection mode and finishes only when there is nothing to clear.
 */
package com.app.rtt.finances;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.databinding.FinanceActivityLayoutBinding;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.R;
import com.lib.logger.Logger;

public class FinanceActivity extends AppCompatActivity {
	private final String Tag = getClass().getName();

	private ViewPager2 viewPager;
	private MaterialToolbar toolBar;
	private ProgressBar toolbarProgress;

	private FinanceActivityLayoutBinding binding;

	private FinanceViewModel viewModel;

	private String tempPassword = "";

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale is applied to the base context before SplitCompat installs, so this
		// activity's resources follow the app language and include split module content.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}

	private void setOnBackPressed() {
		// Подключаем наш callback
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBackCallBack();
			}
		};
		this.getOnBackPressedDispatcher().addCallback(this, callback);
	}

	private void onBackCallBack() {
		// When the view model reports something to clear, back posts true to getClearSelectedMode
		// instead of closing the activity.
		if (viewModel.isNeedClear()) {
			viewModel.getClearSelectedMode().postValue(true);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = FinanceActivityLayoutBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());

		viewModel = new ViewModelProvider(this).get(FinanceViewModel.class);

		toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		toolBar.setTitle(getString(com.app.rtt.viewer.R.string.profile_org));
		toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		// The navigation icon goes through the dispatcher, so it runs the same callbacks as system
		// back, including a fragment's own.
		toolBar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

		toolbarProgress = findViewById(com.app.rtt.viewer.R.id.toolbar_progress);

		if (getIntent() != null && getIntent().getExtras() != null) {
			// Defaults to empty when the extra is absent.
			tempPassword = getIntent().getExtras().getString("pass", "");
		}

		MainFinanceFragment frag = new MainFinanceFragment();
		FragmentTransaction transaktion = this.getSupportFragmentManager().beginTransaction();
		transaktion.replace(com.app.rtt.viewer.R.id.frame_layout, frag);
		transaktion.commit();

		setOnBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		String tmpPass = App_Application.getInstance().getSettings().getString("temp_pass_finance", "");
		long tmpPassTime = App_Application.getInstance().getSettings().getLong("temp_pass_time", 0);

		Logger.v(Tag, "onResume", false);

		// Elapsed time counts from the last onPause or startActivity timestamp. 10*60*1000 is
		// 600000 ms, so returning after 11 minutes (660000 ms) shows the prompt. A missing time
		// reads as 0, which always exceeds the limit.
		if (!tmpPass.isEmpty() && (System.currentTimeMillis() - tmpPassTime) > 10 * 60 * 1000) { //Если пароль указан, но время устарело - надо указать пароль и завершить работу
			new MaterialAlertDialogBuilder(this)
					.setMessage(com.app.rtt.viewer.R.string.no_pass_entered)
					.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, ((dialog, which) -> {
						// commit writes synchronously, so the password is removed before the
						// activity finishes.
						App_Application.getInstance().getSettings().edit().remove("temp_pass_finance").commit();
						finish();
					}))
					.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!App_Application.getInstance().getSettings().getString("temp_pass_finance", "").isEmpty()) {
			// Refreshed on every pause while a password is stored, so the ten-minute limit counts
			// from when the user left the screen.
			App_Application.getInstance().getSettings().edit().putLong("temp_pass_time", System.currentTimeMillis()).commit();
			Logger.v(Tag, "Set time for temp password", false);
		}
	}

	/**
	 * Запустить актиивность для просмотра и работы с финансовыми документами
	 *
	 * @param context вызывающий контекст
	 */
	public static void startActivity(Context context) {
		// Passes null for both password and launcher, so nothing is stored and the context starts
		// the activity directly.
		startActivity(context, null, null);
	}

	/**
	 * Запустить актиивность для просмотра и работы с финансовыми документами
	 *
	 * @param context  вызывающий контекст
	 * @param password временный пароль
	 */
	public static void startActivity(Context context, String password) {
		startActivity(context, password, null);
	}

	/**
	 * Запустить актиивность для просмотра и работы с финансовыми документами
	 *
	 * @param context  вызывающий контекст
	 * @param password временный пароль
	 * @param launcher колбек возврата
	 */
	public static void startActivity(Context context, String password, ActivityResultLauncher<Intent> launcher) {
		Intent mIntent = new Intent(context, FinanceActivity.class);
		//Сохраняем временный пароль и время его создания
		if (password != null) {
			// commit is synchronous, so the password and its time are written before the activity
			// starts and its onResume reads them. A null password leaves any stored one and its
			// time unchanged.
			App_Application.getInstance().getSettings().edit().putString("temp_pass_finance", password).commit();
			App_Application.getInstance().getSettings().edit().putLong("temp_pass_time", System.currentTimeMillis()).commit();
		}

		// With a launcher, the caller receives a result callback; otherwise the activity is
		// started plainly from the given context.
		if (launcher != null) {
			launcher.launch(mIntent);
		} else {
			context.startActivity(mIntent);
		}
	}
}
