package acr.browser.lightning.avd.models.events;

/**
 * Event stating whether ffmpeg is supported, given by isSupported.
 */
public class FFMpegSupported {
    /**
     * true when ffmpeg can be used on this device.
     */
    public boolean isSupported;

    public FFMpegSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }
}
