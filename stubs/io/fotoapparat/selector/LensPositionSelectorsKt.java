/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device).
 */
package io.fotoapparat.selector;

import java.util.Collection;
import java.util.function.Function;

public final class LensPositionSelectorsKt {

    private LensPositionSelectorsKt() {
    }

    public static Function<Collection<String>, String> back() {
        return SelectorsKt.single("back");
    }
}
