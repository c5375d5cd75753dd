/*
 * Wraps one SQLite database file named by baseName. Each operation opens a new helper and writable
 * database, runs a single statement, closes the helper and reports success as a boolean or a
 * cursor. SQL errors are caught and turned into false or null, never rethrown. The helper's
 * onCreate and onUpgrade only print, so tables exist only after createTable is called.
 */
package com.selmeria.shmarathon.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseUtil {
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	private String baseName = "";
	private static DatabaseUtil databaseUtil;
	/**
	 * DatabaseHelper 内部类
	 * 用于建立、更新 数据库的基类工具类
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this calls onUpgrade, which only prints and changes no schema.
		 */
		private static final int VERSION = 1;
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		/**
		 * @param context
		 */
		public DatabaseHelper(Context context,String name, int version) {
			this(context, name, null, version);
		}
		public DatabaseHelper(Context context,String name){
			this(context,name,VERSION);
		}
		/**
		 * 当数据库第一次建立时回调此方法
		 * @param db
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			System.out.println("create a database");
		}
		/**
		 * 升级数据库时回调此方法
		 * @param db
		 * @param arg1
		 * @param arg2
		 */
		public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
			System.out.println("upgrade a database");
		}
	}
	
	/**
	 * @param ctx
	 */
	public DatabaseUtil(Context ctx,String baseName) {
		this.mCtx = ctx;
		this.baseName = baseName;
	}

	/**
	 * 创建数据库连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	public DatabaseUtil open() throws SQLException {
		// A new helper is built on every call; getWritableDatabase creates the file on first use.
		mDbHelper = new DatabaseHelper(mCtx,baseName);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * 关闭数据库连接
	 */
	private void close() {
		mDbHelper.close();
	}
	
	/**
	 * 创建某张表
	 * @param tableName 表名
	 * @param tableItems 附加的列，参数格式为 ”字段名+字段类型“,如：”name text“，date数据类型为string
	 * @return 是否创建成功
	 */

	public Boolean createTable(String tableName,String ... tableItems){
		boolean flag = false;
		try {
			// Every table gets an autoincrement id column, e.g. createTable("run", "name text",
			// "km real") runs "CREATE TABLE if not exists run( id integer PRIMARY KEY
			// autoincrement ,name text,km real )".
			String sql = "id integer PRIMARY KEY autoincrement ";
			for(int i=0; i<tableItems.length; i++){
				sql += "," +tableItems[i];
			}
			// Opened after the SQL is built; the close below runs whether or not execution threw.
			this.open();
			sql = "CREATE TABLE if not exists "+ tableName +"( " + sql + " )";
			mDb.execSQL(sql);
			flag = true;
		}catch(Exception e){};
		this.close();
		return flag;
	}

	/**
	 * 添加某张表的数据
	 * @param table 表名
	 * @param initialValues 待插入的数据
	 * @return 是否成功
	 */

	public Boolean insertData(String table,ContentValues initialValues){
		long insertCount=0;
		try{
			this.open();
			// insert returns the new row id or -1 on failure, so only a positive id counts as
			// success.
			insertCount = mDb.insert(table, null, initialValues);
		}catch (SQLException e){}
		this.close();
		return insertCount > 0  ? true:false;
	}

	/**
	 * 删除某张表的数据
	 * @param table 表名
	 * @param whereClause 修改的字段
	 * @param whereArgs 条件参数
	 * @return 是否成功
	 */

	public boolean deleteData(String table,String whereClause,String[] whereArgs){
		int deleteCount=0;
		try{
			this.open();
			// A delete that matches no rows also returns false, with no error.
			deleteCount = mDb.delete(table, whereClause, whereArgs);
		}catch (SQLException e){}
		this.close();
		return deleteCount > 0 ? true:false;
	}

	/**
	 * 清空表格
	 * @param tableName 表名
	 * @return 是否成功
	 */

	public boolean drop(String tableName){
		boolean flag = false;
		try {
			this.open();
			// Removes all rows but keeps the table; reports true even if it was already empty.
			mDb.delete(tableName, null, null);
			flag = true;
		}catch(Exception e){};
		this.close();
		return flag;
	}

	/**
	 * 更改某张表的数据
	 * @param table 表名
	 * @param values 新的数据
	 * @param whereClause 修改的字段
	 * @param whereArgs 条件参数
	 * @return
	 */

	public boolean updateData(String table,ContentValues values,String whereClause,String[] whereArgs){
		int updateCount=0;
		try{
			this.open();
			// As with delete, zero matched rows gives false.
			updateCount = mDb.update(table, values, whereClause, whereArgs);
		}catch (SQLException e){}
		this.close();
		return updateCount > 0 ? true:false;
	}

	/**
	 * 查询数据库
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	
	public Cursor queryData(String table,String[] columns,String selection,String[] selectionArgs,
							String groupBy,String having,String orderBy){
		Cursor cursor=null;
		try{
			this.open();
			// The cursor is moved to its first row before return; it is null when the query threw
			// SQLException.
			cursor = mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if(cursor!=null)
				cursor.moveToFirst();
		}catch (SQLException e){}
		this.close();
		return cursor;
	}

	/**
	 * 查询数据库
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */

	public Cursor queryData(String sql,String[] selectionArgs){
		Cursor cursor=null;
		try{
			this.open();
			// Arguments bind to "?" placeholders in sql in order; the cursor is moved to its first
			// row as above.
			cursor = mDb.rawQuery(sql, selectionArgs);
			if(cursor!=null)
				cursor.moveToFirst();
		}catch (SQLException e){}
		this.close();
		return cursor;
	}

}
