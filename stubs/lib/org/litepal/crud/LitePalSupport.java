/*
 * Stand-in for LitePal's LitePalSupport (org.litepal.crud, which no registry here serves): the
 * base class of the app's models. save() inserts an object that was never saved or loaded and
 * updates the row of one that was; after an insert the model's `id` field holds the row id.
 * A hand-set id before the first save does not make the save an update.
 */
package org.litepal.crud;

public class LitePalSupport {

    /** Row id of this object once it was saved or loaded; 0 while it has no row. */
    long baseObjId;

    /** Inserts or updates this object's row; false if the database refused it. */
    public boolean save() {
        return ModelStore.save(this);
    }

    /** Deletes this object's row; returns the number of rows deleted (0 if it has none). */
    public int delete() {
        return ModelStore.delete(this);
    }
}
