/*
 * Keeps content items in SQLite as Parcel bytes. The items table has one row per item, tagged with
 * locale, block and position, and the requests table has one row per locale and block with the
 * time of the last fetch. updateContentItems replaces a block's rows and its time stamp in one
 * transaction, then refreshes the saved copies. getContentItems and getLastContentRequest read
 * this data back. Saved items share the items table under their own block ids and sort newest
 * first, and findContentItems searches every block of a locale.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The local store of the content API: each block's last fetched first page, with the time of
 * that request, per content edition. The saved stories, photos and videos are the items kept
 * under their own blocks (8951, 8952 and 8953).
 */
public class ContentModel extends SQLiteOpenHelper {

    private static final String DATABASE = "capi.db";

    /**
     * The saved blocks whose stored copies checkSavedContentItems rewrites when a fetch brings a
     * newer version of the item.
     */
    private static final int[] SAVED_BLOCK_IDS = {8951, 8953};

    public ContentModel(Context context) {
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // items has no key: a block's rows are deleted and rewritten as a whole, and position
        // gives their order.
        db.execSQL("CREATE TABLE items (locale TEXT NOT NULL, block_id INTEGER NOT NULL, position INTEGER NOT NULL,"
                + " external_id TEXT, link TEXT, data BLOB NOT NULL)");
        // The primary key on locale and block lets the CONFLICT_REPLACE insert below overwrite the
        // one time stamp instead of adding another row.
        db.execSQL("CREATE TABLE requests (locale TEXT NOT NULL, block_id INTEGER NOT NULL,"
                + " last_request INTEGER NOT NULL, PRIMARY KEY (locale, block_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The block's stored items (possibly none), stamped with the time of their request. */
    public ContentResponse getContentItems(Locale locale, DisplayBlock block) {
        // Sorted by position, which is feed order for fetched blocks and newest first for saved
        // ones.
        Cursor cursor = getReadableDatabase().query("items", new String[] {"data"}, "locale = ? AND block_id = ?",
                new String[] {locale.toString(), String.valueOf(block.getId())}, null, null, "position");
        // readItems closes the cursor. The date is null when the block was never fetched, and the
        // item list can be empty.
        ContentResponse response = new ContentResponse(block, readItems(cursor), getLastContentRequest(locale, block));
        response.setCached(true);
        return response;
    }

    /** When the block's items were last fetched, or null. */
    public Date getLastContentRequest(Locale locale, DisplayBlock block) {
        Cursor cursor = getReadableDatabase().query("requests", new String[] {"last_request"},
                "locale = ? AND block_id = ?", new String[] {locale.toString(), String.valueOf(block.getId())},
                null, null, null);
        try {
            return cursor.moveToFirst() ? new Date(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Replaces the block's stored items with the fetched ones and stamps the request now. */
    public ContentResponse updateContentItems(Locale locale, DisplayBlock block, List<ContentItem> items) {
        Date now = new Date();
        String[] key = {locale.toString(), String.valueOf(block.getId())};
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction, so a reader sees either the old list
        // or the whole new one. If anything in the try throws, endTransaction runs without
        // setTransactionSuccessful and rolls everything back.
        db.beginTransaction();
        try {
            db.delete("items", "locale = ? AND block_id = ?", key);
            for (int i = 0; i < items.size(); i++) {
                ContentItem item = items.get(i);
                ContentValues values = new ContentValues();
                values.put("locale", key[0]);
                values.put("block_id", block.getId());
                // Positions 0, 1, 2 and so on follow the list order, which getContentItems sorts
                // by.
                values.put("position", i);
                // The id and link are also kept as plain columns, so the saved-item queries and
                // findContentItems can match them without decoding data.
                values.put("external_id", item.getExternalId());
                values.put("link", item.getLink());
                values.put("data", marshall(item));
                db.insert("items", null, values);
            }
            ContentValues request = new ContentValues();
            request.put("locale", key[0]);
            request.put("block_id", block.getId());
            request.put("last_request", now.getTime());
            db.insertWithOnConflict("requests", null, request, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the commit and outside the transaction, so the fetched block is already
        // stored even if this step fails.
        checkSavedContentItems(items);
        ContentResponse response = new ContentResponse(block, items, now);
        // Marks a fresh fetch, in contrast to the cached responses that getContentItems builds.
        response.setCached(false);
        return response;
    }

    /** Brings the saved copies of these items up to date with the fetched versions. */
    public void checkSavedContentItems(List<ContentItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        for (ContentItem item : items) {
            // Items without a valid id cannot be matched to saved copies, so they are left alone.
            if (!VerveUtils.isValid(item.getExternalId())) {
                continue;
            }
            for (int savedBlockId : SAVED_BLOCK_IDS) {
                ContentValues values = new ContentValues();
                // Every saved row with this id takes the fetched version's bytes, but keeps its
                // own position, so its place in the saved list does not change.
                values.put("data", marshall(item));
                db.update("items", values, "block_id = ? AND external_id = ?",
                        new String[] {String.valueOf(savedBlockId), item.getExternalId()});
            }
        }
    }

    /** Keeps a copy of the item under a saved block (newest first), or drops it from there. */
    public void setContentItemSaved(Locale locale, int savedBlockId, ContentItem item, boolean saved) {
        if (!VerveUtils.isValid(item.getExternalId())) {
            return;
        }
        String[] key = {locale.toString(), String.valueOf(savedBlockId), item.getExternalId()};
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first means saving twice leaves one row and moves a re-saved item to the top.
        // When saved is false, this delete is the whole job.
        db.delete("items", "locale = ? AND block_id = ? AND external_id = ?", key);
        if (saved) {
            ContentValues values = new ContentValues();
            values.put("locale", key[0]);
            values.put("block_id", savedBlockId);
            // Negated seconds: an item saved at 2,000 s gets -2000 and sorts before one saved at
            // 1,000 s, which gets -1000, so ascending position order puts the newest first. Items
            // saved within the same second tie.
            values.put("position", -(int) (System.currentTimeMillis() / 1000));
            values.put("external_id", item.getExternalId());
            values.put("link", item.getLink());
            values.put("data", marshall(item));
            db.insert("items", null, values);
        }
    }

    public boolean isContentItemSaved(Locale locale, int savedBlockId, ContentItem item) {
        if (!VerveUtils.isValid(item.getExternalId())) {
            return false;
        }
        Cursor cursor = getReadableDatabase().query("items", new String[] {"position"},
                "locale = ? AND block_id = ? AND external_id = ?",
                new String[] {locale.toString(), String.valueOf(savedBlockId), item.getExternalId()}, null, null, null);
        try {
            // Any matching row means the item is saved.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored items whose article id or link is the query; failing those, the ones whose title
     * holds it (any case). Each story once.
     */
    public List<ContentItem> findContentItems(Locale locale, String query) {
        // First pass: exact matches on the article id or the link, in any block of the locale,
        // ordered by block id and then position.
        Cursor cursor = getReadableDatabase().query("items", new String[] {"data"},
                "locale = ? AND (external_id = ? OR link = ?)", new String[] {locale.toString(), query, query},
                null, null, "block_id, position");
        List<ContentItem> found = new ArrayList<ContentItem>();
        for (ContentItem item : readItems(cursor)) {
            // contains uses ContentItem.equals, so a story stored in several blocks is returned
            // once, in the copy from the lowest block id.
            if (!found.contains(item)) {
                found.add(item);
            }
        }
        // Only when nothing matched exactly, every item of the locale is decoded and its title
        // checked.
        if (found.isEmpty()) {
            cursor = getReadableDatabase().query("items", new String[] {"data"}, "locale = ?",
                    new String[] {locale.toString()}, null, null, "block_id, position");
            for (ContentItem item : readItems(cursor)) {
                // Case-insensitive substring match: the query "rain" matches the title "Heavy
                // Rain". Both sides are lower-cased with the device's default locale.
                if (item.getTitle() != null && item.getTitle().toLowerCase().contains(query.toLowerCase())
                        && !found.contains(item)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    /**
     * Decodes the data column of each row in cursor order and closes the cursor, even when
     * decoding throws.
     */
    private static List<ContentItem> readItems(Cursor cursor) {
        List<ContentItem> items = new ArrayList<ContentItem>();
        try {
            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                Parcel parcel = Parcel.obtain();
                // Loads the stored bytes into a fresh parcel and rewinds it before
                // createFromParcel reads.
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                items.add(ContentItem.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The bytes follow the layout of ContentItem.writeToParcel, so changing that layout changes
     * how rows already stored will decode.
     */
    private static byte[] marshall(ContentItem item) {
        Parcel parcel = Parcel.obtain();
        try {
            item.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
