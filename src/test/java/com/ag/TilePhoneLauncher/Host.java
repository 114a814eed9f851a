package com.ag.TilePhoneLauncher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Does what Android does for the launcher: grants what the user accepts and runs the Watcher. */
class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void grantAll() {
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_CALL_LOG);
	}

	/** Creates the real Watcher, hands its binder to bindService and starts its polling. */
	static ServiceController<Watcher> startWatcher() {
		final ServiceController<Watcher> watcher = Robolectric.buildService(Watcher.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), Watcher.class),
				watcher.get().onBind(null));
		return watcher.startCommand(0, 1);
	}

	static void run(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
