/*
 * Launches the app the way its manifest declares: the package's launch intent names the activity
 * class, which is created with that intent. The test reads the URL and headers its WebView loaded
 * during creation, then resumes it and prints the activity, URL, headers and each registered
 * JavaScript bridge. It makes no assertions and fails only if a step throws.
 */
package com.lanvator.POS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The start: launches the app in its host, Robolectric, as Android does from the manifest (mvn test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the MAIN/LAUNCHER activity; a null intent here (no launcher
        // declared) would throw.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).create();
        ShadowWebView webView = shadowOf((WebView) controller.get().findViewById(R.id.web_view));
        // Read after create() but before start and resume, so these are the URL and headers loaded
        // during creation.
        String url = webView.getLastLoadedUrl();
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        controller.start().resume();
        System.out.println("Activity: " + launcher.getName());
        System.out.println("Page URL: " + url);
        System.out.println("Request headers: " + headers);
        // ShadowWebView keeps added interfaces in a private map under this name; reading it by
        // reflection lists every bridge by name.
        Map<String, Object> bridges = ReflectionHelpers.getField(webView, "javascriptInterfaces");
        for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
            System.out.println("JavaScript bridge: " + bridge.getKey() + " -> " + bridge.getValue().getClass().getName());
        }
    }
}
