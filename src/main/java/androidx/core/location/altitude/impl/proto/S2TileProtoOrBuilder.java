package androidx.core.location.altitude.impl.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/** The read side of S2TileProto, which it and its Builder implement. */
public interface S2TileProtoOrBuilder extends MessageLiteOrBuilder {
    boolean hasTileKey();

    String getTileKey();

    ByteString getTileKeyBytes();

    boolean hasByteBuffer();

    ByteString getByteBuffer();

    boolean hasByteJpeg();

    ByteString getByteJpeg();

    boolean hasBytePng();

    ByteString getBytePng();
}
