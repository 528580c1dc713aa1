/*
 * Lists five quality levels, each with a number and a display-name resource. Levels rise in
 * declaration order, so DefinitionComparator sorts the same way as the enum's natural order.
 */
package com.obnoro.tvbrowser.play;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;

import java.util.Comparator;

/**
 * Definitions in ascending quality; the level is the plugin's key (1..5).
 */
public enum Definition {
    FLUENCY(1, R.string.video_definite_fluency),
    STANDARD_DEFINITION(2, R.string.video_definite_standard),
    HIGH_DEFINITION(3, R.string.video_definite_high),
    SUPER_DEFINITION(4, R.string.video_definite_super),
    BLUE_RAY(5, R.string.video_definite_blueray);

    private final int level;
    private final int nameRes;

    Definition(int level, int nameRes) {
        this.level = level;
        this.nameRes = nameRes;
    }

    public int getDefinitionLevel() {
        return level;
    }

    public String getDisplayName() {
        // Looks up the string through the application instance on each call, so that instance must
        // already exist.
        return BrowserApplication.getInstance().getString(nameRes);
    }

    public static class DefinitionComparator implements Comparator<Definition> {
        @Override
        public int compare(Definition a, Definition b) {
            // Levels 1 to 5 cannot overflow here; STANDARD against HIGH gives 2 - 3 = -1.
            return a.level - b.level;
        }
    }
}
