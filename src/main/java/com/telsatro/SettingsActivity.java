/*
 * A preferences screen built from pref_general inside a single fragment. The token entry shows the
 * Firebase Cloud Messaging registration token once it arrives, and tapping it copies that text to
 * the clipboard. The log entry writes the lines held in TelsatroActivity.log to a cache file and
 * opens it through a FileProvider URI in one specific viewer package. The action bar's Up button
 * closes the screen.
 */
package com.telsatro;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GeneralPreferenceFragment())
                .commit();
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        // getActionBar returns null when the theme has no action bar, and in that case the Up
        // button is skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_vector_close_24dp);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity accepts fragments named in launch intents only if this returns true,
        // and only these two classes are allowed.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            final Preference token = findPreference("token");
            // The token arrives asynchronously, possibly after the fragment has gone, so the
            // listener looks the preference up again and checks for null. A failed task leaves the
            // summary as defined in the XML.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Preference tokenPref = findPreference("token");
                            if (tokenPref != null) {
                                tokenPref.setSummary(task.getResult());
                            }
                        }
                    });
            // Copies whatever the summary holds at tap time, which is the XML text if the token
            // has not arrived yet. Returns true only when the clipboard service was found.
            token.setOnPreferenceClickListener(preference -> {
                Log.d("telsatro", "FCM Token copied to clipboard");
                ClipboardManager clipboard =
                        (ClipboardManager)
                                getActivity()
                                        .getApplicationContext()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("token", token.getSummary());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.toast_clipboard, Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            });
            Preference viewLog = findPreference("log");
            viewLog.setOnPreferenceClickListener(preference -> {
                // A directory that already exists is fine here, because the result of mkdir is
                // ignored.
                File dir = new File(getActivity().getApplicationContext().getCacheDir(), "log");
                dir.mkdir();
                File file = new File(dir, "msg.txt");
                // The file is rewritten only when the log has lines. With an empty or null log, a
                // file written earlier, if one exists, is shown instead.
                if (TelsatroActivity.log != null && TelsatroActivity.log.size() != 0) {
                    try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
                        for (String s : TelsatroActivity.log) {
                            w.write(s);
                            w.write('\n');
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If no file was ever written, the tap does nothing.
                if (file.exists()) {
                    Uri path = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                            "com.telsatro.fileprovider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Typed as HTML to suit the HTML viewer package targeted below.
                    intent.setDataAndType(path, "text/html");
                    String title = getActivity().getApplicationContext().getResources().getString(R.string.pref_title_log);
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                    // FileProvider URIs use the content scheme, so the viewer gets read permission
                    // for this one file.
                    if ("content".equals(path.getScheme()))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Restricts the intent to that package. If the package is not installed, the
                    // ActivityNotFoundException is caught and nothing opens.
                    intent.setPackage("com.android.htmlviewer");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                return false;
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The Up button, which setupActionBar turned into a close icon, finishes the activity.
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
