/*
 * Shows the sign-in WebView dialog over a launched game activity and drives its WebViewClient
 * directly. A URL carrying a SubID query parameter ends the flow with one FastBindTP request,
 * logged under EpochWasabii, and closes the dialog. The back key instead sends a cancel Callback.
 */
package com.platform.epoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Apple sign-in dialog that Unity constructs and shows. */
@RunWith(RobolectricTestRunner.class)
public class WasabiiWebViewDialogTest
{
    private static WasabiiWebViewDialog show(String url)
    {
        // The dialog loads the URL given here, which the first test confirms through the WebView's
        // last loaded URL.
        WasabiiWebViewDialog dialog = new WasabiiWebViewDialog(GameHost.launch(), url);
        dialog.show();
        return dialog;
    }

    @Test
    public void subIdUrlSendsFastBindAndCloses() throws Exception
    {
        WasabiiWebViewDialog dialog = show("https://signin.example.com/apple");
        // The WebView is the first child of the dialog's content frame.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://signin.example.com/apple", shadowOf(webView).getLastLoadedUrl());

        // A URL without SubID returns false, so the WebView loads it itself and the dialog stays
        // open.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://signin.example.com/step2"));   // loads
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://signin.example.com/done?SubID=apple-sub-42"));
        assertFalse(dialog.isShowing());
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("EpochWasabii");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).msg.startsWith("sendSOAPRequest FastBindTP "));
        // The request's parameters are the JSON that follows the fixed prefix in the log message.
        JSONObject params = new JSONObject(requests.get(0).msg.substring("sendSOAPRequest FastBindTP ".length()));
        assertEquals("1", params.getString("BindType"));
        // TPID carries the SubID value unchanged, and BindType is the string "1".
        assertEquals("apple-sub-42", params.getString("TPID"));
    }

    @Test
    public void backKeySendsCancelAndCloses() throws Exception
    {
        WasabiiWebViewDialog dialog = show("https://signin.example.com/apple");
        // Returns true, so the back key is consumed by the dialog.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
        List<String> sent = GameHost.sent("Callback");
        assertEquals(1, sent.size());
        JSONObject message = new JSONObject(sent.get(0));
        // Exactly one Callback is sent; its resultCode is the string "1011" and it carries a
        // cancel message.
        assertEquals("1011", message.getString("resultCode"));
        assertEquals("AppleSignIn Cancelled", message.getString("resultMessage"));
    }
}
