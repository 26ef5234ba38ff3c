package org.renranex.dbeaver.model;

import org.renranex.dbeaver.model.exec.DBCExecutionContext;

/**
 * Plain stand-in of the host's model utilities.
 */
public final class DBUtils {

    private DBUtils() {
    }

    public static DBCExecutionContext getDefaultContext(DBPDataSource dataSource, boolean meta) {
        return dataSource == null ? null : dataSource.defaultContext;
    }
}
