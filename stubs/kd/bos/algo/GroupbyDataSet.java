// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.algo;

/** Group-by builder: aggregates are chained, finish() materialises the result. */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
