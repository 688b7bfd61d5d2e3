/*
 * Blocking form of the download: downloadAndWait copies the URL in values[0] into the file at
 * values[1] on the calling thread. It returns true only when the server reported a length and at
 * least that many bytes arrived. Progress goes straight to an optional Handler as what=0 messages
 * with the percentage in arg1. No completion message is sent, so callers read the return value.
 * Android forbids network access on the main thread, so this must run on a worker thread.
 */
package com.garsara.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil  
{
		final static  public String TAG = "DownloadUtil";
		
		static public boolean downloadAndWait(Handler handler, String... values)
		{
	    	int count;	   
	    	
	    	long total = 0;
	    	int fileLength = 0;
	        try 
	        {
	        	Log.d(TAG,"Start download : " + values[0]);
	        	Log.d(TAG,"To : " + values[1]);
	    		URL url = new URL(values[0]);
	    		URLConnection connection = url.openConnection();
	    		connection.connect();
	    		
    			fileLength = connection.getContentLength();
	    		Log.d(TAG,"file length : " + fileLength);
	    		// input stream to read file
	    		InputStream input = new BufferedInputStream(url.openStream());
	    		
	    		File downloadFile  =  new File(values[1]);
	    		// Output stream to write file
	    		FileOutputStream output = new FileOutputStream(downloadFile);

	    		byte data[] = new byte[1024];

	    		// Local here, so each call starts again from zero percent.
	    		int last_percent = 0;
	    		while ((count = input.read(data)) != -1) 
	    		{
	    			total += count;
	    			// publishing the progress....
	    			int percent =  (int) ((total * 100) / fileLength);
	    			// Without a reported length there is no percentage to post.
	    			if(fileLength > 0 && percent != last_percent)
	    			{
	    				if(handler != null)
	    				{
	    					Message msg = new Message();
	    					msg.what = 0;
	    					msg.arg1 = percent;
	    					handler.sendMessage(msg);
	    				}
	    				last_percent =  percent;
	    			}
	    			// writing data to file
	    			output.write(data, 0, count);
	    		}
	    		
	    		output.close();
	    		input.close();
	    	} 
	        catch (Exception e) 
	    	{
	    		// Errors are logged and leave total short of the length, so the method returns
	    		// false instead of throwing.
	    		ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
	    	}
	        
	        // Simple check: -1 means no length was reported
	        if(fileLength > 0 && total >= fileLength)
	        {
	        	Log.d(TAG,"Complete");
	        	return true;
	        }
	        else
	        {
	        	Log.d(TAG,"Fail");
	        	return false;
	        }
	    }
}
