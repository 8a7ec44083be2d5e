// Stand-in for the LitePal ORM (org.litepal), which no registry reachable here serves.
// Own code, written from the app's callers: the base class of the beans, saving them on Android's SQLite.
package org.litepal.crud;

/**
 * Base of a stored bean. It declares no getId/setId: the beans declare their own {@code id} field
 * (Long or long), which save() and the queries fill.
 */
public abstract class LitePalSupport {

    /** Row id this object was saved as or loaded from; 0 if neither. */
    long baseObjId;

    /** Inserts every non-null field and writes the new row id into the bean's id field; false on any error. */
    public boolean save() {
        return Tables.insert(this);
    }

    /** Writes to row {@code id} the non-null fields that differ from a new bean's; never the id. Returns rows. */
    public int update(long id) {
        return Tables.update(this, id);
    }

    /** Deletes this object's row and the rows of beans listed under it; 0 if it was never saved or loaded. */
    public int delete() {
        return baseObjId > 0 ? Tables.delete(this) : 0;
    }
}
