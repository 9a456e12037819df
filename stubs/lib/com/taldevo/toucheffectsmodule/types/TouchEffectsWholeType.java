/* Stand-in for the touch-effects library (not served here): the effect types HomeApp names. */
package com.taldevo.toucheffectsmodule.types;

public enum TouchEffectsWholeType {
    NONE, SCALE
}
