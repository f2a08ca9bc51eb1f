// Stand-in for the host platform: a query result; only its columns are read here.
package kd.bos.algo;

public class DataSet implements AutoCloseable {
    private final RowMeta rowMeta;

    public DataSet(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Holds nothing but the columns in memory, so there is nothing to release. */
    @Override
    public void close() {
    }
}
