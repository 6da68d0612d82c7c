package com.lanvator.POS;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Robolectric's WebView as on a device: a javascript: URL runs in the page and leaves its address. Keeps every load, and the headers of the page's. */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    public final List<String> loads = new ArrayList<>();
    public Map<String, String> pageHeaders;
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loads.add(url);
        // A javascript: URL runs inside the current page, so only other URLs change what getUrl
        // answers and whose headers pageHeaders holds.
        if (!url.startsWith("javascript:")) {
            page = url;
            pageHeaders = additionalHttpHeaders;
        }
        // Always passed on, so ShadowWebView's own records of the last load stay in step with
        // loads.
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }
}
