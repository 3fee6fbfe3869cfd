/*
 * Robolectric tests for the PdfDownload plugin's savePdf and saveFile calls. Each test sends a
 * base64 payload through call and keeps the returned id. It then inspects the document picker that
 * the plugin starts for a result, and feeds back a picked or cancelled result through the shadow
 * activity. Finally it reads the plugin's JSON reply by passing that id to answer. The tests pin
 * down the picker intent's action, MIME type and suggested title, that the decoded bytes reach the
 * chosen file, and the error messages for a rejected payload or type.
 */
package com.gartelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

public class PdfDownloadPluginTest extends BridgeTestCase {
    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards; it supplies
     * the file whose URI the simulated picker returns.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savePdfWritesTheDecodedBytesToThePickedDocument() throws Exception {
        // A short payload that starts with the PDF header and contains newlines, so the byte
        // comparison at the end also shows that line breaks survive the base64 round trip.
        byte[] pdf = "%PDF-1.4\n%test\n".getBytes(StandardCharsets.US_ASCII);
        String id = call("PdfDownload", "savePdf", new JSONObject()
            .put("base64", Base64.encodeToString(pdf, Base64.NO_WRAP)).put("filename", "invoice 7"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        // The requested name "invoice 7" must come back as invoice_7.pdf, so the plugin is
        // expected to turn the space into an underscore and append the .pdf extension.
        assertEquals("invoice_7.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        File target = folder.newFile("picked.pdf");
        // The plugin's reply is read only after this RESULT_OK carrying a file URI is delivered,
        // because the save finishes on the picker's result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(answer(id).getJSONObject("data").getBoolean("saved"));
        // A byte-for-byte comparison confirms that the bytes written to the picked file equal the
        // bytes before base64 encoding.
        assertArrayEquals(pdf, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void savePdfRejectsAPayloadThatIsNoPdf() throws Exception {
        String id = call("PdfDownload", "savePdf", new JSONObject().put("base64", "aGVsbG8="));
        assertEquals("Invalid PDF file.", answer(id).getJSONObject("error").getString("message"));
        // The rejection has to happen before any picker is started, so no activity for result may
        // be pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveFileUsesTheGivenTypeAndACancelSavesNothing() throws Exception {
        String id = call("PdfDownload", "saveFile", new JSONObject()
            .put("base64", "YSxiCg==").put("mimeType", "text/csv").put("filename", "report.csv"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("text/csv", picker.intent.getType());
        // A filename that already ends in its extension, report.csv, is expected to be passed
        // through as the title unchanged.
        assertEquals("report.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled picker with no data intent resolves the call with saved false rather than
        // with an error.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(answer(id).getJSONObject("data").getBoolean("saved"));

        // The dialog was released, so the next save is checked on its own merits.
        id = call("PdfDownload", "saveFile", new JSONObject().put("base64", "YQ==").put("mimeType", "text csv"));
        // The type "text csv" has a space where the slash belongs, and it is expected to fail type
        // validation with this message.
        assertEquals("Invalid file type.", answer(id).getJSONObject("error").getString("message"));
    }
}
