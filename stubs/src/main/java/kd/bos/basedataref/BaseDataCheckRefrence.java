// Stand-in for the host platform: finds a stored record whose header or entry rows reference a
// basedata record.
package kd.bos.basedataref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.DataStore;

public class BaseDataCheckRefrence {
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType entityType, Object pk) {
        // This stub scans only the records held by DataStore in memory and reports the first
        // referencing entity it meets; the platform checks stored data.
        for (DynamicObject stored : DataStore.all()) {
            if (references(stored, entityType.getName(), pk)) {
                return new BaseDataCheckRefrenceResult(
                        new BaseDataCheckRefrenceResult.RefenceKey(stored.getDataEntityType().getName()));
            }
        }
        return new BaseDataCheckRefrenceResult(null);
    }

    private static boolean references(DynamicObject record, String entityName, Object pk) {
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (references(row, entityName, pk)) {
                        return true;
                    }
                }
            } else if (value instanceof DynamicObject
                    && entityName.equals(((DynamicSimpleProperty) property).getType())
                    && pk.equals(((DynamicObject) value).getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
