/*
 * Callback contract with two no-argument methods, one for commit and one for rollback.
 */
package tartarus.punishments.libs.sqlite;

public interface SQLiteCommitListener {
    void onCommit();
    void onRollback();
}
