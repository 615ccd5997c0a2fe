/*
 * A generic data-access contract over T: list all or by id, insert, update, delete, and expose its
 * database helper.
 */
package com.welrilix.entidades;

import com.welrilix.utiles.DataBaseHelper;

import java.util.ArrayList;

public abstract class Entidad<T> {

    public abstract ArrayList<T> Get();

    public abstract ArrayList<T> Get(String id);

    public abstract long Insert(T data);

    public abstract long Update(T data);

    public abstract void Delete(T data);

    public abstract DataBaseHelper getDbContext();
}
