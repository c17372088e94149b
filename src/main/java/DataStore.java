/**
 * Saves downloaded melodies in the ring folder.
 */
public final class DataStore {

    public boolean save(String name, byte[] data) {
        return HttpLoader.saveFile(Globals.storageRoot + Globals.ringDir + name, data);
    }
}
