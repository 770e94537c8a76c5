/*
 * Relays a share or image-capture launch to TelsatroActivity as a new explicit intent and then
 * closes; any other action only closes.
 */
package com.telsatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This trampoline forwards share and image-capture launches to TelsatroActivity. Only the action and
 * FROM_SHORTCUT are passed on.
 */
public class TelsatroProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log("TelsatroProxyActivity.onCreate()");

        Intent intent = null;
        String action = getIntent().getAction();
        Utils.log(action);

        if (Intent.ACTION_SEND.equals(action)) {
            intent = new Intent(Intent.ACTION_SEND, null, this, TelsatroActivity.class);
        } else if ("com.telsatro.action.IMAGE_CAPTURE".equals(action)) {
            intent = new Intent("com.telsatro.action.IMAGE_CAPTURE", null, this, TelsatroActivity.class);
        }

        if (intent != null) {
            intent.putExtra("FROM_SHORTCUT", true);
            startActivity(intent);
        }

        // Reached for every action, so the proxy neither stays open nor remains in the
        // recent-tasks list.
        finishAndRemoveTask();
    }
}
