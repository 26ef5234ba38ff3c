package org.renranex.dbeaver.ui.ai.preferences;

/**
 * Identifies a column that a contribution adds to the MCP connections page; the page finds the
 * column by this key's identity.
 */
public final class McpBooleanColumn {
}
