package com.example.palmaardemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.database.Database;

/**
 * The app's open helper: on a schema upgrade all tables are dropped and created anew.
 */
public class DaoMasterSql extends DaoMaster.OpenHelper {
    public DaoMasterSql(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
