// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    GroupbyDataSet groupBy(String[] fields);

    DataSet copy();

    DataSet filter(String expr);

    @Override
    void close();
}
