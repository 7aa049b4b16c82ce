// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);

    String getString(String field);
}
