/*
 * Shows every visible workspace project and its connections in a filterable tree, where the user
 * picks which connections have AI metadata transfer confirmed, sets each one's database scope, and
 * edits extra columns supplied by extension contributions. ConnectionsSnapshot keeps one
 * ProjectEntry per project id, and each entry holds ConnectionEntry objects wrapping editable
 * AIContextSettingsDataSource copies. The tree, the scope editor and the contributed columns all
 * read and change those copies through getSettings. refreshConnections feeds the snapshot's
 * entries to the viewer, and the grouping checkbox switches between project roots that load lazily
 * on expand and a flat list that needs every project loaded first. saveChanges writes the copies
 * into each connection's "ai.assistant" extension, and cancelling drops them.
 */
package org.renranex.dbeaver.ui.ai.preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.DBIcon;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPNamedObject;
import org.renranex.dbeaver.model.DBUtils;
import org.renranex.dbeaver.model.ai.AIContextSettingsDataSource;
import org.renranex.dbeaver.model.ai.AIDatabaseScope;
import org.renranex.dbeaver.model.app.DBPDataSourceRegistry;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.navigator.DBNProject;
import org.renranex.dbeaver.model.navigator.DBNRoot;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.DBeaverIcons;
import org.renranex.dbeaver.ui.UIIcon;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.ai.chat.AIChatUtils;
import org.renranex.dbeaver.ui.ai.internal.AIUIMessages;
import org.renranex.dbeaver.ui.controls.CInfoLabel;
import org.renranex.dbeaver.ui.controls.ViewerColumnController;
import org.renranex.dbeaver.ui.navigator.dialogs.SelectDataSourceDialog;
import org.renranex.dbeaver.ui.preferences.AbstractPrefPage;

/**
 * Lifecycle: createPreferenceContent builds the controls and fills the snapshot, edits change only
 * in-memory settings objects, performApply and performOk write them through saveChanges, and
 * performCancel discards them.
 */
public class McpConnectionsPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage {

    public static final String PAGE_ID = "org.renranex.dbeaver.preferences.ai.mcpConnections";

    /**
     * Stored true means the flat, ungrouped list. The checkbox shows the inverse, so an absent or
     * false value starts the page grouped by project.
     */
    private static final String UNGROUPED_PREFERENCE = "org.renranex.dbeaver.ui.ai.mcpConnections.ungrouped";
    private static final Log log = Log.getLog(McpConnectionsPreferencePage.class);

    /**
     * Built once per page instance from the extension registry; a contribution that fails to
     * instantiate is logged and left out of this list.
     */
    private final List<McpConnectionsPageRegistry.McpConnectionsPageContribution> contributions = McpConnectionsPageRegistry.createContributions();
    /**
     * Filled in contribution order by createConnectionColumns, one element per contribution,
     * pairing it with the key its column was registered under.
     */
    private final List<ContributionColumn> contributionColumns = new ArrayList<>();
    /**
     * Holds the unsaved settings for every connection touched on this page until saveChanges
     * writes them or performCancel clears them.
     */
    private final ConnectionsSnapshot snapshot = new ConnectionsSnapshot();

    private TreeViewer viewer;
    private ViewerColumnController<McpBooleanColumn, Object> columnController;
    /**
     * True only while refreshConnections resets the input and restores expansion, so treeExpanded
     * does not schedule project loads for expansions made in that window.
     */
    private boolean restoringProjects;
    private Button groupByProjectCheck;
    private ToolItem removeButton;
    /**
     * Used to decorate project icons; set to null when the tree is disposed, after which getIcon
     * falls back to the undecorated image.
     */
    private ILabelDecorator projectDecorator;

    public McpConnectionsPreferencePage() {
        noDefaultButton();
    }

    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        // The checkbox is created first because the content provider and the initial load below
        // both read its selection.
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        new CInfoLabel(
            composite,
            AIUIMessages.ai_mcp_connections_info,
            DBIcon.SMALL_INFO, UIUtils.getFontHeight(composite) * 30);

        createGroupingControls(composite);

        // The snapshot is filled before the tree exists so the content provider and label
        // providers find an entry for every visible project.
        snapshot.reload();

        createConnectionsList(composite);
        // In the flat list only loaded projects yield connections, so every project is loaded up
        // front; when grouped, projects load one by one on expand.
        if (!groupByProjectCheck.getSelection()) {
            openAllProjects();
        }

        refreshConnections();
        return composite;
    }

    private void createGroupingControls(Composite parent) {
        // Initial selection is the inverse of the stored flag, matching the comparison made in
        // saveChanges.
        groupByProjectCheck = UIUtils.createCheckbox(
            parent,
            AIUIMessages.ai_mcp_connections_group_by_project,
            !DBWorkbench.getPlatform().getPreferenceStore().getBoolean(UNGROUPED_PREFERENCE));

        Label loadAllHint = UIUtils.createLabel(parent, AIUIMessages.ai_mcp_connections_load_all);
        // The hint is greyed, indented by two font heights under the checkbox, and shown only
        // while the checkbox is cleared.
        loadAllHint.setForeground(loadAllHint.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        GridData hintLayout = new GridData(GridData.FILL_HORIZONTAL);
        hintLayout.horizontalIndent = UIUtils.getFontHeight(groupByProjectCheck) * 2;
        loadAllHint.setLayoutData(hintLayout);
        UIUtils.setControlVisible(loadAllHint, !groupByProjectCheck.getSelection());

        // Clearing the checkbox loads all projects before refreshing, showing one error per
        // project that fails. The parent is laid out again because the hint's visibility changes
        // the space it takes.
        groupByProjectCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            UIUtils.setControlVisible(loadAllHint, !groupByProjectCheck.getSelection());
            if (!groupByProjectCheck.getSelection()) {
                openAllProjects();
            }
            refreshConnections();
            loadAllHint.getParent().layout(true, true);
        }));
    }

    private void createConnectionsList(Composite parent) {
        // Two grid columns: the filtered tree on the left and the vertical toolbar on the right.
        Composite listRow = UIUtils.createComposite(parent, 2);
        GridData listLayout = new GridData(GridData.FILL_BOTH);
        listLayout.verticalIndent = 12;
        listRow.setLayoutData(listLayout);

        createConnectionTree(listRow);
        // Column definitions must be registered before createColumns builds the SWT columns.
        createConnectionColumns();
        columnController.createColumns(false);
        Tree tree = viewer.getTree();
        // Any column still at zero width gets a default: 350 pixels for the connection column, 160
        // for scope and 100 for the rest. Hidden contribution columns also get 100 here, but
        // updateContributionVisibility at the end sets them back to zero.
        for (int index = 0; index < tree.getColumnCount(); index++) {
            TreeColumn column = tree.getColumn(index);
            if (column.getWidth() == 0) {
                String name = columnController.getColumnName(index);
                column.setWidth(AIUIMessages.ai_mcp_connections_connection.equals(name) ? 350 : AIUIMessages.ai_mcp_connections_scope.equals(name) ? 160 : 100);
            }
        }
        // The toolbar comes after the tree because updateRemoveButton reads the viewer's
        // selection.
        createConnectionActions(listRow);

        for (McpConnectionsPageRegistry.McpConnectionsPageContribution contribution : contributions) {
            // A contribution may report visibility changes at any time, so the update runs later
            // on the UI thread and is skipped once the tree is disposed.
            Runnable onChange = () -> UIUtils.asyncExec(() -> {
                if (!tree.isDisposed()) {
                    updateContributionVisibility();
                }
            });
            contribution.addVisibilityListener(onChange);
            // The listener is removed when the tree goes away, so the contribution keeps no link
            // to a closed page.
            tree.addDisposeListener(event -> contribution.removeVisibilityListener(onChange));
        }
        updateContributionVisibility();
    }

    private void createConnectionTree(Composite parent) {
        // Thanks to operator precedence, a connection matches on its own name or its project's
        // name, and a project matches on its name only once loaded. For example, typing "sales"
        // keeps connection "db1" of project "Sales". An unloaded project's only child is its
        // ProjectEntry, which never matches.
        PatternFilter filter = new PatternFilter() {
            @Override
            protected boolean isLeafMatch(Viewer viewer, Object element) {
                return element instanceof DBPDataSourceContainer connection
                    && (wordMatches(connection.getName()) || wordMatches(connection.getProject().getName()))
                    || element instanceof DBPProject project
                    && (snapshot.get(project).loaded() && wordMatches(project.getName()));
            }
        };
        // Lets the typed text match anywhere in a name, not only at its start.
        filter.setIncludeLeadingWildcard(true);
        FilteredTree filteredTree = new FilteredTree(
            parent,
            SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL,
            filter,
            true,
            true
        ) {
            // Replaces the default filter field with a search-styled text that has search and
            // cancel icons.
            @Override
            protected Text doCreateFilterText(Composite composite) {
                return new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
            }
        };
        filteredTree.setInitialText(AIUIMessages.ai_mcp_connections_filter);
        viewer = filteredTree.getViewer();
        Text filterControl = filteredTree.getFilterControl();
        if (filterControl != null) {
            UIUtils.installAndUpdateMainFont(filterControl);
        }
        Tree tree = viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(false);
        GridData treeData = new GridData(GridData.FILL_BOTH);
        // Sizes the tree to show about twelve rows before scrolling.
        treeData.heightHint = tree.getItemHeight() * 12;
        filteredTree.setLayoutData(treeData);

        // After the user reconfigures columns, contribution visibility is applied again so hidden
        // contribution columns go back to zero width and shown ones get their remembered width.
        columnController = new ViewerColumnController<>(PAGE_ID, viewer) {
            @Override
            public boolean configureColumns() {
                boolean changed = super.configureColumns();
                updateContributionVisibility();
                return changed;
            }
        };
        // Category 0 sorts projects ahead of connections, whatever column sort is active.
        columnController.setComparator(new ViewerColumnController.DefaultComparator() {
            @Override
            public int category(Object element) {
                return element instanceof DBPProject ? 0 : 1;
            }
        });
        MenuManager menu = new MenuManager();
        // The menu is cleared and refilled with the column configuration entries each time it
        // opens.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(manager -> columnController.fillConfigMenu(manager));
        tree.setMenu(menu.createContextMenu(tree));

        ILabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator();
        projectDecorator = decorator;
        // When decorations change, the cached project icons are cleared so getIcon rebuilds them
        // on the next refresh. The refresh runs on the UI thread and only while the tree exists.
        ILabelProviderListener listener = event -> UIUtils.asyncExec(() -> {
            if (!tree.isDisposed()) {
                snapshot.projects.values().forEach(project -> project.icon = null);
                viewer.refresh();
            }
        });
        decorator.addListener(listener);
        // The page owns this decorator reference, so it removes its listener, disposes it and
        // clears the field together with the tree.
        tree.addDisposeListener(event -> {
            decorator.removeListener(listener);
            decorator.dispose();
            projectDecorator = null;
        });

        // The input is the ProjectEntry array from visibleProjects. When grouped, the roots are
        // the DBPProject objects. When flat, the roots are the confirmed connections of every
        // project, concatenated in project order and sorted by name within each project.
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                var projects = (ProjectEntry[]) inputElement;
                return groupByProjectCheck.getSelection()
                    ? Arrays.stream(projects).map(ProjectEntry::project).toArray()
                    : Arrays.stream(projects)
                        .flatMap(project -> project.visibleConnections().stream()).toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // An unloaded project returns its own ProjectEntry as its only child so it can be
                // expanded. The label provider renders that child empty, and expanding triggers
                // the load.
                if (parentElement instanceof DBPProject project) {
                    ProjectEntry state = snapshot.get(project);
                    if (!state.loaded()) {
                        return new Object[]{state};
                    }
                    return state.visibleConnections().toArray();
                }
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                // A connection has its project as parent only in grouped mode. The ProjectEntry
                // shown under an unloaded project belongs to that project.
                return element instanceof DBPDataSourceContainer connection && groupByProjectCheck.getSelection()
                    ? connection.getProject()
                    : element instanceof ProjectEntry project ? project.project() : null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // An unloaded project always shows an expand arrow. Once loaded, it shows one only
                // if at least one of its connections is confirmed.
                if (element instanceof DBPProject project) {
                    ProjectEntry state = snapshot.get(project);
                    return !state.loaded() || !state.visibleConnections().isEmpty();
                }
                return false;
            }
        });
        viewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                // Loads a project when the user expands it. The load is deferred, then skipped if
                // the page was closed or the project was collapsed again in the meantime.
                if (!restoringProjects && event.getElement() instanceof DBPProject project
                    && !snapshot.get(project).loaded()) {
                    UIUtils.asyncExec(() -> {
                        if (!viewer.getControl().isDisposed() && viewer.getExpandedState(project)) {
                            loadProject(project);
                        }
                    });
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {

            }
        });
    }

    private void createConnectionColumns() {
        // Main column: project or connection name with its icon, drawn by ConnectionLabelProvider.
        columnController.addColumn(
            AIUIMessages.ai_mcp_connections_connection,
            null,
            SWT.LEFT,
            true,
            true,
            new ConnectionLabelProvider());

        createScopeColumn();

        // Enables the getToolTipText results of the label providers, such as the driver name and
        // the custom scope label.
        ColumnViewerToolTipSupport.enableFor(viewer);

        // Each contribution adds its own column or columns and returns the key that identifies it.
        // It receives getSettings, so its edits change the same settings objects that saveChanges
        // writes.
        for (McpConnectionsPageRegistry.McpConnectionsPageContribution contribution : contributions) {
            McpBooleanColumn key = contribution.createColumns(viewer, columnController, this::getSettings);
            contributionColumns.add(new ContributionColumn(contribution, key));
        }
    }

    /**
     * Hiding a contribution's column stores its current width, closes any open editor and sets the
     * width to zero. Showing it again restores the stored width. For example, a column widened to
     * 180 is hidden and later comes back at 180; one never shown visible starts at 100.
     */
    private void updateContributionVisibility() {
        for (ContributionColumn contributionColumn : contributionColumns) {
            TreeColumn column = null;
            for (int index = 0; index < viewer.getTree().getColumnCount(); index++) {
                // Columns are matched by identity against the key the contribution returned, not
                // by position, since column order depends on the controller.
                if (columnController.getColumnData(index) == contributionColumn.key) {
                    column = viewer.getTree().getColumn(index);
                    break;
                }
            }
            if (column != null) {
                boolean visible = contributionColumn.contribution.isVisible();
                if (visible && column.getWidth() == 0) {
                    column.setWidth(contributionColumn.width);
                } else if (!visible && column.getWidth() > 0) {
                    contributionColumn.width = column.getWidth();
                    viewer.cancelEditing();
                    column.setWidth(0);
                }
                // Hidden columns cannot be dragged open, because a non-zero width would count as
                // visible on the next update.
                column.setResizable(visible);
            }
        }
    }

    private void createConnectionActions(Composite parent) {
        // Vertical, flat toolbar aligned to the top of the tree row.
        ToolBar actions = new ToolBar(parent, SWT.VERTICAL | SWT.FLAT);
        actions.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        UIUtils.createToolItem(
            actions,
            AIUIMessages.ai_mcp_connections_add,
            UIIcon.ROW_ADD,
            SelectionListener.widgetSelectedAdapter(event -> onAddConnections()));
        // Kept in a field so updateRemoveButton can enable it only while the selection holds at
        // least one connection.
        removeButton = UIUtils.createToolItem(
            actions,
            AIUIMessages.ai_mcp_connections_remove,
            UIIcon.ROW_DELETE,
            SelectionListener.widgetSelectedAdapter(event -> removeSelectedConnections()));
        viewer.addSelectionChangedListener(event -> updateRemoveButton());
        updateRemoveButton();
    }

    /**
     * Draws project rows with their connection count and connection rows with the driver icon.
     * getText gives the same names as plain text for users of the ILabelProvider interface.
     */
    private final class ConnectionLabelProvider extends StyledCellLabelProvider implements ILabelProvider {
        @Override
        public void update(ViewerCell cell) {
            // Styled text, style ranges and image are put on the cell before super.update so the
            // styled ranges are drawn.
            StyledString styledText = getStyledText(cell.getElement());
            cell.setText(styledText.getString());
            cell.setStyleRanges(styledText.getStyleRanges());
            cell.setImage(getImage(cell.getElement()));
            super.update(cell);
        }

        public StyledString getStyledText(Object element) {
            if (element instanceof DBPProject project) {
                ProjectEntry state = snapshot.get(project);
                StyledString text = new StyledString(project.getName());
                // Only a loaded project knows its count. NLS.bind puts the number of confirmed
                // connections into the message after four spaces, in the qualifier style.
                if (state.loaded()) {
                    text.append("    " + NLS.bind(AIUIMessages.ai_mcp_connections_count, state.count()), StyledString.QUALIFIER_STYLER);
                }
                return text;
            }
            if (element instanceof DBPDataSourceContainer connection) {
                return new StyledString(connection.getName());
            }
            // The ProjectEntry shown under an unloaded project, and anything else, gets empty
            // text.
            return new StyledString();
        }

        @Override
        public String getText(Object element) {
            return element instanceof DBPProject project
                ? project.getName()
                : element instanceof DBPDataSourceContainer connection ? connection.getName() : "";
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof DBPProject project) {
                // The project image is cached in its ProjectEntry and rebuilt only after disposal
                // or a decoration change.
                return snapshot.get(project).getIcon(projectDecorator);
            }
            return element instanceof DBPDataSourceContainer connection
                ? DBeaverIcons.getImage(connection.getDriver().getIcon()) : null;
        }

        @Override
        public String getToolTipText(Object element) {
            return element instanceof DBPDataSourceContainer connection
                ? AIUIMessages.ai_mcp_connections_driver + ": " + connection.getDriver().getName() : null;
        }
    }

    /**
     * Titles are placed by ordinal, so a combo index equals an AIDatabaseScope ordinal in both
     * getValue and setValue.
     */
    private void createScopeColumn() {
        String[] titles = new String[AIDatabaseScope.values().length];
        for (AIDatabaseScope scope : AIDatabaseScope.values()) {
            titles[scope.ordinal()] = scope.getTitle();
        }
        // Non-connection rows show no scope. A CUSTOM scope also gets a configuration icon and a
        // tooltip that the mouse handler below reacts to.
        ColumnLabelProvider labelProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof DBPDataSourceContainer connection
                    ? getSettings(connection).getScope().getTitle()
                    : "";
            }

            @Override
            public Image getImage(Object element) {
                return element instanceof DBPDataSourceContainer connection && getSettings(connection).getScope() == AIDatabaseScope.CUSTOM
                    ? DBeaverIcons.getImage(UIIcon.CONFIGURATION) : null;
            }

            @Override
            public String getToolTipText(Object element) {
                return element instanceof DBPDataSourceContainer connection && getSettings(connection).getScope() == AIDatabaseScope.CUSTOM
                    ? AIUIMessages.ai_connection_settings_custom_scope_label : null;
            }
        };
        Tree tree = viewer.getTree();
        // A click on the custom scope icon reopens the custom scope selection
        tree.addListener(SWT.MouseDown, event -> {
            // Only the primary mouse button opens the custom scope dialog.
            if (event.button != 1) {
                return;
            }
            TreeItem item = tree.getItem(new Point(event.x, event.y));
            // Acts only on a connection row whose current scope is CUSTOM.
            if (item == null || !(item.getData() instanceof DBPDataSourceContainer connection) || getSettings(connection).getScope() != AIDatabaseScope.CUSTOM) {
                return;
            }
            // The scope column is found by its title, because its index depends on the column
            // controller.
            for (int index = 0; index < tree.getColumnCount(); index++) {
                if (AIUIMessages.ai_mcp_connections_scope.equals(columnController.getColumnName(index))
                    && item.getImageBounds(index).contains(event.x, event.y)) {
                    // Suppresses further handling of the click and closes any open editor, so only
                    // the custom scope dialog follows.
                    event.doit = false;
                    viewer.cancelEditing();
                    openCustomScope(connection);
                    return;
                }
            }
        });
        // One combo editor is shared by all rows. editingConnection records the row handed to
        // getCellEditor so the selection listener knows which connection a pick belongs to.
        EditingSupport editingSupport = new EditingSupport(viewer) {
            private final ComboBoxCellEditor editor = new ComboBoxCellEditor(viewer.getTree(), titles, SWT.READ_ONLY);
            private DBPDataSourceContainer editingConnection;

            {
                ((CCombo) editor.getControl()).addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
                    // A pick is committed right away rather than when focus leaves the combo. The
                    // connection is read before applyEditorValue, and choosing CUSTOM then opens
                    // the dialog, because setValue never stores CUSTOM itself.
                    boolean customSelected = ((CCombo) editor.getControl()).getSelectionIndex() == AIDatabaseScope.CUSTOM.ordinal();
                    DBPDataSourceContainer connection = editingConnection;
                    viewer.applyEditorValue();
                    if (customSelected && connection != null) {
                        openCustomScope(connection);
                    }
                }));
            }

            @Override
            protected ComboBoxCellEditor getCellEditor(Object element) {
                editingConnection = (DBPDataSourceContainer) element;
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof DBPDataSourceContainer;
            }

            @Override
            protected Object getValue(Object element) {
                // The ordinal doubles as the combo index, thanks to the titles array built by
                // ordinal.
                return getSettings((DBPDataSourceContainer) element).getScope().ordinal();
            }

            @Override
            protected void setValue(Object element, Object value) {
                // Any value that is not an Integer inside the enum's range, such as a negative
                // index, leaves the setting unchanged.
                if (!(value instanceof Integer index) || index < 0 || index >= AIDatabaseScope.values().length) {
                    return;
                }
                DBPDataSourceContainer connection = (DBPDataSourceContainer) element;
                AIDatabaseScope scope = AIDatabaseScope.values()[index];
                // CUSTOM is set only by the dialog callback in onCustomScopeSelected, together
                // with its object ids, so choosing it here keeps the previous scope until that
                // callback runs.
                if (scope == AIDatabaseScope.CUSTOM) {
                    return;
                }
                getSettings(connection).setScope(scope);
                // Redraws just this row so its text, icon and tooltip follow the new scope.
                viewer.update(element, null);
            }
        };
        columnController.addColumn(
            AIUIMessages.ai_mcp_connections_scope,
            null,
            SWT.LEFT,
            true,
            false,
            false,
            null,
            labelProvider,
            editingSupport);
    }

    /**
     * The dialog is deferred until the current mouse or selection event has finished, and it is
     * skipped if the page was closed by then.
     */
    private void openCustomScope(DBPDataSourceContainer connection) {
        UIUtils.asyncExec(() -> {
            if (!viewer.getControl().isDisposed()) {
                onCustomScopeSelected(connection);
            }
        });
    }

    /**
     * Finds the settings through the snapshot by project id and then connection id, creating
     * either entry if it is missing. This lets the label providers and contributions ask for any
     * connection, even in a project not yet loaded.
     */
    private AIContextSettingsDataSource getSettings(DBPDataSourceContainer connection) {
        return snapshot.get(connection.getProject()).getSettings(connection);
    }

    /**
     * A project that fails to load shows an error and stays unloaded, and the loop goes on with
     * the rest.
     */
    private void openAllProjects() {
        for (ProjectEntry project : snapshot.projects.values()) {
            try {
                project.load();
            } catch (Exception e) {
                showProjectError(e);
            }
        }
    }

    /**
     * On success the tree is refreshed and the project kept open. On failure it is collapsed and
     * loaded stays false, so expanding it again retries the load.
     */
    private void loadProject(DBPProject project) {
        try {
            snapshot.get(project).load();
            refreshConnections();
            viewer.setExpandedState(project, true);
        } catch (Exception e) {
            viewer.setExpandedState(project, false);
            showProjectError(e);
        }
    }

    private void showProjectError(Exception error) {
        DBWorkbench.getPlatformUI().showError(AIUIMessages.ai_mcp_connections_open_failed, null, error);
    }

    private void refreshConnections() {
        // setInput rebuilds the tree and drops its expansion, so expansion is saved first and
        // restored only when grouped, where projects are tree elements.
        Object[] expanded = viewer.getExpandedElements();
        restoringProjects = true;
        try {
            viewer.setInput(snapshot.visibleProjects());
            if (groupByProjectCheck.getSelection()) {
                viewer.setExpandedElements(expanded);
            }
        } finally {
            restoringProjects = false;
        }
        updateRemoveButton();
    }

    private void updateRemoveButton() {
        // Project rows and the entries shown under unloaded projects do not count, so selecting
        // only projects leaves Remove disabled.
        removeButton.setEnabled(viewer.getStructuredSelection().toList().stream().anyMatch(DBPDataSourceContainer.class::isInstance));
    }

    /**
     * Removing clears the confirmation flag in the settings but keeps the entry. The connection
     * leaves the tree and the count, and the cleared flag is written on the next save.
     */
    private void removeSelectedConnections() {
        for (Object element : viewer.getStructuredSelection()) {
            if (element instanceof DBPDataSourceContainer connection) {
                getSettings(connection).setMetaTransferConfirmed(false);
            }
        }
        refreshConnections();
    }

    private void onAddConnections() {
        // The dialog is limited to connections of visible projects that are not already confirmed.
        List<? extends DBPProject> projects = DBWorkbench.getPlatform().getWorkspace().getVisibleProjects();
        SelectDataSourceDialog dialog = SelectDataSourceDialog.forMultipleConnections(
            getShell(),
            projects::contains,
            connection -> !getSettings(connection).isMetaTransferConfirmed());
        if (dialog.open() != IDialogConstants.OK_ID) {
            return;
        }
        List<DBPDataSourceContainer> added = new ArrayList<>();
        // Each connection's project is loaded before it is confirmed. If a project fails, its
        // error is shown and that connection is left out of the added list.
        for (DBPDataSourceContainer connection : dialog.getSelectedDataSources()) {
            try {
                snapshot.get(connection.getProject()).add(connection);
                added.add(connection);
            } catch (Exception e) {
                showProjectError(e);
            }
        }
        refreshConnections();
        // In grouped mode, the projects of added connections are expanded so the new rows can be
        // selected and shown.
        if (groupByProjectCheck.getSelection()) {
            for (DBPDataSourceContainer connection : added) {
                viewer.setExpandedState(connection.getProject(), true);
            }
        }
        viewer.setSelection(new StructuredSelection(added), true);
    }

    private void onCustomScopeSelected(DBPDataSourceContainer connection) {
        // The connection is looked up again in its registry by id. If it is no longer there, no
        // dialog opens.
        DBPDataSourceContainer stored = connection.getRegistry().getDataSource(connection.getId());
        if (stored == null) {
            return;
        }
        AIChatUtils.selectCustomScope(
            getShell(),
            getSettings(connection),
            stored,
            dataSource -> DBUtils.getDefaultContext(dataSource, false),
            null,
            ids -> {
                // The dialog's result sets CUSTOM and the chosen ids on the page's own settings
                // object, which is written only on save. The row is redrawn if the page still
                // exists.
                AIContextSettingsDataSource draft = getSettings(connection);
                draft.setScope(AIDatabaseScope.CUSTOM);
                draft.setCustomObjectIds(ids.toArray(String[]::new));
                if (!viewer.getControl().isDisposed()) {
                    viewer.update(connection, null);
                }
            });
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Coming back to this page re-applies contribution visibility and rebuilds the tree, so it
        // matches the current state.
        if (visible && viewer != null && !viewer.getControl().isDisposed()) {
            updateContributionVisibility();
            refreshConnections();
        }
    }

    /**
     * Only loaded projects are written, since unloaded ones can hold no edits made in their tree.
     * Every entry is written, including unconfirmed ones, so removals are saved too. On the first
     * failure the connection's previous extension value is put back and saving stops; connections
     * written before it keep their new values.
     */
    private boolean saveChanges() {
        for (ProjectEntry project : snapshot.projects.values()) {
            if (!project.loaded()) {
                continue;
            }
            for (ConnectionEntry entry : project.connections.values()) {
                DBPDataSourceContainer connection = entry.connection;
                Object previous = connection.getExtension("ai.assistant");
                try {
                    connection.setExtension("ai.assistant", entry.settings.saveSettingsToMap());
                    // A false result from persistConfiguration is treated as failure, and the
                    // in-memory extension is rolled back just as for an exception.
                    if (connection.persistConfiguration()) {
                        continue;
                    }
                    connection.setExtension("ai.assistant", previous);
                    showSaveError(new DBException("Cannot persist AI settings for connection '" + connection.getName() + "'"));
                    return false;
                } catch (Exception e) {
                    connection.setExtension("ai.assistant", previous);
                    showSaveError(e);
                    return false;
                }
            }
        }
        // The grouping preference is written only when it differs from the stored value. If
        // writing fails, the old value is put back in memory.
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        boolean previousUngrouped = store.getBoolean(UNGROUPED_PREFERENCE);
        // The stored flag is the inverse of the checkbox, so equal values mean it changed
        if (previousUngrouped == groupByProjectCheck.getSelection()) {
            store.setValue(UNGROUPED_PREFERENCE, !groupByProjectCheck.getSelection());
            try {
                store.save();
            } catch (IOException e) {
                store.setValue(UNGROUPED_PREFERENCE, previousUngrouped);
                showSaveError(e);
                return false;
            }
        }
        // After a successful save, the snapshot is rebuilt from the workspace and the projects
        // that were loaded are loaded again, so fresh settings objects reflect what was stored. A
        // project that now fails is collapsed and reported.
        List<DBPProject> loadedProjects = snapshot.projects.values().stream()
            .filter(ProjectEntry::loaded).map(ProjectEntry::project).toList();
        snapshot.reload();
        for (DBPProject project : loadedProjects) {
            try {
                snapshot.get(project).load();
            } catch (Exception e) {
                viewer.setExpandedState(project, false);
                showProjectError(e);
            }
        }
        refreshConnections();
        return true;
    }

    private void showSaveError(Exception error) {
        log.error("Cannot save AI connection settings", error);
        DBWorkbench.getPlatformUI().showError(AIUIMessages.ai_mcp_connections_save_error_message, null, error);
    }

    @Override
    protected void performApply() {
        // The result is ignored here: on failure an error has already been shown and the page
        // stays open.
        saveChanges();
    }

    @Override
    public boolean performOk() {
        // Short-circuits, so the page closes only when saving succeeded.
        return saveChanges() && super.performOk();
    }

    @Override
    public boolean performCancel() {
        // Drops all unsaved settings; nothing is written to the connections.
        snapshot.projects.clear();
        return super.performCancel();
    }

    /**
     * Project entries keyed by project id, in insertion order. reload adds the visible projects
     * sorted case-insensitively by name, and get appends any project not seen before at the end.
     */
    private static final class ConnectionsSnapshot {
        private final Map<String, ProjectEntry> projects = new LinkedHashMap<>();

        private void reload() {
            // Clearing also discards any unsaved settings held by the old entries.
            projects.clear();
            DBWorkbench.getPlatform().getWorkspace().getVisibleProjects().stream()
                .sorted(Comparator.comparing(DBPProject::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(this::get);
        }

        private ProjectEntry get(DBPProject project) {
            return projects.computeIfAbsent(project.getId(), id -> new ProjectEntry(project));
        }

        private ProjectEntry[] visibleProjects() {
            return projects.values().toArray(ProjectEntry[]::new);
        }
    }

    /**
     * loaded turns true only after readConnections succeeds. getSettings may create connection
     * entries earlier, and readConnections keeps those same instances, so edits made before
     * loading survive it.
     */
    private static final class ProjectEntry {
        private final DBPProject project;
        private final Map<String, ConnectionEntry> connections = new LinkedHashMap<>();
        private Image icon;
        private boolean loaded;

        private ProjectEntry(DBPProject project) {
            this.project = project;
        }

        private DBPProject project() {
            return project;
        }

        private boolean loaded() {
            return loaded;
        }

        private AIContextSettingsDataSource getSettings(DBPDataSourceContainer connection) {
            return connections.computeIfAbsent(connection.getId(), id -> new ConnectionEntry(connection)).settings;
        }

        private void add(DBPDataSourceContainer connection) throws DBException {
            load();
            getSettings(connection).setMetaTransferConfirmed(true);
        }

        /**
         * Loading happens at most once. If the registry was already loaded before ensureOpen and
         * reports an error, it is refreshed once. If an error remains, an exception is thrown and
         * loaded stays false, so a later call tries again.
         */
        private void load() throws DBException {
            if (loaded) {
                return;
            }
            boolean retry = project.isRegistryLoaded();
            project.ensureOpen();
            DBPDataSourceRegistry registry = project.getDataSourceRegistry();
            if (retry && registry.hasError()) {
                registry.refreshConfig();
            }
            if (registry.hasError()) {
                throw new DBException("Cannot load AI connections for project '" + project.getName() + "'");
            }
            readConnections(registry);
        }

        /**
         * Rebuilds the map in registry order, reusing entries that already exist and dropping
         * those for ids the registry no longer lists. For example, an existing map {a} with a
         * registry listing b and a becomes {b: new, a: existing}.
         */
        private void readConnections(DBPDataSourceRegistry registry) {
            Map<String, ConnectionEntry> loadedConnections = new LinkedHashMap<>();
            for (DBPDataSourceContainer connection : registry.getDataSources()) {
                ConnectionEntry existing = connections.get(connection.getId());
                loadedConnections.put(connection.getId(), existing == null ? new ConnectionEntry(connection) : existing);
            }
            connections.clear();
            connections.putAll(loadedConnections);
            loaded = true;
        }

        /**
         * Uses the navigator node's default icon, or the generic project icon when the node or
         * navigator root is missing. The image is decorated only when both a node and a decorator
         * exist, and the result is cached.
         */
        private Image getIcon(ILabelDecorator decorator) {
            if (icon == null || icon.isDisposed()) {
                DBNRoot root = DBWorkbench.getPlatform().getNavigatorModel().getRoot();
                DBNProject node = root == null ? null : root.getProjectNode(project);
                Image base = DBeaverIcons.getImage(node == null ? DBIcon.PROJECT : node.getNodeIconDefault());
                Image decorated = node != null && decorator != null ? decorator.decorateImage(base, node) : null;
                icon = decorated == null ? base : decorated;
            }
            return icon;
        }

        /**
         * Counts all confirmed entries, which is what the project row's qualifier shows.
         */
        private int count() {
            return (int) connections.values().stream().filter(connection -> connection.settings.isMetaTransferConfirmed()).count();
        }

        /**
         * Only confirmed connections, sorted case-insensitively by name, so "alpha", "Beta" and
         * "gamma" stay in that order.
         */
        private List<DBPDataSourceContainer> visibleConnections() {
            return connections.values().stream()
                .filter(connection -> connection.settings.isMetaTransferConfirmed())
                .map(connection -> connection.connection)
                .sorted(Comparator.comparing(DBPNamedObject::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        }
    }

    /**
     * Pairs a connection with the settings object created for it once. All edits on the page go
     * into that object until it is saved.
     */
    private static final class ConnectionEntry {
        private final DBPDataSourceContainer connection;
        private final AIContextSettingsDataSource settings;

        private ConnectionEntry(DBPDataSourceContainer connection) {
            this.connection = connection;
            this.settings = new AIContextSettingsDataSource(connection);
        }
    }

    private static final class ContributionColumn {
        private final McpConnectionsPageRegistry.McpConnectionsPageContribution contribution;
        private final McpBooleanColumn key;
        /**
         * Width given back when a hidden column is shown; starts at 100 and is updated each time
         * the column is hidden.
         */
        private int width = 100;

        private ContributionColumn(
            McpConnectionsPageRegistry.McpConnectionsPageContribution contribution,
            McpBooleanColumn key) {
            this.contribution = contribution;
            this.key = key;
        }
    }

    /**
     * Loads the contributions to the MCP connections page.
     */
    public static final class McpConnectionsPageRegistry {

        private static final String EXTENSION_ID = "org.renranex.dbeaver.ui.ai.mcpConnectionsPage"; //$NON-NLS-1$
        private static final Log log = Log.getLog(McpConnectionsPageRegistry.class);

        private McpConnectionsPageRegistry() {

        }

        /**
         * Takes only "contribution" elements and sorts them by their "id" attribute, so the
         * contributed columns appear in the same order each time. Each is instantiated from its
         * "class" attribute, and one that cannot be created or cast is logged and skipped.
         */
        private static List<McpConnectionsPageContribution> createContributions() {
            List<McpConnectionsPageContribution> contributions = new ArrayList<>();
            IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID);
            List<IConfigurationElement> sorted = new ArrayList<>();
            for (IConfigurationElement element : elements) {
                if ("contribution".equals(element.getName())) {
                    sorted.add(element);
                }
            }
            sorted.sort(Comparator.comparing(element -> element.getAttribute("id")));
            for (IConfigurationElement element : sorted) {
                try {
                    contributions.add((McpConnectionsPageContribution) element.createExecutableExtension("class")); //$NON-NLS-1$
                } catch (CoreException | ClassCastException e) {
                    log.error("Cannot load MCP connections page contribution", e); //$NON-NLS-1$
                }
            }
            return contributions;
        }

        /**
         * Contributes columns to the MCP connections page.
         */
        public interface McpConnectionsPageContribution {

            boolean isVisible();

            void addVisibilityListener(Runnable listener);

            void removeVisibilityListener(Runnable listener);

            /**
             * Must add its columns through columnController and return the column data object of
             * its column. The page matches that object by identity to hide or show the column.
             * settingsProvider gives the page's unsaved settings for a connection.
             */
            McpBooleanColumn createColumns(
                TreeViewer viewer,
                ViewerColumnController<McpBooleanColumn, Object> columnController,
                Function<DBPDataSourceContainer, AIContextSettingsDataSource> settingsProvider);
        }
    }
}
