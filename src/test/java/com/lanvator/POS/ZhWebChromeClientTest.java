/*
 * Drives the WebChromeClient the app installs on its WebView. A page titled "404 Not Found" sends
 * it back to the default page with an error toast. Alerts show as native dialogs, an exceeded
 * database quota is raised to 100 MB, and console messages are collected into msgErroCarregamento
 * except for two filtered warnings.
 */
package com.lanvator.POS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ZhWebChromeClientTest extends Host {
    private WebChromeClient chrome;

    @Before
    public void startApp() {
        start();
        chrome = web.getWebChromeClient();
    }

    @Test
    public void pageTitledNotFoundGoesBackToTheDefault() {
        // Loads a server page first, so a return to the default page can be observed.
        app.zhJavaScriptInterface.loadURL("localhost:8080/pos");
        chrome.onReceivedTitle(app.webview, "404 Not Found");
        assertEquals(DEFAULT_URL, app.webview.getUrl());
        waitForToast("Ocorreu um erro no carregamento do aplicativo.");
    }

    @Test
    public void alertShowsAsANativeDialog() {
        // A true return means the app handles the alert itself; the JsResult gets a receiver that
        // does nothing.
        assertTrue(chrome.onJsAlert(app.webview, DEFAULT_URL, "Venda concluída", new JsResult(result -> { })));
        assertEquals("Venda concluída", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void exceededDatabaseQuotaIsRaisedTo100MB() {
        // A one-element array lets the lambda record the quota it is given.
        long[] quota = {0};
        // 5 << 20 is 5 MB and 6 << 20 is 6 MB; the expected answer is 100 × 1024 × 1024 =
        // 104857600 bytes.
        chrome.onExceededDatabaseQuota(DEFAULT_URL, "pos", 5 << 20, 6 << 20, 5 << 20, newQuota -> quota[0] = newQuota);
        assertEquals(100L * 1024 * 1024, quota[0]);
    }

    @Test
    public void filteredConsoleMessagesAreNotCollected() {
        // A fresh list means only the three messages below are counted.
        app.msgErroCarregamento = new ArrayList<>();
        chrome.onConsoleMessage(new ConsoleMessage("Mixed Content: http://localhost/logo.png", "app.js", 3, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("Ignored attempt to cancel a touchend event", "app.js", 4, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("Erro", "app.js", 5, ConsoleMessage.MessageLevel.ERROR));
        // Only the error is kept, stored as its text followed by "From line" and its line number.
        assertEquals(Arrays.asList("Erro", "From line 5"), app.msgErroCarregamento);
    }
}
