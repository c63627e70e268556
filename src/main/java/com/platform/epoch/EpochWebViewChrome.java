/*
 * Handles a WebView's browser-side events: it shows JavaScript alert and confirm as modal dialogs,
 * forwards load progress to a progress bar, puts HTML5 full-screen views into a host frame, sends
 * new-window links to external apps, and starts an image picker for file inputs. The progress bar
 * and full-screen frame come from the layout given to the constructor and may be absent; then
 * progress is not shown and full-screen views are only tracked. The picker's callback sits in a
 * static field that EpochWebView.onActivityResult completes and clears, so at most one pick is
 * pending.
 */
package com.platform.epoch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EpochWebViewChrome extends WebChromeClient {
    private static final String TAG = "EpochWebViewChrome";

    private FrameLayout fullScreenView = null;
    private ProgressBar progressBar = null;

    /**
     * The full-screen view currently shown and its callback; customView is null when none is
     * active.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    /**
     * Static so that EpochWebView can complete it when the picker result arrives.
     */
    public static ValueCallback<Uri[]> uploadMessage;

    public EpochWebViewChrome (Activity activity, EpochWebViewLayout webViewLayout) {
        super();
        this.activity = activity;
        if (webViewLayout != null) {
            this.progressBar = webViewLayout.GetProgressBar();
            this.fullScreenView = webViewLayout.GetFullScreen();
        }
    }

    /**
     * Returning true tells the WebView that the alert was handled. The JsResult must be confirmed
     * or cancelled, so when no usable activity exists it is cancelled at once.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.w(TAG, "onJsAlert called");

        if (activity == null) {
            result.cancel();
            return true;
        }
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message).
            setPositiveButton(android.R.string.ok, (dialog, which) -> {
                result.confirm();
            });

        // The dialog cannot be cancelled by back or an outside touch, so the OK button is the only
        // way to settle the result.
        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Log.w(TAG, "onJsConfirm called");

        if (activity == null) {
            result.cancel();
            return true;
        }
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }

        // OK confirms the result, so confirm() returns true in the page. Cancel cancels it, so
        // confirm() returns false.
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
            .setCancelable(false)
            .create()
            .show();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.d(TAG, "EpochWebViewChrome onCloseWindow called.");
        super.onCloseWindow(window);
        // Any window-close request from the page closes the shared EpochWebView dialog.
        EpochWebView.getInstance().close();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is applied only while the bar is visible.
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE ) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) { // HTML5 video
        Log.w(TAG, "onShowCustomView called");

        // While a full-screen view is already active, the new request is refused at once through
        // its own callback.
        if (this.customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        if (this.fullScreenView != null) {
            this.fullScreenView.setVisibility(View.VISIBLE);
            this.fullScreenView.addView(view);
        }

        this.customView = view;
        this.customViewCallback = callback;
    }

    /**
     * The requested orientation is ignored; this delegates to the two-argument form.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        Log.w(TAG, "onShowCustomView called");
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() { // HTML5 video
        Log.w(TAG, "onHideCustomView called");

        // Hides the frame, removes the view and notifies the page, which leaves full screen.
        if (this.customView != null) {
            if (this.fullScreenView != null) {
                this.fullScreenView.setVisibility(View.INVISIBLE);
                this.fullScreenView.removeView(this.customView);
            }

            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
            }
            this.customView = null;
        }
    }

    /**
     * Hands a fresh WebView back through the transport message. sendToTarget completes the page's
     * window-open request.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.w(TAG, "onCreateWindow called");

        final WebView newWebView = new WebView(view.getContext());

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w(TAG,"onCreateWindow :: " + url);

                // http and https links open in an external app through ACTION_VIEW. Other schemes
                // return false and load inside the new WebView.
                if (URLUtil.isNetworkUrl(url)) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return false;
            }
        });

        Log.w(TAG, "onCreateWindow called3");

        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        // A pick still pending is answered with null first, so that page is not left waiting.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
        }
        uploadMessage = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Empty, so the chooser offers only the apps that match the image intent.
        Intent[] intentArray = new Intent[0];

        // Only images can be picked, and no extra initial intents are offered. The request code is
        // the one EpochWebView.onActivityResult checks.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // result is delivered to EpochWebView.onActivityResult
        activity.startActivityForResult(chooserIntent, EpochCorePlayerActivity.REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    /**
     * The activity from the constructor; it hosts the dialogs and starts the picker.
     */
    private Activity activity;
}
