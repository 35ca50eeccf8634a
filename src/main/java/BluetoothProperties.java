/*
 * Reads ten fixed local Bluetooth stack properties once, at construction, and serves them by
 * index. getPropertyKey maps an index from 0 to 9 to the property name that the constructor passes
 * to LocalDevice.getProperty.
 */
import javax.bluetooth.LocalDevice;

public class BluetoothProperties {
    private String[] properties = null;

    public BluetoothProperties() {
        try {
            properties = new String[10];
            // If any lookup throws, the loop stops and every remaining entry stays null.
            for (int i = 0; i < 10; i++) {
                properties[i] = LocalDevice.getProperty(getPropertyKey(i));
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    public String getPropertyKey(int index) {
        if (index == 0) {
            return "bluetooth.api.version";
        }
        if (index == 1) {
            return "bluetooth.master.switch";
        }
        if (index == 2) {
            return "bluetooth.sd.attr.retrievable.max";
        }
        if (index == 3) {
            return "bluetooth.connected.devices.max";
        }
        if (index == 4) {
            return "bluetooth.l2cap.receiveMTU.max";
        }
        if (index == 5) {
            return "bluetooth.sd.trans.max";
        }
        if (index == 6) {
            return "bluetooth.connected.inquiry.scan";
        }
        if (index == 7) {
            return "bluetooth.connected.page.scan";
        }
        if (index == 8) {
            return "bluetooth.connected.inquiry";
        }
        if (index == 9) {
            return "bluetooth.connected.page";
        }
        // Indexes outside 0 to 9 get the literal text "null", not a null reference.
        return "null";
    }

    public String getProperty(int index) {
        return properties[index];
    }
}
