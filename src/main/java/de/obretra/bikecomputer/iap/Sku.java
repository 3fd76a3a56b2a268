/*
 * Holds two billing product id strings as public constants; the private constructor makes INSTANCE
 * the only object of this class.
 */
package de.obretra.bikecomputer.iap;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;

@Keep
public final class Sku {
    @NotNull
    public static final Sku INSTANCE = new Sku();

    @NotNull
    public static final String NO_ADS = "de.obretra.bikecomputer.noads";
    @NotNull
    public static final String MAP_FILES = "de.obretra.bikecomputer.multiplefiles";

    private Sku() {
        // intentionally left empty
    }
}
