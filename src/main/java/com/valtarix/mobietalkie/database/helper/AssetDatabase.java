/*
 * Builds and upgrades the app's SQLite database from SQL script files bundled in the assets.
 * getInstance lazily creates a single helper and stores it in the static instance field inherited
 * from BaseDatabase, so later calls return that same object whatever context they pass. When
 * SQLiteOpenHelper calls onCreate or onUpgrade, runScripts lists one asset folder, reads each file
 * via readStream, and executes it statement by statement.
 */
package com.valtarix.mobietalkie.database.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AssetDatabase extends BaseDatabase {
  private Context context;

  private AssetDatabase(Context context, String name) {
    super(context, name);
    this.context = context;
  }

  public static BaseDatabase getInstance(Context context) {
    if (instance == null)
      instance = new AssetDatabase(context, "WALKIECALKIE.db");
    return instance;
  }

  /**
   * Lines are rejoined with newlines so multi-line statements keep their breaks; closing the
   * reader also closes the stream, even if reading throws.
   */
  private static String readStream(InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line + "\n");
      }
      return sb.toString();
    } finally {
      if (br != null) {
        br.close();
      }
    }
  }

  // Runs every ';'-separated statement of every script in the given asset folder.
  private void runScripts(SQLiteDatabase database, String path) {
    AssetManager assetManager = context.getResources().getAssets();
    String[] scriptFiles = null;
    try {
      scriptFiles = assetManager.list(path);
      for (int i = 0; i < scriptFiles.length; i++) {
        InputStream in = assetManager.open(new StringBuilder(String.valueOf(path)).append(
            "/").append(scriptFiles[i]).toString());
        String scripts = readStream(in);
        // Each piece between semicolons runs as one statement; blank pieces, such as the text
        // after the final semicolon, are skipped.
        String[] sql = scripts.split(";");
        for (int index = 0; index < sql.length; index++) {
          if (sql[index] == null || "".equals(sql[index].trim()))
            continue;
          database.execSQL(sql[index]);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase database) {
    runScripts(database, "SQL/create");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase database, int i, int j) {
    runScripts(database, "sql/upgrade");
  }
}
