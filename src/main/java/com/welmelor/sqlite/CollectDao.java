/*
 * Keeps favourites in the collect table of LocalYhHelper's database, keyed by yhid. insertCollect
 * calls isCollect first, so each yhid is stored only once. getAllCollect and getCollectCount
 * return only entries whose endtime is later than the current time, and deleteCollect removes
 * entries by yhid. insertCollect and deleteCollect close db when done, and every method fetches it
 * from the helper again before use.
 */
package com.welmelor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmelor.basic.entity.CollectInto;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹DAO
 */
public class CollectDao {

	private static String TAG = "CollectDao";
	private LocalYhHelper helper;
	private SQLiteDatabase db;

	public CollectDao(LocalYhHelper helper) {
		super();
		this.helper = helper;
		db = helper.getWritableDatabase();
	}

	/**
	 * 是否已收藏
	 */
	public int isCollect(String yhid) {
		// Returns the yhid of the first matching row, or 0 when none matches, so a stored yhid of
		// 0 reads the same as an absent one.
		int yhId = 0;
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		String selection = "yhid=?";
		String[] params = { yhid };
		String[] param = new String[] { "yhid" };
		cursor = db.query("collect", param, selection, params, null, null, null);
		try {
			if ((cursor.getCount() > 0)) {
				cursor.moveToFirst();

				yhId = cursor.getInt(cursor.getColumnIndex("yhid"));
			} 

		} catch (Exception e) {

			e.printStackTrace();
		}

		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return yhId;
	}

	/**
	 * 获得收藏总数
	 */
	public int getCollectCount() {
		db = helper.getWritableDatabase();
		List<CollectInto> collects = new ArrayList<CollectInto>();
		Cursor cursor = null;
		db = helper.getWritableDatabase();
		long currentTime = System.currentTimeMillis();
		// Compared with System.currentTimeMillis: with the current time at 1000, a row whose
		// endtime is 1000 is left out and one at 1001 is counted.
		String selection = "endtime>" + currentTime;
		String[] param = new String[] { "_id", "yhid", "mainimage", "copname",
				"yhname", "time", "endtime", "image" };
		cursor = db.query("collect", param, selection, null, null, null,
				"endtime desc");

		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * 读取收藏夹数据
	 */
	public List<CollectInto> getAllCollect() {
		List<CollectInto> collects = new ArrayList<CollectInto>();
		Cursor cursor = null;
		CollectInto collect = null;
		db = helper.getWritableDatabase();
		long currentTime = System.currentTimeMillis();
		String selection = "endtime>" + currentTime;
		String[] param = new String[] { "_id", "yhid", "mainimage", "copname",
				"yhname", "time", "endtime", "image" };
		// Sorted by endtime descending, so entries with the latest endtime come first: endtimes
		// 500 and 900 are listed as 900, then 500.
		cursor = db.query("collect", param, selection, null, null, null,
				"endtime desc");
		try {
			if ((cursor.getCount() > 0)) {
				cursor.moveToFirst();
				do {
					collect = new CollectInto();
					String copimage = cursor.getString(cursor
							.getColumnIndex("mainimage"));

					long time = cursor.getLong(cursor.getColumnIndex("time"));
					long endtime = cursor.getLong(cursor
							.getColumnIndex("endtime"));
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int yhId = cursor.getInt(cursor.getColumnIndex("yhid"));
					String copname = cursor.getString(cursor
							.getColumnIndex("copname"));
					String yhname = cursor.getString(cursor
							.getColumnIndex("yhname"));
					String image = cursor.getString(cursor
							.getColumnIndex("image"));
					collect.setCopImage(copimage);
					collect.setCopName(copname);
					collect.setImage(image);
					collect.setYhName(yhname);
					collect.setTime(time);
					collect.setEndtime(endtime);
					collect.setId(id);
					collect.setYhId(yhId);
					collects.add(collect);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return collects;
	}

	/**
	 * 插入收藏夹
	 */
	public void insertCollect(CollectInto collectInto) {
		db = helper.getWritableDatabase();

		// Duplicate guard: an existing yhid makes this call do nothing, and db is closed only when
		// a row is actually inserted.
		int yhId = isCollect(String.valueOf(collectInto.getYhId()));

		if (yhId <= 0) {
			String url = "insert into collect(yhid,mainimage,copname,yhname,time,endtime,image) values(?,?,?,?,?,?,?)";
			db.execSQL(url, new Object[] { collectInto.getYhId(),
					collectInto.getCopImage(), collectInto.getCopName(),
					collectInto.getYhName(), collectInto.getTime(),
					collectInto.getEndtime(), collectInto.getImage() });
			db.close();

		}
	}



	/**
	 * 根据yhId来进行删除
	 */
	public void deleteCollect(int id) {
		db = helper.getWritableDatabase();
		String sql = "Delete FROM collect WHERE yhid=?";
		// Matches on yhid, not on the _id column, so every row with that yhid is removed; if none
		// matches, nothing changes.
		db.execSQL(sql, new String[] { String.valueOf(id) });
		db.close();
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

}
