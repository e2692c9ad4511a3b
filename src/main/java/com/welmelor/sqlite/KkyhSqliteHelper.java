/*
 * Opens search.db and, on first use, creates the search table with an auto-increment id, a title
 * text and a bigint time.
 */
package com.welmelor.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建搜索记录表
 */
public class KkyhSqliteHelper extends SQLiteOpenHelper {
	private static String name = "search.db";

	private static int version = 1;

	private String sql = "Create table search(_id integer PRIMARY KEY AUTOINCREMENT,"
			+ "title text,"
			+ "time bigint)";

	public KkyhSqliteHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, and with it every stored search, before recreating
		// it.
		db.execSQL("drop table if exists search");
		onCreate(db);
	}

}
