/**
 * The last downloaded melody, kept until it is saved.
 */
public final class RingCache {
    public String name;
    public byte[] data;
}
