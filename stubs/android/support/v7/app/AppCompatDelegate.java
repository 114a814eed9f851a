/*
 * Stand-in for the support library's AppCompatDelegate: content and the menu inflater go to the
 * activity's Window, the lifecycle calls need nothing more here.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {

    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback is ignored in this stub.
     */
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(activity);
    }

    public void setContentView(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void setTitle(CharSequence title) {
        activity.getWindow().setTitle(title);
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    /**
     * Empty here, whereas the library installs a LayoutInflater factory that swaps platform
     * widgets for AppCompat ones.
     */
    public void installViewFactory() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onPostResume() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
