// Stand-in for the host platform: turns a filter condition on an entity into a QFilter.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private QFilter qFilter;

    /**
     * This stub builds the filter here and joins the rows by AND only; the platform builds it on
     * buildFilter().
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        for (FilterCondition.FilterRow row : condition.filterRow) {
            if (!(entityType.getProperty(row.fieldName) instanceof DynamicSimpleProperty)) {
                throw new KDBizException(entityType.getName() + " has no field " + row.fieldName);
            }
            DynamicSimpleProperty field = (DynamicSimpleProperty) entityType.getProperty(row.fieldName);
            QFilter filter = new QFilter(row.fieldName, row.compareType, field.parse(row.value));
            if (qFilter == null) {
                qFilter = filter;
            } else {
                qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
