package com.torteria.blokker;

import android.app.Activity;

/**
 * Base of the app's screens. They call requestWindowFeature before setContentView, so this stays a
 * plain Activity.
 */
public class BaseActivity extends Activity {
}
