package org.eclipse.ui.dialogs;

/**
 * Plain stand-in of the host's pattern filter: the e4 filter does the matching.
 */
public class PatternFilter extends org.eclipse.e4.ui.dialogs.filteredtree.PatternFilter {
}
