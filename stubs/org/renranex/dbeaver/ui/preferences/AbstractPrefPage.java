package org.renranex.dbeaver.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Plain stand-in of the host's preference page base: a JFace page whose contents come from
 * createPreferenceContent.
 */
public abstract class AbstractPrefPage extends PreferencePage {

    protected abstract Control createPreferenceContent(Composite parent);

    @Override
    protected Control createContents(Composite parent) {
        return createPreferenceContent(parent);
    }
}
