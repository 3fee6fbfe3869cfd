/*
 * Exposes a UPI payment launcher to the web layer as the "UpiPayment" plugin. launch rejects
 * malformed links or devices with no handling app, then opens a chooser whose return is routed
 * back by name to paymentReturned, which settles the same call.
 */
package com.gartelor.app;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UpiPayment")
public class UpiPaymentPlugin extends Plugin {
    @PluginMethod
    public void launch(PluginCall call) {
        // A missing uri defaults to an empty string, whose null scheme fails the check below.
        Uri paymentUri = Uri.parse(call.getString("uri", ""));
        // Only upi://pay links with a payee, INR currency and an amount with two decimals are accepted.
        if (!("upi".equals(paymentUri.getScheme()) && "pay".equals(paymentUri.getHost()) && paymentUri.getQueryParameter("pa") != null && "INR".equals(paymentUri.getQueryParameter("cu")) && paymentUri.getQueryParameter("am") != null && paymentUri.getQueryParameter("am").matches("[0-9]+\\.[0-9]{2}"))) {
            call.reject("Invalid UPI payment details.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, paymentUri);
        // If no activity resolves the intent, the call is rejected before any chooser opens.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("No UPI payment app is installed. Use the QR code or copy the UPI ID.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // The callback name must match the annotated method below exactly, or the result
                // never reaches it.
                startActivityForResult(call, Intent.createChooser(intent, "Pay with UPI"), "paymentReturned");
            } catch (Exception error) {
                call.reject("Could not open a UPI payment app.", error);
            }
        });
    }

    @ActivityCallback
    private void paymentReturned(PluginCall call, ActivityResult result) {
        // The call can be absent here, so there is nothing to resolve.
        if (call == null) return;
        JSObject payload = new JSObject();
        payload.put("returned", true);
        // This resolves with returned true whatever the result code, so the web layer learns only
        // that the user came back.
        call.resolve(payload);
    }
}
