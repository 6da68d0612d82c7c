/*
 * Drives camera barcode scanning for the page. scanCode checks the camera permission and either
 * launches the ZXing scanner or requests the permission; onRequestPermissionsResult and
 * onActivityResult then finish the flow. Every outcome ends in callJavaScript, which hands a JSON
 * object to window.scanCodeResult in the page. awaitResult is raised while a scan or permission
 * request is pending and cleared when either callback arrives.
 */
package com.lanvator.POS.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanvator.POS.ZhWebView;
import com.lanvator.POS.util.ZhUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ZhCodeScan extends Activity {
    private ZhWebView zhWebView;

    /**
     * This request code is shared by the permission request in scanCode and the switch in
     * onRequestPermissionsResult; the two must stay equal.
     */
    public final static int CAMERA_PERMISSION_RESULT = 12540;
    public boolean awaitResult = false;

    public ZhCodeScan(ZhWebView zhWebView) {
        this.zhWebView = zhWebView;
    }

    @JavascriptInterface
    public void scanCode() {
        if(ZhUtil.hasPermission(zhWebView, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_RESULT)) {
            callScan();
        } else {
            // The scan starts later, from onRequestPermissionsResult, once the user grants the
            // camera permission.
            awaitResult = true;
            ZhUtil.requestPermissions(zhWebView, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_RESULT);
        }
    }

    @JavascriptInterface
    public void callScan() {
        IntentIntegrator integrator = new IntentIntegrator(zhWebView);
        awaitResult = true;
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        awaitResult = false;
        if(data != null) {
            ZhUtil.log("onActivityResult data: " + data.toUri(0), zhWebView);
        }
        // parseActivityResult returns null when requestCode is not the scanner's own, and that
        // case is reported as an error. A cancelled scan yields a result whose contents are null,
        // sent with error false.
        IntentResult resultIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        HashMap returnObj = new HashMap();
        if(resultIntentResult != null) {
            returnObj.put("error", false);
            returnObj.put("contents", resultIntentResult.getContents());
        }else{
            returnObj.put("error", true);
            returnObj.put("message", "Erro ao escanear código");
        }
        callJavaScript( returnObj );
    }

    @JavascriptInterface
    public void callJavaScript(HashMap response){
        // The injected call wraps the object in JSON.stringify, so window.scanCodeResult receives
        // it as a string to parse rather than as an object.
        final JSONObject returnObject = new JSONObject( response );

        // loadUrl has to run on the UI thread, while this method is also callable from page
        // JavaScript through the bridge.
        zhWebView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZhUtil.log("javascript:window.scanCodeResult(JSON.stringify( " + returnObject + " ));", zhWebView);
                zhWebView.loadUrl( "javascript:window.scanCodeResult(JSON.stringify( " + returnObject + " ));" , false );
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        awaitResult = false;
        switch (requestCode) {
            case CAMERA_PERMISSION_RESULT: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callScan();
                } else {
                    HashMap returnObj = new HashMap();
                    returnObj.put("error", true);
                    returnObj.put("message", "Para que a câmera seja utilizada, é necessária a permissão.");
                    callJavaScript(returnObj);
                }
                return;
            }
        }
    }
}
