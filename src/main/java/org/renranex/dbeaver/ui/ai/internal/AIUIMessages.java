/*
 * Holds localized UI strings as static fields that NLS fills from the message bundle when the
 * class loads.
 */
package org.renranex.dbeaver.ui.ai.internal;

import org.eclipse.osgi.util.NLS;

public class AIUIMessages extends NLS {

    private static final String BUNDLE_NAME = "org.renranex.dbeaver.ui.ai.internal.AIUIMessages"; //$NON-NLS-1$

    public static String ai_mcp_connections_info;
    public static String ai_mcp_connections_group_by_project;
    public static String ai_mcp_connections_load_all;
    public static String ai_mcp_connections_filter;
    public static String ai_mcp_connections_connection;
    public static String ai_mcp_connections_scope;
    public static String ai_mcp_connections_count;
    public static String ai_mcp_connections_driver;
    public static String ai_mcp_connections_add;
    public static String ai_mcp_connections_remove;
    public static String ai_mcp_connections_save_error_message;
    public static String ai_mcp_connections_open_failed;
    public static String ai_connection_settings_custom_scope_label;
    public static String ai_custom_scope_dialog_title;
    public static String ai_custom_scope_dialog_message;

    static {
        // Each public static String field is matched to the bundle key of the same name. A field
        // with no key gets a "missing message" text instead of staying null.
        NLS.initializeMessages(BUNDLE_NAME, AIUIMessages.class);
    }

    private AIUIMessages() {
    }
}
