/*
 * Holds one connection's AI context settings: the scope, the custom object ids and whether
 * metadata transfer was confirmed. The constructor reads them once from the container's extension
 * map. The setters change only this object. saveSettingsToMap builds a new map with the same keys,
 * which a caller can store back as the extension.
 */
package org.renranex.dbeaver.model.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renranex.dbeaver.model.DBPDataSourceContainer;

/**
 * One connection's AI settings, read from its "ai.assistant" extension map. Without one, metadata
 * transfer is not confirmed and the scope is the current schema.
 */
public class AIContextSettingsDataSource {

    private static final String SCOPE = "scope";
    private static final String CUSTOM_OBJECT_IDS = "customObjectIds";
    private static final String META_TRANSFER_CONFIRMED = "metaTransferConfirmed";

    private AIDatabaseScope scope = AIDatabaseScope.CURRENT_SCHEMA;
    private String[] customObjectIds = new String[0];
    private boolean metaTransferConfirmed;

    public AIContextSettingsDataSource(DBPDataSourceContainer dataSourceContainer) {
        if (dataSourceContainer.getExtension("ai.assistant") instanceof Map<?, ?> map) {
            if (map.get(SCOPE) instanceof String name) {
                // valueOf needs the exact constant name, such as "CUSTOM"; any other string makes
                // the constructor throw IllegalArgumentException.
                scope = AIDatabaseScope.valueOf(name);
            }
            if (map.get(CUSTOM_OBJECT_IDS) instanceof List<?> ids) {
                // Each element is turned into text with String.valueOf, so a stored 5 becomes "5".
                customObjectIds = ids.stream().map(String::valueOf).toArray(String[]::new);
            }
            // Only a Boolean true counts; a missing key or the string "true" leaves the flag
            // false.
            metaTransferConfirmed = Boolean.TRUE.equals(map.get(META_TRANSFER_CONFIRMED));
        }
    }

    public AIDatabaseScope getScope() {
        return scope;
    }

    public void setScope(AIDatabaseScope scope) {
        this.scope = scope;
    }

    public String[] getCustomObjectIds() {
        return customObjectIds;
    }

    public void setCustomObjectIds(String[] customObjectIds) {
        this.customObjectIds = customObjectIds;
    }

    public boolean isMetaTransferConfirmed() {
        return metaTransferConfirmed;
    }

    public void setMetaTransferConfirmed(boolean metaTransferConfirmed) {
        this.metaTransferConfirmed = metaTransferConfirmed;
    }

    public Map<String, Object> saveSettingsToMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(SCOPE, scope.name());
        // List.of throws NullPointerException on a null array or a null element.
        map.put(CUSTOM_OBJECT_IDS, List.of(customObjectIds));
        map.put(META_TRANSFER_CONFIRMED, metaTransferConfirmed);
        return map;
    }
}
