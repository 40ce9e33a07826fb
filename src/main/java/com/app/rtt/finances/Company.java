/*
 * Holds the account's company details as plain strings for the finance screens.
 * FinanceViewModel.loadCompanyInfo fills one with Gson from the reply's "company" object, so each
 * field name is the JSON key it reads. saveCompanyInfo turns it back into JSON with Gson and sends
 * every key it finds as a field of company_set. Every field starts as "", so a Company built in
 * code, or one whose reply lacks some keys, sends empty values rather than leaving those keys out.
 */
package com.app.rtt.finances;

/**
 * The company details of the account (finance act company_get / company_set), named as in the reply.
 * sendOriginal is the index of the send_doc_types choice ("0" post, "1" electronic document flow);
 * sendOriginalStatus "1" once the originals were sent that way, else "0". Unset fields are "".
 */
public class Company {
    /**
     * The field names are the wire keys both ways. Renaming one changes both the key Gson reads
     * from company_get and the key company_set sends.
     */
    private String companyName = "";
    private String directorName = "";
    private String jobTitle = "";
    private String inn = "";
    private String kpp = "";
    private String ogrn = "";
    private String okpo = "";
    private String phone = "";
    private String email = "";
    private String zip = "";
    private String region = "";
    private String city = "";
    private String street = "";
    private String house = "";
    private String office = "";
    private String bank = "";
    private String bankAccount = "";
    private String corrAccount = "";
    private String bik = "";
    private String sendOriginal = "";
    /**
     * Has no setter, so only Gson sets it from the company_get reply. saveCompanyInfo then sends
     * it back unchanged along with the other fields.
     */
    private String sendOriginalStatus = "";

    public String getCompanyName() {
        return companyName;
    }

    /**
     * This holds for every setter here: a null passed in makes Gson leave that key out of the JSON
     * it builds, so saveCompanyInfo would not send that field at all.
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDirectorName() {
        return directorName;
    }

    public void setDirectorName(String directorName) {
        this.directorName = directorName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getOgrn() {
        return ogrn;
    }

    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    public String getOkpo() {
        return okpo;
    }

    public void setOkpo(String okpo) {
        this.okpo = okpo;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getCorrAccount() {
        return corrAccount;
    }

    public void setCorrAccount(String corrAccount) {
        this.corrAccount = corrAccount;
    }

    public String getBik() {
        return bik;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    public String getSendOriginal() {
        return sendOriginal;
    }

    /**
     * Stores the chosen send_doc_types index as a string. saveCompanyInfo sends it unchanged under
     * the key sendOriginal.
     */
    public void setSendOriginal(String sendOriginal) {
        this.sendOriginal = sendOriginal;
    }

    public String getSendOriginalStatus() {
        return sendOriginalStatus;
    }
}
