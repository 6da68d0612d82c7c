/*
 * Controls navigation and load checks for the ZhWebView page. Links to the configured host stay in
 * the view, and links to any other host go to an external ACTION_VIEW activity. When a page
 * finishes, it shows the messages queued in zhWebView.msgErroCarregamento. It then polls
 * window.projectConfig.frontVersion every 250 ms through verificaConteudo, and if the value never
 * appears it falls back to the default URL. On "/auth" pages, verificaPaginaInicial also polls the
 * 'version' element to decide whether queued messages are shown or the URL is recorded in
 * urlVerificada. The counters evitaloop and evitaloopverificaConteudo bound these polling loops,
 * and verificaconteudoexecutando keeps a second content loop from starting while one runs.
 */
package com.lanvator.POS;

import static com.lanvator.POS.util.ZhUtil.msgToast;
import static com.lanvator.POS.util.ZhUtil.sleep;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanvator.POS.util.ZhUtil;

import java.util.ArrayList;

public class ZhWebViewClient extends WebViewClient {

    public boolean accept = false;
    public int evitaloop = 0;
    public int evitaloopverificaConteudo = 0;
    public String urlVerificada = "";
    public boolean verificaconteudoexecutando = false;
    public ZhWebViewClient me;
    public ZhWebView zhWebView;

    public ZhWebViewClient(ZhWebView zhWebView) {
        this.zhWebView = zhWebView;
        this.me = this;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(zhWebView.getURL()).getHost())) {
            try {
                zhWebView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
                msgToast(zhWebView, ex.getMessage());
            }
            return true;
        }
        // Same-host links are loaded explicitly, and the method still returns true so the WebView
        // does not load them a second time.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error aborts the request, so pages with an invalid certificate are
        // never shown.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            ZhUtil.log("onReceivedError " + errorCode + " " + description + " " + failingUrl, zhWebView);
            // Only errors whose failing URL is contained in the current page URL trigger a reset.
            // Other errors are only logged.
            if (zhWebView.webview.getUrl() != null && zhWebView.webview.getUrl().indexOf(failingUrl) >= 0) {
                // setURL(null) already posts a load of the default URL, so together with the next
                // line the default page is requested twice.
                zhWebView.setURL(null);
                zhWebView.webview.loadUrl(zhWebView.getURL(), zhWebView.getRequestHeaders());
                msgToast(zhWebView, "Ocorreu um erro no carregamento do aplicativo.");
            }
        } catch (Exception ex) {
            msgToast(zhWebView, ex.getMessage());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
            ZhUtil.log("onPageStarted: " + url, zhWebView);
            // Each navigation starts with an empty message queue.
            zhWebView.msgErroCarregamento = new ArrayList<String>();
        } catch (Exception ex) {
            msgToast(zhWebView, ex.getMessage());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            ZhUtil.log("onPageFinished: " + url, zhWebView);
            if (url.indexOf(urlVerificada) >= 0 && !urlVerificada.equals("")) {
                return;
            } else {
                if (zhWebView.msgErroCarregamento != null) {
                    for (int x = 0; x < zhWebView.msgErroCarregamento.size(); x++) {
                        msgToast(zhWebView, zhWebView.msgErroCarregamento.get(x), Toast.LENGTH_LONG, false);
                        // This pauses 400 between queued messages.
                        sleep(400);
                    }
                    zhWebView.msgErroCarregamento = null;
                }
            }

            // The content-check counter restarts on every page finish. A loop that is already
            // running is not started again.
            evitaloopverificaConteudo = 0;
            if (!verificaconteudoexecutando) {
                verificaConteudo();
            }
        } catch (Exception ex) {
            msgToast(zhWebView, ex.getMessage());
        }
    }

    public void verificaPaginaInicial() {
        // Because evitaloop is checked before it is incremented, a run started from 0 schedules at
        // most 31 checks, 250 ms apart.
        int limite = 30;

        if (evitaloop > limite) {
            return;
        }

        evitaloop++;

        zhWebView.webview.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The script returns null when there is no 'version' element, true when its text
                // contains 'x.x.x', and false otherwise. evaluateJavascript delivers these as JSON
                // text, and quoted forms are accepted too.
                zhWebView.webview.evaluateJavascript("(function() { return (version=document.getElementById('version'))?version.innerHTML.lastIndexOf('x.x.x')>=0:null; })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String valorrecebido) {
                                if (valorrecebido.equals("\"null\"") || valorrecebido.equals("null")) {
                                    // With no element yet, the check is retried.
                                    verificaPaginaInicial();
                                } else if (valorrecebido.equals("\"true\"") || valorrecebido.equals("true")) {
                                    // With a placeholder version, the queued messages are shown
                                    // 500 apart and then cleared.
                                    if (zhWebView.msgErroCarregamento != null) {
                                        for (int x = 0; x < zhWebView.msgErroCarregamento.size(); x++) {
                                            msgToast(zhWebView, zhWebView.msgErroCarregamento.get(x), Toast.LENGTH_LONG, false);
                                            sleep(500);
                                        }
                                        zhWebView.msgErroCarregamento = null;
                                    }
                                } else {
                                    // With a real version, the current URL without "/auth" becomes
                                    // the address that onPageFinished skips. Queued messages are
                                    // dropped.
                                    urlVerificada = zhWebView.webview.getUrl().replace("/auth", "");
                                    zhWebView.msgErroCarregamento = null;
                                }
                            }
                        });
            }
        }, 250);
    }

    public void verificaConteudo() {
        int limite = 30;

        if (evitaloopverificaConteudo > limite) {
            verificaconteudoexecutando = false;
            return;
        }

        evitaloopverificaConteudo++;
        // The flag stays true until the loop either finds a value or gives up.
        verificaconteudoexecutando = true;

        zhWebView.webview.postDelayed(new Runnable() {
            @Override
            public void run() {
                zhWebView.webview.evaluateJavascript("(function() { return ((window.projectConfig||{}).frontVersion); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String valorrecebido) {
                                // The null, undefined and false results, quoted or not, all mean
                                // the page has no frontVersion yet.
                                if (valorrecebido.equals("\"null\"") || valorrecebido.equals("null") ||
                                        valorrecebido.equals("\"undefined\"") || valorrecebido.equals("undefined") ||
                                        valorrecebido.equals("\"false\"") || valorrecebido.equals("false")) {
                                    // The counter is incremented before each scheduled check, so
                                    // this allows 29 evaluations, about 7.25 s, before it gives
                                    // up.
                                    if (evitaloopverificaConteudo < 29) {
                                        verificaConteudo();
                                    } else {
                                        verificaconteudoexecutando = false;
                                        // When it gives up, it falls back to the default URL and
                                        // reports that the configured URL is not usable.
                                        zhWebView.setURL(null);
                                        zhWebView.webview.loadUrl(zhWebView.getURL(), zhWebView.getRequestHeaders());
                                        msgToast(zhWebView, "A URL configurada não pode ser executada neste aplicativo.");
                                    }
                                } else {
                                    verificaconteudoexecutando = false;
                                    // Any other value ends the loop. On an "/auth" page, it
                                    // restarts the version-element check with its counter reset.
                                    if (zhWebView.webview.getUrl().indexOf("/auth") >= 0) {
                                        evitaloop = 0;
                                        verificaPaginaInicial();
                                    }
                                }
                            }
                        });
            }
        }, 250);
    }
}
