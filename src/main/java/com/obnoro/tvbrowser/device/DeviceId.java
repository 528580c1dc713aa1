/*
 * Builds a device identifier from the Wi-Fi MAC, the Ethernet MAC, a device id, a serial and a
 * random suffix, joined by dots, and caches it in a static field on the first call. The suffix is
 * taken from preferences under key_log_random if present, otherwise from the log-random files, and
 * is generated only when neither has one. Whichever way it was found, it is then written back to
 * the preference and to every listed file.
 */
package com.obnoro.tvbrowser.device;

import com.obnoro.tvbrowser.util.AppFiles;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DeviceId {
    /**
     * Null until the first getDeviceId call, which builds it once; later calls return it without
     * reading the device again.
     */
    private static String cachedId;
    /**
     * Once set in memory, the restore and generate steps are skipped.
     */
    private static String randomSuffix;


    public static String getDeviceId() {
        if (cachedId != null) {
            return cachedId;
        }

        initDeviceId();
        return cachedId;
    }

    private static void initDeviceId() {
        String wifiMac = DeviceInfo.getWifiMacOr("GG:GG:GG:GG:GG:GG");
        String ethMac = DeviceInfo.getEthMacOr("GG:GG:GG:GG:GG:GG");
        String deviceId = DeviceInfo.getDeviceId("deviceId");
        String serial = DeviceInfo.getSerialOr("serialNumber");

        // The suffix must be ready before the string is built, because it is the last field.
        ensureRandomSuffix();

        StringBuffer sb = new StringBuffer();
        // Fields are joined as wifi.eth.deviceId.serial.suffix, so two MACs, id abc, serial 123
        // and suffix 12345678 give five dot-separated fields ending in 12345678.
        sb.append(wifiMac + ".").append(ethMac + ".");
        sb.append(deviceId + ".").append(serial + ".");
        sb.append(randomSuffix);

        cachedId = sb.toString();
    }

    private static void ensureRandomSuffix() {
        // A new suffix is generated only when none is in memory and restoreRandomSuffix finds
        // nothing in preferences or files.
        if (randomSuffix == null && !restoreRandomSuffix()) {
            randomSuffix = DeviceInfo.randomDigits(8);
        }
        // Runs on every call, so the preference and the files are rewritten even when the suffix
        // was just read from them.
        saveRandomSuffix(randomSuffix);
    }

    private static boolean restoreRandomSuffix() {
        PreferencesManager.PreferencesWrapper pm = PreferencesManager.getDefault();
        // The preference wins over the files, and its value is taken without a length check.
        String ranNumber = pm.getString("key_log_random", null);
        if (ranNumber != null) {
            randomSuffix = ranNumber;
            return true;
        }

        String fileRandomSuffix = readRandomFile();
        if (fileRandomSuffix != null) {
            randomSuffix = fileRandomSuffix;
            return true;
        }
        return false;
    }

    private static String readRandomFile() {
        List<String> logRandomFiles = AppFiles.INSTANCE.getLogRandomFiles();
        if (logRandomFiles == null || logRandomFiles.isEmpty()) {
            return null;
        }

        String number = null;
        // Each existing file is read in turn and overwrites number, so the last one read
        // successfully decides; a failed read keeps the earlier value.
        for (String file : logRandomFiles) {
            File temp = new File(file);
            if (!temp.exists()) {
                continue;
            }

            try {
                number = FileUtils.readFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only an 8-character value is accepted; a 7-character file content returns null, and a
        // new suffix is generated if the preference is also empty.
        if (number == null || number.length() != 8) {
            return null;
        }

        return number;
    }

    private static void saveRandomSuffix(String suffix) {
        PreferencesManager.PreferencesWrapper pm = PreferencesManager.getDefault();
        pm.putString("key_log_random", suffix);

        // The preference is stored before the list is checked, so it is written even when there
        // are no files; a failed file write is printed and the loop goes on.
        List<String> logRandomFiles = AppFiles.INSTANCE.getLogRandomFiles();
        if (logRandomFiles == null || logRandomFiles.isEmpty()) {
            return;
        }

        for (String file : logRandomFiles) {
            try {
                FileUtils.writeFile(suffix, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
