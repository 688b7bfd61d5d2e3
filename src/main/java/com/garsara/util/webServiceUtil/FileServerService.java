/*
 * Declares the multipart upload of a zipped log file with its imei, package, date and submit
 * parts, whose answer Gson reads into PostFileResponseDao.
 */
package com.garsara.util.webServiceUtil;

import com.garsara.util.dao.PostFileResponseDao;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Zipped logs posted to the server given to ExceptionHandlerWithZipUtil.setWeb.
 */
public interface FileServerService {
	@Multipart
	@POST("/web/receiver/upload.log")
	PostFileResponseDao postLogFile(@Part("imei") String imei, @Part("package") String packageName,
			@Part("date") String date, @Part("file") TypedFile file, @Part("submit") String submit);
}
