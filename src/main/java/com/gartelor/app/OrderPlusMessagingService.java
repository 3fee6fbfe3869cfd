/*
 * Turns data-only push messages into notifications: updates auto-cancel, and offers stay ongoing
 * until their remaining time runs out. NotificationPresentationPolicy decides the offer lifetime
 * and NotificationDesign provides the channel, sound and layout. The tap intent carries a path
 * only if it passes an allow-list. Each alert posts under an ID derived from the delivery id or
 * the body. For an offer with a media URL the plain alert is posted first; the preview is then
 * downloaded inside the callback, and the same ID is re-posted only if the offer is still live and
 * still shown.
 */
package com.gartelor.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OrderPlusMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Both title and body are required; a message missing either is dropped without any
        // notification.
        String title = data.get("title"), body = data.get("body");
        if (title == null || body == null) return;
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        boolean offer = "offer".equals(data.get("kind"));
        long remaining = NotificationPresentationPolicy.offerRemaining(
                data.get("kind"), data.get("expires_at"), System.currentTimeMillis());
        // An offer whose remaining time is zero or negative is never shown; non-offers ignore the
        // remaining value.
        if (offer && remaining <= 0) return;
        String channel = offer
                ? NotificationDesign.OFFERS
                : NotificationDesign.UPDATES;
        // The channel is ensured on every message so notify never targets a channel that does not
        // exist yet.
        NotificationDesign.channel(this, channel,
                offer ? "Order Plus offers" : "Order Plus updates");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String path = data.get("path");
        // Forward only dashboard routes or approval links to the activity.
        if (path != null
                && (path.startsWith("/dashboard/") || path.matches(
                        "^/(approve|approve-payment)/[A-Za-z0-9_-]{20,128}$"))) {
            intent.putExtra("notification_path", path);
        }
        String deliveryId = data.get("notification_id");
        String base = deliveryId != null ? deliveryId : body;
        // The request code keeps PendingIntents apart per delivery; with FLAG_UPDATE_CURRENT, an
        // intent with an equal code has its extras replaced by the newer ones.
        PendingIntent open = PendingIntent.getActivity(this, base.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(!offer)
                .setOngoing(offer)
                .setOnlyAlertOnce(true)
                .setSound(NotificationDesign.sound(this))
                .setContentIntent(open);
        // The timeout removes the ongoing offer by itself at expiry, since the user cannot swipe
        // an ongoing notification away.
        if (offer) builder.setTimeoutAfter(remaining).setCategory(
                NotificationCompat.CATEGORY_PROMO);
        String media = offer ? data.get("media_url") : null;
        // Offers with media skip decorate and keep the plain BigTextStyle until a preview replaces
        // it.
        if (media == null) {
            NotificationDesign.decorate(this, builder, title,
                    offer ? "Offer · available for 10 minutes" : "Order Plus ERP · Company update",
                    body, 0, 0);
        }
        int notificationId;
        if (deliveryId != null) {
            // Seed 17 and factor 31 with int wraparound; the remainder lies within ±499_999, so
            // IDs span 20_000 to 519_999. For "a": 17·31+97 = 624, giving 20_624.
            int value = 17;
            for (int index = 0; index < deliveryId.length(); index += 1) {
                value = (value * 31) + deliveryId.charAt(index);
            }
            notificationId = 20_000 + Math.abs(value % 500_000);
        } else {
            // Without a delivery id, messages with the same body share one ID, so a later one
            // replaces the earlier alert.
            notificationId = Math.abs(body.hashCode());
        }
        // Posted before the download so the alert appears without waiting for the network.
        manager.notify(notificationId, builder.build());
        if (media == null) return;
        Bitmap preview = OfferNotificationPreview.load(media);
        if (preview == null) return;
        // Recomputed because the download can take up to about 3.6 seconds, which may push the
        // offer past its expiry.
        long afterDownload = NotificationPresentationPolicy.offerRemaining(
                data.get("kind"), data.get("expires_at"), System.currentTimeMillis());
        // After the download, update the same visible alert instead of
        // creating a second notification.
        if (afterDownload > 0 && isStillDisplayed(manager, notificationId)) {
            // The builder is reused, so only the timeout and style change; setOnlyAlertOnce keeps
            // this update from sounding again.
            builder.setTimeoutAfter(afterDownload).setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(preview).setSummaryText(body)
                            .setContentDescription(title)
                            .showBigPictureWhenCollapsed(true));
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Guards against re-posting an alert the user dismissed or that timed out during the download,
     * which would make it appear again.
     */
    private boolean isStillDisplayed(NotificationManager manager, int notificationId) {
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == notificationId) return true;
        }
        return false;
    }
}
