// Stand-in for the Hoot HTTP library's result (com.twotoasters.android.hoot.HootResult): the HTTP
// status code (-1 when no HTTP reply came) and the response body.
package com.twotoasters.android.hoot;

public class HootResult {
    private final int responseCode;
    private final String responseString;

    HootResult(int responseCode, String responseString) {
        this.responseCode = responseCode;
        this.responseString = responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
