/*
 * Posts and cancels the app's notifications under a fixed set of IDs, each notification built from
 * a custom RemoteViews layout. A single instance is created eagerly and checks during construction
 * that the ID list has no duplicates. Every public method rejects IDs outside that set with a
 * RuntimeException before it touches the system NotificationManager, which it obtains from the
 * application context.
 */
package com.bellevo.appclonemultiaccount.upgrade.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationManagerWrapper {
    private static NotificationManagerWrapper instance = new NotificationManagerWrapper();

    /**
     * Whitelist of allowed IDs; it reads the constants declared below, which are compile-time
     * constants and so already fixed when this initializer runs.
     */
    private Integer[] mNotificationId = {
            NOTIFICATION_UPGRADE,
            NOTIFICATION_CONNECTING,
            NOTIFICATION_FIRST_START_SERVICE,
            NOTIFICATION_MEDIA,
            NOTIFICATION_FIVE_STAR
    };

    public static NotificationManagerWrapper getInstance() {
        return instance;
    }

    private HashSet<Integer> mHashNotificationIdSet;
    public static final int NOTIFICATION_UPGRADE = 100001;
    public static final int NOTIFICATION_CONNECTING = 100002;
    public static final int NOTIFICATION_FIRST_START_SERVICE = 100003;
    public static final int NOTIFICATION_MEDIA = 100004;
    public static final int NOTIFICATION_FIVE_STAR = 100005;

    /**
     * Copying the array into a set collapses repeats, so a size below the array length, such as 4
     * entries from 5 IDs, means two constants share a value; because the instance is built in a
     * static field, the failure surfaces when the class is first loaded.
     */
    private NotificationManagerWrapper() {
        mHashNotificationIdSet = new HashSet<>(Arrays.asList(mNotificationId));
        if (mHashNotificationIdSet.size() != mNotificationId.length) {
            throw new RuntimeException("There are equal id in notification id.");
        }
    }

    public void cancelNotification(int notificationId) {
        if (!mHashNotificationIdSet.contains(notificationId))
            throw new RuntimeException("The notification id is not defined.");
        // With no context available the cancel is skipped silently rather than failing.
        Context context = AppContext.getContext();
        if (context != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }
    }

    public void sendNormalNotification(int notificationId, CharSequence tickerText, CharSequence title, CharSequence description,
                                       PendingIntent contentIntent, int flag, int drawable) {
        if (!mHashNotificationIdSet.contains(notificationId))
            throw new RuntimeException("The notification id is not defined.");
        NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        // A positive flag replaces the flags outright; zero or a negative value falls back to
        // auto-cancel, so the notification disappears when tapped.
        notification.flags = flag > 0 ? flag : Notification.FLAG_AUTO_CANCEL;
        // No default sound, vibration or lights.
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = contentIntent;

        RemoteViews contentView = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.layout_my_download_notification);

        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.show_msg, description);
        // The icon view is made visible only when a positive drawable resource ID is given;
        // otherwise the layout's own visibility for it stands.
        if (drawable > 0) {
            contentView.setViewVisibility(R.id.app_icon, View.VISIBLE);
            contentView.setImageViewResource(R.id.app_icon, drawable);
        }
        notification.contentView = contentView;
        // Posting again with the same ID replaces the earlier notification.
        nm.notify(notificationId, notification);

    }

    /**
     * Same as sendNormalNotification, plus a third text placed in the show_right_msg view of the
     * same layout.
     */
    public void sendNormalNotificationWithRightText(int notificationId, CharSequence tickerText, CharSequence title, CharSequence description,
                                                    PendingIntent contentIntent, int flag, int drawable, CharSequence text) {
        if (!mHashNotificationIdSet.contains(notificationId))
            throw new RuntimeException("The notification id is not defined.");
        NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.flags = flag > 0 ? flag : Notification.FLAG_AUTO_CANCEL;
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = contentIntent;

        RemoteViews contentView = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.layout_my_download_notification);

        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.show_msg, description);
        contentView.setTextViewText(R.id.show_right_msg, text);
        if (drawable > 0) {
            contentView.setViewVisibility(R.id.app_icon, View.VISIBLE);
            contentView.setImageViewResource(R.id.app_icon, drawable);
        }
        notification.contentView = contentView;
        nm.notify(notificationId, notification);
    }

    private SpannableStringBuilder getTitleSpannableText(String title) {
        // Null in gives null out; an empty string gives an empty builder with no span, and any
        // other text is colored white across its whole length.
        if (title == null) return null;
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        if (!TextUtils.isEmpty(title)) {
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return builder;
    }
}
