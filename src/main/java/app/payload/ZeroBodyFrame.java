/*
 * A frame that takes only a header; its final getBody always returns ByteCodec's encoding of an
 * empty string.
 */
package app.payload;

/**
 * Body 为空的 Frame
 */
public final class ZeroBodyFrame extends BytesFrame {
    public ZeroBodyFrame(byte[] header) {
        super(header);
    }

    @Override
    public final byte[] getBody() {
        return ByteCodec.toBytes("");
    }
}
