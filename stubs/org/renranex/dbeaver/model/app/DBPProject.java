package org.renranex.dbeaver.model.app;

/**
 * Plain stand-in of the host's project: its registry counts as loaded once the project is opened.
 */
public class DBPProject {

    private final String name;
    private final DBPDataSourceRegistry registry = createRegistry();
    private boolean registryLoaded;
    private boolean hidden;

    public DBPProject(String name) {
        this.name = name;
    }

    protected DBPDataSourceRegistry createRegistry() {
        return new DBPDataSourceRegistry(this);
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isRegistryLoaded() {
        return registryLoaded;
    }

    public void ensureOpen() {
        registryLoaded = true;
    }

    public DBPDataSourceRegistry getDataSourceRegistry() {
        return registry;
    }
}
