package org.renranex.dbeaver.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renranex.dbeaver.model.app.DBPDataSourceRegistry;
import org.renranex.dbeaver.model.app.DBPProject;

/**
 * Plain stand-in of the host's connection, held in memory: its driver, its extension maps and its
 * database's objects. Persisting keeps the extensions as they are and succeeds.
 */
public class DBPDataSourceContainer implements DBPNamedObject {

    private final DBPDataSourceRegistry registry;
    private final String name;
    private final Driver driver;
    private final DBPDataSource dataSource;
    private final Map<String, Object> extensions = new HashMap<>();

    public DBPDataSourceContainer(DBPDataSourceRegistry registry, String name, String driverName, List<DBPNamedObject> objects) {
        this.registry = registry;
        this.name = name;
        this.driver = new Driver(driverName);
        this.dataSource = new DBPDataSource(objects);
    }

    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DBPProject getProject() {
        return registry.getProject();
    }

    public DBPDataSourceRegistry getRegistry() {
        return registry;
    }

    public Driver getDriver() {
        return driver;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public Object getExtension(String key) {
        return extensions.get(key);
    }

    public void setExtension(String key, Object value) {
        extensions.put(key, value);
    }

    public boolean persistConfiguration() {
        return true;
    }

    public static final class Driver {
        private static final DBIcon ICON = new DBIcon("D");
        private final String name;

        private Driver(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public DBIcon getIcon() {
            return ICON;
        }
    }
}
