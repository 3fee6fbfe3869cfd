/*
 * Pure helpers that turn an offer expiry into remaining milliseconds and bound a step count to its
 * total.
 */
package com.gartelor.app;

/** Caps offer countdowns at OFFER_MS. */
public final class NotificationPresentationPolicy {
    public static final long OFFER_MS = 10L * 60L * 1000L;

    private NotificationPresentationPolicy() {}

    public static long offerRemaining(String kind, String expiresAt, long now) {
        long expires = 0;
        if ("offer".equals(kind) && expiresAt != null) {
            try {
                expires = Long.parseLong(expiresAt);
            } catch (NumberFormatException ignored) {}
        }
        // expiresAt is epoch milliseconds as text; a non-offer kind or a null, unparseable or past
        // value gives 0, and 15 minutes ahead yields 600000.
        return expires > now ? Math.min(OFFER_MS, expires - now) : 0;
    }

    public static int completed(int completedSteps, int totalSteps) {
        // 5 of 3 gives 3, and -1 of 3 gives 0.
        return Math.max(0, Math.min(completedSteps, Math.max(0, totalSteps)));
    }
}
