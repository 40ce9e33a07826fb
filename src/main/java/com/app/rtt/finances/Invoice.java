package com.app.rtt.finances;

/**
 * One finance document of a month (an invoice, an act or a certificate) as the finance reply lists
 * it, with the page of the month's list it came on.
 */
public class Invoice {
    private final String id, number, date, sum, currency, status;
    private final int page, pages;
    private boolean monthLoaded;

    public Invoice(String id, String number, String date, String sum, String currency, String status, int page, int pages) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.sum = sum;
        this.currency = currency;
        this.status = status;
        this.page = page;
        this.pages = pages;
        this.monthLoaded = page >= pages;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getSum() {
        return sum;
    }

    public String getCurrency() {
        return currency;
    }

    /** "1" paid (an invoice) or done, "0" open. */
    public String getStatus() {
        return status;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    /** True once every page of the month has been loaded. */
    public boolean isMonthLoaded() {
        return monthLoaded;
    }

    void setMonthLoaded(boolean monthLoaded) {
        this.monthLoaded = monthLoaded;
    }
}
