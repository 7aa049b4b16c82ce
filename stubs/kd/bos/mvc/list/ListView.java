// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/** A list view that records what is shown on it. */
public class ListView implements IFormView {

    private String billFormId;
    private final List<String> tipNotifications = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    /** Stand-in only. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.put(key, meta);
    }

    /** Stand-in only: messages shown, in order. */
    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    /** Stand-in only: last metadata per control key. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }
}
