/*
 * Caches rows of one text payload plus a timestamp in the tuan and mall tables of CachHelper's
 * database: callers check whether a table has rows, read one row, clear the table and insert new
 * data. Every method fetches db from the helper again before use, so the field holds the handle
 * obtained last, and close closes that one.
 */
package com.welmelor.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 缓存DAO
 */
public class CachDao {

	private CachHelper helper;
	private SQLiteDatabase db;

	public CachDao(CachHelper helper) {
		super();
		this.helper = helper;
		db = helper.getWritableDatabase();
	}
   /**
    * 插入优惠休闲分类缓存
    */
	public void insertCach(ContentValues values) {
		db = helper.getWritableDatabase();
		// 执行插入
		db.insert("tuan", null, values);
	}
	/**
	 * 插入优惠商场分类缓存
	 */
	public void insertMall(ContentValues values) {
		db = helper.getWritableDatabase();
		// 执行插入
		db.insert("mall", null, values);
	}


	/**
	 * 优惠商场分类是否有缓存数据
	 */
	public boolean isNotMallData() {
		// Returns true when mall holds at least one row, whatever the method name suggests;
		// isNotData does the same for tuan.
		boolean flags = false;
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		String selectionD = BaseColumns._ID;
		cursor = db.query("mall", new String[] { selectionD }
		, null, null, null, null, null);

		if (cursor.getCount() > 0) {
			// 有数据
			flags = true;

		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return flags;
	}
	/**
	 * 优惠休闲分类是否有缓存数据
	 */
	public boolean isNotData() {
		boolean flags = false;
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		String selectionD = BaseColumns._ID;
		cursor = db.query("tuan", new String[] { selectionD }
		, null, null, null, null, null);

		if (cursor.getCount() > 0) {
			// 有数据
			flags = true;

		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return flags;
	}
	/**
	 * 删除优惠休闲分类缓存
	 */
	public void deleteAll() {
		db = helper.getWritableDatabase();
		// The ids come from AUTOINCREMENT and start at 1, so _id>0 matches and removes every row.
		db.delete("tuan", "_id>?", new String[] { "0" });
	}
	/**
	 * 删除优惠商场分类缓存
	 */
	public void deleteMallAll() {
		db = helper.getWritableDatabase();
		db.delete("mall", "_id>?", new String[] { "0" });
	}
	/**
	 * 查询优惠休闲分类
	 */
	public ContentValues getGroupInfos() {

		// Stays null when the table is empty, so callers must check for null before reading data
		// or time.
		ContentValues values = null;
		db = helper.getReadableDatabase();


		String[] param = new String[] { "data", "time" };

		Cursor cursor = db.query("tuan", param, null, null, null, null, null);

		try {
			if (cursor.getCount() > 0) {
				// 遍历所有记录，保留最后一条的列值
				cursor.moveToFirst();
				// No ORDER BY is given, so which row ends up kept follows the order in which
				// SQLite returns the rows.
				do {
					values = new ContentValues();
					String data = cursor.getString(cursor.getColumnIndex("data"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					values.put("data", data);
					values.put("time", time);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return values;

	}
	/**
	 * 查询优惠商场分类
	 */
	public ContentValues getMallInfos() {

		// Same procedure as getGroupInfos, applied to the mall table; it returns null when mall is
		// empty.
		ContentValues values = null;
		db = helper.getReadableDatabase();


		String[] param = new String[] { "data", "time" };

		Cursor cursor = db.query("mall", param, null, null, null, null, null);

		try {
			if (cursor.getCount() > 0) {
				// 遍历所有记录，保留最后一条的列值
				cursor.moveToFirst();
				do {
					values = new ContentValues();
					String data = cursor.getString(cursor.getColumnIndex("data"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					values.put("data", data);
					values.put("time", time);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return values;

	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

}
