/*
 * Drives the EpochWebView dialog's WebViewClient, WebChromeClient and script interface directly,
 * as the WebView would, and checks what reaches the game, Unity or other apps. Helpers imported
 * from WebViewTest open the dialog with a JSON options string and read back the answers sent. The
 * tests cover the game's custom link schemes, links handed to other apps, the script interface and
 * page-load logging, page and SSL dialogs, full-screen video, popups, the file chooser, progress
 * and the back key.
 */
package com.platform.epoch;

import static com.platform.epoch.WebViewTest.URL;
import static com.platform.epoch.WebViewTest.activity;
import static com.platform.epoch.WebViewTest.assertHas;
import static com.platform.epoch.WebViewTest.last;
import static com.platform.epoch.WebViewTest.open;
import static com.platform.epoch.WebViewTest.showing;
import static com.platform.epoch.WebViewTest.states;
import static com.platform.epoch.WebViewTest.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The page's side of the dialog, driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewLinksTest
{
    /**
     * Collects outcomes from JsResult and SslErrorHandler callbacks in arrival order, so one list
     * shows which button led to which outcome.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Setup and teardown go through WebViewTest, so both test classes share the same lifecycle
        // around each test.
        WebViewTest.start();
    }

    @After
    public void tearDown()
    {
        WebViewTest.finish();
    }

    private static WebViewClient client(WebView webView)
    {
        return shadowOf(webView).getWebViewClient();
    }

    private static void press(int button)
    {
        // Clicks a button of the newest alert, then idles the main looper so work posted by the
        // click has run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsResult jsResult()
    {
        // A confirmed result adds "confirm" to answers. Cancellation is checked through the shadow
        // instead, because it never reaches this listener.
        return new JsResult(result -> answers.add(result.getResult() ? "confirm" : "cancel"));
    }

    @Test
    public void gameLinksAnswerTheGameAndDismiss() throws Exception
    {
        // Login links answer with AccessToken, IDToken and RefreshToken, taken from the at, it and
        // rt parameters.
        String tokens = ",\"AccessToken\":\"A\",\"IDToken\":\"I\",\"RefreshToken\":\"R\"}";
        // Each row holds a link, the JSON the game must receive, and an optional third entry
        // meaning the dialog stays open. Both orderid and orderId are read, the login host can be
        // left out, and winjoy logins answer state 8 where epoch logins answer 10.
        String[][] links = {
                {"epoch://success", "{\"WebViewState\":\"3\"}"},
                {"epoch://fail", "{\"WebViewState\":\"2\"}"},
                {"epoch://close", "{\"WebViewState\":\"1\"}"},
                {"epoch://purchaseSuccess?orderid=O1", "{\"WebViewState\":\"4\",\"OptString\":\"O1\"}"},
                {"epoch://purchasesuccess?orderId=O2", "{\"WebViewState\":\"4\",\"OptString\":\"O2\"}"},
                {"epoch://login?at=A&it=I&rt=R", "{\"WebViewState\":\"10\"" + tokens},
                {"epoch://at=A&it=I&rt=R", "{\"WebViewState\":\"10\"" + tokens},
                {"winjoy://login?at=A&it=I&rt=R", "{\"WebViewState\":\"8\"" + tokens},
                {"uniwebview://reqcompleteuppsurvey", "{\"WebViewState\":\"3\"}"},
                {"uniwebview://reqhaltuppsurvey", "{\"WebViewState\":\"2\"}"},
                {"uniwebview://page?x=1", "{\"WebViewState\":\"3\",\"OptString\":\"uniwebview://page?x=1\"}", "stays open"}};
        for (String[] link : links)
        {
            // Opens a fresh dialog for every link, since most of these links close it.
            WebView webView = open("{}");
            assertTrue(link[0], client(webView).shouldOverrideUrlLoading(webView, link[0]));
            assertHas(link[1], last(2));
            // Only the generic uniwebview row keeps the dialog open; it passes its whole URL as
            // OptString.
            assertEquals(link[0], link.length > 2, showing());
            // Dismisses explicitly, so a dialog that stayed open does not carry into the next row.
            EpochWebView.getInstance().dismiss();
        }
    }

    @Test
    public void outsideLinksStartActivitiesOrReachUnity() throws Exception
    {
        // Putting this https URL on the browse list sends it to another app instead of loading it
        // in place.
        EpochWebView.SetBrowseList("[\"https://example.com/out\"]");
        String[][] links = {
                {"market://details?id=com.example", "market://details?id=com.example"},
                {"intent://scan/#Intent;scheme=zxing;package=com.example.scan;end", "zxing://scan/"},
                {"https://example.com/out", "https://example.com/out"},
                {"tel:123", "tel:123"}};
        WebView webView = open("{}");
        WebViewClient client = client(webView);
        for (String[] link : links)
        {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // An https URL that is not on the list returns false: the WebView loads it, nothing is
        // started and the dialog stays.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/in"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(showing());

        // For this login URL, the cookie stored for it becomes the OptString of a success answer,
        // and the dialog closes.
        CookieManager.getInstance().setCookie("https://signum.netmarble.net/catchLogin", "sid=42");
        client.shouldOverrideUrlLoading(webView, "https://signum.netmarble.net/catchLogin");
        assertHas("{\"WebViewState\":\"3\",\"OptString\":\"sid=42\"}", last(2));
        assertFalse(showing());

        webView = open("{}");
        // The go, message and param values become a Unity message, logged as "Lobby.OnScore 7".
        // closewebview=y then closes the dialog.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "livescore://?go=Lobby&message=OnScore&param=7&closewebview=y"));
        assertEquals("Lobby.OnScore 7", ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);
        assertFalse(showing());

        // a page on another host reaches no game object; with no store app a store link changes nothing
        webView = open("{}");
        webView.loadUrl("https://other.example.net/page");
        int unity = ShadowLog.getLogsForTag("Unity").size();
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "livescore://?go=Lobby&message=OnScore&param=7&closewebview=y"));
        assertEquals(unity, ShadowLog.getLogsForTag("Unity").size());
        assertTrue(showing());
        // With checkActivities on, Robolectric fails startActivity when no app handles the intent.
        // The market link is still consumed and the dialog stays open.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        assertTrue(showing());
    }

    @Test
    public void scriptBridgeAndFinishedPagesReachTheGame() throws Exception
    {
        WebView webView = open("{}");
        // The object registered under the name "android" is called by reflection, as page script
        // would call it. setAccessible lifts Java access checks on the method.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        Method setMessage = bridge.getClass().getDeclaredMethod("setMessage", String.class);
        setMessage.setAccessible(true);
        // setMessage forwards its text as a success answer with that text as OptString.
        setMessage.invoke(bridge, "hello");
        assertHas("{\"WebViewState\":\"3\",\"OptString\":\"hello\"}", last(2));
        webView.loadUrl("https://example.com/next");
        // pageLoad reloads the dialog's starting URL, not the page just visited. Idling the main
        // looper lets that load run before the check.
        bridge.getClass().getDeclaredMethod("pageLoad").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // pageReload loads a javascript: URL that forces a reload.
        bridge.getClass().getDeclaredMethod("pageReload").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.location.reload(true)", shadowOf(webView).getLastLoadedUrl());

        client(webView).onPageFinished(webView, URL);
        List<String> logs = GameHost.sent("SendEpochLogFromNative");
        assertEquals(1, logs.size());
        // Each finished page sends one SendEpochLogFromNative message carrying the page URL and
        // location Web.
        assertHas("{\"logId\":\"epoch_webview\",\"detailId\":\"load\",\"url\":\"" + URL + "\",\"location\":\"Web\"}", new JSONObject(logs.get(0)));
    }

    @Test
    public void pageAndSslDialogsAnswerWithTheirButtons() throws Exception
    {
        WebView webView = open("{}");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true means the dialog answers the alert itself, with a native alert showing
        // the page's message.
        assertTrue(chrome.onJsAlert(webView, URL, "Saved", jsResult()));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, URL, "Leave?", jsResult());
        press(DialogInterface.BUTTON_POSITIVE);
        JsResult cancelled = jsResult();   // Robolectric's JsResult.cancel only records the call
        chrome.onJsConfirm(webView, URL, "Leave?", cancelled);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the page's confirm.
        assertTrue(shadowOf(cancelled).wasCancelled());

        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override
            public void proceed()
            {
                answers.add("proceed");
            }

            @Override
            public void cancel()
            {
                answers.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), URL);
        client(webView).onReceivedSslError(webView, handler, error);
        // An SSL error shows an alert with the localized description.
        assertEquals(activity.getString(R.string.epoch_webview_ssl_error_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        client(webView).onReceivedSslError(webView, handler, error);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The two confirms come from the alert's and the confirm dialog's positive buttons. Both
        // SSL presses, positive and negative alike, call cancel.
        assertEquals(asList("confirm", "confirm", "cancel", "cancel"), answers);   // a bad certificate never proceeds
    }

    @Test
    public void pageWindowsVideoChooserAndProgress() throws Exception
    {
        // IsShowProgressBar in the options turns on the bar that onProgressChanged updates, to 40
        // here.
        WebView webView = open("{\"IsShowProgressBar\":true}");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) view("epoch_webview_progressbar")).getProgress());

        View video = new View(activity);
        // The video view goes into a visible container. Hiding it removes the view and runs the
        // callback exactly once.
        chrome.onShowCustomView(video, () -> answers.add("video hidden"));
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(asList("video hidden"), answers);

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The new WebView is handed back through the transport. Its client sends links out as
        // activities rather than loading them.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, "https://example.com/popup"));
        assertEquals("https://example.com/popup", shadowOf(activity).getNextStartedActivity().getDataString());

        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webView, chosen::add, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser starts with request code 1002. A picked URI comes back as a one-element
        // array.
        assertEquals(1002, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, chosen.size());
        assertEquals(asList(Uri.parse("content://media/1")), asList(chosen.get(0)));
        chrome.onShowFileChooser(webView, chosen::add, null);
        // A result with no data still answers the callback, with null, so the page is not left
        // waiting on the chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));

        chrome.onCloseWindow(webView);
        assertFalse(showing());
        // Closing the window dismisses the dialog, and the last two states sent to the game are
        // "0" then "1".
        assertEquals(asList("0", "1"), states(2));
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeExit()
    {
        WebView webView = open("{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(webView).setCanGoBack(true);
        // While the page has history, back goes back one page and leaves the dialog open.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press with no history shows no alert. The exit question appears only on
        // the second press.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.epoch_webview_exit_desc), shadowOf(exit).getMessage());
        // The negative button dismisses only the exit question, leaving the web dialog showing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertTrue(dialog.isShowing());
    }
}
