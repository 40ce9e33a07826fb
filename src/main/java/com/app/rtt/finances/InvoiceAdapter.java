/*
 * Binds each finance document to a row showing its number, date and sum, plus the paid status for
 * invoices. Each row has a button to save a PDF and, for unpaid invoices only, one to delete.
 * Deletion passes a confirm dialog and then goes to FinanceViewModel.deleteInvoice; its result
 * arrives through the view model, not here. Saving checks write permission and network, then
 * fetches the file on a worker thread as Base64 in the pdf reply. It writes the file into the
 * folder appFolder picks and reports on the main thread through OnPdfCreate and a toast or error
 * dialog.
 */
package com.app.rtt.finances;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of a month's finance documents (DocFragment's mode: acts, invoices or certificates). Each row
 * saves its document as the PDF the server makes (finance action pdf) into the app folder; an open
 * invoice can also be deleted.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {
    /**
     * Passed to CustomTools.haveNetworkConnection and used for the PDF log line.
     */
    private final String Tag = "InvoiceAdapter";

    /** Saving a PDF: started, finished (either way), or the app folder is not writable yet. */
    public interface OnPdfCreate {
        void onStart();

        void onFinish();

        void onPermissionRequired();
    }

    /**
     * This is the caller's list itself, not a copy. getItemCount reads it live, so changes to it
     * need a matching notify call.
     */
    private final ArrayList<Invoice> items;
    /**
     * One of DocFragment's mode constants. It picks row titles and the status and delete
     * visibility, and is sent as the PDF request's "type".
     */
    private final int mode;
    private final FinanceViewModel viewModel;
    private final FragmentActivity activity;
    /**
     * Optional. Every use checks for null, so PDFs save without a listener too.
     */
    private OnPdfCreate onPdfCreate;

    /**
     * The other constructors only reorder the same four arguments and end here.
     */
    public InvoiceAdapter(ArrayList<Invoice> items, int mode, FinanceViewModel viewModel, FragmentActivity activity) {
        this.items = items;
        this.mode = mode;
        this.viewModel = viewModel;
        this.activity = activity;
    }

    public InvoiceAdapter(FragmentActivity activity, ArrayList<Invoice> items, int mode, FinanceViewModel viewModel) {
        this(items, mode, viewModel, activity);
    }

    public InvoiceAdapter(ArrayList<Invoice> items, int mode, FragmentActivity activity, FinanceViewModel viewModel) {
        this(items, mode, viewModel, activity);
    }

    public void setOnPdfCreate(OnPdfCreate onPdfCreate) {
        this.onPdfCreate = onPdfCreate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Invoice invoice = items.get(position);
        // ACT_MODE and INVOICE_MODE get their own titles; any other mode uses the certificate
        // title.
        int title = mode == DocFragment.ACT_MODE ? R.string.finance_act_number : mode == DocFragment.INVOICE_MODE ? R.string.finance_invoice_number : R.string.finance_cert_number;
        // The title string takes the number and the date as its two format arguments.
        holder.numberText.setText(activity.getString(title, invoice.getNumber(), invoice.getDate()));
        holder.sumText.setText(invoice.getSum() + " " + invoice.getCurrency());
        if (mode == DocFragment.INVOICE_MODE) {
            holder.statusText.setVisibility(View.VISIBLE);
            // Only "1" reads as paid; any other status shows as not paid.
            holder.statusText.setText(invoice.getStatus().equals("1") ? R.string.invoice_paid : R.string.invoice_not_paid);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        // Only an invoice not paid yet can be withdrawn.
        holder.deleteButton.setVisibility(mode == DocFragment.INVOICE_MODE && !invoice.getStatus().equals("1") ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
                .setTitle(com.lorvito.updater.R.string.warning_title)
                .setMessage(activity.getString(R.string.delete_invoice_message, invoice.getNumber()))
                .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    // The network is checked when Yes is tapped. Without it only a toast appears
                    // and nothing is sent.
                    if (CustomTools.haveNetworkConnection(activity, Tag)) viewModel.deleteInvoice(invoice);
                    else CustomTools.ShowToast(activity, activity.getString(R.string.no_internet));
                })
                .setNegativeButton(R.string.no, null)
                .show());
        holder.pdfButton.setOnClickListener(v -> savePdf(invoice));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Writes the document's PDF into the app folder (its path pref_app_folder, else the chosen folder
     * tree, else the app's own files folder) and names the file in a toast.
     */
    private void savePdf(Invoice invoice) {
        // Permission is checked first, then network, before onStart. So onStart and onFinish come
        // as a pair only when a request really runs, and onPermissionRequired is the caller's cue
        // to ask.
        if (!Commons.checkWritePermission(activity)) {
            if (onPdfCreate != null) onPdfCreate.onPermissionRequired();
            return;
        }
        if (!CustomTools.haveNetworkConnection(activity, Tag)) {
            CustomTools.ShowToast(activity, activity.getString(R.string.no_internet));
            return;
        }
        if (onPdfCreate != null) onPdfCreate.onStart();
        // Created on the main thread, where the click arrives. The worker uses it to run the
        // listener and dialogs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("id", invoice.getId());
            fields.put("type", String.valueOf(mode));
            // Runs on the worker thread. Its JSON carries result, name and a Base64 "pdf".
            String response = Commons.financeRequest(activity.getApplicationContext(), "pdf", fields);
            String saved = null;
            int result = 0;
            try {
                JSONObject object = new JSONObject(response);
                result = object.optInt("result");
                if (result == 1000) {
                    // The server's name is used as given. A file of the same name in that folder
                    // is overwritten, since FileOutputStream truncates it.
                    File file = new File(appFolder(), object.getString("name"));
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Malformed Base64 makes Base64.decode throw IllegalArgumentException,
                        // which the catch below turns into the error dialog.
                        out.write(Base64.decode(object.getString("pdf"), Base64.DEFAULT));
                    }
                    saved = file.getAbsolutePath();
                }
            } catch (JSONException | IOException | IllegalArgumentException | NullPointerException e) {
                Logger.w(Tag, "PDF not saved: " + e.getMessage(), false);
            }
            // Final copies, so the main-thread lambda can read the outcome.
            String path = saved;
            int code = result;
            handler.post(() -> {
                // onFinish runs on both success and failure, so a progress view started in onStart
                // always closes.
                if (onPdfCreate != null) onPdfCreate.onFinish();
                if (path != null) {
                    CustomTools.ShowToast(activity, activity.getString(R.string.finance_pdf_saved, path));
                } else {
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(activity.getString(R.string.invoice_error, code == 1000 || code == 0
                                    ? activity.getString(R.string.file_load_error) : Commons.parseFinanceError(activity, code)))
                            .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                            .show();
                }
            });
        }).start();
    }

    private String appFolder() {
        // Order: the pref_app_folder path, then the path of the stored folder tree, then
        // Commons.getAppPath. For example, an empty preference and no stored tree lead straight to
        // the app path.
        String folder = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_app_folder", "");
        if (folder.isEmpty() && !FileUtils.getAppStorage(activity).isEmpty())
            folder = FileUtils.getFullPathFromTreeUri(activity, Uri.parse(FileUtils.getAppStorage(activity)));
        // Also catches a chosen path that is no longer a directory, so the write always targets an
        // existing-looking folder.
        if (folder == null || folder.isEmpty() || !new File(folder).isDirectory()) folder = Commons.getAppPath(activity);
        return folder;
    }

    /**
     * Looks up the row's views once, so binding only sets their text and listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView numberText, sumText, statusText;
        private final ImageButton pdfButton, deleteButton;

        ViewHolder(View view) {
            super(view);
            numberText = view.findViewById(R.id.number_text);
            sumText = view.findViewById(R.id.sum_text);
            statusText = view.findViewById(R.id.status_text);
            pdfButton = view.findViewById(R.id.pdf_button);
            deleteButton = view.findViewById(R.id.delete_button);
        }
    }
}
