// Stand-in for AndroidX Core's NotificationCompat (not served): the framework's Notification
// builder, action and big-text style.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Builder extends Notification.Builder {

        /**
         * The framework constructor that takes a channel exists only from API 26.
         * NotificationCompat takes it on any level.
         */
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static class Action extends Notification.Action {

        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }

    public static class BigTextStyle extends Notification.BigTextStyle {
    }
}
