/*
 * Checks that BluetoothProperties exposes ten properties whose values match
 * LocalDevice.getProperty for the same keys, and that index 10 lies past them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

public class BluetoothPropertiesTest {
    @Test
    public void tenPropertiesComeFromTheEmulatorStack() throws Exception {
        BluetoothProperties properties = new BluetoothProperties();
        assertEquals("bluetooth.api.version", properties.getPropertyKey(0));
        // Index 0 is the API version key, whose value on the emulator stack is 1.1.1.
        assertEquals("1.1.1", properties.getProperty(0));
        for (int i = 0; i < 10; i++) {
            assertNotNull(properties.getPropertyKey(i), properties.getProperty(i));
            // Each value must equal what LocalDevice returns when asked with the same key.
            assertEquals(LocalDevice.getProperty(properties.getPropertyKey(i)), properties.getProperty(i));
        }
    }

    @Test
    public void indexTenHasTheKeyNullAndNoProperty() {
        BluetoothProperties properties = new BluetoothProperties();
        // Index 10 still yields a key, the string "null", while getProperty for it throws.
        assertEquals("null", properties.getPropertyKey(10));
        try {
            properties.getProperty(10);
            fail("index 10 has no property");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
