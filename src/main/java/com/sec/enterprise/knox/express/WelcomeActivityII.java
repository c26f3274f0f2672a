/*
 * Screenless launcher that forwards to the container-entry action when the platform supports it
 * and a container exists, and otherwise finishes at once. It mirrors WelcomeActivity's forwarding
 * path, reusing that class's action constant, and keeps a static reference to itself from onCreate
 * until onDestroy.
 */
package com.sec.enterprise.knox.express;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class WelcomeActivityII extends Activity {

    private static final String TAG = "MyKNOX:WelcomeActivity2";

    private static WelcomeActivityII thisActivityInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");

        // Try to start the MyKNOX container in new task. 
        thisActivityInstance = this;
        // Unlike WelcomeActivity there is no layout fallback: without a container the activity
        // simply finishes.
        if (Utils.isEasyRemoveSupportedPlatform() && ExpressApp.isMyKnoxContainerCreated()) {
            startMyKNOXContainer();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thisActivityInstance = null;
    }

    public static WelcomeActivityII getInstance() {
        return thisActivityInstance;
    }
    
    private void startMyKNOXContainer() {
        try {
            // Start the main activity of MyKNOX container as a new task.
            Log.i(TAG, "send intent ACTION_START_MYKNOX start");
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_INTENT, getIntent());
            intent.setAction(WelcomeActivity.INTENT_ENTER_KNOX_CONTAINER);
            intent.setPackage("com.sec.knox.switcher");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            ExpressApp.isSendIntentEnterKnoxMode = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Finishes whether or not the start succeeded, so this activity never stays in the back
        // stack.
        finish();
    }
}
