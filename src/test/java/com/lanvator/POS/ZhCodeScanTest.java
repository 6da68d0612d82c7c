/*
 * Tests the code-scan bridge with a scanner activity registered for the ZXing SCAN intent.
 * scanCode must ask for the camera permission and start the scanner once it is granted. A refusal
 * must reach the page through window.scanCodeResult as an error with a message, and a scanned code
 * must reach it as contents with error false.
 */
package com.lanvator.POS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ZhCodeScanTest extends Host {
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Before
    public void installScanner() {
        start();
        // Registering a resolvable activity makes the scanner appear installed; CATEGORY_DEFAULT
        // is added because implicit intents are resolved with that category.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @Test
    public void scanAsksForTheCameraAndStartsTheScannerOnceGranted() {
        // Denies any permission requests left from startup, so the next request answered belongs
        // to the scan.
        answerPermissions();
        app.zhCodeScan.scanCode();
        // Grants the camera; answerPermissions leaves the scanner intent queued for the assertion
        // below.
        answerPermissions(Manifest.permission.CAMERA);
        assertEquals(SCAN, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void refusedCameraTellsThePage() {
        answerPermissions();
        app.zhCodeScan.scanCode();
        answerPermissions();
        assertEquals("javascript:window.scanCodeResult(JSON.stringify( {\"error\":true,"
                + "\"message\":\"Para que a câmera seja utilizada, é necessária a permissão.\"} ));", lastLoad());
    }

    @Test
    public void scannedCodeReachesThePage() {
        // With the camera granted up front, scanCode finds the permission held, so the next
        // started activity is the scanner itself.
        answerPermissions(Manifest.permission.CAMERA);
        app.zhCodeScan.scanCode();
        ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
        // SCAN_RESULT is the extra the app reads the scanned code from.
        shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7891234567895"));
        assertEquals("javascript:window.scanCodeResult(JSON.stringify( {\"contents\":\"7891234567895\",\"error\":false} ));", lastLoad());
    }
}
