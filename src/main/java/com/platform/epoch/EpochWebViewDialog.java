/*
 * Shows a full-screen, translucent Dialog that hosts a caller-supplied WebView and loads either a
 * URL or an inline HTML string into it. onCreate configures the window and WebView, wires the
 * WebView to EpochWebViewLayout, EpochWebViewClient, EpochWebViewChrome and a JavaScript bridge,
 * then calls the listener's onOpen. close() calls onClose before dismiss(), which destroys the
 * WebView, unregisters from the host activity and restores the cutout mode saved in onCreate. Back
 * presses first walk the web history, then need a second press within two seconds to offer
 * quitting. onResume and onPause pass lifecycle to the WebView only while it still exists.
 */
package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenretia.st.BuildConfig;

public class EpochWebViewDialog extends Dialog {
    /**
     * Window in milliseconds within which a second back press counts as a repeat.
     */
    private static final long FINISH_INTERVAL_TIME = 2000L;
    private final static String TAG = "EpochWebViewDialog";
    /**
     * Time of the last back press that did not open the exit prompt; starting at 0 means the first
     * press never opens it.
     */
    private long backPressedTime = 0;
    private final Activity activity;
    private WebView webView;
    private final String url;
    private final String htmlData;
    private final EpochWebViewSettings settings;
    private final EpochWebViewListener listener;
    private EpochWebViewChrome webViewChrome;
    private EpochWebViewClient webViewClient;
    private EpochWebViewLayout webViewLayout;

    /**
     * Cutout mode in force before onCreate switched to short-edges, written back in dismiss().
     */
    private int beforeCutoutMode = 0;
    private FrameLayout fullScreenView;

    /**
     * Window features are requested here because requestFeature must happen before setContentView
     * in onCreate. The WebView comes from the caller, but this dialog destroys it in dismiss().
     */
    public EpochWebViewDialog(Activity activity, WebView webView, String url, String htmlData, EpochWebViewSettings settings, EpochWebViewListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.webView = webView;
        this.url = url;
        this.htmlData = htmlData;
        this.settings = settings;
        this.listener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Only on API 28 and later: lets content draw into the display cutout area while saving
        // the earlier mode.
        if (settings.isCutoutShortEdgesMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams lp = window.getAttributes();

            // set the cutout mode to LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, remembering the previous mode
            beforeCutoutMode = lp.layoutInDisplayCutoutMode;
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // When dim is shown or settings is null, the layout named "_small" is used; otherwise the
        // full layout.
        if (settings == null || settings.GetShowDim()) {
            setContentView(EpochCorePlayer.getResourceId(activity.getApplicationContext(), "layout", "activity_epochwebviewservice_small"));
        } else {
            setContentView(EpochCorePlayer.getResourceId(activity.getApplicationContext(), "layout", "activity_epochwebviewservice"));
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        WebSettings websetting = webView.getSettings();

        websetting.setJavaScriptEnabled(true); // Web Page내에서 자바 스크립트 사용을 허용할 것인가
        websetting.setPluginState(WebSettings.PluginState.ON);
        websetting.setSupportMultipleWindows(true);
        websetting.setJavaScriptCanOpenWindowsAutomatically(true); // JS의 window.open()을 통한 창의 자동 실행을 허용

        // The default agent gets client and device IDs appended, e.g. "<default> /winjoyepoch
        // clientID=A deviceID=B /webviewos:mobileandroid"; a non-empty custom agent replaces it
        // entirely, IDs included.
        String userAgent = websetting.getUserAgentString();
        userAgent += " /winjoyepoch clientID=" + EpochCorePlayer.GetClientID() + " deviceID=" + EpochCorePlayer.GetAndroidID() + " /webviewos:mobileandroid";
        String customAgent = this.settings.getCustomUserAgent();

        if (!TextUtils.isEmpty(customAgent)) {
            userAgent = customAgent;
        }
        Log.i(TAG, "UserAgent: " + userAgent);
        websetting.setUserAgentString(userAgent);

        websetting.setDomStorageEnabled(true);

        // Web Contents inspector 허용 (디버그 빌드만)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // With initial loading enabled the WebView starts fully transparent; nothing in this class
        // sets the alpha back.
        if (settings.isShowInitialLoading()) {
            webView.setAlpha(0.0F);
        }

        // 혼합 콘텐츠 차단 (MIXED_CONTENT_NEVER_ALLOW)
        websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 쿠키 허용
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // 스크롤바 스타일 설정
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // 컨텐츠 로컬라이징
        EpochWebView.getInstance().loadWebViewLocale();

        // 디폴트 인코딩 설정
        websetting.setDefaultTextEncodingName("UTF-8");

        // 키보드 입력 시 레이아웃 처리
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // 풀스크린 처리
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullScreenParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        // The layout receives both the WebView and the hidden black fullScreenView, and the client
        // and chrome share that layout.
        webViewLayout = new EpochWebViewLayout(activity, this, webView, fullScreenView, settings);
        // The client is given the URL only for URL loads; for inline HTML it gets null.
        webViewClient = new EpochWebViewClient(activity, webViewLayout, settings, listener, (htmlData == null) ? url : null);
        webViewChrome = new EpochWebViewChrome(activity, webViewLayout);

        // Exposed to page scripts as window.android, so a page can call android.setMessage(...),
        // android.pageLoad() or android.pageReload().
        webView.addJavascriptInterface(new AndroidBridge(listener), "android");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webViewChrome);
        // Cache and history are cleared before the first load, so GoBack() can only return to
        // pages visited inside this dialog.
        webView.clearCache(true);   // cache data remove
        webView.clearHistory();

        // A null htmlData selects URL loading; otherwise the HTML is loaded with no base URL, so
        // relative links in it have nothing to resolve against.
        if (htmlData == null)
            webView.loadUrl(url);
        else
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);

        if (listener!= null) {
            listener.onOpen();
        }

        // Registration happens only for EpochCorePlayerActivity hosts and is undone by the
        // matching check in dismiss().
        if (activity instanceof EpochCorePlayerActivity) {
            ((EpochCorePlayerActivity) activity).addActivityEventListener(EpochWebView.getInstance());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorView = getWindow().getDecorView();

        // The hide-bars flags are OR-ed onto the current ones and applied only when focus returns,
        // so the system bars are hidden again after any dialog or picker.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (hasFocus) {
            decorView.setSystemUiVisibility(uiOptions);

            // EpochWebViewChrome.uploadMessage is static shared state. When focus returns with a
            // callback still pending, it is answered with an empty Uri array and cleared, so the
            // page gets no files and the callback is not answered twice.
            if (EpochWebViewChrome.uploadMessage == null) {
                return;
            }

            EpochWebViewChrome.uploadMessage.onReceiveValue(new Uri[]{});
            EpochWebViewChrome.uploadMessage = null;
        }
    }

    /**
     * Use this to close with notification; calling dismiss() directly skips listener.onClose().
     */
    public void close() {
        if (listener != null) {
            listener.onClose();
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // Nulling webView afterwards turns GoBack(), onResume() and onPause() into no-ops once the
        // dialog is gone.
        EpochWebViewClient.SetWebMode(EpochWebView.WebViewMode.None);
        if (webView != null)
            webView.destroy();

        webView = null;
        fullScreenView = null;

        if (activity instanceof EpochCorePlayerActivity) {
            ((EpochCorePlayerActivity) activity).removeActivityEventListener(EpochWebView.getInstance());
        }

        // Same condition as in onCreate, so the saved mode is written back only when it was
        // actually replaced.
        if (settings.isCutoutShortEdgesMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            lp.layoutInDisplayCutoutMode = beforeCutoutMode;
            getWindow().setAttributes(lp);
        }

        super.dismiss();
    }

    /**
     * Returns true when a history step was taken, which lets onBackPressed stop there.
     */
    public boolean GoBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Posted to the main looper. Example: a press at t=10000 with no history sets
        // backPressedTime=10000; a press at 11500 gives 12000 > 11500 and opens the prompt; a
        // press at 12500 instead just resets the time.
        new Handler(Looper.getMainLooper()).post(() -> {
            // 이전 URL 존재 시 이전 페이지로 이동
            if (GoBack())
                return;

            // 연속 클릭 시 종료
            if (backPressedTime + FINISH_INTERVAL_TIME > System.currentTimeMillis()) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getResources().getString(R.string.epoch_webview_exit_desc))
                        .setCancelable(false)
                        .setPositiveButton(activity.getResources().getString(R.string.epoch_webview_exit), (dialog, which) -> {
                            // Confirming ends the entire app process, not just this dialog.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        })
                        .setNegativeButton(activity.getResources().getString(R.string.epoch_webview_cancel), (dialog, which) -> {
                            dialog.cancel();

                        })
                        .show();

            } else {
                // The time is stored only when the prompt is not shown, so after a prompt the next
                // press within two seconds prompts again.
                backPressedTime = System.currentTimeMillis();
            }
        });
    }

    public String getURL() {
        return url;
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    // AndroidBridge for JavaScript→Native communication
    private class AndroidBridge {
        /**
         * Same listener the dialog was built with; JS results reach it only through this bridge.
         */
        private EpochWebViewListener listener;
        private Handler handler = new Handler(Looper.getMainLooper());

        public AndroidBridge(EpochWebViewListener listener) {
            this.listener = listener;
        }

        /**
         * Receives the message from JS
         */
        @JavascriptInterface
        public void setMessage(final String message) {
            // JavascriptInterface methods run on a WebView background thread, so every method
            // posts its work to the main thread, where WebView and UI calls belong.
            handler.post(() -> {
                Log.d("Epoch JSBridge", "AndroidBridge.setMessage(" + message + ")");

                if (listener != null) {
                    // Page messages are passed to the listener as a success tagged "OptString".
                    listener.onSuccess("OptString", message);
                }
            });
        }

        @JavascriptInterface
        public void pageLoad() {
            handler.post(() -> {
                Log.d("Epoch JSBridge", "AndroidBridge.pageLoad()");
                // Reloads the dialog's original url field, including when the dialog was opened
                // with inline HTML.
                webView.loadUrl(url);
            });
        }

        @JavascriptInterface
        public void pageReload() {
            handler.post(() -> {
                Log.d("Epoch JSBridge", "AndroidBridge.pageReload()");
                // Forces a page reload by running script in the current document rather than
                // reloading the stored URL.
                webView.loadUrl("javascript:window.location.reload(true)");
            });
        }
    }
}
