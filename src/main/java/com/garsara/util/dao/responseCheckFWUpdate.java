/*
 * Gson-mapped reply to a firmware update check, carrying a success message and a list of update
 * results read from the "success" and "result" JSON keys.
 */
package com.garsara.util.dao;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class responseCheckFWUpdate {

    @SerializedName("success")
    private resultMessage success;
    @SerializedName("result")
    private ArrayList<resultCheckUpdate> result;

    public resultMessage getSuccess() {
        return success;
    }

    public void setSuccess(resultMessage success) {
        this.success = success;
    }

    public ArrayList<resultCheckUpdate> getResult() {
        return result;
    }

    public void setResult(ArrayList<resultCheckUpdate> result) {
        this.result = result;
    }

}
