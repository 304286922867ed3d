package unnamed;

/**
 * The image part of a unit record in /property.bin; frameIds[0] is the unit's portrait id
 * (/system/4_<id>.png).
 */
public final class ImageInfo {

    /**
     * Read from the start of the unit record, after its count short.
     */
    public short[] frameIds;

    public ImageInfo(short[] frameIds) {
        this.frameIds = frameIds;
    }
}
