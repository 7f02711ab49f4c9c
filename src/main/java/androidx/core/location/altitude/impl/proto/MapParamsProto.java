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

public final class MapParamsProto extends GeneratedMessageLite<MapParamsProto, MapParamsProto.Builder>
        implements MapParamsProtoOrBuilder {
    public static final int CACHE_TILE_S2_LEVEL_FIELD_NUMBER = 2;
    private static final MapParamsProto DEFAULT_INSTANCE = new MapParamsProto();
    public static final int DISK_TILE_S2_LEVEL_FIELD_NUMBER = 3;
    public static final int MAP_S2_LEVEL_FIELD_NUMBER = 1;
    public static final int MODEL_A_METERS_FIELD_NUMBER = 4;
    public static final int MODEL_B_METERS_FIELD_NUMBER = 5;
    public static final int MODEL_RMSE_METERS_FIELD_NUMBER = 6;
    private static volatile Parser<MapParamsProto> PARSER;
    private int bitField0_;
    private int cacheTileS2Level_;
    private int diskTileS2Level_;
    private int mapS2Level_;
    private double modelAMeters_;
    private double modelBMeters_;
    private double modelRmseMeters_;

    public static final class Builder
            extends GeneratedMessageLite.Builder<MapParamsProto, Builder>
            implements MapParamsProtoOrBuilder {
        private Builder() {
            super(MapParamsProto.DEFAULT_INSTANCE);
        }

        public Builder clearCacheTileS2Level() {
            copyOnWrite();
            instance.clearCacheTileS2Level();
            return this;
        }

        public Builder clearDiskTileS2Level() {
            copyOnWrite();
            instance.clearDiskTileS2Level();
            return this;
        }

        public Builder clearMapS2Level() {
            copyOnWrite();
            instance.clearMapS2Level();
            return this;
        }

        public Builder clearModelAMeters() {
            copyOnWrite();
            instance.clearModelAMeters();
            return this;
        }

        public Builder clearModelBMeters() {
            copyOnWrite();
            instance.clearModelBMeters();
            return this;
        }

        public Builder clearModelRmseMeters() {
            copyOnWrite();
            instance.clearModelRmseMeters();
            return this;
        }

        @Override
        public int getCacheTileS2Level() {
            return instance.getCacheTileS2Level();
        }

        @Override
        public int getDiskTileS2Level() {
            return instance.getDiskTileS2Level();
        }

        @Override
        public int getMapS2Level() {
            return instance.getMapS2Level();
        }

        @Override
        public double getModelAMeters() {
            return instance.getModelAMeters();
        }

        @Override
        public double getModelBMeters() {
            return instance.getModelBMeters();
        }

        @Override
        public double getModelRmseMeters() {
            return instance.getModelRmseMeters();
        }

        @Override
        public boolean hasCacheTileS2Level() {
            return instance.hasCacheTileS2Level();
        }

        @Override
        public boolean hasDiskTileS2Level() {
            return instance.hasDiskTileS2Level();
        }

        @Override
        public boolean hasMapS2Level() {
            return instance.hasMapS2Level();
        }

        @Override
        public boolean hasModelAMeters() {
            return instance.hasModelAMeters();
        }

        @Override
        public boolean hasModelBMeters() {
            return instance.hasModelBMeters();
        }

        @Override
        public boolean hasModelRmseMeters() {
            return instance.hasModelRmseMeters();
        }

        public Builder setCacheTileS2Level(int value) {
            copyOnWrite();
            instance.setCacheTileS2Level(value);
            return this;
        }

        public Builder setDiskTileS2Level(int value) {
            copyOnWrite();
            instance.setDiskTileS2Level(value);
            return this;
        }

        public Builder setMapS2Level(int value) {
            copyOnWrite();
            instance.setMapS2Level(value);
            return this;
        }

        public Builder setModelAMeters(double value) {
            copyOnWrite();
            instance.setModelAMeters(value);
            return this;
        }

        public Builder setModelBMeters(double value) {
            copyOnWrite();
            instance.setModelBMeters(value);
            return this;
        }

        public Builder setModelRmseMeters(double value) {
            copyOnWrite();
            instance.setModelRmseMeters(value);
            return this;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(MapParamsProto.class, DEFAULT_INSTANCE);
    }

    private MapParamsProto() {
    }

    private void clearCacheTileS2Level() {
        this.bitField0_ &= -3;
        this.cacheTileS2Level_ = 0;
    }

    private void clearDiskTileS2Level() {
        this.bitField0_ &= -5;
        this.diskTileS2Level_ = 0;
    }

    private void clearMapS2Level() {
        this.bitField0_ &= -2;
        this.mapS2Level_ = 0;
    }

    private void clearModelAMeters() {
        this.bitField0_ &= -9;
        this.modelAMeters_ = 0.0d;
    }

    private void clearModelBMeters() {
        this.bitField0_ &= -17;
        this.modelBMeters_ = 0.0d;
    }

    private void clearModelRmseMeters() {
        this.bitField0_ &= -33;
        this.modelRmseMeters_ = 0.0d;
    }

    private void setCacheTileS2Level(int value) {
        this.bitField0_ |= 2;
        this.cacheTileS2Level_ = value;
    }

    private void setDiskTileS2Level(int value) {
        this.bitField0_ |= 4;
        this.diskTileS2Level_ = value;
    }

    private void setMapS2Level(int value) {
        this.bitField0_ |= 1;
        this.mapS2Level_ = value;
    }

    private void setModelAMeters(double value) {
        this.bitField0_ |= 8;
        this.modelAMeters_ = value;
    }

    private void setModelBMeters(double value) {
        this.bitField0_ |= 16;
        this.modelBMeters_ = value;
    }

    private void setModelRmseMeters(double value) {
        this.bitField0_ |= 32;
        this.modelRmseMeters_ = value;
    }

    public static MapParamsProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(MapParamsProto prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static MapParamsProto parseDelimitedFrom(InputStream input) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static MapParamsProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MapParamsProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MapParamsProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MapParamsProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MapParamsProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MapParamsProto parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static MapParamsProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MapParamsProto parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static MapParamsProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MapParamsProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MapParamsProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<MapParamsProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new MapParamsProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "mapS2Level_", "cacheTileS2Level_", "diskTileS2Level_", "modelAMeters_", "modelBMeters_", "modelRmseMeters_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\0\u0001\u0001\u0006\u0006\0\0\0\u0001\u1004\0\u0002\u1004\u0001\u0003\u1004\u0002\u0004\u1000\u0003\u0005\u1000\u0004\u0006\u1000\u0005", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Shared parser, created once on first request.
                Parser<MapParamsProto> parser = PARSER;
                if (parser == null) {
                    synchronized (MapParamsProto.class) {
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
    public int getCacheTileS2Level() {
        return this.cacheTileS2Level_;
    }

    @Override
    public int getDiskTileS2Level() {
        return this.diskTileS2Level_;
    }

    @Override
    public int getMapS2Level() {
        return this.mapS2Level_;
    }

    @Override
    public double getModelAMeters() {
        return this.modelAMeters_;
    }

    @Override
    public double getModelBMeters() {
        return this.modelBMeters_;
    }

    @Override
    public double getModelRmseMeters() {
        return this.modelRmseMeters_;
    }

    @Override
    public boolean hasCacheTileS2Level() {
        return (this.bitField0_ & 2) != 0;
    }

    @Override
    public boolean hasDiskTileS2Level() {
        return (this.bitField0_ & 4) != 0;
    }

    @Override
    public boolean hasMapS2Level() {
        return (this.bitField0_ & 1) != 0;
    }

    @Override
    public boolean hasModelAMeters() {
        return (this.bitField0_ & 8) != 0;
    }

    @Override
    public boolean hasModelBMeters() {
        return (this.bitField0_ & 16) != 0;
    }

    @Override
    public boolean hasModelRmseMeters() {
        return (this.bitField0_ & 32) != 0;
    }
}
