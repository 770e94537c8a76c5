/*
 * Hosts the web app from the configured server URL in a WebView and connects it to native
 * features: file picking with camera capture, camera, microphone and location permissions,
 * downloads, push tokens, window insets, the back key and Facebook login. Native-to-page calls go
 * through the JavaScript object, which the page also sees as `_webView`; most of them are gated on
 * `started`, and when the page isn't ready, static flags such as sendInsets, sendToken and
 * sendReferrer record the pending work. Permission prompts store their callback or request in a
 * field and hand it back in onRequestPermissionsResult, keyed by request code. onStart registers
 * the token receiver and resumes the WebView, and onStop undoes both.
 */
package com.telsatro;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.json.JSONObject;

public class TelsatroActivity extends AppCompatActivity {
	public WebView mWebView;
	public Uri viewUri;
	public WindowInsetsCompat mInsets;
	public LinearLayout rootLayout, loadLayout, errorLayout;
	public TextView errorText;
	public FirebaseAnalytics mFirebaseAnalytics;
	public boolean infoLoggedIn = false;
	public boolean userLoggedIn = false;
	public boolean started = false;
	private TelsatroActivity mActivity;
	public static boolean isRunning;
	CallbackManager facebookLoginCallbackManager;
	LoginManager facebookLoginLoginManager;
	/**
	 * Keeps only the newest 2000 messages: once full, each add drops the oldest entry.
	 */
	public final static Queue<String> log = new CircularFifoQueue<>(2000);
	public static boolean sendReferrer;
	/**
	 * Set when insets arrive before the page has started, so they can be delivered later.
	 */
	public static boolean sendInsets;
	public static boolean sendToken;
	public static JSONObject referrer;
	private BillingManager mBillingManager;
	private boolean shortcutTakePicture = false;
	// Set by a denied CAMERA request, which a permanent denial answers at once without asking.
	private boolean cameraPermissionDenied = false;
	/**
	 * PERMISSION_VIDEO carries every CAMERA request: from videoPermission, from the capture
	 * shortcut and from the file chooser. So its result handler must serve all three callers.
	 */
	public final static int PERMISSION_LOCATION = 1, PERMISSION_STORAGE_READ = 2, PERMISSION_AUDIO = 3, PERMISSION_VIDEO = 4;
	/**
	 * These share numeric values with the permission codes, but they arrive through
	 * onActivityResult rather than onRequestPermissionsResult, so they never meet.
	 */
	public final static int REQUEST_FILE_CALLBACK = 1, REQUEST_CAPTURE_IMAGE_SHORTCUT = 2;
	private ValueCallback<Uri[]> mFilePathCallback;
	private Uri mCaptureImageUri;
	private WebChromeClient.FileChooserParams mFileChooserParams;
	private String geolocationOrigin;
	private GeolocationPermissions.Callback geolocationPermissionsCallback;
	private PermissionRequest mAudioPermissionRequest, mVideoPermissionRequest;
	public static boolean mGeolocationEnabled = false;
	public FrameLayout videoLayout;
	public InstallReferrerClient referrerClient;
	public static boolean tryGetReferrer = true;
	public static Intent mLaunchIntent;
	public static boolean backMovesTaskBack = true;
	public Utils.LaunchSource launchSource = Utils.LaunchSource.LAUNCHER;
	public static HashMap<String, Uri> shareUris;
	/**
	 * Built at field initialisation, before onCreate, so it exists as soon as the constructor's
	 * receiver or any lifecycle method can use it.
	 */
	private final JavaScript mJavaScript = new JavaScript(this);
	public static Uri serverUrl;
	private float gestureStartX, gestureStartY;
	private final IntentFilter mIntentFilter;
	private final BroadcastReceiver mBroadcastReceiver;

	/**
	 * Builds the filter and receiver once, so the same instances can be registered in onStart and
	 * unregistered in onStop.
	 */
	public TelsatroActivity() {
		super();

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("SEND_TOKEN");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Utils.log("onReceive");
				if (Objects.equals(intent.getAction(), "SEND_TOKEN")) {
					// A token broadcast that arrives before the page has started is not forwarded
					// from here.
					if (TelsatroActivity.this.started) {
						String token = intent.getStringExtra("TOKEN");

						mJavaScript.setPushNotificationToken(token);
					}
				}
			}
		};
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.loadPreferencesReferrer(getApplicationContext());
		// tryGetReferrer stays true until the referrer has been obtained, and onStart retries with
		// the same check.
		if (tryGetReferrer) {
			Utils.tryGetInstallReferrer(this);
		}

		// lay out behind the system bars; on older systems clear the translucent flags where the decor doesn't support them
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		} else {
			try {
				Resources resources = getResources();
				// getIdentifier returns 0 when the resource is missing, and getBoolean(0) then
				// throws the NotFoundException caught below, which leaves the window flags
				// untouched.
				int id = resources.getIdentifier("config_enableTranslucentDecor", "bool", "android");
				if (resources.getBoolean(id)) {
					// On this manufacturer's systems older than M, the translucent status flag is
					// replaced with a solid tint. Alpha 102 of 255 gives about 40% black.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
						Window window = getWindow();
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(Color.argb(102, 0, 0, 0));
					}
				} else {
					// If the decor doesn't support translucency, both translucent flags are
					// cleared so the bars are drawn normally.
					Window window = getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.activity_main);

		Utils.log("TelsatroActivity.onCreate()");

		mActivity = this;

		mWebView = findViewById(R.id.webview);
		videoLayout = findViewById(R.id.videoLayout);

		loadLayout = findViewById(R.id.load);
		rootLayout = findViewById(R.id.layout);
		errorLayout = findViewById(R.id.error);
		errorText = findViewById(R.id.errorText);
		errorLayout.setOnClickListener(view -> reload());
		rootLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		// Static, so other classes can read the base URL without holding the activity.
		serverUrl = Uri.parse(getResources().getString(R.string.server_url));

		// Kept statically and replaced by onNewIntent, so later handling always sees the newest
		// launch intent.
		mLaunchIntent = getIntent();

		if (Utils.isDebuggable()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
        mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes mJavaScript to page scripts as the global `_webView`.
		mWebView.addJavascriptInterface(mJavaScript, "_webView");
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebChromeClient(new TelsatroChromeClient(this));
		mWebView.setWebViewClient(new TelsatroClient(this));

		// append app name and version
		String userAgent = mWebView.getSettings().getUserAgentString();
		// For example, a default agent string "…Mobile Safari/537.36" becomes "…Mobile
		// Safari/537.36 Telsatro/" followed by the version name, so the server can recognise the
		// app.
		mWebView.getSettings().setUserAgentString(userAgent+" Telsatro/"+BuildConfig.VERSION_NAME);

		// Dark mode applies only when the system is in night mode and the WebView supports the
		// strategy. Web-theme darkening only uses the page's own dark styles and does no automatic
		// darkening.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
			mWebView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
			WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
		}

		// A fixed 100% stops the system font scale from resizing page text.
		mWebView.getSettings().setTextZoom(100);
		mWebView.getSettings().setDomStorageEnabled(true); // must be enabled for LocalStorage to work

		// make context menu work
		registerForContextMenu(mWebView);

		// enable file downloading
		mWebView.setDownloadListener((url, userAgent1, contentDisposition, mimetype, contentLength) -> {
			// From Q on, the file lands in public Downloads under a name guessed from the URL, the
			// Content-Disposition header and the MIME type. Below Q, no destination is set and the
			// system default location is used.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			} else {
				request.allowScanningByMediaScanner();
			}
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		});

		// Watches for a vertical three-finger swipe of more than 10 mm: a downward swipe reloads,
		// and an upward one, in debuggable builds only, injects a debug console script. The
		// listener always returns false, so the WebView still receives every touch.
		mWebView.setOnTouchListener((view, event) -> {
			switch (event.getAction()&MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: // first finger down only
					gestureStartX = event.getX();
					gestureStartY = event.getY();
					break;
				case MotionEvent.ACTION_POINTER_UP: // a further finger up
					// On ACTION_POINTER_UP the count still includes the lifting finger, so 3 means
					// three fingers were down.
					if (event.getPointerCount() == 3) { // i.e. before this was up, there were three fingers down
						// getX/getY without an index read pointer 0, the finger recorded at
						// ACTION_DOWN.
						float deltaX = event.getX() - gestureStartX;
						float deltaY = event.getY() - gestureStartY;
						if (Math.abs(deltaY) > Math.abs(deltaX)) { // up/down gesture
							// One millimetre in pixels is xdpi/25.4. With an xdpi of 254 that is
							// 10 px, so the swipe must cover more than 100 px.
							double distanceMm = Math.abs(deltaY / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics()));
							if (distanceMm > 10) {
								if (deltaY > 0) {
									mWebView.reload();
								} else {
									if (Utils.isDebuggable()) {
										mWebView.evaluateJavascript("(function () { var script = document.createElement('script'); script.src=\"//cdn.jsdelivr.net/npm/eruda\"; document.body.appendChild(script); script.onload = function () { eruda.init() } })();", null);
									}
								}
							}
						}
					}
					break;
			}
			return false;
		});

		// Stores the latest insets and sends them to the page if it has started, or else raises
		// sendInsets so they can be sent once it has. Returning the insets unchanged leaves them
		// for other views.
		ViewCompat.setOnApplyWindowInsetsListener(mWebView, (v, insets) -> {
			Utils.log("onApplyWindowInsets()");
			mInsets = insets;
			if (started) {
				mJavaScript.onInsetsChange(Utils.buildJsonFromInsets(mActivity, insets).toString());
			} else {
				TelsatroActivity.sendInsets = true;
			}
			return insets;
		});

		launchSource = detectLaunchSource();
        Utils.log("LaunchSource=" + launchSource.toString());

		// Links from our domain are handled in one of three ways. Links the app handles are kept
		// in viewUri while the app root loads. Excluded pages are opened outside the app and the
		// activity closes. Any other page loads directly, with http upgraded. Links from any other
		// domain close the activity.
		String action = mLaunchIntent.getAction();
		if (Intent.ACTION_VIEW.equals(action) && mLaunchIntent.getData() != null) {
			Uri viewUri = Uri.parse(mLaunchIntent.getData().toString());
			if (Utils.isTelsatroDomain(viewUri)) {
				if (Utils.isTelsatroHandledUri(viewUri)) {
					this.viewUri = viewUri;
					mWebView.loadUrl(serverUrl.toString());
				} else {
					if (Utils.isTelsatroExcludedPage(viewUri)) {
						Utils.openUrlNotInTelsatro(this, viewUri);
						finish();
					} else {
						Uri upgradedUri = Utils.upgradeFromHttp(viewUri);
						mWebView.loadUrl(upgradedUri.toString());
					}
				}
			} else {
				finish();
			}
		} else {
			mWebView.loadUrl(serverUrl.toString());
		}

		// Created after the WebView setup, and destroyed in onDestroy.
		mBillingManager = new BillingManager(this);

		NotificationUtils.createNotificationChannelGroup(getApplicationContext()); // make sure group exist
		// Clears out old cached files, such as temporary captures written to the external cache
		// dir.
		Utils.purgeOldCache(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Utils.log("TelsatroActivity.onStart()");

		// Static flag, true from onStart to onStop, so other components can tell whether the UI is
		// visible.
		isRunning = true;

		if(mWebView != null) {
			// Timers are process-wide for all WebViews, so they are resumed here to match
			// pauseTimers in onStop.
			mWebView.resumeTimers();
			mWebView.onResume();
		}

		// Both fields are final and set in the constructor, so this check always passes.
		if (mBroadcastReceiver != null && mIntentFilter != null) {
			LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);
		}

		Utils.loadPreferences(this);

		// Bringing the app to the front clears its posted notifications.
		NotificationUtils.cancelNotificationGroup(getApplicationContext(), null, true);
		
		if (started) {
			mJavaScript.onVisibilityChange(true);
		}

		// Retries the referrer only if a client exists whose connection isn't ready, such as the
		// fresh one onStop leaves behind.
		if (tryGetReferrer && referrerClient != null && !referrerClient.isReady()) {
			Utils.tryGetInstallReferrer(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.log("TelsatroActivity.onResume()");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Utils.log("TelsatroActivity.onWindowFocusChanged() hasFocus=" + hasFocus);
		// Focus gain is where queued work reaches the page: the push token and any event from the
		// launch intent once the user is logged in, and the referrer once the page has started.
		if(hasFocus) {
			if (userLoggedIn) {
				if (sendToken) {
					mJavaScript.setPushNotificationToken();
				}
				mJavaScript.showEventFromIntent();
			}
			if (started && sendReferrer) {
				mJavaScript.noticeReferrer();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.log("TelsatroActivity.onPause()");
	}

	@Override
	protected void onStop() {
		Utils.log("TelsatroActivity.onStop()");
		// Ends the referrer connection so onStart can reconnect if the referrer is still wanted. A
		// closed client can't connect again, so onStart gets a new one.
		if (referrerClient != null) {
			referrerClient.endConnection();
			referrerClient = InstallReferrerClient.newBuilder(this).build();
		}

		// Writes cookies to disk now, because the process may be killed while stopped.
		CookieManager.getInstance().flush(); // force cookie manager to persist its data to disk

		if (started) {
			// Tells the page it is hidden, matching onVisibilityChange(true) in onStart.
			mJavaScript.onVisibilityChange(false);
		}

		isRunning = false;

		if (mBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		}

		if(mWebView != null) {
			// Pauses the WebView and, through pauseTimers, every WebView's JavaScript timers until
			// onStart resumes them.
			mWebView.onPause();
			mWebView.pauseTimers();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
		Utils.log("TelsatroActivity.onDestroy()");
		// Stops loading and detaches content before destroy(). Clearing the field stops later code
		// from touching a destroyed view.
		if(mWebView != null) {
			mWebView.stopLoading();
			mWebView.onPause();
			mWebView.clearHistory();
			mWebView.setVisibility(View.GONE);
			mWebView.removeAllViews();
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Utils.log("TelsatroActivity.onNewIntent()");
		// Replaces the static launch intent, so anything reading it later sees this newer intent,
		// such as ShareUtils.share or showEventFromIntent.
		mLaunchIntent = intent;
		String action = intent.getAction();
		Utils.log(action);
		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			Uri viewUri = intent.getData();
			// Non-domain links are passed to the superclass and not loaded.
			if (!Utils.isTelsatroDomain(viewUri)) {
				super.onNewIntent(intent);
			} else if (Utils.isTelsatroHandledUri(viewUri)) {
				this.viewUri = viewUri;
				// Handled links are only pushed to the page once a login flag is set. Otherwise
				// viewUri waits for later handling.
				if (userLoggedIn || infoLoggedIn) {
					mJavaScript.handleWebRequest();
				}
			} else {
				if (Utils.isTelsatroExcludedPage(viewUri)) {
					Utils.openUrlNotInTelsatro(this, viewUri);
				} else {
					Uri upgradedUri = Utils.upgradeFromHttp(viewUri);
					mWebView.loadUrl(upgradedUri.toString());
				}
			}
		} else if (userLoggedIn) {
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				ShareUtils.share(this, mJavaScript);
			} else if ("com.telsatro.action.IMAGE_CAPTURE".equals(action)) {
				boolean hasPermissionCamera = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
				if (hasPermissionCamera) {
					takePicture();
				} else {
					// Remembers the shortcut so the PERMISSION_VIDEO result can start the capture
					// once the camera is granted.
					shortcutTakePicture = true;
					requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_VIDEO);
				}
			}
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			Utils.log("TelsatroActivity.onBackPressed()");
			// The page decides first. The callback gets the script's result as a JSON string, and
			// parseBoolean is true only for "true", so a missing handler, an error ("null") or a
			// false result sends the task back or finishes the activity, according to
			// backMovesTaskBack.
			mWebView.evaluateJavascript("(function() { return telsatro.webView.onKeyPressed(\"KEY_BACK\"); })();", value -> {
				Utils.log("onReceiveValue: " + value);
				if (!Boolean.parseBoolean(value)) { // the page did not handle the key
					if (backMovesTaskBack) {
						mActivity.moveTaskToBack(false);
					} else {
						mActivity.finish();
					}
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log("onActivityResult");
		// Passed on for every result, so Facebook login results reach the callback registered in
		// initFB.
		if (facebookLoginCallbackManager != null) {
			facebookLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		switch (requestCode) {
			case REQUEST_FILE_CALLBACK:
				// No pending chooser callback means nothing to answer.
				if (mFilePathCallback == null) {
					return;
				}

				// Stays null when the result isn't OK, and the chooser callback gets null, which
				// the WebView takes as a cancelled pick.
				Uri[] results = null;
				if (resultCode == RESULT_OK) {
					// Without clip data or a data string, the result is taken as a camera capture
					// written to mCaptureImageUri. A single data URI is one pick, and clip data
					// carries one or more picks.
					if(data == null || data.getClipData() == null || data.getClipData().getItemCount() <= 0) {
						if(data == null || data.getDataString() == null) {
							if(mCaptureImageUri != null) {
								results = new Uri[]{Utils.scaleImageIfNecessary(mActivity, mCaptureImageUri)};
							}
						} else {
							Uri dataUri = data.getData();
							results = new Uri[]{Utils.scaleImageIfNecessary(mActivity, dataUri)};
						}
					} else {
						ClipData clipData = data.getClipData();
						int size = clipData.getItemCount();
						List<Uri> result = new ArrayList<>(size);
						for (int i = 0; i < size; i++) {
							Uri uri = clipData.getItemAt(i).getUri();
							Uri scaledUri = Utils.scaleImageIfNecessary(mActivity, uri);
							result.add(scaledUri);
						}
						results = result.toArray(new Uri[size]);
					}
				}

				// Cleared after answering, so a later chooser or permission result won't answer
				// the same callback twice.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(results);
					mFilePathCallback = null;
				}
				break;
			case REQUEST_CAPTURE_IMAGE_SHORTCUT:
				// The photo from the capture shortcut is scaled if needed and shared to the page.
				if (resultCode == RESULT_OK) {
					Uri uri = Utils.scaleImageIfNecessary(mActivity, mCaptureImageUri);
					ShareUtils.shareMediaUri(this, mJavaScript, uri);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Any earlier pending callback is cancelled first. Without camera permission, with no
	 * rationale due and no earlier denial, the method requests permission and returns. The
	 * permission result then reopens the chooser with the same callback. Otherwise the chooser
	 * opens without capture options.
	 */
	public void showFileChooser(final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		if(mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;
		mFileChooserParams = fileChooserParams;

		final List<Intent> captureIntents = new ArrayList<>();

		String[] mimeTypes = fileChooserParams.getAcceptTypes();
		if (mimeTypes.length == 1) {
			mimeTypes = mimeTypes[0].split(","); // a single entry may hold several comma-separated types
		}

		boolean allowsImages = Utils.containsType(mimeTypes, "image/*");
		boolean allowsVideo = Utils.containsType(mimeTypes, "video/*");

		boolean hasPermissionCamera = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (hasPermissionCamera) {
			// only add image capture intent if images are accepted
			if (allowsImages) {
				final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if(imageCaptureIntent.resolveActivity(getPackageManager()) != null) { // checks if image capture intent handler exists (e.g. camera app)
					File photoFile;
					try {
						// The photo goes to a temp file in the external cache, shared with the
						// camera app through the FileProvider. mCaptureImageUri keeps a file URI
						// to it for onActivityResult.
						photoFile = File.createTempFile("image", ".jpg", getExternalCacheDir());
						imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.telsatro.fileprovider", photoFile));
						captureIntents.add(imageCaptureIntent);
						mCaptureImageUri = Uri.fromFile(photoFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// only add video capture intent if videos are accepted
			if (allowsVideo) {
				final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				if (videoCaptureIntent.resolveActivity(getPackageManager()) != null) { // checks if video capture intent handler exists (e.g. camera app)
					File videoFile;
					try {
						videoFile = File.createTempFile("video", ".mp4", getExternalCacheDir());
						videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.telsatro.fileprovider", videoFile));
						captureIntents.add(videoCaptureIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else { // no camera permission, ask first
			// When a rationale is due or the camera was already denied, no request is made and the
			// chooser opens with no capture intents.
			if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !cameraPermissionDenied) { // go ahead and request permission
				requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_VIDEO);
				// Returns with mFilePathCallback still set, which is what tells the
				// PERMISSION_VIDEO result to reopen the chooser.
				return;
			}
		}

		final Intent[] captureIntentsArray = new Intent[captureIntents.size()];
		captureIntents.toArray(captureIntentsArray); // can be empty, but not null

		boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

		final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		getContentIntent.setType("*/*");
		getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

		final Intent finalIntent = new Intent(Intent.ACTION_CHOOSER);
		finalIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
		finalIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.intent_chooser));
		// Capture intents appear as extra choices beside the content picker.
		finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntentsArray);

		startActivityForResult(finalIntent, REQUEST_FILE_CALLBACK);
	}

	/**
	 * Stores the origin and callback so the PERMISSION_LOCATION result can answer the page later.
	 */
	public void geolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		Utils.log("geolocationPermissionsShowPrompt");
		geolocationOrigin = origin;
		geolocationPermissionsCallback = callback;
		if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			TelsatroActivity.mGeolocationEnabled = true;
			// Allows this origin, with retain false, so the grant is not remembered across WebView
			// sessions.
			geolocationPermissionsCallback.invoke(geolocationOrigin, true, false);
		} else {
			requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_LOCATION);
		}
	}

	/**
	 * Grants page microphone access at once if the app holds RECORD_AUDIO. Otherwise it keeps the
	 * request until the PERMISSION_AUDIO result arrives.
	 */
	public void audioPermission(PermissionRequest request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE });
		} else {
			mAudioPermissionRequest = request;
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
		}
	}

	/**
	 * Same as audioPermission, but for the camera, under PERMISSION_VIDEO.
	 */
	public void videoPermission(PermissionRequest request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE });
		} else {
			mVideoPermissionRequest = request;
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_VIDEO);
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		Utils.log("onRequestPermissionsResult " + requestCode);
		switch (requestCode) {
			case PERMISSION_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					TelsatroActivity.mGeolocationEnabled = true;
					geolocationPermissionsCallback.invoke(geolocationOrigin, true, false);
				}
				break;
			case PERMISSION_AUDIO:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (mAudioPermissionRequest != null) {
						mAudioPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
					}
				}
				break;
			case PERMISSION_VIDEO:
				// A camera grant goes to every waiting caller: a pending page video request and a
				// pending shortcut capture.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (mVideoPermissionRequest != null) {
						mVideoPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
					}

					if (shortcutTakePicture) { // a shortcut requested permission to use camera before taking a picture
						takePicture();
					}
				}
				// An empty grantResults, as from a cancelled dialog, leaves this false, so the
				// chooser may ask again later.
				cameraPermissionDenied = grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED;
				shortcutTakePicture = false;
				// The field is cleared before reopening. Otherwise showFileChooser would cancel
				// this same callback with null before reusing it.
				if (mFilePathCallback != null) { // file chooser requested camera permission
					ValueCallback<Uri[]> previous = mFilePathCallback;
					mFilePathCallback = null;
					showFileChooser(previous, mFileChooserParams);
				}
				break;
			case PERMISSION_STORAGE_READ:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ShareUtils.share(this, mJavaScript);
				} else {
					// On denial the stored intent is dropped, so the share it carried isn't
					// retried.
					mLaunchIntent = null;
					Toast.makeText(this, R.string.toast_permission_storage_read, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		WebView.HitTestResult result = mWebView.getHitTestResult();
		// The menu entry is offered only for plain images; other hit types get just the default
		// items.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			menu.add(0, 1, 0, R.string.context_save_image).setOnMenuItemClickListener(item -> {
				String url = result.getExtra();
				if (URLUtil.isValidUrl(url)) {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// No Content-Disposition or MIME type exists here, so the name is guessed
						// from the URL alone.
						String filename = URLUtil.guessFileName(url, null, null);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					} else {
						request.allowScanningByMediaScanner();
					}
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					manager.enqueue(request);
				}
				return true;
			});
		}
	}

	/**
	 * Holds the decor flags from before fullscreen. Leaving fullscreen without first entering it
	 * restores 0.
	 */
	private int nonFullscreenViewFlags;
	public void setFullscreen(boolean isFullscreen) {
		if (isFullscreen) {
			View decorView = getWindow().getDecorView();
			nonFullscreenViewFlags = decorView.getSystemUiVisibility();
			// Sticky immersive mode hides both bars, and a swipe shows them only briefly.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(nonFullscreenViewFlags);
		}
	}

	public WebView getWebView() {
		return mWebView;
	}

	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	public JavaScript getJavaScript() {
		return mJavaScript;
	}

	/**
	 * Used by the capture shortcut. The result comes back under REQUEST_CAPTURE_IMAGE_SHORTCUT
	 * with mCaptureImageUri pointing at the temp file. If no camera app resolves the intent,
	 * nothing happens.
	 */
	private void takePicture() {
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile;
			try {
				photoFile = File.createTempFile("image", ".jpg", getExternalCacheDir());
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.telsatro.fileprovider", photoFile));
				mCaptureImageUri = Uri.fromFile(photoFile);
				startActivityForResult(imageCaptureIntent, REQUEST_CAPTURE_IMAGE_SHORTCUT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also the error view's click handler. It hides the WebView and the error view and shows the
	 * loading view before reloading.
	 */
	public void reload() {
		mWebView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.VISIBLE);
		mWebView.reload();
	}

	/**
	 * Adds to the bounded static log, which keeps the newest 2000 entries.
	 */
	public static void logConsoleMessage(String message) {
		log.add(message);
	}

	/**
	 * Checks run in a fixed order, so a shortcut extra wins over a notification extra, and both
	 * win over share and view actions. Anything else counts as a launcher start.
	 */
	private Utils.LaunchSource detectLaunchSource() {
		String action = mLaunchIntent.getAction();
		if (mLaunchIntent.hasExtra("FROM_SHORTCUT")) {
			return Utils.LaunchSource.SHORTCUT;
		} else if (mLaunchIntent.hasExtra("EXTRA_EVENT_ID")) { // extras from notification intent
			return Utils.LaunchSource.NOTIFICATION;
		} else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			return Utils.LaunchSource.SHARE;
		} else if (Intent.ACTION_VIEW.equals(action) && mLaunchIntent.getData() != null) {
			return Utils.LaunchSource.LINK;
		}
		return Utils.LaunchSource.LAUNCHER;
	}

	/**
	 * Creates the login manager and callback only once, while either is missing. The callback
	 * reports success with the access token, cancellation, or the error message back to the page.
	 */
	public void initFB() {
		if (facebookLoginLoginManager == null || facebookLoginCallbackManager == null) {
			facebookLoginCallbackManager = CallbackManager.Factory.create();
			facebookLoginLoginManager = LoginManager.getInstance();
			facebookLoginLoginManager.registerCallback(facebookLoginCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Utils.log("FacebookLogin: FacebookCallback.onSuccess()");
					mJavaScript.onFacebookLoginResult(true, loginResult.getAccessToken(), null);
				}

				@Override
				public void onCancel() {
					Utils.log("FacebookLogin: FacebookCallback.onCancel()");
					mJavaScript.onFacebookLoginResult(false, null, null);
				}

				@Override
				public void onError(FacebookException exception) {
					Utils.log("FacebookLogin: FacebookCallback.onError() " + exception.toString());
					mJavaScript.onFacebookLoginResult(false, null, exception.getMessage());
				}
			});
		}
	}
}
