/*
 * Keeps a queue of pending URL tasks in one SQLite table, each row holding an id, a URL and a
 * timestamp. The read queries in deleteUrls, getCount, getHitTimestamp and getWaitTask sort by
 * timestamp ascending, so positions count from the oldest row and tasks come back oldest first.
 * Rows are written from an ATTagOperation and deleted by id. Most methods catch exceptions and
 * return false, zero, null or a partial list instead of throwing.
 */
package com.at;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ATDbHelper extends SQLiteOpenHelper {

	/**
	 * Referring to constants declared further down works because they are compile-time String
	 * constants, which Java inlines.
	 */
	private static final String AT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ATDbHelper.AT_TABLE_NAME
			+ " ("
			+ ATDbHelper.TIME_STAMPES
			+ " INTEGER NOT NULL , "
			+ ATDbHelper.URL
			+ " TEXT NOT NULL , " + ATDbHelper.ID + " INTEGER PRIMARY KEY );";

	private static final String AT_TABLE_NAME = "tb_waitTask";
	private static final String DATABASE_NAME = "com.at.db";
	private static final int DATABASE_VERSION = 1;
	static final String ID = "_id";
	private static final String ORDER_BY = ATDbHelper.TIME_STAMPES + " ASC";
	static final String TIME_STAMPES = "time_stamps";
	static final String URL = "url";
	/**
	 * This clause matches the id column, so deleteUrl removes at most one row per call.
	 */
	private static final String WHERE_URL = ID + "=?";


	/**
	 * This order fixes the cursor indexes used below: 0 is id, 1 is URL, 2 is timestamp.
	 */
	private static final String[] COLUMNS = { ID, URL, TIME_STAMPES };

	public ATDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public boolean closedb(){
		boolean isSuccess = false;
		try{
			SQLiteDatabase db = getWritableDatabase();
			db.close();
			isSuccess = true;
		}catch(Exception e){
		}
		return isSuccess;
	}
	
	public boolean deleteUrl(int _id) {
		boolean isSuccess = true;
		try{
			SQLiteDatabase db = getWritableDatabase();
			db.delete(AT_TABLE_NAME,WHERE_URL,new String[]{Integer.toString(_id)});
		}catch(Exception e){
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Deletes the count oldest rows one by one; with rows ordered ids 5, 3, 9 and count 2, ids 5
	 * and 3 go and the loop stops when limit reaches 3. A count of zero or less deletes nothing,
	 * and deleteUrl's result is ignored.
	 */
	public boolean deleteUrls(int count) {
		boolean isSuccess = true;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			int limit =1;
			cursor = db.query(ATDbHelper.AT_TABLE_NAME, 
							  ATDbHelper.COLUMNS, 
							  null, 
							  null, 
							  null, 
							  null, 
							  ATDbHelper.ORDER_BY);
			if (cursor != null){
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					do{
						if(limit <= count){
							deleteUrl(cursor.getInt(0));
						}
						limit += 1;
					}while(cursor.moveToNext() && limit <= count);
				}
				cursor.close();
			}
		} catch (Exception e) {
			isSuccess = false;
			if(cursor !=null)
				cursor.close();
		}
		return isSuccess;
	}

	/**
	 * Returns 0 when the table is empty or the query throws.
	 */
	public int getCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.query(ATDbHelper.AT_TABLE_NAME, 
							  ATDbHelper.COLUMNS, 
							  null, 
							  null, 
							  null, 
							  null, 
							  ATDbHelper.ORDER_BY);
			if (cursor != null && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * The index is 1-based from the oldest row: with five rows and index 3, the third row's
	 * timestamp is read as text and the loop stops once limit becomes 4. An index below 1 or above
	 * the row count leaves null.
	 */
	public String getHitTimestamp(int index) {
		String timestamp = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			int limit = 1;
			cursor = db.query(ATDbHelper.AT_TABLE_NAME, 
							  ATDbHelper.COLUMNS, 
							  null, 
							  null, 
							  null, 
							  null, 
							  ATDbHelper.ORDER_BY);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						if (limit == index)
							timestamp = cursor.getString(2);
						limit += 1;
					} while (cursor.moveToNext() && limit <= index);
				}
				cursor.close();
			}

		} catch (Exception e) {
			if(cursor !=null)
				cursor.close();
			timestamp = null;
		}
		return timestamp;
	}

	/**
	 * On an exception the rows read before it are still returned, so the list may be partial.
	 */
	public ArrayList<ATTagOperation> getWaitTask(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<ATTagOperation> arrayList = new ArrayList<ATTagOperation>();
		try {
			cursor = db.query(ATDbHelper.AT_TABLE_NAME, 
							  ATDbHelper.COLUMNS,
							  null, 
							  null, 
							  null, 
							  null, 
							  ATDbHelper.ORDER_BY);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						arrayList.add(new ATTagOperation(cursor.getString(1),cursor.getInt(0),cursor.getLong(2)));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return arrayList;
	}
	
	/**
	 * Returns true whenever no exception escapes; the row id that insert returns is not examined.
	 */
	public boolean insertUrl(ATTagOperation atTagOperation) {
		boolean isSuccess = false;
		try {

			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(AT_TABLE_NAME, null, atTagOperation.getContentValue(0));
			isSuccess = true;

		} catch (Exception e) {
		}
		return isSuccess;
	}

	public boolean insertUrl(String url) {
		ATTagOperation atTagOperation = new ATTagOperation(url);
		return insertUrl(atTagOperation);
	}

	/**
	 * getReadableDatabase opens the database if needed, so this reports the state after that call.
	 */
	public boolean isOpen() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.isOpen();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AT_TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * This query has no ORDER BY, so rows print in whatever order SQLite returns them.
	 */
	public void outPrintRecord() {
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.query(AT_TABLE_NAME, COLUMNS, null, null, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						System.out.println("ID=" + cursor.getString(0) + "\n"
								+ "Url=" + cursor.getString(1) + "\n"
								+ "Timestamp ? =" + cursor.getString(2));
					} while (cursor.moveToNext());
				}

			}
			cursor.close();
		} catch (Exception e) {
		}

	}
}
