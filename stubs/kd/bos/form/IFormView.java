// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.form;

import java.util.Map;

public interface IFormView {

    void showTipNotification(String msg);

    void updateControlMetadata(String key, Map<String, Object> meta);
}
