/*
 * Shows and edits the user's notification channels (e-mail, phone and several messenger bots) on
 * top of an activity-scoped ProfileViewModel. onCreateView binds the views and checks the input
 * behind each button, then routes most requests through setChannel, which sends them with
 * viewModel.setChannel. onViewCreated observes three LiveData streams: their answers redraw the
 * labels through setValues or open result dialogs. channelData holds the last channel snapshot and
 * is shared by setChannel and setValues, so their checks depend on a load having arrived. A phone
 * change takes two calls, setphone and then checkphone with the SMS code, and a window-insets
 * listener keeps the focused field above the keyboard.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class ChannelFragment extends Fragment {

	/**
	 * Log tag passed to the Logger calls and to the network checks in
	 * CustomTools.haveNetworkConnection.
	 */
	private final String Tag = "ChannelFragment";

	private View mView;
	private SharedPreferences preferences;
	private ProfileViewModel viewModel;
	/**
	 * Last snapshot received from viewModel.getChannels(). It stays null until the first emission;
	 * while null, setValues shows placeholders and setChannel skips its load-error and duplicate
	 * checks.
	 */
	private ProfileViewModel.Channels channelData;
	private TextInputLayout mailLayout, phoneLayout, confirmPhoneLayout, telegramLayout, viberLayout, vkLayout, maxLayout;
	private TextInputEditText mailEdit, phoneEdit, confirmPhoneEdit, telegramEdit, viberEdit, vkEdit, maxEdit;
	private Button mailButton, phoneButton, confirmPhoneButton, telegramButton, viberButton, vkButton, maxButton;

	/**
	 * Text views that act as buttons to open the bot chats and the group page.
	 */
	private TextView maxBotButton, telegramBotButton, vkBotButton, viberBotButton, vkGroupButton;

	/**
	 * Labels that show each stored channel value after its localized caption; setValues fills
	 * them.
	 */
	private TextView  mailText, phoneText, telegramText, vkText, viberText, maxText;
	private ProgressBar progressBar;
	/**
	 * Result code that means success: a load or change whose result equals 1000 redraws or
	 * confirms, and setChannel also uses it to recognise a loaded snapshot.
	 */
	private static final int REQUEST_CHANNEL_REAUTH = 1000;
	private NestedScrollView channels_nestedscrollview;
	/**
	 * Registered near the end of onCreateView. The bot listeners read this field only when
	 * clicked, which can only happen after onCreateView returns, so it is set by the time any of
	 * them runs.
	 */
	private ActivityResultLauncher<Intent> reauth_activityLauncher;


	/**
	 * Holds the SMS code field. It is shown after a successful setphone and hidden again after a
	 * successful checkphone.
	 */
	private LinearLayout confirmLayout;
	/**
	 * Hint texts that setValues switches between default, enable and active wording according to
	 * each channel's value and status.
	 */
	private TextView telegramHint, viberHint, vkHint, maxHint;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Context base = null;
		base = requireContext();
		Commons.initLocale(base);

		mView = inflater.inflate(R.layout.channel_fragment_layout, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		// Scoped to the activity, so the same instance and its LiveData survive this fragment's
		// view being rebuilt and are shared with other fragments of that activity.
		viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
		RelativeLayout channelfragmentRootLayout = mView.findViewById(R.id.channel_fragment_layout_root);

		channels_nestedscrollview=mView.findViewById(R.id.channels_nestedscrollview);
		//Инициализация нижних отступов
		setInsets();
		mailLayout = mView.findViewById(R.id.email_layout);
		mailEdit = mView.findViewById(R.id.email_edit);
		mailButton = mView.findViewById(R.id.email_button);

		phoneLayout = mView.findViewById(R.id.phone_layout);
		phoneEdit = mView.findViewById(R.id.phone_edit);
		phoneButton = mView.findViewById(R.id.phone_button);

		confirmPhoneLayout = mView.findViewById(R.id.code_layout);
		confirmPhoneEdit = mView.findViewById(R.id.code_edit);
		confirmPhoneButton = mView.findViewById(R.id.phone_code_button);

		telegramLayout = mView.findViewById(R.id.telegram_layout);
		telegramEdit = mView.findViewById(R.id.telegram_edit);
		telegramButton = mView.findViewById(R.id.telegram_button);

		viberLayout = mView.findViewById(R.id.viber_layout);
		viberEdit = mView.findViewById(R.id.viber_edit);
		viberButton = mView.findViewById(R.id.viber_button);

		vkLayout = mView.findViewById(R.id.vk_layout);
		vkEdit = mView.findViewById(R.id.vk_edit);
		vkButton = mView.findViewById(R.id.vk_button);

		maxLayout = mView.findViewById(R.id.max_layout);
		maxEdit = mView.findViewById(R.id.max_edit);
		maxButton = mView.findViewById(R.id.max_button);
		
		mailText = mView.findViewById(R.id.email_text);
		phoneText = mView.findViewById(R.id.phone_text);
		telegramText = mView.findViewById(R.id.telegram_text);
		viberText = mView.findViewById(R.id.viber_text);
		vkText = mView.findViewById(R.id.vk_text);
		maxText = mView.findViewById(R.id.max_text);

		viberBotButton = mView.findViewById(R.id.viber_bot_button);
		telegramBotButton = mView.findViewById(R.id.telegram_bot_button);
		vkBotButton = mView.findViewById(R.id.vk_bot_button);
		vkGroupButton = mView.findViewById(R.id.vk_group_button);
		maxBotButton = mView.findViewById(R.id.max_bot_button);

		progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);

		confirmLayout = mView.findViewById(R.id.confirm_layout);

		telegramHint = mView.findViewById(R.id.telegram_hint);
		viberHint = mView.findViewById(R.id.viber_hint);
		vkHint = mView.findViewById(R.id.vk_hint);
		maxHint = mView.findViewById(R.id.max_hint);



		// On first creation channelData is still null, so this shows the not-defined placeholders.
		// When the view is rebuilt the field keeps the last snapshot, and its values appear at
		// once.
		setValues();

		// Each channel field clears its error as soon as the text changes, so a validation message
		// from a button press disappears while the user corrects the input.
		mailEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				mailLayout.setError("");
			}});
		mailButton.setOnClickListener((view)->{
			// Mail needs non-blank text that contains an @ and a dot anywhere. The order is not
			// checked: a.b@c passes, while user@host fails with the format error.
			if( mailEdit.getText().toString().trim().length() == 0 ) {
				mailLayout.setError(getString(R.string.add_param_id_error));
				return;
			}
			if( !mailEdit.getText().toString().contains("@") || !mailEdit.getText().toString().contains(".") ) {
				mailLayout.setError(getString(R.string.incorrect_format_error));
				return;
			}
			// The network is checked here and again in setChannel. The messenger buttons rely on
			// the second check alone.
			if( CustomTools.haveNetworkConnection(requireContext(),Tag) ) {
				setChannel(mailEdit, "setemail");
			} else {
				CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
			}
		});

		phoneEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				phoneLayout.setError("");
			}});

		phoneButton.setOnClickListener((view)->{
			// Phone only needs non-blank text. Its format is left to the server, whose answer
			// comes back through getChannelResult under the setphone action.
			if( phoneEdit.getText().toString().trim().length() == 0 ) {
				phoneLayout.setError(getString(R.string.add_param_id_error));
				return;
			}
			if( CustomTools.haveNetworkConnection(requireContext(),Tag) ) {
				phoneEdit.clearFocus();
				setChannel(phoneEdit, "setphone");
			} else {
				CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
			}
		});

		confirmPhoneButton.setOnClickListener((view)->{
			// The SMS code goes straight to the view model as checkphone, bypassing setChannel's
			// snapshot checks. The getChannelResult observer hides the progress bar shown here.
			if( confirmPhoneEdit.getText().toString().trim().length() == 0 ) {
				confirmPhoneLayout.setError(getString(R.string.add_param_id_error));
				return;
			}
			if( CustomTools.haveNetworkConnection(requireContext(),Tag) ) {
				progressBar.setVisibility(View.VISIBLE);
				confirmPhoneEdit.clearFocus();
				viewModel.setChannel(confirmPhoneEdit.getText().toString(), "checkphone");
			} else {
				CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
			}
		});


		telegramEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				telegramLayout.setError("");
			}});
		// Messenger buttons pass any text, even blank, to setChannel, which asks before it clears
		// a channel.
		telegramButton.setOnClickListener((view)->{
			setChannel(telegramEdit, "settelegram");
		});

		maxEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				maxLayout.setError("");
			}});
		maxButton.setOnClickListener((view)->{
			setChannel(maxEdit, "setmax");
		});

		viberEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				viberLayout.setError("");
			}});
		viberButton.setOnClickListener((view)->{
			setChannel(viberEdit, "setviber");
		});

		vkEdit.addTextChangedListener(new TextWatcher() {
			public void	afterTextChanged(Editable editable) {
			}
			public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void	onTextChanged(CharSequence s, int  start, int before, int count) {
				vkLayout.setError("");
			}});

		vkButton.setOnClickListener((view)->{
			setChannel(vkEdit, "setvk");
		});

		// Done on the keyboard hides it and consumes the action. Any other action returns false,
		// so the default handling still runs.
		mailEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});
		confirmPhoneEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});
		telegramEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		maxEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		viberEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});
		vkEdit.setOnEditorActionListener((view, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		// Bot links open through the launcher so that returning from them reloads the
		// channels. If the app link cannot be launched, the web link is tried.
		telegramBotButton.setOnClickListener(v->{
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=ExampleTracking_bot"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/ExampleTracking_bot"));
				try {
					reauth_activityLauncher.launch(i);
				} catch (Exception e2) {
					CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
				}
			}
		});

		maxBotButton.setOnClickListener(v->{
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/id1000000000_bot"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/id1000000000_bot"));
				try {
					reauth_activityLauncher.launch(i);
				} catch (Exception e2) {
					CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
				}
			}
		});


		// This link has no fallback: a failed launch goes straight to the error toast.
		viberBotButton.setOnClickListener(v->{
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://pa?chatURI=exampletrackingbot"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});


		vkBotButton.setOnClickListener(v->{
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im?media=&sel=-10000000"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});

		// The group link opens with startActivity rather than the launcher, so returning from it
		// does not reload the channels.
		vkGroupButton.setOnClickListener(view -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebApi.getSocialUrl(requireContext(), 0))));
			} catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});

		reauth_activityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// Channels reload on every return with an available network: the bot's app
						// or the browser gives back no result.
						Logger.v(Tag, "Reload channels on ReAuth", false);
						// Progress is shown only when a reload will actually be sent. Without a
						// network neither step runs, and the bar keeps its previous state.
						if (progressBar != null && viewModel != null && CustomTools.haveNetworkConnection(requireContext(), Tag)) {
							progressBar.setVisibility(View.VISIBLE);
						}
						if (viewModel != null) {
							if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
								viewModel.loadChannels();
							}
						}
					}
				});


		
		return mView;
	};


	/**
	 * Sends the text of channelName under the given action after three guards. A failed last load
	 * (-1) offers a retry instead of sending; re-sending the value already stored only warns;
	 * blank messenger text asks before clearing. The answer arrives asynchronously through
	 * getChannelResult, whose observer hides the progress bar shown here.
	 */
	private void setChannel(TextInputEditText channelName, String Action){
		Logger.i(Tag, "setChannel", false);


		if( channelData != null ) {
			// Result -1 from the last load means the current values are unknown. Any change is
			// blocked until Retry reloads them, and the reload is handled by the channels
			// observer.
			if( channelData.getResult() == -1 ){
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
				builder.setTitle(R.string.error)
				.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
						.setMessage(R.string.load_channels_error1)
						.setPositiveButton(R.string.retry,(dialog, which)->{
							progressBar.setVisibility(View.VISIBLE);
							viewModel.loadChannels();
						})
						.setNegativeButton(R.string.close, null)
						.show();
				return;
			}
		}

		// Stays empty for an action not listed below, so the duplicate check then compares the
		// entered text against an empty string.
		String currentChannel = "";

		if( channelData != null ) {
			switch (Action) {
				case "setemail":
					currentChannel = channelData.getEmail();
					break;
				case "setphone":
					currentChannel = channelData.getPhone();
					break;
				case "settelegram":
					currentChannel = channelData.getTelegram();
					break;
				case "setviber":
					currentChannel = channelData.getViber();
					break;
				case "setvk":
					currentChannel = channelData.getVk();
					break;
				case "setmax":
					currentChannel = channelData.getMax();
					break;
			}
		}
		
		if( channelData != null ){
			// Example: stored telegram is abc and the field holds abc, so the already-enabled
			// message shows; an empty stored value with empty input gives the empty-channel
			// message. The comparison is exact, so abc with a trailing space is sent.
			if(channelData.getResult() == REQUEST_CHANNEL_REAUTH && channelName.getText().toString().equals(currentChannel)) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
				builder.setTitle( com.lorvito.updater.R.string.warning_title )
				.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
				.setMessage(currentChannel.length() != 0?R.string.channel_alredy_enable:R.string.channel_is_empty)
				.setPositiveButton( R.string.close, (dialog, which) -> {} )
				.show();
				return;
			}
		}
		// Blank text clears a messenger channel, so it needs a Yes. E-mail and phone skip this
		// prompt because their buttons reject blank text before calling here. The untrimmed text
		// is what gets sent.
		if (channelName.getText().toString().trim().length() == 0 &&
			!Action.equals("setemail") &&
			!Action.equals("setphone")) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
			builder.setTitle( com.lorvito.updater.R.string.warning_title )
				.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
				.setMessage( R.string.clear_channel_message )
				.setPositiveButton( com.lorvito.updater.R.string.yes, (dialog, which) -> {
					// The network is rechecked when Yes is pressed, since it may have dropped
					// while the dialog was open.
					if( CustomTools.haveNetworkConnection(requireContext(),Tag) ) {
						progressBar.setVisibility(View.VISIBLE);
						viewModel.setChannel(channelName.getText().toString(), Action);
					} else {
						CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
					}
				})
				.setNegativeButton( R.string.no, null )
				.show();
		} else {
			if( CustomTools.haveNetworkConnection(requireContext(),Tag) ) {
				progressBar.setVisibility(View.VISIBLE);
				viewModel.setChannel(channelName.getText().toString(), Action);
			} else {
				CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
			}
		}
	}

	/**
	 * The observers are tied to the view lifecycle owner, so they stop with the view and are added
	 * again on each rebuild. LiveData then delivers its current value again, which is why the
	 * channel-result stream is reset after handling.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.i(Tag, "onViewCreated", false);
		// This observer only shows the bar. Hiding is left to the two observers below, which hide
		// it after every emission, null included.
		viewModel.getProgress().observe(getViewLifecycleOwner(), loading -> {
			if (loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		viewModel.getChannels().observe(getViewLifecycleOwner(), channel -> {
			if (channel != null) {
				channelData = channel;
				// A -1 result is only stored; setChannel reports it with a retry dialog when the
				// user next tries a change. Codes other than -1 and 1000 are turned into text by
				// ProfileViewModel.getChannelError.
				if( channel.getResult() == -1 ) {
					
				} else if( channel.getResult() == REQUEST_CHANNEL_REAUTH ) {
					setValues();
				} else {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
					builder.setTitle(R.string.error)
						.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
						.setMessage(getString(R.string.load_channels_error, ProfileViewModel.getChannelError(requireContext(), channel.getResult())))
						.setPositiveButton( R.string.close, null)
						.show();
				}
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		});
		viewModel.getChannelResult().observe(getViewLifecycleOwner(), result -> {
			if (result != null) {
				int res = result.getResult();

				Logger.v(Tag, "Get channel result excecuted.", false);

				// An action not listed below opens no dialog, but the stream is still reset and
				// the bar hidden.
				switch (result.getAction()) {
					case "checkphone":
						// A confirmed code ends the two-step phone change. Both fields are emptied
						// and the code area is hidden, so the next change starts from the phone
						// field.
						if (res == REQUEST_CHANNEL_REAUTH) {
							Commons.hideKeyboard(requireActivity());
							phoneEdit.setText("");
							confirmPhoneEdit.setText("");
							confirmPhoneEdit.clearFocus();
							confirmLayout.setVisibility(View.GONE);
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.channel_title)
								.setIcon(com.lorvito.updater.R.drawable.ic_complete)
								.setMessage(R.string.telegram_change_success)
								.setPositiveButton(R.string.ok, null)
								.show();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "setemail":
						if (res == REQUEST_CHANNEL_REAUTH) {
							Commons.hideKeyboard(requireActivity());
							mailEdit.setText("");
							mailEdit.clearFocus();
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.channel_title)
								.setIcon(com.lorvito.updater.R.drawable.ic_complete)
								.setMessage(R.string.email_change_success)
								.setPositiveButton(R.string.ok, null)
								.show();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "setphone":
						// Success here only means the code request was accepted: the confirm field
						// appears and takes focus. getPaidSmsStatus values 1 and 2 each add their
						// own warning, which must be acknowledged; other values add none.
						if( res == REQUEST_CHANNEL_REAUTH ){
							confirmLayout.setVisibility(View.VISIBLE);
							confirmPhoneEdit.requestFocus();
							if(viewModel.getPaidSmsStatus() == 1){
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
								builder.setTitle( com.lorvito.updater.R.string.warning_title )
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage( R.string.next_sms_pay_text )
									.setPositiveButton( com.lorvito.updater.R.string.i_agree_button, null )
									.show();
							}
							if(viewModel.getPaidSmsStatus() == 2){
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
								builder.setTitle( com.lorvito.updater.R.string.warning_title )
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage( R.string.sms_pay_text )
									.setPositiveButton( com.lorvito.updater.R.string.i_agree_button, null )
									.show();
							}
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "setviber":
						// Success clears the field without a dialog, unlike the e-mail, telegram
						// and max branches.
						if( res == REQUEST_CHANNEL_REAUTH ){
							Commons.hideKeyboard(requireActivity());
							viberEdit.setText("");
							viberEdit.clearFocus();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "setvk":
						if( res == REQUEST_CHANNEL_REAUTH ){
							Commons.hideKeyboard(requireActivity());
							vkEdit.setText("");
							vkEdit.clearFocus();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "settelegram":
						if( res == REQUEST_CHANNEL_REAUTH ){
							Commons.hideKeyboard(requireActivity());
							telegramEdit.setText("");
							telegramEdit.clearFocus();
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.channel_title)
								.setIcon(com.lorvito.updater.R.drawable.ic_complete)
								.setMessage(R.string.telegram_change_success)
								.setPositiveButton(R.string.ok, null)
								.show();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
								.setPositiveButton( R.string.close, null)
								.show();
						}
						break;
					case "setmax":
						if( res == REQUEST_CHANNEL_REAUTH ){
							Commons.hideKeyboard(requireActivity());
							maxEdit.setText("");
							maxEdit.clearFocus();
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.channel_title)
									.setIcon(com.lorvito.updater.R.drawable.ic_complete)
									.setMessage(R.string.telegram_change_success)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
							builder.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), res))
									.setPositiveButton( R.string.close, null)
									.show();
						}
						break;
				}
				// Resetting to null stops the same answer from opening its dialog again when the
				// observer is added after a rebuild. This set calls the observer once more with
				// null, which only hides the bar.
				viewModel.getChannelResult().setValue(null);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		});
	};
	
	private String getChannelValue(String value) {
		return " " + ( value.trim().length() == 0 ? getString(R.string.channel_not_defined) : value );
	}
	
	/**
	 * Text that is blank after trim counts as unset, so the button offers to set the channel; any
	 * other text makes it offer a change.
	 */
	private void setButtonText(String channel, Button button) {
		if (channel.trim().length() != 0 ) button.setText(R.string.change_button);
		else button.setText(R.string.set_channel_button);
	}


	/**
	 * Redraws the labels, button captions and hints from channelData. With no snapshot it falls
	 * back to placeholders and set captions, and leaves the hints and the group button as they
	 * were.
	 */
	private void setValues() {
		Logger.i(Tag, "setValues", false);
		if( channelData != null ) {
			mailText.setText(getString(R.string.email_channel_label) + getChannelValue(channelData.getEmail()));
			phoneText.setText(getString(R.string.phone_channel_label) + getChannelValue(channelData.getPhone()));
			telegramText.setText(getString(R.string.telegram_channel_label) + getChannelValue(channelData.getTelegram()));
			viberText.setText(getString(R.string.viber_channel_label) + getChannelValue(channelData.getViber()));
			vkText.setText(getString(R.string.vk_channel_label) + getChannelValue(channelData.getVk()));
			maxText.setText(getString(R.string.max_channel_label) + getChannelValue(channelData.getMax()));
			setButtonText(channelData.getEmail(), mailButton);
			setButtonText(channelData.getPhone(), phoneButton);
			setButtonText(channelData.getTelegram(), telegramButton);
			setButtonText(channelData.getViber(), viberButton);
			setButtonText(channelData.getVk(), vkButton);
			setButtonText(channelData.getMax(), maxButton);

			// The hints test length rather than trim, so a value of spaces counts as set here even
			// though its label reads not defined. A set value with CHANNEL_INACTIVE gives the
			// enable hint, an empty value the default hint, and a set value with any other status
			// the active hint.
			if(channelData.getTelegram().length() != 0 && channelData.getTelegramStatus() == ProfileViewModel.Channels.CHANNEL_INACTIVE)
			{
				telegramHint.setText(R.string.telegram_bot_hint_enable);
			}
			else if(channelData.getTelegram().length() == 0)
			{
				telegramHint.setText(R.string.telegram_bot_hint);
			}
			else
			{
				telegramHint.setText(R.string.telegram_bot_hint_active);
			}

			if(channelData.getMax().length() != 0 && channelData.getMaxStatus() == ProfileViewModel.Channels.CHANNEL_INACTIVE)
			{
				maxHint.setText(R.string.max_bot_hint_enable);
			}
			else if(channelData.getMax().length() == 0)
			{
				maxHint.setText(R.string.max_bot_hint);
			}
			else
			{
				maxHint.setText(R.string.max_bot_hint_active);
			}

			if(channelData.getViber().length() != 0 && channelData.getViberStatus() == ProfileViewModel.Channels.CHANNEL_INACTIVE)
			{
				viberHint.setText(R.string.viber_bot_hint_enable);
			}
			else if(channelData.getViber().length() == 0)
			{
				viberHint.setText(R.string.viber_bot_hint);
			}
			else
			{
				viberHint.setText(R.string.viber_bot_hint_active);
			}

			// The group button is shown first and hidden only in the active branch, so it stays
			// visible whenever vk is empty or inactive.
			vkGroupButton.setVisibility(View.VISIBLE);
			if(channelData.getVk().length() != 0 && channelData.getVkStatus() == ProfileViewModel.Channels.CHANNEL_INACTIVE)
			{
				vkHint.setText(R.string.vk_bot_hint_enable);
			}
			else if(channelData.getVk().length() == 0)
			{
				vkHint.setText(R.string.vk_bot_hint);
			}
			else
			{
				vkHint.setText(R.string.vk_bot_hint_active);
				vkGroupButton.setVisibility(View.GONE);
			}
			// The return keeps the placeholder branch below from overwriting the values just
			// drawn.
			return;
		}
		String label = "";
		mailText.setText(getString(R.string.email_channel_label) + getChannelValue(label));
		phoneText.setText(getString(R.string.phone_channel_label) + getChannelValue(label));
		telegramText.setText(getString(R.string.telegram_channel_label) + getChannelValue(label));
		viberText.setText(getString(R.string.viber_channel_label) + getChannelValue(label));
		vkText.setText(getString(R.string.vk_channel_label) + getChannelValue(label));
		maxText.setText(getString(R.string.max_channel_label) + getChannelValue(label));
		mailButton.setText(R.string.set_channel_button);
		phoneButton.setText(R.string.set_channel_button);
		telegramButton.setText(R.string.set_channel_button);
		viberButton.setText(R.string.set_channel_button);
		vkButton.setText(R.string.set_channel_button);
		maxButton.setText(R.string.set_channel_button);
	}


	/**
	 * Hides the keyboard and drops focus when the fragment pauses, so neither carries over when
	 * the user leaves the screen and comes back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.i(Tag, "onPause", false);
		Activity activity = requireActivity();
		if( activity != null ) {
			Commons.hideKeyboard(activity);
			View focusedView = activity.getCurrentFocus();
			if(focusedView != null)	// If the text field is in focus
				focusedView.clearFocus();
		}
	}

	/**
	 * Pads the bottom of the scroll view by the keyboard height, so the content can scroll above
	 * it, then scrolls the focused field into view. The padding follows every inset change: it
	 * returns to zero when the keyboard hides and replaces any bottom padding set by the layout.
	 * The insets are returned unconsumed, so child views still receive them.
	 */
	private void setInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(channels_nestedscrollview, (v, windowInsets) -> {
			Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
			int imeHeight = inset.bottom;
			Logger.i(Tag, "setInsets imeHeight = " + imeHeight, false);
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), inset.bottom);
			View focedView = v.findFocus();
			Logger.i(Tag, "focus on " + focedView, false);
			//Скроллим на поле с фокусом.
			if (imeHeight > 0) {
				Logger.i(Tag, "if imeHeight > 0", false);
				// Scrolling is posted so that it runs after the new padding has been laid out, and
				// the focused view is looked up again at that time.
				v.post(() -> scrollToField((NestedScrollView) v, v.findFocus(), imeHeight));
			}
			return windowInsets;
		});
	}

	/**
	 * Scrolls just enough to bring the field's bottom, plus a 16 dp margin, above the top of the
	 * keyboard, comparing screen coordinates with the root view height. Example: a 2000 px root
	 * and an 800 px keyboard leave a 1200 px frame. A field at y 1150 with height 120 ends at
	 * 1270; at density 2.75 the margin is 44, so dy = 70 + 44 = 114.
	 */
	private void scrollToField(NestedScrollView scrollView, View field, int imeHeight) {
		Logger.i(Tag, "scrollToField", false);
		if (field == null) return;
		int[] loc = new int[2];
		field.getLocationOnScreen(loc);
		int fieldBottom = loc[1] + field.getHeight();
		int visibleFrame = scrollView.getRootView().getHeight() - imeHeight;
		int margin = (int)(16 * scrollView.getResources().getDisplayMetrics().density);
		int dy = 0;
		// A field that already ends above the frame leaves dy at zero, so no scroll happens.
		if (fieldBottom > visibleFrame) {
			dy = fieldBottom - visibleFrame + margin; // скроллим чуть с запасом
		}
		Logger.i(Tag, "dy = " + dy, false);
		if (dy != 0) scrollView.smoothScrollBy(0, dy);
	}

}
