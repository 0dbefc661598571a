/*
 * Abstract PooledConnection whose statement-listener methods do nothing, so a listener passed in
 * is neither stored nor notified.
 */
package tartarus.punishments.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {
    
    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }
    
    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
