/*
 * Stand-in for the material preferences library, which no registry here serves: the plain
 * android.preference.SwitchPreference under this name, with the constructor that preference inflation calls.
 */
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Platform SwitchPreference unchanged; only the inflation constructor exists.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
