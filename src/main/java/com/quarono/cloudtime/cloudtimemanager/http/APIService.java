/*
 * Retrofit 1 interface for registering a Firebase token: a form-encoded POST of imei, version,
 * token and type whose parsed reply is delivered asynchronously to the given Callback, since the
 * method returns void.
 */
package com.quarono.cloudtime.cloudtimemanager.http;

import com.quarono.cloudtime.cloudtimemanager.dao.resultUpdateTokenDao;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface APIService {
    @FormUrlEncoded
    @POST("/web/receiver/add.token")
    void addFirebaseToken(@Field("imei") String imei,
                          @Field("version") int versionCode,
                          @Field("token") String firebaseToken,
                          @Field("type") String imeiType,
                          Callback<resultUpdateTokenDao> resultUpdateTokenDaoCallback);
}
