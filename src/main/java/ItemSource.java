/**
 * The type of RingtoneBrowser.itemSource, a field that no job reads or sets. It has no members.
 */
public final class ItemSource {
}
