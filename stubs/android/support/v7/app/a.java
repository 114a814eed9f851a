/*
 * Stand-in for the support library's action bar: b() hides the activity's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class a {

    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    public void b() {
        bar.hide();
    }
}
