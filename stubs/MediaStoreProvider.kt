package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: audio rows
 * in an in-memory SQLite table with the MediaStore.Audio.Media columns the app reads. A query on
 * content://media/external/audio/media runs the caller's projection, selection and sort order;
 * one on .../media/ID answers that row.
 */
class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, year TEXT, " +
                "date_modified INTEGER, album_id INTEGER, _data TEXT, is_music INTEGER)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("audio", null, values))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
            ?: return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
        return db.query("audio", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Changes nothing and reports 0 rows, unlike Android's media provider, which updates or
     * deletes matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
