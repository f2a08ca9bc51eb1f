// Stand-in for the host platform: a column of a DataSet and its data type.
package kd.bos.algo;

public class Field {
    private final String name;
    private final String dataType;

    public Field(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /** text, long, decimal, boolean, date or the referenced entity's name. */
    public String getDataType() {
        return dataType;
    }
}
