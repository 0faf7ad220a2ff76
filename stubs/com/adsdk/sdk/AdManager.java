// Stand-in for the ad service's SDK (not the real one): a video ad manager that "loads" an ad
// at once, without network, and "shows" it by reporting it shown and closed.
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {
    private AdListener listener;
    private Ad ad;

    public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        ad = new Ad();
        if (listener != null) {
            listener.adLoadSucceeded(ad);
        }
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    public void showAd() {
        Ad shown = ad;
        ad = null;
        if (shown != null && listener != null) {
            listener.adShown(shown, true);
            listener.adClosed(shown, true);
        }
    }

    public void release() {
        listener = null;
        ad = null;
    }
}
