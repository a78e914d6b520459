/*
 * Holds the context and, once the activity sets them, the helper and open database for the
 * settings table.
 */
package net.elverio.vision.alienview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The settings database; AlienActivity opens it through dbHelper when it starts.
 */
final class SettingsStore {
  final Context context;
  SettingsDbHelper dbHelper;
  /**
   * Null until the activity opens the database through dbHelper.
   */
  SQLiteDatabase db;

  SettingsStore(Context context) {
    this.context = context;
  }
}
