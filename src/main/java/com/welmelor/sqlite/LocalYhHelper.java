/*
 * Opens collect.db and, on first use, creates the collect table of saved coupons. Its columns are
 * the coupon id, main image, shop name, coupon name, save and end times, and image.
 */
package com.welmelor.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建离线收藏表
 */
public class LocalYhHelper extends SQLiteOpenHelper {
	private static String name = "collect.db";

	private static int version = 1;

	private String sql = "Create table collect(_id integer PRIMARY KEY ASC AUTOINCREMENT,"
			+ "yhid integer,"
			+ "mainimage text,"
			+ "copname text,"
			+ "yhname text,"
			+ "time bigint,"
			+ "endtime bigint,"
			+ "image text)";

	public LocalYhHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every saved coupon and recreates the empty table.
		db.execSQL("drop table if exists collect");
		onCreate(db);
	}

}
