package org.renranex.dbeaver.model.exec;

import org.renranex.dbeaver.model.DBPDataSource;

/**
 * Plain stand-in of the host's execution context: it only leads to its data source.
 */
public class DBCExecutionContext {

    private final DBPDataSource dataSource;

    public DBCExecutionContext(DBPDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }
}
