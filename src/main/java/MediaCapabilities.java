/*
 * Collects every media protocol and content type the platform reports, as "protocol:type" strings
 * grouped by protocol. Also probes whether a player built from the bundled AMR resource offers a
 * volume control.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaCapabilities {
    private String[][] formats = null;
    private int formatLength = 0;

    public MediaCapabilities() {
        try {
            // Passing null asks for protocols of any content type. A failure here leaves formats
            // null, and a later failure leaves rows null or partly filled.
            String[] protocols = Manager.getSupportedProtocols(null);
            formats = new String[protocols.length][];
            formatLength = 0;
            for (int i = 0; i < protocols.length; i++) {
                String[] types = Manager.getSupportedContentTypes(protocols[i]);
                formats[i] = new String[types.length];
                for (int j = 0; j < types.length; j++) {
                    formats[i][j] = protocols[i] + ":" + types[j];
                    // Adds each string's length plus 2, so "http:audio/amr" adds 16.
                    formatLength += formats[i][j].length() + 2;
                }
            }
        } catch (Exception ex) {
            // ignore errors when querying supported formats
        }
    }

    public String[][] getSupportedFormats() {
        return formats;
    }

    public boolean hasVolumeControl() {
        boolean hasControl = false;
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/audio.amr"), "audio/amr");
            if (player != null) {
                player.realize();
                if (player.getControl("VolumeControl") != null) {
                    hasControl = true;
                }
            }
        } catch (Exception ex) {
        } finally {
            // Releases the player whether realize and getControl succeeded or threw.
            if (player != null) {
                player.deallocate();
                player.close();
            }
        }
        return hasControl;
    }
}
