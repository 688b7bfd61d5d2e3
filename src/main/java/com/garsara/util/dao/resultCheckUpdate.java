/*
 * Gson-mapped firmware update entry, holding a firmware path and a build number read from the
 * "fw_path" and "build_no" JSON keys.
 */
package com.garsara.util.dao;

import com.google.gson.annotations.SerializedName;

public class resultCheckUpdate {

    @SerializedName("fw_path")
    private String fw_path;
    @SerializedName("build_no")
    private String build_no;

    public String getBuild_no() {
        return build_no;
    }

    public void setBuild_no(String build_no) {
        this.build_no = build_no;
    }

    public String getFw_path() {
        return fw_path;
    }

    public void setFw_path(String fw_path) {
        this.fw_path = fw_path;
    }
}
