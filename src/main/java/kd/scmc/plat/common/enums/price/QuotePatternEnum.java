/*
 * Wraps the one-letter codes A and B; getValue() returns the code that was passed to the
 * constructor.
 */
package kd.scmc.plat.common.enums.price;

/**
 * 参与取价方式
 */
public enum QuotePatternEnum {
    /** 作为取价条件 */
    CONDITION("A"),
    /** 作为取价结果 */
    RESULT("B");

    private final String value;

    QuotePatternEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
