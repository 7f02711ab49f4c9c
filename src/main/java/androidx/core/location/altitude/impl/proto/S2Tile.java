/*
 * Offers an extension-registration hook that adds nothing; the private constructor blocks
 * instances.
 */
package androidx.core.location.altitude.impl.proto;

import com.google.protobuf.ExtensionRegistryLite;

public final class S2Tile {
    private S2Tile() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }
}
