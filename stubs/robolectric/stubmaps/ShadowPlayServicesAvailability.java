/*
 * Stands in for the Google Play services app's availability answer (the host's part): under
 * Robolectric no Play services app is installed, so the host reports it present and up to date.
 */
package stubmaps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServicesAvailability {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
