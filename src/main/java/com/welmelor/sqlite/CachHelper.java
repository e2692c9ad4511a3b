/*
 * Creates and versions cach.db with three tables of the same shape, tuan, mall and card, each
 * holding an autoincrement id, a text payload and a bigint time.
 */
package com.welmelor.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建表
 */
public class CachHelper extends SQLiteOpenHelper {
	private static String name = "cach.db";


	private static int version = 6;

	private String sql = "Create table tuan(_id integer PRIMARY KEY ASC AUTOINCREMENT,"
			+ "data text,"
			+ "time bigint)";
	private String sqlMall = "Create table mall(_id integer PRIMARY KEY ASC AUTOINCREMENT,"
			+ "data text,"
			+ "time bigint)";
	private String sqlcard = "Create table card(_id integer PRIMARY KEY ASC AUTOINCREMENT,"
			+ "data text,"
			+ "time bigint)";

	public CachHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql);
		db.execSQL(sqlMall);
		db.execSQL(sqlcard);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists tuan");
		db.execSQL("drop table if exists mall");
		db.execSQL("drop table if exists card");
		onCreate(db);
	}

}
