/*
 * Stand-in for the touch-effects library's TouchEffectsManager (not served here).
 * Only the members HomeApp calls: it keeps the global effect, the view types it applies to
 * and the default effect for list items.
 */
package com.taldevo.toucheffectsmodule;

import com.taldevo.toucheffectsmodule.types.TouchEffectsWholeType;

import java.util.ArrayList;
import java.util.List;

public final class TouchEffectsManager {
    private static TouchEffectsManager instance;

    private final TouchEffectsWholeType wholeType;
    private final List<String> viewTypes = new ArrayList<>();
    private TouchEffectsWholeType listWholeType = TouchEffectsWholeType.NONE;

    private TouchEffectsManager(TouchEffectsWholeType wholeType) {
        this.wholeType = wholeType;
    }

    public static TouchEffectsManager build(TouchEffectsWholeType wholeType) {
        instance = new TouchEffectsManager(wholeType);
        return instance;
    }

    public TouchEffectsManager addViewType(String viewType) {
        viewTypes.add(viewType);
        return this;
    }

    public TouchEffectsManager setListWholeType(TouchEffectsWholeType listWholeType) {
        this.listWholeType = listWholeType;
        return this;
    }
}
