/*
 * Keeps one process-wide controller that opens web pages in a dialog over the current activity,
 * called directly or through static bridge methods that turn a numeric mode, a raw settings string
 * and a callback id into typed arguments. A request must pass three checks before a main-thread
 * post builds the WebView and dialog: a non-empty URL with a current activity, no mark for that
 * URL from today, and no dialog already showing. A request that fails a check ends in onFail or
 * onClose on the listener, if one is given. The single dialog field is what isShowing, close,
 * dismiss and the resume/pause forwarding act on.
 */
package com.platform.epoch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class EpochWebView implements EpochActivityEventListener {
    /**
     * Name of the preferences file whose keys are URLs and whose values are the yyyyMMdd day each
     * URL was marked.
     */
    private static final String PREF_NOT_SHOW_TODAY = "EpochWebView_DateData";
    private static final String TAG = "EpochWebView";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialisation guarantees it is built once.
     */
    private static class CommonWebViewHolder {
        static final EpochWebView instance = new EpochWebView();
    }

    public static EpochWebView getInstance() {
        return CommonWebViewHolder.instance;
    }

    /**
     * The most recently built dialog; each successful request replaces it, and isShowing and the
     * lifecycle methods read it.
     */
    private EpochWebViewDialog dialog;
    /**
     * Opened lazily by whichever of SaveShowNotToday or LoadShowNotToday runs first, then reused
     * by both.
     */
    private static SharedPreferences savedData;

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Each constant has a fixed integer code that FromInteger matches. Its URL is mutable, and
     * because enum constants are process-wide, a URL set through SetURL stays for every later
     * mode-based request.
     */
    public enum WebViewMode {
        Notice("공지", 0),
        Coupon("쿠폰", 1),
        Certification("본인인증", 2),
        TermsInfo("이용약관", 3),
        Promotion("프로모션", 4),
        SetLimitLose("손실한도 설정", 5),
        LimitLose("손실한도", 6),
        UPPTest("UPP 테스트", 7),
        Customerservice("고객센터", 8),
        UPPInfo("UPP 안내", 9),
        CustomerInquiry("고객문의", 10),
        GameGuide("게임가이드", 11),
        CertificationForUnresist("본인인증", 12),
        CertificationForReleaseDormancy("본인인증", 13),
        CertificationForCertOnly("본인인증", 14),
        VIPCustomerservice("VIP고객센터", 15),
        VIPCustomerInquiry("VIP고객문의", 16),
        AccessAuthority("앱 접근권한", 17),
        None("없음", 18);

        private String title;
        private String url;

        public int getMode() {
            return mode;
        }

        public String getURL() {
            return url;
        }
        public void setURL(String url) {
            this.url = url;
        }

        private int mode;

        WebViewMode(final String _title, int mode) {
            this.title = _title;
            this.mode = mode;
        }

        /**
         * Returns the constant whose code equals i, or None when none matches, e.g. 4 gives
         * Promotion and 42 gives None. The stream path runs on API 24+, and the loop gives the
         * same result on older versions.
         */
        public static WebViewMode FromInteger(int i) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return Arrays
                        .stream(WebViewMode.values())
                        .filter(m -> { return i == m.mode; })
                        .findAny()
                        .orElse(None);
            }

            for ( WebViewMode value : WebViewMode.values()) {
                if ( value.mode == i ) {
                    return value;
                }
            }
            return None;
        }
    }

    /**
     * toString returns the numeric code rather than the name, so Unknown converts to "9999".
     */
    public enum WebViewState {
        Open(0),
        Close(1),
        Fail(2),
        Success(3),
        WebPurchaseSuccess(4),
        WebPurchaseFail(5),
        NotSupported(6),
        NotCertificated(7),
        WinJoyLogin(8),
        SuccessAll(9),
        EpochAuthWebSocialLogin(10),
        Unknown(9999);

        private int state;

        public int getState() {
            return state;
        }

        WebViewState(int state) {
            this.state = state;
        }

        public String toString() {
            return Integer.toString(state);
       }
    }

    /**
     * Set by setLanguage and read only by loadWebViewLocale; null until a language is set.
     */
    private String isoLocale = null;
    // The process default before any language was applied; "en" or an unset code restores it.
    private final Locale defaultLocale = Locale.getDefault();

    /**
     * Replaced by setBrowseList. getBrowseList hands out this same list object.
     */
    private ArrayList<String> browseWebList = new ArrayList<>();

    /**
     * Shorthand overloads: no HTML and mode None.
     */
    public void ShowWebView(String url,
                            final EpochWebViewSettings settings,
                            final EpochWebViewListener cb) {
        this.ShowWebView(url, null, settings, cb);
    }

    public void ShowWebView(String url,
                            String html,
                            final EpochWebViewSettings settings,
                            final EpochWebViewListener cb) {
        this.ShowWebView(url, html, settings, cb, WebViewMode.None);
    }

    public void ShowWebView(String url,
                            String html,
                            final EpochWebViewSettings settings,
                            final EpochWebViewListener cb,
                            final WebViewMode mode) {
        final Activity activity = EpochCorePlayer.GetCurrentActivity();
        // A missing URL or activity is a failure (onFail). The two checks below are refusals and
        // report onClose instead.
        if (TextUtils.isEmpty(url) || activity == null) {
            if (cb != null) {
                cb.onFail();
            }
            return;
        }

        Context context = activity.getApplicationContext();
        // Skips a URL that SaveShowNotToday marked earlier on the same calendar day.
        if( isShowNotToday(context, url) ){
            if( cb != null ) {
                cb.onClose();
            }
            return;
        }

        // Quick check on the calling thread; it is repeated inside the post because state can
        // change before the post runs.
        if (isShowing()) {
            if (cb != null) {
                cb.onClose();
            }
            return;
        }

        // The WebView and dialog are built on the main looper, so this method may be called from
        // any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A request posted before this one may have opened a dialog since the check above.
                if (isShowing()) {
                    if (cb != null) {
                        cb.onClose();
                    }
                    return;
                }
                try {
                    // The mode is set only for the dialog that is built, before it is created, so
                    // the client already has it when the first page loads.
                    EpochWebViewClient.SetWebMode(mode);
                    WebView wv = new WebView(activity);
                    dialog = new EpochWebViewDialog(activity, wv, url, html, settings, cb);
                    dialog.show();
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onFail();
                    }
                }
            }
        });
    }

    /**
     * Launches EpochWebViewActivity with the URL under the "url" extra. The not-today and
     * already-showing checks are not applied here.
     */
    public void showYGRWebView(final String url,
                            final EpochWebViewSettings settings,
                            final EpochWebViewListener cb) {
        final Activity activity = EpochCorePlayer.GetCurrentActivity();
        if (TextUtils.isEmpty(url) || activity == null) {
            if (cb != null) {
                cb.onFail();
            }
            return;
        }

        Intent intent = new Intent(activity,  EpochWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    private boolean isShowNotToday( Context context, String url ) {
        // Today's day as yyyyMMdd; a stored value equal to it means the URL was marked today.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String last = LoadShowNotToday(context, url);
        if( last.equals(date) ) {
            return true;
        }
        return false;
    }

    /**
     * Stores today's day under the URL key, overwriting any earlier mark. commit writes
     * synchronously, so a check made right after already sees the mark.
     */
    public void SaveShowNotToday(String url ) {
        Activity activity = EpochCorePlayer.GetCurrentActivity();
        final Context context = activity.getApplicationContext();
        if( context == null ) {
            return;
        }

        if( savedData == null ) {
            savedData = context.getSharedPreferences(PREF_NOT_SHOW_TODAY, Context.MODE_PRIVATE);
        }

        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        SharedPreferences.Editor editor = savedData.edit();
        editor.putString(url, date);
        editor.commit();
    }

    /**
     * Returns "" when the URL has no mark, and null for an empty URL. ShowWebView rejects empty
     * URLs before reaching this.
     */
    private static String LoadShowNotToday(Context context, String url) {
        if( TextUtils.isEmpty(url) ) {
            return null;
        }

        if( savedData == null ) {
            savedData = context.getSharedPreferences(PREF_NOT_SHOW_TODAY, Context.MODE_PRIVATE);
        }
        return savedData.getString(url, "");
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }

    public void setLanguage(String _isoLocale) {
        this.isoLocale = _isoLocale;
    }

    /**
     * A null or empty argument leaves the list unchanged. Otherwise the list is cleared first, so
     * a string that fails to parse, e.g. "[a", leaves it empty. Elements are stored as strings.
     */
    public void setBrowseList(String list) {
        if(!TextUtils.isEmpty(list)) {
            browseWebList.clear();

            try {
                JSONArray array = new JSONArray(list);
                int length = array.length();
                for(int i = 0; i < length; ++i) {
                    browseWebList.add(array.getString(i));
                }
                Log.d(TAG, "browseList :: " + list);
            } catch (Exception e) {
            }
        }
    }

    public ArrayList<String> getBrowseList() { return browseWebList; }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onResume() {
        // Lifecycle events are forwarded only while the dialog is showing.
        if (isShowing()) {
            dialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (isShowing()) {
            dialog.onPause();
        }
    }

    public void close() {
        if (isShowing()) {
            dialog.close();
        }
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Changes the JVM default locale and updates the current activity's resources. For example,
     * "zh_TW" maps to TRADITIONAL_CHINESE and "ko" becomes new Locale("ko").
     */
    public void loadWebViewLocale() {
        Log.d(TAG, "LangCode :: " + isoLocale);
        Context context = EpochCorePlayer.GetCurrentActivity();
        Configuration config = new Configuration();
        // "en" or an unset code restores the process default locale. Chinese codes are
        // accepted in both the resource-qualifier form (zh-rCN) and the underscore form (zh_CN).
        if(!TextUtils.isEmpty(isoLocale) && !isoLocale.equals("en")) {
            Locale locale;

            if(isoLocale.equals("zh-rCN") || isoLocale.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if(isoLocale.equals("zh-rTW") || isoLocale.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(isoLocale);
            }

            Locale.setDefault(locale);
            // setLocale is used from API 24; earlier versions assign the public field instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } else {
            Locale.setDefault(defaultLocale);
            config.locale = defaultLocale;
            context.getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Only the file-chooser request code is handled. If no page is waiting for a file, the result
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "EpochWebView onActivityResult Called :: " + requestCode + ", resultCode :: " + resultCode);
        // file chooser request started by EpochWebViewChrome
        if(requestCode == EpochCorePlayerActivity.REQUEST_CODE_FILE_CHOOSER) {
            if(EpochWebViewChrome.uploadMessage == null) {
                return;
            }

            Uri[] result = null;
            // A cancelled pick or empty data passes null, which tells the page that no file was
            // chosen.
            if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                result = new Uri[] {Uri.parse(data.getDataString())};
            }
            EpochWebViewChrome.uploadMessage.onReceiveValue(result);
            // Cleared so that the next file input starts fresh and onShowFileChooser finds nothing
            // pending.
            EpochWebViewChrome.uploadMessage = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Scripting bridge ......

    public static void SetURL(int mode, String url) {
        // An unknown code resolves to None, so its URL is stored on None.
        WebViewMode.FromInteger(mode).setURL(url);
    }

    public static void SetBrowseList(String list) {
        EpochWebView.getInstance().setBrowseList(list);
    }

    public static void SetLanguage(String _isoLocale) {
        EpochWebView.getInstance().setLanguage(_isoLocale);
    }

    /**
     * A cbId of 0 means no listener. The request uses mode None.
     */
    public static void ShowWebView(final String url,
                                   final String rawEpochWebViewSettings,
                                   final int cbId) {
        WebViewMode defaultMode = WebViewMode.None;
        final EpochWebViewSettings settings = EpochWebViewSettings.GetSettings(rawEpochWebViewSettings, defaultMode);
        final EpochWebViewListener cb = (cbId == 0) ? null : new EpochWebViewListener(cbId, defaultMode);
        EpochWebView.getInstance().ShowWebView(url, settings, cb);
    }

    public static void ShowWebView(final int mode,
                                   final String rawEpochWebViewSettings,
                                   final int cbId,
                                   final String url) {
        // The settings and listener are built with the resolved mode.
        final WebViewMode webmode = WebViewMode.FromInteger(mode);

        final EpochWebViewSettings settings = EpochWebViewSettings.GetSettings(rawEpochWebViewSettings, webmode);
        String _url = "";
        // Only Promotion uses the URL passed in. Other modes use the URL set earlier through
        // SetURL; if none was set, ShowWebView sees an empty URL and calls onFail.
        if(webmode == WebViewMode.Promotion) {
            _url = url;
        } else {
            _url = webmode.getURL();
        }

        final EpochWebViewListener cb = (cbId == 0) ? null : new EpochWebViewListener(cbId, webmode);
        EpochWebView.getInstance().ShowWebView(_url, null, settings, cb, webmode);
    }

    /**
     * Same as the URL bridge but passes inline HTML along with the URL.
     */
    public static void ShowWebViewWithHTML(final String url,
                                           final String html,
                                           final String rawEpochWebViewSettings,
                                           final int cbId) {
        WebViewMode defaultMode = WebViewMode.None;
        final EpochWebViewSettings settings = EpochWebViewSettings.GetSettings(rawEpochWebViewSettings, defaultMode);
        final EpochWebViewListener cb = (cbId == 0) ? null : new EpochWebViewListener(cbId, defaultMode);
        EpochWebView.getInstance().ShowWebView(url, html, settings, cb);
    }

    /**
     * Builds settings and a listener like the other bridges, then opens the separate activity.
     */
    public static void ShowYGRWebView(final String url,
                                   final String rawEpochWebViewSettings,
                                   final int cbId) {
        WebViewMode defaultMode = WebViewMode.None;
        final EpochWebViewSettings settings = EpochWebViewSettings.GetSettings(rawEpochWebViewSettings, defaultMode);
        final EpochWebViewListener cb = (cbId == 0) ? null : new EpochWebViewListener(cbId, defaultMode);
        EpochWebView.getInstance().showYGRWebView(url, settings, cb);
    }

    /**
     * Posts close to the current activity's UI thread, so callers on other threads can close the
     * dialog.
     */
    public static void CloseWebView() {
        EpochCorePlayer.GetCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                EpochWebView.getInstance().close();
            }
        });
    }
}
