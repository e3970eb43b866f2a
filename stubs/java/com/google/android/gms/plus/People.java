// Stand-in for the retired Google+ people API (com.google.android.gms.plus.People): no profile
// can be loaded, so loadVisible delivers a failed result and there is no current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class People {

    public interface LoadPeopleResult extends Result {
    }

    People() {
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, String pageToken) {
        LoadPeopleResult result = new LoadPeopleResult() {
            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.API_NOT_CONNECTED);
            }
        };
        return PendingResults.immediatePendingResult(result);
    }

    public Person getCurrentPerson(GoogleApiClient googleApiClient) {
        return null;
    }
}
