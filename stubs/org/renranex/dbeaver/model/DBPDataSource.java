package org.renranex.dbeaver.model;

import java.util.List;

import org.renranex.dbeaver.model.exec.DBCExecutionContext;

/**
 * Plain stand-in of the host's connected database: its execution context and its named objects.
 */
public class DBPDataSource {

    final DBCExecutionContext defaultContext = new DBCExecutionContext(this);
    private final List<DBPNamedObject> objects;

    public DBPDataSource(List<DBPNamedObject> objects) {
        this.objects = objects;
    }

    public List<DBPNamedObject> getObjects() {
        return objects;
    }
}
