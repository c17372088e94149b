import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads and writes files of the phone's file system (JSR-75).
 */
public final class HttpLoader {

    /** The file as a stream, its size in length[0]; null when it is missing or unreadable. */
    static InputStream openFile(String path, int[] length) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(path, Connector.READ);
            if (!file.exists()) {
                return null;
            }
            InputStream in = file.openInputStream();
            byte[] data = readAll(in);
            in.close();
            length[0] = data.length;
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            return null;
        } finally {
            close(file);
        }
    }

    /** Writes the file, making its folder when needed; false on failure. */
    static boolean saveFile(String path, byte[] data) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(path.substring(0, path.lastIndexOf('/') + 1));
            if (!file.exists()) {
                file.mkdir();
            }
            file.close();
            file = (FileConnection) Connector.open(path);
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            out.write(data);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(file);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[1024];
        int count;
        while ((count = in.read(block)) != -1) {
            out.write(block, 0, count);
        }
        return out.toByteArray();
    }

    /** Closes a connection that may be null or closed already. */
    static void close(javax.microedition.io.Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
