package org.renranex.dbeaver.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.renranex.dbeaver.model.DBIcon;

/**
 * Plain stand-in of the host's image cache: a placeholder image per icon, its glyph drawn on it.
 */
public final class DBeaverIcons {

    private static final Map<DBIcon, Image> images = new HashMap<>();

    private DBeaverIcons() {
    }

    public static Image getImage(DBIcon icon) {
        return images.computeIfAbsent(icon, key -> {
            Display display = Display.getCurrent();
            Image image = new Image(display, 16, 16);
            GC gc = new GC(image);
            gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
            gc.drawText(key.getGlyph(), 4, 0, true);
            gc.dispose();
            return image;
        });
    }
}
