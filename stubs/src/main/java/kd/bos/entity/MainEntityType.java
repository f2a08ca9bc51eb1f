// Stand-in for the host platform: the type of a bill, read from metadata/<name>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {
    String displayName;
    final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    final Map<String, List<String>> operations = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getDisplayName() {
        return displayName;
    }

    /** This type and all of its entries and sub-entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The class names of the operation plug-ins registered for an operation key. */
    public List<String> getOperationPlugIns(String operationKey) {
        return operations.getOrDefault(operationKey, new ArrayList<>());
    }
}
