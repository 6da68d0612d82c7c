/*
 * Exposes Android functions to the page loaded in ZhWebView through @JavascriptInterface methods.
 * These hide the keyboard, change the loaded URL, store and read a configured IP, open the app's
 * system settings, report device and app details as JSON, and check connectivity. State lives in
 * the activity (its preferences and URL) or is reached through ZhUtil. Most methods catch any
 * exception and report it through ZhUtil.msgToast rather than letting it reach the JavaScript
 * caller.
 */
package com.lanvator.POS.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.lanvator.POS.ZhWebView;
import com.lanvator.POS.util.ZhUtil;

import org.json.JSONObject;

public class ZhJavaScriptInterface {
    public ZhWebView zhWebView;

    public ZhJavaScriptInterface(ZhWebView zhWebView) {
        this.zhWebView = zhWebView;
    }

    @JavascriptInterface
    public void closeKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) zhWebView.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the currently focused view; with nothing focused,
            // getCurrentFocus returns null and the resulting exception ends up as a toast.
            inputManager.hideSoftInputFromWindow(zhWebView.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){ ZhUtil.msgToast(zhWebView, e.getMessage()); }
    }

    @JavascriptInterface
    public void loadURL(String url) {
        try {
            // An empty string is normalised to null, so setURL receives only null or a non-empty
            // URL.
            if( (url == null) || (url != null && url.equals("")) ) {
                url = null;
            }
            zhWebView.setURL(url);
        } catch (Exception e){ ZhUtil.msgToast(zhWebView, e.getMessage()); }
    }

    @JavascriptInterface
    public void setConfigIp(String ip) {
        try {
            // getPreferences is private to this activity, so configIp set here is read back only
            // through getConfigIp on the same activity.
            SharedPreferences preferences = zhWebView.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("configIp", ip);
            // apply writes to disk asynchronously, but an immediate getConfigIp already sees the
            // new value in memory.
            editor.apply();
        } catch (Exception e){ ZhUtil.msgToast(zhWebView, e.getMessage()); }
    }

    @JavascriptInterface
    public String getConfigIp(){
        try {
            SharedPreferences preferences = zhWebView.getPreferences(Context.MODE_PRIVATE);
            // Returns null when no IP has been stored yet.
            return preferences.getString("configIp", null);
        } catch (Exception e){
            ZhUtil.msgToast(zhWebView, e.getMessage());
        }
        // Reached only after an exception, so callers get "" for a failure and null for a missing
        // value.
        return  "";
    }

    @JavascriptInterface
    public void openSettingsScreen() {
        ZhUtil.openSettingsScreen(zhWebView);
    }

    @JavascriptInterface
    public String getInfo(){
        JSONObject response = new JSONObject();
        try {
            // erro starts as "1" and becomes "0" only after every field is filled. A string
            // returned from the failure path therefore still carries erro "1", along with whatever
            // fields were added before the exception.
            response.put("erro", "1");
            response.put("IDTPTEF", "04");
            response.put( "BRAND" , Build.BRAND );
            response.put( "DEVICE" , Build.DEVICE );
            response.put( "ID" , Build.ID );
            response.put( "MANUFACTURER" , Build.MANUFACTURER );
            response.put( "MODEL" , Build.MODEL );
            response.put( "SERIAL" , Build.SERIAL );
            response.put( "RELEASE" , Build.VERSION.RELEASE );
            response.put( "SDK_INT" , Build.VERSION.SDK_INT );
            PackageInfo pInfo = zhWebView.getPackageManager().getPackageInfo(zhWebView.getPackageName(), 0);
            response.put( "versionName" , pInfo.versionName );
            response.put( "versionCode" , pInfo.versionCode );
            // checkWifiFrequency also shows a toast with the frequency when it can read one.
            response.put("WIFI_FREQUENCY", ZhUtil.checkWifiFrequency(zhWebView) );
            response.put("erro", "0");
            return  response.toString();
        } catch (Exception e){
            ZhUtil.log(e, zhWebView);
        }
        return response.toString();

    }

    @JavascriptInterface
    public void verficaInternet() {
        // The boolean result is dropped; the page learns nothing, and the user sees the outcome
        // only as a toast.
        ZhUtil.verficaInternet(zhWebView);
    }
}
