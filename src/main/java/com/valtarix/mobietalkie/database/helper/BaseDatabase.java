/*
 * Wraps one shared SQLiteOpenHelper with string-based read and write helpers. Every method works
 * on the static instance, not on the object it is called on, and closes the database before
 * returning. Writes run in a transaction and report failure through a return value instead of
 * throwing; insert and update read the shared values field, so setValues must come just before
 * them.
 */
package com.valtarix.mobietalkie.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtarix.mobietalkie.common.ClientSession;

import java.lang.reflect.Array;

public abstract class BaseDatabase extends SQLiteOpenHelper {

  public BaseDatabase(Context context,String name) {
    // Schema version is fixed at 1, so SQLiteOpenHelper calls onUpgrade only if this number is
    // raised.
    super(context,name, null,1);
  }

  /**
   * Pending column values from setValues; every write clears it afterwards.
   */
  private ContentValues values;
  protected static BaseDatabase instance;
  public SQLiteDatabase database;

  public final int delete(String table, String where) {
    int result = 0;
    try {
      database = instance.getWritableDatabase();
    } catch (SQLiteException e) {
      return result;
    }
    database.beginTransaction();
    try {
      result = database.delete(table, where, null);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      // Returning here still runs finally; without setTransactionSuccessful, endTransaction rolls
      // the delete back and 0 is returned.
      return result;
    } finally {
      database.endTransaction();
      database.close();
      values = null;
    }
    return result;
  }

  public final long insert(String table) {
    long result = -1;
    try {
      database = instance.getWritableDatabase();
    } catch (SQLiteException e) {
      return result;
    }
    database.beginTransaction();
    // -1 means the database could not be opened, 0 that the insert threw; otherwise it holds the
    // result of SQLiteDatabase.insert.
    result = 0;
    try {
      result = database.insert(table, null, values);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      return result;
    } finally {
      database.endTransaction();
      database.close();
      values = null;
    }
    return result;
  }

  public final void setValues(String[] columns, String[] data) {
    values = new ContentValues();
    if (columns != null && data != null) {
      for (int i = 0; i < columns.length; i++) {
        // Missing or null entries become SQL NULL and extra data is ignored: columns {a, b, c}
        // with data {"x"} give a=x, b=NULL, c=NULL.
        if (i >= data.length || data[i] == null) {
          values.putNull(columns[i]);
        } else {
          values.put(columns[i], data[i]);
        }
      }
    }
  }

  public final String[][] query(String sql, String[] args) {
    int[] msg = new int[2];
    database = instance.getReadableDatabase();
    Cursor cursor = database.rawQuery(sql, args);
    cursor.moveToFirst();
    msg[0] = cursor.getCount();
    msg[1] = cursor.getColumnCount();
    // The dimensions {rows, columns} give a rectangular String[rows][columns]; with no rows the
    // outer array is empty.
    String[][] results = (String[][]) Array.newInstance(String.class, msg);
    for (int i = 0; i < results.length; i++) {
      // Cells are read up to the length of ClientSession.messageColumnNames, while the row width
      // comes from the cursor.
      for (int j = 0; j < ClientSession.messageColumnNames.length; j++) {
        results[i][j] = cursor.getString(j);
      }
      cursor.moveToNext();
    }
    cursor.close();
    database.close();
    return results;
  }

  public final void execSql(String sql) {
    try {
      database = instance.getWritableDatabase();
    } catch (SQLiteException e) {
      return;
    }
    database.beginTransaction();
    try {
      database.execSQL(sql);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      return;
    } finally {
      database.endTransaction();
      database.close();
      values = null;
    }
    return;
  }

  public final void update(String table, String where) {
    try {
      database = instance.getWritableDatabase();
    } catch (SQLiteException e) {
      return;
    }
    database.beginTransaction();
    try {
      database.update(table, values, where, null);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      return;
    } finally {
      database.endTransaction();
      database.close();
      values = null;
    }
    return;
  }

  public final String[][] queryRows(String sql, String[] args) {
    int[] msg = new int[2];
    database = instance.getReadableDatabase();
    Cursor cursor = database.rawQuery(sql, args);
    cursor.moveToFirst();
    msg[0] = cursor.getCount();
    msg[1] = cursor.getColumnCount();
    String[][] results = (String[][]) Array.newInstance(String.class, msg);
    for (int i = 0; i < results.length; i++) {
      // Unlike query, the bound is each row's own width, so every returned column is copied.
      for (int j = 0; j < results[i].length; j++) {
        results[i][j] = cursor.getString(j);
      }
      cursor.moveToNext();
    }
    cursor.close();
    database.close();
    return results;
  }

  public final boolean exists(String sql, String[] args) {
    database = instance.getReadableDatabase();
    boolean result = false;
    Cursor cursor = database.rawQuery(sql, args);
    // True when at least one row matches; rows are not read.
    if (cursor.getCount() > 0)
      result = true;
    cursor.close();
    database.close();
    return result;
  }

  public final String[][] queryPairs(String sql) {
    int[] msg = new int[2];
    database = instance.getReadableDatabase();
    Cursor cursor = database.rawQuery(sql, null);
    cursor.moveToFirst();
    msg[0] = cursor.getCount();
    // Only the first two columns are copied, so the query must return at least two.
    msg[1] = 2;
    String[][] results = (String[][]) Array.newInstance(String.class, msg);
    for (int i = 0; i < cursor.getCount(); i++) {
      results[i][0] = cursor.getString(0);
      results[i][1] = cursor.getString(1);
      cursor.moveToNext();
    }
    cursor.close();
    database.close();

    return results;
  }
}
