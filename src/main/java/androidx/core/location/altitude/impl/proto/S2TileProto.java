package androidx.core.location.altitude.impl.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class S2TileProto extends GeneratedMessageLite<S2TileProto, S2TileProto.Builder>
        implements S2TileProtoOrBuilder {
    public static final int BYTE_BUFFER_FIELD_NUMBER = 2;
    public static final int BYTE_JPEG_FIELD_NUMBER = 3;
    public static final int BYTE_PNG_FIELD_NUMBER = 4;
    private static final S2TileProto DEFAULT_INSTANCE = new S2TileProto();
    public static final int TILE_KEY_FIELD_NUMBER = 1;
    private static volatile Parser<S2TileProto> PARSER;
    private int bitField0_;
    private ByteString byteBuffer_ = ByteString.EMPTY;
    private ByteString byteJpeg_ = ByteString.EMPTY;
    private ByteString bytePng_ = ByteString.EMPTY;
    private String tileKey_ = "";

    public static final class Builder extends GeneratedMessageLite.Builder<S2TileProto, Builder>
            implements S2TileProtoOrBuilder {
        private Builder() {
            super(S2TileProto.DEFAULT_INSTANCE);
        }

        public Builder clearByteBuffer() {
            copyOnWrite();
            instance.clearByteBuffer();
            return this;
        }

        public Builder clearByteJpeg() {
            copyOnWrite();
            instance.clearByteJpeg();
            return this;
        }

        public Builder clearBytePng() {
            copyOnWrite();
            instance.clearBytePng();
            return this;
        }

        public Builder clearTileKey() {
            copyOnWrite();
            instance.clearTileKey();
            return this;
        }

        @Override
        public ByteString getByteBuffer() {
            return instance.getByteBuffer();
        }

        @Override
        public ByteString getByteJpeg() {
            return instance.getByteJpeg();
        }

        @Override
        public ByteString getBytePng() {
            return instance.getBytePng();
        }

        @Override
        public String getTileKey() {
            return instance.getTileKey();
        }

        @Override
        public ByteString getTileKeyBytes() {
            return instance.getTileKeyBytes();
        }

        @Override
        public boolean hasByteBuffer() {
            return instance.hasByteBuffer();
        }

        @Override
        public boolean hasByteJpeg() {
            return instance.hasByteJpeg();
        }

        @Override
        public boolean hasBytePng() {
            return instance.hasBytePng();
        }

        @Override
        public boolean hasTileKey() {
            return instance.hasTileKey();
        }

        public Builder setByteBuffer(ByteString value) {
            copyOnWrite();
            instance.setByteBuffer(value);
            return this;
        }

        public Builder setByteJpeg(ByteString value) {
            copyOnWrite();
            instance.setByteJpeg(value);
            return this;
        }

        public Builder setBytePng(ByteString value) {
            copyOnWrite();
            instance.setBytePng(value);
            return this;
        }

        public Builder setTileKey(String value) {
            copyOnWrite();
            instance.setTileKey(value);
            return this;
        }

        public Builder setTileKeyBytes(ByteString value) {
            copyOnWrite();
            instance.setTileKeyBytes(value);
            return this;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(S2TileProto.class, DEFAULT_INSTANCE);
    }

    private S2TileProto() {
    }

    private void clearByteBuffer() {
        this.bitField0_ &= -3;
        this.byteBuffer_ = getDefaultInstance().getByteBuffer();
    }

    private void clearByteJpeg() {
        this.bitField0_ &= -5;
        this.byteJpeg_ = getDefaultInstance().getByteJpeg();
    }

    private void clearBytePng() {
        this.bitField0_ &= -9;
        this.bytePng_ = getDefaultInstance().getBytePng();
    }

    private void clearTileKey() {
        this.bitField0_ &= -2;
        this.tileKey_ = getDefaultInstance().getTileKey();
    }

    private void setByteBuffer(ByteString value) {
        value.getClass();
        this.bitField0_ |= 2;
        this.byteBuffer_ = value;
    }

    private void setByteJpeg(ByteString value) {
        value.getClass();
        this.bitField0_ |= 4;
        this.byteJpeg_ = value;
    }

    private void setBytePng(ByteString value) {
        value.getClass();
        this.bitField0_ |= 8;
        this.bytePng_ = value;
    }

    private void setTileKey(String value) {
        value.getClass();
        this.bitField0_ |= 1;
        this.tileKey_ = value;
    }

    private void setTileKeyBytes(ByteString value) {
        this.tileKey_ = value.toStringUtf8();
        this.bitField0_ |= 1;
    }

    public static S2TileProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(S2TileProto prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static S2TileProto parseDelimitedFrom(InputStream input) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static S2TileProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static S2TileProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static S2TileProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static S2TileProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static S2TileProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static S2TileProto parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static S2TileProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static S2TileProto parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static S2TileProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static S2TileProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static S2TileProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<S2TileProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new S2TileProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "tileKey_", "byteBuffer_", "byteJpeg_", "bytePng_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\0\u0001\u1008\0\u0002\u100a\u0001\u0003\u100a\u0002\u0004\u100a\u0003", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Shared parser, created once on first request.
                Parser<S2TileProto> parser = PARSER;
                if (parser == null) {
                    synchronized (S2TileProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            default:
                throw null;
        }
    }

    @Override
    public ByteString getByteBuffer() {
        return this.byteBuffer_;
    }

    @Override
    public ByteString getByteJpeg() {
        return this.byteJpeg_;
    }

    @Override
    public ByteString getBytePng() {
        return this.bytePng_;
    }

    @Override
    public String getTileKey() {
        return this.tileKey_;
    }

    @Override
    public ByteString getTileKeyBytes() {
        return ByteString.copyFromUtf8(this.tileKey_);
    }

    @Override
    public boolean hasByteBuffer() {
        return (this.bitField0_ & 2) != 0;
    }

    @Override
    public boolean hasByteJpeg() {
        return (this.bitField0_ & 4) != 0;
    }

    @Override
    public boolean hasBytePng() {
        return (this.bitField0_ & 8) != 0;
    }

    @Override
    public boolean hasTileKey() {
        return (this.bitField0_ & 1) != 0;
    }
}
