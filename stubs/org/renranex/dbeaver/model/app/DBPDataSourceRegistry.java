package org.renranex.dbeaver.model.app;

import java.util.ArrayList;
import java.util.List;

import org.renranex.dbeaver.model.DBPDataSourceContainer;

/**
 * Plain stand-in of the host's connection registry of one project, held in memory. It is in error
 * while its configuration could not be read; tests subclass it for that.
 */
public class DBPDataSourceRegistry {

    private final DBPProject project;
    private final List<DBPDataSourceContainer> dataSources = new ArrayList<>();

    public DBPDataSourceRegistry(DBPProject project) {
        this.project = project;
    }

    public DBPProject getProject() {
        return project;
    }

    public void addDataSource(DBPDataSourceContainer dataSource) {
        dataSources.add(dataSource);
    }

    public DBPDataSourceContainer getDataSource(String id) {
        return dataSources.stream().filter(dataSource -> dataSource.getId().equals(id)).findFirst().orElse(null);
    }

    public List<DBPDataSourceContainer> getDataSources() {
        return List.copyOf(dataSources);
    }

    public boolean hasError() {
        return false;
    }

    public void refreshConfig() {
    }
}
