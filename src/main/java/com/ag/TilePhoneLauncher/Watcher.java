/*
 * A background service that checks the foreground app every half second and relaunches
 * MainActivity when another app is in front and the current state allows it. Its handler learns
 * the state codes from messages sent to the binder returned by onBind. Each poll sends the chosen
 * state back to the client that sent those messages. The poll stops reacting once a phone dialer
 * is seen in an active state. The static helpers also build and post the launcher's status
 * notification and find the foreground package for other callers.
 */
package com.ag.TilePhoneLauncher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class Watcher extends Service {

		/**
		 * Runs the poll loop; clearing it in onDestroy and onUnbind ends polling.
		 */
		private final  Handler handler = new Handler();
		/**
		 * With no activity attached, this handler only records state codes and the client's reply
		 * messenger; its reset and setup hooks do nothing.
		 */
		private final  WatcherHandler mainHandler=  new WatcherHandler(null); //no activity attached inside the service
		/**
		 * Messenger for the client, copied from the reply address the handler last recorded;
		 * sendMessage skips sending while it is null.
		 */
		private Messenger serviceMessenger;
		private final Messenger localMessenger = new Messenger(mainHandler);
		private final int pollDelay = 500;
		/**
		 * Reset to pollDelay on every poll and used as the delay before the next one.
		 */
		private int pollInterval =  pollDelay;
		private final long timeout = 15000;
		private long  idleSince = 0;
		/**
		 * Static, so the count of consecutive polls with a Google app in front is shared across
		 * service instances; it is cleared only when this app is in front.
		 */
		private static int googleLaunchCount = 0;
		private int counter = 0;
		public static final CharSequence CHANNEL_NAME = "Tile Phone Launcher Channel";
		
		protected final int startMode =  START_STICKY;
		/**
		 * The service's own copy of the state, refreshed from mainHandler on each poll unless it
		 * is close_state.
		 */
		private int state = WatcherHandler.startup_state;
	 	
		/**
		 * silentMode true picks the "menu to disable" and "calls enabled" strings. The title is
		 * the last dialed number, or the state string when that is null. Action 33 is the extra
		 * the notification's tap intent carries.
		 */
		protected static NotificationContent buildContent( Boolean silentMode, String lastNumberDialed, Resources res) {

			final NotificationContent content = new NotificationContent();
			content.extraName = "Action";
			content.extraValue = 33;
			 
			if(silentMode){
				content.text = res.getString(R.string.menu_to_disable);
				content.state = res.getString(R.string.phone_calls_enabled );
			}else{
				content.text = res.getString(R.string.menu_to_enable);
				content.state = res.getString(R.string.phone_calls_disabled );
			}
			
			content.title = lastNumberDialed == null ?  content.state : lastNumberDialed;
			return content;
		}
 
		
		
		public static String getTopPackage(Context context){

			String topPackage = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// Since Lollipop the task list holds only this app's own tasks, so the last app moved
				// to the foreground is read from the usage events, once usage access is granted.
				final UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
				final long now = System.currentTimeMillis();
				final UsageEvents events = usage.queryEvents(now - 60000, now);
				final UsageEvents.Event event = new UsageEvents.Event();
				while (events.getNextEvent(event))
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
						topPackage = event.getPackageName();
				// When no foreground event was found in the last minute, the running-task list is
				// used instead.
				if (!topPackage.isEmpty())
					return topPackage;
			}
		    @SuppressWarnings("deprecation")
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

			@SuppressWarnings("deprecation")
			final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			
			if (tasks != null && !tasks.isEmpty()) {
				final ActivityManager.RunningTaskInfo task = tasks.get(0); // current task
				if(task!=null && task.topActivity != null)
					topPackage = task.topActivity.getPackageName();
			}

			return topPackage;
		}
		
		public static void showNotification(Context context,  NotificationContent content, boolean remove) {

			NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
			
			final Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(content.extraName,  content.extraValue);
			// FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent, so the
			// latest Action value is the one delivered.
			final PendingIntent pending = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);  
		    
			if( remove== false ){

				Notification notif;

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android O and later a notification needs a channel; creating one that already
				// exists with the same settings changes nothing.
				NotificationChannel mChannel = new NotificationChannel("4565",
						CHANNEL_NAME,NotificationManager.IMPORTANCE_LOW);

				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);

				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

				manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(mChannel);

				notif = new NotificationCompat.Builder(context,"4565").setDefaults(Notification.DEFAULT_ALL)
						.setContentTitle(content.title).setContentText(content.text)
						.setSmallIcon(R.drawable.ic_launcher_small)
						.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
						.setSound(null)
						.setChannelId("4565")
						.setContentIntent(pending)
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setContentIntent(pending)
						.setAutoCancel(false)
						.build();
			}else {
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				final Resources res = context.getResources();
				if( res != null){
					final Drawable icon = res.getDrawable(R.drawable.ic_launcher_big);
					if( icon != null)
						builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
				}
				builder.setContentTitle(content.title).setContentText(content.text).setSmallIcon(R.drawable.ic_launcher_small)
						.setContentIntent(pending).setTicker(content.title).setContentIntent(pending).setOngoing(true)
						.setAutoCancel(false).setShowWhen(false).setVisibility(Notification.VISIBILITY_SECRET)
						.setPriority(Notification.PRIORITY_MIN);
				notif = builder.build();
		       }
		       // The notification always uses id 0, so posting replaces the previous one and
		       // remove cancels that same id.
		       manager.notify(0, notif);
		    
			}else
				manager.cancel(0);
		}

		// Send an integer value to the service
		private void sendMessage(int msgID) {
			
			try {
			
				Message msg = new Message();
				// replyTo lets the client answer to this service's handler, which records it as
				// its reply messenger.
				msg.replyTo = localMessenger;
				msg.what = msgID;
				if( serviceMessenger != null)
					serviceMessenger.send(msg);
			
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public IBinder onBind( final Intent intent) {
			return localMessenger.getBinder();
		}  

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacksAndMessages( null);
			
			mainHandler.removeCallbacksAndMessages( null);
			mainHandler.clearMessenger();
			serviceMessenger = null;
		}

		@Override
		public int onStartCommand(final Intent intent,  final int flags, final int startId) {

			handler.removeCallbacksAndMessages(null); // one poll loop at a time
			// The first poll runs after one second; each run then schedules the next after
			// pollInterval.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					final Context context = getApplicationContext();
					
					String pkgName = getTopPackage(context);
					boolean dialerUp =  pkgName.matches("com.google.android.dialer*") || pkgName.matches("com.android.incallui*") 
							         || pkgName.matches("com.mediatek.CellConnService") 
							         || pkgName.matches("com.android.phone*")|| pkgName.matches("com.google.android.packageinstaller");
					boolean ownAppUp =  pkgName.equalsIgnoreCase("com.ag.tilephonelauncher");	
					boolean needToCallBack = true;
				
				    int uiMode = 0;
					// default, running, close and reset_call (111 to 555) all pass the >= test,
					// while startup, requested and completion do not. Once the state is
					// close_state, no branch here moves it away.
					if( dialerUp && state >= WatcherHandler.default_state ){ //system dialer came up
						state = WatcherHandler.close_state;
						counter = 0;
					}else if (state != WatcherHandler.close_state){
						// Leaving the running state makes any relaunch from this poll carry Action
						// 44 instead of 0.
						if( state == WatcherHandler.running_state)
							uiMode = 44;
						state = mainHandler.getState();
					}
					pollInterval = pollDelay;
					
					// The client messenger is picked up as soon as the handler has recorded a
					// reply address.
					if( serviceMessenger == null && mainHandler.getMessenger() != null){
						serviceMessenger = new Messenger( mainHandler.getMessenger().getBinder());
					}

					switch( state ){
					 
					case WatcherHandler.startup_state:
						 if(mainHandler.getMessenger() != null){
						    	serviceMessenger = new Messenger(mainHandler.getMessenger().getBinder());
						 }
						 needToCallBack = false;
						break;
						
					case WatcherHandler.requested_state:
					case WatcherHandler.completion_state:
						 needToCallBack = false;
						 break;
					case WatcherHandler.default_state:
					case WatcherHandler.running_state:
						// When a Google package is in front, the first two such polls are skipped
						// and each later poll relaunches. With the app in front nothing is
						// launched and the count starts again. Any other foreground app causes an
						// immediate relaunch.
						if( !ownAppUp ){
							if( pkgName.contains("com.google.android")){
								googleLaunchCount++;
								if( googleLaunchCount <= 2)
									needToCallBack = false;
							}
						}else{
							googleLaunchCount = 0;
							needToCallBack = false;
						}
						idleSince = 0;
						break;
					// The callback flag stays true here, so a relaunch follows.
					case WatcherHandler.reset_call_state:
						break;
					default: //close state and unknown states
						needToCallBack = false;
						break;
					}
					
					// The state is reported and the next poll scheduled before any relaunch, so a
					// failed launch does not stop the loop.
					sendMessage( state );
					handler.postDelayed(this, pollInterval);
					
					if( needToCallBack ){
						final Intent intent = new Intent(context, MainActivity.class);
						// NEW_TASK is needed because the activity is started from a service
						// context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						intent.putExtra("Action", uiMode);
						
						Watcher.this.startActivity(intent);
					}
				}
				
			},1000);

			// START_STICKY asks the system to recreate the service after it is killed.
			return startMode;
		}
		
		@Override
		public boolean onUnbind(Intent intent) {
		 
			boolean retval = super.onUnbind(intent);
			// Polling stops and both messengers are dropped, so a new binding has to send a
			// message again before states are reported.
			handler.removeCallbacksAndMessages( null);
			mainHandler.removeCallbacksAndMessages( null);
			mainHandler.clearMessenger();
			serviceMessenger = null;
			
			return retval;
		}
	}
