/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device).
 */
package io.fotoapparat.selector;

import java.util.Collection;
import java.util.function.Function;

public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Function<Collection<String>, String> continuousFocusPicture() {
        return SelectorsKt.single("continuous-picture");
    }

    public static Function<Collection<String>, String> autoFocus() {
        return SelectorsKt.single("auto");
    }

    public static Function<Collection<String>, String> fixed() {
        return SelectorsKt.single("fixed");
    }
}
