/*
 * Robolectric tests for the EpochWebView dialog, driven through the same static calls Unity makes.
 * setUp launches a host activity through GameHost, and each test opens the dialog. It then idles
 * the main looper so the posted dialog and its WebView exist, finds views by resource name in the
 * latest dialog, and reads the JSON answers that GameHost recorded per callback number. The
 * answers carry a WebViewState, which these tests show as "0" on open, "1" on close or refusal,
 * "2" on failure and "3" on a success link. finish() puts back the statics the tests change, so no
 * test sees another's mode, language or locale.
 */
package com.platform.epoch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Unity opens the web view dialog; WebViewLinksTest drives the page's side. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
    /**
     * Besides being the default page, this is also the key under which the not-today preference is
     * stored (see notTodayClosesAndRefusesTheUrlUntilTheNextDay).
     */
    static final String URL = "https://example.com/notice";
    /**
     * Captured when the class loads, before any test calls SetLanguage, so finish() can restore it
     * and the "en" language case can expect it.
     */
    private static final Locale LOCALE = Locale.getDefault();
    static Activity activity;

    @Before
    public void setUp()
    {
        start();
    }

    @After
    public void tearDown()
    {
        finish();
    }

    static void start()
    {
        activity = GameHost.launch();
        // Clears EpochWebView's static savedData by reflection, because a static outlives the
        // activity and would otherwise carry from one test into the next.
        ReflectionHelpers.setStaticField(EpochWebView.class, "savedData", null);
    }

    static void finish()
    {
        // Dismisses the dialog left open by a test, then resets the mode, language, browse list,
        // upload callback and default locale that tests change.
        EpochWebView.getInstance().dismiss();
        EpochWebViewClient.SetWebMode(EpochWebView.WebViewMode.None);
        EpochWebView.SetLanguage(null);
        EpochWebView.SetBrowseList("[]");
        EpochWebViewChrome.uploadMessage = null;
        Locale.setDefault(LOCALE);
    }

    /** Unity's ShowWebView on URL with callback 2; returns the dialog's WebView. */
    static WebView open(String settings)
    {
        // Every answer of a dialog opened here goes to callback 2, which is why states(2) collects
        // the open/close sequence in several tests.
        EpochWebView.ShowWebView(URL, settings, 2);
        return webView();
    }

    static WebView webView()
    {
        // Runs the tasks posted to the main looper, so the dialog and its WebView are built before
        // they are looked up; without this, the lookup below would find nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is added as the first child of the epoch_webview_body container rather than
        // declared in the layout, so it is reached by position.
        return (WebView) ((ViewGroup) view("epoch_webview_body")).getChildAt(0);
    }

    static View view(String name)
    {
        // Resolves the id from its resource name at run time and searches only the most recent
        // dialog, so after a dismiss and reopen it finds the new dialog's views.
        return ShadowDialog.getLatestDialog().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    static boolean showing()
    {
        return EpochWebView.getInstance().isShowing();
    }

    static JSONObject last(int callbackNum) throws JSONException
    {
        List<JSONObject> data = GameHost.callbacks(callbackNum);
        // Takes the newest answer; a callback number that was never answered gives an empty list
        // and an IndexOutOfBoundsException.
        return data.get(data.size() - 1);
    }

    static List<String> states(int callbackNum) throws JSONException
    {
        List<String> states = new ArrayList<>();
        for (JSONObject data : GameHost.callbacks(callbackNum))
        {
            // getString throws a JSONException if any answer lacks a WebViewState, which fails the
            // test.
            states.add(data.getString("WebViewState"));
        }
        return states;
    }

    /** Every key of the expected JSON has the same value in the actual one. */
    static void assertHas(String expected, JSONObject actual) throws JSONException
    {
        JSONObject want = new JSONObject(expected);
        for (Iterator<String> keys = want.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // opt gives null for a key that is missing, so a missing key fails like a wrong value,
            // while extra keys in the actual JSON are ignored.
            assertEquals(actual + " " + key, want.get(key), actual.opt(key));
        }
    }

    @Test
    public void showWebViewOpensAndAnswersOpenCloseFail() throws Exception
    {
        WebView webView = open("{\"SetClose\":true}");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Compared as text, so the key order of the answer matters as well as its values.
        assertEquals("{\"WebViewState\":\"0\",\"WebLocation\":\"Web\"}", last(2).toString());
        // This call is refused rather than opened; it answers "1" on its own callback 3 and leaves
        // the first dialog on screen.
        EpochWebView.ShowWebView(URL, "{}", 3);   // one is on screen already
        view("epoch_webview_close").performClick();
        assertFalse(showing());
        open("{}");
        EpochWebView.CloseWebView();
        assertFalse(showing());
        // An empty URL opens nothing and answers "2" (failure) on callback 4.
        EpochWebView.ShowWebView("", "{}", 4);
        // Trace for callback 2: the first open gives "0", the close button "1", the second open
        // "0" and CloseWebView "1".
        assertEquals(asList("0", "1", "0", "1"), states(2));
        assertEquals(asList("1"), states(3));
        assertEquals(asList("2"), states(4));
    }

    @Test
    public void settingsShowAndHideTheLayoutsParts() throws Exception
    {
        String[] parts = {"epoch_webview_title", "epoch_webview_controller", "epoch_webview_close",
                "epoch_webview_progressbar", "epoch_webview_notshowtoday", "epoch_webview_progress_indicator_layout"};
        WebView webView = open("{\"SetShowTitleBar\":true,\"Title\":\"Notice\",\"SetShowControlPanel\":true,\"SetClose\":true,"
                + "\"IsShowProgressBar\":true,\"SetNotShowToday\":true,\"IsShowInitialLoading\":true}");
        for (String part : parts)
        {
            assertEquals(part, View.VISIBLE, view(part).getVisibility());
        }
        assertEquals("Notice", ((TextView) view("epoch_webview_title_text")).getText().toString());
        // With IsShowInitialLoading, the WebView stays fully transparent until the page finishes;
        // onPageFinished then hides both progress views and sets alpha to 1.
        assertEquals(0f, webView.getAlpha(), 0f);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, view("epoch_webview_progressbar").getVisibility());
        assertEquals(View.GONE, view("epoch_webview_progress_indicator_layout").getVisibility());
        assertEquals(1.0f, webView.getAlpha(), 0f);
        EpochWebView.getInstance().dismiss();

        // With none of the flags, every part is GONE, and the floating back button appears only
        // once onPageStarted finds that the WebView can go back.
        webView = open("{\"SetFloatingBack\":true}");
        for (String part : parts)
        {
            assertEquals(part, View.GONE, view(part).getVisibility());
        }
        assertEquals(View.GONE, view("epoch_webview_btn_back").getVisibility());
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, view("epoch_webview_btn_back").getVisibility());
        view("epoch_webview_btn_back").performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void dimLayoutSizesTheBoxAndColoursItsFrame()
    {
        // The small-screen sizes become the box's layout params as given. The six-digit stroke
        // colour gets full alpha, so "FF0000" compares equal to Color.RED on both the title bar
        // and the round-rect frame.
        open("{\"SetShowDim\":true,\"SmallScreenWidth\":300,\"SmallScreenHeight\":200,\"BorderStrokeColor\":\"FF0000\"}");
        ViewGroup.LayoutParams box = view("layout_webView").getLayoutParams();
        assertEquals(300, box.width);
        assertEquals(200, box.height);
        assertEquals(Color.RED, ((ColorDrawable) view("epoch_webview_title_view").getBackground()).getColor());
        assertEquals(Color.RED, shadowOf((GradientDrawable) view("epoch_webview_round_rect").getBackground()).getStrokeColor());
    }

    @Test
    public void showWebViewByModeUsesTheModesUrlAndName() throws Exception
    {
        EpochWebView.SetURL(EpochWebView.WebViewMode.Notice.getMode(), URL);
        // Mode 0 (Notice) loads the URL stored with SetURL rather than the one passed in.
        EpochWebView.ShowWebView(0, "{}", 5, "https://example.com/other");
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        EpochWebView.getInstance().dismiss();
        // Mode 4 (Promotion), with nothing stored, loads the URL passed in. Mode 11 (GameGuide)
        // below fails with "2" even though a URL is passed, so the fallback depends on the mode.
        EpochWebView.ShowWebView(4, "{}", 6, "https://example.com/promo");
        assertEquals("https://example.com/promo", shadowOf(webView()).getLastLoadedUrl());
        EpochWebView.getInstance().dismiss();
        EpochWebView.ShowWebView(11, "{}", 7, URL);   // GameGuide: no url set
        assertEquals("{\"WebViewState\":\"0\",\"WebLocation\":\"Notice\"}", last(5).toString());
        assertEquals("{\"WebViewState\":\"0\",\"WebLocation\":\"Promotion\"}", last(6).toString());
        assertEquals("{\"WebViewState\":\"2\",\"WebLocation\":\"GameGuide\"}", last(7).toString());

        // TermsInfo: no close button; success shows the agreement toast and answers the agreements
        EpochWebView.SetURL(3, "https://example.com/terms");
        // In TermsInfo mode, SetClose is ignored and the close button stays GONE.
        EpochWebView.ShowWebView(3, "{\"SetClose\":true}", 8, null);
        WebView webView = webView();
        assertEquals(View.GONE, view("epoch_webview_close").getVisibility());
        // The success link is consumed (true). Only marketingAgree=y is set, so the toast shows
        // today's date with marketing agreed and night push declined, the answer has only
        // marketingAgreement true besides requiredCheck, and the dialog closes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "epoch://success?marketingAgree=y"));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + ": marketing consent agreed, night push consent declined",
                ShadowToast.getTextOfLatestToast());
        assertHas("{\"WebViewState\":\"3\",\"WebLocation\":\"TermsInfo\",\"requiredCheck\":\"true\",\"marketingAgreement\":\"true\","
                + "\"smsAgreement\":\"false\",\"pushAgreement\":\"false\",\"nightPushAgreement\":\"false\"}", last(8));
        assertFalse(showing());
    }

    @Test
    public void refusedModeCallsLeaveTheNextPlainDialogPlain() throws Exception
    {
        // GameGuide with no stored URL fails, and the TermsInfo call below is refused because a
        // dialog is showing. Neither may leave its mode behind for the plain dialog that stays
        // open.
        EpochWebView.ShowWebView(EpochWebView.WebViewMode.GameGuide.getMode(), "{}", 5, "");   // no url set: Fail
        WebView webView = open("{}");
        EpochWebView.SetURL(3, "https://example.com/terms");
        EpochWebView.ShowWebView(3, "{}", 8, null);   // a dialog is on screen: Close
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        // The page log of the still-open plain dialog reports location "Web", not a mode refused
        // earlier.
        assertEquals("Web", new JSONObject(GameHost.sent("SendEpochLogFromNative").get(0)).getString("location"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "epoch://success?marketingAgree=y"));
        // In plain mode, the success link only answers state "3" on the dialog's own callback 2,
        // without the agreement fields or toast that TermsInfo adds.
        assertEquals("{\"WebViewState\":\"3\",\"WebLocation\":\"Web\"}", last(2).toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(asList("2"), states(5));
        assertEquals(asList("1"), states(8));
    }

    @Test
    public void showWebViewWithHtmlLoadsTheHtml() throws Exception
    {
        EpochWebView.ShowWebViewWithHTML(URL, "<p>Hello</p>", "{}", 9);
        // HTML is loaded with loadDataWithBaseURL, URL serving as the base, and it answers "0"
        // like a URL open.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals("<p>Hello</p>", page.data);
        assertEquals("text/html", page.mimeType);
        assertEquals(asList("0"), states(9));
    }

    @Test
    public void ygrWebViewStartsTheFullScreenPageOnTheUrl()
    {
        EpochWebView.ShowYGRWebView(URL, "{}", 10);
        // The YGR view is a separate activity rather than the dialog. Robolectric only records the
        // intent, so the test builds the activity from it and checks that its content view's first
        // child loads the URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpochWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(EpochWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notTodayClosesAndRefusesTheUrlUntilTheNextDay() throws Exception
    {
        String settings = "{\"SetNotShowToday\":true}";
        open(settings);
        // Ticking the checkbox closes the dialog ("1") and records the URL as not to be shown
        // today, so the next open of the same URL is refused with "1" and never shows.
        view("epoch_webview_checkBox").performClick();
        assertFalse(showing());
        open(settings);
        assertFalse(showing());
        EpochWebView.ShowWebView("https://example.com/event", settings, 3);
        webView();
        // Clicking the text beside the checkbox has the same effect, here for a second URL on
        // callback 3, whose states become "0", "1", "1".
        view("epoch_webview_notshow_text").performClick();
        EpochWebView.ShowWebView("https://example.com/event", settings, 3);
        assertEquals(asList("0", "1", "1"), states(3));

        // Overwriting the stored day for URL with a past value makes the URL showable again, so
        // the last open answers "0".
        activity.getSharedPreferences("EpochWebView_DateData", 0).edit().putString(URL, "20000101").commit();
        open(settings);
        assertTrue(showing());
        assertEquals(asList("0", "1", "1", "0"), states(2));
    }

    @Test
    public void setLanguageMapsTheCodeToTheDialogsLocale()
    {
        // Both the resource-style "zh-rCN" and the underscore form "zh_TW" are accepted. "en" is
        // expected to leave the locale the process started with.
        Object[][] cases = {{"zh-rCN", Locale.SIMPLIFIED_CHINESE}, {"zh_TW", Locale.TRADITIONAL_CHINESE}, {"ko", new Locale("ko")}, {"en", LOCALE}};
        for (Object[] c : cases)
        {
            EpochWebView.SetLanguage((String) c[0]);
            open("{}");
            assertEquals(c[1], Locale.getDefault());
            // Opening the dialog applies the language both to the default Locale and to the
            // activity's resource configuration.
            assertEquals(c[1], activity.getResources().getConfiguration().getLocales().get(0));
            EpochWebView.getInstance().dismiss();
        }
    }
}
