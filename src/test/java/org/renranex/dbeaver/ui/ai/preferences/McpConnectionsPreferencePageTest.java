/*
 * Exercises the MCP connections preference page end to end. Each test builds a fresh platform with
 * projects Sales and lab, marks some connections as confirmed through their ai.assistant
 * extension, and opens the preferences dialog through Main. It then drives the page's tree,
 * toolbar, filter, scope combo and Apply button with synthetic SWT events. Errors reported through
 * the platform UI are collected in errors, so tests can assert on them. Modal dialogs opened by
 * the page are answered by a polling runnable queued before the triggering click.
 */
package org.renranex.dbeaver.ui.ai.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.Main;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.ai.AIContextSettingsDataSource;
import org.renranex.dbeaver.model.ai.AIDatabaseScope;
import org.renranex.dbeaver.model.app.DBPDataSourceRegistry;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.controls.ViewerColumnController;

/**
 * Drives the page as the start opens it, from its registration, on the start's in-memory workspace.
 */
class McpConnectionsPreferencePageTest {

    /**
     * This preference key holds the inverse of the Group by project checkbox: true means the page
     * starts with a flat list of confirmed connections.
     */
    private static final String UNGROUPED = "org.renranex.dbeaver.ui.ai.mcpConnections.ungrouped";

    private final Display display = Display.getDefault();
    /**
     * The UI hook in usePlatform fills this list with one "title: cause message" entry per
     * reported error.
     */
    private final List<String> errors = new ArrayList<>();
    private DBWorkbench.DBPPlatform platform;
    private Shell shell;
    private PreferenceDialog dialog;
    private Control page;
    /**
     * This is looked up again on every open, since each open builds a new page and tree.
     */
    private Tree tree;

    @BeforeEach
    void setUp(@TempDir Path dir) throws Exception {
        Main.createExtensionRegistry();
        // created is static and each registry load adds new instances, so clearing it makes index
        // 0 this test's first column contribution.
        Contribution.created.clear();
        usePlatform(dir.resolve("ai.prefs").toString());
        shell = new Shell(display);
    }

    @AfterEach
    void tearDown() {
        shell.dispose();
        // Disposing the parent shell also disposes any dialog still open on it; pumping lets the
        // resulting events run before the next test.
        pump();
    }

    @Test
    void opensWithProjectsGroupedOrConfirmedConnectionsFlat() throws Exception {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        confirm("lab", "scratch", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        // The page groups by default and shows only collapsed project rows, lab before Sales, with
        // no count before a project is loaded.
        assertEquals(List.of("lab", "Sales"), rows());
        assertEquals("Connection", tree.getColumn(0).getText());
        assertEquals("Scope", tree.getColumn(1).getText());
        press(dialog.getShell(), IDialogConstants.CANCEL_ID);

        // With the flag set, the page starts flat and lists only confirmed connections, so billing
        // is absent.
        platform.getPreferenceStore().setValue(UNGROUPED, true);
        open();
        assertEquals(List.of("scratch", "crm"), rows());
    }

    @Test
    void expandingProjectLoadsItsConfirmedConnectionsWithCount() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        confirm("Sales", "billing", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Sales");
        // Loading Sales appends its count of confirmed connections after four spaces and lists its
        // children; lab stays unloaded, so it has no count.
        assertEquals(List.of("lab", "Sales    (2)", "billing", "crm"), rows());
    }

    @Test
    void groupByProjectIsStoredInvertedOnApplyAndReadOnOpen() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        Button group = groupByProject();
        assertTrue(group.getSelection());
        toggle(group);
        assertEquals(List.of("crm"), rows());
        click(applyButton());
        // Apply stores the inverted value, so unchecking grouping writes true.
        assertTrue(platform.getPreferenceStore().getBoolean(UNGROUPED));
        press(dialog.getShell(), IDialogConstants.CANCEL_ID);

        open();
        group = groupByProject();
        assertFalse(group.getSelection());
        assertEquals(List.of("crm"), rows());
        toggle(group);
        // Both projects now show counts; lab's is (0) because none of its connections is
        // confirmed.
        assertEquals(List.of("lab    (0)", "Sales    (1)"), rows());
    }

    @Test
    void filterMatchesConnectionOrProjectName() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        confirm("lab", "scratch", AIDatabaseScope.CURRENT_SCHEMA);
        platform.getPreferenceStore().setValue(UNGROUPED, true);
        open();
        filter("crm");
        // The filter applies asynchronously, hence waitFor. Matching ignores case, so "LAB"
        // matches the project lab and keeps its connection scratch.
        waitFor(() -> rows().equals(List.of("crm")));
        filter("LAB");
        waitFor(() -> rows().equals(List.of("scratch")));
    }

    @Test
    void unloadedProjectNeverMatchesFilterButLoadedOneDoes() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        filter("sales");
        // Sales is not loaded yet, so neither it nor its connections can match, and the tree is
        // empty.
        waitFor(() -> rows().isEmpty());
        filter("");
        waitFor(() -> rows().size() == 2);
        expand("Sales");
        filter("sales");
        // Once Sales is loaded, its project row matches and is shown together with its connection
        // crm.
        waitFor(() -> rows().equals(List.of("Sales    (1)", "crm")));
        // Filtering over an unloaded project must not report any error.
        assertEquals(List.of(), errors);
    }

    @Test
    void addOffersUnconfirmedConnectionsOfVisibleProjectsAndShowsChosenOnes() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        DBPProject hidden = new DBPProject("Hidden");
        hidden.setHidden(true);
        // A connection in a hidden project must never be offered by Add.
        hidden.getDataSourceRegistry().addDataSource(new DBPDataSourceContainer(hidden.getDataSourceRegistry(), "secret", "SQLite", List.of()));
        platform.getWorkspace().getProjects().add(hidden);
        open();
        List<String> offered = new ArrayList<>();
        // The answer is queued before the click because the Add dialog is modal and the click does
        // not return until the dialog closes.
        answer(dialogShell -> {
            offered.addAll(check(dialogShell, "Sales / billing"));
            press(dialogShell, IDialogConstants.OK_ID);
        });
        click(toolItem(0));
        // Add offers only unconfirmed connections of visible projects, labelled "project /
        // connection". crm is left out as already confirmed, and secret is left out because its
        // project is hidden.
        assertEquals(List.of("Sales / billing", "lab / scratch"), offered);
        assertEquals(List.of("lab", "Sales    (2)", "billing", "crm"), rows());
        // Confirming billing loads and expands Sales, which now counts two, and selects the new
        // row.
        assertEquals("billing", tree.getSelection()[0].getText());
    }

    @Test
    void removeIsEnabledForSelectedConnectionAndDropsIt() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        confirm("Sales", "billing", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Sales");
        assertFalse(toolItem(1).isEnabled());
        select("Sales");
        // Remove stays disabled with no selection and with a project row selected; only a
        // connection row enables it.
        assertFalse(toolItem(1).isEnabled());
        select("crm");
        assertTrue(toolItem(1).isEnabled());
        click(toolItem(1));
        assertEquals(List.of("lab", "Sales    (1)", "billing"), rows());
    }

    @Test
    void comboScopeChangesOnlyTheDraft() {
        DBPDataSourceContainer crm = confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Sales");
        chooseScope("crm", AIDatabaseScope.CURRENT_DATASOURCE);
        assertEquals("Whole connection", item("crm").getText(1));
        // The container's stored settings keep the old scope until Apply; only the row shows the
        // draft.
        assertEquals(AIDatabaseScope.CURRENT_SCHEMA, new AIContextSettingsDataSource(crm).getScope());
    }

    @Test
    void customScopeDialogChoosesObjectsAndIconReopensIt() {
        DBPDataSourceContainer crm = confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Sales");
        List<String> offered = new ArrayList<>();
        answer(dialogShell -> {
            // Choosing Custom opens the object dialog, which lists crm's objects customers and
            // orders.
            offered.addAll(check(dialogShell, "customers", "orders"));
            press(dialogShell, IDialogConstants.OK_ID);
        });
        chooseScope("crm", AIDatabaseScope.CUSTOM);
        // The row switches to Custom only after the dialog's OK has been handled, so the test
        // waits for it.
        waitFor(() -> item("crm").getText(1).equals("Custom"));
        assertEquals(List.of("customers", "orders"), offered);
        // A Custom row shows an image in its scope cell, which the next step clicks.
        assertNotNull(item("crm").getImage(1));

        List<String> checked = new ArrayList<>();
        // This records which items the reopened dialog shows checked, then cancels so the draft
        // stays as it is.
        answer(dialogShell -> {
            Arrays.stream(find(dialogShell, Table.class, table -> true).getItems())
                .filter(TableItem::getChecked).map(TableItem::getText).forEach(checked::add);
            press(dialogShell, IDialogConstants.CANCEL_ID);
        });
        Rectangle icon = item("crm").getImageBounds(1);
        // A mouse-down on the centre of the icon reopens the dialog with the earlier choice
        // pre-checked.
        mouseDown(icon.x + icon.width / 2, icon.y + icon.height / 2);
        waitFor(() -> !checked.isEmpty());
        assertEquals(List.of("customers", "orders"), checked);

        click(applyButton());
        AIContextSettingsDataSource stored = new AIContextSettingsDataSource(crm);
        // Apply writes the whole draft: the connection is still confirmed, the scope is Custom and
        // the chosen ids are in the dialog's order.
        assertTrue(stored.isMetaTransferConfirmed());
        assertEquals(AIDatabaseScope.CUSTOM, stored.getScope());
        assertArrayEquals(new String[]{"customers", "orders"}, stored.getCustomObjectIds());
    }

    @Test
    void comboNeverSetsCustomWhenTheDialogIsCancelled() {
        confirm("Sales", "crm", AIDatabaseScope.CURRENT_DATABASE);
        open();
        expand("Sales");
        boolean[] answered = new boolean[1];
        answer(dialogShell -> {
            answered[0] = true;
            press(dialogShell, IDialogConstants.CANCEL_ID);
        });
        chooseScope("crm", AIDatabaseScope.CUSTOM);
        waitFor(() -> answered[0]);
        // Cancelling the dialog keeps the previous scope instead of switching to Custom.
        assertEquals("Current database", item("crm").getText(1));
    }

    @Test
    void applyAndOkWriteSettingsThatSurviveTheReload() {
        DBPDataSourceContainer crm = confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Sales");
        select("crm");
        click(toolItem(1));
        click(applyButton());
        // Removing and then applying clears the confirmation in storage. Sales stays loaded and
        // now counts zero.
        assertFalse(new AIContextSettingsDataSource(crm).isMetaTransferConfirmed());
        assertEquals(List.of("lab", "Sales    (0)"), rows());

        answer(dialogShell -> {
            check(dialogShell, "Sales / billing");
            press(dialogShell, IDialogConstants.OK_ID);
        });
        click(toolItem(0));
        press(dialog.getShell(), IDialogConstants.OK_ID);
        // OK saves as well and closes the dialog, after which getShell returns null.
        assertNull(dialog.getShell());
        assertTrue(new AIContextSettingsDataSource(connection("Sales", "billing")).isMetaTransferConfirmed());
        open();
        expand("Sales");
        // A fresh page reads the saved confirmation back.
        assertEquals(List.of("lab", "Sales    (1)", "billing"), rows());
    }

    @Test
    void cancelWritesNothing() {
        DBPDataSourceContainer crm = confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        Object stored = crm.getExtension("ai.assistant");
        open();
        expand("Sales");
        select("crm");
        click(toolItem(1));
        press(dialog.getShell(), IDialogConstants.CANCEL_ID);
        // Cancel leaves even the identity of the stored extension object unchanged.
        assertSame(stored, crm.getExtension("ai.assistant"));
    }

    @Test
    void contributionColumnsLoadInIdOrderAndHideWithoutLosingWidth() {
        open();
        // Contribution columns come after the two built-in ones, in the order the assertion
        // expects.
        assertEquals(List.of("Connection", "Scope", "First", "Second"), Arrays.stream(tree.getColumns()).map(TreeColumn::getText).toList());
        TreeColumn first = tree.getColumn(2);
        assertEquals(100, first.getWidth());
        first.setWidth(120);
        Contribution.created.get(0).setVisible(false);
        // Hiding the column through the visibility listener collapses it to zero width and locks
        // resizing.
        waitFor(() -> first.getWidth() == 0);
        assertFalse(first.getResizable());
        Contribution.created.get(0).setVisible(true);
        // Showing the column again restores the user's width of 120, not the initial 100.
        waitFor(() -> first.getWidth() == 120);
    }

    @Test
    void registryInErrorIsReportedAndCollapsedWhileLoadedOneIsRefreshedOnce() {
        // Broken's registry reports an error on every check; Stale's reports one only until its
        // first refresh.
        FlakyProject broken = new FlakyProject("Broken", false);
        FlakyProject stale = new FlakyProject("Stale", true);
        // Stale is opened before the page so that its registry exists and db can be added and
        // confirmed.
        stale.ensureOpen();
        DBPDataSourceRegistry registry = stale.getDataSourceRegistry();
        registry.addDataSource(new DBPDataSourceContainer(registry, "db", "H2", List.of()));
        platform.getWorkspace().getProjects().addAll(List.of(broken, stale));
        confirm("Stale", "db", AIDatabaseScope.CURRENT_SCHEMA);
        open();
        expand("Broken");
        // Expanding a failing project reports one error and leaves the row collapsed without
        // trying a refresh.
        assertEquals(List.of("Cannot open project: Cannot load AI connections for project 'Broken'"), errors);
        assertFalse(item("Broken").getExpanded());
        assertEquals(0, broken.refreshes);
        expand("Stale");
        // Project rows sort ignoring case: Broken, lab, Sales, Stale.
        assertEquals(List.of("Broken", "lab", "Sales", "Stale    (1)", "db"), rows());
        // Stale is refreshed exactly once, which clears its error, and then it loads its confirmed
        // db with a count of (1).
        assertEquals(1, stale.refreshes);
    }

    @Test
    void connectionThatCannotBePersistedStopsTheSaveAndKeepsItsSettings() {
        DBPDataSourceRegistry lab = connection("lab", "scratch").getRegistry();
        // This connection's persistConfiguration reports failure, so any save through it fails.
        lab.addDataSource(new DBPDataSourceContainer(lab, "audit", "SQLite", List.of()) {
            @Override
            public boolean persistConfiguration() {
                return false;
            }
        });
        DBPDataSourceContainer audit = confirm("lab", "audit", AIDatabaseScope.CURRENT_SCHEMA);
        DBPDataSourceContainer crm = confirm("Sales", "crm", AIDatabaseScope.CURRENT_SCHEMA);
        Object previous = audit.getExtension("ai.assistant");
        // The flat view makes crm's row visible without expanding.
        platform.getPreferenceStore().setValue(UNGROUPED, true);
        open();
        chooseScope("crm", AIDatabaseScope.CURRENT_DATASOURCE);
        click(applyButton());
        // Apply reports the failing connection and stops. audit keeps its previous extension
        // object, crm's stored scope is unchanged, and crm's row keeps the unsaved draft.
        assertEquals(List.of("Cannot save AI connection settings: Cannot persist AI settings for connection 'audit'"), errors);
        assertSame(previous, audit.getExtension("ai.assistant"));
        assertEquals(AIDatabaseScope.CURRENT_SCHEMA, new AIContextSettingsDataSource(crm).getScope());
        assertEquals("Whole connection", item("crm").getText(1));
    }

    @Test
    void preferenceStoreThatCannotSavePutsTheFlagBack(@TempDir Path dir) throws Exception {
        // The preference file path is the temporary directory itself, which the store cannot write
        // as a file.
        usePlatform(dir.toString());
        open();
        toggle(groupByProject());
        click(applyButton());
        assertEquals(1, errors.size());
        // After the failed save, one error is reported and the flag goes back to its earlier false
        // value.
        assertFalse(platform.getPreferenceStore().getBoolean(UNGROUPED));
    }

    private void usePlatform(String preferenceFile) throws Exception {
        // These specs define crm and billing in project Sales and scratch in lab. The text after
        // "=" gives the connection's object names, which the custom scope dialog later offers, for
        // example customers and orders for crm.
        platform = Main.createPlatform(new String[]{"Sales/crm@PostgreSQL=customers,orders", "Sales/billing@MariaDB", "lab/scratch@SQLite=notes"}, preferenceFile);
        DBWorkbench.setPlatform(platform, new DBWorkbench.DBPPlatformUI() {
            @Override
            public void showError(String title, String message, Throwable error) {
                // Errors are collected rather than shown, so nothing modal blocks the test.
                errors.add(title + ": " + error.getMessage());
            }
        });
    }

    private void open() {
        dialog = Main.openPreferences(shell);
        // The dialog comes back open without blocking, with the MCP page selected; the page's tree
        // is the first Tree found.
        page = ((McpConnectionsPreferencePage) dialog.getSelectedPage()).getControl();
        tree = find(page, Tree.class, control -> true);
        pump();
    }

    private DBPDataSourceContainer connection(String project, String name) {
        // This throws if the project does not exist.
        return platform.getWorkspace().getProjects().stream().filter(candidate -> candidate.getName().equals(project))
            .findFirst().orElseThrow().getDataSourceRegistry().getDataSource(name);
    }

    private DBPDataSourceContainer confirm(String project, String name, AIDatabaseScope scope) {
        DBPDataSourceContainer connection = connection(project, name);
        // It starts from the connection's current settings, so existing custom ids are kept. The
        // saved map becomes the extension that both the page and AIContextSettingsDataSource read.
        AIContextSettingsDataSource settings = new AIContextSettingsDataSource(connection);
        settings.setMetaTransferConfirmed(true);
        settings.setScope(scope);
        connection.setExtension("ai.assistant", settings.saveSettingsToMap());
        return connection;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        collect(tree.getItems(), rows);
        return rows;
    }

    /**
     * This collects the texts of visible rows in display order; children of collapsed items are
     * skipped even when loaded.
     */
    private static void collect(TreeItem[] items, List<String> rows) {
        for (TreeItem item : items) {
            rows.add(item.getText());
            if (item.getExpanded()) {
                collect(item.getItems(), rows);
            }
        }
    }

    private TreeItem item(String name) {
        // The search is breadth-first over all items, loaded or not. A name also matches a row
        // whose text continues after a space, so "Sales" finds "Sales    (2)".
        List<TreeItem> items = new ArrayList<>(List.of(tree.getItems()));
        for (int index = 0; index < items.size(); index++) {
            TreeItem item = items.get(index);
            if (item.getText().equals(name) || item.getText().startsWith(name + " ")) {
                return item;
            }
            items.addAll(List.of(item.getItems()));
        }
        throw new AssertionError("No row " + name + " in " + rows());
    }

    private void expand(String project) {
        TreeItem item = item(project);
        Event event = new Event();
        event.item = item;
        // setExpanded alone sends no Expand event, so the listener is notified first to let the
        // page load the children, and then the item is opened.
        tree.notifyListeners(SWT.Expand, event);
        item.setExpanded(true);
        pump();
    }

    private void select(String name) {
        Event event = new Event();
        event.item = item(name);
        // setSelection does not fire Selection, so the event is sent by hand and the page updates
        // its toolbar.
        tree.setSelection((TreeItem) event.item);
        tree.notifyListeners(SWT.Selection, event);
        pump();
    }

    private void mouseDown(int x, int y) {
        Event event = new Event();
        // Button 1 is the primary mouse button, and the coordinates are relative to the tree.
        event.button = 1;
        event.x = x;
        event.y = y;
        tree.notifyListeners(SWT.MouseDown, event);
        pump();
    }

    private void chooseScope(String connection, AIDatabaseScope scope) {
        select(connection);
        Rectangle cell = item(connection).getBounds(1);
        // This clicks 4 pixels inside the right edge of the scope cell, which opens that cell's
        // combo editor.
        mouseDown(cell.x + cell.width - 4, cell.y + cell.height / 2);
        CCombo combo = find(tree, CCombo.class, CCombo::isVisible);
        // The scope is selected by ordinal, so this depends on the combo listing the scopes in
        // enum order.
        combo.select(scope.ordinal());
        // CCombo.select sends no Selection event, so click delivers one and the page handles the
        // choice.
        click(combo);
    }

    private void filter(String text) {
        find(page, Text.class, control -> true).setText(text);
    }

    private void toggle(Button button) {
        // Button.setSelection sends no event, so the state is flipped first and the Selection
        // event is sent afterwards.
        button.setSelection(!button.getSelection());
        click(button);
    }

    private Button groupByProject() {
        return find(page, Button.class, button -> (button.getStyle() & SWT.CHECK) != 0);
    }

    private Button applyButton() {
        // The Apply button is matched by its JFace localized "apply" label.
        return find(page, Button.class, button -> JFaceResources.getString("apply").equals(button.getText()));
    }

    private ToolItem toolItem(int index) {
        // Index 0 is Add and index 1 is Remove, as the tests use them.
        return find(page, ToolBar.class, control -> true).getItem(index);
    }

    private void click(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
        pump();
    }

    private void press(Shell dialogShell, int buttonId) {
        // JFace dialog buttons store their id as data, so comparing with the Integer finds OK or
        // Cancel.
        click(find(dialogShell, Button.class, button -> Integer.valueOf(buttonId).equals(button.getData())));
    }

    /**
     * Checks the named items of the open dialog's table; returns the texts of all its items.
     */
    private static List<String> check(Shell dialogShell, String... names) {
        Table table = find(dialogShell, Table.class, control -> true);
        // Only names that exactly match an item's text get checked, and unknown names are ignored.
        Arrays.stream(table.getItems()).filter(item -> List.of(names).contains(item.getText())).forEach(item -> item.setChecked(true));
        return Arrays.stream(table.getItems()).map(TableItem::getText).toList();
    }

    /**
     * Runs the action on the next modal dialog with a table, once it is open within 5 seconds.
     */
    private void answer(Consumer<Shell> action) {
        long end = System.currentTimeMillis() + 5000;
        // The runnable is posted to the display so it runs inside the modal dialog's event loop
        // while the test is blocked in the click.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                // The page's own shell holds a Tree but no Table, so the first visible shell that
                // contains a Table is the opened dialog.
                Shell dialogShell = Arrays.stream(display.getShells())
                    .filter(candidate -> candidate.isVisible() && find(candidate, Table.class, table -> true) != null)
                    .findFirst().orElse(null);
                if (dialogShell != null) {
                    action.accept(dialogShell);
                } else if (System.currentTimeMillis() < end) {
                    // It retries every 20 ms; after 5 seconds it stops quietly, and the test's
                    // later checks fail instead.
                    display.timerExec(20, this);
                }
            }
        });
    }

    private void pump() {
        while (display.readAndDispatch()) {
            // runs every pending event and async runnable
        }
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When the queue is empty, a 20 ms no-op timer makes sure sleep wakes, so the
            // condition and the deadline are checked again.
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        // The test fails if the condition still does not hold after 5 seconds.
        assertTrue(condition.getAsBoolean());
    }

    private static <T> T find(Control root, Class<T> type, Predicate<T> test) {
        // The search is depth-first with the parent before its children, returning the first match
        // or null.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static final class FlakyProject extends DBPProject {
        private final boolean fixedByRefresh;
        private int refreshes;

        private FlakyProject(String name, boolean fixedByRefresh) {
            super(name);
            this.fixedByRefresh = fixedByRefresh;
        }

        @Override
        protected DBPDataSourceRegistry createRegistry() {
            return new DBPDataSourceRegistry(this) {
                @Override
                public boolean hasError() {
                    // Without fixedByRefresh the error never clears; with it, the error lasts only
                    // until the first refreshConfig.
                    return !fixedByRefresh || refreshes == 0;
                }

                @Override
                public void refreshConfig() {
                    refreshes++;
                }
            };
        }
    }

    /**
     * A column contribution, declared in the tests' plugin.xml with its title as initialization data.
     */
    public static final class Contribution
        implements McpConnectionsPreferencePage.McpConnectionsPageRegistry.McpConnectionsPageContribution, IExecutableExtension {

        /**
         * The list is static so the test can reach instances the extension registry creates; setUp
         * clears it.
         */
        private static final List<Contribution> created = new ArrayList<>();
        private final List<Runnable> listeners = new ArrayList<>();
        private String title;
        private boolean visible = true;

        public Contribution() {
            created.add(this);
        }

        @Override
        public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
            // The column title arrives as the extension's initialization data string.
            title = (String) data;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        private void setVisible(boolean visible) {
            this.visible = visible;
            // Running every registered listener is how the page learns to hide or show this
            // column.
            listeners.forEach(Runnable::run);
        }

        @Override
        public void addVisibilityListener(Runnable listener) {
            listeners.add(listener);
        }

        @Override
        public void removeVisibilityListener(Runnable listener) {
            listeners.remove(listener);
        }

        @Override
        public McpBooleanColumn createColumns(TreeViewer viewer, ViewerColumnController<McpBooleanColumn, Object> columnController,
                                              Function<DBPDataSourceContainer, AIContextSettingsDataSource> settingsProvider) {
            McpBooleanColumn key = new McpBooleanColumn();
            // The column is added with the title from the plugin data and a plain label provider.
            columnController.addColumn(title, null, SWT.LEFT, true, false, false, key, new ColumnLabelProvider(), null);
            return key;
        }
    }
}
