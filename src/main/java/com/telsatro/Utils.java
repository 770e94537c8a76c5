/*
 * Static helpers for the activity that hosts the web app. They log, read and write preferences,
 * classify URIs by host and path, and send outside links to other apps or custom tabs. They also
 * build the JSON messages given to the page: manifest, insets, install referrer and cell list.
 * Other helpers downscale picked images and purge old cache files. State is shared through static
 * fields of TelsatroActivity: tryGetInstallReferrer stores the referrer and either passes it to
 * JavaScript or sets sendReferrer, and buildJsonManifest includes that referrer and clears
 * sendReferrer.
 */
package com.telsatro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsatro.firebase.AnalyticsBundleTypeAdapterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Writes to logcat under the tag "WebApp" only when isDebuggable is true; in other builds the
     * message is dropped.
     */
    public static void log(String message) {
        if (isDebuggable()) {
            Log.d("WebApp", message);
        }
    }

    public static void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value replaces the static flag only when the key exists; otherwise the flag's
        // current value serves as the default and is kept.
        TelsatroActivity.backMovesTaskBack = preferences.getBoolean("back_moves_task_back", TelsatroActivity.backMovesTaskBack);
    }

    /**
     * Delivers the token in-process through LocalBroadcastManager with action "SEND_TOKEN" and
     * extra "TOKEN"; only receivers registered on the same local manager for that action get it,
     * and with none registered nothing happens.
     */
    public static void sendToken(Context context, String token) {
        Intent intent = new Intent();
        intent.setAction("SEND_TOKEN");
        intent.putExtra("TOKEN", token);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True only on a host accepted by isTelsatroDomain with a path starting "/e/", "/en/" or
     * "/cs/" or equal to "/privacy" or "/terms". Example: "/en/help" on the server host gives
     * true, while "/en" gives false because the prefix test needs the trailing slash. A URI
     * without a path gives false.
     */
    public static boolean isTelsatroExcludedPage(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        return isTelsatroDomain(uri)
            && (path.startsWith("/e/") || path.startsWith("/en/") || path.startsWith("/cs/")
            || path.equals("/privacy") || path.equals("/terms"));
    }

    /**
     * True only for the exact, case-sensitive path "/MailConfirmation.do" on an accepted host; a
     * query string does not matter because getPath leaves it out.
     */
    public static boolean isTelsatroHandledUri(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        if (Utils.isTelsatroDomain(uri)) {
            return path.equals("/MailConfirmation.do");
        } else {
            return false;
        }
    }

    /**
     * Compares the URI host with the host of TelsatroActivity.serverUrl and with the fixed name
     * "webapp.example". The match is case-sensitive, and Objects.equals also treats two null hosts
     * as equal.
     */
    public static boolean isTelsatroDomain(Uri uri) {
        String host = uri.getHost();
        return Objects.equals(host, TelsatroActivity.serverUrl.getHost()) || Objects.equals(host, "webapp.example");
    }

    /**
     * With a null or empty package the intent is left unpinned, so the system chooses the app that
     * shows the custom tab.
     */
    public static void openUrlCustomTab(Context context, Uri url, String packageName) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (packageName != null && !packageName.isEmpty()) {
            customTabsIntent.intent.setPackage(packageName);
        }
        customTabsIntent.launchUrl(context, url);
    }

    /**
     * Gathers every activity that can view the URL except this app's own package and its
     * sub-packages, so the link never loops back here. If exactly one of those apps also offers a
     * custom tabs service, the URL opens there in a custom tab; otherwise a chooser is shown.
     * Example: two browsers that both support custom tabs make the list size 2, so the chooser
     * path is taken.
     */
    public static void openUrlNotInTelsatro(Activity activity, Uri url) {
        PackageManager pm = activity.getPackageManager();

        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, url), 0);
        List<Intent> filteredApps = new ArrayList<>();
        List<String> filteredAppCustomTabs = new ArrayList<>();
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;

            // Ignore this app itself
            if (packageName.equals("com.telsatro") || packageName.startsWith("com.telsatro.")) {
                continue;
            }

            // Each remaining app gets its own explicit intent pinned to its package, which later
            // becomes one entry in the chooser.
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            intent.setPackage(packageName);
            filteredApps.add(intent);

            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            // resolveService returns null when the package has no service for the custom tabs
            // connection action, so only packages with a non-null result are counted.
            ResolveInfo customTabsSupportApp = pm.resolveService(serviceIntent, 0);
            if (customTabsSupportApp != null) {
                filteredAppCustomTabs.add(packageName);
            }
        }

        if (filteredAppCustomTabs.size() == 1) {
            // Open in a custom tab if there is exactly one application that supports them
            openUrlCustomTab(activity, url, filteredAppCustomTabs.get(0));
            return;
        }

        // The chooser wraps an empty intent, so the targets it offers are the ones put into
        // EXTRA_INITIAL_INTENTS below.
        Intent chooserIntent = Intent.createChooser(new Intent(), activity.getResources().getString(R.string.intent_open_with));
        if (filteredApps.size() > 0) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filteredApps.toArray(new Parcelable[0]));
        } else {
            // No other app handles the URL, so offer every installed browser instead
            List<ResolveInfo> browsers = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")), 0);
            List<Intent> browsersIntents = new ArrayList<>();
            for (ResolveInfo app : browsers) {
                // The probe query only finds browsers; each browser's intent still carries the
                // original URL, not the probe address.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                intent.setPackage(app.activityInfo.packageName);
                browsersIntents.add(intent);
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, browsersIntents.toArray(new Parcelable[0]));
        }
        activity.startActivity(chooserIntent);
    }

    /**
     * Starts an activity only if some app resolves the intent; otherwise the click is ignored,
     * which avoids ActivityNotFoundException.
     */
    public static void handleSchemeClick(Context context, Uri url, String action) {
        Intent tapIntent = new Intent(action, url);
        if (tapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(tapIntent);
        }
    }

    /**
     * A null insets object gives all zeros. The values are raw system window insets, and the
     * "units" field marks them as pixels. Example: top 63 and bottom 126 give
     * {"units":"px","top":63,"right":0,"bottom":126,"left":0}.
     */
    public static JSONObject buildJsonFromInsets(TelsatroActivity activity, WindowInsetsCompat insets) {
        JSONObject insetsJSON = new JSONObject();

        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;

        if (insets != null) {
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            left = insets.getSystemWindowInsetLeft();
        }

        try {
            insetsJSON.put("units", "px");
            insetsJSON.put("top", top);
            insetsJSON.put("right", right);
            insetsJSON.put("bottom", bottom);
            insetsJSON.put("left", left);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.log(insetsJSON.toString());
        return insetsJSON;
    }

    /**
     * Copies the seven fields of the install referrer response into snake_case keys, keeping
     * timestamps in seconds as returned. If an exception occurs, it is printed and the partly
     * filled object is still returned.
     */
    public static JSONObject buildJsonReferrer(ReferrerDetails response) {
        JSONObject referrerJSON = new JSONObject();

        try {
            referrerJSON.put("install_referrer", response.getInstallReferrer());
            referrerJSON.put("referrer_click_timestamp_seconds", response.getReferrerClickTimestampSeconds());
            referrerJSON.put("install_begin_timestamp_seconds", response.getInstallBeginTimestampSeconds());
            referrerJSON.put("referrer_click_timestamp_server_seconds", response.getReferrerClickTimestampServerSeconds());
            referrerJSON.put("install_begin_timestamp_server_seconds", response.getInstallBeginTimestampServerSeconds());
            referrerJSON.put("install_version", response.getInstallVersion());
            referrerJSON.put("google_play_instant", response.getGooglePlayInstantParam());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.log(referrerJSON.toString());
        return referrerJSON;
    }

    /**
     * Builds the message for the page. It holds a "manifest" with protocol version, launch source,
     * platform, feature flags and Android app, OS, device and display data, plus "insets" and,
     * when known, the install "referrer". A JSONException stops the build, and whatever was filled
     * in up to that point is returned.
     */
    public static JSONObject buildJsonManifest(TelsatroActivity activity, WindowInsetsCompat insets) {
        JSONObject messageJSON = new JSONObject();

        try {
            // Build manifest
            JSONObject manifestJSON = new JSONObject();

            // Build protocol version
            JSONObject protocolJSON = new JSONObject();
            protocolJSON.put("version", 11);
            manifestJSON.put("protocol", protocolJSON);

            manifestJSON.put("launchSource", activity.launchSource.toString());
            manifestJSON.put("platform", "android");

            JSONObject featuresJSON = new JSONObject();
            featuresJSON.put("facebookLogin", true);
            // googlePayments is fixed at build time through BuildConfig; the other three feature
            // flags are always true.
            featuresJSON.put("googlePayments", BuildConfig.GOOGLE_PAYMENTS);
            featuresJSON.put("shareExternal", true);
            featuresJSON.put("firebaseAnalytics", true);
            manifestJSON.put("features", featuresJSON);

            // Build android parameters
            JSONObject androidJSON = new JSONObject();

            JSONObject appJSON = new JSONObject();
            try {
                // If the package lookup fails, "app" is sent as an empty object and the rest of
                // the manifest is still built.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                appJSON.put("versionName", pInfo.versionName);
                appJSON.put("versionCode", pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            androidJSON.put("app", appJSON);

            JSONObject osJSON = new JSONObject();
            osJSON.put("sdk", Build.VERSION.SDK_INT);
            androidJSON.put("os", osJSON);

            JSONObject deviceJSON = new JSONObject();
            deviceJSON.put("brand", Build.BRAND);
            deviceJSON.put("device", Build.DEVICE);
            deviceJSON.put("hardware", Build.HARDWARE);
            deviceJSON.put("manufacturer", Build.MANUFACTURER);
            deviceJSON.put("model", Build.MODEL);
            deviceJSON.put("product", Build.PRODUCT);
            androidJSON.put("device", deviceJSON);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the full display size, including areas covered by system
            // bars.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            JSONObject displayJSON = new JSONObject();
            displayJSON.put("density", displayMetrics.density);
            displayJSON.put("densityDpi", displayMetrics.densityDpi);
            displayJSON.put("heightPixels", displayMetrics.heightPixels);
            displayJSON.put("scaledDensity", displayMetrics.scaledDensity);
            displayJSON.put("widthPixels", displayMetrics.widthPixels);
            displayJSON.put("xdpi", displayMetrics.xdpi);
            displayJSON.put("ydpi", displayMetrics.ydpi);
            androidJSON.put("display", displayJSON);
            manifestJSON.put("android", androidJSON);

            messageJSON.put("manifest", manifestJSON);

            // Append insets
            messageJSON.put("insets", buildJsonFromInsets(activity, insets));

            // sendReferrer is the flag tryGetInstallReferrer sets when the activity had not
            // started yet; putting the referrer into this message counts as delivering it, so the
            // flag is cleared.
            if (TelsatroActivity.referrer != null) {
                messageJSON.put("referrer", TelsatroActivity.referrer);
                TelsatroActivity.sendReferrer = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.log(messageJSON.toString());
        return messageJSON;
    }

    /**
     * Builds one cell entry. For LTE the caller passes the TAC as locationAreaCode and the CI as
     * cellId, so every radio type uses the same keys.
     */
    public static JSONObject createCell(String radioType, int mcc, int mnc, int lac, int cid) throws JSONException {
        JSONObject cell = new JSONObject();
        cell.put("radioType", radioType);
        cell.put("mobileCountryCode", mcc);
        cell.put("mobileNetworkCode", mnc);
        cell.put("locationAreaCode", lac);
        cell.put("cellId", cid);
        return cell;
    }

    /**
     * Returns {"cells":[...]} as a string, listing registered GSM, WCDMA and LTE cells. Without
     * ACCESS_COARSE_LOCATION the list is empty rather than an error. Example: one registered LTE
     * cell gives {"cells":[{"radioType":"lte",...}]}.
     */
    public static String buildJsonCells(Context context) {
        JSONObject cellsJSON = new JSONObject();
        JSONArray cellsListJSON = new JSONArray();

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The list is null when cell info is unavailable.
                List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                for (CellInfo cellInfo : allCellInfo != null ? allCellInfo : Collections.<CellInfo>emptyList()) {
                    // Entries the device is not registered on are skipped.
                    if (!cellInfo.isRegistered()) {
                        continue;
                    }

                    JSONObject cellJSON = null;
                    if (cellInfo instanceof CellInfoGsm) {
                        CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                        cellJSON = createCell("gsm", cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getLac(), cellIdentity.getCid());
                    } else if (cellInfo instanceof CellInfoCdma) {
                        ((CellInfoCdma) cellInfo).getCellIdentity();
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        cellJSON = createCell("wcdma", cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getLac(), cellIdentity.getCid());
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                        cellJSON = createCell("lte", cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getTac(), cellIdentity.getCi());
                    }
                    // Cell types not matched above leave cellJSON null and are left out of the
                    // array.
                    if (cellJSON != null) {
                        cellsListJSON.put(cellJSON);
                    }
                }
            }

            cellsJSON.put("cells", cellsListJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cellsJSON.toString();
    }

    /**
     * Returns the original Uri when the longer side is at most maxImageSize or when an IOException
     * or NullPointerException occurs. Otherwise it returns a file Uri to a new WebP in the
     * external cache, with the longer side exactly 2000 pixels and EXIF rotation applied.
     */
    public static Uri scaleImageIfNecessary(Context context, Uri uri) {
        /*
         * Limit maximum dimension of the selected image to maxImageSize.
         * Change image format to WebP (Lossy, 90%)
         */
        int maxImageSize = 2000;

        InputStream imageInputStream = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            // Read raw image size
            imageInputStream = resolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are decoded. The stream is consumed, so each later pass opens a new one.
            BitmapFactory.decodeStream(imageInputStream, null, options);
            imageInputStream.close();

            // Detect if we need to scale down the image
            int originalMaxSize = Math.max(options.outWidth, options.outHeight);
            // Example: a 1800x1200 image has a longer side of 1800, which is at most 2000, so the
            // original Uri comes back without re-encoding or rotation.
            if (originalMaxSize <= maxImageSize) {
                return uri;
            }

            // Get image Orientation (for rotating)
            imageInputStream = resolver.openInputStream(uri);
            ExifInterface exif = new ExifInterface(imageInputStream);
            // Orientation is read from EXIF before decoding because a decoded bitmap carries no
            // EXIF data; the default 0 is ExifInterface's undefined value, so no rotation is
            // applied.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            imageInputStream.close();

            // Scale down the image
            // Decode a subsampled bitmap first to limit memory use
            imageInputStream = resolver.openInputStream(uri);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Integer division gives a coarse factor that is used only from 2 upward, and the
            // decoder rounds it down to a power of two. Example: 6000x4000 gives 6000/2000 = 3,
            // rounded to 2, so the decoded bitmap is 3000x2000. A 3000x2000 image gives 1, so it
            // is decoded at full size.
            int scale = originalMaxSize / maxImageSize;
            if (scale >= 2) {
                options2.inSampleSize = scale;
            }
            // decodeStream returns null for data it cannot decode; the NullPointerException from
            // temp.getWidth is caught below, and the original Uri is returned.
            Bitmap temp = BitmapFactory.decodeStream(imageInputStream, null, options2);
            imageInputStream.close();

            int width = temp.getWidth();
            int height = temp.getHeight();
            // Dividing by the ratio brings the longer side to exactly 2000 and keeps the aspect
            // ratio up to rounding. Example: 3000x2000 gives a ratio of 1.5 and a result of
            // 2000x1333.
            float ratio = Math.max(width, height) / (float) maxImageSize;
            width = Math.round(width / ratio);
            height = Math.round(height / ratio);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(temp, width, height, true);

            // Correct the image orientation
            int rotationAngle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotationAngle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotationAngle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotationAngle = 270; break;
            }
            // Rotation runs after scaling, so the matrix works on the smaller bitmap; for 90 and
            // 270 degrees the output's width and height swap. Other orientation values, including
            // mirrored ones, leave the pixels as they are.
            if (rotationAngle > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationAngle);
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, matrix, true);
            }

            // Compress and save new image
            File tempFile = File.createTempFile("image", ".webp", context.getExternalCacheDir());
            FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
            scaledBitmap.compress(Bitmap.CompressFormat.WEBP, 90, tempOutputStream);
            tempOutputStream.close();
            return Uri.fromFile(tempFile);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Closes a stream that an exception left open; closing a closed one again is harmless.
            if (imageInputStream != null) {
                try {
                    imageInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Fallback to original image
        return uri;
    }

    /**
     * Deletes plain files in the external cache directory that were last modified more than 12 ×
     * 3,600,000 = 43,200,000 ms ago. Subdirectories and their contents are skipped, and the result
     * of delete is ignored. Example: a file last changed 13 hours ago is removed, and one changed
     * 11 hours ago stays.
     */
    public static void purgeOldCache(Context context) {
        File cacheFolder = context.getExternalCacheDir();
        if (cacheFolder == null) {
            return;
        }

        File[] files = cacheFolder.listFiles();
        long timeNow = System.currentTimeMillis();
        long timeLimit = 43200000L; // 12 hours
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            if ((timeNow - file.lastModified()) > timeLimit) {
                file.delete();
            }
        }
    }

    /**
     * Restores the saved referrer JSON into TelsatroActivity.referrer and loads the
     * try_get_referrer flag. A stored string that does not parse leaves referrer unchanged, and
     * the flag keeps its current value when the key is absent.
     */
    public static void loadPreferencesReferrer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains(KEY_REFERRER)) {
            final String referrerJson = preferences.getString(KEY_REFERRER, null);
            if (referrerJson != null) {
                try {
                    TelsatroActivity.referrer = new JSONObject(referrerJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        TelsatroActivity.tryGetReferrer = preferences.getBoolean("try_get_referrer", TelsatroActivity.tryGetReferrer);
    }

    /**
     * referrer is written only when it is non-null, so this method never erases a previously saved
     * referrer; apply writes in the background.
     */
    public static void savePreferencesReferrer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (TelsatroActivity.referrer != null) {
            editor.putString(KEY_REFERRER, TelsatroActivity.referrer.toString());
        }
        editor.putBoolean("try_get_referrer", TelsatroActivity.tryGetReferrer);
        editor.apply();
    }

    /**
     * Reuses a single client kept on the activity. On an OK setup result with a ready client, it
     * turns the referrer into JSON, sets tryGetReferrer to false, saves both, and ends the
     * connection. If the activity has started, the referrer goes to the page's JavaScript at once;
     * otherwise sendReferrer is set so it waits for later delivery, for example in the manifest.
     * Other response codes and disconnects do nothing, so tryGetReferrer stays as it was and a
     * later call can try again.
     */
    public static void tryGetInstallReferrer(TelsatroActivity telsatroActivity) {
        Utils.log("tryGetInstallReferrer()");
        if (telsatroActivity.referrerClient == null) {
            telsatroActivity.referrerClient = InstallReferrerClient.newBuilder(telsatroActivity).build();
        }
        telsatroActivity.referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Utils.log("onInstallReferrerSetupFinished()");
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK: {
                        // Connection established
                        if (telsatroActivity.referrerClient.isReady()) {
                            try {
                                ReferrerDetails response = telsatroActivity.referrerClient.getInstallReferrer();
                                TelsatroActivity.referrer = Utils.buildJsonReferrer(response);
                                TelsatroActivity.tryGetReferrer = false;
                                Utils.savePreferencesReferrer(telsatroActivity);
                                telsatroActivity.referrerClient.endConnection();
                                if (telsatroActivity.started) {
                                    telsatroActivity.getJavaScript().noticeReferrer(TelsatroActivity.referrer);
                                } else {
                                    TelsatroActivity.sendReferrer = true;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public static Uri upgradeFromHttp(Uri url) {
        String scheme = url.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http")) {
            return new Uri.Builder()
                .scheme("https")
                .encodedOpaquePart(url.getEncodedSchemeSpecificPart())
                .encodedFragment(url.getEncodedFragment())
                .build();
        }
        return url;
    }

    public static boolean containsType(String[] acceptedTypes, String mimeType) {
        for (String acceptedType : acceptedTypes) {
            if (acceptedType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null string or the literal text "undefined" gives null without parsing. The registered
     * factory lets Gson build a Bundle, and a new Gson is created on each call.
     */
    public static Bundle jsonStringToBundle(final String bundleString) {
        if (bundleString == null || bundleString.equals("undefined")) {
            return null;
        }
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new AnalyticsBundleTypeAdapterFactory()).create();
        return gson.fromJson(bundleString, Bundle.class);
    }

    public static boolean isDebuggable() {
        return BuildConfig.DEBUG;
    }

    /**
     * Each constant carries the lower-case text that toString returns, and buildJsonManifest
     * writes that text into the manifest's launchSource field.
     */
    public enum LaunchSource {
        NOTIFICATION("notification"),
        SHARE("share"),
        SHORTCUT("shortcut"),
        LINK("link"),
        LAUNCHER("launcher");

        private final String source;

        LaunchSource(String s) {
            source = s;
        }

        @Override
        public String toString() {
            return source;
        }
    }

    /**
     * The load and save methods both use this key, so the stored referrer JSON is read back from
     * the same preference entry it was written to.
     */
    public static final String KEY_REFERRER = "referrer";
}
