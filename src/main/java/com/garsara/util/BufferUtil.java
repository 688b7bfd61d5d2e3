/*
 * Writes strings to files in a folder chosen by setTargetFolder, delegating directory creation and
 * writing to FileUtil.
 */
package com.garsara.util;

import android.content.Context;

public class BufferUtil {

	public final static String TAG = "Buffer Util";
	private static BufferUtil instance = null;
	private Context mContext = null;
	private String targetFolder = null;

	public static BufferUtil getInstance() {
		if (instance == null) {
			instance = new BufferUtil();
		}
		return instance;
	}

	private BufferUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	public void setTargetFolder(String folder)
	{
		targetFolder = folder;
		FileUtil.getInstance().checkAndCreateDirectory(targetFolder,false);
	}

	public boolean writeString(String fileName, String content)
	{
		// Until setTargetFolder has been called nothing is written and false is returned.
		if(targetFolder==null)
		{
			return false;
		}
		// The result is whatever FileUtil.writeTextToFile reports.
		return FileUtil.getInstance().writeTextToFile(targetFolder,fileName,content,true,false);
	}


}
