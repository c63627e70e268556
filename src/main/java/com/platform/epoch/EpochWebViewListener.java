/*
 * Reports WebView events back to the host. Each event becomes a callback message tagged with this
 * listener's number and is sent through EpochCorePlayer.sendMessage. Every message starts with
 * WebViewState and WebLocation entries, and the richer success, purchase and login methods add
 * their own entries after those two.
 */
package com.platform.epoch;

import java.util.HashMap;

public class EpochWebViewListener
{
    /**
     * Passed unchanged to every EpochCallBackMessage this listener creates.
     */
    private int callbackNum;
    private EpochWebView.WebViewMode mode;

    public EpochWebViewListener(int callbackNum, EpochWebView.WebViewMode mode)
    {
        this.callbackNum = callbackNum;
        this.mode = mode;
    }

    /**
     * WebLocation is the mode's name, except that mode None is reported as "Web". For example,
     * state Open with mode None gives WebViewState=Open and WebLocation=Web.
     */
    private EpochCallBackMessage createMessage(EpochWebView.WebViewState state)
    {
        EpochCallBackMessage message = new EpochCallBackMessage(callbackNum);
        message.AddMessageData("WebViewState", state.toString());
        message.AddMessageData("WebLocation", mode == EpochWebView.WebViewMode.None ? "Web" : mode.toString());
        return message;
    }

    // 웹뷰 열림
    public void onOpen()
    {
        EpochCorePlayer.sendMessage(this.createMessage(EpochWebView.WebViewState.Open));
    }

    // 웹뷰 닫힘
    public void onClose()
    {
        EpochCorePlayer.sendMessage(this.createMessage(EpochWebView.WebViewState.Close));
    }

    // 로드 페일
    public void onFail()
    {
        EpochCorePlayer.sendMessage(this.createMessage(EpochWebView.WebViewState.Fail));
    }

    // 로드 성공
    public void onSuccess()
    {
        EpochCorePlayer.sendMessage(this.createMessage(EpochWebView.WebViewState.Success));
    }

    // 컨투롤 멧지를 넣어야만 할경우
    public void onSuccess(String key, String value)
    {
        EpochCallBackMessage message = this.createMessage(EpochWebView.WebViewState.Success);
        // Added after the two standard entries.
        message.AddMessageData(key, value);
        EpochCorePlayer.sendMessage(message);
    }

    // 컨투롤 멧지를 넣어야만 할경우
    public void onSuccess(HashMap<String, String> data)
    {
        EpochCallBackMessage message = this.createMessage(EpochWebView.WebViewState.Success);

        // Entries are added in HashMap iteration order, which is not defined. Keys named
        // WebViewState or WebLocation are passed to AddMessageData like any other key.
        for(String key: data.keySet())
        {
            message.AddMessageData(key, data.get(key));
        }

        EpochCorePlayer.sendMessage(message);
    }

    // WebView 에서 성공적으로 구매 하였을경우
    public void onWebPurchaseSuccess(String productNo, String orderTransactionId)
    {
        EpochCallBackMessage message = this.createMessage(EpochWebView.WebViewState.WebPurchaseSuccess);
        // The product number is the key and the transaction id is the value, rather than fixed key
        // names.
        message.AddMessageData(productNo, orderTransactionId);
        EpochCorePlayer.sendMessage(message);
    }

    // WinJoy 에서 자동로그인 정보가 넘어왔을경우
    public void onWinJoyLoginSuccess(String idToken, String accessToken, String refreshToken)
    {
        // The three tokens go under the fixed keys IDToken, AccessToken and RefreshToken.
        // onEpochWebSocialLogin uses the same keys with a different state.
        EpochCallBackMessage message = this.createMessage(EpochWebView.WebViewState.WinJoyLogin);
        message.AddMessageData("IDToken", idToken);
        message.AddMessageData("AccessToken", accessToken);
        message.AddMessageData("RefreshToken", refreshToken);
        EpochCorePlayer.sendMessage(message);
    }

    // Epoch Web WebSocial 에서 자동로그인 정보가 넘어왔을경우
    public void onEpochWebSocialLogin(String idToken, String accessToken, String refreshToken)
    {
        EpochCallBackMessage message = this.createMessage(EpochWebView.WebViewState.EpochAuthWebSocialLogin);
        message.AddMessageData("IDToken", idToken);
        message.AddMessageData("AccessToken", accessToken);
        message.AddMessageData("RefreshToken", refreshToken);
        EpochCorePlayer.sendMessage(message);
    }
}
