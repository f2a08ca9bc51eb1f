// Stand-in for the host platform: the in-memory database behind the service helpers. Loads give
// copies; bills and entry rows get their ids from one sequence when saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static long sequence;

    /** Empties the store, as a new database. */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject stored = table(entityName).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            if (matches(stored, filters)) {
                found.add(copy(stored));
            }
        }
        return found;
    }

    public static synchronized List<DynamicObject> all() {
        List<DynamicObject> all = new ArrayList<>();
        tables.values().forEach(table -> table.values().forEach(stored -> all.add(copy(stored))));
        return all;
    }

    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        table(record.getDataEntityType().getName()).put(key(record.getPkValue()), copy(record));
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        int before = table(entityName).size();
        table(entityName).values().removeIf(stored -> matches(stored, filters));
        return before - table(entityName).size();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new HashMap<>();
        tables.forEach((name, table) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            table.forEach((pk, stored) -> copies.put(pk, copy(stored)));
            snapshot.put(name, copies);
        });
        return snapshot;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            } else {
                target.set(property.getName(), value instanceof DynamicObject ? copy((DynamicObject) value) : value);
            }
        }
        return target;
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : String.valueOf(pk);
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(record)) {
                return false;
            }
        }
        return true;
    }

    private static void assignIds(DynamicObject record) {
        if (Long.valueOf(0L).equals(record.getPkValue())) {
            record.set("id", ++sequence);
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }
}
