package com.telsatro;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/*
 * This class handles browser related events, including:
 * - file choosing
 * - geolocation, audio and video capture permissions
 * - fullscreen video playback
 * - loading progress and console messages
 */
class TelsatroChromeClient extends WebChromeClient {
    private final TelsatroActivity mTelsatroActivity;

    public TelsatroChromeClient(TelsatroActivity activity) {
        super();
        mTelsatroActivity = activity;
    }

    // File chooser
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true means the activity owns filePathCallback and must eventually call
        // onReceiveValue on it, even with null. Otherwise WebView will not open another chooser.
        mTelsatroActivity.showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {

        Utils.log("TelsatroChromeClient.onGeolocationPermissionsShowPrompt");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No runtime location permission before Android 6.0
            callback.invoke(origin, true, true);
        } else if (TelsatroActivity.mGeolocationEnabled) {
            // Permission is granted but not retained, so the prompt can reach this method again
            // for the same origin. Before Android 6.0 the grant is retained.
            callback.invoke(origin, true, false);
        } else {
            mTelsatroActivity.geolocationPermissionsShowPrompt(origin, callback);
        }
    }

    /**
     * This is set by onShowCustomView. onHideCustomView relies on it having been set there first.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    // Shows a fullscreen video in the video layout instead of the WebView
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mTelsatroActivity.mWebView.setVisibility(View.GONE);
        mTelsatroActivity.videoLayout.setVisibility(View.VISIBLE);
        mTelsatroActivity.videoLayout.addView(view);
        mTelsatroActivity.setFullscreen(true);
        mCustomViewCallback = callback;
    }

    // Leaves fullscreen video and shows the WebView again
    @Override
    public void onHideCustomView() {
        mTelsatroActivity.setFullscreen(false);
        mTelsatroActivity.videoLayout.removeAllViews();
        mCustomViewCallback.onCustomViewHidden();
        mTelsatroActivity.mWebView.setVisibility(View.VISIBLE);
        mTelsatroActivity.videoLayout.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Utils.log("WebChromeClient.onProgressChanged() " + newProgress);
        // The loading layout is hidden once progress passes 10, before the page has finished
        // loading. A visible error layout keeps the WebView hidden.
        if (newProgress > 10) {
            mTelsatroActivity.loadLayout.setVisibility(View.GONE);
            if (mTelsatroActivity.errorLayout.getVisibility() != View.VISIBLE)
                mTelsatroActivity.mWebView.setVisibility(WebView.VISIBLE);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Release builds forward only error-level console messages.
        if (Utils.isDebuggable() || consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR))
            TelsatroActivity.logConsoleMessage(consoleMessage.message());

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only Telsatro origins can get audio or video capture, and each matching resource is passed
        // to its own handler with the same request. A request with neither resource is denied.
        // Other origins get the default behaviour, which denies.
        if (Utils.isTelsatroDomain(request.getOrigin())) {
            boolean handled = false;
            for (String permission : request.getResources()) {
                switch (permission) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        mTelsatroActivity.audioPermission(request);
                        handled = true;
                        break;
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        mTelsatroActivity.videoPermission(request);
                        handled = true;
                        break;
                }
            }

            if (!handled)
                request.deny();
        } else {
            super.onPermissionRequest(request);
        }
    }
}
