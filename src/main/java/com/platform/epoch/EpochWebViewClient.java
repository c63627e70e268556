/*
 * Decides how the game's embedded WebView handles page loads, navigation requests and certificate
 * failures. Page start and finish events update the progress bar, the initial loading cover and
 * the back, forward, refresh and stop controls, and each finished load is reported to the game as
 * a JSON log. Navigation requests are sorted by URL: some go to an external app, ordinary web
 * pages load in place, and custom-scheme URLs become listener callbacks or game messages, usually
 * followed by closing the shared EpochWebView. A mode set through a static setter is shared by
 * every instance and changes both the logged location and how a terms-agreement success is read.
 */
package com.platform.epoch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EpochWebViewClient extends WebViewClient {

    private static final String TAG = "EpochWebViewClient";

    /**
     * Static, so one SetWebMode call affects every client at once; it stays None until set. In
     * TermsInfo mode an epoch success URL is turned into agreement flags.
     */
    private static EpochWebView.WebViewMode webViewMode = EpochWebView.WebViewMode.None;
    public static void SetWebMode(EpochWebView.WebViewMode mode) {
        webViewMode = mode;
    }

    private Activity activity;
    private EpochWebViewSettings webViewSettings;
    private EpochWebViewListener listener;
    // The url the game opened; null for the game's own HTML, whose page has no host.
    private String openedUrl;

    // Navigation Bar
    private FrameLayout webFrame;
    /**
     * These view fields stay null when no layout was passed to the constructor, so every helper
     * below checks for null before it touches them.
     */
    private ProgressBar progressBar;
    private LinearLayout controlLayout;
    private ImageButton control_back;
    private ImageButton control_forward;
    private ImageButton control_refresh;
    private ImageButton control_stop;
    private Button floatBackButton;

    // InitialLoading
    private View progressIndicatorLayout;

    public EpochWebViewClient(Activity activity, EpochWebViewLayout webViewLayout, EpochWebViewSettings webViewSettings, EpochWebViewListener listener, String openedUrl) {
        this.activity = activity;
        this.webViewSettings = webViewSettings;
        this.listener = listener;
        this.openedUrl = openedUrl;

        if (webViewLayout != null) {
            controlLayout = webViewLayout.GetControlLayOut();
            control_back = webViewLayout.GetControlBackButton();
            control_forward = webViewLayout.GetControlForwardButton();
            control_refresh = webViewLayout.GetControlRefreshButton();
            control_stop = webViewLayout.GetControlStopButton();
            floatBackButton = webViewLayout.GetFloatBackButton();
            webFrame = webViewLayout.GetWebFrame();
            progressBar = webViewLayout.GetProgressBar();
            progressIndicatorLayout = webViewLayout.getProgressIndicatorLayout();
        } // WebViewLayout을 가져왔을때에만 컨트롤을 작동하게 함
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The helper resets progress to 0 here and again on finish, so each load's bar starts
        // empty.
        SetProgressBar(View.VISIBLE);

        // Control - Float Back
        SetControl_FloatingBack(view);

        // Control - Back & Forward
        SetControl_BackAndForward(view);

        // While a page loads, the stop button takes the refresh button's slot; SetControl_Refresh
        // reverses this on finish.
        SetControl_Stop();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SetProgressBar(View.GONE);
        // Runs after every finish, not only the first; later calls find the cover already gone.
        OffInitialLoading(view);

        // Control - Float Back
        SetControl_FloatingBack(view);

        // Control - Back & Forward
        SetControl_BackAndForward(view);

        SetControl_Refresh();

        super.onPageFinished(view, url);

        try {
            // A finished load with no mode set produces
            // {"logId":"epoch_webview","detailId":"load","url":<url>,"location":"Web"}; with a
            // mode, location is that mode's name.
            JSONObject log = new JSONObject();
            log.put("logId", "epoch_webview");
            log.put("detailId", "load");
            log.put("url", url);
            log.put("location", (webViewMode == EpochWebView.WebViewMode.None) ? "Web" : webViewMode.toString());
            EpochCorePlayer.sendMessage("SendEpochLogFromNative", log.toString());
        } catch (JSONException e) {
            Log.e(TAG, "onPageFinished :: " + e);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Log.d(TAG, "onReceivedSslError :: " + error.toString());

        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getResources().getString(R.string.epoch_webview_ssl_error_desc));
        // A page whose certificate fails is never loaded: either button cancels it.
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.epoch_webview_continue), (dialogInterface, which) -> handler.cancel());
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.epoch_webview_cancel), (dialogInterface, which) -> handler.cancel());
        dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading( WebView webview,  String url) {
        Log.d(TAG, "shouldOverrideUrlLoading :: " + url);

        if (!TextUtils.isEmpty(url)) {
            // Only an exact string match with a list entry counts. The method returns true even
            // when no activity can open the URL, so the WebView does not load it either.
            if (IsOpenAbleURLInExternalBrowser(url)) {
                try{
                    // 별도 브라우저 호출
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                    Log.i(TAG, "EpochWebViewClient Browse Start Activity");
                } catch (ActivityNotFoundException e) { e.printStackTrace(); }
                return true;
            }
        } else {
            return super.shouldOverrideUrlLoading(webview, url);
        }

        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            // 예외처리 URL 처리
            if (url.contains("signum.netmarble.net/catchLogin")) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if(listener != null) {
                    listener.onSuccess("OptString", cookie);
                }

                EpochWebView.getInstance().dismiss();
            }
            return super.shouldOverrideUrlLoading(webview, url); // Normal
        }

        Uri uri;

        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }

        // Login Success
        String scheme = uri.getScheme();
        // Most epoch branches end at the shared dismiss below. A host matching none of them still
        // closes the view without any callback.
        if (scheme.equalsIgnoreCase("epoch")) {
            HashMap<String, String> dic = new HashMap<>();

            String host = uri.getHost();

            if (host.startsWith("at=")) {
                uri = Uri.parse("epoch://login?" + host);
                host = uri.getHost();
            }

            // Matched case-insensitively here; the other hosts below match case-sensitively.
            if (host.toLowerCase().startsWith("success")) {
                if (webViewMode == EpochWebView.WebViewMode.TermsInfo) {
                    // Each flag is a plain substring test on the whole lowercased URL, so the
                    // word's position or value in the query makes no difference.
                    boolean marketingAgree = url.toLowerCase().contains("marketingagree");
                    boolean smsAgree = url.toLowerCase().contains("smsagree");
                    boolean pushAgree = url.toLowerCase().contains("pushagree");
                    boolean pushNightAgree = url.toLowerCase().contains("pushnight");

                    // Outside TermsInfo mode, dic stays empty and the listener receives an empty
                    // map.
                    dic.put("requiredCheck", "true");
                    dic.put("marketingAgreement", String.valueOf(marketingAgree));
                    dic.put("smsAgreement", String.valueOf(smsAgree));
                    dic.put("pushAgreement", String.valueOf(pushAgree));
                    dic.put("nightPushAgreement", String.valueOf(pushNightAgree));

                    if (!url.toLowerCase().contains("removetoast")) {
                        // toast 메시지 표시
                        Date today = new Date();
                        // 오늘날자 가져오기
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                        // 포맷 적용
                        String date = dateFormat.format(today);
                        String toastMessage = activity.getResources().getString(R.string.epoch_webview_terms_toast);
                        String agree = activity.getResources().getString(R.string.epoch_webview_agree);
                        String deny = activity.getResources().getString(R.string.epoch_webview_deny);
                        // The terms string takes three values: today's date in yyyy.MM.dd form,
                        // the marketing choice and the night-push choice, each shown with the
                        // agree or deny label.
                        toastMessage = String.format(toastMessage, date, (marketingAgree) ? agree : deny, (pushNightAgree) ? agree : deny);
                        Toast toast = Toast.makeText(EpochCorePlayer.GetCurrentActivity().getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                if (listener != null) listener.onSuccess(dic);
            } else if (host.startsWith("fail")) {
                // Login Fail
                if (listener != null) listener.onFail();
            } else if (host.startsWith("close")) {
                if (listener != null) listener.onClose();
            } else if (host.startsWith("purchaseSuccess")) {
                String orderId = uri.getQueryParameter("orderid");
                if (listener != null) listener.onWebPurchaseSuccess("OptString", orderId);
            } else if (host.startsWith("purchasesuccess")) {
                String orderId = uri.getQueryParameter("orderId");
                if (listener != null) listener.onWebPurchaseSuccess("OptString", orderId);
            } else if (host.startsWith("login")) {
                String accessToken = uri.getQueryParameter("at");
                String identityToken = uri.getQueryParameter("it");
                String refreshToken = uri.getQueryParameter("rt");

                if (listener != null) listener.onEpochWebSocialLogin(identityToken, accessToken, refreshToken);
            }

            EpochWebView.getInstance().dismiss();
            return true;
        }
        else if (scheme.equalsIgnoreCase("winjoy")) {
            // Only a host starting with "login" is consumed and closes the view. Any other host
            // for this scheme falls through to super's default handling.
            String host = uri.getHost();
            if (host.startsWith("login")) {
                String accessToken = uri.getQueryParameter("at");
                String identityToken = uri.getQueryParameter("it");
                String refreshToken = uri.getQueryParameter("rt");
                if (listener != null) {
                    listener.onWinJoyLoginSuccess(identityToken, accessToken, refreshToken);
                }
                EpochWebView.getInstance().dismiss();
                return true;
            }
            return super.shouldOverrideUrlLoading(webview, url);
        }
        else if (scheme.equalsIgnoreCase("livescore")) {
            // Only a page on the host that the game opened may send messages to the game's objects.
            if (!TextUtils.equals(hostOf(webview.getUrl()), hostOf(openedUrl))) {
                return true;
            }
            // The game message uses "go" as its target and "message" as its method, with "param"
            // as the argument or an empty string if absent.
            Map<String, String> queries = getQueryKeyValueMap(uri);
            String msg = (queries.containsKey("param")) ? queries.get("param") : "";
            EpochCorePlayer.sendMessage(queries.get("go"), queries.get("message"), msg);

            if (queries.containsKey("closewebview"))
            {
                // Only a lowercase "y" closes the view; any other value leaves it open.
                if (queries.get("closewebview").equals("y"))
                {
                    EpochWebView.getInstance().dismiss();
                }
            }
            return true;
        }
        else if (scheme.equalsIgnoreCase("market")) {
            // android market 으로 이동
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) { e.printStackTrace(); }
            return true;
        }
        else if (scheme.equalsIgnoreCase("uniwebview")) {
            String host = uri.getHost();

            // The two survey hosts close the view after their callback. Any other host here leaves
            // the view open and gives the listener the full URL.
            if (host.equalsIgnoreCase("reqcompleteuppsurvey")) {
                // 설문조사 완료
                if (listener != null) listener.onSuccess();
                EpochWebView.getInstance().dismiss();
            } else if (host.equalsIgnoreCase("reqhaltuppsurvey")) {
                // 설문조사 중단
                if (listener != null) listener.onFail();
                EpochWebView.getInstance().dismiss();
            } else {
                if (listener != null) listener.onSuccess("OptString", url);
            }
            return true;
        }

        // "intent" scheme: open the target scheme URL, or the market page of its package
        if (scheme.equalsIgnoreCase("intent")) {
            // Everything before "#Intent;" is the target address, so a URL without that marker is
            // returned to the WebView.
            int intentFullUrlEndIndex = url.indexOf("#Intent;");
            if (intentFullUrlEndIndex < 0) {
                return false;
            }
            String[] intentOptionTokens = url.split(";");
            String intentScheme = null;
            String intentPackage = null;
            for (int i = 0; i < intentOptionTokens.length; i++) {
                if (intentOptionTokens[i].contains("scheme")) {
                    String[] tokens = intentOptionTokens[i].split("=");
                    intentScheme = tokens[1] + ":";
                } else if (intentOptionTokens[i].contains("package")) {
                    String[] tokens = intentOptionTokens[i].split("=");
                    intentPackage = tokens[1];
                }
            }

            String intentFullUrl = url.substring("intent:".length(), intentFullUrlEndIndex);

            if (intentScheme != null) {
                intentFullUrl = intentScheme + intentFullUrl;
            }

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentFullUrl)));
            } catch (ActivityNotFoundException e) {
                // The store page for the package opens only when the target cannot be opened and a
                // package was given; otherwise the URL is still consumed.
                if (intentPackage != null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentPackage)));
                    } catch (ActivityNotFoundException e1) { e1.printStackTrace(); }
                }
            }

            return true;
        }
        else {
            // Any other scheme is first handed to the system as a plain view intent.
            try {
                Log.d(TAG, "intent url startActivity :: " + url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "intent url ActivityNotFoundException :: " + url);
                try {
                    // If no app handles the URL, it is read as an intent URI so its package can be
                    // sent to the store. A parse failure, an empty package or a missing store app
                    // all end at the final return false.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String packageName = intent.getPackage();
                    Log.d(TAG, "market packageName :: " + packageName);
                    if (!TextUtils.isEmpty(packageName)) {
                        // 바로 마켓으로 이동
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        return true;
                    }
                } catch (URISyntaxException | ActivityNotFoundException e1) {
                    Log.d(TAG, "intent url " + e1.getClass().getSimpleName() + " :: " + url);
                }
            }
        }

        // 브라우저 호출하지 않고 처리하는 예외처리 URL이 아닐경우
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(final PermissionRequest request) {
        // Grants every resource in the request, without asking the user.
        request.grant(request.getResources());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Adds nothing to the default handling; a failed load gets no special treatment here.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    private void SetProgressBar(int state) {
        if (webViewSettings != null && webViewSettings.isShowProgressBar()) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                // Does nothing unless the settings ask for a progress bar, so callers need no
                // checks of their own.
                progressBar.setVisibility(state);
            }
        }
    }

    private void OffInitialLoading(WebView view) {
        if (webViewSettings != null && webViewSettings.isShowInitialLoading()) {
            if (progressIndicatorLayout != null) {
                progressIndicatorLayout.setVisibility(View.GONE);
            }
        }
        // Runs even when no loading cover is configured, so the WebView always ends up fully
        // opaque after a finish.
        view.setAlpha(1.0f);
    }

    // >>> Control bar
    private void SetControl_BackAndForward(WebView view) {
        if (webViewSettings != null && webViewSettings.GetUseControlBar()) {
            if (webViewSettings.GetControlBarSettings().GetShowBack() && control_back != null) {
                // Both buttons follow the WebView's own history after each start and finish, and
                // disable when there is no page to go to.
                control_back.setEnabled((view != null) && view.canGoBack());
            }

            if (webViewSettings.GetControlBarSettings().GetShowForward() && control_forward != null) {
                control_forward.setEnabled((view != null) && view.canGoForward());
            }
        }
    }

    private void SetControl_FloatingBack(WebView view) {
        // The floating back button is used only when the control bar is off, so the two back
        // controls never both apply.
        if (webViewSettings != null && !webViewSettings.GetUseControlBar() && webViewSettings.GetUseFloatingBack()) {
            if (floatBackButton != null) {
                // INVISIBLE keeps the button's space in the layout while there is no history to go
                // back to.
                floatBackButton.setVisibility((view != null && view.canGoBack()) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void SetControl_Refresh() {
        if (webViewSettings == null) {
            return;
        }

        if (webViewSettings.GetUseControlBar() && webViewSettings.GetControlBarSettings().GetShowRefresh()) {
            // Both buttons must exist, since one replaces the other in view.
            if (control_refresh != null && control_stop != null) {
                control_refresh.setVisibility(View.VISIBLE);
                control_stop.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void SetControl_Stop() {
        if (webViewSettings == null) {
            return;
        }

        if (webViewSettings.GetUseControlBar() && webViewSettings.GetControlBarSettings().GetShowRefresh()) {
            if (control_refresh != null && control_stop != null) {
                control_stop.setVisibility(View.VISIBLE);
                control_refresh.setVisibility(View.INVISIBLE);
            }
        }
    }
    // <<< Control bar

    private boolean IsOpenAbleURLInExternalBrowser(String url) {
        ArrayList<String> browseList = EpochWebView.getInstance().getBrowseList();
        // The list comes from the shared EpochWebView on every call, so changes to it apply to the
        // next navigation.
        return (!browseList.isEmpty() && browseList.contains(url));
    }

    private static String hostOf(String url) {
        // Used by the message-scheme check, where a null URL gives a null host that can still
        // match another null.
        return (url == null) ? null : Uri.parse(url).getHost();
    }

    /**
     * Builds a map from each query parameter name to its value as UrlQuerySanitizer parses it from
     * the full URI string. If a name occurs twice in the list, the later pair overwrites the
     * earlier one in the map.
     */
    Map<String, String> getQueryKeyValueMap(Uri uri) {
        String query = uri.toString();
        HashMap<String, String> queryKeyValueMap = new HashMap<>();

        UrlQuerySanitizer uriQuerySanitizer = new UrlQuerySanitizer(query);
        List<UrlQuerySanitizer.ParameterValuePair> parameterList = uriQuerySanitizer.getParameterList();

        for (UrlQuerySanitizer.ParameterValuePair pair : parameterList) {
            queryKeyValueMap.put(pair.mParameter, pair.mValue);
        }
        return queryKeyValueMap;
    }
}
