/*
 * Catches uncaught exceptions and takes explicit log calls, writing each entry as a text file in a
 * per-day folder under "exception" on internal storage. A Timer started by init or
 * registerAutoStartStop scans those folders every minute. While online, it sends each file through
 * whichever channels were turned on by setEmail, setWeb or setParse: email, a Retrofit web service
 * or Parse. A file is deleted once email and web have both succeeded or are off; Parse saves in
 * the background and does not hold a file back. Nothing is written until a channel is on. On a
 * crash the handler logs the stack trace, may schedule a restart of the target activity, and kills
 * the process.
 */
package com.garsara.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 
 * <B>Library</B> --> Parse<BR/>
 */



@SuppressLint("InlinedApi")
public class ExceptionHandlerUtil  implements Thread.UncaughtExceptionHandler 
{
	final static private String TAG = "Exception";
	private static ExceptionHandlerUtil instance = null; 
	public static ExceptionHandlerUtil getInstance()
    {
          if(instance == null) 
          {
        	  instance = new ExceptionHandlerUtil();
          }
          return instance;
    }
	//Variable
	//-----------------------------------------------
	private Context mContext;
	/**
	 * Activity class that the restart intent launches; init sets it, and it is needed before any
	 * crash is handled.
	 */
	private Class<?> mTargetClass;
	private String mDir;
	private boolean mIsAutoRestart;
	private FolderWatcher folderWatcher;
	private Timer cleanTimer = null;
	//--Email
	private boolean isUseEmail = false;
	private String emailUser;
	private String emailPass;
	private String emailRecipients;
	
	/**
	 * FolderWatcher receives 24 × dayToLive, which is 720 with the default of 30.
	 */
	private int dayToLive = 30;
	
	//--webservice
	private boolean isUseWebService = false;
	private WebLogService webLogService;
	private String url = "";
	
	//--Parse
	private boolean isUseParse = false;
	
	//-----------------------------------------------
	
	//Constructor
	private ExceptionHandlerUtil() 
	{
		mContext = ContextUtil.getInstance().getContext();
	}
	//how to use: give the activity to restart and whether to restart automatically.
	//ie:ExceptionHandlerUtil.getInstance().init(MyLaunchActivity.class, true);
	public void init(Class<?> targetClass, boolean autoRestart) 
	{
		mTargetClass = targetClass;
		mIsAutoRestart = autoRestart;
		//----------------------------------------
		
		
		mDir = StorageUtil.getInstance().getInternalSDDirectory("exception" + File.separator + DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8) );
		// Starting the timer here lets exception files left from an earlier run be sent soon after
		// launch.
		startTimer();
		folderWatcher = new FolderWatcher(mDir,TimeSpan.toMilliSec(24*dayToLive,0,0));
	}
	
	/**
	 * Returns at once if a timer already exists, so calls from init, registerAutoStartStop and
	 * onInForeground share one timer. The first scan runs 30 seconds after the start.
	 */
	public void startTimer() 
	{
		if (cleanTimer != null) 
		{
			return;
		}

		cleanTimer = new Timer();
		cleanTimer.schedule(new TimerTask() {
			
			@Override
			public void run() 
			{
				Log.d(TAG,"Start Clean");
				cleanFolder();
			}
		}, 30000L, 60000L); // Run every 60 sec
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the field is cleared and the next startTimer
	 * creates a new one.
	 */
	public void stopTimer() 
	{
		if(cleanTimer != null)
		{
			cleanTimer.cancel();
			cleanTimer = null;
			Log.d(TAG,"Stop Clean exception");
		}
	}
	
	
	/**
	 * On ICE_CREAM_SANDWICH and later, where activity lifecycle callbacks exist, scanning stops
	 * while the app is in the background and resumes in the foreground. On older versions the
	 * timer just keeps running.
	 */
	public void registerAutoStartStop(Application app)
	{
		startTimer();
		if(SystemUtil.getInstance().checkAndroidSDKVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			app.registerActivityLifecycleCallbacks(new ActivityLifeCycleUtil(){
			    @Override
			    public void onInForeground() 
			    {
			    	ExceptionHandlerUtil.this.startTimer();
			    }
			    @Override
			    public void onInBackground() 
			    {
			    	ExceptionHandlerUtil.this.stopTimer();
			    }
			    
			});
		}
	}
	
	/**
	 * Turns on the email channel that cleanFolder uses through sendEmail.
	 */
	public void setEmail(String user, String pass, String recipients)
	{
		emailUser = user;
		emailPass = pass;
		emailRecipients = recipients;
		isUseEmail = true;
	}
	
	public void setWeb(String url)
	{
		this.url = url;
		//----------------------
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(interceptor);

		// Retrofit requires the base URL to end with a slash. The scalars converter is added
		// first, so String bodies are handled as plain text before Gson is tried. Request and
		// response bodies are logged in full.
		webLogService =  new Retrofit.Builder()
        		.baseUrl(this.url)
        		.addConverterFactory(ScalarsConverterFactory.create())
        		.addConverterFactory(GsonConverterFactory.create())
        		.client(builder.build())
        		.build().create(WebLogService.class);
		
		isUseWebService = true;
	}
	
	public void setParse(Application app , String appId, String clientId)
	{
		try
		{
			// Parse requires the local datastore to be enabled before initialize; if either call
			// throws, the Parse channel stays off.
			Parse.enableLocalDatastore(app);
			Parse.initialize(app, appId, clientId);
			isUseParse = true;
		}
		catch(Exception e)
		{
			ExceptionHandlerUtil.getInstance().logExeption(e);
		}
		
	}
	
	/**
	 * Runs on the timer thread. Every dated folder is scanned, so files left from earlier days
	 * are sent too.
	 */
	protected void cleanFolder()
	{
		//Only send when have connection
			if(!ConnectivityUtil.getInstance().isOnline()) return;
			// Recomputed for today so that the parent of mDir is the "exception" root holding
			// every dated folder. The first eight characters of the file-name pattern give the
			// yyyyMMdd folder name.
			mDir = StorageUtil.getInstance().getInternalSDDirectory("exception" + File.separator + DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8) );

	    	ArrayList<File> list = new ArrayList<File>();
	    	FileUtil.getInstance().getFileList(new File(mDir).getParentFile(), true, list,100);
	    	for (File file : list)
	    	{
	    		try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					ExceptionHandlerUtil.getInstance().logExeption(e);
				}
	    		boolean bEmailOk = false;
				String content = FileUtil.getInstance().readTextFile(file.getPath());
				// A file that reads back as null is deleted rather than tried again on every scan.
				if(content == null)
				{
					FileUtil.getInstance().delete(file.getPath(), false);
					continue;
				}
				if(isUseEmail)
				{
					bEmailOk = sendEmail(content);
					if(!bEmailOk)
					{
						Log.d(TAG,"Send email exception fail");
					}
					else
					{
						Log.d(TAG,"Send email exception complete");
					}
				}
				else
				{
					bEmailOk = true;
				}
				boolean bWebServiceOk = false;
				if(isUseWebService)
				{
					bWebServiceOk	= sendWebservice(content);
					if(!bWebServiceOk)
					{
						Log.d(TAG,"Send web exception fail");
					}
					else
					{
						Log.d(TAG,"Send web exception complete");
					}
				}
				else
				{
					bWebServiceOk = true;
				}
				if(isUseParse)
				{
					try
					{
						sendParse(content);
					}
					catch(Exception e)
					{
						ExceptionHandlerUtil.getInstance().logExeption(e);
					}
					
				}
				
				// A channel that is off counts as success, so with only Parse on, each file is
				// deleted right after its background save is queued.
				if(bEmailOk && bWebServiceOk)
				{
					Log.d(TAG,"Delete : " + file.getPath());
					FileUtil.getInstance().delete(file.getPath(), false);
				}
	    	}
	}
	
	protected boolean sendParse(String message)
	{
		
		// Files written by log hold the type on the first line and the local date and time on the
		// second. With fewer than three lines, both fields stay empty.
		String[] sub = message.split(System.getProperty("line.separator"));
		String typeStr = "";
		String datetimeStr = "";
		if(sub != null && sub.length > 2)
		{
			typeStr = sub[0];
			datetimeStr = sub[1];
		}
		
		ParseObject errorLog = new ParseObject("ErrorLog");
		errorLog.put("imei", PhoneDeviceUtil.getInstance().getHWIden());
		errorLog.put("type", typeStr);
		errorLog.put("msg", message);
		errorLog.put("occur_at", datetimeStr);
		// The save result only goes to logcat; sendParse returns true without waiting for it.
		errorLog.saveInBackground(new SaveCallback(){
			@Override
		    public void done(ParseException e) 
		    {
		        if(e != null) 
		        {	
		        	Log.d(TAG, "Parse : " + e.toString());
		        }
		        else 
		        {
		        	Log.d(TAG, "Parse : ok ");
		        }
		    }
		});
		
		return true;
	}
	
	protected boolean sendWebservice(String message)
	{
		String responseString = "";
		String[] sub = message.split(System.getProperty("line.separator"));
		String typeStr = "";
		String datetimeStr = "";
		if(sub != null && sub.length > 2)
		{
			typeStr = sub[0];
			datetimeStr = sub[1];
		}
		
		Log.d(TAG, "at : \"" + datetimeStr + "\"");

		//----------------------
		
		
		Call<String> call = webLogService.postLog(PhoneDeviceUtil.getInstance().getHWIden(), APKUtil.getInstance().getMyPackageName(), typeStr, message,datetimeStr);
		try {
			// execute() blocks the timer thread until the reply arrives. A thrown call, or a reply
			// without a body, leaves responseString empty.
			Response<String> response = call.execute();
			if(response.isSuccessful() && response.body() != null)
			{
				responseString = response.body().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//Server answered
		if(StringUtil.containStringS(responseString, new String[]{"\"error\"","\"success\""}))
		{
			return true;
		}
		
		Log.d(TAG,responseString);
		return false;
	}
	protected boolean sendEmail(String message)
	{
		boolean isSend = false;
		String subject = "";
		String[] sub = message.split(System.getProperty("line.separator"));
		String typeStr = "";
		if(sub != null && sub.length > 2)
		{
			typeStr = sub[0];
		}
		// A crash file, for example, gives the subject EXCEPTION from "<id>", where the id comes
		// from PhoneDeviceUtil.
		subject = typeStr + " from \"" + PhoneDeviceUtil.getInstance().getHWIden() + "\"";
		
		isSend = NetworkUtil.sendGmail(emailUser, emailPass, subject, message, emailUser, emailRecipients);
		return isSend;
	}
	@Override
	public void uncaughtException(Thread thread, Throwable e) 
    {
		Log.d(TAG,"Got Exception");

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        System.err.println(result);
        Intent intent = new Intent (mContext, mTargetClass);
        String stacktrace = result.toString();
	    // The trace is logged before the process is killed, so it survives as a file for a later
	    // scan to send; this needs at least one channel to be on.
	    log(TYPE.EXCEPTION,stacktrace,new Date());   
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("uncaughtException", "Exception is: " + result.toString());
        intent.putExtra("stacktrace", stacktrace);
        // Restart only when the device has been up for more than 30 seconds
        if(mIsAutoRestart && SystemClock.elapsedRealtime() > 30000L)
        {
        	// FLAG_CANCEL_CURRENT with the fixed request code replaces any restart intent still
        	// pending from an earlier crash. The alarm fires one second later.
        	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pendingIntent);
        }        
        // The alarm is held by the system, so it still fires after this process has ended.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
	
	/**
	 * Category written as the first line of each log file; the senders use it as the record type
	 * and as the email subject prefix.
	 */
	public enum TYPE
	{
		EXCEPTION,
		ERROR,
		STATUS,
		POWER,
		SERVICE,
		REBOOT,
		CMD,
		BOOT,
		SU,
		FTDI,
		CORRUPT,
		CHECKSUM,
		CAMERA,
		UPDATE,
		EVENT,
		APP,
		GOOGLE,
		SYSTEM,
		ANR
	}
	
	public void log(TYPE type,String message)
	{
		log(type,message,new Date());
	}
	public void log(TYPE type,String message,Date date)
	{
		// With no channel on, nothing is written, so entries logged before setEmail, setWeb or
		// setParse are lost.
		if(!isUseEmail && !isUseParse && !isUseWebService) return;
		
		mDir = StorageUtil.getInstance().getInternalSDDirectory("exception" + File.separator + DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8) );
		Log.d(TAG,"Log : " + type.toString() + " : " + message);
		String datetime = DateTimeUtil.getInstance().dateTimeToFileName(date);
		String dataString = DateTimeUtil.getInstance().toStringDateTime(date, false);
		// The file name comes from the entry's own date, to the second, while the folder comes
		// from today's date. Two entries logged within the same second get the same file name.
		String filein = datetime + ".log";
		FileUtil.getInstance().writeTextToFile(mDir,filein,type.toString() + System.getProperty("line.separator") + dataString + System.getProperty("line.separator")  + message,true);
		
	}
	/**
	 * Writes the exception's stack trace as an EXCEPTION entry; if that fails, it tries once more
	 * with only the error's text.
	 */
	public void logExeption(Exception e)
	{
		try
		{
			StringWriter writer = new StringWriter();
	    	e.printStackTrace(new PrintWriter(writer));
	    	System.err.println(writer);
	        String requestStr = writer.toString();
	        log(TYPE.EXCEPTION,requestStr,new Date());
		}
		catch(Exception err)
		{
			Log.e(TAG,"Error when log exception : " + err.toString());
			log(TYPE.EXCEPTION,err.toString(),new Date());
		}
	}
}
