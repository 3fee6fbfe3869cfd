/*
 * Lets the web layer save base64 content to a location the user picks in the system
 * create-document dialog. savePdf and saveFile check the payload and MIME type. openSavePicker
 * then claims a one-at-a-time flag, cleans the filename and opens the picker on the UI thread.
 * saveReturned writes the decoded bytes on a worker thread and settles the call. The saving flag
 * is cleared on every path that settles the call, so the next save can start.
 */
package com.gartelor.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "PdfDownload")
public class PdfDownloadPlugin extends Plugin {
    /**
     * True from the moment a picker is requested until the write finishes, fails or is cancelled.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    @PluginMethod
    public void savePdf(PluginCall call) {
        String data = call.getString("base64", "");
        // The cap of 41_943_040 base64 characters decodes to at most 31_457_280 bytes, 30 MiB; the
        // empty default fails the prefix check.
        if (!data.startsWith("JVBERi0") || data.length() > 41_943_040) {
            call.reject("Invalid PDF file.");
            return;
        }
        openSavePicker(call, "application/pdf", "Document.pdf");
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        String data = call.getString("base64", "");
        // Allows only the base64 alphabet with at most two trailing '=' characters; an empty
        // string still matches and saves an empty file.
        if (data.length() > 41_943_040 || !data.matches("[A-Za-z0-9+/]*={0,2}")) {
            call.reject("Invalid file or file is larger than 30 MB.");
            return;
        }
        String mimeType = call.getString("mimeType", "application/octet-stream");
        // Requires a bare type/subtype made of token characters; parameters such as ";
        // charset=..." are rejected.
        if (!mimeType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) {
            call.reject("Invalid file type.");
            return;
        }
        openSavePicker(call, mimeType, "Download");
    }

    private void openSavePicker(PluginCall call, String mimeType, String fallbackName) {
        // A second request while one is pending is rejected instead of opening another picker.
        if (!saving.compareAndSet(false, true)) {
            call.reject("Finish saving the current file before downloading another.");
            return;
        }
        String filename = call.getString("filename", fallbackName);
        // Each disallowed character becomes one underscore, so "my report?.pdf" becomes
        // "my_report_.pdf" and the length never changes.
        filename = filename.replaceAll("[^A-Za-z0-9._-]", "_");
        if (filename.isEmpty()) filename = fallbackName;
        // "Invoice" becomes "Invoice.pdf", while "A.PDF" is kept because the check ignores case.
        if (mimeType.equals("application/pdf") && !filename.toLowerCase(
                Locale.ROOT).endsWith(".pdf")) filename += ".pdf";

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // Launching the picker must happen on the UI thread; if it throws, the flag is released
        // and the call rejected.
        getActivity().runOnUiThread(() -> {
            try {
                startActivityForResult(call, intent, "saveReturned");
            } catch (Exception exception) {
                saving.set(false);
                call.reject("Could not open the file save dialog.", exception);
            }
        });
    }

    @ActivityCallback
    private void saveReturned(PluginCall call, ActivityResult result) {
        // With no call to report to, only the flag is released so later saves are not blocked.
        if (call == null) {
            saving.set(false);
            return;
        }
        JSObject response = new JSObject();
        // Cancelling the picker resolves with saved false rather than rejecting.
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            saving.set(false);
            response.put("saved", false);
            call.resolve(response);
            return;
        }

        Uri destination = result.getData().getData();
        // The file is written off the main thread; the base64 is read from the call again, and a
        // decode error lands in the catch like an I/O error.
        new Thread(() -> {
            try (OutputStream output =
                    getContext().getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("The selected location is unavailable.");
                output.write(Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
                output.flush();
            } catch (Exception exception) {
                saving.set(false);
                call.reject("Could not save the file. Choose another location and retry.", exception);
                return;
            }
            // The flag is cleared before resolving, so the caller can start another save right
            // away.
            saving.set(false);
            response.put("saved", true);
            call.resolve(response);
        }, "export-file-save").start();
    }
}
