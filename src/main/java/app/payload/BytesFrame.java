/*
 * Base for byte frames that keeps a header fixed at construction and leaves each subclass to
 * produce its body.
 */
package app.payload;

/**
 * A frame of bytes: its header, and the body each kind of frame gives.
 */
public abstract class BytesFrame {
    private final byte[] header;

    public BytesFrame(byte[] header) {
        this.header = header;
    }

    public abstract byte[] getBody();
}
