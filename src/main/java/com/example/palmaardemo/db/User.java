/*
 * Holds one row of the USER table, and UserDao maps id to _id, name to NAME and feature to
 * FEATURE; readEntity builds it with the three-argument constructor.
 */
package com.example.palmaardemo.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored person: the name and the palm feature enrolled for it.
 */
@Entity
public class User {
    /**
     * Null until the row is inserted. UserDao.updateKeyAfterInsert then sets it from the new row
     * id, and hasKey checks it.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private byte[] feature;

    public User(Long id, String name, byte[] feature) {
        this.id = id;
        this.name = name;
        this.feature = feature;
    }

    public User() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getFeature() {
        return this.feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }
}
