/*
 * Shows a full-screen dialog whose JavaScript-enabled WebView opens the given URL and watches each
 * navigation for one carrying SubID. When such a URL appears, its SubID query value is sent
 * through the EpochWasabii singleton as a FastBindTP SOAP request with the APPLE bind type, and
 * the dialog closes. Pressing back instead sends a cancel result and closes.
 */
package com.platform.epoch

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class WasabiiWebViewDialog(private val activity: Activity, private val url: String) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    companion object {
        const val TAG = "WasabiiWebView"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window!!.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        wv.webViewClient = object : WebViewClient() {
            // The sign-in pages load in the WebView; only a URL containing SubID is kept from it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) : Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading :: $url")
                if (url.contains("SubID")) {
                    try {
                        val subID = Uri.parse(url).getQueryParameter("SubID")
                        if (subID != null) {
                            EpochWasabii.getInstance().sendSOAPRequest("FastBindTP", hashMapOf(
                                    "BindType" to EpochWasabii.BindType.APPLE.value.toString(),
                                    "TPID" to subID))
                        }

                        dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Returning true keeps the WebView from loading the SubID URL itself, even
                    // when parsing threw.
                    return true
                }

                // Every other URL loads in the WebView as usual.
                return false
            }
        }

        wv.loadUrl(url)
        wv.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        setContentView(wv)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val lp: WindowManager.LayoutParams = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = lp
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent) : Boolean {
        Log.d(TAG, "onKeyDown :: $keyCode, $event")
        // Checking repeatCount == 0 means holding back sends the cancel message only once. Other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            EpochWasabii.getInstance().sendEpochMessage(hashMapOf(
                    "resultCode" to "1011",
                    "resultMessage" to "AppleSignIn Cancelled"))
            dismiss()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
