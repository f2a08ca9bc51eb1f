// Stand-in for the host platform: a validator that the operation runner runs on the bills.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private ValidateContext validateContext;

    public abstract void validate();

    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities,
            ValidateContext validateContext) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        validateContext.getValidateResults().add(data, message, level);
    }

    public void addMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Warning);
    }
}
