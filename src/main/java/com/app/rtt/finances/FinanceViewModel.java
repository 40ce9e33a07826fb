/*
 * Loads and holds the finance screens' state in a ViewModel that the fragments share through their
 * activity. Each load, delete or save starts its own thread and calls Commons.financeRequest with
 * an action name and a field map. It then reads the JSON reply and posts the outcome to a
 * LiveData, which observers receive on the main thread. Document lists are kept per action in
 * docs, and asking again for the month already held appends its next page, so the list grows until
 * the last page. The current period and a saved copy let a document screen change the month and
 * put it back when it closes.
 */
package com.app.rtt.finances;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The finance screens' data: the invoices, acts and certificates of a month ("yyyy-MM", a page at a
 * time), the company details, and the period the screens show. Requests go through
 * Commons.financeRequest on a worker thread; results are posted.
 */
public class FinanceViewModel extends AndroidViewModel {
    /**
     * Used as the log tag for every request answer and parse failure logged here.
     */
    private final String Tag = "FinanceViewModel";

    /** A page is being loaded; DocFragment's scrolling asks for no other meanwhile. */
    public boolean isLoading = false;

    private final MutableLiveData<ActsData> actsData = new MutableLiveData<>();
    private final MutableLiveData<InvoicesData> invoicesData = new MutableLiveData<>();
    private final MutableLiveData<CertificatesData> certificatesData = new MutableLiveData<>();
    /** The documents of the last list loaded, of any kind. */
    private final MutableLiveData<ArrayList<Invoice>> paymentsData = new MutableLiveData<>();
    private final MutableLiveData<Company> companyInfo = new MutableLiveData<>();
    private final MutableLiveData<SaveResult> saveCompanyData = new MutableLiveData<>();
    private final MutableLiveData<Integer> deleteInvoiceResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> clearSelectedMode = new MutableLiveData<>();

    /** Per kind (action) the month loaded and its documents so far. */
    private final Map<String, Docs> docs = new HashMap<>();
    /**
     * Both start at the current month from the constructor. savePeriod and restorePeriod copy
     * between them; nothing else writes savedPeriod.
     */
    private String financePeriod = "", savedPeriod = "";
    private boolean sendFlag = false;
    /** No finance list has a selection mode, so Back always closes the screen. */
    private final boolean needClear = false;

    public FinanceViewModel(@NonNull Application application) {
        super(application);
        // the lists open at the current month until the user picks another
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Calendar.MONTH counts from 0, hence the +1. March 2024 gives "2024-03", the "yyyy-MM"
        // form loadDocs sends as period.
        financePeriod = String.format(java.util.Locale.US, "%d-%02d", now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        savedPeriod = financePeriod;
    }

    public static class ActsData {
        public int result;
        public ArrayList<Invoice> acts = new ArrayList<>();
    }

    public static class InvoicesData {
        public int result;
        public ArrayList<Invoice> invoices = new ArrayList<>();
    }

    public static class CertificatesData {
        public int result;
        public ArrayList<Invoice> certificates = new ArrayList<>();
    }

    /** Result of saving the company details: 1000 saved, -1 no answer, else a finance error code. */
    public static class SaveResult {
        public final int result;

        SaveResult(int result) {
            this.result = result;
        }
    }

    private static class Docs {
        String period = "";
        final ArrayList<Invoice> items = new ArrayList<>();
    }

    @NonNull
    public MutableLiveData<ActsData> getActsData() {
        return actsData;
    }

    @NonNull
    public MutableLiveData<InvoicesData> getInvoicesData() {
        return invoicesData;
    }

    @NonNull
    public MutableLiveData<CertificatesData> getCertificatesData() {
        return certificatesData;
    }

    @NonNull
    public MutableLiveData<ArrayList<Invoice>> getPaymentsData() {
        return paymentsData;
    }

    @NonNull
    public MutableLiveData<Company> getCompanyInfo() {
        return companyInfo;
    }

    @NonNull
    public MutableLiveData<SaveResult> getSaveCompanyData() {
        return saveCompanyData;
    }

    @NonNull
    public MutableLiveData<Integer> getDeleteInvoiceResult() {
        return deleteInvoiceResult;
    }

    @NonNull
    public MutableLiveData<Boolean> getClearSelectedMode() {
        return clearSelectedMode;
    }

    public boolean isNeedClear() {
        return needClear;
    }

    public boolean isSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(boolean sendFlag) {
        this.sendFlag = sendFlag;
    }

    @NonNull
    public String getFinancePeriod() {
        return financePeriod;
    }

    public void setFinancePeriod(String financePeriod) {
        this.financePeriod = financePeriod;
    }

    /** Keeps the period to come back to when a document list closes (restorePeriod). */
    public void savePeriod() {
        savedPeriod = financePeriod;
    }

    public void restorePeriod() {
        financePeriod = savedPeriod;
    }

    public void loadInvoice(String period, boolean rebuild) {
        loadDocs("invoices", period, rebuild);
    }

    public void loadActs(String period, boolean rebuild) {
        loadDocs("acts", period, rebuild);
    }

    public void loadCertificates(String period, boolean rebuild) {
        loadDocs("certificates", period, rebuild);
    }

    /**
     * Loads the first page of a month's documents, or, asked again for the month already shown, its
     * next page added to the list. rebuild has the server make the month's documents anew and starts
     * at page 1. The reply is {"result":1000,"page","pages","data":[{"id","number","date","sum",
     * "currency","status"}]}; no answer posts result 0.
     */
    private void loadDocs(String action, String period, boolean rebuild) {
        // Runs on the calling thread, so each action gets one Docs that lives as long as the view
        // model. Every later load of that kind works on the same object.
        Docs current = docs.computeIfAbsent(action, k -> new Docs());
        new Thread(() -> {
            Context context = getApplication().getApplicationContext();
            ArrayList<Invoice> items;
            int page = 1;
            // The lock is held through the network call. A second load of the same kind waits,
            // then computes its page from the items the first one stored. Loads of different kinds
            // do not block each other.
            synchronized (current) {
                Invoice last = current.items.isEmpty() ? null : current.items.get(current.items.size() - 1);
                // Example: the last item held for "2024-03" came on page 2 of 3, so page 3 is
                // asked. If it was page 3 of 3, page stays 1, and the month is cleared and loaded
                // anew. A new period or rebuild also starts at 1.
                if (!rebuild && period.equals(current.period) && last != null && last.getPage() < last.getPages())
                    page = last.getPage() + 1;
                Map<String, String> fields = new HashMap<>();
                fields.put("period", period);
                fields.put("page", String.valueOf(page));
                // Sent as "1" or "0". The whole field map is built fresh on each call.
                fields.put("rebuild", rebuild ? "1" : "0");
                String response = Commons.financeRequest(context, action, fields);
                Logger.v(Tag, "Load " + action + " of " + period + " page " + page + ". Request answer: " + response, false);
                int result = 0;
                ArrayList<Invoice> loaded = new ArrayList<>();
                try {
                    JSONObject object = new JSONObject(response);
                    result = object.optInt("result");
                    // A reply without "pages" counts as a single page, so its items are marked as
                    // the full month.
                    int pages = object.optInt("pages", 1);
                    JSONArray data = object.optJSONArray("data");
                    // Items are read only from a successful reply. Any other result leaves loaded
                    // empty.
                    for (int i = 0; result == 1000 && data != null && i < data.length(); i++) {
                        JSONObject d = data.getJSONObject(i);
                        // The page number comes from the reply when given, else the page asked
                        // for. That number drives the next call's page choice.
                        loaded.add(new Invoice(d.optString("id"), d.optString("number"), d.optString("date"), d.optString("sum"),
                                d.optString("currency"), d.optString("status"), object.optInt("page", page), pages));
                    }
                } catch (JSONException | NullPointerException e) {
                    Logger.w(Tag, "Finance answer does not parse: " + e.getMessage(), false);
                }
                // On failure current is left as it was, so the next call resumes from the pages
                // already held.
                if (result == 1000) {
                    // Page 1 means a new month, a rebuild or a restart after the last page, so
                    // older items must go. Otherwise they would be shown twice.
                    if (page == 1) current.items.clear();
                    current.period = period;
                    current.items.addAll(loaded);
                    // Example: last item on page 3 of 3 means all is true; on page 2 of 3 it is
                    // false. Every item gets the same flag, so any row can tell whether more pages
                    // remain.
                    boolean all = current.items.isEmpty() || current.items.get(current.items.size() - 1).getPage() >= current.items.get(current.items.size() - 1).getPages();
                    for (Invoice invoice : current.items) invoice.setMonthLoaded(all);
                }
                // A copy is posted so later loads adding to current.items do not change a list
                // observers already hold.
                items = result == 1000 ? new ArrayList<>(current.items) : new ArrayList<>();
                post(action, result, items);
            }
        }).start();
    }

    private void post(String action, int result, ArrayList<Invoice> items) {
        // Picks the LiveData by action. Any action other than "acts" or "invoices" goes to the
        // certificates one.
        switch (action) {
            case "acts": {
                ActsData data = new ActsData();
                data.result = result;
                data.acts = items;
                actsData.postValue(data);
                break;
            }
            case "invoices": {
                InvoicesData data = new InvoicesData();
                data.result = result;
                data.invoices = items;
                invoicesData.postValue(data);
                break;
            }
            default: {
                CertificatesData data = new CertificatesData();
                data.result = result;
                data.certificates = items;
                certificatesData.postValue(data);
            }
        }
        // Only successes reach paymentsData, so it keeps the last list that loaded, whatever its
        // kind.
        if (result == 1000) paymentsData.postValue(items);
    }

    /** Deletes an open invoice; the result code (0 without an answer) goes to getDeleteInvoiceResult. */
    public void deleteInvoice(Invoice invoice) {
        // Sends the request without checking the network. InvoiceAdapter checks before calling.
        // The lists are not reloaded here.
        new Thread(() -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("id", invoice.getId());
            String response = Commons.financeRequest(getApplication().getApplicationContext(), "invoice_delete", fields);
            deleteInvoiceResult.postValue(resultOf(response, 0));
        }).start();
    }

    /** Posts the company details, null when they could not be loaded. */
    public void loadCompanyInfo() {
        new Thread(() -> {
            // company_get takes no fields, hence null for the field map.
            String response = Commons.financeRequest(getApplication().getApplicationContext(), "company_get", null);
            Logger.v(Tag, "Load company. Request answer: " + response, false);
            Company company = null;
            try {
                JSONObject object = new JSONObject(response);
                // Only a successful reply with a "company" object builds a Company. Every other
                // case posts null.
                if (object.optInt("result") == 1000 && object.optJSONObject("company") != null)
                    company = new Gson().fromJson(object.getJSONObject("company").toString(), Company.class);
            } catch (JSONException | NullPointerException | com.google.gson.JsonSyntaxException e) {
                Logger.w(Tag, "Company answer does not parse: " + e.getMessage(), false);
            }
            companyInfo.postValue(company);
        }).start();
    }

    /** Sends every field of the company; the result goes to getSaveCompanyData. */
    public void saveCompanyInfo(Company company) {
        new Thread(() -> {
            Map<String, String> fields = new HashMap<>();
            try {
                // Gson writes each field under its own name, and each value is read back as a
                // string. A field set to null is omitted and so not sent.
                JSONObject object = new JSONObject(new Gson().toJson(company));
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, object.getString(key));
                }
            } catch (JSONException e) {
                Logger.w(Tag, "Company does not convert: " + e.getMessage(), false);
            }
            String response = Commons.financeRequest(getApplication().getApplicationContext(), "company_set", fields);
            Logger.v(Tag, "Save company. Request answer: " + response, false);
            // An empty answer, or one without "result", posts -1.
            saveCompanyData.postValue(new SaveResult(resultOf(response, -1)));
        }).start();
    }

    /** The "result" of a reply object, empty answer → the given code. */
    static int resultOf(String response, int none) {
        // A null or empty answer, an answer that does not parse, and one without "result" all give
        // none. For example, resultOf("{}", -1) returns -1.
        if (response == null || response.isEmpty()) return none;
        try {
            return new JSONObject(response).optInt("result", none);
        } catch (JSONException e) {
            return none;
        }
    }
}
