/*
 * Keeps GPS point JSON in an SQLite table scoped by user and company id, so an uploader can take a
 * batch for one scope and delete only the rows that were confirmed. Callers add points, call
 * batch, send the entries, then pass the same list to acknowledge, and migrateLegacy imports a
 * SharedPreferences JSON array once. Every method synchronizes on the helper, so a batch being
 * read or deleted never interleaves with an insert or trim.
 */
package com.gartelor.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DutyLocationQueue extends SQLiteOpenHelper {
    DutyLocationQueue(Context context) { super(context, "duty-locations.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, company_id TEXT NOT NULL, body TEXT NOT NULL)");
        // Matches batch's filter on user_id and company_id and its ordering by id.
        db.execSQL("CREATE INDEX points_scope ON points(user_id, company_id, id)");
        db.execSQL("CREATE TABLE migrations (name TEXT PRIMARY KEY)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    synchronized void migrateLegacy(SharedPreferences prefs, String queueKey, String userKey, String companyKey) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // A marker row means an earlier call committed the import, so later calls return without
        // touching preferences.
        try (Cursor done = db.rawQuery("SELECT name FROM migrations WHERE name='preferences'", null)) {
            if (done.moveToFirst()) return;
        }
        String salesmanId = prefs.getString(userKey, "");
        String companyId = prefs.getString(companyKey, "");
        JSONArray legacy = new JSONArray(prefs.getString(queueKey, "[]"));
        // add uses this same connection, so its inserts join the transaction: if any element is
        // not a JSON object everything rolls back, no marker is written and the preference stays
        // for the next call.
        db.beginTransaction();
        try {
            for (int i = 0; i < legacy.length(); i += 1) {
                JSONObject point = legacy.getJSONObject(i);
                add(point, point.optString("salesman_id", salesmanId), point.optString("company_id", companyId));
            }
            db.execSQL("INSERT INTO migrations(name) VALUES ('preferences')");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        prefs.edit().remove(queueKey).apply();
    }

    synchronized void add(JSONObject point, String salesmanId, String companyId) throws Exception {
        // Mutates the caller's object: salesman_id is always overwritten, company_id only when
        // non-empty.
        point.put("salesman_id", salesmanId);
        if (!companyId.isEmpty()) point.put("company_id", companyId);
        ContentValues values = new ContentValues();
        values.put("user_id", salesmanId);
        values.put("company_id", companyId);
        values.put("body", point.toString());
        SQLiteDatabase db = getWritableDatabase();
        db.insertOrThrow("points", null, values);
        // Trims the whole table, across every scope, to the newest 10000 rows: the subquery finds
        // the 10001st newest id, which is deleted with all older ones; with 10000 rows or fewer it
        // yields NULL and nothing matches.
        db.execSQL("DELETE FROM points WHERE id <= (SELECT id FROM points ORDER BY id DESC LIMIT 1 OFFSET 10000)");
    }

    synchronized List<Entry> batch(String salesmanId, String companyId) throws Exception {
        List<Entry> entries = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        long latestId = -1;
        // The newest point comes first, so every batch includes the latest point even while a
        // backlog builds up.
        try (Cursor latest = db.rawQuery(
            "SELECT id, body FROM points WHERE user_id=? AND company_id=? ORDER BY id DESC LIMIT 1",
            new String[] { salesmanId, companyId }
        )) {
            if (latest.moveToFirst()) {
                latestId = latest.getLong(0);
                entries.add(new Entry(latestId, new JSONObject(latest.getString(1))));
            }
        }
        // Up to 99 of the oldest other points follow, for at most 100 entries; with an empty scope
        // latestId stays -1, which no AUTOINCREMENT id takes.
        try (Cursor cursor = db.rawQuery(
            "SELECT id, body FROM points WHERE user_id=? AND company_id=? AND id<>? ORDER BY id LIMIT 99",
            new String[] { salesmanId, companyId, Long.toString(latestId) }
        )) {
            while (cursor.moveToNext()) entries.add(new Entry(cursor.getLong(0), new JSONObject(cursor.getString(1))));
        }
        return entries;
    }

    /**
     * Deletes by id only, so points added after the batch was read survive.
     */
    synchronized void acknowledge(List<Entry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Entry entry : entries) db.delete("points", "id=?", new String[] { Long.toString(entry.id) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static final class Entry {
        final long id;
        final JSONObject body;
        Entry(long id, JSONObject body) { this.id = id; this.body = body; }
    }
}
