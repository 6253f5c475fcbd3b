/*
 * Opens the chat SQLite file through SQLiteOpenHelper, with a single chats table, and owns the one
 * ChatDao that works on it. The caller chooses the file name.
 */
package quatezo.android.datamodel.dao.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database of chat state (read confirmations per chat and per group chat member).
 */
public class ChatDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "chat.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_CHATS = "chats";
	static final String COLUMN_ID = "id";
	static final String COLUMN_READ_SENT = "last_read_confirmation_sent";
	static final String COLUMN_READ_RECEIVED = "last_read_confirmation_received";

	private final ChatDao mChatDao;

	public ChatDatabase(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		mChatDao = new ChatDao(this);
	}

	public ChatDao chatDao() {
		return mChatDao;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The text id is the primary key, and both read confirmation times are non-null
		// millisecond integers, matching the Date(0) defaults of ChatEntity.
		db.execSQL("CREATE TABLE " + TABLE_CHATS + " ("
				+ COLUMN_ID + " TEXT PRIMARY KEY NOT NULL, "
				+ COLUMN_READ_SENT + " INTEGER NOT NULL, "
				+ COLUMN_READ_RECEIVED + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops the table and recreates it empty, so all stored read
		// confirmations are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		onCreate(db);
	}
}
