/*
 * One-letter change-type codes; XBillLoglHelper compares each row's code with getValue() to decide
 * whether the row was added, cancelled or updated.
 */
package kd.scmc.plat.common.enums;

/**
 * 变更单分录的变更类型
 */
public enum BizChangeTypeEnum {
    /** 新增 */
    ADDNEW("A"),
    /** 修改 */
    UPDATE("B"),
    /** 取消 */
    CANCEL("C");

    private final String value;

    BizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
