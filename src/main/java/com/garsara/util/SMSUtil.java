package com.garsara.util;

import android.telephony.SmsManager;

public class SMSUtil {
  /**
   * Hands the text to Android's SmsManager for the number: true when Android took it, false when
   * it refused it.
   */
  static public boolean sendSMS(String _phone, String _description) {
    try {
      SmsManager.getDefault().sendTextMessage(_phone, null, _description, null, null);
      return true;
    } catch (Exception e) {
      ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
      return false;
    }
  }
}
