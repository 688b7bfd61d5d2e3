package com.garsara.util;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Log entries posted to the server given to ExceptionHandlerUtil.setWeb; the path is relative to
 * that address.
 */
public interface WebLogService {
	@FormUrlEncoded
	@POST("add.log")
	Call<String> postLog(@Field("imei") String imei, @Field("package") String packageName,
			@Field("type") String type, @Field("message") String message, @Field("datetime") String datetime);
}
