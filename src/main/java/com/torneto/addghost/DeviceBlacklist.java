/*
 * Decides whether the device this code runs on appears in a fixed list of device codenames by
 * comparing Build.DEVICE with each entry, ignoring letter case. isBlacklisted is the public entry
 * point; it calls checkDevice, which rewrites the shared static matched flag that isBlacklisted
 * then returns.
 */
package com.torneto.addghost;

import android.os.Build;

// this class contains a list of blacklisted devices
public class DeviceBlacklist
{
    /**
     * Both sides are lowercased before comparing, so an entry such as PB1-770N matches a device
     * reporting pb1-770n. A repeated entry changes nothing, because the scan stops at the first
     * match.
     */
    private static final String[] blacklistedDevices = new String[] {
            "goyavewifi",
            "goyave3g",
            "gtel3g",
            "grandneove3g",
            "j1pop3g",
            "goyave3gsea",
            "goyavewifixtc",
            "gtelwifi",
            "j5lte",
            "grandprimevelte",
            "fortunalte",
            "PB1-770N",
            "fortuna3g",
            "vivalto3mveml3g",
            "rossaltexsa",
            "j13g",
            "fortuna3g",
            "PHQ525",
            "klte",
            "A37f",
            "A6020a46",
            "heatqlte",
            "TB3-730X",
            "fortunave3g",
            "j7e3g",
            "hlteskt",
            "Kraft-A6000",
            "virgo",
            "g4stylusn",
            "LS-5017",
            "v2806",
            "HWGRA",
            "PGN528",
            "K50a40",
            "A33",
            "A6020a40",
            "coreprimevelte",
            "my50ds",
            "grandprimevelteltn",
            "me1",
            "j53g",
            "m23g",
            "tre3caltektt",
            "j23g",
            "a3lte",
            "fortuna3gdtv",
            "Y21L",
            "core33g",
            "degasvelte",
            "Pixi5-7_3G",
            "osprey_ud2",
            "victara",
            "surnia_umts",
            "j7xelte",
            "PGN611",
            "X630",
            "HWCAM-H",
            "idol4",
            "HWNMO-H",
            "mido",
            "TFX713L",
            "luv80ds",
            "camellia",
            "K33a42",
            "m253",
            "c100",
            "p1",
            "PGN522",
            "marinelteatt",
            "P5046A"
    };

    private static boolean checked = false;
    private static boolean matched = false;

    // checks if the current device is in the blacklist
    private static void checkDevice()
    {
        String deviceName = Build.DEVICE;

        // lets assume not match
        matched = false;

        // This is a linear scan. A null or empty device name fails the guard on every entry, so
        // matched keeps the false set just above.
        for (int i = 0;i < blacklistedDevices.length;i++) {
            if (deviceName != null && deviceName.length() > 0 && deviceName.toLowerCase().compareTo(blacklistedDevices[i].toLowerCase()) == 0) {
                matched = true;
                break;
            }
        }
    }

    // returns true if the current device is blacklisted
    public static boolean isBlacklisted()
    {
        // With checked false, this call rescans and returns the result checkDevice has just
        // written to matched.
        if (!checked) checkDevice();
        return matched;
    }
}
