/*
 * Maps ChatEntity objects to rows of the chats table in ChatDatabase and back, storing each Date
 * as its millisecond time. insertAll writes through a writable handle inside one transaction, and
 * findById reads a single row by its primary key. Only ChatDatabase, in its package, can create a
 * ChatDao, and it passes itself in.
 */
package quatezo.android.datamodel.dao.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

/**
 * Reads and writes ChatEntity rows of the chat database. A row with an id already stored is
 * replaced.
 */
public class ChatDao {

	private final ChatDatabase mDatabase;

	ChatDao(ChatDatabase database) {
		mDatabase = database;
	}

	/**
	 * Stores all entities in one transaction.
	 */
	public void insertAll(List<ChatEntity> entities) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		// If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
		// every row of the batch, so a batch is stored whole or not at all.
		db.beginTransaction();
		try {
			for (ChatEntity entity : entities) {
				ContentValues values = new ContentValues();
				values.put(ChatDatabase.COLUMN_ID, entity.getId());
				values.put(ChatDatabase.COLUMN_READ_SENT, entity.getLastReadConfirmationSent().getTime());
				values.put(ChatDatabase.COLUMN_READ_RECEIVED, entity.getLastReadConfirmationReceived().getTime());
				db.insertWithOnConflict(ChatDatabase.TABLE_CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The entity stored under id, null if none.
	 */
	public ChatEntity findById(String id) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor = db.query(ChatDatabase.TABLE_CHATS, null, ChatDatabase.COLUMN_ID + "=?", new String[]{id},
				null, null, null);
		try {
			// id is the primary key, so at most one row matches; an empty cursor means the chat
			// has no stored state.
			if (!cursor.moveToFirst()) {
				return null;
			}
			ChatEntity entity = new ChatEntity(id);
			entity.setLastReadConfirmationSent(
					new Date(cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabase.COLUMN_READ_SENT))));
			entity.setLastReadConfirmationReceived(
					new Date(cursor.getLong(cursor.getColumnIndexOrThrow(ChatDatabase.COLUMN_READ_RECEIVED))));
			return entity;
		} finally {
			// The finally block closes the cursor on every path, including the early null return.
			cursor.close();
		}
	}
}
