package androidx.core.location.altitude.impl.proto;

import com.google.protobuf.MessageLiteOrBuilder;

/** The read side of MapParamsProto, which it and its Builder implement. */
public interface MapParamsProtoOrBuilder extends MessageLiteOrBuilder {
    boolean hasMapS2Level();

    int getMapS2Level();

    boolean hasCacheTileS2Level();

    int getCacheTileS2Level();

    boolean hasDiskTileS2Level();

    int getDiskTileS2Level();

    boolean hasModelAMeters();

    double getModelAMeters();

    boolean hasModelBMeters();

    double getModelBMeters();

    boolean hasModelRmseMeters();

    double getModelRmseMeters();
}
