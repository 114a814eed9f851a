/*
 * Stand-in for the support library's AppCompatActivity, which can't be had here: a plain Activity
 * whose getSupportActionBar gives its action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity directly and uses no AppCompatDelegate, unlike the library's class.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        final android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
