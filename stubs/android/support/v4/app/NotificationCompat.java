/*
 * Stand-in for the support library's NotificationCompat: its Builder hands each call on to the
 * platform's Notification.Builder and builds a real Notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        // title
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // ticker
        public Builder c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        // channel id
        public Builder a(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        // small icon
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // defaults
        public Builder b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        // priority
        public Builder c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        // visibility on the lock screen
        public Builder e(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        // content intent
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // ongoing
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // when shown
        public Builder b(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        // auto cancel
        public Builder c(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
