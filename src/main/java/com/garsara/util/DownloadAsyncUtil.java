/*
 * Downloads one URL to a file path on an AsyncTask worker thread, with values[0] as the URL and
 * values[1] as the destination. Percentages go from doInBackground through publishProgress to
 * onProgressUpdate on the UI thread. There they move an optional ProgressDialog and reach an
 * optional Handler as what=0 messages with the percentage in arg1. onPostExecute closes the dialog
 * and sends a final message whose what is -1 on success or 1 on failure, with the saved path, or
 * an empty string, in obj.
 */
package com.garsara.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAsyncUtil  extends AsyncTask<String, Integer, String> 
{
		final static  public String TAG = "DownloadAsyncUtil";
		ProgressDialog statusDialog = null;
		/**
		 * Set on the worker thread and read by onPostExecute on the UI thread to choose the final
		 * message code.
		 */
		public boolean isSuccess = false;
		private String outputPath = "";
		Handler handler = null;
		/**
		 * Last percentage posted; it is kept between reads so the same value is not posted twice.
		 */
		int last_percent = 0;
		
		public DownloadAsyncUtil()
		{
		}
		public DownloadAsyncUtil(ProgressDialog dialog)
		{
			statusDialog = dialog;
		}
		public void setHandler(Handler handler)
		{
			this.handler  = handler;
		}
		
	    @Override
	    protected String doInBackground(String... values) 
	    {	
	    	int count;	   
	    	isSuccess = false;
	    	long total = 0;
	    	int fileLength = 0;
	        try 
	        {
	        	Log.d(TAG,"Start download : " + values[0]);
	        	Log.d(TAG,"To : " + values[1]);
	    		URL url = new URL(values[0]);
	    		// This connection is used only for its content length; the bytes come from a
	    		// second stream opened by url.openStream().
	    		URLConnection connection = url.openConnection();
	    		connection.connect();
	    		
    			fileLength = connection.getContentLength();
	    		Log.d(TAG,"file length : " + fileLength);
	    		// input stream to read file
	    		InputStream input = new BufferedInputStream(url.openStream());
	    		
	    		File downloadFile  =  new File(values[1]);
	    		// Output stream to write file
	    		FileOutputStream output = new FileOutputStream(downloadFile);

	    		// Copies in 1 KB chunks, and total counts every byte read so it can be checked
	    		// against the reported length at the end.
	    		byte data[] = new byte[1024];

	    		while ((count = input.read(data)) != -1) 
	    		{
	    			total += count;
	    			// publishing the progress....
	    			int percent =  (int) ((total * 100) / fileLength);
	    			// Progress is posted only when the whole percent changes. A file read in 500
	    			// chunks sends at most 100 updates, and 0% is never posted. Without a reported
	    			// length there is no percentage to post.
	    			if(fileLength > 0 && percent != last_percent)
	    			{
	    				publishProgress(percent);
	    				last_percent = percent;
	    			}
	    			// writing data to file
	    			output.write(data, 0, count);
	    		}
	    		
	    		output.close();
	    		input.close();
	    	} 
	        catch (Exception e) 
	    	{
	    		// URL and I/O errors are logged and fall through to the length check, which
	    		// reports failure unless every expected byte was already counted.
	    		ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
	    	}
	        
	        // Simple check: -1 means no length was reported
	        if(fileLength > 0 && total >= fileLength)
	        {
	        	Log.d(TAG,"Complete");
	        	isSuccess = true;
	        	// outputPath is set only on success, so on failure onPostExecute hands the handler
	        	// an empty path.
	        	outputPath = values[1];
	        	return "success";
	        }
	        else
	        {
	        	Log.d(TAG,"Fail");
	        	isSuccess = false;
	        	outputPath = "";
	        	return null;
	        }
	    }
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	        if(statusDialog != null)
	        {
	        	statusDialog.show();
	        }
	       
	    }
	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	        super.onProgressUpdate(values);
	        
	        if(statusDialog != null)
	        {
	        	statusDialog.setProgress(values[0]);
	        }
	        if(handler != null)
	        {
	    		Message msg = new Message();
	        	msg.what = 0;
	    		msg.arg1 = values[0];
	    		handler.sendMessage(msg);
	        }
	    }
	    /**
	     * The dialog is dismissed before the handler is told, whether the download worked or not.
	     */
	    @Override
	    protected void onPostExecute(String result)
	    {
	        super.onPostExecute(result);
	        
	        if(statusDialog != null)
	        {
	        	statusDialog.dismiss();
	        }
	        
	        if(handler != null)
	        {
	        	Message msg = new Message();
	    		if(isSuccess)
	    		{
	    			msg.what = -1;
	    		}
	    		else
	    		{
	    			msg.what = 1;
	    		}
	    		msg.obj = outputPath;
	    		handler.sendMessage(msg);
	        }
	    }
	    
}
