/*
 * A packet that takes only a header; its final getBody always returns ByteCodec's encoding of an
 * empty string.
 */
package app.payload;

/**
 * Body 为空的 Packet
 */
public final class ZeroBodyPacket extends BytesFrame {
    public ZeroBodyPacket(byte[] header) {
        super(header);
    }

    @Override
    public final byte[] getBody() {
        return ByteCodec.toBytes("");
    }
}
