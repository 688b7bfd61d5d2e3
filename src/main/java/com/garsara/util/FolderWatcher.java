/*
 * Deletes old files below one folder on a schedule. The constructor stores the folder and age
 * limit and starts a Timer whose task calls checkAndCleanFolder one second later and then every
 * hour on the Timer's own thread. checkAndCleanFolder can also be called directly, and it logs
 * exceptions instead of throwing them.
 */
package com.garsara.util;

import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FolderWatcher {
    public static final String TAG = "Folder Watcher" ;
    private Timer mCleanTimer;
    // Folder Watcher purpose is to clean old files that was not remove before 
    private String mFolder = "";
    private long   mAliveLong = 0L;
    
	public FolderWatcher( String folder,long aliveLong ) {
	    mFolder = folder;
	    mAliveLong = aliveLong ;
	    mCleanTimer = new Timer();
	        mCleanTimer.schedule(new TimerTask() {              // Set Timer
	        @Override 
	        public void run() { 
	            checkAndCleanFolder( mFolder , mAliveLong ); 
	            return;
	        } 
	        }, 1000 , 60 * 60 * 1000); // delay 1 sec, and check next every hour
	    }
	
	/**
	 * date is passed unchanged as the age limit to FileUtil.deleteOldFileRecursive, so that method
	 * decides its unit and meaning.
	 */
	public static void checkAndCleanFolder( String folderpath , long date ) {
        try{
            Log.d(TAG, "Check path : " + folderpath);
            File folder = new File( folderpath );
            FileUtil.getInstance().deleteOldFileRecursive( folder , date ); 
            
        }catch(Exception e){
            Log.d(TAG, e.toString());
            ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
            return ;
        }
	}
}
