package org.renranex.dbeaver.model.navigator;

import org.renranex.dbeaver.model.DBIcon;
import org.renranex.dbeaver.model.app.DBPProject;

/**
 * Plain stand-in of the host's navigator node of a project.
 */
public class DBNProject {

    public DBNProject(DBPProject project) {
    }

    public DBIcon getNodeIconDefault() {
        return DBIcon.PROJECT;
    }
}
