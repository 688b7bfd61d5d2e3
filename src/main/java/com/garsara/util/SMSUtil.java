package com.garsara.util;

public class SMSUtil {
  /**
   * Always returns false; no message is sent.
   */
  static public boolean sendSMS(String _phone, String _description) {
    return false;
  }
}
