// Small working replacement of an emulator-detection library, written from this project's callers
// (EpochNMSS.kt, EmulatorType.kt). Looks for emulator markers in this device's android.os.Build
// properties, afresh on every call.
package com.reveny.emulatordetector.plugin;

import android.os.Build;

import java.util.Locale;

/**
 * Type codes: 0 none, 1 BlueStacks, 2 Nox, 3 MEmu, 4 LDPlayer, 5 Andy, 6 Genymotion, 7 Droid4X,
 * 8 KOPlayer, 999 other emulator. Named emulators are checked before the generic markers.
 */
public class EmulatorDetection {
    private static final int NONE = 0;
    private static final int OTHER = 999;

    /** Each row: type code, name, then the lower-case markers that identify it. */
    private static final Object[][] MARKERS = {
            {1, "BlueStacks", new String[] {"bluestacks"}},
            {2, "Nox", new String[] {"nox"}},
            {3, "MEmu", new String[] {"memu", "microvirt"}},
            {4, "LDPlayer", new String[] {"ldplayer", "changzhi"}},
            {5, "Andy", new String[] {"andy"}},
            {6, "Genymotion", new String[] {"genymotion", "vbox86"}},
            {7, "Droid4X", new String[] {"droid4x"}},
            {8, "KOPlayer", new String[] {"koplayer", "ttvm"}},
            {OTHER, "Emulator", new String[] {"generic", "goldfish", "ranchu", "sdk_gphone", "emulator"}},
    };

    public EmulatorDetection() {
    }

    public boolean isDetected() {
        return getEmulatorType() != NONE;
    }

    public int getEmulatorType() {
        Finding finding = inspect();
        return finding != null ? finding.type : NONE;
    }

    /** What was found, e.g. "Nox: Build.MODEL=\"Nox A5\" contains \"nox\"", or that nothing was. */
    public String getResult() {
        Finding finding = inspect();
        if (finding == null) {
            return "No emulator detected";
        }
        return finding.name + ": Build." + finding.property + "=\"" + finding.value + "\" contains \"" + finding.marker + "\"";
    }

    private static Finding inspect() {
        String[][] properties = {
                {"MANUFACTURER", Build.MANUFACTURER},
                {"MODEL", Build.MODEL},
                {"PRODUCT", Build.PRODUCT},
                {"DEVICE", Build.DEVICE},
                {"BRAND", Build.BRAND},
                {"HARDWARE", Build.HARDWARE},
                {"FINGERPRINT", Build.FINGERPRINT},
                {"BOARD", Build.BOARD},
        };
        for (Object[] row : MARKERS) {
            for (String marker : (String[]) row[2]) {
                for (String[] property : properties) {
                    String value = property[1];
                    if (value != null && value.toLowerCase(Locale.ROOT).contains(marker)) {
                        return new Finding((Integer) row[0], (String) row[1], property[0], value, marker);
                    }
                }
            }
        }
        return null;
    }

    private static final class Finding {
        final int type;
        final String name;
        final String property;
        final String value;
        final String marker;

        Finding(int type, String name, String property, String value, String marker) {
            this.type = type;
            this.name = name;
            this.property = property;
            this.value = value;
            this.marker = marker;
        }
    }
}
