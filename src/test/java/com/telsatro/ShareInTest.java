/*
 * Tests content shared into the app and launcher shortcuts by starting TelsatroActivity with send
 * intents and reading the page calls they produce. Shared text goes to composePost and shared
 * images to composeMediaPost as URLs on a local host, which the WebView client serves from the
 * shared Uris, scaling large images. Other tests cover a storage permission request when a shared
 * file is unreadable, the proxy activity that forwards shortcut intents, and a take-picture
 * shortcut that asks for the camera, captures into a provider Uri and posts the result.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShareInTest extends PageTest {
    /**
     * Writes a PNG of the given size into the external cache and returns its content Uri under the
     * app's FileProvider authority.
     */
    static Uri image(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.telsatro.fileprovider", file);
    }

    static WebResourceResponse serve(TelsatroActivity activity, String url) {
        // A minimal GET for a subframe with no headers, enough for the activity's WebView client
        // to decide whether to serve it.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Returns null when the client does not handle the URL.
        return shadowOf(activity.mWebView).getWebViewClient().shouldInterceptRequest(activity.mWebView, request);
    }

    @Test
    public void sharedTextReachesThePageAfterLogin() {
        TelsatroActivity activity = start(intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a b&c"));
        assertEquals("share", activity.launchSource.toString());
        calls();
        bridge(activity).postEvent(20);
        // The text is form-encoded: the space becomes "+" and "&" becomes "%26".
        assertEquals(Arrays.asList("composePost(\"a+b%26c\")"), calls());
        bridge(activity).postEvent(20);
        // The share is delivered only once.
        assertEquals(0, calls().size());
    }

    @Test
    public void sharedImagesAreScaledAndServedToThePage() throws Exception {
        Uri small = image("small.png", 100, 50);
        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(image("big.png", 2400, 1200), small));
        TelsatroActivity activity = start(intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        calls();
        bridge(activity).postEvent(20);
        // Index follows the share order; the 2400 by 1200 image is served as webp, the small one
        // stays png.
        assertEquals(Arrays.asList("composeMediaPost(undefined,[\"https://webview.app.example/image/webp/0\",\"https://webview.app.example/image/png/1\"])"), calls());

        WebResourceResponse scaled = serve(activity, "https://webview.app.example/image/webp/0");
        assertEquals("image/webp", scaled.getMimeType());
        assertEquals("*", scaled.getResponseHeaders().get("Access-Control-Allow-Origin"));
        Bitmap bitmap = BitmapFactory.decodeStream(scaled.getData());
        // Scaled from 2400 by 1200 to 2000 by 1000, keeping the 2:1 aspect.
        assertEquals(2000, bitmap.getWidth());
        assertEquals(1000, bitmap.getHeight());
        // Served paths map back to the shared Uris.
        assertEquals(TelsatroActivity.shareUris.get("/image/png/1"), small);
        // Another host with the same path is not served.
        assertNull(serve(activity, "https://webapp.example/image/png/1"));

        // With varargs on, a single image is passed as a string rather than an array, and
        // numbering starts again at 0.
        bridge(activity).useVarargs = true;
        activity.onNewIntent(intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, small));
        assertEquals(Arrays.asList("composeMediaPost(undefined,\"https://webview.app.example/image/png/0\")"), calls());
        // Sends with no stream produce no call.
        activity.onNewIntent(intent(Intent.ACTION_SEND).setType("image/png"));
        activity.onNewIntent(intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"));
        assertEquals(0, calls().size());
    }

    @Test
    public void unreadableShareAsksForStorageAndSharesAgainWhenGranted() throws Exception {
        Uri uri = image("later.png", 10, 10);
        File missing = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "later.png");
        // Deleting the file leaves a Uri that cannot be read.
        assertTrue(missing.delete());
        TelsatroActivity activity = start(intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        calls();
        bridge(activity).postEvent(20);
        // Nothing reaches the page; the app asks for storage read permission instead.
        assertEquals(0, calls().size());
        assertEquals(TelsatroActivity.PERMISSION_STORAGE_READ, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        image("later.png", 10, 10);
        // Once the file exists again and permission is granted, the same share goes through.
        answerPermission(activity, true);
        assertEquals(Arrays.asList("composeMediaPost(undefined,[\"https://webview.app.example/image/png/0\"])"), calls());

        assertTrue(missing.delete());
        activity.onNewIntent(intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        answerPermission(activity, false);
        // When refused, the pending intent is dropped and a toast explains why.
        assertNull(TelsatroActivity.mLaunchIntent);
        assertEquals(activity.getString(R.string.toast_permission_storage_read), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherShortcutsGoThroughTheProxy() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo launcher = packages.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), TelsatroActivity.class), PackageManager.GET_META_DATA);
        List<Intent> shortcuts = new ArrayList<>();
        // The shortcuts resource id comes from the launcher activity's meta-data.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            // Each intent element gives an action and a target class to launch.
            if (event == XmlResourceParser.START_TAG && xml.getName().equals("intent")) {
                String ns = "http://schemas.android.com/apk/res/android";
                shortcuts.add(new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass")));
            }
        }
        assertEquals(2, shortcuts.size());
        for (Intent shortcut : shortcuts) {
            Activity proxy = Robolectric.buildActivity(TelsatroProxyActivity.class, shortcut).create().get();
            Intent forwarded = shadowOf(proxy).getNextStartedActivity();
            assertEquals(shortcut.getAction(), forwarded.getAction());
            assertEquals(TelsatroActivity.class.getName(), forwarded.getComponent().getClassName());
            // The proxy forwards the shortcut's action to TelsatroActivity, marks it as from a
            // shortcut, and finishes.
            assertTrue(forwarded.getBooleanExtra("FROM_SHORTCUT", false));
            assertTrue(proxy.isFinishing());
        }
        // An unknown action starts nothing, yet the proxy still finishes.
        Activity proxy = Robolectric.buildActivity(TelsatroProxyActivity.class, new Intent("other")).create().get();
        assertNull(shadowOf(proxy).getNextStartedActivity());
        assertTrue(proxy.isFinishing());

        TelsatroActivity activity = start(intent(Intent.ACTION_SEND).putExtra("FROM_SHORTCUT", true));
        assertEquals("shortcut", activity.launchSource.toString());
        calls();
        bridge(activity).postEvent(20);
        // A shortcut send without text opens an empty post; a new intent repeats it at once.
        assertEquals(Arrays.asList("composePost(\"\")"), calls());
        activity.onNewIntent(intent(Intent.ACTION_SEND).putExtra("FROM_SHORTCUT", true));
        assertEquals(Arrays.asList("composePost(\"\")"), calls());
    }

    @Test
    public void takePictureShortcutAsksForCameraCapturesAndPosts() throws Exception {
        // A camera app must resolve for capture intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("org.camera"));
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        bridge(activity).postEvent(20);
        Intent takePicture = intent("com.telsatro.action.IMAGE_CAPTURE").putExtra("FROM_SHORTCUT", true);

        activity.onNewIntent(takePicture);
        // The first capture asks for permission under the video request code.
        assertEquals(TelsatroActivity.PERMISSION_VIDEO, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(activity, false);
        // Refused permission starts no capture.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onNewIntent(takePicture);
        answerPermission(activity, true);
        // The capture writes to a content Uri from the app's FileProvider.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telsatro.fileprovider", output.getAuthority());

        activity.onNewIntent(takePicture);
        // With permission already held, the capture starts without asking again.
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        calls();
        // A RESULT_OK with no data is enough; the app reads the image it asked to be written to
        // the output Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("composeMediaPost(undefined,[\"https://webview.app.example/image/jpeg/0\"])"), calls());
    }
}
