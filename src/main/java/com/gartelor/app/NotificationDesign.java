/*
 * Sets how the app's notifications look: an Android O+ channel with a bundled chime and short
 * vibration, and a decorate step that fills custom collapsed and expanded layouts or, when system
 * animations are off, a plain big-text style. Both progress displays clamp the completed count
 * through NotificationPresentationPolicy.completed.
 */
package com.gartelor.app;

import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public final class NotificationDesign {
    public static final String OFFERS = "orderplus_chime_offers_v1";
    public static final String UPDATES = "orderplus_chime_updates_v2";

    private NotificationDesign() {}

    public static Uri sound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/orderplus_chime");
    }

    public static void channel(Context context, String channelId, String name) {
        // Channels exist only from Android O; earlier versions return without effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(sound(context), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        channel.enableVibration(true);
        // In milliseconds: start at once, buzz 120, pause 80, buzz 170.
        channel.setVibrationPattern(new long[] { 0, 120, 80, 170 });
        manager.createNotificationChannel(channel);
    }

    public static NotificationCompat.Builder decorate(
        Context context,
        NotificationCompat.Builder builder,
        String title,
        String status,
        String body,
        int completed,
        int total
    ) {
        // Plain text style when system animations are turned off
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) {
            // Without steps no progress bar is set; title and status are unused on this path, only
            // the body is shown.
            if (total > 0) {
                builder.setProgress(total, NotificationPresentationPolicy.completed(completed, total), false);
            }
            return builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        // Both layouts get the same texts and progress; the collapsed one is shown by default and
        // the expanded one when the notification is opened.
        RemoteViews expanded = content(context, R.layout.notification_live, title, status, body, completed, total);
        RemoteViews collapsed = content(context, R.layout.notification_compact, title, status, body, completed, total);
        return builder
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded);
    }

    private static RemoteViews content(
        Context context,
        int layout,
        String title,
        String status,
        String body,
        int completed,
        int total
    ) {
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        view.setTextViewText(R.id.notice_phase_one, title);
        view.setTextViewText(R.id.notice_phase_two, status);
        view.setTextViewText(R.id.notice_detail, body);
        // A total of 0 or less leaves the progress views as the layout defines them.
        if (total > 0) {
            int visibleComplete = NotificationPresentationPolicy.completed(completed, total);
            view.setViewVisibility(R.id.notice_progress_track, android.view.View.VISIBLE);
            view.setProgressBar(R.id.notice_progress, total, visibleComplete, false);
            // The activity indicator hides once the clamped count reaches total: 5 of 3 clamps to
            // 3 and hides it, while 2 of 3 shows it.
            view.setViewVisibility(
                R.id.notice_progress_activity,
                visibleComplete >= total ? android.view.View.GONE : android.view.View.VISIBLE
            );
        }
        return view;
    }
}
