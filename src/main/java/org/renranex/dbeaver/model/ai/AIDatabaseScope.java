package org.renranex.dbeaver.model.ai;

/**
 * How much of a connection's metadata the AI assistant may read.
 */
public enum AIDatabaseScope {
    CURRENT_SCHEMA("Current schema"),
    CURRENT_DATABASE("Current database"),
    CURRENT_DATASOURCE("Whole connection"),
    CUSTOM("Custom");

    private final String title;

    AIDatabaseScope(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
