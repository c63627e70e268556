/*
 * Holds the display options for a web view screen and builds them either through a chained builder
 * or from a JSON settings message. GetSettings reads each option out of the JSON, applies a rule
 * for the TermsInfo mode, and passes every value into EpochWebViewSettingsBuilder. The builder's
 * Build hands the builder to the private constructor, which copies each field across. The
 * resulting object exposes only getters. ScreenOrientation translates the numeric orientation
 * code, and ControlBar carries the visibility flag for each control bar button.
 */
package com.platform.epoch;

import android.os.Build;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class EpochWebViewSettings
{
	private boolean isShowTitle;

	private boolean isShowDim;

	private boolean isShowControl;

	private boolean isShowProgressBar;

	private boolean isShowInitialLoading;

	private boolean isUseNotToday;

	private boolean isUseFloatingBack;

	private boolean isShowClose;

	/**
	 * Button visibility set. Builders start with an all-true ControlBar, and GetSettings never
	 * replaces it.
	 */
	private ControlBar controlBarSettings;

	private String titleString;
	private int smallScreenWidth;
	private int smallScreenHeight;
	/**
	 * Final, so the user agent fixed at build time cannot change. GetSettings passes an empty
	 * string when the JSON omits it.
	 */
	private final String customUserAgent;
	private String borderStrokeColor;
	private boolean isCutoutShortEdgesMode;

	/**
	 * Maps the integer codes used in settings messages onto orientation modes, keeping the code in
	 * each constant.
	 */
	public enum ScreenOrientation
	{
		Default(0),      //기본
		Portrait(1),     //세로 고정 (Portrait)
		Landscape(2),    //가로 고정 (Landscape)
		Sensor(3);	   //모션센서 (Sensor)

		private int orientation;
		public int getScreenOrientation(){return orientation;}

		ScreenOrientation(int orientation)
		{
			this.orientation = orientation;
		}

		/**
		 * Finds the constant whose code equals the argument and falls back to Default for any code
		 * not listed, so 5 or -1 both yield Default. Both branches give the same result. The
		 * stream form runs only from API 24 (N), and the plain loop runs on older devices.
		 */
		public static ScreenOrientation FromInteger(int orientation)
		{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			{
				return Arrays.stream(values()).filter(x -> x.orientation == orientation).findAny().orElse(Default);
			}
			else
			{
				for(ScreenOrientation screenOrientation : ScreenOrientation.values())
				{
					if(screenOrientation.orientation == orientation)
						return screenOrientation;
				}

				return Default;
			}
		}

		/**
		 * Prints the numeric code rather than the constant name, so Landscape gives "2".
		 */
		@Override
		public String toString()
		{
			return Integer.toString(orientation);
		}
	}

	private ScreenOrientation screenOrientation = ScreenOrientation.Default;
	public ScreenOrientation GetScreenOrientation(){return screenOrientation;}

	/**
	 * Reachable only through the builder's Build, so each instance reflects the builder's state at
	 * that moment. The ControlBar reference is assigned, so the builder and every settings object
	 * built from it share one ControlBar.
	 */
	private EpochWebViewSettings(EpochWebViewSettingsBuilder builder)
	{
		isShowTitle = builder.isShowTitle;
		isShowDim = builder.isShowDim;
		isShowControl = builder.isShowControl;
		isShowProgressBar = builder.isShowProgressBar;
		isShowInitialLoading = builder.isShowInitialLoading;
		isUseNotToday = builder.isUseNotToday;
		isUseFloatingBack = builder.isUseFloatBack;
		controlBarSettings = builder.controlBarSettings;
		titleString = builder.titleString;
		isShowClose = builder.isShowClose;
		smallScreenWidth = builder.smallScreenWidth;
		smallScreenHeight = builder.smallScreenHeight;
		customUserAgent = builder.customUserAgent;
		borderStrokeColor = builder.borderStrokeColor;
		isCutoutShortEdgesMode = builder.isCutoutShortEdgesMode;
		screenOrientation = builder.screenOrientation;
	}

	public boolean GetShowTitle()
	{
		return isShowTitle;
	}

	public boolean GetShowDim()
	{
		return isShowDim;
	}

	/**
	 * Returns the isUseNotToday flag, which the builder sets through SetNotShowToday.
	 */
	public boolean GetNotShowToday()
	{
		return isUseNotToday;
	}

	public boolean GetUseControlBar()
	{
		return isShowControl;
	}

	public boolean isShowProgressBar() { return isShowProgressBar; }

	public boolean isShowInitialLoading() { return isShowInitialLoading; }

	public boolean GetUseFloatingBack()
	{
		return isUseFloatingBack;
	}

	public boolean GetShowClose()
	{
		return isShowClose;
	}

	public ControlBar GetControlBarSettings()
	{
		return controlBarSettings;
	}

	public String GetTitle()
	{
		return titleString;
	}

	public int GetSmallScreenWidth() { return smallScreenWidth; }

	public int GetSmallScreenHeight() { return smallScreenHeight; }

	public String getCustomUserAgent() { return customUserAgent; }

	public String GetBorderStrokeColor(){return borderStrokeColor;}

	public boolean isCutoutShortEdgesMode() { return isCutoutShortEdgesMode; }

	/**
	 * Turns a JSON settings message into a settings object. Each key is read with an opt method,
	 * so a missing key becomes false, 0 or an empty string instead of raising an error. A parsed
	 * message without BorderStrokeColor therefore yields "" rather than the local ffcc00 default.
	 * Only the JSONObject constructor can throw here, so an unparsable message leaves every local
	 * at its initial value, for example border ffcc00 and orientation 0.
	 */
	public static EpochWebViewSettings GetSettings(String settingsMessage, EpochWebView.WebViewMode webViewMode)
	{
		boolean isShowTitle = false;
		String title = "";
		boolean isShowDim = false;
		boolean isFloatingBack = false;
		boolean isShowControlPanel = false;
		boolean isNotShowToday = false;
		int smallScreenWidth = 0;
		int smallScreenHeight = 0;
		String customUserAgent = "";
		String borderStrokeColor = "ffcc00";
		boolean isShowProgressBar = false;
		boolean isShowInitialLoading = false;
		boolean isCutoutShortEdgesMode = false;
		int screenOrientation = 0;
		boolean isShowClose = false;
		try
		{
			JSONObject setData = new JSONObject(settingsMessage);
			isShowDim = setData.optBoolean("SetShowDim");
			isShowControlPanel = setData.optBoolean("SetShowControlPanel");
			isNotShowToday = setData.optBoolean("SetNotShowToday");
			isFloatingBack = setData.optBoolean("SetFloatingBack");
			isShowTitle = setData.optBoolean("SetShowTitleBar");
			title = setData.optString("Title");
			smallScreenWidth = setData.optInt("SmallScreenWidth");
			smallScreenHeight = setData.optInt("SmallScreenHeight");
			customUserAgent = setData.optString("CustomUserAgent");
			borderStrokeColor = setData.optString("BorderStrokeColor");
			isShowProgressBar = setData.optBoolean("IsShowProgressBar");
			isShowInitialLoading = setData.optBoolean("IsShowInitialLoading");
			isCutoutShortEdgesMode = setData.optBoolean("IsCutoutShortEdgesMode");
			// Kept as the raw integer here. SetScreenOrientation converts it, so an unknown code
			// such as 7 ends up as Default.
			screenOrientation = setData.optInt("ScreenOrientation");
			isShowClose = setData.optBoolean("SetClose");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// A TermsInfo screen never offers a close button, whatever the message asked for.
		if(webViewMode == EpochWebView.WebViewMode.TermsInfo)
		{
			isShowClose = false;
		}

		// Every option except the control bar is set explicitly. The builder's own defaults
		// therefore matter here only for the control bar, which stays all true.
		return new EpochWebViewSettings.EpochWebViewSettingsBuilder()
				.SetTitle(title)
				.SetShowTitle(isShowTitle)
				.SetShowDim(isShowDim)
				.SetFloatingBack(isFloatingBack)
				.SetShowControlPanel(isShowControlPanel)
				.SetNotShowToday(isNotShowToday)
				.SetSmallScreenWidth(smallScreenWidth)
				.SetSmallScreenHeight(smallScreenHeight)
				.setCustomUserAgent(customUserAgent)
				.SetBorderStrokeColor(borderStrokeColor)
				.SetShowProgressBar(isShowProgressBar)
				.setShowInitialLoading(isShowInitialLoading)
				.SetCutoutShortEdgesMode(isCutoutShortEdgesMode)
				.SetScreenOrientation(screenOrientation)
				.SetShowClose(isShowClose)
				.Build();
	}

	/**
	 * Collects options through chained setters that each return the same builder. Build can be
	 * called more than once, and each call yields a new settings object that shares the same
	 * ControlBar.
	 */
	public static class EpochWebViewSettingsBuilder
	{
		private boolean isShowTitle = true;

		private boolean isShowDim = false;

		private boolean isShowControl = true;

		private boolean isShowProgressBar = false;

		private boolean isShowInitialLoading = false;

		private boolean isUseNotToday = true;

		private boolean isUseFloatBack = false;

		private boolean isShowClose = true;

		private ControlBar controlBarSettings;

		private String titleString;

		private int smallScreenWidth;
		private int smallScreenHeight;
		private String customUserAgent = "";
		private String borderStrokeColor = "";

		private boolean isCutoutShortEdgesMode;

		private ScreenOrientation screenOrientation = ScreenOrientation.Default;

		/**
		 * Runs after the field initializers and overrides some of them. A fresh builder therefore
		 * has dim and floating back switched on, title, control bar and close shown, border ffcc00
		 * and the title Epoch_CommonWebView. The custom user agent keeps the empty string from its
		 * initializer.
		 */
		public EpochWebViewSettingsBuilder()
		{
			isShowTitle = true;

			isShowControl = true;
			isShowProgressBar = false;
			isShowInitialLoading = false;

			isUseNotToday = true;

			isShowDim = true;

			isUseFloatBack = true;
			isShowClose = true;

			controlBarSettings = new ControlBar();
			smallScreenWidth = 0;
			smallScreenHeight = 0;
			borderStrokeColor = "ffcc00";
			isCutoutShortEdgesMode = false;

			titleString = "Epoch_CommonWebView";
		}

		public EpochWebViewSettingsBuilder SetShowTitle(boolean isShowTitle)
		{
			this.isShowTitle = isShowTitle;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowDim(boolean isShowDim)
		{
			this.isShowDim = isShowDim;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowControlPanel(boolean isShowControl)
		{
			this.isShowControl = isShowControl;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowProgressBar(boolean isShowProgressBar)
		{
			this.isShowProgressBar = isShowProgressBar;
			return this;
		}

		public EpochWebViewSettingsBuilder setShowInitialLoading(boolean isShowInitialLoading)
		{
			this.isShowInitialLoading = isShowInitialLoading;
			return this;
		}

		public EpochWebViewSettingsBuilder SetNotShowToday(boolean isUseNotToday)
		{
			this.isUseNotToday = isUseNotToday;
			return this;
		}

		public EpochWebViewSettingsBuilder SetControlBar(ControlBar controlBarSettings)
		{
			this.controlBarSettings = controlBarSettings;
			return this;
		}

		public EpochWebViewSettingsBuilder SetFloatingBack(boolean isUseFloatBack)
		{
			this.isUseFloatBack = isUseFloatBack;
			return this;
		}

		public EpochWebViewSettingsBuilder SetTitle(String titleString)
		{
			this.titleString = titleString;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowClose(boolean isShowClose)
		{
			this.isShowClose = isShowClose;
			return this;
		}

		public EpochWebViewSettingsBuilder SetSmallScreenWidth(int width)
		{
			smallScreenWidth = width;
			return this;
		}

		public EpochWebViewSettingsBuilder SetSmallScreenHeight(int height)
		{
			smallScreenHeight = height;
			return this;
		}

		public EpochWebViewSettingsBuilder setCustomUserAgent(String userAgent)
		{
			customUserAgent = userAgent;
			return this;
		}

		public EpochWebViewSettingsBuilder SetBorderStrokeColor(String hex)
		{
			borderStrokeColor = hex;
			return this;
		}

		public EpochWebViewSettingsBuilder SetCutoutShortEdgesMode(boolean isCutoutShortEdgesMode)
		{
			this.isCutoutShortEdgesMode = isCutoutShortEdgesMode;
			return this;
		}

		/**
		 * Converts the integer at once, so the builder only ever holds a ScreenOrientation
		 * constant and never a raw code.
		 */
		public EpochWebViewSettingsBuilder SetScreenOrientation(int screenOrientation)
		{
			this.screenOrientation = ScreenOrientation.FromInteger(screenOrientation);
			return this;
		}

		/**
		 * Each call constructs a fresh settings object from the current builder fields. Later
		 * setter calls do not affect objects already built, apart from the shared ControlBar
		 * reference.
		 */
		public EpochWebViewSettings Build()
		{
			return new EpochWebViewSettings(this);
		}
	}

	/**
	 * Visibility flags for the back, forward, refresh, browser and share buttons. The no-argument
	 * constructor shows all five, the other constructor sets each one, and nothing can change them
	 * after construction.
	 */
	public static class ControlBar
	{
		private boolean isShowBack;

		private boolean isShowForward;

		private boolean isShowRefresh;

		private boolean isShowBrowser;

		private boolean isShowShare;

		public ControlBar()
		{
			isShowBack = true;
			isShowForward = true;
			isShowRefresh = true;
			isShowBrowser = true;
			isShowShare = true;
		}

		public ControlBar(boolean isShowBack, boolean isShowForward, boolean isShowRefresh, boolean isShowBrowser, boolean isShowShare)
		{
			this.isShowBack = isShowBack;
			this.isShowForward = isShowForward;
			this.isShowRefresh = isShowRefresh;
			this.isShowBrowser = isShowBrowser;
			this.isShowShare = isShowShare;
		}

		public boolean GetShowBack()
		{
			return isShowBack;
		}

		public boolean GetShowForward()
		{
			return isShowForward;
		}

		public boolean GetShowRefresh()
		{
			return isShowRefresh;
		}

		public boolean GetShowBrowser()
		{
			return isShowBrowser;
		}

		public boolean GetShowShare()
		{
			return isShowShare;
		}
	}
}
