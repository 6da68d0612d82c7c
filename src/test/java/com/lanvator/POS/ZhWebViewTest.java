/*
 * Tests the ZhWebView activity. It checks startup from the layout: the default page loaded with
 * the app's headers, both JavaScript bridges added, and file URL access closed. The server URL and
 * terminal IP must survive a restart, and getInfo must report versions and Wi-Fi frequency. The
 * remaining tests cover offline warnings, keyboard state, hardware keys forwarded to the page, the
 * settings screen, log lines and cleanup, and portrait orientation. Host.start builds a new
 * activity each call, which is how persistence is checked.
 */
package com.lanvator.POS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.lanvator.POS.javascript.ZhJavaScriptInterface;
import com.lanvator.POS.scan.ZhCodeScan;
import com.lanvator.POS.util.ZhUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class ZhWebViewTest extends Host {

    @Test
    public void startsFromItsLayoutLoadingThePageWithHeadersAndBridges() {
        start();
        // The web_view is found inside the main layout and is the same instance the activity
        // holds.
        assertSame(app.webview, app.findViewById(R.id.main).findViewById(R.id.web_view));
        // The first load is the default page, before any javascript: loads the app makes.
        assertEquals(DEFAULT_URL, loads().get(0));
        // DeviceWebView keeps headers only for page loads, so these are the default page's
        // headers.
        assertEquals(app.getRequestHeaders(), web.pageHeaders);
        assertTrue(web.getJavascriptInterface("ZhNativeInterface") instanceof ZhJavaScriptInterface);
        assertTrue(web.getJavascriptInterface("ZhCodeScan") instanceof ZhCodeScan);
        // File URL pages may not read other files or other origins.
        assertFalse(app.webview.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(app.webview.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void serverUrlGetsASchemeIsKeptAcrossARestartAndEmptyGoesBackToTheDefault() {
        start().zhJavaScriptInterface.loadURL("localhost:8080/pos");
        assertEquals("http://localhost:8080/pos", lastLoad());
        assertEquals(app.getRequestHeaders(), web.pageHeaders);
        start();
        // After a relaunch, the first load is the saved server URL, so the URL was persisted.
        assertEquals("http://localhost:8080/pos", loads().get(0));
        app.zhJavaScriptInterface.loadURL("");
        // An empty URL goes back to the default page.
        assertEquals(DEFAULT_URL, lastLoad());
    }

    @Test
    public void terminalIpIsKeptAcrossARestart() {
        start().zhJavaScriptInterface.setConfigIp("127.0.0.1");
        // The stored IP is read back from a newly created activity.
        assertEquals("127.0.0.1", start().zhJavaScriptInterface.getConfigIp());
    }

    @Test
    public void infoAnswersTheAppVersionAndWifiFrequency() throws Exception {
        // Frequency is given in MHz; 5180 is reported as "5.18".
        connectToWifi(5180);
        JSONObject info = new JSONObject(start().zhJavaScriptInterface.getInfo());
        // "erro" is "0" when getInfo succeeds.
        assertEquals("0", info.getString("erro"));
        assertEquals("7.4.0.0.123", info.getString("versionName"));
        assertEquals(7400123, info.getInt("versionCode"));
        assertEquals("5.18", info.getString("WIFI_FREQUENCY"));
    }

    @Test
    public void connectivityWarnsOfflineAndTellsTheWifiFrequency() {
        start();
        loads().clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Equal counts of threads sitting in Looper.loop before and after show verficaInternet
        // leaves no new looper thread behind.
        long looping = loopingThreads();
        app.zhJavaScriptInterface.verficaInternet();
        // The offline warning goes both to the page and to a toast.
        assertTrue(lastLoad().contains("Sem conexão com a internet"));
        waitForToast("Sem conexão com a internet");
        assertEquals(looping, loopingThreads());

        connectToWifi(2437);
        // 2437 MHz is reported as "2.437" and also shown as a toast in GHz.
        assertEquals("2.437", ZhUtil.checkWifiFrequency(app));
        waitForToast("Frequência da rede Wi-Fi: 2.437 GHz");
    }

    @Test
    public void keyboardIsClosedAndItsStateToldToThePage() {
        start();
        // Startup tells the page the keyboard is closed; the ?: guard makes the call a no-op when
        // the page has no __changeKeyboardState__.
        assertTrue(loads().contains("javascript: window.__changeKeyboardState__?window.__changeKeyboardState__(false):null;"));
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focuses the WebView and shows the soft keyboard, so closeKeyboard has something to hide.
        shadowOf(app).setCurrentFocus(app.webview);
        keyboard.showSoftInput(app.webview, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        app.zhJavaScriptInterface.closeKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void hardwareKeysGoToThePage() {
        start();
        // Back is consumed (true) and forwarded to window.__back__.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:window.__back__();", lastLoad());
        app.onBackPressed();
        // onBackPressed forwards the same call, giving two such loads.
        assertEquals(2, loads().stream().filter("javascript:window.__back__();"::equals).count());
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:window.__menuClickHardware__();", lastLoad());
        int count = loads().size();
        // Other keys return false and load nothing.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(count, loads().size());
    }

    @Test
    public void settingsScreenOpensFromTheBridgeAndALongPressOnTheAppsOwnOrAuthPage() {
        start();
        // Clears activities started at startup, so each assertSettingsOpened pops its own intent.
        shadowOf(app).clearNextStartedActivities();
        app.zhJavaScriptInterface.openSettingsScreen();
        assertSettingsOpened();
        // A long press on the default page opens settings.
        longPress();
        assertSettingsOpened();
        // loadUrl sets DeviceWebView's page, so the long-press handler sees this URL through
        // getUrl.
        app.webview.loadUrl("http://localhost:8080/pos/auth");
        longPress();
        assertSettingsOpened();
        app.webview.loadUrl("http://localhost:8080/pos/home");
        longPress();
        // On a server page other than /auth, a long press starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logLinesCarryTheTerminalIdAndOldLogsAreDeletedAtStart() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Log");
        folder.mkdirs();
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        // Log files are named dd_MM_yyyy.txt in Downloads/Log; one dated two months ago and one
        // dated today are created before start.
        File old = new File(folder, new SimpleDateFormat("dd_MM_yyyy").format(twoMonthsAgo.getTime()) + ".txt");
        File recent = new File(folder, new SimpleDateFormat("dd_MM_yyyy").format(Calendar.getInstance().getTime()) + ".txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        start();
        // Startup deletes the old log and keeps today's.
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // The terminal id is filled in off the main thread; this waits up to 300 × 10 ms = 3 s of
        // real time for it.
        for (int i = 0; i < 300 && app.idTerminal.isEmpty(); i++) {
            pause(10);
        }
        ZhUtil.log("venda \"ok\"", app);
        // The line starts with Build.SERIAL and a space, its quotes are escaped, and it is wrapped
        // so window.log is called only if defined.
        assertEquals("javascript:(window.log)?window.log( \"" + Build.SERIAL + " venda \\\"ok\\\"\" ):null;", lastLoad());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAsksForPortrait() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
    }

    /**
     * Counts live threads whose stack passes through Looper.loop.
     */
    private static long loopingThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop"))).count();
    }

    private void longPress() {
        // Calls the long-click listener the app set on the WebView directly.
        shadowOf(app.webview).getOnLongClickListener().onLongClick(app.webview);
    }

    private void assertSettingsOpened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // Settings open on the app's own details page through a package: URI.
        assertEquals("package:com.lanvator.POS", intent.getDataString());
    }

    private void connectToWifi(int frequency) {
        // A fake WifiInfo with the frequency in MHz, set as the connection info of the
        // application's WifiManager.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setFrequency(frequency);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
    }
}
