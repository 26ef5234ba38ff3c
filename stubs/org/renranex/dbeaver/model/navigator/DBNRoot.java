package org.renranex.dbeaver.model.navigator;

import java.util.HashMap;
import java.util.Map;

import org.renranex.dbeaver.model.app.DBPProject;

/**
 * Plain stand-in of the host's navigator root: one node per project.
 */
public class DBNRoot {

    private final Map<DBPProject, DBNProject> nodes = new HashMap<>();

    public DBNProject getProjectNode(DBPProject project) {
        return nodes.computeIfAbsent(project, DBNProject::new);
    }
}
