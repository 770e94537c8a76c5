/*
 * Drives the activity's WebView hooks through Robolectric shadows and checks its uploads,
 * permission prompts, downloads and fullscreen video. Each test starts the activity with a main
 * intent and takes the WebChromeClient or DownloadListener registered on mWebView. It calls that
 * hook as the WebView would, then reads the intents the activity started, the values passed back
 * to the page, or the requests queued on the shadow DownloadManager. The received list collects
 * every value the activity hands to the file callback, null ones included, so a test can count
 * deliveries as well as check their contents.
 */
package com.telsatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

public class UploadTest extends PageTest {
    /**
     * Each array the activity delivers to the file callback is appended in order; a null entry
     * means a chooser was closed without files.
     */
    private final List<Uri[]> received = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = received::add;
    /**
     * The page asks for several files with one comma-joined accept string, which the first test
     * expects to reach the picker as two separate MIME types.
     */
    private final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"image/*,video/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    };

    /**
     * Registers a resolver for both capture actions so the package manager reports a camera app;
     * only the first test does this, and it then expects the chooser to offer image and video
     * capture.
     */
    private static void installCameraApp() {
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), app("org.camera"));
        }
    }

    /**
     * Fires the file chooser hook and returns the next intent started for a result. The first test
     * has to answer a permission prompt before the chooser starts, so callers grant the camera
     * permission beforehand.
     */
    private Intent openChooser(TelsatroActivity activity) {
        shadowOf(activity.mWebView).getWebChromeClient().onShowFileChooser(activity.mWebView, callback, params);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void uploadChooserAsksForCameraThenOffersCapture() {
        installCameraApp();
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        shadowOf(activity.mWebView).getWebChromeClient().onShowFileChooser(activity.mWebView, callback, params);
        // The chooser is started only after the camera prompt has been answered, which is why the
        // started intent is read after this call.
        answerPermission(activity, true);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped picker allows several files because params reports MODE_OPEN_MULTIPLE.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/*", "video/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Capture intents come as initial intents, image first and video second.
        Intent[] capture = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture[1].getAction());
        // Nothing reaches the page until the chooser returns.
        assertEquals(0, received.size());

        // RESULT_OK with no data is treated as a camera capture, so the page gets a single file
        // Uri whose path ends in .jpg.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, received.size());
        assertEquals("file", received.get(0)[0].getScheme());
        assertTrue(received.get(0)[0].getPath().endsWith(".jpg"));
    }

    @Test
    public void deniedCameraStillOpensTheChooser() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        shadowOf(activity.mWebView).getWebChromeClient().onShowFileChooser(activity.mWebView, callback, params);
        // Denying the camera still starts the chooser.
        answerPermission(activity, false);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void uploadResultsReachTheCallbackOnce() throws Exception {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri first = ShareInTest.image("a.png", 10, 10), second = ShareInTest.image("b.png", 10, 10);

        Intent chooser = openChooser(activity);
        // A multi-file pick arrives as ClipData, and the Uris must reach the page in clip order.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{first, second}, received.get(0));

        chooser = openChooser(activity);
        // A single pick arrives in the intent's data instead.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(second));
        assertArrayEquals(new Uri[]{second}, received.get(1));

        // Opening a second chooser while the first is pending answers the first with null. The
        // deliveries so far are: index 0 holds two Uris, index 1 holds one, and index 2 holds this
        // null.
        openChooser(activity);
        chooser = openChooser(activity);
        assertNull(received.get(2));
        // Cancelling gives a null array, index 3.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received.get(3));
        // A second result for the same already-answered chooser is dropped, so the count stays at
        // 4.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));
        assertEquals(4, received.size());
    }

    /**
     * Records the activity's answer as text in result: "grant " followed by the comma-joined
     * resources, or "deny". It stays null while the request is unanswered.
     */
    private static class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String result;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { result = "grant " + String.join(",", granted); }
        public void deny() { result = "deny"; }
    }

    @Test
    public void webPermissions() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
        List<String> located = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", (origin, allow, retain) -> located.add(origin + allow + retain));
        assertEquals(0, located.size());
        answerPermission(activity, true);
        chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", (origin, allow, retain) -> located.add(origin + allow + retain));
        assertEquals(List.of("https://webapp.exampletruefalse", "https://webapp.exampletruefalse"), located);

        // The microphone request waits for the runtime permission answer and is then granted in
        // full.
        Request audio = new Request("https://webapp.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        assertNull(audio.result);
        answerPermission(activity, true);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, audio.result);

        // With the camera already granted, the video request is granted at once, with no prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request video = new Request("https://webapp.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, video.result);

        // MIDI sysex is denied outright. Video from another origin is denied even though the
        // camera is granted.
        Request midi = new Request("https://webapp.example/", PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(midi);
        assertEquals("deny", midi.result);
        Request foreign = new Request("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(foreign);
        assertEquals("deny", foreign.result);
    }

    @Test
    public void downloadsAndSaveImageGoToDownloadManager() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // There is no content disposition, so the name is the URL's last segment "report" plus the
        // extension for application/pdf, giving "report.pdf" in the Downloads directory.
        shadowOf(activity.mWebView).getDownloadListener().onDownloadStart("https://webapp.example/files/report", "agent", null, "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        Uri destination = shadowOf(downloads.getRequest(0)).getDestination();
        assertEquals("report.pdf", destination.getLastPathSegment());
        assertTrue(destination.getPath().contains(Environment.DIRECTORY_DOWNLOADS));

        // An image hit whose value is not a URL still gets the save item in the menu, but invoking
        // item id 1 queues no download: the count stays at 1.
        shadowOf(activity.mWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "not a url"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.mWebView, null);
        assertEquals(activity.getString(R.string.context_save_image), menu.getItem(0).getTitle());
        menu.performIdentifierAction(1, 0);
        assertEquals(1, downloads.getRequestCount());

        // With a real image URL, the second request is named after the URL's last segment,
        // "cat.png".
        shadowOf(activity.mWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://webapp.example/img/cat.png"));
        menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.mWebView, null);
        menu.performIdentifierAction(1, 0);
        assertEquals("cat.png", shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void fullscreenVideoReplacesThePageAndComesBack() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
        // Made visible first so the hide step can be checked for restoring it.
        activity.mWebView.setVisibility(View.VISIBLE);
        View decor = activity.getWindow().getDecorView();
        // Saved so the test can check that leaving fullscreen restores exactly these flags.
        int flags = decor.getSystemUiVisibility();
        View video = new View(activity);
        boolean[] hidden = {false};

        // Showing a custom view hides the page, puts the video first in videoLayout and sets the
        // fullscreen flag.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, activity.mWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.videoLayout.getVisibility());
        assertEquals(video, activity.videoLayout.getChildAt(0));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // Hiding must call the view's callback, restore the saved flags, empty and hide
        // videoLayout, show the page again, and leave the activity running.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(flags, decor.getSystemUiVisibility());
        assertEquals(0, activity.videoLayout.getChildCount());
        assertEquals(View.GONE, activity.videoLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
