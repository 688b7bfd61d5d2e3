package com.garsara.util.dao;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a log file upload; Gson fills it from the "success" key.
 */
public class PostFileResponseDao {

    @SerializedName("success")
    private resultMessage success;

    @Override
    public String toString() {
        return success == null ? "no success" : success.getMessage();
    }
}
