/*
 * Hosts a full-screen, title-less WebView that loads a configured web app and lets the page and
 * native code drive each other. onCreate wires the WebView to the chrome client and
 * ZhWebViewClient, applies settings, installs a keyboard watcher, registers two JavaScript bridge
 * objects and loads the URL from getURL with the headers from getRequestHeaders. Back and menu
 * keys, keyboard visibility and scan or integration failures are forwarded into the page by
 * running javascript: URLs through loadUrl. The stored URL is kept in the activity's private
 * preferences under "URL". setURL changes it, and ZhWebViewClient also resets it to the bundled
 * default.
 */
package com.lanvator.POS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvator.POS.chrome.ZhWebChromeClient;
import com.lanvator.POS.javascript.ZhJavaScriptInterface;
import com.lanvator.POS.scan.ZhCodeScan;
import com.lanvator.POS.util.ZhUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZhWebView extends Activity {

    public final static String TAG = " | ZhWebView | ";
    /**
     * Minimum covered height in dp that counts as an open keyboard: 148 on API 21 and later,
     * otherwise 100. At density 2.0 this is 296 px.
     */
    public final static int keyboardSizeHeight = 100 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
    /**
     * Guards the first page load, which also clears the log through ZhUtil.deleteLog.
     */
    public boolean initialized;
    /**
     * Filled in asynchronously by carregaIdTerminal and stays "" for at least the first second
     * after onCreate.
     */
    public String idTerminal = "";
    public Map<String, Bitmap> logos = new HashMap<>();
    public WebView webview;
    public ZhJavaScriptInterface zhJavaScriptInterface;
    public ZhCodeScan zhCodeScan;

    /**
     * Messages queued for display after a page load. ZhWebViewClient sets a fresh list when a page
     * starts and sets it back to null once the messages have been shown or dropped.
     */
    public List<String> msgErroCarregamento = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Any exception in the setup below is reported as a toast, and the remaining steps are
        // skipped.
        try {
            ZhUtil.log("ZhWebView onCreate ", this);
            changeOrientation();
            ZhUtil.requestAllPermissions(this);
            // The clients are attached only while the field is still unset, so the view is looked
            // up and wired once per activity instance.
            if (webview == null) {
                webview = findViewById(R.id.web_view);
                webview.setWebChromeClient(new ZhWebChromeClient(this));
                webview.setWebViewClient(new ZhWebViewClient(this));
            }
            configurarWebView(webview);
            watchInKeyboardState();
            exposeJsInterface();
            ZhUtil.verficaInternet(this);
            carregaIdTerminal();
            if (!initialized) {
                initialized = true;
                // On the first load, the configured URL is requested with the extra headers and
                // the log is cleared.
                webview.loadUrl(getURL(), getRequestHeaders());
                ZhUtil.deleteLog(this);
            } else if (initialized && webview != null && webview.getUrl() == null) {
                webview.loadUrl(getURL(), getRequestHeaders());
            }
        } catch (Exception e) {
            ZhUtil.msgToast(this, e.getMessage());
        }
    }

    public String getURL() {
        String URL = getPreferences(Context.MODE_PRIVATE).getString("URL", null);
        if (URL != null) {
            if (URL.indexOf("http") < 0 && URL.indexOf("https") < 0) {
                URL = "http://" + URL;

            }
            return URL;
        } else {
            return getApplicationContext().getString(R.string.webViewUrl);
        }
    }

    public void setURL(String url) {
        // A null url removes the key, so getURL falls back to the default resource URL. apply
        // makes the new value visible to getURL at once.
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("URL", url);
        editor.apply();
        // The reload is posted to the UI thread, so setURL can be called from other threads, such
        // as JavaScript bridge calls.
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        webview.loadUrl(getURL(), getRequestHeaders());
                    }
                }
        );
    }

    public Map getRequestHeaders() {
        // A new map is built on every call. It is sent only with the top-level loads that pass it,
        // not with requests the page makes itself.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Accept", "application/json, text/plain, */*");
        extraHeaders.put("Accept-Encoding", "gzip, deflate");
        extraHeaders.put("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7");
        extraHeaders.put("Connection", "keep-alive");
        extraHeaders.put("Content-Type", "application/json");
        extraHeaders.put("X-Requested-With", BuildConfig.APPLICATION_ID);
        return extraHeaders;
    }

    @SuppressLint("JavascriptInterface")
    private void exposeJsInterface() {
        // The null checks keep each bridge object from being registered twice. Pages see them as
        // window.ZhCodeScan and window.ZhNativeInterface once a page is loaded after registration.
        if (zhCodeScan == null) {
            zhCodeScan = new ZhCodeScan(this);
            webview.addJavascriptInterface(zhCodeScan, "ZhCodeScan");
        }
        if (zhJavaScriptInterface == null) {
            zhJavaScriptInterface = new ZhJavaScriptInterface(this);
            webview.addJavascriptInterface(zhJavaScriptInterface, "ZhNativeInterface");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent dataComing) {
        try {
            ZhUtil.log("ZhWebView onActivityResult " + requestCode + " " + resultCode, this);
            // Results are forwarded only while the scanner is waiting for one. zhCodeScan is
            // created in onCreate, so this relies on onCreate having finished that step.
            if (zhCodeScan.awaitResult) {
                zhCodeScan.onActivityResult(requestCode, resultCode, dataComing);
            }
            changeOrientation();
        } catch (Exception ex) {
            ZhUtil.log("Exception onActivityResult " + ex.getMessage(), this);
            // Any failure is reported to the page through window.returnIntegration with an error
            // object whose status is "EXCEPTION".
            loadUrl("javascript:window.returnIntegration({\"error\" : true,\"status\" : \"EXCEPTION\", \"message\" : \"Exception onActivityResult\"});");
        }
    }

    private void changeOrientation() {
        if (webview != null) {
            int orientacaoActivity = webview.getResources().getConfiguration().orientation;
            // Portrait is forced only when the current configuration is landscape. In portrait,
            // the requested orientation is left as it is.
            if (orientacaoActivity == Configuration.ORIENTATION_LANDSCAPE) { //quando for landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling belongs to the page. The default finish is never called, so back alone
        // does not close the activity.
        loadUrl("javascript:window.__back__();");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back and menu, so the page's __back__ or __menuClickHardware__
        // handler replaces the system behaviour. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            loadUrl("javascript:window.__back__();");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            loadUrl("javascript:window.__menuClickHardware__();");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void watchInKeyboardState() {
        final View rootView = webview.getRootView();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
                        // This is the part of the root view below the visible frame. For example,
                        // a root height of 1920 and r.bottom of 1200 gives 720, which is at least
                        // 296 at density 2.0, so true is sent.
                        int heightDiff = rootView.getHeight() - r.bottom;
                        if(heightDiff >= keyboardSizeHeight * dm.density) {
                            loadUrl("javascript: window.__changeKeyboardState__?window.__changeKeyboardState__(true):null;");
                        } else {
                            loadUrl("javascript: window.__changeKeyboardState__?window.__changeKeyboardState__(false):null;");
                        }
                    }
                });
    }

    protected void loadUrlInBridgeMode(final String url) {
        // Posting to the WebView's queue runs the load on the UI thread after the current work. A
        // null url is dropped silently.
        webview.post(new Runnable() {
            @Override
            public void run() {
                if(url != null) {
                    loadUrl(url);
                }
            }
        });
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * Without the bridge, the load runs on the calling thread. If there is no WebView yet, only a
     * toast is shown.
     */
    public void loadUrl(String url, boolean useBridge) {
        if(useBridge) {
            loadUrlInBridgeMode(url);
        } else if (webview != null) {
            webview.loadUrl(url);
        } else {
            ZhUtil.msgToast(this, "Não foi possível carregar a url: " + url);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZhUtil.log("ZhWebView onRequestPermissionsResult " + requestCode, this);
        // Permission results reach the scanner only while it awaits a result. Otherwise they are
        // ignored.
        if (zhCodeScan.awaitResult) {
            zhCodeScan.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {

        try {
            // The pause is logged only when a page is loaded. super.onPause is still called after
            // any logging failure.
            if (webview != null && webview.getUrl() != null) {
                ZhUtil.log("ZhWebView onPause", this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    public void configurarWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);

        // WebSQL data is kept in the app-private "database" directory.
        String databasePath = webView.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The cache is cleared and SSL choices are forgotten each time the view is configured, so
        // every onCreate fetches the web app fresh.
        webView.clearCache(true);
        webView.clearSslPreferences();

        ApplicationInfo applicationInfo = webView.getContext().getApplicationInfo();
        // Remote debugging of web contents is turned on only for debuggable builds.
        if (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setLongClickable(true);
        // setLongClick attaches to the webview field, not to the webView parameter. In onCreate
        // both are the same object.
        setLongClick();
    }

    @SuppressLint("NewApi")
    public void carregaIdTerminal() {
        // The identifier is read on a background thread after a one-second pause. A null serial
        // becomes "", and any exception leaves idTerminal unchanged.
        Thread threadCarregaIdTerminal = new Thread() {
            public void run() {
                try {
                    ZhUtil.sleep(1000);
                    String idTerminaltemp = Build.SERIAL;
                    if (idTerminaltemp == null) {
                        idTerminaltemp = "";
                    }
                    idTerminal = idTerminaltemp;
                } catch (Exception exThreadCarregaIdTerminal) {
                }
            }
        };
        threadCarregaIdTerminal.start();
    }

    @SuppressLint("NewApi")
    private void setLongClick() {
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ZhUtil.verficaInternet(ZhWebView.this);
                if (webview.getUrl() == null) {
                    ZhUtil.openSettingsScreen(ZhWebView.this);
                } else if (webview.getUrl().indexOf("/auth") > 0 || webview.getUrl().equals("file:///android_asset/mobile/index.html")) {
                    ZhUtil.openSettingsScreen(ZhWebView.this);
                }
                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is forced again on each resume, in case the device is in landscape.
        changeOrientation();
    }

}
