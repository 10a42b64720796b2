/*
 * Stand-in for the material preferences library, which no registry here serves: the plain
 * android.preference.Preference under this name, with the constructor that preference inflation calls.
 */
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Platform Preference unchanged; only the inflation constructor.
 */
public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
