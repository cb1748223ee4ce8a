/*
 * Adds name-based operations on top of the user DAO; each lookup loads all rows and filters them
 * in memory, so every call reads the whole table.
 */
package com.example.palmaardemo.db

object UserSvc {

    /**
     * A failure is printed and thrown on, so the caller learns that the save failed.
     */
    fun save(name: String, feature: ByteArray) {
        try {
            val user = User()
            user.name = name
            user.feature = feature
            DbManage.userDao().insertOrReplace(user)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    fun getAll(): List<User> {
        return DbManage.userDao().queryBuilder().list()
    }

    fun getNames(): List<String> {
        // Nulls are dropped, duplicates merged, then sorted: names [b, a, b, null] give [a, b].
        return getAll().mapNotNull { it.name }.distinct().sorted()
    }

    fun existsByName(name: String): Boolean {
        return getAll().any { it.name == name }
    }

    /**
     * Returns how many rows were removed, 0 when none match; matching rows are deleted in one
     * transaction.
     */
    fun deleteByName(name: String): Int {
        val users = getAll().filter { it.name == name }
        if (users.isEmpty()) return 0
        DbManage.userDao().deleteInTx(users)
        return users.size
    }

    fun deleteDB(){
        DbManage.dropAllTables()
    }

}
