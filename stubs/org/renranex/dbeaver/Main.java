package org.renranex.dbeaver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPNamedObject;
import org.renranex.dbeaver.model.app.DBPDataSourceRegistry;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.navigator.DBNRoot;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.ai.preferences.McpConnectionsPreferencePage;

/**
 * Plain stand-in of the host program's start: builds the in-memory workspace from the arguments
 * PROJECT/CONNECTION[@DRIVER][=OBJECT,OBJECT...], the extension registry from the plugin.xml files
 * on the class path, the platform with its preference store file, and a main window whose
 * Preferences command opens the registered preference pages.
 */
public final class Main {

    private static final String[] SAMPLE = {"Sales/crm@PostgreSQL=customers,orders", "Sales/billing@MariaDB", "Lab/scratch@SQLite=notes"};
    private static final Pattern ARGUMENT = Pattern.compile("([^/]+)/([^@=]+)(?:@([^=]+))?(?:=(.*))?");
    private static final String WORKBENCH_PLUGIN = "<plugin><extension-point id=\"preferencePages\" name=\"Preference pages\"/></plugin>";

    private Main() {
    }

    public static void main(String[] args) throws IOException, CoreException {
        Display display = new Display();
        createExtensionRegistry();
        String preferenceFile = System.getProperty("user.home") + "/.renranex-dbeaver-ai.prefs";
        DBWorkbench.setPlatform(createPlatform(args.length == 0 ? SAMPLE : args, preferenceFile), new DBWorkbench.DBPPlatformUI());
        Shell shell = new Shell(display);
        shell.setText("Database tool");
        shell.setLayout(new GridLayout());
        Button preferences = new Button(shell, SWT.PUSH);
        preferences.setText("Preferences...");
        preferences.addListener(SWT.Selection, event -> openPreferences(shell));
        shell.setSize(400, 150);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    public static DBWorkbench.DBPPlatform createPlatform(String[] args, String preferenceFile) throws IOException {
        Map<String, DBPProject> projects = new LinkedHashMap<>();
        for (String arg : args) {
            Matcher matcher = ARGUMENT.matcher(arg);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Expected PROJECT/CONNECTION[@DRIVER][=OBJECT,OBJECT...]: " + arg);
            }
            DBPDataSourceRegistry registry = projects.computeIfAbsent(matcher.group(1), DBPProject::new).getDataSourceRegistry();
            List<DBPNamedObject> objects = matcher.group(4) == null ? List.of()
                : Arrays.stream(matcher.group(4).split(",")).map(name -> (DBPNamedObject) () -> name).toList();
            String driver = matcher.group(3) == null ? "Generic" : matcher.group(3);
            registry.addDataSource(new DBPDataSourceContainer(registry, matcher.group(2), driver, objects));
        }
        DBPPreferenceStore store = new DBPPreferenceStore(preferenceFile);
        if (new File(preferenceFile).isFile()) {
            store.load();
        }
        return new DBWorkbench.DBPPlatform(new DBWorkbench.DBPWorkspace(new ArrayList<>(projects.values())), store, new DBWorkbench.DBNModel(new DBNRoot()));
    }

    /**
     * Once per program: declares the workbench's extension points, then adds every plugin.xml on the
     * class path under the bundle name of the manifest beside it.
     */
    public static void createExtensionRegistry() throws IOException, CoreException {
        if (Platform.getExtensionRegistry() != null) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        addContribution(registry, token, "org.eclipse.ui", new ByteArrayInputStream(WORKBENCH_PLUGIN.getBytes(StandardCharsets.UTF_8)));
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("plugin.xml"))) {
            try (InputStream manifest = new URL(url, "META-INF/MANIFEST.MF").openStream(); InputStream xml = url.openStream()) {
                String id = new Manifest(manifest).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
                addContribution(registry, token, id, xml);
            }
        }
    }

    private static void addContribution(IExtensionRegistry registry, Object token, String id, InputStream xml) {
        registry.addContribution(xml, new RegistryContributor(id, id, null, null), false, id, null, token);
    }

    /**
     * Opens, without blocking, the preference dialog with a page for each registration, the MCP
     * connections page selected.
     */
    public static PreferenceDialog openPreferences(Shell shell) {
        PreferenceManager manager = new PreferenceManager();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages")) {
            try {
                IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) element.createExecutableExtension("class");
                page.init(PlatformUI.getWorkbench());
                page.setTitle(element.getAttribute("name"));
                manager.addToRoot(new PreferenceNode(element.getAttribute("id"), page));
            } catch (CoreException e) {
                Log.getLog(Main.class).error("Cannot create preference page " + element.getAttribute("id"), e);
            }
        }
        PreferenceDialog dialog = new PreferenceDialog(shell, manager);
        dialog.setSelectedNode(McpConnectionsPreferencePage.PAGE_ID);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }
}
