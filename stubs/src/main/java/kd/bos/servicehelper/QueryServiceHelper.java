// Stand-in for the host platform: flat queries on the in-memory store; a select item is
// "key" or "key alias".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    /** Rows of the selected fields; a reference gives its pk. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<Field> fields = fields(entityName, selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        fields.forEach(field -> rowType.addProperty(new DynamicSimpleProperty(field.getName(), field.getDataType())));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        String[] keys = selectFields.split(",");
        for (DynamicObject stored : DataStore.find(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < keys.length; i++) {
                Object value = stored.get(keys[i].trim().split("\\s+")[0]);
                row.set(fields.get(i).getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /** A data set whose columns carry the data types of the selected fields. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // The algo key, filters and order-bys are not used here: the data set is built only from
        // the column types of the selected fields, whereas the platform's queryDataSet runs the
        // query and returns the matching rows in that order.
        return new DataSet(new RowMeta(fields(entityName, selectFields).toArray(new Field[0])));
    }

    private static List<Field> fields(String entityName, String selectFields) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] keyAndAlias = item.trim().split("\\s+");
            if (!(type.getProperty(keyAndAlias[0]) instanceof DynamicSimpleProperty)) {
                throw new KDBizException(entityName + " has no field " + keyAndAlias[0]);
            }
            String dataType = ((DynamicSimpleProperty) type.getProperty(keyAndAlias[0])).getType();
            fields.add(new Field(keyAndAlias[keyAndAlias.length - 1], dataType));
        }
        return fields;
    }
}
