/*
 * Exercises the WebViewClient the app installs, starting from a server page. A load error on the
 * shown page returns the app to the default page. After a page finishes, the app asks it for its
 * front-end version through evaluateJavascript and leaves pages that never answer. SSL errors are
 * cancelled, and links stay in the WebView only when they point at the server.
 */
package com.lanvator.POS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;

public class ZhWebViewClientTest extends Host {
    private static final String SERVER = "http://localhost:8080/pos";
    private WebViewClient client;

    @Before
    public void openServerPage() {
        start().zhJavaScriptInterface.loadURL(SERVER);
        client = web.getWebViewClient();
        // Cleared so assertions see only the loads each test triggers.
        loads().clear();
    }

    @Test
    public void loadErrorOnTheShownPageGoesBackToTheDefault() {
        // The failing URL is the shown page, the case that makes the app fall back.
        client.onReceivedError(app.webview, WebViewClient.ERROR_CONNECT, "refused", SERVER);
        assertEquals(DEFAULT_URL, app.webview.getUrl());
        // The stored URL is reset too, so a restart would not reopen the failed server.
        assertEquals(DEFAULT_URL, app.getURL());
        waitForToast("Ocorreu um erro no carregamento do aplicativo.");
    }

    @Test
    public void pageThatNeverAnswersItsFrontVersionIsLeftForTheDefault() {
        client.onPageFinished(app.webview, SERVER);
        int asked = 0;
        // Each "null" answer means no version; the loop ends when the default page is shown or
        // when no new ask arrives within answerPage's 25 s of looper time.
        while (!DEFAULT_URL.equals(app.webview.getUrl()) && answerPage("null")) {
            asked++;
            // Each answer must be handled in under 250 ms, so the app does not block while
            // waiting.
            assertTrue(answerMillis < 250);
        }
        // The app asks 29 times without getting a version before it gives up on the page.
        assertEquals(29, asked);
        assertEquals(DEFAULT_URL, app.getURL());
        waitForToast("A URL configurada não pode ser executada neste aplicativo.");
    }

    @Test
    public void pageThatAnswersItsFrontVersionIsKept() {
        client.onPageFinished(app.webview, SERVER);
        assertTrue(answerPage("\"7.4.0\""));
        // One version answer is enough: no further ask arrives within answerPage's wait.
        assertFalse(answerPage("\"7.4.0\""));
        assertEquals(SERVER, app.webview.getUrl());
        assertEquals(SERVER, app.getURL());
    }

    @Test
    public void authPageWhoseVersionIsCheckedIsNotSupervisedAgain() {
        // Loads an /auth page so that getUrl reports it before the finish event is fed.
        app.zhJavaScriptInterface.loadURL(SERVER + "/auth");
        client.onPageFinished(app.webview, SERVER + "/auth");
        assertTrue(answerPage("\"7.4.0\""));
        // On the auth page, the app keeps asking after the version answer, and this next query
        // reads the page's 'version' element.
        assertTrue(answerPage("null"));
        assertTrue(answerMillis < 250);
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementById('version')"));
        assertTrue(answerPage("false"));
        // Once the auth page's version has been checked, finishing another server page starts no
        // new version ask.
        client.onPageFinished(app.webview, SERVER + "/vendas");
        assertFalse(answerPage("\"7.4.0\""));
    }

    @Test
    public void consoleErrorsCollectedWhileLoadingAreShownWhenItFinishes() {
        // Console errors that arrive between page start and page finish are shown as toasts when
        // the page finishes, with the text and the line in separate toasts.
        client.onPageStarted(app.webview, SERVER, null);
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught TypeError: venda is undefined", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        client.onPageFinished(app.webview, SERVER);
        waitForToast("Uncaught TypeError: venda is undefined");
        waitForToast("From line 12");
        // Answers the version ask that finishing the page also starts.
        answerPage("\"7.4.0\"");
    }

    @Test
    public void sslErrorIsCancelledAndOnlyTheServersLinksStayInTheWebView() {
        boolean[] cancelled = {false};
        // A handler subclass records the cancel; the SslError argument is null.
        client.onReceivedSslError(app.webview, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // Both links return true: a server link is loaded into the WebView by the app.
        assertTrue(client.shouldOverrideUrlLoading(app.webview, SERVER + "/vendas"));
        assertEquals(SERVER + "/vendas", app.webview.getUrl());
        // A foreign link leaves the WebView on its page and is handed to another activity, with
        // the URL as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(app.webview, "https://example.com/"));
        assertEquals(SERVER + "/vendas", app.webview.getUrl());
        assertEquals("https://example.com/", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
