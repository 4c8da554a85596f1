// Stand-in for the phone's API (Nokia UI API), which MicroEmulator and Maven Central lack.
// On a Nokia phone the system class takes precedence; here there is no backlight to drive.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    // num 0 = backlight, level 0-100
    public static void setLights(int num, int level) {
    }
}
