/*
 * Decides whether to load personalized or non-personalized AdMob ads for an optional banner view
 * and an optional interstitial, based on a process-wide location and consent state.
 * loadAdsByConsent reads that state. When it is not yet settled, it asks the consent SDK whether
 * the request comes from the EEA or an unknown region, then either shows a consent form or loads
 * ads directly. Both load paths install a listener that reloads the interstitial after each close,
 * so showInterstitial can find a loaded ad next time. Because the state is static, every
 * AdController in the process shares it until resetLocationState clears it.
 */
package quavero.appshare;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;

public class AdController {

    /**
     * Outcome of the last consent check; only LOCATION_EU_AND_CONSENT_ACCEPTED and LOCATION_NOT_EU
     * let loadAdsByConsent skip the consent request, while the other two values send it back
     * through requestConsentInfo.
     */
    enum LocationConsentState {
        LOCATION_NOT_YET_CHECKED,
        LOCATION_EU_UNKNOWN_CONSENT,
        LOCATION_EU_AND_CONSENT_ACCEPTED,
        LOCATION_NOT_EU
    }

    /**
     * Static, so a check completed by one controller is reused by any controller created later in
     * the same process.
     */
    private static LocationConsentState currentLocationState = LocationConsentState.LOCATION_NOT_YET_CHECKED;

    private final boolean disabled = false;
    private final String privacyPolicyUrl = "https://privacy-policy.example/file-share-privacy-policy";
    private final String publisherId = "pub-0000000000000000";

    private Context context;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private ConsentForm consentForm;

    // Constructor - takes a context, a banner ad View (or null), and an interstitial ad unit ID (or null)
    AdController(Context context, View bannerAdView, String interstitialAdUnitId) {
        this.context = context;
        if (bannerAdView != null) {
            // The cast throws ClassCastException if the passed view is not an AdView.
            bannerAd = (AdView) bannerAdView;
        }
        if (interstitialAdUnitId != null) {
            // The interstitial is only created and given its unit ID here; nothing is requested
            // until one of the load paths runs.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
        }
    }

    /**
     * Makes the next loadAdsByConsent call query consent again instead of reusing the stored
     * answer.
     */
    public void resetLocationState() {
        currentLocationState = LocationConsentState.LOCATION_NOT_YET_CHECKED;
    }

    // Show interstitial if loaded — returns true if shown, false if not ready
    public boolean showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    // Loads ads based on location/consent
    public void loadAdsByConsent() {
        if (currentLocationState == LocationConsentState.LOCATION_EU_AND_CONSENT_ACCEPTED) {
            loadNonPersonalizedAds();
        } else if (currentLocationState == LocationConsentState.LOCATION_NOT_EU) {
            loadPersonalizedAds();
        } else {
            // Both unsettled states, not-yet-checked and EU with unknown consent, re-run the
            // query, so a form that was closed without a choice can be offered again on a later
            // call.
            requestConsentInfo();
        }
    }

    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation ci = ConsentInformation.getInstance(context);
                // isRequestLocationInEeaOrUnknown treats an unknown location like the EEA, so
                // those users also get the form or non-personalized ads.
                if (ci.isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        currentLocationState = LocationConsentState.LOCATION_EU_UNKNOWN_CONSENT;
                        showConsentForm();
                    } else {
                        // Any known status reaching this branch, personalized or not, leads to
                        // non-personalized requests.
                        currentLocationState = LocationConsentState.LOCATION_EU_AND_CONSENT_ACCEPTED;
                        loadNonPersonalizedAds();
                    }
                } else {
                    currentLocationState = LocationConsentState.LOCATION_NOT_EU;
                    loadPersonalizedAds();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Do nothing on failure
            }
        });
    }

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            // If the URL does not parse, privacyUrl stays null and is still passed to the builder.
            privacyUrl = new URL(privacyPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // The form is shown only once it has finished loading; consentForm is
                        // assigned before load() is called, so the field is set when this callback
                        // runs.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {}

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // A form closed with UNKNOWN status leaves the state at
                        // LOCATION_EU_UNKNOWN_CONSENT and loads no ads.
                        if (consentStatus == ConsentStatus.PERSONALIZED ||
                                consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            loadNonPersonalizedAds();
                            currentLocationState = LocationConsentState.LOCATION_EU_AND_CONSENT_ACCEPTED;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {}
                })
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    private void loadNonPersonalizedAds() {
        if (bannerAd != null) {
            AdRequest request = buildNonPersonalizedRequest();
            bannerAd.loadAd(request);
        }
        if (interstitialAd != null) {
            // The listener replaces any earlier one and requests a fresh non-personalized
            // interstitial after each close, keeping one ready for showInterstitial.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadNonPersonalizedInterstitial();
                }
            });
            loadNonPersonalizedInterstitial();
        }
    }

    private AdRequest buildNonPersonalizedRequest() {
        Bundle extras = new Bundle();
        // The npa extra set to 1 marks an AdMob request as non-personalized; the same request
        // shape serves both banner and interstitial.
        extras.putString("npa", "1");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    private void loadNonPersonalizedInterstitial() {
        interstitialAd.loadAd(buildNonPersonalizedRequest());
    }

    private void loadPersonalizedAds() {
        if (bannerAd != null) {
            AdRequest request = new AdRequest.Builder().build();
            bannerAd.loadAd(request);
        }
        if (interstitialAd != null) {
            // Same structure as loadNonPersonalizedAds, but every request is a plain default
            // request.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialWithDefaultRequest();
                }
            });
            loadInterstitialWithDefaultRequest();
        }
    }

    private void loadInterstitialWithDefaultRequest() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }
}
