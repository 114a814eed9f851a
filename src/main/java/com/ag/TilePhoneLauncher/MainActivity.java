/*
 * Drives a simplified phone home screen made of 15 tile buttons. The first 14 tiles hold saved
 * contacts. The last tile opens the dialer in active mode or the settings screen in setup mode. A
 * static mode value changes only through transitionMode, and each setMode call redraws the tiles
 * and forwards the new mode to the Watcher service over a bound Messenger, starting Watcher or
 * binding to it when no connection exists yet. Contacts and the dialer and SMS flags live in
 * default SharedPreferences, and picks, calls, the dialer and settings all report back through
 * onActivityResult, which then sets the mode again.
 */
package com.ag.TilePhoneLauncher;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    Resources resources;
    /**
     * Tiles in screen order, three per row across five rows. Indexes 0 to 13 are contact tiles,
     * and index 14 is the dialer/settings tile, which many methods reach through buttons.length -
     * 1.
     */
    private final ButtonWrapper[] buttons = new ButtonWrapper[15];
    /**
     * Holds the contact list, indexed like buttons, plus the showDialer and showSms flags.
     * refreshButtons reads an entry for every one of the 15 tiles, so the list must cover all of
     * them.
     */
    private final ContactBook settings = new ContactBook();
    private ImageView imageView;
    /**
     * Static, so the current mode is shared by all instances and survives a new activity instance.
     * It stays 0 until initPermissions sees both permissions granted.
     */
    private static int mode;
    /**
     * Cleared while the dialer, settings screen or SMS dialog is open, so a second touch cannot
     * open another one. Result code 22, the dialog cancel listener and the SMS OK button set it
     * back.
     */
    private boolean touchEnabled = true;
    private CallLogObserver callLogObserver;
    private FirebaseAnalytics analytics;

    /**
     * Makes warnIfNotLauncher show its toast at most once per instance.
     */
    boolean warnedNotDefault = false;
    boolean isDefaultLauncher = false;
    public static boolean useNewApi = true;
    public final int sdkVersion = Build.VERSION.SDK_INT;

    {
        // Runs for each new instance and resets the shared static flag. It is true only on
        // Lollipop or later, and onPause unregisters the call log observer only when it is true.
        useNewApi = true;
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) useNewApi = false;
    }

    private boolean serviceBound = false;
    /**
     * Connection to the Watcher service. On connect it wraps the binder in a Messenger and pushes
     * the current mode at once, so the service does not wait for the next setMode.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            sendMessage(mode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };


    /**
     * Receives the Watcher service's replies; replyMessenger is attached to every outgoing message
     * as replyTo.
     */
    private final WatcherHandler handler = new WatcherHandler(this);
    private final Messenger replyMessenger = new Messenger(handler);


    /**
     * Shows or hides the image and the ad together. The dimming below runs only on devices older
     * than Honeycomb and only while mode is below requested_state.
     */
    protected void setImageVisible(Boolean show) {
        int showHide = show ? View.VISIBLE : View.GONE;
        imageView.setVisibility(showHide);
        adView.setVisibility(showHide);
        if (mode >= WatcherHandler.requested_state) return;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) return;
        if (show) {
            // Equal start and end alpha of 0.3, with zero duration and fill-after, acts as a fixed
            // 30 percent opacity on these old platforms.
            AlphaAnimation alpha = new AlphaAnimation(0.3F, 0.3F);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            imageView.startAnimation(alpha);
        } else {
            imageView.clearAnimation();
        }
    }

    /**
     * Writes each contact under an index-suffixed key, for example contact 0 as contactNumber_0
     * and contactName_0, which are the keys loadContacts reads. apply() saves in the background.
     */
    private void saveContacts() {
        Context c = getApplicationContext();
        if (c != null) {
            int i = 0;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            if (sharedPref != null) {
                SharedPreferences.Editor pref_edit = sharedPref.edit();
                for (Contact p : settings.contacts) {
                    String num = Integer.toString(i);
                    pref_edit.putString("contactNumber_" + num, p.number);
                    pref_edit.putString("contactName_" + num, p.name);
                    i++;
                }
                pref_edit.putBoolean("showDialer", settings.showDialer);
                pref_edit.putBoolean("showSms", settings.showSms);
                pref_edit.apply();
            }
        }
    }

    // Modes, named as WatcherHandler's states: 0 start, startup_state permissions granted,
    // requested_state setup, completion_state picking a contact, default_state active,
    // running_state dialer open, close_state outgoing call.
    public static int transitionMode(int newMode, int currentMode) {
        // Only listed current states can change, and a current mode with no matching case is
        // returned unchanged. Example: from requested_state, asking for completion_state gives
        // completion_state. From completion_state, asking for default_state keeps
        // completion_state, because only a return to requested_state is accepted there.
        switch (currentMode) {
            // From startup_state and from reset_call_state, any requested mode is accepted.
            case WatcherHandler.startup_state:
                currentMode = newMode;
                break;

            case WatcherHandler.requested_state:
                if (newMode == WatcherHandler.default_state || newMode == WatcherHandler.completion_state) currentMode = newMode;
                break;

            case WatcherHandler.completion_state:
                if (newMode == WatcherHandler.requested_state) currentMode = newMode;
                break;

            // From the active state the tiles may go back to setup or move on to any state
            // numbered above default_state.
            case WatcherHandler.default_state:
                if (newMode == WatcherHandler.requested_state) currentMode = newMode;
                if (newMode > WatcherHandler.default_state) currentMode = newMode;
                break;

            case WatcherHandler.running_state:
                if (newMode == WatcherHandler.requested_state) currentMode = newMode;
                if (newMode >= WatcherHandler.default_state) currentMode = newMode;
                break;

            // While a call is being placed only default_state or higher is accepted, so setup and
            // contact picking are refused until the call result returns.
            case WatcherHandler.close_state:
                if (newMode >= WatcherHandler.default_state) currentMode = newMode;
                break;

            case WatcherHandler.reset_call_state:
                currentMode = newMode;
                break;

        }
        return currentMode;
    }

    /**
     * Rounds the scaled value half up. Example: 10 dp at density 1.5 gives 15.0 + 0.5 = 15.5,
     * which truncates to 15; at density 1.75 it gives 17.5 + 0.5, which truncates to 18.
     */
    public static int dpToPx(int dp, Resources res) {
        float px = dp * res.getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    /**
     * Keeps the tile text, the tile's dial number and the stored contact list in step. Callers
     * still call saveContacts to persist the change.
     */
    private void assignContact(int i, ButtonWrapper currentButton, Contact oldContact) {
        currentButton.setText(oldContact.name);
        currentButton.phoneNumber = oldContact.number;
        settings.contacts.set(i, oldContact);
    }


    /**
     * Shows the row layout if any tile in the inclusive index range is visible and hides it
     * otherwise, so a row whose three tiles are all gone takes no space.
     */
    private void updateLayoutVisibility(LinearLayout layout, int rowFirstIndex, int rowLastIndex) {
        if (layout == null) return;
        for (int i = rowFirstIndex; i <= rowLastIndex; i++) {
            if (buttons[i].getVisibility() == View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
                return;
            }
        }
        layout.setVisibility(View.GONE);
    }

    /**
     * Sends one plain text message with no sent or delivery callbacks.
     */
    private void sendSms(String number, String message) {
        SmsManager sm = SmsManager.getDefault();
        sm.sendTextMessage(number, null, message, null, null);
    }

    /**
     * Reads the number and display name from the first row of the picked phone entry. On a null
     * intent, null data or an empty cursor, the returned Contact keeps the defaults of a new
     * Contact. The cursor is closed in finally even if reading throws.
     */
    private Contact readContactFromIntent(Intent intent) {
        Contact p = new Contact();
        if (intent == null) return p;
        Uri uri = intent.getData();
        if (uri == null) return p;
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[]{Phone.NUMBER, Contacts.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                p.number = c.getString(0);
                p.name = c.getString(1);
            }
        } finally {
            if (c != null) c.close();
        }
        return p;
    }


    /**
     * The toast appears on the first call that finds the app is not the home screen; after that,
     * warnedNotDefault suppresses it.
     */
    private void warnIfNotLauncher(boolean isLauncher) {
        if (!warnedNotDefault && !isLauncher) {
            showToast("TilePhone NOT set as launcher !!!", false);
            warnedNotDefault = true;
        }
    }

    /**
     * Refreshes the Watcher notification, unbinds if bound, stops the Watcher service and drops
     * pending handler messages. Then, if this app is the home screen, it launches the first other
     * home activity found; otherwise it just finishes.
     */
    private void closeLauncher(boolean isLauncher) {
        Context c = getApplicationContext();
        try {
            if (c != null) {
                try {
                    Watcher.showNotification(c, Watcher.buildContent(isActiveMode(mode), null, c.getResources()), true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // serviceBound is cleared even if unbinding throws, so later calls do not try to
                // unbind again.
                if (serviceConnection != null && serviceBound) {
                    try {
                        unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    serviceBound = false;
                }
            }
            try {
                Intent watcherIntent = new Intent(this, Watcher.class);
                stopService(watcherIntent);
                handler.removeCallbacksAndMessages(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (isLauncher) {
            Intent selector = new Intent(Intent.ACTION_MAIN);
            selector.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(selector, PackageManager.MATCH_DEFAULT_ONLY);
            // Skips this app's own home activity and starts only the first other match. With no
            // other home app, nothing is started.
            for (ResolveInfo activity : activities) {
                if (!getPackageName().equals(activity.activityInfo.packageName)) {
                    Intent i = new Intent();
                    i.setClassName(activity.activityInfo.packageName, activity.activityInfo.name);
                    startActivity(i);
                    break;
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Active means default_state or any state numbered above it; lower states are setup states.
     */
    private static boolean isActiveMode(int mode) {
        return mode >= WatcherHandler.default_state;
    }

    /**
     * Flips between the two main states: an active mode goes to requested_state, and anything else
     * goes to default_state.
     */
    private int toggleMode(int mode) {
        return isActiveMode(mode) ? WatcherHandler.requested_state : WatcherHandler.default_state;
    }


    /**
     * Finds the tile and its index by view id. In active mode, the last tile opens the dialer and
     * a contact tile calls its number. In setup, the last tile opens settings, a filled tile is
     * cleared and an empty tile starts contact picking.
     */
    private void handleButtonClick(int btnId) {
        ButtonWrapper pressedButton = null;
        int i = 0;
        for (ButtonWrapper b : buttons) {
            if (b.getId() == btnId) {
                pressedButton = b;
                break;
            }
            i++;
        }
        if (pressedButton == null) return;
        if (isActiveMode(mode)) {
            try {
                if (i == buttons.length - 1) {
                    openDialer();
                    return;
                }
                // pendingNumber is kept so the permission result handler can retry the call after
                // a grant.
                if (pressedButton.phoneNumber.length() > 0) { // call number
                    pendingNumber = pressedButton.phoneNumber;
                    if (hasPermission(android.Manifest.permission.CALL_PHONE))
                        callNumber(pendingNumber);
                    pressedButton.setNormalStyle();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            if (i == buttons.length - 1) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 44);
            } else if (pressedButton.phoneNumber.length() > 0) { // clear contact
                Contact p = new Contact();
                p.name = getResources().getString(R.string.chooseContact);
                assignContact(i, pressedButton, p);
                saveContacts();
            } else { // pick contact
                setMode(WatcherHandler.completion_state);
                // Request codes start at 101 for tile 0, so tile 13 uses 114. onActivityResult
                // maps the code back to the tile the same way.
                pickContact(100 + i + 1);
            }
        }
    }

    /**
     * Opens the phone-number picker. On a device with no picker it shows a toast instead of
     * crashing, and the mode already set to completion_state is left as is.
     */
    private void pickContact(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/phone_v2");
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Contact List could not be loaded!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The image and ad show only in setup modes, and the last tile changes its look with the mode
     * and the showDialer flag.
     */
    private void updateUi(int mode) {
        setImageVisible(!isActiveMode(mode));
        buttons[buttons.length - 1].setContact(isActiveMode(mode), settings.showDialer);
    }

    /**
     * The mode travels in Message.what, with replyMessenger as replyTo so Watcher can answer the
     * handler. A RemoteException is only logged.
     */
    private void sendMessage(int mode) {
        try {
            Message message = new Message();
            message.replyTo = replyMessenger;
            message.what = mode;
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private Messenger serviceMessenger;

    /**
     * Repeats the bind call until bindService returns true, catching and logging anything it
     * throws. BIND_AUTO_CREATE starts Watcher if it is not running.
     */
    private void bindWatcher() {
        if (serviceConnection == null) return;
        do {
            try {
                Intent intent = new Intent(this, Watcher.class);
                serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (!serviceBound);
    }


    /**
     * Set when a runtime permission dialog is requested, so checkAndRequestPermissions asks for
     * only one permission per pass. The default branch of onRequestPermissionsResult clears it.
     */
    private boolean permissionRequested = false;

    /**
     * Redraws the Watcher notification for the current mode, passing false as the last argument
     * where closeLauncher passes true.
     */
    private void refreshWatcher() {
        try {
            Context c = getApplicationContext();
            if (c != null) {
                Resources res = c.getResources();
                if (res != null) {
                    Watcher.showNotification(c, Watcher.buildContent(isActiveMode(mode), null, res), false);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until CALL_PHONE is granted. A running Watcher is bound to; otherwise Watcher
     * is only started, and binding waits for a later call.
     */
    private void ensureWatcherRunning() {
        if (hasPermission(android.Manifest.permission.CALL_PHONE)) {
            if (isWatcherRunning())
                bindWatcher();
            else
                startService(new Intent(this, Watcher.class));
        }
    }

    /**
     * Scans every running service the system reports and matches Watcher by its class name.
     */
    private boolean isWatcherRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null)
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (Watcher.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets running_state even when touch is disabled, but opens the dialer only while touch is
     * enabled. Its result arrives under request code 22.
     */
    private void openDialer() {
        setMode(WatcherHandler.running_state);
        if (touchEnabled) {
            Intent intent = new Intent(this, DialerActivity.class);
            startActivityForResult(intent, 22);
            touchEnabled = false;
        }
    }

    /**
     * Values missing from preferences fall back to the current in-memory contact, so defaults
     * survive a first run. Any exception stops loading midway and keeps what was read so far.
     */
    private void loadContacts() {
        Context context = getApplicationContext();
        if (context == null) return;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref == null) return;
            int i = 0;
            for (Contact p : settings.contacts) {
                String num = Integer.toString(i);
                p.name = sharedPref.getString("contactName_" + num, settings.contacts.get(i).name);
                p.number = sharedPref.getString("contactNumber_" + num, settings.contacts.get(i).number);
                i++;
            }
            settings.showDialer = sharedPref.getBoolean("showDialer", settings.showDialer);
            settings.showSms = sharedPref.getBoolean("showSms", settings.showSms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits only the name. If the OK button returns an empty name, the change is ignored and the
     * old name stays.
     */
    public void showEditNameDialog(final ButtonWrapper b, final int buttonIndex) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.EditContactName));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setText(b.getText());
        alert.setView(input);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Contact p = b.getContact();
                p.name = input.getText().toString();
                if (p.name.length() > 0) {
                    assignContact(buttonIndex, b, p);
                    saveContacts();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    private String pendingNumber;

    // Ends the current call through the hidden ITelephony interface
    public void endCall() {
        // Resolves the ITelephony stub through reflection, gets the telephony binder from
        // ServiceManager through a proxy built over a local Binder, and invokes endCall. Any
        // failure is logged and shown as a toast. In both cases the mode then returns to
        // default_state.
        try {
            Class<?> telephonyInterface = Class.forName("com.android.internal.telephony.ITelephony");
            // Takes the first nested class of the interface as its stub, whose static asInterface
            // turns the telephony binder into a callable object.
            Class<?> telephonyStub = telephonyInterface.getClasses()[0];
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Class<?> serviceManagerNative = Class.forName("android.os.ServiceManagerNative");
            Method getService = serviceManager.getMethod("getService", String.class);
            Method serviceManagerAsInterface = serviceManagerNative.getMethod("asInterface", IBinder.class);
            Binder binder = new Binder();
            binder.attachInterface(null, "fake");
            Object serviceManagerProxy = serviceManagerAsInterface.invoke(null, binder);
            IBinder telephonyBinder = (IBinder) getService.invoke(serviceManagerProxy, Context.TELEPHONY_SERVICE);
            Method telephonyAsInterface = telephonyStub.getMethod("asInterface", IBinder.class);
            Object telephony = telephonyAsInterface.invoke(null, telephonyBinder);
            Method endCall = telephonyInterface.getMethod("endCall");
            endCall.invoke(telephony);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Call End", Toast.LENGTH_LONG).show();
        }
        setMode(WatcherHandler.default_state);
    }

    /**
     * Counts the 14 contact tiles and skips the last one, so i ends at 14. The result is therefore
     * true unless all 14 are empty. Example: 13 empty tiles gives 14 > 13, which is true.
     */
    public boolean allContactsSet() { // true if at least one contact is set
        int i = 0, emptyCount = 0;
        for (ButtonWrapper b : buttons) {
            if (i == buttons.length - 1) continue;
            if (b.phoneNumber.length() == 0) emptyCount++;
            i++;
        }
        return i > emptyCount;
    }

    /**
     * Enters the active state only when some contact is set and otherwise stays in setup; either
     * way it then redraws the tiles and the notification.
     */
    public void finishSetup() {
        if (allContactsSet()) {
            setMode(WatcherHandler.default_state);
            Toast.makeText(this, getString(R.string.swipe_setup), Toast.LENGTH_LONG).show();
        } else {
            setMode(WatcherHandler.requested_state);
        }
        refreshLayout();
        refreshWatcher();
    }

    /**
     * Request codes passed to requestPermissions for CALL_PHONE and SEND_SMS; sendSmsRequestCode
     * is 1 << 3, which is 8.
     */
    public final int callPhoneRequestCode = 1;
    public final int callPermissionResultCode = 10001;
    public final int sendSmsRequestCode = 1 << 3;
    public final int smsPermissionResultCode = 10010;
    public final int readCallLogRequestCode = 64;

    /**
     * Below Marshmallow, permissions are granted at install time, so the check always succeeds
     * there.
     */
    public boolean hasPermission(String permission) {
        int permissionStatus;
        if (sdkVersion < Build.VERSION_CODES.M) {
            permissionStatus = PackageManager.PERMISSION_GRANTED;
        } else {
            permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        }
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A long press edits the name only in setup modes and only on a tile that already has a
     * number. The index is found by the same id scan that clicks use.
     */
    public void onButtonLongPress(int btnId) {
        if (!isActiveMode(mode)) {
            ButtonWrapper b = null;
            int i = 0, index = 0;
            for (ButtonWrapper currentButton : buttons) {
                if (currentButton.getId() == btnId) {
                    b = currentButton;
                    index = i;
                    break;
                }
                i++;
            }
            if (b != null && b.phoneNumber.length() > 0) {
                showEditNameDialog(b, index);
            }
        }
    }

    /**
     * Only CALL_PHONE and SEND_SMS are requested; any other permission string is ignored.
     */
    void requestPermission(String permission) {
        switch (permission) {
            case android.Manifest.permission.CALL_PHONE:
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{permission}, callPhoneRequestCode);
                break;
            case android.Manifest.permission.SEND_SMS:
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{permission}, sendSmsRequestCode);
                break;
        }
    }

    /**
     * Every mode change goes through transitionMode, so a rejected request leaves mode as it was
     * but still redraws and still notifies the service. Without a live connection, any mode above
     * startup_state makes sure Watcher is running.
     */
    protected void setMode(int newMode) {
        mode = transitionMode(newMode, mode);
        updateUi(mode);
        if (serviceMessenger != null && serviceBound) {
            sendMessage(mode);
        } else if (mode > WatcherHandler.startup_state) {
            ensureWatcherRunning();
        }
    }


    /**
     * Moves the mode from 0 to startup_state only once both permissions are granted; any other
     * mode is kept.
     */
    public boolean initPermissions() {
        boolean granted = checkAndRequestPermissions();
        if (granted) {
            if (mode == 0) {
                mode = WatcherHandler.startup_state;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false if either permission is missing. Because requestPermission sets
     * permissionRequested, SEND_SMS is not requested in the same pass in which CALL_PHONE was just
     * requested.
     */
    boolean checkAndRequestPermissions() {
        boolean granted = true;
        if (!hasPermission(Manifest.permission.CALL_PHONE)) {
            granted = false;
            if (!permissionRequested)
                requestPermission(Manifest.permission.CALL_PHONE);
        }
        if (!hasPermission(Manifest.permission.SEND_SMS)) {
            granted = false;
            if (!permissionRequested)
                requestPermission(Manifest.permission.SEND_SMS);
        }

        return granted;
    }

    /**
     * Copies each stored contact onto its tile; a tile whose stored number is empty keeps its
     * previous text and number. In setup every tile is visible, while in active mode a tile shows
     * only if isSelectable returns true.
     */
    void refreshButtons() {
        boolean isSetup = !isActiveMode(mode);
        for (int i = 0; i < buttons.length; i++) {
            ButtonWrapper currentButton = buttons[i];
            currentButton.updateMaxLines();
            Contact p = settings.contacts.get(i);
            if (p.number.length() > 0) {
                currentButton.phoneNumber = p.number;
                currentButton.setText(p.name);
                currentButton.setMissed(true);
            } else {
                currentButton.setMissed(isSetup);
            }
            if (i == buttons.length - 1)
                currentButton.setContact(!isSetup, settings.showDialer);
            else
                currentButton.setCurrentBkResource(settings.showSms);
            if (isSetup || currentButton.isSelectable()) {
                buttons[i].setVisibility(View.VISIBLE);
            } else {
                currentButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes results by request code: 101 and above are contact picks, 22 is the dialer, 44 is
     * settings and 33 is a placed call. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A pick maps back to its tile by subtracting 101 from the code. On cancel the tile is
        // left untouched. Either way the mode returns to requested_state, the one state that
        // completion_state accepts.
        if (requestCode >= 100 + 1) {
            int i = 0;
            for (ButtonWrapper b : buttons) {
                if (requestCode == 100 + i + 1) {
                    Contact p = new Contact();
                    p.name = getResources().getString(R.string.chooseContact);
                    if (resultCode == RESULT_OK) {
                        p = readContactFromIntent(intent);
                        // A picked contact without a number is still assigned to the tile after
                        // the toast.
                        if (!(p.number.length() > 0))
                            Toast.makeText(this, "Number missing in contact !", Toast.LENGTH_LONG).show();
                        assignContact(i, b, p);
                        showToast(getResources().getString(R.string.swipe), true);
                    }
                    break;
                }
                i++;
            }
            setMode(WatcherHandler.requested_state);
            return;
        } else if (requestCode == 22) {
            touchEnabled = true;
            // A cancelled dialer only re-enables touch. With autoCall the call starts and the mode
            // is left at close_state; otherwise the code falls through to default_state.
            if (resultCode != RESULT_OK) return;
            boolean autoCall = intent.getBooleanExtra("preformCall", false);
            String number = intent.getStringExtra("numberToDial");
            if (autoCall) {
                callNumber(number);
                return;
            }
        } else if (requestCode == 44) {
            // Returning from settings goes back to setup, reloads the flags and contacts, and
            // restyles every tile plus the last tile's setup look.
            setMode(WatcherHandler.requested_state);
            loadContacts();
            int size = buttons.length;
            for (int i = 0; i < size; i++) {
                buttons[i].setCurrentBkResource(settings.showSms);
            }
            buttons[size - 1].setContact(false, settings.showDialer);
            return;
        } else if (requestCode == 33) {
        } else {
            return;
        }
        setMode(WatcherHandler.default_state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The support action bar is hidden only on pre-Honeycomb devices.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
        resources = getResources();
        analytics = FirebaseAnalytics.getInstance(this);
        buttons[0] = (ButtonWrapper) findViewById(R.id.btnContact1);
        buttons[1] = (ButtonWrapper) findViewById(R.id.btnContact2);
        buttons[2] = (ButtonWrapper) findViewById(R.id.btnContact3);

        buttons[3] = (ButtonWrapper) findViewById(R.id.btnContact11);
        buttons[4] = (ButtonWrapper) findViewById(R.id.btnContact22);
        buttons[5] = (ButtonWrapper) findViewById(R.id.btnContact33);

        buttons[6] = (ButtonWrapper) findViewById(R.id.btnContact111);
        buttons[7] = (ButtonWrapper) findViewById(R.id.btnContact222);
        buttons[8] = (ButtonWrapper) findViewById(R.id.btnContact333);

        buttons[9] = (ButtonWrapper) findViewById(R.id.btnContact1111);
        buttons[10] = (ButtonWrapper) findViewById(R.id.btnContact2222);
        buttons[11] = (ButtonWrapper) findViewById(R.id.btnContact3333);

        buttons[12] = (ButtonWrapper) findViewById(R.id.btnContact11111);
        buttons[13] = (ButtonWrapper) findViewById(R.id.btnContact22222);
        buttons[14] = (ButtonWrapper) findViewById(R.id.btnContact33333);

        imageView = (ImageView) findViewById(R.id.imageView);

        adView = (AdView) findViewById(R.id.adView);

        setImageVisible(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imageView.getWindowToken(), 0);

        loadContacts();
        // The typeface is shared with showToast, which applies it to toast text as well.
        typeface = Typeface.createFromAsset(getAssets(), "font/abscib.ttf");
        for (ButtonWrapper b : buttons) {
            b.updateMaxLines();
            if (typeface != null)
                b.setTypeface(typeface);
            // In mode 0, before permissions are granted, only the last tile responds and the
            // others show a Sorry toast. In active modes the touch-up is handled here and
            // consumed, so the click listener does not run. In setup the event passes on to the
            // click and long-click listeners.
            b.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (mode == 0) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (view.getId() != buttons[buttons.length - 1].getId()) {
                                showToast(getString(R.string.Sorry), false);
                                return true;
                            } else {
                                handleButtonClick(view.getId());
                            }
                        }
                        return true;
                    }
                    if (isActiveMode(mode)) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                if (onButtonTouchUp(view.getId(), event)) {
                                    return true;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_CANCEL:
                                return true;
                            default:
                                break;
                        }
                        return false;
                    }
                    return false;
                }
            });
            // setMode(mode) reruns the transition with the unchanged mode, which redraws and
            // notifies Watcher after the click handler may have changed state.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleButtonClick(view.getId());
                    setMode(mode);
                    refreshWatcher();
                    refreshLayout();
                }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onButtonLongPress(view.getId());
                    return true;
                }
            });
        }
        // Watcher is started unconditionally here; binding happens in onStart once permissions are
        // granted.
        startService(new Intent(this, Watcher.class));

        warnIfNotLauncher(isDefaultHome());

        // A stored contact lets the screen open straight into the active state.
        if (allContactsSet()) setMode(WatcherHandler.default_state);

        // The call log observer is created only when READ_CALL_LOG is granted. onStart registers
        // it and onPause unregisters it.
        if (hasPermission(Manifest.permission.READ_CALL_LOG)) {
            callLogObserver = new CallLogObserver(this, this);
        }
        refreshLayout();

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
        // Runs after super.onDestroy, so destroying the activity also stops Watcher and unbinds
        // it.
        closeLauncher(isDefaultHome());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDefaultLauncher = isDefaultHome();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;//used to trap the menu button and prevent the menu from popping up
            // Back closes the launcher and then still reaches the default key handling.
            case KeyEvent.KEYCODE_BACK:
                closeLauncher(isDefaultLauncher);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Action extra 44 opens the dialer and 33 asks to switch between setup and active. Any
        // other value, including a missing extra, only refreshes the tiles.
        int action = intent.getIntExtra("Action", 0);
        switch (action) {
            case 44:
                openDialer();
                break;
            case 33:
                handleSetupState(false);
                break;
            default:
                break;
        }
        refreshLayout();
    }

    @Override
    public void onPause() {
        // The observer is registered in onStart; it is unregistered here only when useNewApi is
        // set.
        if (useNewApi && callLogObserver != null)
            getApplicationContext().getContentResolver().unregisterContentObserver(callLogObserver);
        adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // After a grant, the call or the SMS dialog for pendingNumber is retried one second
            // later on a new Handler.
            case callPermissionResultCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            callNumber(pendingNumber);
                        }
                    }, 1000);
                }
                break;
            case smsPermissionResultCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showSmsDialog(pendingNumber);
                        }
                    }, 1000);
                }
                break;
            default:
                // Any other request code clears permissionRequested and reruns onStart, so the
                // next missing permission can be requested.
                permissionRequested = false;
                onStart();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        if (initPermissions()) {
            int appMode = mode; // mode is static
            ensureWatcherRunning();
            // Contacts are saved in every mode above startup_state except default_state. The saved
            // mode is then pushed through setMode to redraw and reach Watcher.
            if (mode > WatcherHandler.startup_state && mode != WatcherHandler.default_state)
                saveContacts();
            if (appMode > WatcherHandler.startup_state)
                setMode(appMode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isWatcherRunning()) {
            startService(new Intent(this, Watcher.class));
        }
        if (initPermissions()) {

            bindWatcher();
            if (callLogObserver != null) {
                getApplicationContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
            }
            if (serviceMessenger != null && serviceBound) {
                sendMessage(mode);
            } else {
                ensureWatcherRunning();
            }
            refreshWatcher();
            isDefaultLauncher = isDefaultHome();
        } else {
            if (!permissionRequested) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 2000);
            }
        }
    }


    /**
     * Rows are fixed at three tiles: row layouts 1 to 5 cover indexes 0-2, 3-5, 6-8, 9-11 and
     * 12-14, and updateRowLines receives each row's first index.
     */
    void refreshLayout() {
        boolean isActiveMode = isActiveMode(mode);
        refreshButtons();
        updateLayoutVisibility((LinearLayout) findViewById(R.id.linearLayout1), 0, 2);
        updateLayoutVisibility((LinearLayout) findViewById(R.id.linearLayout2), 3, 5);
        updateLayoutVisibility((LinearLayout) findViewById(R.id.linearLayout3), 6, 8);
        updateLayoutVisibility((LinearLayout) findViewById(R.id.linearLayout4), 9, 11);
        updateLayoutVisibility((LinearLayout) findViewById(R.id.linearLayout5), 12, 14);

        ButtonWrapper.updateRowLines(buttons, 0, isActiveMode);
        ButtonWrapper.updateRowLines(buttons, 3, isActiveMode);
        ButtonWrapper.updateRowLines(buttons, 6, isActiveMode);
        ButtonWrapper.updateRowLines(buttons, 9, isActiveMode);
        ButtonWrapper.updateRowLines(buttons, 12, isActiveMode);
    }

    /**
     * Re-enables touches when the SMS dialog is cancelled, since showSmsDialog disables them while
     * it is open.
     */
    class DialogCancelListener implements DialogInterface.OnCancelListener {
        final MainActivity owner;

        DialogCancelListener(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            owner.touchEnabled = true;
        }
    }

    /**
     * Moves to close_state before dialing, and the result under request code 33 brings the mode
     * back to default_state. The number is put into a tel: URI as given.
     */
    protected void callNumber(String number) {
        setMode(WatcherHandler.close_state);
        Intent callIntent = new Intent();
        callIntent.setData(Uri.parse("tel:" + number));
        callIntent.setAction(Intent.ACTION_CALL);
        startActivityForResult(callIntent, 33);
    }

    /**
     * Inflates the custom toast layout. When left is true the layout's own text background is
     * kept; when false it is replaced with the bottom-toast drawable and 10 dp side and 20 dp
     * bottom padding, sized through dpToPx.
     */
    protected void showToast(String tip, boolean left) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        int dp_10 = dpToPx(10, resources);
        TextView text = (TextView) layout.findViewById(R.id.text);
        if (!left) {
            text.setBackgroundResource(R.drawable.toast_buttom);
            text.setPadding(dp_10, 0, dp_10, dp_10 * 2);
        }
        if (typeface != null)
            text.setTypeface(typeface);
        text.setText(tip);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }


    protected Typeface typeface;

    /**
     * Marks every tile whose number, with dashes and spaces removed, contains the given digits;
     * for example 555-12 34 becomes 5551234 and matches 1234. Each match also records the
     * timestamp as the observer's last call time.
     */
    public void onDigitsEntered(String number, long timestamp) {
        for (ButtonWrapper b : buttons) {
            if (b.phoneNumber.replace("-", "").replace(" ", "").contains(number)) {
                CallLogObserver.setLastCallTime(timestamp);
                b.setMissedStyle();
            }
        }
    }

    /**
     * Returns true to consume the touch. It returns false only when a filled tile is tapped in
     * setup, which lets the click listener run too. A disabled touch state or an unknown id also
     * consumes the event.
     */
    protected boolean onButtonTouchUp(int id, MotionEvent event) {
        if (!touchEnabled) return true;
        ButtonWrapper pressedButton = null;
        int index = 0;
        for (ButtonWrapper b : buttons) {
            if (b.getId() == id) {
                pressedButton = b;
                break;
            }
            index++;
        }
        if (pressedButton == null) return true;
        // Every tile except the last gets its background reset before the action.
        if (id != buttons[buttons.length - 1].getId()) {
            pressedButton.setBackground(this);
        }
        if (isActiveMode(mode)) {
            if (id == buttons[buttons.length - 1].getId()) { // if dialer button
                try {
                    openDialer();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (pressedButton.hasNumberOrMissed()) {
                // With SMS enabled, a tap that isInCorner reports as in the corner opens the SMS
                // dialog; any other tap calls the number.
                if (settings.showSms && event != null && pressedButton.isInCorner(event)) {
                    showSmsDialog(pressedButton.getPhoneNumber());
                } else {
                    callNumber(pressedButton.getPhoneNumber());
                }
            }
        } else {
            if (id == buttons[buttons.length - 1].getId()) { // if configuration button
                Intent intent = new Intent(this, SettingsActivity.class);
                // Settings opens only when some activity resolves the intent; otherwise the touch
                // is consumed with no action.
                if (intent.resolveActivity(getPackageManager()) == null) { // Check for receivers
                    return true;
                }
                touchEnabled = false;
                startActivityForResult(intent, 44);
            } else {
                if (pressedButton.hasNumberOrMissed()) {
                    // Re-assigns the tile's own contact and saves it, then sets the background
                    // with SMS decorations off.
                    assignContact(index, pressedButton, pressedButton.getContact());
                    saveContacts();
                    pressedButton.setCurrentBkResource(false);
                    return false;
                } else { // pick contact
                    setMode(WatcherHandler.completion_state);
                    pickContact(100 + index + 1);
                }
            }
        }
        return true;
    }

    AdView adView;

    /**
     * With no contacts set, the screen stays in setup, and a toast appears when allowSetup is
     * false. With contacts set, leaving any mode other than requested_state needs a Snackbar
     * confirmation, while leaving requested_state toggles at once.
     */
    public void handleSetupState(boolean allowSetup) {
        if (!allContactsSet()) { // set some contacts
            setMode(WatcherHandler.requested_state);
            if (!allowSetup) {
                Toast.makeText(this, getString(R.string.SetSomeContacts), Toast.LENGTH_LONG).show();
                return; // keep editing...
            }
        } else {
            if (mode != WatcherHandler.requested_state) { // transition from active to setup
                Snackbar
                        .make(findViewById(R.id.container), getString(R.string.ChangingToSetup), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.Confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads mode at confirmation time, so the toggle uses whatever
                                // state is current when the user taps.
                                setMode(toggleMode(mode));
                                refreshWatcher();
                                refreshLayout();
                            }
                        })
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                        .show();
                return;
            } else {
                setMode(toggleMode(mode));
                refreshWatcher();
            }
        }
    }


    /**
     * Opens only while touches are enabled and disables them until OK or cancel. On dismiss, the
     * text typed so far is kept in the static smsDraft and put back the next time the dialog
     * opens.
     */
    protected void showSmsDialog(final String number) {
        if (touchEnabled) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.sms);
            dialog.setTitle(R.string.TitleSms);
            Button okButton = (Button) dialog.findViewById(R.id.buttonOK);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read and sent before the field is cleared and the dialog
                    // dismissed.
                    sendSms(number, ((EditText) dialog.findViewById(R.id.smsText)).getText().toString());
                    ((EditText) dialog.findViewById(R.id.smsText)).getText().clear(); // a sent text is no draft
                    dialog.dismiss();
                    touchEnabled = true;
                }
            });

            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Also runs on cancel, since cancelling a Dialog dismisses it, so an unsent
                    // draft survives.
                    smsDraft = ((EditText) dialog.getWindow().findViewById(R.id.smsText)).getText();
                }
            });
            dialog.show();
            EditText editText = (EditText) dialog.getWindow().findViewById(R.id.smsText);
            editText.setText(smsDraft);
            touchEnabled = false;
        }
    }

    /**
     * Static, so a draft outlives a single dialog and the activity instance that opened it.
     */
    public static Editable smsDraft = null;

    /**
     * True only when the home intent resolves to an activity of this package.
     */
    protected boolean isDefaultHome() {
        return getPackageName().equals(getHomePackage());
    }

    /**
     * Resolves the HOME intent with no flags and returns the package of the resolved activity.
     */
    protected String getHomePackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
        return res.activityInfo.packageName;
    }
}
