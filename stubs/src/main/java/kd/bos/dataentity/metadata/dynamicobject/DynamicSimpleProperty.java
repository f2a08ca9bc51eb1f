// Stand-in for the host platform: a field; its type is text, long, decimal, boolean, date or the
// referenced entity's name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicSimpleProperty implements IDataEntityProperty {
    private final String name;
    private final String type;

    public DynamicSimpleProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        switch (type) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Reads a condition's text value as this field's type. */
    public Object parse(String text) {
        switch (type) {
            case "long":
                return Long.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            default:
                return text;
        }
    }
}
