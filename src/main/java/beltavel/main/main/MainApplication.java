/*
 * Application subclass that wires process-wide services in onCreate: push client, default
 * preferences, night mode, the ads SDK, a connectivity receiver, a provider registry, and cloud
 * storage credentials with client settings. It keeps the activity most recently started or resumed
 * in currentActivity, which the connectivity callbacks and getSkuPrice use as their context. The
 * AdsConfig billing object is created lazily by initBilling, which runs on each activity creation,
 * on each process ON_START and on each reconnect, so the first of these builds it. Other code
 * reaches this object through getInstance, which returns null until onCreate has assigned the
 * static field.
 */
package beltavel.main.main;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import registry.ProviderRegistry;

import config.AdsConfig;
import config.AdsConfigListener;

import app.util.AppUtils;
import util.ConnectivityReceiver;

import app.xmpp.ApiClient;

import beltavel.main.R;
import beltavel.main.common.SplashActivity;

import base.BaseApplication;

public class MainApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks, AdsConfigListener, LifecycleObserver {

    /**
     * Static so getInstance can hand the single application object to any code in the process.
     */
    private static MainApplication instance;
    public final String tag = MainApplication.class.getSimpleName();
    private AppOpenAdManager appOpenAdManager;
    private AdsConfig billing;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private ClientConfiguration clientConfiguration;
    /**
     * Volatile so a write is visible to any thread that reads it. It is only ever assigned and
     * never cleared, so it can still hold an activity that has since stopped.
     */
    private volatile Activity currentActivity;
    /**
     * Set by onDisconnected and cleared by onConnected, so the reconnect snackbar appears only
     * after a drop has been seen.
     */
    private boolean wasDisconnected = false;

    public static synchronized MainApplication getInstance() {
        return instance;
    }

    /**
     * The null check lets repeated calls from activity creation, foregrounding and reconnection
     * share one AdsConfig. The application serves as both its context and its listener.
     */
    private void initBilling() {
        if (billing == null) {
            billing = new AdsConfig(this, this);
        }
    }

    /**
     * AdsConfigListener callback from the billing object built in initBilling; messages are
     * ignored.
     */
    @Override
    public void onMessage(String message) {
    }

    /**
     * Requires initBilling to have run first, because billing stays null until then.
     */
    public boolean isBillingReady() {
        return billing.isReady();
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Returns the price cached under "skuPrice" in default preferences, or an empty string when
     * none is stored. It needs currentActivity to be set, so an activity must have started first.
     */
    public String getSkuPrice() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(currentActivity);
        return prefs.getString("skuPrice", "");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        initBilling();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both start and resume record the activity, so currentActivity follows whichever activity
        // is coming to the front.
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The device's push client starts with the process (the push SDK's own start-up hook).
        push.PushClient.start(this);
        // With readAgain false, the defaults from R.xml.preferences are written only if they were
        // never applied before, so the user's own choices are kept.
        androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        AppUtils.applyNightMode(this);
        // Makes this object observe the whole process, so onMoveToForeground runs on each ON_START
        // of the app.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        appOpenAdManager = new AppOpenAdManager();
        registerActivityLifecycleCallbacks(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // An anonymous ConnectivityReceiver listens for CONNECTIVITY_ACTION and reacts through
        // onConnected and onDisconnected, using the activity in front.
        registerReceiver( new ConnectivityReceiver() {
            @Override
            protected void onConnected() {
                if (currentActivity != null) {
                    try {
                    // On the splash screen a reconnect shows its loading dialog; on any other
                    // screen, pending API requests are resumed instead.
                    if(currentActivity instanceof SplashActivity) {
                        ((SplashActivity)currentActivity).showLoadingDialog();
                    }else {
                        ApiClient.resumeRequests(instance);
                    }
                    // Example: when the network drops, wasDisconnected becomes true. On the next
                    // connect event this shows the "back online" snackbar once and clears the
                    // flag. A connect event with no prior drop shows nothing.
                    if (wasDisconnected) {
                        AppUtils.showAgainInternetSnackbar(currentActivity, instance);
                    }
                    wasDisconnected = false;
                        // Tries again to create the billing object now that the network is back;
                        // this does nothing if it already exists.
                        initBilling();
                }catch(Exception e) {
                        Log.e("casd","smack error conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
                }
                }

            }
            @Override
            protected void onDisconnected() {
                // The flag is set even when no activity is current, so the next reconnect still
                // reports recovery.
                wasDisconnected = true;
                if (currentActivity != null) {
                    try {
                        AppUtils.showNoInternetSnackbar(currentActivity, instance);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.e("casd","smack error no conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
                    }
                }
            }
        }, filter);
        // getInstance returns null until this assignment runs.
        instance = this;
        ProviderRegistry.install(new provider.DefaultProvider());
        // The credentials provider for the identity pool in us-east-1 is handed out through
        // getCredentialsProvider.
        credentialsProvider = new storage.StorageCredentialsProvider(
                this,
                "us-east-1:00000000-0000-0000-0000-000000000000",
                Regions.US_EAST_1
        );
        clientConfiguration = new ClientConfiguration();
        // A failed request is retried up to 4 times. Both timeouts are in milliseconds, so 9500000
        // is 9500 seconds, about 2.6 hours.
        clientConfiguration.setMaxErrorRetry(4);
        clientConfiguration.setConnectionTimeout(9500000);
        clientConfiguration.setSocketTimeout(9500000);

        // The credential refresh runs on an AsyncTask background thread, so onCreate does not wait
        // on the network. Any failure is printed and ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                   AppUtils.refreshCognitoCredentials(getApplicationContext());
                } catch(Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Runs on each process ON_START through the observer registered in onCreate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        initBilling();
    }

    /**
     * Like isBillingReady, this requires billing to exist already; the log line is written at
     * error level on every call.
     */
    public void launchPurchaseFlow(Activity activity) {
        Log.e(tag, "initiatePurchaseFlowSus");
        billing.launchPurchaseFlow(activity);
    }

    /**
     * Each call copies the static AdsConfig.subscribed flag into the chat setting through AppUtils
     * before returning it.
     */
    public boolean isSubscribed() {
        AppUtils.setChatSubscribed(this, AdsConfig.subscribed);
        return AdsConfig.subscribed;
    }
}
