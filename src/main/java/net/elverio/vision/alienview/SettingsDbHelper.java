/*
 * Opens settings.db at schema version 1 and, the first time, creates a single table holding string
 * values keyed by string names.
 */
package net.elverio.vision.alienview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the settings table, one value per key.
 */
final class SettingsDbHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "settings.db";
  private static final int DATABASE_VERSION = 1;

  SettingsDbHelper(SettingsStore settings, Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // key is the primary key, so each setting has at most one row and a second plain insert of the
    // same key fails.
    db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
