package org.renranex.dbeaver.ui;

import org.renranex.dbeaver.model.DBIcon;

/**
 * Plain stand-in of the host's UI icons.
 */
public final class UIIcon {

    public static final DBIcon ROW_ADD = new DBIcon("+");
    public static final DBIcon ROW_DELETE = new DBIcon("-");
    public static final DBIcon CONFIGURATION = new DBIcon("*");

    private UIIcon() {
    }
}
