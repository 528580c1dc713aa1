package com.quamerio.lib.android.util;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.quamerio.lib.android.app.AppContextHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class DeviceInfo {

    /**
     * Six hex pairs, each joined by "/", whitespace, ":" or "-", e.g. "00:1A:2B:3C:4D:5E" (17
     * characters). Separators need not be the same.
     */
    private final static String MACADDRESS_PATTERN = "^([0-9a-fA-F]{2})(([/\\s:-][0-9a-fA-F]{2}){5})$";

    private static String cachedWifiMac = null;

    private static String cachedEthMac= null;

    public static DeviceInfo instance;

    public static int getDensityDpi() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static String getResolution() {
        final DisplayMetrics displayMetrics = AppContextHolder.getContext().getResources().getDisplayMetrics();
        return "w" + displayMetrics.widthPixels + "_h" + displayMetrics.heightPixels;
    }

    public static Point getScreenSize() {
        final DisplayMetrics displayMetrics = AppContextHolder.getContext().getResources().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static String getDeviceId(final String defVal) {
        String imei = getImei();

        if (null != imei) {
            return imei;
        }

        return defVal;
    }

    private static String getImei() {
        final TelephonyManager tm = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            return null;
        }

        String deviceId = tm.getDeviceId();
        // An all-zero or all-asterisk id is treated as no IMEI.
        if (null == deviceId
                || deviceId.length() == 0
                || deviceId.matches("([0])+")
                || deviceId.matches("([*])+")) {
            return null;
        }

        return deviceId;
    }

    public static String getSerialOr(final String defaultSerial) {
        String serial = Build.SERIAL;
        // "unknown" in any case counts as no serial.
        if (null == serial || serial.equalsIgnoreCase("unknown")) {
            return defaultSerial;
        }

        return serial;
    }

    public static String randomDigits(int n) {
        // Gives n digits with a nonzero first digit; n=3 yields [1,10)*100, i.e. 100..999. n of 10
        // or more can exceed int and saturates at Integer.MAX_VALUE; n below 1 yields 0.
        return String.valueOf((int) ((Math.random() * 9 + 1) * Math.pow(10, n - 1)));
    }

    /**
     * Returns 1 or 0 rather than a boolean: 1 only when an active network reports available.
     */
    public static int isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return 1;
        }

        return 0;
    }


    /**
     * Tries WifiManager, then /sys/class/net/wlan0..6, then NetworkInterface wlan0..6. The first
     * hit stays cached for the life of the process.
     */
    public static String getWifiMacOr(final String defaultWifiMac) {
        if (null != cachedWifiMac) {
            return cachedWifiMac;
        }

        boolean success = readWifiMac();
        if (success) {
            return cachedWifiMac;
        }

        if (scanWlanMac()) {
            return cachedWifiMac;
        }

        success = scanInterfaces("wlan");
        if (success) {
            return cachedWifiMac;
        }

        return defaultWifiMac;
    }

    public static String getEthMacOr(final String defaultEthMac) {
        if (null != cachedEthMac) {
            return cachedEthMac;
        }

        if (scanEthMac()) {
            return cachedEthMac;
        }

        boolean success = scanInterfaces("eth");
        if (success) {
            return cachedEthMac;
        }

        return defaultEthMac;
    }

    /**
     * Prefers the Wi-Fi address over Ethernet. Returns null when neither can be read.
     */
    public static String getMacAddress() {

        if (null != cachedWifiMac) {
            return cachedWifiMac;
        }

        String mac = getWifiMacOr(null);
        if (null != mac) {
            return mac;
        }

        if (null != cachedEthMac) {
            return cachedEthMac;
        }

        mac = getEthMacOr(null);
        if (null != mac) {
            return mac;
        }

        return null;
    }

    private static String readMacFromFile(String macFile) {
        String macStr;
        try {
            macStr = FileUtils.readFile(macFile);
            // 17 characters is six pairs plus five separators; anything after them, such as a
            // trailing newline, is cut off.
            if (null == macStr || macStr.length() < 17) {
                return null;
            }

            macStr = macStr.substring(0, 17);
            if (macStr.matches(MACADDRESS_PATTERN)) {
                return macStr.toUpperCase();
            } else {
                return null;
            }
        } catch (IOException e) {
            // ignore
        }

        return null;
    }

    private static boolean scanInterfaces(final String prefix) {
        boolean found = false;
        // Checks suffixes 0 through 6 inclusive and stops at the first interface that yields an
        // address.
        for (int i = 0; i <= 6; ++i) {
            if (readInterfaceMac(prefix + i)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean readWifiMac() {

        final WifiManager wifiManager = (WifiManager) AppContextHolder.getContext().getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            return false;
        }

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo) {
            return false;
        }

        if (null == wifiInfo.getMacAddress()) {
            return false;
        }

        String macStr = wifiInfo.getMacAddress();
        if (macStr.matches(MACADDRESS_PATTERN)) {
            cachedWifiMac = wifiInfo.getMacAddress().toUpperCase();
            return true;
        }

        return false;
    }

    private static boolean scanWlanMac() {
        boolean found = false;

        for (int i = 0; i <= 6; ++i) {
            // Each miss writes null, so cachedWifiMac stays null when no file matches.
            cachedWifiMac = readMacFromFile("/sys/class/net/wlan" + i + "/address");
            if (null != cachedWifiMac) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static boolean scanEthMac() {

        boolean found = false;

        for (int i = 0; i <= 6; ++i) {
            cachedEthMac = readMacFromFile("/sys/class/net/eth" + i + "/address");
            if (null != cachedEthMac) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static boolean readInterfaceMac(final String intfName) {

        if (null == intfName) {
            return false;
        }

        byte[] mac;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(intfName);
            if (null == networkInterface) {
                return false;
            }

            mac = networkInterface.getHardwareAddress();
            if (null == mac || mac.length < 1) {
                return false;
            }

            final String macStr = formatMac(mac);
            if (null == macStr || !macStr.matches(MACADDRESS_PATTERN)) {
                return false;
            }

            // Only accepts an interface holding at least one address that is neither wildcard nor
            // loopback, which skips interfaces without a usable IP.
            Enumeration<InetAddress> addrList = networkInterface.getInetAddresses();
            while (addrList.hasMoreElements()) {
                InetAddress address = addrList.nextElement();
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
                    continue;
                }

                if (intfName.startsWith("wlan")) {
                    cachedWifiMac = macStr.toUpperCase();
                    return true;
                }

                if (intfName.startsWith("eth")) {
                    cachedEthMac = macStr.toUpperCase();
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    private static String formatMac(byte[] macAddress) {
        if (macAddress == null) {
            return null;
        }

        final int macLen = macAddress.length;
        StringBuffer buf = new StringBuffer(macLen);
        for (int i = 0; i < macLen; ++i) {
            String hex = Integer.toHexString(macAddress[i] & 0xFF);
            // Pads single-digit bytes so every byte is two hex characters.
            if (hex.length() == 1) {
                buf.append("0").append(hex);
            } else {
                buf.append(hex);
            }
        }

        StringBuffer result = new StringBuffer(buf);
        // Inserts ':' at every third index as the buffer grows: "001a2b3c4d5e" becomes
        // ":00:1a:2b:3c:4d:5e".
        for (int i = 0; i < result.length(); ++i) {
            if (i % 3 == 0) {
                result.insert(i, ':');
            }
        }

        final String macStr = result.toString();
        // An empty byte array gives an empty string, reported as null.
        if (macStr.length() < 1) {
            return null;
        }

        // Drops the leading ':' to give "00:1a:2b:3c:4d:5e", still lower case; callers upper-case
        // it.
        return macStr.substring(1);
    }
}
