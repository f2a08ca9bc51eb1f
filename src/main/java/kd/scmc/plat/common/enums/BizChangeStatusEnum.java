/*
 * One-letter codes for a source bill's changestatus; the tests expect B after a change-bill save
 * and C after bizvalid.
 */
package kd.scmc.plat.common.enums;

/**
 * 变更状态
 */
public enum BizChangeStatusEnum {
    /** 未变更 */
    UNCHANGE("A"),
    /** 变更中 */
    CHANGING("B"),
    /** 已变更 */
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
