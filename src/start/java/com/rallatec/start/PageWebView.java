package com.rallatec.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's end of the bridge: Robolectric's WebView, which keeps only the last script it was given
 * to run, keeps each script the bridge sends ({@code window.Capacitor.fromNative(...)}) in order.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    final List<String> evaluated = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
    }
}
