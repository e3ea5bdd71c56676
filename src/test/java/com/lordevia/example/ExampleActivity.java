package com.lordevia.example;

import android.app.Activity;

/** The host app's launcher activity. */
public class ExampleActivity extends Activity {
}
