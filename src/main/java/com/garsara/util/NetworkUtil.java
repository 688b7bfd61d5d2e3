package com.garsara.util;

import android.util.Log;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class NetworkUtil {
	public final static String TAG = "NetworkUtil";

	/**
	 * Sends a plain text mail through Gmail's SMTP server, logging in with STARTTLS. The server is
	 * read from the mail.smtp.host and mail.smtp.port system properties when they are set.
	 * recipients is a comma-separated list. Returns true when the server took the mail.
	 */
	public static boolean sendGmail(String user, String pass, String subject, String body, String sender,
			String recipients) {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		try {
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sender));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message, user, pass);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Send mail : " + e.toString());
			return false;
		}
	}
}
