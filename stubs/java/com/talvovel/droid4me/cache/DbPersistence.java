// Replacement for the maker's com.talvovel.droid4me.cache.DbPersistence (not available), written from its callers:
// a Persistence on SQLite, one table (TABLE_NAMES) of one database file (FILE_NAMES, in the instance's folder) by instance.
package com.talvovel.droid4me.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvovel.droid4me.bo.Business;

public class DbPersistence
    extends Persistence
{

  private static final String TAG = "DbPersistence";

  public static String[] FILE_NAMES = { "cache.db" };

  public static String[] TABLE_NAMES = { "data" };

  /**
   * Rows are read by slices, which keeps them under the size of a cursor window.
   */
  private static final int SLICE_SIZE = 512 * 1024;

  /**
   * One connection by database file, shared by the instances whose tables it holds.
   */
  private static final Map<String, SQLiteDatabase> databases = new HashMap<>();

  private SQLiteDatabase database;

  private String table;

  public DbPersistence(int instanceIndex)
  {
    super(instanceIndex);
  }

  private synchronized SQLiteDatabase getDatabase()
  {
    if (database == null)
    {
      final File file = new File(getStorageDirectoryPath(), FILE_NAMES[instanceIndex]);
      SQLiteDatabase theDatabase;
      synchronized (databases)
      {
        theDatabase = databases.get(file.getAbsolutePath());
        if (theDatabase == null)
        {
          file.getParentFile().mkdirs();
          theDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
          databases.put(file.getAbsolutePath(), theDatabase);
        }
      }
      table = "\"" + TABLE_NAMES[instanceIndex].replace("\"", "\"\"") + "\"";
      theDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (uid TEXT PRIMARY KEY, timestamp INTEGER NOT NULL, data BLOB)");
      database = theDatabase;
    }
    return database;
  }

  @Override
  public Business.InputAtom extractInputStream(String uid)
  {
    final SQLiteDatabase theDatabase = getDatabase();
    synchronized (theDatabase)
    {
      final long timestamp;
      final int length;
      try (Cursor cursor = theDatabase.rawQuery("SELECT timestamp, length(data) FROM " + table + " WHERE uid = ?", new String[] { uid }))
      {
        if (cursor.moveToFirst() == false)
        {
          return null;
        }
        timestamp = cursor.getLong(0);
        length = cursor.getInt(1);
      }
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
      for (int offset = 0; offset < length; offset += SLICE_SIZE)
      {
        try (Cursor cursor = theDatabase.rawQuery("SELECT substr(data, ?, ?) FROM " + table + " WHERE uid = ?", new String[] { String.valueOf(offset + 1), String.valueOf(SLICE_SIZE), uid }))
        {
          if (cursor.moveToFirst() == false)
          {
            return null;
          }
          final byte[] slice = cursor.getBlob(0);
          bytes.write(slice, 0, slice.length);
        }
      }
      return new Business.InputAtom(new Date(timestamp), new ByteArrayInputStream(bytes.toByteArray()));
    }
  }

  @Override
  public Business.InputAtom flushInputStream(String uid, Business.InputAtom inputAtom)
  {
    if (inputAtom == null || inputAtom.inputStream == null)
    {
      return null;
    }
    final byte[] bytes;
    try (InputStream inputStream = inputAtom.inputStream)
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
      }
      bytes = outputStream.toByteArray();
    }
    catch (IOException exception)
    {
      Log.w(TAG, "Could not read the stream to store under '" + uid + "'", exception);
      return null;
    }
    final Date timestamp = inputAtom.timestamp == null ? new Date() : inputAtom.timestamp;
    final ContentValues values = new ContentValues();
    values.put("uid", uid);
    values.put("timestamp", timestamp.getTime());
    values.put("data", bytes);
    final SQLiteDatabase theDatabase = getDatabase();
    synchronized (theDatabase)
    {
      theDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    return new Business.InputAtom(timestamp, new ByteArrayInputStream(bytes));
  }

  @Override
  public void remove(String uid)
  {
    final SQLiteDatabase theDatabase = getDatabase();
    synchronized (theDatabase)
    {
      theDatabase.delete(table, "uid = ?", new String[] { uid });
    }
  }

  @Override
  public void removeStartingWith(String uidPrefix)
  {
    final SQLiteDatabase theDatabase = getDatabase();
    synchronized (theDatabase)
    {
      theDatabase.delete(table, "substr(uid, 1, ?) = ?", new String[] { String.valueOf(uidPrefix.length()), uidPrefix });
    }
  }

}
