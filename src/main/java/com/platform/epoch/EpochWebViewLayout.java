/*
 * Binds a given WebView and its settings to views already inflated in the dialog, finding each
 * view by its resource name at runtime. The constructor stores the activity, dialog, WebView,
 * full-screen container and settings, then calls Init. Init runs a fixed sequence of setup steps.
 * Each step shows or hides one part of the screen and attaches click handlers that act on the
 * shared WebView or close the dialog. The last step moves the WebView into the body frame and the
 * full-screen container into the wrapper. Getters expose the views that were found.
 */
package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EpochWebViewLayout
{
    private final static String TAG = "EpochWebViewLayout";

    private Activity activity;
    /**
     * Every view is looked up through this dialog's findViewById, so views are found only if the
     * dialog's content is in place before the constructor runs; a failed lookup is logged as not
     * found. Its close method is what the close button and both not-show-today controls call.
     */
    private EpochWebViewDialog dialog;

    private WebView webView;
    private FrameLayout webViewBody;
    private EpochWebViewSettings configuration;
    /**
     * Container that Init_WebView appends to the epoch_webview wrapper, after detaching it from
     * any earlier parent.
     */
    private FrameLayout fullScreenView;

    // Close button
    private Button closeButton;

    // Title bar
    private LinearLayout titlebarLayout;
    private TextView titleTextView;

    // Floating back button
    private Button floatingBackButton;

    // Not show today
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    // Control bar
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;

    // Loading Progress bar
    private ProgressBar progressBar;

    // Progress Indicator
    private View progressIndicator;
    /**
     * Layout around the indicator; initProgressIndicator sets visibility on this view, not on the
     * indicator itself.
     */
    private View progressIndicatorLayout;

    /**
     * Holds the WebView at child index 0 once Init_WebView has run; stays null if
     * epoch_webview_body was not found.
     */
    public FrameLayout GetWebFrame()
    {
        return webViewBody;
    }

    public ProgressBar GetProgressBar()
    {
        return progressBar;
    }

    public View getProgressIndicator() { return progressIndicator; }

    public View getProgressIndicatorLayout() { return progressIndicatorLayout; }

    public LinearLayout GetControlLayOut()
    {
        return controllerLayout;
    }

    public ImageButton GetControlBackButton()
    {
        return backPressedButton;
    }

    public ImageButton GetControlForwardButton()
    {
        return forwardButton;
    }

    public ImageButton GetControlRefreshButton()
    {
        return refreshButton;
    }

    public ImageButton GetControlStopButton()
    {
        return stopButton;
    }

    public Button GetFloatBackButton()
    {
        return floatingBackButton;
    }

    public FrameLayout GetFullScreen()
    {
        return fullScreenView;
    }

    /**
     * All five fields are assigned before Init because the setup steps read configuration, dialog,
     * webView and fullScreenView.
     */
    public EpochWebViewLayout(Activity activity, EpochWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, EpochWebViewSettings configuration)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;
        Init();
    }

    /**
     * Init_ControlBar must run before Init_ControlBar_Layout, which sets visibility on the buttons
     * the first step found. Calling Init again repeats every lookup and attaches new listeners.
     * Init_WebView also detaches the WebView and the full-screen view from their current parents
     * before adding them again.
     */
    public void Init()
    {
        Init_ScreenLayout();
        Init_CloseButton();
        Init_TitleBar();
        Init_FloatBackButton();
        Init_NotShowToday();
        Init_ControlBar();
        Init_ControlBar_Layout();
        Init_ProgressBar();
        initProgressIndicator();
        Init_WebView();
    }

    /**
     * Resizes and borders the window only when dimming is on and both small-screen dimensions are
     * nonzero. Otherwise layout_webView keeps the size from its layout file.
     */
    private void Init_ScreenLayout()
    {
        Log.i(TAG, "Init_ScreenLayout");
        if (configuration.GetShowDim())
        {
            if (configuration.GetSmallScreenWidth() != 0 && configuration.GetSmallScreenHeight() != 0)
            {
                RelativeLayout webViewLayout = GetView("layout_webView");
                if (webViewLayout == null)
                {
                    Log.e(TAG, "layout_webView not found");
                }
                else
                {
                    webViewLayout.getLayoutParams().width = configuration.GetSmallScreenWidth();
                    webViewLayout.getLayoutParams().height = configuration.GetSmallScreenHeight();
                    webViewLayout.requestLayout();

                    // Stroking the round-rect view's background drawable gives the small window
                    // its border.
                    GradientDrawable drawable = (GradientDrawable) GetView("epoch_webview_round_rect").getBackground();
                    // 6 dp in pixels, for example 12 px at density 2.0.
                    int borderWidth = ConvertDPtoPX(activity.getApplicationContext(), 6);
                    // The setting holds the hex color without a '#', so "FF0000" becomes "#FF0000"
                    // for Color.parseColor. The same color also fills the title view's background.
                    int strokeColor = Color.parseColor("#" + configuration.GetBorderStrokeColor());

                    drawable.setStroke(borderWidth, strokeColor);
                    GetView("epoch_webview_title_view").setBackgroundColor(Color.parseColor("#" + configuration.GetBorderStrokeColor()));
                }
            }
        }
    }

    /**
     * The close button gets a listener only when GetShowClose is true; otherwise it is GONE and
     * takes no space.
     */
    private void Init_CloseButton()
    {
        Log.i(TAG, "Init_CloseButton");
        closeButton = GetView("epoch_webview_close");
        if (closeButton == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_CloseButton not found");
        }
        else
        {
            if (configuration.GetShowClose())
            {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(view -> dialog.close());
            }
            else
            {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title text is set only if both the bar and its text view are found and the title is
     * enabled.
     */
    private void Init_TitleBar()
    {
        Log.i(TAG, "Init_TitleBar");
        titlebarLayout = GetView("epoch_webview_title");
        if (titlebarLayout == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_TitleBar not found");
        }
        else
        {
            titleTextView = GetView("epoch_webview_title_text");
            if (titleTextView == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_TitleBar Text not found");
            }
            else
            {
                if (configuration.GetShowTitle())
                {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleTextView.setText(configuration.GetTitle());
                }
                else
                {
                    titlebarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Visibility reflects canGoBack only at setup time, so the button starts GONE while the
     * WebView has no history. It is exposed through GetFloatBackButton.
     */
    private void Init_FloatBackButton()
    {
        Log.i(TAG, "Init_FloatBackButton");
        floatingBackButton = GetView("epoch_webview_btn_back");
        if (floatingBackButton == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_Floting Back Button not found");
        }
        else
        {
            // Goes back only when history exists, so a tap with an empty history does nothing.
            floatingBackButton.setOnClickListener(view -> { if (webView != null && webView.canGoBack()) webView.goBack(); });
        }
        if (configuration != null)
        {
            floatingBackButton.setVisibility((configuration.GetUseFloatingBack() && webView != null && webView.canGoBack()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The row, the checkbox and the text label are set up in separate branches, so a missing view
     * disables only its own part.
     */
    private void Init_NotShowToday()
    {
        Log.i(TAG, "Init_NotShowToday");
        notShowToday = GetView("epoch_webview_notshowtoday");
        Log.d(TAG, "EpochWebViewLayout Init_NotShowToday :: " + (notShowToday != null) + ", configuration :: " + (configuration != null) +  ", GetNotShowToday :: " + (configuration != null && configuration.GetNotShowToday()));
        if (notShowToday == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_NotShowToday not found");
        }
        else
        {
            // A null configuration hides the row.
            notShowToday.setVisibility((configuration != null && configuration.GetNotShowToday()) ? View.VISIBLE : View.GONE);
        }

        notShowTodayCheckBox = GetView("epoch_webview_checkBox");
        if (notShowTodayCheckBox == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_NotShowToday CheckBox not found");
        }
        else
        {
            // Saves the dialog's current URL through the shared EpochWebView instance, then closes
            // the dialog. With a null or empty URL it only logs and leaves the dialog open.
            notShowTodayCheckBox.setOnClickListener(view -> {
                if (TextUtils.isEmpty(dialog.getURL()))
                {
                    Log.e(TAG, "EpochWebViewLayoutCant Get URL");
                    return;
                }
                Log.i(TAG, "EpochWebViewLayoutNotShowToday Clicked");
                EpochWebView.getInstance().SaveShowNotToday(dialog.getURL());
                dialog.close();
            });
        }
        notShowTodayTextView = GetView("epoch_webview_notshow_text");
        if (notShowTodayTextView == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_NotShowToday TextView not found");
        }
        else
        {
            if (activity.getBaseContext() != null)
            {
                try
                {
                    // The label comes from the string resource epoch_webview_not_show_today,
                    // looked up by name. If that string is empty, or a NotFoundException is
                    // printed, the layout's own text stays.
                    int notShowTodayId = EpochCorePlayer.getResourceId(activity.getBaseContext(), "string", "epoch_webview_not_show_today");
                    String text = activity.getBaseContext().getString(notShowTodayId);
                    if (!TextUtils.isEmpty(text)) {
                        notShowTodayTextView.setText(text);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Repeats the checkbox handler, so tapping either the box or its label saves the URL
            // and closes the dialog.
            notShowTodayTextView.setOnClickListener(view -> {
                if (TextUtils.isEmpty(dialog.getURL()))
                {
                    Log.e(TAG, "EpochWebViewLayoutCant Get URL");
                    return;
                }
                Log.i(TAG, "EpochWebViewLayoutNotShowToday Clicked");
                EpochWebView.getInstance().SaveShowNotToday(dialog.getURL());
                dialog.close();
            });
        }
    }

    /**
     * Buttons are looked up only inside this branch, so when the controller layout is missing
     * every control-bar field stays null.
     */
    private void Init_ControlBar()
    {
        Log.i(TAG, "Init_ControlBar");
        controllerLayout = GetView("epoch_webview_controller");
        if (controllerLayout == null)
        {
            Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout not found");
        }
        else
        {
            backPressedButton = GetView("epoch_webview_backbuttons");
            if (backPressedButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout backPressedButton not found");
            }
            else
            {
                backPressedButton.setOnClickListener(view -> {if (webView != null && webView.canGoBack()) webView.goBack();});
            }
            forwardButton = GetView("epoch_webview_forwardbuttons");
            if (forwardButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout forwardButton not found");
            }
            else
            {
                forwardButton.setOnClickListener(view -> {if (webView != null && webView.canGoForward()) webView.goForward();});
            }
            refreshButton = GetView("epoch_webview_refresh");
            if (refreshButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout refreshButton not found");
            }
            else
            {
                // Reload swaps refresh for stop using INVISIBLE rather than GONE, so the other
                // buttons keep their positions in the bar. The stop handler does the reverse.
                refreshButton.setOnClickListener(view -> {
                    if (webView != null)
                    {
                        webView.reload();
                        if (refreshButton != null)
                        {
                            refreshButton.setVisibility(View.INVISIBLE);
                        }
                        // stopButton is read when the click happens, after it has been assigned
                        // below, so this check only matters when that view is missing.
                        if (stopButton != null)
                        {
                            stopButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            stopButton = GetView("epoch_webview_stopbuttons");
            if (stopButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout stopButton not found");
            }
            else
            {
                stopButton.setOnClickListener(view -> {
                    if (webView != null)
                    {
                        webView.stopLoading();
                        if (stopButton != null)
                        {
                            stopButton.setVisibility(View.INVISIBLE);
                        }
                        if (refreshButton != null)
                        {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            browserButton = GetView("epoch_webview_browserbuttons");
            if (browserButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout browserButton not found");
            }
            else
            {
                // Opens the current page URL in whichever app handles ACTION_VIEW. A null or empty
                // URL is ignored, and if no app exists the ActivityNotFoundException is printed.
                browserButton.setOnClickListener(view -> {
                    if (webView != null) {
                        String url = webView.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(intent);
                                Log.i(TAG, "EpochWebViewLayout Browse Start Activity");
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            shareButton = GetView("epoch_webview_sharebuttons");
            if (shareButton == null)
            {
                Log.e(TAG, "EpochWebViewLayoutwebView_controllerLayout shareButton not found");
            }
            else
            {
                // Sends the URL as plain text with ACTION_SEND, passing the intent straight to
                // startActivity with no chooser.
                shareButton.setOnClickListener(view -> {
                    if (webView != null) {
                        String url = webView.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                                intent.setType("text/plain");
                                activity.startActivity(intent);
                                Log.i(TAG, "EpochWebViewLayout Share Start Activity");
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A button that is turned off uses INVISIBLE, so the remaining buttons keep their slots.
     * Turning the whole bar off uses GONE. The stop button's visibility is not set here and keeps
     * its layout default.
     */
    private void Init_ControlBar_Layout() {
        Log.i(TAG, "Init_ControlBar_Layout");
        if (configuration != null) {
            if (configuration.GetUseControlBar()) {
                controllerLayout.setVisibility(View.VISIBLE);

                backPressedButton.setVisibility(configuration.GetControlBarSettings().GetShowBack() ? View.VISIBLE : View.INVISIBLE);
                forwardButton.setVisibility(configuration.GetControlBarSettings().GetShowForward() ? View.VISIBLE : View.INVISIBLE);
                refreshButton.setVisibility(configuration.GetControlBarSettings().GetShowRefresh() ? View.VISIBLE : View.INVISIBLE);
                browserButton.setVisibility(configuration.GetControlBarSettings().GetShowBrowser() ? View.VISIBLE : View.INVISIBLE);
                shareButton.setVisibility(configuration.GetControlBarSettings().GetShowShare() ? View.VISIBLE : View.INVISIBLE);
            } else {
                controllerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bar is visible only when isShowProgressBar is true.
     */
    private void Init_ProgressBar()
    {
        Log.i(TAG, "Init_ProgressBar: " + this.configuration.isShowProgressBar());
        progressBar = GetView("epoch_webview_progressbar");
        if (progressBar == null)
        {
            Log.e(TAG, "EpochWebViewLayoutepoch_webview_progressbar not found");
        }
        else
        {
            progressBar.setVisibility((configuration != null && configuration.isShowProgressBar()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The indicator view is looked up only to confirm it exists. Visibility is then set on its
     * enclosing layout from isShowInitialLoading.
     */
    private void initProgressIndicator()
    {
        Log.i(TAG, "initProgressIndicator: " + this.configuration.isShowInitialLoading());
        progressIndicator = GetView("epoch_webview_progress_indicator");
        if (progressIndicator == null)
        {
            Log.e(TAG, "EpochWebViewLayoutepoch_webview_progress_indicator not found");
        }
        else
        {
            progressIndicatorLayout = GetView("epoch_webview_progress_indicator_layout");
            progressIndicatorLayout.setVisibility(
                    (this.configuration != null && this.configuration.isShowInitialLoading())
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * A view can have only one parent, so each view is removed from any previous parent first. The
     * WebView goes in at index 0 of the body, beneath the body's other children. The full-screen
     * container is appended last to the wrapper, on top of its children. The wrapper step runs
     * only when the body was found.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void Init_WebView() {
        Log.i(TAG, "Init_WebView");
        webViewBody = GetView("epoch_webview_body");
        if (webViewBody == null)
        {
            Log.w(TAG, "epoch_webview_body not found");
        }
        else
        {
            if (webView != null)
            {
                if (webView.getParent() != null)
                {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webViewBody.addView(webView, 0);
            }
            ViewGroup webViewWrapper = GetView("epoch_webview");
            if (webViewWrapper == null)
            {
                Log.w(TAG, "epoch_webview not found");
            }
            else
            {
                if (fullScreenView != null)
                {
                    if (fullScreenView.getParent() != null) {
                        ((ViewGroup) fullScreenView.getParent()).removeView(fullScreenView);
                    }
                    webViewWrapper.addView(fullScreenView);
                }
            }
        }
    }

    /**
     * Multiplies by display density and rounds: for example, 6 dp at density 2.625 gives 15.75,
     * which rounds to 16 px.
     */
    public int ConvertDPtoPX(Context context, int dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Resolves the id by name through EpochCorePlayer.getResourceId, then searches the dialog's
     * views. The result is returned as whatever view type the caller assigns it to.
     */
    private <T extends View> T GetView(String Id)
    {
        int resourceId = EpochCorePlayer.getResourceId(activity.getApplicationContext(), "id", Id);
        return this.dialog.findViewById(resourceId);
    }
}
