package com.gallenex.mymohid.salat;

/**
 * One salat of the list: its iqamah time and its adhan time.
 */
public class SalatInfo {

    private String salat_time;
    private String mhid_adhan_time;

    public SalatInfo(String salat_time, String mhid_adhan_time) {
        this.salat_time = salat_time;
        this.mhid_adhan_time = mhid_adhan_time;
    }

    public String getSalat_time() {
        return salat_time;
    }

    public String getMhid_adhan_time() {
        return mhid_adhan_time;
    }

    public void setMhid_adhan_time(String mhid_adhan_time) {
        this.mhid_adhan_time = mhid_adhan_time;
    }
}
