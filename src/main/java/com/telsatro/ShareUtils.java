/*
 * Turns the share intent that launched TelsatroActivity into calls on the JavaScript bridge. Text
 * goes to composePost. Images and videos become content URIs, each registered in
 * TelsatroActivity.shareUris under a path key, and are passed to composeMediaPost as quoted URLs
 * on the share scheme and host. If an I/O failure happens on Android M or later, storage read
 * permission is requested. androidShareText works the other way and sends text out of the app
 * through the system chooser.
 */
package com.telsatro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

class ShareUtils {

    /**
     * Reads the launch intent stored on TelsatroActivity. It is cleared only after a successful
     * handoff, so a failed share can be retried.
     */
    public static void share(Context context, final JavaScript jsInterface) {
        Utils.log("share");
        Intent intent = TelsatroActivity.mLaunchIntent;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();

        // A SEND with no MIME type, or a type other than image or video such as application/pdf,
        // is treated as text. Actions other than SEND and SEND_MULTIPLE are ignored and leave the
        // launch intent in place.
        if (Intent.ACTION_SEND.equals(action)) {
            if (type == null ||
                    !type.startsWith("image/") &&
                            !type.startsWith("video/")) {
                shareText(jsInterface, intent);
            } else {
                shareMedia(context, jsInterface, intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            shareMedia(context, jsInterface, intent);
        }
    }

    private static void shareText(JavaScript jsInterface, Intent intent) {
        try {
            // EXTRA_TEXT may be null for a non-text share, and it is passed through as it is.
            jsInterface.composePost(intent.getStringExtra(Intent.EXTRA_TEXT));
            TelsatroActivity.mLaunchIntent = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private static void shareMedia(Context context,
                                   final JavaScript jsInterface,
                                   Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        ArrayList<Uri> uris;
        switch (action) {
            case Intent.ACTION_SEND:
                uris = new ArrayList<>(1);
                uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                break;
            default:
                return;
        }
        // A share without the stream extra has no media to hand over.
        if (uris == null || uris.contains(null)) {
            return;
        }
        shareMediaUris(context, jsInterface, uris);
    }

    /**
     * Shares a single URI that does not come from the launch intent. It still clears mLaunchIntent
     * on success.
     */
    public static void shareMediaUri(Context context,
                                     final JavaScript jsInterface,
                                     final Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>(1);
        uris.add(uri);
        shareMediaUris(context, jsInterface, uris);
    }

    private static void shareMediaUris(Context context, JavaScript jsInterface,
                                       ArrayList<Uri> uris) {
        try {
            ContentResolver cr = context.getContentResolver();
            String url;
            int count = uris.size();
            // A new map replaces the previous one on every call, so keys from an earlier share are
            // dropped.
            TelsatroActivity.shareUris =
                    new HashMap<>(count * 2);
            StringBuilder sb = new StringBuilder();
            if (!jsInterface.useVarargs) {
                sb.append('[');
            }
            for (int i = 0; i < count; ++i) {
                Uri uri = uris.get(i);
                uri = Utils.scaleImageIfNecessary(context, uri);
                // Scaled images and camera pictures are plain files, whose type only the provider knows.
                if ("file".equals(uri.getScheme())) {
                    uri = FileProvider.getUriForFile(context, "com.telsatro.fileprovider", new File(uri.getPath()));
                }
                // The key is slash, MIME type, slash, index, for example /image/jpeg/0. The index
                // keeps keys unique when types repeat, and a type the resolver does not know
                // appears as null.
                url = "/" + cr.getType(uri) + "/" + i;
                // Opening and closing the stream only checks that the URI can be read. A
                // FileNotFoundException here is an IOException, so it skips the bridge call and
                // goes to the permission request.
                InputStream is = cr.openInputStream(uri);
                if (is != null) {
                    is.close();
                }

                sb.append('"')
                        .append(TelsatroClient.telsatroShareScheme).append("://")
                        .append(TelsatroClient.telsatroShareHost)
                        .append(url)
                        .append('"');

                if (i + 1 != count)
                    sb.append(',');

                // Records the URI under the same path that appears in the URL passed to the
                // bridge.
                TelsatroActivity.shareUris.put(url, uri);
            }
            if (!jsInterface.useVarargs) {
                sb.append(']');
            }

            jsInterface.composeMediaPost(sb.toString());
            TelsatroActivity.mLaunchIntent = null;
        } catch (IOException e) {
            // context must be an Activity here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity) context).requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        TelsatroActivity.PERMISSION_STORAGE_READ);
            } else {
                e.printStackTrace();
            }
        }
    }

    public static void androidShareText(Context context, final String text,
                                        final String subject) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The literal string undefined is treated as no subject.
        if (subject != null && !subject.equals("undefined")) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        sharingIntent.setType("text/plain");
        Intent chooserIntent = Intent.createChooser(sharingIntent, null);
        // Removes this app from the chooser, so text cannot be shared back into it. Excluding
        // components needs Android N or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new ComponentName[]{new ComponentName(context, TelsatroActivity.class)});
        }
        context.startActivity(chooserIntent);
    }
}
