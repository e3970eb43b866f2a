/*
 * Handles two kinds of broadcast in one pass. The split-fare accept and decline actions clear the
 * notification and send the choice through Rides.putSplitFare. Separately, any intent with a
 * "referrer" extra has that string URL-decoded and parsed as a query string into an ordered
 * name/value map, which goes to InstallationController.processInstallationParams. The two parts
 * don't depend on each other, so one intent can trigger both.
 */
package com.rensato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rensato.controller.InstallationController;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.net.Rides;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class FlywheelReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    LogService.d("FlywheelReceiver", "Intent: " + intent + " action: " + intent.getAction());

    String action = intent.getAction();

    // Only these two action strings cause a split-fare update; each sends the intent's
    // "splitFareID" extra with the matching status word.
    if (action.equals("SPLIT_FARE_ACCEPT")) {
      Notifications.clearNotification();
      String splitFareID = intent.getStringExtra("splitFareID");
      Rides.putSplitFare(splitFareID, "accepted");

    } else if (action.equals("SPLIT_FARE_DECLINE")) {
      Notifications.clearNotification();
      String splitFareID = intent.getStringExtra("splitFareID");
      Rides.putSplitFare(splitFareID, "declined");
    }

    Bundle extras = intent.getExtras();
    if (extras != null) {
      String queryString = extras.getString("referrer");

      if (queryString != null) {
        // Stays null when decoding or URI parsing throws, and that is what keeps
        // processInstallationParams from running on a referrer that can't be parsed.
        Map<String, String> installationParams = null;
        try {
          // Prefixing a full URL gives the URI constructor a scheme, host and path. A decoded
          // referrer such as "a=1&b=2" then sits in the query, where URLEncodedUtils.parse reads a
          // and b.
          String modifiedReferrer = "http://fake.com/fake.html?" + URLDecoder.decode(queryString, "UTF-8");
          URI uri = new URI(modifiedReferrer);
          List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, "UTF-8");

          // LinkedHashMap keeps params in referrer order; a repeated key keeps its first position
          // but takes the later value.
          installationParams = new LinkedHashMap<String, String>();

          for (NameValuePair nameValuePair : queryParams) {
            installationParams.put(nameValuePair.getName(), nameValuePair.getValue()); // in case of duplicate keys, the last one is used
          }
        } catch (UnsupportedEncodingException | URISyntaxException e) {
          // might not get an encoded queryString
        } catch (IllegalArgumentException iae) {
          // might get a none encoded referrer string
        }

        if (installationParams != null) {
          InstallationController.processInstallationParams(context, installationParams);
        }
      }
    }
  }
}
