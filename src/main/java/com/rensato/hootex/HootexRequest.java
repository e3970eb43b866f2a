/*
 * Wraps Hoot HTTP calls with headers, an auth token, a login-and-retry step on 401 and a
 * process-wide poor-coverage signal. The static factories build an instance and run execRequest.
 * That method picks the given Hoot or the lazily created shared one, sets headers and retries,
 * adds the token from FlywheelService, sends the request and binds callbacks that pass results to
 * the Listener along with the caller's what code. All requests share the coverage flag, the
 * failure counter, the listener set and a Handler holding one timeout Runnable, updated from those
 * callbacks and from the timeout. destroy and setElroyHootForTesting reset the shared parts.
 */
package com.rensato.hootex;

import android.os.Handler;
import android.os.Looper;

import com.rensato.impl.Account;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.alrolix.FlywheelService;
import com.twotoasters.android.hoot.Hoot;
import com.twotoasters.android.hoot.HootRequest;
import com.twotoasters.android.hoot.HootResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class HootexRequest {
  /**
   * Passed to Hoot through setNumRetries for every request.
   */
  private static final int DEFAULT_NUM_RETRIES = 3;
  private static final String TAG = "HootexRequest";
  private Hoot hoot;
  private HttpMethod method;
  private String resource;
  private JSONObject requestObject;
  private Map<String, String> queryParams;
  private boolean requireLogin;
  private boolean retryIfLoggedOut;
  /**
   * Caller-chosen code echoed back in every Listener callback, so one listener can tell its
   * requests apart.
   */
  private int what;
  private Listener listener;
  /**
   * Sequence number taken from the static index, used only to match request and result lines in
   * the log.
   */
  private int id;
  private static int index = 0;
  /**
   * One Handler shared by all requests for the poor-network timeout; destroy sets it to null and
   * setupHandler recreates it.
   */
  private static Handler msgHandler = new Handler(Looper.getMainLooper());
  private static boolean poorNetworkCoverage = false;
  private static long poorNetworkCoverageLastTime = 0;
  private static int failedRequests = 0;
  /**
   * With a threshold of 1, the first failure that has no HTTP status at once flags poor coverage.
   */
  private static final int FAILED_REQUESTS_FOR_POOR_COVERAGE = 1;
  private static Set<NetworkCoverageListener> networkCoverageListeners = new HashSet<>();
  /**
   * Minimum gap in milliseconds between two poor-network notifications.
   */
  private static final int POOR_NETWORK_COVERAGE_REPEAT_TIME = 5000;
  /**
   * Response codes counted as success; they are handed to Hoot only for PUT requests.
   */
  private static List<Integer> successfulCodes = new ArrayList<>();
  private static Hoot elroyHoot = null;
  // protocol version sent in the Accept-version header
  private static final String PROTOCOL_VERSION = "6";
  /** The default timeout (in milliseconds) */
  private static final long DEFAULT_TIMEOUT = 30 * 1000;

  static {
    successfulCodes.add(200);
    successfulCodes.add(202); // accepted
    successfulCodes.add(201); // resource created
    successfulCodes.add(204);
  }

  enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
  }

  public interface Listener {
    void onSuccess(int what, String response);
    void onFailure(int what, int responseCode, String response);
  }

  public interface NetworkCoverageListener {
    void poorNetworkCoverage(boolean poor);
  }

  /**
   * Registers a listener only once. After it is added, every registered listener, not only the new
   * one, is told the current state. Adding a listener that is already registered does nothing.
   */
  public static void addNetworkCoverageListener(NetworkCoverageListener listener) {
    if (!networkCoverageListeners.contains(listener)) {
      networkCoverageListeners.add(listener);
      // tell the new listener the current state
      for (NetworkCoverageListener tmpListener : networkCoverageListeners) {
        tmpListener.poorNetworkCoverage(poorNetworkCoverage);
      }
    }
  }

  public static void removeNetworkCoverageListener(NetworkCoverageListener listener) {
    networkCoverageListeners.remove(listener);
  }

  /**
   * @return true if we appear to have poor network coverage.
   */
  public static boolean getPoorNetworkCoverage() {
    return poorNetworkCoverage;
  }

  // returns the executed HootRequest, or null if it could not be started
  public static HootRequest getRequest(Hoot hoot, String resource, Map<String, String> queryParams, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    // Unlike get, returns the HootRequest itself so the caller can keep it; if that request is
    // later cancelled, the callbacks log and drop its result.
    return (new HootexRequest(hoot, HttpMethod.GET, resource, null, queryParams, requireLogin, retryIfLoggedOut, what, listener)).execRequest();
  }

  public static boolean get(Hoot hoot, String resource, Map<String, String> queryParams, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    // Each boolean factory returns true when execRequest produced a request and false when it
    // returned null.
    return (new HootexRequest(hoot, HttpMethod.GET, resource, null, queryParams, requireLogin, retryIfLoggedOut, what, listener)).exec();
  }

  public static boolean post(Hoot hoot, String resource, JSONObject requestObject, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    return (new HootexRequest(hoot, HttpMethod.POST, resource, requestObject, null, requireLogin, retryIfLoggedOut, what, listener)).exec();
  }

  public static boolean post(Hoot hoot, String resource, Map<String, String> queryParams, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    return (new HootexRequest(hoot, HttpMethod.POST, resource, null, queryParams, requireLogin, retryIfLoggedOut, what, listener)).exec();
  }

  public static boolean put(Hoot hoot, String resource, JSONObject requestObject, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    return (new HootexRequest(hoot, HttpMethod.PUT, resource, requestObject, null, requireLogin, retryIfLoggedOut, what, listener)).exec();
  }

  public static boolean delete(Hoot hoot, String resource, Map<String, String> queryParams, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    return (new HootexRequest(hoot, HttpMethod.DELETE, resource, null, queryParams, requireLogin, retryIfLoggedOut, what, listener)).exec();
  }

  private HootexRequest(Hoot hoot, HttpMethod method, String resource, JSONObject requestObject, Map<String, String> queryParams, boolean requireLogin, boolean retryIfLoggedOut, int what, Listener listener) {
    this.hoot = hoot;
    this.method = method;
    this.resource = resource;
    this.requestObject = requestObject;
    this.queryParams = queryParams;
    this.requireLogin = requireLogin;
    this.retryIfLoggedOut = retryIfLoggedOut;
    this.what = what;
    this.listener = listener;
    // Pre-increments, so the first request gets id 1.
    this.id = ++index;
  }

  private boolean exec() {
    return (execRequest() != null);
  }

  private HootRequest execRequest() {
    try {
      // A null hoot selects the shared instance from getElroyHoot.
      Hoot execHoot = (this.hoot != null) ? this.hoot : getElroyHoot();
      HootRequest request = execHoot.createRequest();
      request.setResource(resource);
      request.setNumRetries(DEFAULT_NUM_RETRIES);

      // setup headers
      Properties headers = new Properties();
      // The version and User-Agent headers go only to the shared instance, never to a
      // caller-supplied Hoot.
      if ((this.hoot == null) || (this.hoot == elroyHoot)) {
        headers.put("Accept-version", PROTOCOL_VERSION);
        headers.put("User-Agent", "FWPassenger - " + BuildConfig.VERSION);
      }
      // POST and PUT are marked as JSON, including a POST whose body is the query map.
      if ((this.method != HttpMethod.GET) && (this.method != HttpMethod.DELETE)) {
        headers.put("Content-Type", "application/json");
      }
      if (headers.size() > 0) request.setHeaders(headers);
      if (this.method == HttpMethod.PUT) {
        request.setSuccessfulResponseCodes(successfulCodes);
      }
      // When a login is required but not complete, the request is put off. With no stored
      // credentials it returns null at once. Otherwise it starts a login that reruns this request
      // and returns the request object unexecuted. If the rerun cannot start, the listener gets
      // code 401 and the text "=requireLogin=".
      if (requireLogin) {
        if (!FlywheelService.getInstance().isFullyLoggedIn()) {
          if (!Account.getInstance().hasCredentials()) {
            return null;
          }
          LogService.d(TAG, "execRequest requireLogin, but not logged in, do login");
          loginAndRetry(HttpURLConnection.HTTP_UNAUTHORIZED, "=requireLogin=");
          return request;
        }
      }
      // log the request before the auth_token is added
      if (this.queryParams != null) {
        LogService.d(TAG, "#" + this.id + " " + this.method + " exec " + this.resource + " " + this.queryParams.toString());
      } else {
        LogService.d(TAG, "#" + this.id + " " + this.method + " exec " + this.resource + " " + String.valueOf(this.requestObject));
      }
      // add auth_token
      String authToken = FlywheelService.getInstance().getAuthToken();
      if (authToken != null) {
        // GET, DELETE and body-less requests carry the token as a query parameter, creating the
        // map if needed. A POST or PUT with a JSON body carries the token inside that JSON. Either
        // way the map or JSON object passed in by the caller is itself changed.
        if ((this.method == HttpMethod.GET) || (this.method == HttpMethod.DELETE) || (this.requestObject == null)) {
          if (this.queryParams == null) {
            this.queryParams = new HashMap<>();
          }
          this.queryParams.put("auth_token", authToken);
        } else {
          this.requestObject.put("auth_token", authToken);
        }
      }
      // switch on method
      switch (this.method) {
        case GET:
          request.get();
          request.setQueryParameters(queryParams);
          break;
        case POST:
          if (this.requestObject != null) {
            request.post(this.requestObject.toString(), "UTF-8");
          } else {
            request.post(this.queryParams);
          }
          break;
        case PUT:
          // PUT requires requestObject; with null, the exception is caught below and the method
          // returns null.
          request.put(this.requestObject.toString(), "UTF-8");
          break;
        case DELETE:
          request.delete();
          request.setQueryParameters(this.queryParams);
          break;
        default:
          break;
      }

      // bind
      request.bindListener(new HootRequest.HootRequestListener() {
        @Override
        public void onSuccess(HootRequest request, HootResult result) {
          // All requests share one timeout Runnable, so any completed request also cancels the
          // timeouts posted by other requests still in flight.
          removeNetworkTimeout();

          String response = (result.getResponseString() != null) ? result.getResponseString() : "";
          if (request.isCancelled()) {
            LogService.d(TAG, "#" + id + " " + method + " SUCCESS but was Canceled" + resource + ": " + response);
            return;
          }
          LogService.d(TAG, "#" + id + " " + method + " SUCCESS " + resource + ": " + response);
          if (listener != null) {
            listener.onSuccess(what, response);
          }
          // A success while coverage is flagged poor clears both the failure counter and the flag.
          if (poorNetworkCoverage) {
            failedRequests = 0; // set this to the state of success just before notifying
            notifyNetworkCoverageChanged(false);
          }
        }

        @Override
        public void onFailure(HootRequest request, HootResult result) {
          removeNetworkTimeout();
          if (request.isCancelled()) {
            LogService.d(TAG, "#" + id + " " + method + " FAIL but was Canceled" + resource);
            return;
          }
          String response = (result.getResponseString() != null) ? result.getResponseString() : "";
          // A 401 goes through login only while retryIfLoggedOut is still true. loginAndRetry
          // clears it, so a second 401 after the rerun reaches the listener.
          if ((result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && retryIfLoggedOut) {
            LogService.d(TAG, "#" + id + " " + method + " UNAUTH " + resource + " code=" + result.getResponseCode() + " :" + response);
            loginAndRetry(result.getResponseCode(), response);
          }
          else {
            LogService.d(TAG, "#" + id + " " + method + " FAIL " + resource + " code=" + result.getResponseCode() + " :" + response);
            if (listener != null) {
              listener.onFailure(what, result.getResponseCode(), response);
            }

          }

          // Codes below 100 are not HTTP statuses, so no response arrived; these count toward poor
          // coverage whether or not a retry happened.
          if (result.getResponseCode() < 100) {
            failedRequests++;
            if (failedRequests >= FAILED_REQUESTS_FOR_POOR_COVERAGE) {
              failedRequests = 0; // set this to the state of failed just before notifying
              notifyNetworkCoverageChanged(true);
            }
          }
        }

        @Override
        public void onCancelled(HootRequest request) {
        }

        @Override
        public void onRequestCompleted(HootRequest request) {
        }

        @Override
        public void onRequestStarted(HootRequest request) {
        }
      });
      request.execute();
      // Posted after execute. If no callback removes it within DEFAULT_TIMEOUT (30 s),
      // poorNetworkRunnable flags poor coverage.
      startNetworkTimeout();
      return request;
    } catch (Exception e) {
      // Any exception while building or starting the request is logged and turned into a null
      // return, so exec reports false.
      LogService.d(TAG, "#" + this.id + " " + this.method + " EXCEPTION " + this.resource + "\n" + e.getStackTrace());
    }
    return null;
  }

  // call to clear things, e..g in tests
  public static void destroy() {
    // Drops pending timeouts and the handler; the next request gets a new handler from
    // setupHandler.
    if (msgHandler != null) {
      msgHandler.removeCallbacksAndMessages(null);
      msgHandler = null;
    }
    elroyHoot = null;
  }

  public static void setElroyHootForTesting(Hoot elroyHoot) {
    HootexRequest.elroyHoot = elroyHoot;
  }

  public static Hoot getElroyHoot() {
    if (elroyHoot == null) {
      // Created on first use from the configured server name and reused after that.
      elroyHoot = Hoot.createInstanceWithBaseUrl(BuildConfig.getElroyServerName());
    }
    return elroyHoot;
  }

  /**
   * Joins the entries as key=value, each followed by a space, in the map's iteration order; {a=1,
   * b=2} gives "a=1 b=2 ".
   */
  private static String mapToString(Map<String, String> map) {
    StringBuilder stringBuilder = new StringBuilder();

    for (String key : map.keySet()) {
      String value = map.get(key);

      stringBuilder.append(key);
      stringBuilder.append('=');
      stringBuilder.append(value);
      stringBuilder.append(' ');
    }
    return stringBuilder.toString();
  }

  private void loginAndRetry(final int failedResponseCode, final String failedResponseString) {
    // Cleared first so the rerun cannot start another login if it gets a 401 again.
    this.retryIfLoggedOut = false; // do not try again
    final FlywheelService.LoginListener loginListener = new FlywheelService.LoginListener() {
      @Override
      public void onLoginCmdDone() {
        // exec rebuilds the whole request, including a fresh auth token. If it cannot start, the
        // listener gets the original failure code and body.
        if (!exec()) {
          if (listener != null) {
            listener.onFailure(what, failedResponseCode, failedResponseString);
          }
        }
      }

      @Override
      public void onLoginCmdError(int responseCode, String responseString) {
        // Any login error ends the attempt and is reported to the listener; a 403 (forbidden)
        // carries the failed request's own response.
        if (listener != null) {
          listener.onFailure(what, responseCode,
              responseCode == HttpURLConnection.HTTP_FORBIDDEN ? failedResponseString : responseString);
        }
      }
    };
    FlywheelService.getInstance().login(loginListener, true, true);
  }

  private static void startNetworkTimeout() {
    setupHandler();
    msgHandler.postDelayed(poorNetworkRunnable, DEFAULT_TIMEOUT);
  }

  private static final Runnable poorNetworkRunnable = new Runnable() {
    @Override
    public void run() {
      LogService.d(TAG, "poor network timeout hit");
      notifyNetworkCoverageChanged(true);
    }
  };

  private static void removeNetworkTimeout() {
    setupHandler();
    msgHandler.removeCallbacks(poorNetworkRunnable);
  }

  private static void setupHandler() {
    if (msgHandler == null) {
      // new Handler() binds to the calling thread's Looper, whereas the first handler uses the
      // main Looper.
      msgHandler = new Handler();
    }
  }

  private static void notifyNetworkCoverageChanged(boolean poor) {
    // Listeners hear only real changes of the flag, but the notification check runs on every call.
    if (poorNetworkCoverage != poor) {
      poorNetworkCoverage = poor;
      for (NetworkCoverageListener listener : networkCoverageListeners) {
        listener.poorNetworkCoverage(poorNetworkCoverage);
      }
    }
    showPoorNetworkNotification();
  }

  private static void showPoorNetworkNotification() {
    // A notification shows only while coverage is poor and at most once per
    // POOR_NETWORK_COVERAGE_REPEAT_TIME. For example, after a notification at t=0, a call at 3000
    // ms is skipped and a call at 6000 ms shows another.
    if (poorNetworkCoverage && (poorNetworkCoverageLastTime + POOR_NETWORK_COVERAGE_REPEAT_TIME < System.currentTimeMillis())) {
      poorNetworkCoverageLastTime = System.currentTimeMillis();
      Notifications.poorNetworkNotification();
    }
  }
}
