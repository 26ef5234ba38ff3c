package org.renranex.dbeaver.model;

/**
 * Plain stand-in of the host's icon: a glyph that the placeholder image shows.
 */
public class DBIcon {

    public static final DBIcon SMALL_INFO = new DBIcon("i");
    public static final DBIcon PROJECT = new DBIcon("P");

    private final String glyph;

    public DBIcon(String glyph) {
        this.glyph = glyph;
    }

    public String getGlyph() {
        return glyph;
    }
}
