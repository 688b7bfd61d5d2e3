/*
 * Provides one shared object for reading device and SIM identifiers and for model-specific quirks.
 * It is built from the context held by ContextUtil and a TelephonyManager fetched once at
 * construction. Most identifier getters read the live value from the platform and fall back to the
 * default SharedPreferences when the read throws or gives nothing; the IMEI and MAC getters also
 * store a freshly read value there. getHWIden chooses between the IMEI and MAC paths by model, and
 * every model check is based on the string built by getModelName. Shell commands that need root go
 * through SuperUserUtil.executeEx.
 */
package com.garsara.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PhoneDeviceUtil {
  private static final String TAG = "PhoneDeviceUtil";
  private static final String MAC = "MAC";
  private static final String IMEI = "IMEI";
  private static final String ICCID = "ICCID";
  /**
   * Created by the first getInstance call and reused by every later call.
   */
  private static PhoneDeviceUtil instance;
  /**
   * Slot index and subscription id of the SIM last chosen by getPreferredSim; both stay -1 until
   * that method finds one.
   */
  private int currentSimSlot = -1;
  private int currentSimSubID = -1;

  private Context mContext;
  private TelephonyManager telephonyManager = null;

  public static PhoneDeviceUtil getInstance() {
    if ( instance == null ) {
      instance = new PhoneDeviceUtil();
    }

    return instance;
  }

  private PhoneDeviceUtil() {
    // ContextUtil must already hold a context, because the constructor dereferences it at once.
    mContext = ContextUtil.getInstance().getContext();
    telephonyManager= ( TelephonyManager ) mContext.getSystemService( Context.TELEPHONY_SERVICE );
  }
  
  /**
   * Makes the given subscription id the default for mobile data and voice calls by writing the
   * global settings through a root shell. Negative ids, such as the -1 start value of
   * currentSimSubID, are ignored.
   */
  public void setPreferSimSubID(int subID) {
    if (subID < 0) {
      return;
    }

    Log.d(TAG, "Set prefer sim : " + subID);
    SuperUserUtil.executeEx("settings put global multi_sim_data_call " + subID, 5);
    SuperUserUtil.executeEx("settings put global multi_sim_voice_call " + subID, 5);
  }

  /**
   * Counts the active subscriptions and treats a null list as 0.
   */
  public int getInsertedSim() {
    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from( mContext ).getActiveSubscriptionInfoList();
    if ( subscriptionInfoList == null ) {
      return 0;
    }

    return subscriptionInfoList.size();
  }

  /**
   * With exactly one active subscription, that one is returned whatever pref_slot says. Otherwise
   * pref_slot is an index into the active list, not a physical slot number, so it must not be
   * negative. For example, with two SIMs, pref_slot 1 gives the second entry and pref_slot 2 gives
   * null. A SIM that is found has its slot and id stored in currentSimSlot and currentSimSubID.
   */
  public SubscriptionInfo getPreferredSim( int pref_slot ) {
    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from( mContext ).getActiveSubscriptionInfoList();
    if ( subscriptionInfoList == null ) {
      return null;
    }

    SubscriptionInfo subscriptionInfo = null;
    if ( subscriptionInfoList.size() == 1 ) {
      subscriptionInfo = subscriptionInfoList.get( 0 );
    } else if ( pref_slot < subscriptionInfoList.size() ) {
      subscriptionInfo = subscriptionInfoList.get( pref_slot );
    }

    if ( subscriptionInfo == null ) {
      return null;
    }

    int simSlot = subscriptionInfo.getSimSlotIndex();
    int subID = subscriptionInfo.getSubscriptionId();

    currentSimSlot = simSlot;
    currentSimSubID = subID;

    Log.d(TAG, "Sim : " + simSlot + " : " + subID);
    return subscriptionInfo;
  }

  public void doVibrate( int iTimeInMillisecond ) {
    Vibrator v = ( Vibrator ) mContext.getSystemService( Context.VIBRATOR_SERVICE );
    v.vibrate( iTimeInMillisecond );
  }

  public boolean isScreenOn() {
    PowerManager powerManager = ( PowerManager ) mContext.getSystemService( Context.POWER_SERVICE );

    // isInteractive exists from API 20; older releases use isScreenOn instead.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
      return powerManager.isInteractive();
    }

    return powerManager.isScreenOn();
  }

  /**
   * Returns true unless the upper-cased model name matches a listed device. Both branches share
   * four exact names; without the special permission, names containing K600 or LENOVO also give
   * false. For example, a model name LENOVO_TB3 gives true with the permission and false without
   * it. Upper-casing first lets the contains checks also match the lower-case names that
   * getModelName can return.
   */
  public boolean isReverseOreintation( boolean has_special_permission ) {
    boolean need_reverse_on_root = false;
    String modelName = getModelName().toUpperCase( Locale.US );
    if ( has_special_permission ) {
      need_reverse_on_root = true;

      if ( modelName.equalsIgnoreCase( "UNKNOWN_MID" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "ALPS_MZ706Z1H1C2W1_2" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "ENSPERT_BLOOM" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "HUAWEI CUN-L22 GARSARA" ) ) {
        need_reverse_on_root = false;
      }

    } else {
      need_reverse_on_root = true;

      if ( modelName.equalsIgnoreCase( "UNKNOWN_MID" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "ALPS_MZ706Z1H1C2W1_2" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "ENSPERT_BLOOM" ) ) {
        need_reverse_on_root = false;
      } else if ( modelName.equalsIgnoreCase( "HUAWEI CUN-L22 GARSARA" ) ) {
        need_reverse_on_root = false;
      }
      else if(modelName.contains("K600"))
      {
        need_reverse_on_root = false;
      }
      else if (modelName.contains("LENOVO")) {
        need_reverse_on_root = false;
      }
    }

    return need_reverse_on_root;
  }

  /**
   * A model counts as having no IMEI when its upper-cased name is exactly UNKNOWN_MID or contains
   * MINIX or NEO-X7.
   */
  public boolean isHasIMEI() {
    if ( getModelName().toUpperCase( Locale.US ).equalsIgnoreCase( "UNKNOWN_MID" ) ) {
      return false;
    } else if ( getModelName().toUpperCase( Locale.US ).contains( "MINIX" ) ) {
      return false;
    } else if ( getModelName().toUpperCase( Locale.US ).contains( "NEO-X7" ) ) {
      return false;
    }
    return true;
  }

  /**
   * Two exact model names map to fixed launcher packages. For names containing WIKO, the
   * PackageManager is asked which activity handles the home intent. Every other model gets
   * com.android.launcher.
   */
  public String getLauncherPackage() {
    if ( getModelName().toUpperCase( Locale.US ).equalsIgnoreCase( "LENOVO_LENOVO TAB 2 A7-30HC" ) ) {
      return "com.lenovo.launcherhd";
    } else if ( getModelName().toUpperCase( Locale.US ).equalsIgnoreCase( "LENOVO TB3-710I" ) ) {
      return "com.android.launcher3";
    } else if ( getModelName().toUpperCase( Locale.US ).contains( "WIKO" ) ) {
      Intent i = new Intent( Intent.ACTION_MAIN );
      i.addCategory( Intent.CATEGORY_HOME );
      ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity( i, PackageManager.MATCH_DEFAULT_ONLY );
      return resolveInfo.activityInfo.packageName;
    }

    return "com.android.launcher";
  }

  public String getHWIden() {
    if ( isHasIMEI() ) {
      return getIMEIFromPref();
    } else {
      return getMACFromPref();
    }
  }

  /**
   * Returns a generated id kept in deviceId.cdt in the Cloudtime folder on external storage. If
   * the file exists, its text is read and trimmed; otherwise a new upper-case random UUID is
   * created and written there. As a result, later calls return the same value for as long as the
   * file stays.
   */
  private String getDeviceId() {
    String path = getDeviceIdPath();
    // This runs on every call; createNewFile returns false without an error when .nomedia already
    // exists.
    createNoMediaFile(path);
    File file = new File(path, "deviceId.cdt");
    String uuid;
    if (file.exists()) {
      uuid = FileUtil.getInstance().readTextFromFile(file).trim();
    } else {
      uuid = UUID.randomUUID().toString().toUpperCase();
      FileUtil.getInstance().writeTextToFile(path, "deviceId.cdt", uuid, false, false);
    }
    return uuid;
  }
  private void createNoMediaFile(String path) {
    try {
      boolean success = new File(path, ".nomedia").createNewFile();
      Log.d(TAG, "Create no media file:" + success);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Returns the absolute path of the Cloudtime folder at the external storage root, creating it
   * and any missing parents first.
   */
  private String getDeviceIdPath() {
    File outsideDir = new File(Environment.getExternalStorageDirectory(), "Cloudtime");
    if(!outsideDir.exists()) {
      outsideDir.mkdirs();
    }
    return outsideDir.getAbsolutePath();
  }
  /**
   * The id source depends on the platform level. Above API 28 it is the generated id from
   * getDeviceId, from 26 to 28 it is getImei, and below that it is TelephonyManager.getDeviceId.
   * Any exception leaves the value empty. A non-empty result is saved under the IMEI key, so on
   * API 29 and above that key holds the UUID. A null or empty result is replaced by the saved
   * value, or by empty text if nothing was saved.
   */
  public String getIMEIFromPref() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
    String imei = "";

    try {
      if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {// IMEI is not readable here; use a generated id kept in external storage
        imei = getDeviceId();
      } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
        imei = telephonyManager.getImei();
      }else {
        imei = telephonyManager.getDeviceId();
      }
    } catch ( Exception e ) {
      e.printStackTrace();
    }

    if ( imei == null || imei.isEmpty() ) {
      imei = pref.getString( IMEI, "" );
    } else {
      pref.edit().putString( IMEI, imei ).apply();
    }
    return imei;
  }

  /**
   * The hardware is read only while nothing is stored under the MAC key. In that case Wi-Fi is
   * switched on if it is off, the address is read, and any non-null result is saved, so later
   * calls return the stored text without touching Wi-Fi. If an exception occurs, mac keeps the
   * empty stored text.
   */
  public String getMACFromPref() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
    String mac = pref.getString( MAC, "" );

    if ( mac.equalsIgnoreCase( "" ) ) {
      try { 
        WifiManager wifiManager = ( WifiManager ) mContext.getSystemService( Context.WIFI_SERVICE );

        // Wi-Fi is switched on only so the address can be read, and it is left on afterwards.
        if ( !wifiManager.isWifiEnabled() ) {
          wifiManager.setWifiEnabled( true );
        }
        
        mac = wifiManager.getConnectionInfo().getMacAddress();
      } catch ( Exception e ) {
        ExceptionHandlerWithZipUtil.getInstance().logExeption( e );
      }

      if ( mac != null ) {
        pref.edit().putString( MAC, mac ).apply();
      }
    }

    Log.d( TAG, "MAC : " + mac );

    return mac == null ? "" : mac;
  }

  /**
   * Reads the MAC on every call, with no preference cache, and switches Wi-Fi on first if needed.
   * The result can be null; empty text is returned only when the context is null.
   */
  public String getWifiMAC() {
    if ( mContext == null ) {
      return "";
    }

    WifiManager wifiManager = ( WifiManager ) mContext.getSystemService( Context.WIFI_SERVICE );

    if ( !wifiManager.isWifiEnabled() ) {
      wifiManager.setWifiEnabled( true );
    }

    String mac = wifiManager.getConnectionInfo().getMacAddress();
    return mac;
  }

  /**
   * On API 22 and above, the loop visits every active subscription, logs each one, and keeps the
   * number of the last one; below that, getLine1Number is used. A null or empty result is replaced
   * by the value stored under the ICCID key, which is the same key getICCIDfromPref uses, and that
   * value is written back unchanged. For example, SIMs reporting a number and then empty text end
   * with empty text, so the stored value is returned.
   */
  @SuppressLint( "MissingPermission" )
  public String getPhoneNumberFromPref() {
    String number = "";
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );

    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
      List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from( mContext ).getActiveSubscriptionInfoList();

      for (int i = 0; subscriptionInfoList != null && i < subscriptionInfoList.size(); i++) {
        SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
        Log.d( TAG, "sim number " + subscriptionInfo.getNumber() );
        Log.d( TAG, "sim network name : " + subscriptionInfo.getCarrierName() );
        Log.d( TAG, "sim country iso " + subscriptionInfo.getCountryIso() );
        number = subscriptionInfo.getNumber();
      }
    }
    else
    {
      try {
        number = telephonyManager.getLine1Number();
      } catch ( Exception e ) {
        ExceptionHandlerWithZipUtil.getInstance().logExeption( e );
      }
    }

    if ( number == null ) {
      number = pref.getString( ICCID, "" );

      if ( number != null ) {
        pref.edit().putString( ICCID, number ).apply();
      }
    }

    if ( number != null ) {
      if ( number.equalsIgnoreCase( "" ) ) {
        number = pref.getString( ICCID, "" );

        if ( number != null ) {
          pref.edit().putString( ICCID, number ).apply();
        }
      }
    }

    return number == null ? "" : number;
  }

  /**
   * The SIM serial is cut to its first 18 characters, so a 20-character serial keeps characters 0
   * to 17. When the read throws, returns null, or returns empty text, the value stored under ICCID
   * is used instead. This class writes that key only by putting back the value it has just read
   * from it.
   */
  public String getICCIDfromPref() {
    String simSerialNumber = "";
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
    
    try {
      simSerialNumber = telephonyManager.getSimSerialNumber();

      if (simSerialNumber != null) {
        if ( simSerialNumber.length() > 18 ) {
          simSerialNumber = simSerialNumber.substring( 0, 18 );
        }
      }
    } catch ( Exception e ) {
      ExceptionHandlerWithZipUtil.getInstance().logExeption( e );
    }

    if ( simSerialNumber == null ) {
      simSerialNumber = pref.getString( ICCID, "" );

      if ( simSerialNumber != null ) {
        pref.edit().putString( ICCID, simSerialNumber ).apply();
      }
    }

    if ( simSerialNumber != null ) {
      if ( simSerialNumber.equalsIgnoreCase( "" ) ) {
        simSerialNumber = pref.getString( ICCID, "" );

        if ( simSerialNumber != null ) {
          pref.edit().putString( ICCID, simSerialNumber ).apply();
        }
      }
    }

    return simSerialNumber == null ? "" : simSerialNumber;
  }

  /**
   * Returns the subscriber id straight from TelephonyManager, with no fallback, caching or
   * exception handling.
   */
  public String getIMSI()
  {
    return  telephonyManager.getSubscriberId();
  }

  public String getAndroidID() {
    return Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
  }

  /**
   * Builds the name used by every model check in this class. If the model starts with the
   * manufacturer string (a case-sensitive test), only the model is returned, lower-cased;
   * otherwise the result is MANUFACTURER_MODEL, upper-cased. For example, HUAWEI with CUN-L22
   * gives HUAWEI_CUN-L22, while Lenovo with Lenovo TB3 gives lenovo tb3.
   */
  public String getModelName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;

    if ( model.startsWith( manufacturer ) ) {
      return model.toLowerCase( Locale.US );
    } else {
      return manufacturer.toUpperCase( Locale.US ) + "_" + model.toUpperCase( Locale.US );
    }
  }
  
  /**
   * Sends KEYCODE_CALL as a key event with the input shell command, run through SuperUserUtil.
   */
  public void answerCall() {
    SuperUserUtil.executeEx("input keyevent " + KeyEvent.KEYCODE_CALL, 2);
  }
}
