/*
 * Builds OrderPlusMessagingService under Robolectric, feeds it FCM data messages and inspects what
 * the NotificationManager shadow recorded. A repeated notification_id must replace rather than
 * add, and a message without body must post nothing. An update's layouts and tap intent must carry
 * its title, detail and path. Offers must be ongoing, have a timeout and be dropped once expired.
 * A GIF from the app's own host must become a big picture, while another host falls back to big
 * text.
 */
package com.gartelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gartelor.server.OrderPlusApiStub;
import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OrderPlusMessagingServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private OrderPlusMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void create() {
        service = Robolectric.buildService(OrderPlusMessagingService.class).create().get();
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    /** Hands the service a data message, as FCM does. */
    private void deliver(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so an odd count fails at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // Calls onMessageReceived directly with only a data map, as FCM does for data messages.
        service.onMessageReceived(new RemoteMessage.Builder("orderplus@fcm.googleapis.com").setData(data).build());
    }

    private static String text(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    private String offerExpiringIn(long ms) {
        // expires_at is absolute epoch milliseconds, so offsets are added to now; a negative
        // offset gives a past expiry.
        return Long.toString(System.currentTimeMillis() + ms);
    }

    @Test
    public void companyUpdateShowsTheLiveLayoutAndOpensItsPath() {
        // Two deliveries with the same notification_id must leave a single notification.
        for (int i = 0; i < 2; i += 1) {
            deliver("title", "Order 7 approved", "body", "Ready to ship", "path", "/dashboard/orders", "notification_id", "n-7");
        }
        // A message with no body adds nothing, so the count stays at 1.
        deliver("title", "No body");
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(NotificationDesign.UPDATES, shown.getChannelId());
        // The layouts are RemoteViews, so they are inflated into a real parent before their
        // TextViews can be read.
        View live = shown.bigContentView.apply(service, new FrameLayout(service));
        assertEquals("Order 7 approved", text(live, R.id.notice_phase_one));
        // The message carries no such text, so the service builds this second line itself.
        assertEquals("Order Plus ERP · Company update", text(live, R.id.notice_phase_two));
        assertEquals("Ready to ship", text(live, R.id.notice_detail));
        assertEquals("Order 7 approved", text(shown.contentView.apply(service, new FrameLayout(service)), R.id.notice_phase_one));
        // The tap intent targets MainActivity with the notification_path extra, which MainActivity
        // loads when it is allowed.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/dashboard/orders", open.getStringExtra("notification_path"));
    }

    @Test
    public void offerIsOngoingUntilItsExpiryAndAnExpiredOneIsDropped() {
        deliver("kind", "offer", "title", "Flash sale", "body", "10% off", "expires_at", offerExpiringIn(-1000));
        // An expiry one second in the past posts nothing.
        assertEquals(0, notifications.size());
        deliver("kind", "offer", "title", "Flash sale", "body", "10% off", "expires_at", offerExpiringIn(15 * 60 * 1000));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(NotificationDesign.OFFERS, shown.getChannelId());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With 15 minutes left, the timeout is still 600,000 ms (10 minutes), so it is not simply
        // the remaining time.
        assertEquals(600_000L, shown.getTimeoutAfter());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory reads the GIF's type, as Android does
    public void offerGifFromTheServerBecomesThePictureOfTheSameNotification() throws Exception {
        // A random file name gives each run its own media path.
        String media = "/api/v1/notifications/media/" + UUID.randomUUID() + ".gif";
        File gif = new File(folder.getRoot(), media);
        assertTrue(gif.getParentFile().mkdirs());
        // The GIF sits under the stub's root at the same path as the URL, so the stub can serve it
        // on its own host.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot())) {
            deliver("kind", "offer", "title", "Flash sale", "body", "10% off", "expires_at", offerExpiringIn(60_000),
                "notification_id", "offer-1", "media_url", "https://app.example" + media);
            // Same path, but on another host.
            deliver("kind", "offer", "title", "Elsewhere", "body", "Other host", "expires_at", offerExpiringIn(60_000),
                "notification_id", "offer-2", "media_url", "https://cdn.example" + media);
        }
        // Both offers post; they differ only in style.
        assertEquals(2, notifications.size());
        for (Notification shown : notifications.getAllNotifications()) {
            String template = shown.extras.getString(Notification.EXTRA_TEMPLATE);
            boolean picture = "10% off".equals(shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(template, picture, template.endsWith("BigPictureStyle"));
            // The offer from the app's host, found by its 10% off text, must use BigPictureStyle;
            // the other must use BigTextStyle.
            assertEquals(template, !picture, template.endsWith("BigTextStyle"));
        }
    }
}
