import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The download list. Once started it downloads row 0, saves it in the ring folder, removes it and
 * goes on with the next; it stops when the list is empty or a download fails.
 */
public final class DownloadQueue implements Runnable {

    public Vector tracks = new Vector();
    public boolean startRequested;

    public DownloadQueue(Midlet midlet) {
        new Thread(this).start();
    }

    /** Queues the track; false when one with its url is queued already. */
    public synchronized boolean add(Track track) {
        for (int i = 0; i < this.tracks.size(); i++) {
            if (((Track) this.tracks.elementAt(i)).url.equals(track.url)) {
                return false;
            }
        }
        this.tracks.addElement(track);
        return true;
    }

    public void run() {
        for (; ; ) {
            if (!this.startRequested || this.tracks.isEmpty()) {
                this.startRequested = false;
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // poll again
                }
                continue;
            }
            Track track = (Track) this.tracks.elementAt(0);
            String name = track.url.substring(track.url.lastIndexOf('/') + 1);
            byte[] data = this.download(track);
            if (data != null && HttpLoader.saveFile(Globals.storageRoot + Globals.ringDir + name, data)) {
                this.tracks.removeElement(track);
            } else {
                this.startRequested = false;
            }
            Globals.needsRepaint = true;
        }
    }

    /** The track's bytes, with its progress updated block by block; null on failure. */
    private byte[] download(Track track) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(track.url, Globals.netMode);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            long length = connection.getLength();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[1024];
            int count;
            while ((count = in.read(block)) != -1) {
                out.write(block, 0, count);
                if (length > 0) {
                    track.progress = (int) (out.size() * 100L / length);
                }
            }
            in.close();
            return (length < 0 || out.size() == length) ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        } finally {
            HttpLoader.close(connection);
        }
    }
}
