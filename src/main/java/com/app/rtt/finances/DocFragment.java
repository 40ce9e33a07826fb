/*
 * Shows one month of finance documents (acts, invoices or certificates, picked by the "mode"
 * argument) in a paged list, and lets the user change the month, refresh, and save documents as
 * PDF. The fragment shares a FinanceViewModel with its activity. It writes the period there, each
 * upload method asks the view model to load that period, and one observer per mode turns the
 * returned result into an InvoiceAdapter. Scrolling to the last row asks for the next page,
 * guarded by the view model's isLoading flag, which the observers clear after every result. PDF
 * saving can call back for storage access, which runs through the permission and folder-picker
 * flow further down.
 */
package com.app.rtt.finances;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.CreditFragmentLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DocFragment extends Fragment {
	private final String Tag = getClass().getName();

	//режим отображения документов (Акты, квитанции, сертификаты)
	public static final int ACT_MODE = 0;
	public static final int INVOICE_MODE = 1;
	public static final int CERTIFICATE_MODE = 2;

	private CreditFragmentLayoutBinding binding;
	private View mView;

	private FinanceViewModel viewModel;
	private InvoiceAdapter adapter;

	/**
	 * Read once from the arguments in onCreateView. Every branch in this class tests ACT_MODE,
	 * then INVOICE_MODE, and treats any other value as certificates.
	 */
	private int mode = 0;

	private String month = "";

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = CreditFragmentLayoutBinding.inflate(inflater, container, false);
		mView = binding.getRoot();

		// Scoped to the activity, so FinanceActivity and the fragments it hosts get the same
		// instance and share the period, the loading flag and the result data.
		viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);

		// Получаем значения из аргументов
		Bundle args = getArguments();
		if (args != null) {
			// getInt returns 0 when the key is missing, which selects ACT_MODE.
			mode = args.getInt("mode");
			month = args.getString("month");
		}

		binding.paymentsRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

		//Обработка события нажатия на кнопку "Назад"
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Logger.i(Tag, "handleOnBackPressed", false);
				// Added with the view lifecycle owner, so this callback takes precedence over the
				// activity's while the view exists and is removed with it. Back then pops this
				// fragment instead of reaching FinanceActivity's clear-or-finish logic.
				requireActivity().getSupportFragmentManager().popBackStack();
			}
		});

		//Устанавливаем дату в кнопку
		if (!viewModel.getFinancePeriod().isEmpty()) {
			// The period already in the view model wins, so coming back to this screen keeps the
			// last picked month. Otherwise the "month" argument is used, and without arguments or
			// that key, the current UTC month.
			binding.dateButton.setText(viewModel.getFinancePeriod());
		} else {
			if (args != null) {
				if (args.containsKey("month")) {
					try {
						binding.dateButton.setText(args.getString("month"));
					} catch (Exception ignored) {
					}
				} else {
					Calendar finDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //Получаем ткущую дату
					// Builds year-month with a zero-padded month. Calendar.MONTH is zero-based, so
					// MONTH 8 gives "-09" and MONTH 10 gives "-11".
					binding.dateButton.setText(finDate.get(Calendar.YEAR) + "-" + (finDate.get(Calendar.MONTH) + 1 < 10 ? ("0" + (finDate.get(Calendar.MONTH) + 1)) : (finDate.get(Calendar.MONTH) + 1)));
				}
			} else {
				Calendar finDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //Получаем ткущую дату
				binding.dateButton.setText(finDate.get(Calendar.YEAR) + "-" + (finDate.get(Calendar.MONTH) + 1 < 10 ? ("0" + (finDate.get(Calendar.MONTH) + 1)) : (finDate.get(Calendar.MONTH) + 1)));
			}
		}

		// Written back because the upload methods read the period from the view model, not from
		// the button.
		viewModel.setFinancePeriod(binding.dateButton.getText().toString()); //Устанавливаем период для опроса внешнего сервиса

		// Refresh reloads the current period with rebild true, whereas the picker, paging and the
		// first load pass false.
		binding.updateButton.setOnClickListener(v -> {
			if (mode == ACT_MODE) {
				uploadActs(true);
			} else if (mode == INVOICE_MODE) {
				uploadInvoces(true);
			} else {
				uploadCertificates(true);
			}

		});

		binding.saveButton.setVisibility(View.INVISIBLE);

		binding.filterButton.setVisibility(View.INVISIBLE);

		//Обработчик результата удаления квитанции
		viewModel.getDeleteInvoiceResult().observe(getViewLifecycleOwner(), resultValue -> {
			// The code 1000 shows a toast and reloads invoices with rebild true. Any other value
			// goes through Commons.parseFinanceError into the dialog text.
			if (resultValue == 1000) {
				CustomTools.ShowToast(requireActivity(), getString(R.string.delete_invoice_complete));
				uploadInvoces(true);
			} else {
				new MaterialAlertDialogBuilder(requireActivity())
						.setTitle(R.string.error)
						.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
						.setMessage(getString(R.string.delete_invoice_error, Commons.parseFinanceError(requireContext(), resultValue)))
						.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
						.show();
			}
		});

		//устанавливаем обработчик на выбор даты
		binding.dateButton.setOnClickListener(v -> {
			// The picker's limits come from the current UTC date: years from twenty back up to the
			// current one.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(requireActivity(),
					(selectedMonth, selectedYear) -> {
						// The picker gives a zero-based month, hence the +1 and the padding,
						// matching the format set when the view was created. The period is stored
						// before uploading because the upload methods read it from the view model.
						viewModel.setFinancePeriod(selectedYear + "-" + (selectedMonth + 1 < 10 ? ("0" + (selectedMonth + 1)) : (selectedMonth + 1)));
						binding.dateButton.setText(viewModel.getFinancePeriod());
						if (mode == ACT_MODE) {
							uploadActs(false);
						} else if (mode == INVOICE_MODE) {
							uploadInvoces(false);
						} else {
							uploadCertificates(false);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

			int mYear = calendar.get(Calendar.YEAR);
			int mMonth = calendar.get(Calendar.MONTH);

			try {
				// Year and month are parsed in separate try blocks, so a bad month part still
				// keeps the parsed year. For text "YYYY-07" the month is 7, activated below as
				// index 6.
				mYear = Integer.parseInt(binding.dateButton.getText().toString().split("-")[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				mMonth = Integer.parseInt(binding.dateButton.getText().toString().split("-")[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			builder.setActivatedMonth(mMonth - 1)
					.setMinYear(calendar.get(Calendar.YEAR) - 20)
					.setActivatedYear(mYear)
					.setMaxYear(calendar.get(Calendar.YEAR))
					.setTitle(getString(R.string.select_month))
					.setMonthRange(Calendar.JANUARY, Calendar.DECEMBER);

			MonthPickerDialog m = builder.build();
			m.show();
		});

		// Paging: when the last item is fully visible and no load is running, the next page is
		// requested. The end-of-list test uses the list last loaded, the one this mode shows, and
		// its page counters.
		binding.paymentsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

				// The paging test reads the payments list, so nothing pages until that list has a
				// value.
				if (viewModel.getPaymentsData().getValue() == null) return;

				if (!viewModel.isLoading) {
					if (viewModel.getPaymentsData().getValue().size() != 0) {
						// Fires only when the last completely visible row is the final item; with
						// 20 items that is position 19.
						if (linearLayoutManager != null && (linearLayoutManager.findLastCompletelyVisibleItemPosition()) == viewModel.getPaymentsData().getValue().size() - 1) {
							//Получаем список документов
							ArrayList<Invoice> invoices = viewModel.getPaymentsData().getValue();

							//Если дошли до конца списка - надо получить данные обо всех квитанциях за этот месяц
							if (!invoices.get(0).isMonthLoaded() && invoices.get(invoices.size() - 1).getPage() < invoices.get(invoices.size() - 1).getPages()) {
								// The next page is requested only while the first item says the
								// month is not fully loaded and the last item's page is below its
								// page count. Page 2 of 3 loads more; page 3 of 3 stops.
								if (CustomTools.haveNetworkConnection(requireActivity(), Tag)) {
									if (mode == ACT_MODE) {
										uploadActs(false);
									} else if (mode == INVOICE_MODE) {
										uploadInvoces(false);
									} else {
										uploadCertificates(false);
									}
									// Set after the request so later scroll events are ignored
									// until a mode observer resets the flag on the next result.
									viewModel.isLoading = true;
								} else {
									Snackbar.make(binding.mainContainer, R.string.load_journal_error, Snackbar.LENGTH_LONG).show();
									viewModel.isLoading = false;
								}
							}
						}
					}
				}
			}
		});

		// Each mode sets its own title and observes only its own LiveData, owned by the view's
		// lifecycle so a recreated view does not add a second observer.
		if (mode == ACT_MODE) {
			((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_acts);

			viewModel.getActsData().observe(getViewLifecycleOwner(), result -> {
				if (result != null) {
					// A result of 1000 replaces the adapter, using either result.acts or an empty
					// list plus the no-data text. A result of 0 changes nothing, and any other
					// value shows an error dialog. The loading flag and the progress bar are reset
					// in every case, a null result included, so paging can resume.
					if (result.result == 1000) {
						if (result.acts.size() != 0) {
							binding.noDataText.setVisibility(View.GONE);
							// A new adapter is built for each result instead of updating the old
							// one. Its PDF callbacks drive the progress bar and hand storage
							// access to setPermissions.
							adapter = new InvoiceAdapter(result.acts, mode, viewModel, requireActivity());
							adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
								@Override
								public void onStart() {
									binding.progress.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									binding.progress.setVisibility(View.GONE);
								}

								@Override
								public void onPermissionRequired() {
									setPermissions();
								}
							});
							binding.paymentsRecyclerView.setAdapter(adapter);
						} else {
							binding.noDataText.setVisibility(View.VISIBLE);
							adapter = new InvoiceAdapter(new ArrayList<>(), mode, viewModel, requireActivity());
							binding.paymentsRecyclerView.setAdapter(adapter);
						}
					} else if (result.result != 0) {
						new MaterialAlertDialogBuilder(requireActivity())
								.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
								.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
								.show();
					}
				}
				viewModel.isLoading = false;
				binding.progress.setVisibility(View.GONE);
			});

		} else if (mode == INVOICE_MODE) {
			((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_invoice);

			viewModel.getInvoicesData().observe(getViewLifecycleOwner(), result -> {
				if (result != null) {
					if (result.result == 1000) {
						if (result.invoices.size() != 0) {
							binding.noDataText.setVisibility(View.GONE);
							// Each mode calls InvoiceAdapter with its own argument order; the same
							// order appears in that mode's offline branch further down.
							adapter = new InvoiceAdapter(requireActivity(), result.invoices, mode, viewModel);
							adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
								@Override
								public void onStart() {
									binding.progress.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									binding.progress.setVisibility(View.GONE);
								}

								@Override
								public void onPermissionRequired() {
									setPermissions();
								}
							});
							binding.paymentsRecyclerView.setAdapter(adapter);
						} else {
							binding.noDataText.setVisibility(View.VISIBLE);
							adapter = new InvoiceAdapter(requireActivity(), new ArrayList<>(), mode, viewModel);
							binding.paymentsRecyclerView.setAdapter(adapter);
						}
					} else if (result.result != 0) {// Обработка ошибок
						new MaterialAlertDialogBuilder(requireActivity())
								.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
								.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
								.show();
					}
				}
				viewModel.isLoading = false;
				binding.progress.setVisibility(View.GONE);
			});
		} else {
			((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_cert);

			viewModel.getCertificatesData().observe(getViewLifecycleOwner(), result -> {
				if (result != null) {
					if (result.result == 1000) {
						if (result.certificates.size() != 0) {
							binding.noDataText.setVisibility(View.GONE);
							// Certificates use the list, mode, activity, view model order.
							adapter = new InvoiceAdapter(result.certificates, mode, requireActivity(), viewModel);
							adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
								@Override
								public void onStart() {
									binding.progress.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									binding.progress.setVisibility(View.GONE);
								}

								@Override
								public void onPermissionRequired() {
									setPermissions();
								}
							});
							binding.paymentsRecyclerView.setAdapter(adapter);
						} else {
							binding.noDataText.setVisibility(View.VISIBLE);
							adapter = new InvoiceAdapter(new ArrayList<>(), mode, requireActivity(), viewModel);
							binding.paymentsRecyclerView.setAdapter(adapter);
						}
					} else if (result.result != 0) {
						new MaterialAlertDialogBuilder(requireActivity())
								.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
								.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
								.show();
					}
				}
				viewModel.isLoading = false;
				binding.progress.setVisibility(View.GONE);
			});
		}

		// The first load runs after the observer is attached, so its result reaches the list.
		if (mode == ACT_MODE) {
			uploadActs(false);
		} else if (mode == INVOICE_MODE) {
			uploadInvoces(false);
		} else {
			uploadCertificates(false);
		}
		return mView;
	}

	private void setPermissions() {
		// Where FileUtils.isNewApiRequired holds, access comes from a picked app folder. Otherwise
		// the write-storage permission is requested through PermissionActivity, and only when it
		// is missing.
		Commons.checkWritePermission(requireContext(), (requestCode, hasPermission) -> {
			if (FileUtils.isNewApiRequired()) {//используем новое API - надо выбрать корневую папку приложения для сохранения файлов
				checkAppFolder(showAppFolderLauncher);
			} else {
				if (!hasPermission) { //если разрешенй нет - запрашиваем его и сообщаем пользоваельтю
					Intent pIntent = PermissionActivity.getIntent(requireContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
					if (pIntent != null) {
						showAppFolderLauncher.launch(pIntent);//получаем результат разрешения
					}
				}
			}
		});
	}

	/**
	 * Получение разрешений на работу с папкой приложения
	 */
	private final ActivityResultLauncher<Intent> showAppFolderLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Registered as a field initializer so registration happens before the fragment is
				// created, as the result API requires. The same launcher serves the folder dialog
				// and the permission screen, but only an OK result on the new API is acted on: the
				// returned tree URI is stored under "app_folder_tree".
				if (result.getResultCode() == Activity.RESULT_OK && FileUtils.isNewApiRequired()) {
					Uri folderUri = null;
					if (result.getData() != null) {
						folderUri = result.getData().getData();
					}
					if (folderUri != null) {
						//сохраняем путь к папке приложения
						if (!FileUtils.writeStorageFolder(requireActivity(), folderUri, "app_folder_tree")) {
							CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
						}
					}
				}
			});

	/**
	 * Стандартный диалог выбора папки приложения
	 *
	 * @param preferenceName путь к папке в преференсах
	 * @param message        сообщение на диалоге
	 * @param launcher       реакция на результат выбора
	 * @param listener       обработка нажатий на элементы диалога
	 */
	private boolean showAppFolderDialog(String preferenceName, String message, ActivityResultLauncher<Intent> launcher,
										CustomTools.OnFolderSelectListener listener) {
		// Delegates to CustomTools.setAppFoldersDialog with this screen's dialog theme, background
		// and warning icon; the launcher receives the selection result.
		return CustomTools.setAppFoldersDialog(requireActivity(), preferenceName, message, com.lib.logger.R.style.Theme_AppCompat_Dialog,
				R.drawable.dlg_background, com.lorvito.updater.R.drawable.ic_warning_dialog, launcher, listener);
	}

	/**
	 * Проверка наличия папки приложения
	 */
	private boolean checkAppFolder(ActivityResultLauncher<Intent> launcher) {
		// Returns the negation of showAppFolderDialog's result. Declining or cancelling only shows
		// a toast, and the positive button has no action of its own here.
		return !showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message), launcher, new CustomTools.OnFolderSelectListener() {
			@Override
			public void onPositivButtonClick() {
			}

			@Override
			public void onNegativeButtonClick() {
				CustomTools.ShowToast(requireActivity(), getString(R.string.send_not_permission));
			}

			@Override
			public void onCancelDialog() {
				CustomTools.ShowToast(requireActivity(), getString(R.string.send_not_permission));
			}
		});
	}

	/**
	 * Получение квитанций
	 *
	 * @param rebild пересоздать журнал после добавления данных
	 */
	private void uploadInvoces(boolean rebild) {
		// Online, this shows the progress bar and the list and asks the view model for the
		// period's invoices; the observer hides the progress bar when the result arrives. Offline,
		// it clears the list with an empty adapter, shows the no-internet layout and makes the
		// reload button retry with rebild false.
		if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
			binding.progress.setVisibility(View.VISIBLE);
			binding.noDataText.setVisibility(View.GONE);
			binding.loadLastLayout.setVisibility(View.GONE);
			binding.paymentsRecyclerView.setVisibility(View.VISIBLE);

			viewModel.loadInvoice(viewModel.getFinancePeriod(), rebild);//Получение квитанций
		} else {
			binding.progress.setVisibility(View.GONE);
			binding.noDataText.setVisibility(View.GONE);
			binding.noInternetText.setText(R.string.no_internet);
			binding.reloadButton.setText(R.string.repeat_now);
			adapter = new InvoiceAdapter(requireActivity(), new ArrayList<>(), mode, viewModel);
			binding.paymentsRecyclerView.setAdapter(adapter);
			binding.paymentsRecyclerView.setVisibility(View.GONE);
			binding.reloadButton.setOnClickListener(v -> uploadInvoces(false));
			binding.loadLastLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Получение Актов
	 *
	 * @param rebild пересоздать журнал после добавления данных
	 */
	private void uploadActs(boolean rebild) {
		// Same flow as uploadInvoces, for acts, with the acts argument order in the offline
		// adapter.
		if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
			binding.progress.setVisibility(View.VISIBLE);
			binding.noDataText.setVisibility(View.GONE);
			binding.loadLastLayout.setVisibility(View.GONE);
			binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
			viewModel.loadActs(viewModel.getFinancePeriod(), rebild);//Получение актов
		} else {
			binding.progress.setVisibility(View.GONE);
			binding.noDataText.setVisibility(View.GONE);
			binding.noInternetText.setText(R.string.no_internet);
			binding.reloadButton.setText(R.string.repeat_now);
			adapter = new InvoiceAdapter(new ArrayList<>(), mode, viewModel, requireActivity());
			binding.paymentsRecyclerView.setAdapter(adapter);
			binding.paymentsRecyclerView.setVisibility(View.GONE);
			binding.reloadButton.setOnClickListener(v -> uploadActs(false));
			binding.loadLastLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Получение Сертификатов
	 *
	 * @param rebild пересоздать журнал после добавления данных
	 */
	private void uploadCertificates(boolean rebild) {
		// Same flow as uploadInvoces, for certificates, with the certificates argument order in
		// the offline adapter.
		if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
			binding.progress.setVisibility(View.VISIBLE);
			binding.noDataText.setVisibility(View.GONE);
			binding.loadLastLayout.setVisibility(View.GONE);
			binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
			viewModel.loadCertificates(viewModel.getFinancePeriod(), rebild);//Получение сертификатов
		} else {
			binding.progress.setVisibility(View.GONE);
			binding.noDataText.setVisibility(View.GONE);
			binding.noInternetText.setText(R.string.no_internet);
			binding.reloadButton.setText(R.string.repeat_now);
			adapter = new InvoiceAdapter(new ArrayList<>(), mode, requireActivity(), viewModel);
			binding.paymentsRecyclerView.setAdapter(adapter);
			binding.paymentsRecyclerView.setVisibility(View.GONE);
			binding.reloadButton.setOnClickListener(v -> uploadCertificates(false));
			binding.loadLastLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		// Restores the activity's title as the fragment leaves the foreground; the per-mode title
		// is set again only when onCreateView rebuilds the view.
		super.onPause();
		((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.profile_org));
	}

	@Override
	public void onDetach() {
		// Uses the same mode test as onCreateView to pick which LiveData to detach from.
		if (mode == ACT_MODE)
			viewModel.getActsData().removeObservers(this);
		else if (mode == INVOICE_MODE)
			viewModel.getInvoicesData().removeObservers(this);
		else
			viewModel.getCertificatesData().removeObservers(this);

		// Runs on the activity-scoped view model before super.onDetach.
		viewModel.restorePeriod();

		super.onDetach();
	}
}
