/*
 * Stand-in for the Fotoapparat camera library (not served here; the camera is a device): a
 * selector picks one of the values a camera offers, or null.
 */
package io.fotoapparat.selector;

import java.util.Collection;
import java.util.function.Function;

public final class SelectorsKt {

    private SelectorsKt() {
    }

    @SafeVarargs
    public static Function<Collection<String>, String> firstAvailable(
            Function<Collection<String>, String>... selectors) {
        return available -> {
            for (Function<Collection<String>, String> selector : selectors) {
                String value = selector.apply(available);
                if (value != null) {
                    return value;
                }
            }
            return null;
        };
    }

    static Function<Collection<String>, String> single(String value) {
        return available -> available.contains(value) ? value : null;
    }
}
