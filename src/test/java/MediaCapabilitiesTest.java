/*
 * Starts a headless MicroEmulator once, with in-memory record stores, and checks that
 * MediaCapabilities reports an empty format list and no volume control there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaCapabilitiesTest {
    @BeforeClass
    public static void startDevice() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    @Test
    public void microEmulatorListsNoFormatsAndNoVolumeControl() {
        MediaCapabilities media = new MediaCapabilities();
        assertEquals(0, media.getSupportedFormats().length);
        assertFalse(media.hasVolumeControl());
    }
}
