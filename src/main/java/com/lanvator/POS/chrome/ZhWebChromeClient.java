/*
 * Hooks the WebView's browser-side events for the POS screen held in zhWebView. Console output
 * goes to logcat, is filtered of known noise, and is then recorded or toasted. Page titles that
 * read as a not-found error trigger a reload, Web SQL quota overruns get a fixed grant, and
 * JavaScript alerts appear as native dialogs. Each handler wraps its work in a catch that turns
 * any exception into a toast through ZhUtil.msgToast, so a failure inside a callback is shown on
 * screen instead of reaching the WebView.
 */
package com.lanvator.POS.chrome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.lanvator.POS.ZhWebView;
import com.lanvator.POS.util.ZhUtil;

public class ZhWebChromeClient extends WebChromeClient {
    /**
     * The owning screen; it supplies the context for dialogs and toasts, the error list
     * msgErroCarregamento, and the URL and headers used for reloads.
     */
    public ZhWebView zhWebView;

    public ZhWebChromeClient(ZhWebView zhWebView) {
        this.zhWebView = zhWebView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            // Every message reaches logcat, including the ones the filter below drops.
            Log.d("ZhUtil onConsoleMessage", "ZhUtil: " + consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " " + consoleMessage.sourceId());

            String message = consoleMessage.message();
            // The first group of substrings is matched without regard to case and the second group
            // exactly as written; a message containing any of them is treated as noise and
            // skipped.
            if (
                (
                    (message.toLowerCase().indexOf(("Mixed Content").toLowerCase() ) < 0 ) &&
                    (message.toLowerCase().indexOf(("touchstart").toLowerCase() ) < 0) && //! Evitar Log
                    (message.toLowerCase().indexOf(("LogGeraLog").toLowerCase() ) < 0) && //! Evitar Log
                    (message.toLowerCase().indexOf(("Said: undefined").toLowerCase() ) < 0) && //! Evitar Log
                    (message.toLowerCase().indexOf(("Third-party cookie will be blocked").toLowerCase() ) < 0) //! Evitar Log
                ) &&
                (
                    message.indexOf("cordova.js") < 0 &&
                    message.indexOf("chai") < 0 &&
                    message.indexOf("mocha") < 0 &&
                    message.indexOf("Unable to preventDefault inside passive event") < 0 &&
                    message.indexOf("Ignored attempt to cancel a touch") < 0 &&
                    message.indexOf("5093566007214080") < 0
                )
            ) {
                // The list is optional; when present it gets two entries per message, the text cut
                // to its first 150 characters and the source line, so a 400-character message
                // stores only characters 0 to 149.
                if(zhWebView.msgErroCarregamento != null) {
                    zhWebView.msgErroCarregamento.add( message.substring(0, ( message.length() <= 150 ? message.length() : 150 ) ) );
                    zhWebView.msgErroCarregamento.add("From line " + consoleMessage.lineNumber());
                }

                if (consoleMessage.lineNumber() == 1) {
                    ZhUtil.msgToast(zhWebView, consoleMessage.message());
                }
            }
        } catch (Exception e){
            ZhUtil.msgToast(zhWebView, e.getMessage());
        }
        // The superclass result is returned even for filtered messages, so the WebView's own
        // console handling stays as it would be.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        try {
            // Because && binds tighter than ||, the title matches when it holds both fragments of
            // the first pair, both fragments of the second pair, or "not found", all compared in
            // lower case.
            if (title.toLowerCase().contains("objeto n") && title.toLowerCase().contains("o encontrado")
                || title.toLowerCase().contains("gina da web n") && title.toLowerCase().contains("o dispon")
                || title.toLowerCase().contains("not found")
            ) {
                ZhUtil.log("onReceivedTitle " + title + " " + view.getUrl(), this.zhWebView);
                // The stored URL is cleared before getURL is read, so the reload uses whatever
                // ZhWebView returns once no URL is set, together with its request headers.
                this.zhWebView.setURL(null);
                this.zhWebView.webview.loadUrl(this.zhWebView.getURL(), this.zhWebView.getRequestHeaders());
                ZhUtil.msgToast(zhWebView, "Ocorreu um erro no carregamento do aplicativo.");
            }
        } catch (Exception e) { ZhUtil.msgToast(zhWebView, e.getMessage()); }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
        try {
            Log.d(ZhWebView.TAG, String.format("onExceededDatabaseQuota estimatedSize: %d  currentQuota: %d  totalUsedQuota: %d", estimatedSize, currentQuota, totalUsedQuota)  );
            // The grant is a fixed 100*1024*1024 = 104,857,600 bytes, whatever estimatedSize asks
            // for.
            quotaUpdater.updateQuota( 100*1024*1024 ); //! 100 mb
        } catch (Exception e) { ZhUtil.msgToast(zhWebView, e.getMessage()); }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        try {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this.zhWebView);
            alerta.setTitle("Informação")
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                }
            });
            alerta.create().show();
            result.cancel();
        } catch (Exception e){ ZhUtil.msgToast(zhWebView, e.getMessage()); }
        // Returning true tells the WebView the alert was handled here, so it shows no dialog of
        // its own.
        return true;
    }
}
