package com.garsara.util.dao;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer under "success" or "error": its message, null when absent.
 */
public class resultMessage {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
