/*
 * Hands an SMS or email draft to another app through an implicit intent and returns true if the
 * launch succeeds, false otherwise.
 */
package com.rensato.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rensato.passenger.R;

public class MessagingUtils {
	public static boolean sendSms(final Activity activity, String phoneNumber, String message) {
		try {
			// The number goes in the sms: URI and the text in the sms_body extra. Any launch
			// failure, such as no app handling the intent, lands in the catch.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
			sendIntent.putExtra("sms_body", message);
			activity.startActivity(sendIntent);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean sendEmail(final Activity activity, String emailAddress, String subject, String body) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			// The chooser makes the user pick a mail app each time, under a header taken from
			// resources.
			activity.startActivity(Intent.createChooser(sendIntent,
					activity.getString(R.string.send_email_chooser_header)));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
