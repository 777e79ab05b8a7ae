/*
 * Holds the web view addresses and legal page strings, read once from Android string resources
 * when the object is built. create() returns the instance registered in the Koin container instead
 * of building a new one.
 */
package com.evdarix.standalone.app.giepresse.bo;

import android.content.Context;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

public class WebViewsConfiguration {

    public final String welcomeUri;
    public final String loginSubscriptionUri;
    public final String profileUri;
    public final String offersUri;
    public final String creditAndSubscriptionUri;
    public final String sasUri;
    public final String cgvu;
    public final String ulysses_cgvu;
    public final String penelope_cgvu;
    public final String faq;
    public final String privacyPolicy;
    /**
     * Works only if the Koin module declares a WebViewsConfiguration; that definition supplies the
     * Context the constructor needs.
     */
    public static WebViewsConfiguration create() {
        return KoinJavaComponent.get(WebViewsConfiguration.class);
    }

    /**
     * Each value is resolved through Context.getString under the context's configuration at this
     * moment. The fields are final, so a later locale or configuration change needs a new
     * instance.
     */
    public WebViewsConfiguration(Context context) {
        welcomeUri = context.getString(R.string.welcomeUri);
        loginSubscriptionUri = context.getString(R.string.loginSubscriptionUri);
        profileUri = context.getString(R.string.profileUri);
        offersUri = context.getString(R.string.offersUri);
        creditAndSubscriptionUri = context.getString(R.string.creditAndSubscriptionUri);
        sasUri = context.getString(R.string.sasUri);
        cgvu =  context.getString(R.string.cgvu);
        ulysses_cgvu =  context.getString(R.string.ulysses_cgvu);
        penelope_cgvu =  context.getString(R.string.penelope_cgvu);
        faq =  context.getString(R.string.faq);
        privacyPolicy =  context.getString(R.string.privacyPolicy);
    }
}
