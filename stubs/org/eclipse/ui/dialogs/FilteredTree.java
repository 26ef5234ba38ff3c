package org.eclipse.ui.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * Plain stand-in of the host's filtered tree: the e4 filtered tree does the work.
 */
public class FilteredTree extends org.eclipse.e4.ui.dialogs.filteredtree.FilteredTree {

    public FilteredTree(Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook, boolean useFastHashLookup) {
        super(parent, treeStyle, filter);
        getViewer().setUseHashlookup(useFastHashLookup);
    }
}
