/*
 * Runs a two-step password restore: the user asks for a restore code by account name (and, in one
 * mode, a server), then enters that code with a new password. Button clicks call RestoreViewModel,
 * and its one request LiveData sends every reply to a single observer that branches on the reply's
 * action and toggles the form between the request and confirm states. The pending request is kept
 * in default SharedPreferences, so reopening the screen resumes at the confirm step. A successful
 * change returns the username and new password to the caller with RESULT_OK.
 */
package com.app.restorepass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class RestorePasswordActivity extends AppCompatActivity
{
	/**
	 * Obtained through ViewModelProvider, so it outlives configuration changes and a reply to an
	 * in-flight request still reaches the recreated activity's observer.
	 */
	private RestoreViewModel viewModel;
	
	//ui
	private TextInputEditText emailEdit, serverEdit;
	private TextInputLayout emailLayout, serverLayout, confirmEditLayout, newPassLayout;
	private LinearLayout confirmLayout;
	private TextInputEditText confirmCodeEdit, newPassEdit;
	private TextView clearConfirmButton;
	private Button confirmButton;
	private ProgressBar progressBar;
	
	private Button sendButton;
	private TextView loginCaption;
	private final String Tag = "RestorePasswordActivity";
	
	/**
	 * Preference key holding the JSON of the CodeResult from a successful code request; an empty
	 * string means no request is pending, and onCreate uses this to pick which form to show.
	 */
	private static final String PASS_REQUEST = "password_code_request";
	private SharedPreferences preferences;
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// The locale is applied to the base context before super receives it; SplitCompat is
		// installed afterwards so this activity can use resources from installed splits.
		super.attachBaseContext(ContextUtils.setLocale(base));
		SplitCompat.installActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Connection.initLocale(this);
		setContentView(R.layout.restore_password_layout);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		WindowCompat.enableEdgeToEdge(getWindow());
		InsetsHelper.setInsets(findViewById(R.id.restore_form_root));
		emailEdit = findViewById(R.id.name_edit);
		serverEdit = findViewById(R.id.server_edit);
		sendButton = findViewById(R.id.send_button);
		emailLayout = findViewById(R.id.name_layout);
		serverLayout = findViewById(R.id.server_layout);
		confirmLayout = findViewById(R.id.confirm_layout);
		confirmCodeEdit = findViewById(R.id.answer_edit);
		clearConfirmButton = findViewById(R.id.clear_confirm_button);
		confirmButton = findViewById(R.id.confirm_button);
		newPassEdit = findViewById(R.id.newpass_edit);
		confirmEditLayout = findViewById(R.id.answer_layout);
		newPassLayout = findViewById(R.id.newpass_layout);
		progressBar = findViewById(R.id.progress);
		loginCaption = findViewById(R.id.login_caption_view);
		findViewById(R.id.back_button).setOnClickListener(view -> onBackPressed());
		
		viewModel = new ViewModelProvider(this).get(RestoreViewModel.class);
		
		// Set first so that leaving by back press, or any path other than the success dialog,
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		// With the caption extra true, the alternative caption is shown and the icon hidden;
		// otherwise the server field is hidden, so its text stays empty and is sent empty.
		if(getIntent().getExtras().getBoolean("caption"))
		{
			loginCaption.setText(R.string.input_name_for_restore_password1);
			findViewById(R.id.icon).setVisibility(View.GONE);
		}
		else
			serverLayout.setVisibility(View.GONE);
		
		// Falls back to 1 when the intent carries no extras bundle; the caught
		// NullPointerException covers that case.
		int theme = 1;
		try
		{
			Bundle bundle = getIntent().getExtras();
			theme = bundle.getInt("app_theme");
		}
		catch(NullPointerException ignored){}
		InsetsHelper.setStatusBarsColor(getWindow(), theme);
		
		// A null result or an ErrorRequest still reaches the final step, so the progress bar is
		// hidden after every delivery.
		viewModel.getRequest().observe(this, result -> {
			if(result != null)
			{
				Logger.v(Tag, "Get request result from model", false);
				if(result instanceof RestoreViewModel.CompleteRequest)
				{
					// 1 - restore code requested, 2 - password changed; 1000 - no error
					switch(result.action)
					{
						case 1:
							String res = null;
							try
							{
								// The reply data is a JSON array whose first element is itself a
								// JSON string of a CodeResult. If parsing fails, res stays null
								// and the only visible effect is the hidden progress bar.
								JSONArray array = new JSONArray(result.data);
								res = array.getString(0);
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							if(res != null && res.length() != 0)
							{
								CodeResult codeResult = new Gson().fromJson(res, CodeResult.class);
								if(codeResult != null && codeResult.result == 1000)
								{
									// The whole CodeResult is saved, including the code token that
									// the confirm click reads back later. commit writes
									// synchronously before the form switches.
									preferences.edit().putString(PASS_REQUEST, new Gson().toJson(codeResult)).commit();
									// The "user_pass" key holds the name field's text, which
									// onCreate restores into emailEdit when a request is pending.
									preferences.edit().putString("user_pass", emailEdit.getText().toString()).commit();
									preferences.edit().putString("user_server", serverEdit.getText().toString()).commit();
									sendButton.setVisibility(View.GONE);
									confirmLayout.setVisibility(View.VISIBLE);
									confirmCodeEdit.requestFocus();
								}
								else
									new MaterialAlertDialogBuilder(this)
											.setTitle(R.string.error)
											.setIcon(R.drawable.ic_warning_dialog_material)
											.setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
											.setPositiveButton(R.string.close, null).show();
							}
							break;
						case 2:
							String resp = null;
							try
							{
								JSONArray array = new JSONArray(result.data);
								resp = array.getString(0);
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							if(resp != null && resp.length() != 0)
							{
								CodeResult codeResult = new Gson().fromJson(resp, CodeResult.class);
								if(codeResult != null && codeResult.result == 1000)
								{
									// Clearing these keys makes the next launch open on the
									// request form; "user_server" is left as it is.
									preferences.edit().putString(PASS_REQUEST, "").commit();
									preferences.edit().putString("user_pass", "").commit();
									sendButton.setVisibility(View.VISIBLE);
									confirmLayout.setVisibility(View.GONE);
									
									new MaterialAlertDialogBuilder(this)
											.setTitle(R.string.new_pass_title)
											.setIcon(R.drawable.ic_complete)
											.setMessage(getString(R.string.new_pass_changed, codeResult.username))
											.setPositiveButton(R.string.close, (dialogInterface, i) -> {
												// The intent is built when the dialog is closed, so
												// it carries whatever newPassEdit holds at that
												// moment.
												Intent result1 = new Intent();
												result1.putExtra("user", codeResult.username);
												result1.putExtra("pass", newPassEdit.getText().toString());
												setResult(RESULT_OK, result1);
												finish();
											})
											.show();
								}
								else
									new MaterialAlertDialogBuilder(this)
											.setTitle(R.string.error)
											.setIcon(R.drawable.ic_warning_dialog_material)
											.setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
											.setPositiveButton(R.string.close, null).show();
							}
							break;
					}
				}
				// A failed request only shows a toast, and the form stays in its current step.
				if(result instanceof RestoreViewModel.ErrorRequest)
					CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
			}
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
		});
		
		emailEdit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Clears the error message on every keystroke so a stale "required" message
				// disappears once the user types.
				emailLayout.setError("");
			}
		});
		sendButton.setOnClickListener(view -> {
			// Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
			if(emailEdit.getText().toString().trim().length() == 0)
			{
				emailLayout.setErrorEnabled(true);
				emailLayout.setError(getString(R.string.field_required));
				return;
			}
			if(!CustomTools.haveNetworkConnection(this, Tag))
			{
				CustomTools.ShowToast(this, getString(R.string.no_internet));
				return;
			}
			// Stays visible until the observer receives the reply and hides it.
			progressBar.setVisibility(View.VISIBLE);
			viewModel.getRequestCode(emailEdit.getText().toString(), serverEdit.getText().toString());
		});
		
		// Decides the starting step from persisted state, so a code requested in an earlier
		// session can still be confirmed after the activity is recreated.
		if(preferences.getString(PASS_REQUEST, "").equals(""))
		{
			sendButton.setVisibility(View.VISIBLE);
			confirmLayout.setVisibility(View.GONE);
		}
		else
		{
			emailEdit.setText(preferences.getString("user_pass", ""));
			serverEdit.setText(preferences.getString("user_server", ""));
			sendButton.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
		}
		
		confirmButton.setOnClickListener(view -> {
			if(confirmCodeEdit.getText().toString().trim().length() == 0)
			{
				confirmEditLayout.setError(getString(R.string.answer_code_empty));
				confirmEditLayout.setErrorEnabled(true);
				return;
			}
			if(newPassEdit.getText().toString().trim().length() == 0)
			{
				newPassLayout.setError(getString(R.string.newpass_empty));
				newPassLayout.setErrorEnabled(true);
				return;
			}
			// Length is measured after trimming, so "ab " (2 characters) is rejected and "abc"
			// passes, but the untrimmed password is sent.
			if(newPassEdit.getText().toString().trim().length() < 3)
			{
				newPassLayout.setError(getString(R.string.newpass_short));
				newPassLayout.setErrorEnabled(true);
				return;
			}
			
			if(!CustomTools.haveNetworkConnection(this, Tag))
			{
				CustomTools.ShowToast(this, getString(R.string.no_internet));
				return;
			}
			
			// The code token saved in step one is sent along with the code the user typed. If
			// nothing is stored, the click does nothing and no progress is shown.
			String pass = preferences.getString(PASS_REQUEST, "");
			if(pass != null && pass.length() != 0)
			{
				CodeResult result = new Gson().fromJson(pass, CodeResult.class);
				if(result != null)
				{
					progressBar.setVisibility(View.VISIBLE);
					viewModel.changePassword(result.code, confirmCodeEdit.getText().toString(), newPassEdit.getText().toString(), serverEdit.getText().toString());
				}
			}
		});
		
		confirmCodeEdit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				confirmEditLayout.setError("");
			}
		});
		newPassEdit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				newPassLayout.setError("");
			}
		});
		
		// After confirmation this resets the form the same way a successful change does, clearing
		// the code, new password and pending request without contacting the view model.
		clearConfirmButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
													.setTitle(R.string.cancel_pass_title)
													.setIcon(R.drawable.ic_warning_dialog_material)
													.setMessage(R.string.clear_pass_message)
													.setPositiveButton(R.string.confirm_button, (dialog, which) -> {
														preferences.edit().putString(PASS_REQUEST, "").commit();
														preferences.edit().putString("user_pass", "").commit();
														confirmCodeEdit.setText("");
														newPassEdit.setText("");
														sendButton.setVisibility(View.VISIBLE);
														confirmLayout.setVisibility(View.GONE);
													})
													.setNegativeButton(R.string.cancel, null)
													.show());
	}
	
	/**
	 * Gson maps the server reply to this class. result is 1000 on success, code is the token
	 * passed to changePassword, and username is shown in the success dialog and returned to the
	 * caller.
	 */
	public static class CodeResult
	{
		public String code;
		public int result;
		public String username;
	}
}
