/*
 * Stores search keywords and their times in an SQLite table named search, opened through the
 * helper. Each method opens a writable database into the shared db field and runs a query or
 * statement; most then close it. insertSearch looks the keyword up with selectRecord, then either
 * refreshes that row's time or inserts a new row. getAllRecords first seeds a default row when the
 * table is empty, then lists every row with the newest time first, while getRecords lists only
 * titles containing the typed text.
 */
package com.welmelor.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmelor.basic.entity.Record;

import java.util.ArrayList;
import java.util.List;

public class SqlDao {
	/**
	 * Holds the most recently opened database; every method overwrites it, and close() acts on
	 * whichever one it holds.
	 */
	private SQLiteDatabase db;
	private KkyhSqliteHelper helper;
	private static String TAG = "SqlDao";

	public SqlDao(KkyhSqliteHelper helper) {
		this.helper = helper;
	}

	// 表为空时，插入一条默认记录
	public void insertRecords(String text) {
		db = helper.getWritableDatabase();
		Cursor cursor = db.query("search", new String[] { "_id", "title",
				"time" }, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			String sql = "insert into search(title,time) values(?,?)";
			// The default row gets time 0, so under time-desc ordering it sorts below any row with
			// a larger time.
			db.execSQL(sql, new Object[] { text, 0 });
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.close();
	}

	// 当输入搜索词的时候，首先判断数据库中是否存在，存在进行更新，不存在进行添加。
	public void insertSearch(ContentValues values) {
		db = helper.getWritableDatabase();
		// A positive id means the keyword already exists; selectRecord returns -1 when it does
		// not.
		int id = selectRecord(values);
		if (id > 0) {
			updateSearch(values, id);
		} else {
			String sql = "insert into search(title,time) values(?,?)";
			// values must carry the keys keyWord and time; keyWord is stored as the title.
			db.execSQL(sql, new Object[] { values.get("keyWord"),
					values.get("time") });
			db.close();
		}
	}

	// 保存关键词的时候，需要更新一个新的查询时间，即入库的已有的关键词，需要更新一遍查询时间，这样方便按照查询时间来排序。
	public void updateSearch(ContentValues values, int id) {
		db = helper.getWritableDatabase();

		// Only the time changes, so a repeated keyword moves up under time-desc ordering without
		// creating a duplicate row.
		String sql = "UPDATE search SET time=? where _id=?";
		db.execSQL(
				sql,
				new String[] { values.getAsString("time"), String.valueOf(id) });
		db.close();
	}

	// 删除除第一条记录以外的所有记录
	public void deleteAll() {
		db = helper.getWritableDatabase();
		// Rows with _id of 1 or less survive; ids 1, 2 and 5 leave only row 1.
		String sql = "delete from search where _id>1";
		db.execSQL(sql);
		db.close();
	}

	// 按关键词查询记录，返回其 id，不存在时返回 -1
	public int selectRecord(ContentValues values) {
		db = helper.getWritableDatabase();
		int id = -1;
		Cursor cursor = db.query("search", new String[] { "_id", "title" },
				"title=?", new String[] { String.valueOf(values.getAsString("keyWord")) },
				null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Each pass overwrites id, so with duplicate titles the last row the cursor
					// returns decides the result.
					id = cursor.getInt(cursor.getColumnIndex("_id"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * @param text 表为空时插入的默认标题
	 * @return 查询数据的时候，默认会按照更新时间排序。 最新的一条数据放在最前面。 返回所有的数据
	 */
	public List<Record> getAllRecords(String text) {
		// Seeding opens and closes its own connection, so the database is opened again on the next
		// line.
		insertRecords(text);
		db = helper.getWritableDatabase();
		List<Record> records = new ArrayList<Record>();
		Cursor cursor = db.query("search", new String[] { "_id", "title",
				"time" }, null, null, null, null, "time desc");
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Record record = new Record();
					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					record.setText(title);
					record.setTime(time);
					record.setId(id);
					records.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return records;
	}

	/**
	 * @param charSequence 输入的部分关键词
	 * @return 查询数据的时候，默认会按照更新时间排序。 最新的一条数据放在最前面。 返回输入的部分数据
	 */
	public List<Record> getRecords(String charSequence) {
		db = helper.getWritableDatabase();
		List<Record> records = new ArrayList<Record>();
		Cursor cursor = db.query("search", new String[] { "_id", "title",
				"time" }, "title like ?", new String[] { "%" + charSequence + "%" },
				null, null, "time desc");
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Record record = new Record();
					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					long time = cursor.getLong(cursor.getColumnIndex("time"));
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					record.setText(title);
					record.setTime(time);
					record.setId(id);
					records.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return records;
	}

	public void close() {
		// The null check covers close() being called before any other method has opened the
		// database.
		if (db != null) {
			db.close();
		}
	}
}
