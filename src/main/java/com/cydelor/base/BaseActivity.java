/*
 * Gives every activity built on it the shared AppConfig and a Handler that runs posted work on the
 * main thread.
 */
package com.cydelor.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app's activities: the shared config and a Handler on the main looper.
 */
public class BaseActivity extends Activity {
    protected AppConfig appConfig = AppConfig.getInstance();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
}
