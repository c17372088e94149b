/*
 * Performs one blocking HTTP GET and leaves the body in data with succeeded true only when the
 * response is 200, the body length matches any declared length, and abort() was not called.
 * request stores the open connection in http, so abort() on another thread can close it and raise
 * the flag. Closing makes the blocked read fail, and request then returns unsucceeded.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET at a time. abort() from another thread ends a blocked request unsucceeded.
 */
public final class Connection {

    public byte[] data;
    public boolean succeeded;

    private HttpConnection http;
    private boolean aborted;

    public void request(String url, int mode) {
        // Cleared first, so a failed call never leaves an earlier body behind.
        this.data = null;
        this.succeeded = false;
        this.aborted = false;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url, mode);
            this.http = connection;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            InputStream in = connection.openInputStream();
            byte[] body = HttpLoader.readAll(in);
            in.close();
            long length = connection.getLength();
            // getLength() is -1 when no length is declared, so only a declared length is checked;
            // for example, a declared 2048 with 1500 bytes read leaves data null.
            if (!this.aborted && (length < 0 || length == body.length)) {
                this.data = body;
                this.succeeded = true;
            }
        } catch (IOException e) {
            // unreachable server, bad answer or abort: not succeeded
        } finally {
            this.close(connection);
        }
    }

    public void abort() {
        this.aborted = true;
        this.close(this.http);
    }

    public void release() {
        this.data = null;
    }

    /**
     * Forgets the stored connection only when it is the one being closed; closing null or a closed
     * connection passes harmlessly through HttpLoader.close.
     */
    private void close(HttpConnection connection) {
        if (this.http == connection) {
            this.http = null;
        }
        HttpLoader.close(connection);
    }
}
