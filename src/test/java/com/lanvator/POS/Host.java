/*
 * Base class for the app's Robolectric tests. It runs the ZhWebView activity through its lifecycle
 * with the DeviceWebView shadow, then lets a test act as the user and the page. start tears down
 * any earlier activity first, so one test can restart the app and check what it kept. loads and
 * lastLoad run the main looper before reading what the WebView loaded. answerPage records the last
 * callback it answered, so the same evaluateJavascript call is never answered twice.
 */
package com.lanvator.POS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Starts ZhWebView in Robolectric as Android does, and plays the page: what it loads, shows and evaluates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public abstract class Host {
    public static final String DEFAULT_URL = "file:///android_asset/mobile/index.html";

    protected ActivityController<ZhWebView> controller;
    protected ZhWebView app;
    protected DeviceWebView web;
    private ValueCallback<String> answered;
    protected long answerMillis;

    protected ZhWebView start() {
        if (controller != null) {
            // Finishes the previous activity's lifecycle before a new one is built, so a second
            // start acts like a relaunch rather than a second live instance.
            controller.pause().stop().destroy();
        }
        // setup() runs create through resume, so the page load made during creation is already
        // recorded when start returns.
        controller = Robolectric.buildActivity(ZhWebView.class).setup();
        app = controller.get();
        // Extraction yields a DeviceWebView only because the class-level @Config registers it as
        // the WebView shadow.
        web = Shadow.extract(app.webview);
        return app;
    }

    /** Answers each permission request that is up, as the user and Android would: granted only those named. */
    protected void answerPermissions(String... granted) {
        // The loop stops at the first started activity that is not a permission request, which
        // leaves it queued for the test (for example the scanner intent).
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(app).peekNextStartedActivityForResult()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            // Pops the request that was only peeked, so the next pass sees the request after it.
            shadowOf(app).getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                // With granted = {CAMERA} and names = {CAMERA, X}, results become {GRANTED,
                // DENIED}; with no arguments, every name is denied.
                boolean grant = Arrays.asList(granted).contains(names[i]);
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (grant) {
                    // Also grants at application level, so later permission checks by the app see
                    // the grant.
                    shadowOf(app.getApplication()).grantPermissions(names[i]);
                }
            }
            shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    protected List<String> loads() {
        // Posted work such as runOnUiThread loads only reaches the list after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return web.loads;
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been loaded yet.
     */
    protected String lastLoad() {
        List<String> loads = loads();
        return loads.get(loads.size() - 1);
    }

    /** The app posts its toasts to the main looper: runs it and checks that this one was shown. */
    protected void waitForToast(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        if (!ShadowToast.showedToast(text)) {
            throw new AssertionError("no toast " + text);
        }
    }

    /** Answers the page's next evaluateJavascript call, timing the app's handling in answerMillis; false when none came. */
    protected boolean answerPage(String value) {
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // Waits for a callback different from the last one answered, up to 100 × 250 ms = 25 s of
        // looper time; idleFor advances Robolectric's clock, so delayed posts run.
        for (int i = 0; i < 100 && callback == answered; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            callback = web.getLastEvaluatedJavascriptCallback();
        }
        if (callback == answered) {
            return false;
        }
        // Recorded before the call, so a callback that evaluates again inside onReceiveValue
        // counts as a new one.
        answered = callback;
        // This is the wall-clock time of the app's synchronous handling, which tests compare
        // against 250 ms.
        long began = System.currentTimeMillis();
        callback.onReceiveValue(value);
        answerMillis = System.currentTimeMillis() - began;
        return true;
    }

    /**
     * Sleeps in real time, for work on background threads that idling the looper does not reach;
     * an interrupt fails the test.
     */
    protected static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
