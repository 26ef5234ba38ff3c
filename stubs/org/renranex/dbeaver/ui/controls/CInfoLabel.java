package org.renranex.dbeaver.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.renranex.dbeaver.model.DBIcon;
import org.renranex.dbeaver.ui.DBeaverIcons;

/**
 * Plain stand-in of the host's info label: an icon and wrapped text.
 */
public class CInfoLabel extends Composite {

    public CInfoLabel(Composite parent, String text, DBIcon icon, int widthHint) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        new Label(this, SWT.NONE).setImage(DBeaverIcons.getImage(icon));
        Label label = new Label(this, SWT.WRAP);
        label.setText(text);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = widthHint;
        label.setLayoutData(data);
    }
}
