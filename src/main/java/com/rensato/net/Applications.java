/*
 * Fetches the application context for a location from the application_context resource, enriches
 * it and publishes it. getContext builds the query and cancels any earlier request still pending,
 * so only the latest one can complete. Its success callback parses the JSON, links actions of
 * location-viewed alerts to their points of interest by id, picks an icon for each point and
 * converts alert bodies from Markdown to HTML. The result is stored in App.applicationContext
 * before the listener is told, and parse failures reach the listener as errors with status 200.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.ApplicationContext;
import com.rensato.passenger.R;
import com.twotoasters.android.hoot.HootRequest;

import java.util.LinkedHashMap;

import org.markdownj.MarkdownProcessor;

/**
 * An interface used to interact with the /application_context API
 */
public class Applications {
	private static final String RESOURCE = "application_context";
	private static final String TAG = "Applications";
	/**
	 * Created lazily by getInstance on first call; setInstanceForTesting can replace it, but
	 * throws IllegalStateException outside test mode.
	 */
	private static Applications instance = null;
	/**
	 * Shared Markdown converter, created on first use by the success callback and reused for every
	 * alert of every later response.
	 */
	public static MarkdownProcessor markdownProcessor = null;
	public static final int CMD_CHECK_UPDATE_ACTION = 1;
	
	public interface Listener {
	    void onApplicationsRequestDone(ApplicationContext applicationNotice);
	    void onApplicationsRequestError(int statusCode, String response);
	}
	
    public static Applications getInstance() {
        if (instance == null) {
            instance = new Applications();
        }
        return instance;
    }
    
    // For test only
    public static void setInstanceForTesting(Applications obj) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        instance = obj;
    }
    
    /**
     * Same as the four-argument form with login required.
     */
    public boolean getContext(double latitude, double longitude, Listener listener) {
    	return getContext(latitude, longitude, listener, true);
    }
    
    /**
     * Static, so cancellation spans all callers. It holds the request last started, and either
     * callback clears it, so the next getContext cancels only a request that has not finished.
     */
    private static HootRequest pendingGetContextRequest = null;
    public boolean getContext(double latitude, double longitude, final Listener listener, boolean requireLogin) {
		LogService.d(TAG, "getContext");
		
		// Cancelling first keeps an older response from overwriting the context fetched for a
		// newer position.
		if (pendingGetContextRequest != null) {
			pendingGetContextRequest.cancel();
			pendingGetContextRequest = null;
		}
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("application", "passenger");
		params.put("platform", "android");
		params.put("version", BuildConfig.VERSION);
		params.put("latitude", Double.toString(latitude));
		params.put("longitude", Double.toString(longitude));
		
		// The flag both requires a login and retries after one if the session has expired.
		pendingGetContextRequest = HootexRequest.getRequest(null, RESOURCE, params, requireLogin, requireLogin, CMD_CHECK_UPDATE_ACTION, new HootexRequest.Listener() {
			@Override
			public void onSuccess(int cmd, String response) {
				pendingGetContextRequest = null;
				
				try {
					ApplicationContext applicationContext = App.getGson().fromJson(response, ApplicationContext.class);
					
					if (applicationContext == null) {
						LogService.d(TAG, "getContext() GSON.fromJson returns null");
						if (listener != null) listener.onApplicationsRequestError(200, response);
					} else {
						if (applicationContext.alerts != null && applicationContext.points_of_interest != null) {
							for (ApplicationContext.Alert alert : applicationContext.alerts) {
								// Only alerts in the location-viewed category get their actions
								// linked to a point of interest.
								if (!"location-viewed".equals(alert.category)) continue;
								for (ApplicationContext.AlertAction action : alert.actions) {
									if (action.point_of_interest_id != null) {
										for (ApplicationContext.PointOfInterest poi : applicationContext.points_of_interest) {
											if (action.point_of_interest_id.equals(poi.id)) {
												// Linking is by id equality; with duplicate ids, the
												// break makes the first matching point win.
												action.poi = poi;
												
												break;
											}
										}
									}
								}
							}
						}

						if (applicationContext.points_of_interest != null) {
							for (ApplicationContext.PointOfInterest poi : applicationContext.points_of_interest) {
								// Any poi_icon other than exactly "airport", including null, gets
								// the generic icon.
								if ("airport".equals(poi.poi_icon)) {
									poi.iconResourceID = R.drawable.ic_airport;
								} else {
									poi.iconResourceID = R.drawable.ic_poi;
								}
							}
						}
						
						if (applicationContext.alerts != null) {
							for (ApplicationContext.Alert alert : applicationContext.alerts) {
								if (markdownProcessor == null) {
									markdownProcessor = new MarkdownProcessor();
								}
								
								try {
									alert.bodyConvertedToHTML = markdownProcessor.markdown(alert.body).trim();
									
									// MarkdownJ wraps plain text in <p> </p>
									if (alert.bodyConvertedToHTML.startsWith("<p>") && alert.bodyConvertedToHTML.endsWith("</p>")) {
										// Trim <p> and </p> if it's plain
										int bodyLength = alert.bodyConvertedToHTML.length();
										// Cuts the three characters of "<p>" and the four of
										// "</p>"; for "<p>Hi</p>" (length 9), substring(3, 5)
										// gives "Hi".
										alert.bodyConvertedToHTML = alert.bodyConvertedToHTML.substring(3, bodyLength - 4).trim();
									}
									
									// Reached only after conversion succeeded; if markdown throws,
									// the exception is swallowed and the original body stays.
									alert.body = null;	// the converted body replaces the original
								} catch (Exception e) {
								}
							}
						}
						
						// Set before the listener is notified, so code it triggers already reads
						// the new context.
						App.applicationContext = applicationContext;
						
						if (listener != null) listener.onApplicationsRequestDone(applicationContext);
					}
				} catch (Exception e) {
					if (listener != null) listener.onApplicationsRequestError(200, response);
				}
			}
		
			@Override
			public void onFailure(int cmd, int statusCode, String response) {
				pendingGetContextRequest = null;
				
				if (listener != null) listener.onApplicationsRequestError(statusCode, response);
			}});
		
		// True when HootexRequest.getRequest handed back a request object.
		return pendingGetContextRequest != null;
    }
}
