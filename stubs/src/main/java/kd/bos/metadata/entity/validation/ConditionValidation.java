// Stand-in for the host platform: a condition (filter JSON) that a bill must meet, and the message
// given when it does not.
package kd.bos.metadata.entity.validation;

public class ConditionValidation {
    private String condition;
    private String message;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ConditionValidation createValidate() {
        return this;
    }
}
