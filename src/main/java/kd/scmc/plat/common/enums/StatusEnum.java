/*
 * Bill-status codes; the single constant AUDIT holds "C", the audited status.
 */
package kd.scmc.plat.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
