/*
 * Gson target for a token-update reply: the JSON field "success" is mapped onto successDao.
 */
package com.quarono.cloudtime.cloudtimemanager.dao;

import com.google.gson.annotations.SerializedName;

public class resultUpdateTokenDao {
    @SerializedName("success")
    private resultSuccessDao successDao;

    public resultSuccessDao getSuccessDao() {
        return successDao;
    }

    public void setSuccessDao(resultSuccessDao successDao) {
        this.successDao = successDao;
    }
}
