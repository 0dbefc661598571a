/*
 * Callback contract given the kind of row change, the database and table names, and the row id.
 */
package tartarus.punishments.libs.sqlite;

public interface SQLiteUpdateListener {
    enum Type {
        INSERT,
        DELETE,
        UPDATE
    }
    
    void onUpdate(Type type, String database, String table, long rowId);
}
