/*
 * Keeps news bookmarks in an on-device SQLite table that the open helper creates on first use. Any
 * version change drops and recreates the table, discarding saved rows. Callers pass complete SQL
 * strings: select reads through the readable database, while update and insert run statements on
 * the writable one.
 */
package net.lantetix.metro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Sqlite extends SQLiteOpenHelper {
	
	private static final String DB_name = "LanteTix.db";
	private static final int DB_version = 1;
	public Sqlite(Context context) {
		super(context, DB_name, null, DB_version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql ;
		sql = "create table news_bookmark (_id integer primary key autoincrement,news_id integer,title text,summary text,content text,image text,on_line text,url text,photo text);";
		db.execSQL(sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		String sql = "DROP TABLE IF EXISTS news_bookmark" ;
		db.execSQL(sql);
		// Rebuilds the table only after the drop, so the create statement never meets an existing
		// table.
		onCreate(db);
	}
	
	public Cursor select (String sql){
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		return cursor;
	}
	public void update (String sql){
		SQLiteDatabase db = getWritableDatabase() ;
		db.execSQL(sql);
	}
	/**
	 * The array fills the ? placeholders in order.
	 */
	public void insert (String sql, Object obj[]){
		SQLiteDatabase db = getWritableDatabase() ;
		db.execSQL(sql, obj);
	}

}
