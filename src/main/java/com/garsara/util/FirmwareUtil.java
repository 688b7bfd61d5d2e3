/*
 * Checks a firmware server for an assigned build, downloads its APK on a background thread and
 * hands the stored file to APKUtil for installation. doCheckUpdateFolder starts a
 * loadUpdateFolderThread, which calls the Retrofit service and compares the server build number
 * with the app's build date. A newer build is downloaded to a temp file, with progress messages
 * going through the handler to a toast, and then copied to the apk folder as the build number plus
 * ".apk". Only then does the thread set newFWReady, which isNewFWReady reports and runInstallAPK
 * consumes and clears, so the singleton's fields are shared between the check thread and callers.
 */
package com.garsara.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsara.util.dao.responseCheckFWUpdate;
import com.garsara.util.dao.resultCheckUpdate;

import java.io.File;
import java.io.IOException;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;

public class FirmwareUtil {
	private Context mContext;
	public static final String TAG="FirmwareUtil";
	/**
	 * Retrofit 1 interface whose method returns a value directly, so the call blocks the caller;
	 * it is made from loadUpdateFolderThread.
	 */
	public interface CheckFWService {
	    @GET("/web/receiver/check.g4s.fw")
	    responseCheckFWUpdate checkFolder();
	}
	private static FirmwareUtil instance;
	/**
	 * Lazily creates the single instance; the constructor takes its context from ContextUtil on
	 * that first call.
	 */
	public static FirmwareUtil getInstance()
	{
		if (instance==null)
		{
			instance=new FirmwareUtil();
		}
		return instance;
	}
	// The firmware server; the fwserver.url system property points a run at another one
	public static String getServer(){
		return System.getProperty("fwserver.url", "https://fwserver.example");
	}
	public String getNewFW(){
		return newFWReady;
	}
    private CheckFWService mService;
    // Build number of a downloaded firmware waiting to be installed, empty if none
    private volatile String newFWReady="";
	    /**
	     * The endpoint comes from getServer once here, so changing fwserver.url later does not
	     * affect an existing instance.
	     */
	    private FirmwareUtil()
	    {
	    	mContext=ContextUtil.getInstance().getContext();
	    	Gson gson = new GsonBuilder()
	        .setDateFormat("yyyy-MM-dd HH:mm:ss" )
	        .create();
	    	RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(getServer())
			.setConverter( new GsonConverter( gson ) )
			.build();

		    mService = restAdapter.create(CheckFWService.class);
	    }
	    public CheckFWService getService(){
	    	return mService;
	    }
	    /**
	     * True while a downloaded build is pending, that is while newFWReady is non-empty;
	     * runInstallAPK empties it again.
	     */
	    public boolean isNewFWReady(){
	    	if(newFWReady.equalsIgnoreCase("")){
	    		return false;
	    	}else{
	    		return true;
	    	}
	    }
	    private loadUpdateFolderThread m_loadUpdateThread=null;
	    /**
	     * Meant to follow a true isNewFWReady: with nothing pending the path is the apk folder
	     * plus ".apk" and the return is empty. newFWReady is cleared after the install call
	     * whatever that call does.
	     */
	    public String runInstallAPK(){
	    	String outX=newFWReady;
			String installfile=getAPKFolder()+newFWReady+".apk";
			APKUtil.getInstance().installAPKwithConfirm(installfile);
	    	newFWReady="";
	    	return outX;
	    }
	    
	    /**
	     * A finished thread is replaced by a fresh one, since a Thread cannot be started twice. A
	     * thread still running is stopped and replaced ("Force"), and any exception from that is
	     * logged instead of thrown.
	     */
	    public void doCheckUpdateFolder(){
	    	
	    	if(m_loadUpdateThread==null){
	    		m_loadUpdateThread=new loadUpdateFolderThread();
	    		Log.d(TAG,"Check FW Update NEW");
	    		m_loadUpdateThread.start();
	    	}else{
	    		if( m_loadUpdateThread.getState().equals(Thread.State.TERMINATED)){
		    		m_loadUpdateThread=new loadUpdateFolderThread();
		    		Log.d(TAG,"Check FW Update");
		    		Toast.makeText(mContext, "Check FW Update", Toast.LENGTH_LONG).show();
		    		m_loadUpdateThread.start();
	    		}else{
	    			try
	    			{
		    			m_loadUpdateThread.stop();
			    		m_loadUpdateThread=new loadUpdateFolderThread();
			    		Log.d(TAG,"Check FW Update Force");
			    		Toast.makeText(mContext, "Check FW Update Force", Toast.LENGTH_LONG).show();
			    		m_loadUpdateThread.start();
	    			}catch(Exception e){
	    				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
	    			}
	    		}
	    	}

	    }
			/**
			 * A no-argument Handler binds to the looper of the thread that creates the singleton.
			 * Messages with what 0 carry the download percentage in arg1.
			 */
			private Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if(msg.what==0){
						updateDownloadStatus(msg.arg1);
					}
				}
			};
			
		    /**
		     * One toast is reused for progress so each update changes its text instead of stacking
		     * toasts; it is shown again only once its view has left the screen.
		     */
		    private Toast m_toaster=null;
			private void updateDownloadStatus(int status){
				if(m_toaster!=null){
					m_toaster.setText("Download New FW : "+status+"%");
					if(!m_toaster.getView().isShown())m_toaster.show();
				}else{
					m_toaster=Toast.makeText(mContext, "Download New FW : "+status+"%", Toast.LENGTH_LONG);
					m_toaster.show();
				}
			}
	    public class loadUpdateFolderThread extends Thread {
			public static final String TAG="FW update thread";
			boolean isStarted=false;
			@Override
	        public void run() {
				this.isStarted=true;
				Log.d(TAG,"Start check update");
				// A failed call is logged and leaves _response null, which the next check turns
				// into a plain return, as it does an empty result list.
				responseCheckFWUpdate _response=null;
				try
				{
					_response=FirmwareUtil.getInstance().getService().checkFolder();
				}
				catch(Exception e)
				{
					Log.d(TAG,e.toString());
				    ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
				}
		    	if ((_response==null)||((_response.getResult()==null)||_response.getResult().size()<=0))
		    	{ 
		    		return  ;
		    	}
		    	else
		    	{
		    		// Only the first result is used.
		    		resultCheckUpdate _result=_response.getResult().get(0);
		    		Log.d(TAG,"Assigned Build : "+_result.getBuild_no());

		    		String mybuildDate=APKUtil.getInstance().getMyBuildDate();
		    		APKUtil.getInstance().getMyInstallDate();
		    		Log.d(TAG,"Current Build : "+mybuildDate);
		    		// Build numbers are compared as strings, so the order is lexicographic. For
		    		// example "20180102" against a current "20171231" is newer and goes on, while
		    		// an equal, lower or empty server value means nothing to do.
		    		if(_result.getBuild_no().equalsIgnoreCase("")||_result.getBuild_no().compareTo(mybuildDate)<=0){
		    			Log.d(TAG,"Already Run : "+mybuildDate);
		    			this.isStarted=false;
		    			return ;
		    		}else if(!isInAPKFolder(_result.getBuild_no())){
		    			Log.d(TAG,"Invalid Build : "+_result.getBuild_no());
		    			this.isStarted=false;
		    			return ;
		    		}else {
		    			// An existing file named after the build counts as ready without a new
		    			// download; only its existence is checked.
		    			if(this.isDownloaded(_result.getBuild_no())){
		    				Log.d(TAG,"Already download : "+_result.getBuild_no());
		    				this.isStarted=false;
		    				newFWReady=_result.getBuild_no();
		    				return;
		    			}else{
		    				// The download goes to a fixed temp.apk in local storage and its URL
		    				// is the server plus "/" plus fw_path. Exceptions from creating the
		    				// folder or downloading are logged and leave canDownload false.
		    				String outputfile=getTempAPKPath();
		    				boolean canDownload=false;
		    				try
		    				{
		    					Log.d(TAG,"download to :"+getAPKFolder());
		    					FileUtil.getInstance().checkAndCreateDirectory(getAPKFolder(),false);
		    					canDownload= DownloadUtil.downloadAndWait(handler,getServer()+"/"+_result.getFw_path(), outputfile);
		    				}
							catch(Exception e)
							{
								Log.d(TAG,e.toString());
							    ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
							}
		    				// Ready only once the download is kept in the apk folder
		    				if(canDownload && !checkAPKandArchive(outputfile, _result.getBuild_no()).equals("")){
		    					this.isStarted=false;
		    					Log.d(TAG,"Download OK");
		    					newFWReady=_result.getBuild_no();
		    					return;
		    				}else {
		    					this.isStarted=false;
		    					Log.d(TAG,"Download FAIL");
		    					return;
		    				}
		    			}

		    		}
		    	}
			}
			/**
			 * Returns toPath when the temp file was copied to the apk folder under that name, and
			 * "" when toPath is empty or the copy fails; the caller treats "" as failure.
			 */
			private String checkAPKandArchive(String tempLocalPath,String toPath){
				Log.d(TAG,"Check "+toPath+" from : "+tempLocalPath);
				boolean canCopy= false;
				if(!toPath.equalsIgnoreCase("")){
					canCopy=FileUtil.getInstance().copy(tempLocalPath, getAPKFolder()+toPath+".apk", false);
				}
				
				if(canCopy){
					return toPath;
				}else return "";
			}
			public boolean isDownloaded(String cloudBuild){
		    	Log.d(TAG,"Search build : "+getAPKFolder()+cloudBuild+".apk");
		    	File latestAPKFW=new File(getAPKFolder()+cloudBuild+".apk");
				return latestAPKFW.exists();
		    }
			public String getTempAPKPath(){
		    	return getTempAPKFolder()+"/temp.apk";
		    }
		    public String getTempAPKFolder(){
		    	return StorageUtil.getInstance().getLocalPath();
		    }
			
		}
		public String getAPKFolder(){
			return StorageUtil.getInstance().getExternalPublicDownloadDirectory("apk")+"/";
		}
		/**
		 * Compares canonical paths: build "100" gives apk/100.apk inside the folder and passes,
		 * while "../x" resolves to the folder's parent and fails. An IOException also counts as
		 * invalid.
		 */
		private boolean isInAPKFolder(String buildNo){
			try{
				String base=new File(getAPKFolder()).getCanonicalPath();
				String target=new File(getAPKFolder()+buildNo+".apk").getCanonicalPath();
				return target.startsWith(base+File.separator);
			}catch(IOException e){
				return false;
			}
		}
}
