package org.renranex.dbeaver.model.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * Plain stand-in of the host's preference store: JFace's store, saved to its file.
 */
public class DBPPreferenceStore extends PreferenceStore {

    public DBPPreferenceStore(String fileName) {
        super(fileName);
    }
}
