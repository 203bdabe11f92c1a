// Stand-in for the consent service: there is no consent server to reach, so every update reports
// its failure to the listener and the location stays unknown.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Fails at once, before returning; the real service answers only after its network
        // request.
        listener.onFailedToUpdateConsentInfo("No consent server can be reached");
    }

    /** Unknown, since no update ever succeeds. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
