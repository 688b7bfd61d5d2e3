package com.quarono.cloudtime.cloudtimemanager.dao;

import com.google.gson.annotations.SerializedName;

/**
 * The server's "success" answer to add.token.
 */
public class resultSuccessDao {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
