/*
 * Stores a flat list of FileEntry records in the SQLite table file_path_items inside
 * remote_filenames.db. Each row keeps the entry's raw bytes plus its id, parent id, sub-item CRC
 * and visit flag. One static connection is shared by all instances and by the static methods. The
 * constructor only makes sure the file and table exist and then closes the connection, so callers
 * must call openDatabase before createTable, saveFileItems or loadFileItems, and closeDatabase
 * afterwards.
 */
package com.jieli.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class RemoteFileDatabase{
	private DatabaseHelper dbHelper = null;
	/**
	 * Static, so every instance and the helper's onCreate read and replace the same handle.
	 */
	private static SQLiteDatabase database = null;
	private static String logTag = "MyDatabase";
	private Context context;
	private String dbPath;
	
	public RemoteFileDatabase(Context context)
	{
		this.context = context;
		// The path is kept so that openDatabase can reopen the file directly, without going
		// through the helper.
		dbPath = this.context.getDatabasePath("remote_filenames.db").getAbsolutePath();
		dbHelper = new DatabaseHelper(this.context, "remote_filenames.db", null, 1);
		// On first run, getWritableDatabase creates the file and calls onCreate, which creates the
		// table. The connection is then closed, so nothing stays open until openDatabase is
		// called.
		database = dbHelper.getWritableDatabase();
		if(database != null && database.isOpen())
		{
			database.close();
		}
	}
	
	public static boolean isDatabaseOpen()
	{
		if(database != null)
			return database.isOpen();
		else
			return false;
	}
	
	/**
	 * Returns 0 once the statement runs, or -1 if the database is not open or execSQL throws; the
	 * exception is swallowed. Because of IF NOT EXISTS, repeated calls leave an existing table and
	 * its rows untouched.
	 */
	public static long createTable()
	{
		long value = -1;
		if(!isDatabaseOpen())
		{
			Log.e(logTag, "Database is unusable, open it first!");
			return value;
		}
		String sqlCmd = String.format(
				"CREATE TABLE IF NOT EXISTS [%s] (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s BOOLEAN, %s INTEGER, %s BLOB )"
				, "file_path_items"
				, "_id"
				, "_parent_id"
				, "_subitem_crc"
				, "_visit"
				, "_rawdata");
		try
		{
			database.execSQL(sqlCmd);
			value = 0;
		}catch(Exception e)
		{
		}
		return value;
	}
	
	/**
	 * Replaces the whole table with itemList inside one transaction. If any statement throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back, so the previous rows
	 * remain, and -1 is returned; 0 on success. Null entries are skipped. The database must
	 * already be open.
	 */
	public long saveFileItems(List<FileEntry> itemList)
	{
		long value = -1;
		try {
			database.beginTransaction();
			// Dropping and recreating the table, rather than deleting rows, rebuilds the schema on
			// every save. Inside the transaction this rolls back along with the inserts.
			String delSql = "DROP TABLE IF EXISTS file_path_items";
			database.execSQL(delSql);
			String sqlCmd = String.format(
					"CREATE TABLE IF NOT EXISTS [%s] (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s BOOLEAN, %s INTEGER, %s BLOB )"
					, "file_path_items"
					, "_id"
					, "_parent_id"
					, "_subitem_crc"
					, "_visit"
					, "_rawdata");
			database.execSQL(sqlCmd);
			int listSize = itemList.size();
			for(int i = 0; i < listSize; i++)
			{
				FileEntry fileItem = itemList.get(i);
				if(fileItem != null)
				{	
					// _id is bound explicitly from fileId, so stored ids match the entries. Two
					// entries with the same fileId break the primary key, which throws and rolls
					// back the whole save.
					Object[] bindArgs = new Object[]{fileItem.fileId, fileItem.parentId, fileItem.subItemsCrc, fileItem.isJustVisit, fileItem.rawData};
					database.execSQL("insert into file_path_items('_id', '_parent_id', '_subitem_crc', '_visit', '_rawdata')values(?,?,?,?,?)", bindArgs);
				}
			}
			database.setTransactionSuccessful();
			value = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			database.endTransaction();
		}
		return value;
	}

	public void openDatabase()
	{
		if(database == null || !database.isOpen())
		{
			// Reopens the saved path read-write, and does nothing when the shared handle is
			// already open.
			database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE); 
		}
	}
	
	public void closeDatabase()
	{
		if(database != null && database.isOpen())
		{
			database.close();
		}
	}
	
	/**
	 * Returns null when the database is not open. Otherwise it returns a new list, which is empty
	 * if the table has no rows.
	 */
	public List<FileEntry> loadFileItems()
	{
		List<FileEntry> loadedFileItems = null;
		if(!isDatabaseOpen())
		{
			Log.e(logTag, "Database is unusable, open it first!");
			return loadedFileItems;
		}
		loadedFileItems = new ArrayList<FileEntry>();
		// Ensures the table exists before the query runs.
		createTable();
		// An empty column array selects all columns.
		Cursor cursor = database.query("file_path_items", new String[]{}, null, null, null, null, null);
		while(cursor.moveToNext())
		{
			byte[] rawData = cursor.getBlob(cursor.getColumnIndex("_rawdata"));
			// Rows whose blob does not decode to an entry (fromBytes returns null) are skipped.
			FileEntry fileEntry = FileEntry.fromBytes(rawData);
			if(fileEntry != null)
			{
				// Values from the columns overwrite whatever the blob decoded for these four
				// fields.
				fileEntry.fileId = cursor.getInt(cursor.getColumnIndex("_id"));
				fileEntry.parentId = cursor.getInt(cursor.getColumnIndex("_parent_id"));
				// The CRC is stored as an INTEGER and narrowed back to short here.
				fileEntry.subItemsCrc = (short) cursor.getInt(cursor.getColumnIndex("_subitem_crc"));
				// The BOOLEAN column is read as an integer, and any non-zero value means true.
				fileEntry.isJustVisit = cursor.getInt(cursor.getColumnIndex("_visit")) != 0;
				loadedFileItems.add(fileEntry);
			}
		}
		cursor.close();
		return loadedFileItems;
	}
	
	public int clearFileItems()
	{
		// Deletes every row and returns the number removed. It goes through the helper's own
		// connection rather than the shared handle, so it does not check whether openDatabase was
		// called.
		return dbHelper.getWritableDatabase().delete("[file_path_items]", null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		String helperTag = "MyDBHelper";
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file is first created, and points the shared handle at that new
			// connection, in which it creates the table.
			database = db;
			createTable();
			Log.v(helperTag, "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the table and rebuilds it through onCreate, so stored rows are lost.
			db.execSQL("DROP TABLE IF EXISTS file_path_items");
			onCreate(db);
			Log.v("TAG", "onUpgrade");
		}
	}
}
