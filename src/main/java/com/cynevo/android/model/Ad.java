/*
 * Holds one ad's image, link, alt text and aspect fields; doImpression sends the impression
 * request through the shared api, so initialize must run before any ad is used.
 */
package com.cynevo.android.model;

public class Ad {
    private static SBNApi api;

    public float ratio;
    public boolean isFullScreen;
    public String imgUrl;
    public String alt;
    public String clickUrl;
    public String impressionUrl;

    public static void initialize(SBNApi apiIn) {
        api = apiIn;
    }

    public void doImpression() {
        api.adImpression(impressionUrl).execute();
    }
}
