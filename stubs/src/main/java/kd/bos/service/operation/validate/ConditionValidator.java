// Stand-in for the host platform: adds a condition validation's message to each bill that does not
// meet its condition.
package kd.bos.service.operation.validate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;

public class ConditionValidator extends AbstractValidator {
    private ConditionValidation validation;

    public void setValidation(ConditionValidation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        if (StringUtils.isBlank(validation.getCondition())) {
            return;
        }
        QFilter filter = new FilterBuilder(EntityMetadataCache.getDataEntityType(getEntityKey()),
                SerializationUtils.fromJsonString(validation.getCondition(), FilterCondition.class)).getQFilter();
        for (ExtendedDataEntity data : dataEntities) {
            if (filter != null && !filter.test(data.getDataEntity())) {
                addMessage(data, validation.getMessage());
            }
        }
    }
}
