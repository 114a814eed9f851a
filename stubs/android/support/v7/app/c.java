/*
 * Stand-in for the support library's activity base that MainActivity extends: an
 * AppCompatActivity whose g() gives its action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class c extends AppCompatActivity {

    public a g() {
        final ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
