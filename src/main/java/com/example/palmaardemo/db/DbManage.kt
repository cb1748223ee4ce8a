/*
 * Opens one database file in the app's external files folder on first access and hands out its
 * user DAO. The init block reads App.instance, so first use must come after App.onCreate.
 */
package com.example.palmaardemo.db

import android.annotation.SuppressLint
import com.example.palmaardemo.app.App
import java.io.File

@SuppressLint("SdCardPath")
object DbManage {

    private val DB_NAME = "palm_db"
    private val DB_FOLDER: String
    private val mDaoSession: DaoSession

    init {
        DB_FOLDER = "${App.instance.getExternalFilesDir(null)?.absolutePath}/dbBuiltIn960"

        val dir = File(DB_FOLDER)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val openHelper = DaoMasterSql(App.instance, "$DB_FOLDER/$DB_NAME", null)
        val db = openHelper.writableDatabase
        mDaoSession = DaoMaster(db).newSession()
    }

    fun userDao(): UserDao {
        // Clearing the session cache makes each caller read rows afresh instead of reusing cached
        // entities.
        mDaoSession.clear()
        return mDaoSession.userDao
    }

    fun dropAllTables(){
        // Recreating right after dropping leaves every table present but empty.
        DaoMaster.dropAllTables(mDaoSession.database, true)
        DaoMaster.createAllTables(mDaoSession.database, true)
    }

}
