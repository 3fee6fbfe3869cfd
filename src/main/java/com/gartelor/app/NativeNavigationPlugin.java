/*
 * Stops UPI links from loading in the web view and takes over the system back gesture: the page
 * gets the first chance to handle back, then web history, then the activity's default. During a
 * predictive back swipe with preview enabled, the web view shrinks, shifts and tilts by swipe
 * edge, and animates back to rest when the gesture ends or is cancelled. The page switches
 * handling and preview through setState, and callback state and animation are touched on the UI
 * thread.
 */
package com.gartelor.app;

import android.animation.ValueAnimator;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "NativeNavigation")
public class NativeNavigationPlugin extends Plugin {
    private OnBackPressedCallback callback;
    private ValueAnimator settling;
    private boolean preview = false;
    private float progress = 0f;
    private int edge = BackEventCompat.EDGE_LEFT;

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme();
        if (
            "upi".equalsIgnoreCase(scheme) ||
            ("intent".equalsIgnoreCase(scheme) && url.toString().toLowerCase(Locale.ROOT).contains(";scheme=upi;"))
        ) {
            return true;
        }
        return null;
    }

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackStarted(BackEventCompat backEvent) {
                    if (settling != null) settling.cancel();
                    edge = backEvent.getSwipeEdge();
                    progress = 0f;
                }

                @Override
                public void handleOnBackProgressed(BackEventCompat backEvent) {
                    // areAnimatorsEnabled exists only from Android O, so older versions always
                    // animate; with system animations off the view is left untouched.
                    if (preview && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())) {
                        applyProgress(backEvent.getProgress());
                    }
                }

                @Override
                public void handleOnBackCancelled() {
                    settle();
                }

                @Override
                public void handleOnBackPressed() {
                    settle();
                    bridge.getWebView().evaluateJavascript(
                        "Boolean(window.__orderPlusBack && window.__orderPlusBack())",
                        value -> {
                            // The page's own handler returned true, meaning it consumed back.
                            if ("true".equals(value)) return;
                            if (bridge.getWebView().canGoBack()) {
                                bridge.getWebView().goBack();
                            } else {
                                // With no web history left, the callback disables itself and
                                // re-dispatches so the next handler, by default finishing the
                                // activity, runs; it stays off until setState enables it again.
                                setEnabled(false);
                                getActivity().getOnBackPressedDispatcher().onBackPressed();
                            }
                        }
                    );
                }
            };
            getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), callback);
        });
    }

    @PluginMethod
    public void setState(PluginCall call) {
        // A missing flag counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        boolean previewEnabled = Boolean.TRUE.equals(call.getBoolean("preview", false));
        getActivity().runOnUiThread(() -> {
            preview = previewEnabled;
            if (callback != null) callback.setEnabled(enabled);
            call.resolve();
        });
    }

    private void applyProgress(float value) {
        progress = Math.max(0f, Math.min(1f, value));
        View view = bridge.getWebView();
        // Ease-out cubic: at progress 0.5 eased is 0.875, giving scale about 0.961, a shift of
        // about 3.1% of the width and rotationY -1.75 degrees for a left-edge swipe, mirrored for
        // the right edge.
        float eased = 1f - (float) Math.pow(1f - progress, 3);
        float direction = edge == BackEventCompat.EDGE_LEFT ? 1f : -1f;
        view.setCameraDistance(1400f * view.getResources().getDisplayMetrics().density);
        float scale = 1f - eased * 0.045f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(view.getWidth() * direction * 0.035f * eased);
        view.setRotationY(direction * -2f * eased);
    }

    private void settle() {
        if (settling != null) settling.cancel();
        // At zero the view is already at rest; otherwise the animation feeds values down to 0,
        // where applyProgress restores scale 1 with no shift or tilt.
        if (progress == 0f) return;
        settling = ValueAnimator.ofFloat(progress, 0f);
        settling.setDuration(180L);
        settling.setInterpolator(new PathInterpolator(0.23f, 1f, 0.32f, 1f));
        settling.addUpdateListener(animation -> applyProgress((Float) animation.getAnimatedValue()));
        settling.start();
    }

    @Override
    protected void handleOnDestroy() {
        if (callback != null) callback.remove();
        if (settling != null) settling.cancel();
        super.handleOnDestroy();
    }
}
