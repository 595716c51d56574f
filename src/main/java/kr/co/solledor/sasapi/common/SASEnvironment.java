/*
 * Holds process-wide string settings in a static map that is filled once, when the class loads,
 * after detecting the platform from os.name and JVM properties. Mac, Windows, Android and any
 * other system (tagged Linux) each get a platform tag and a certificate search location. Several
 * directories are joined with semicolons. Class loading also sets the key store type through
 * SASManager.initKeyStore: first the JVM default, and on Android then AndroidKeyStore. getString
 * returns "" for unset keys.
 */
package kr.co.solledor.sasapi.common;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kr.co.solledor.sasapi.SASManager;

public class SASEnvironment
{
    public static final String PLATFORM                    = "_SAS_CONFIG_PLATFORM";
    public static final String LOCATIONOFCERTIFICATE       = "_SAS_CONFIG_LOCATION_OF_CERTIFICATE";
    public static final String APPNAME                     = "_SAS_CONFIG_APPNAME";
    /**
     * Shares the same key string as APPNAME, so both names read and write the same entry.
     */
    public static final String PACKAGENAME                 = "_SAS_CONFIG_APPNAME";
    public static final String VERSION                     = "_SAS_CONFIG_VERSION";
    public static final String DEVICEID                    = "_SAS_CONFIG_DEVICEID";
    public static final String USER_DEVICE_NAME            = "_SAS_CONFIG_USER_DEVICE_NAME";
    public static final String USER_OS_VERSION             = "_SAS_CONFIG_USER_OS_VERSION";
    public static final String USER_APP_VERSION            = "_SAS_CONFIG_USER_APP_VERSION";
    public static final String USER_INFO                   = "_SAS_CONFIG_USER_INFO";
    public static final String OSVERSION                   = "_SAS_CONFIG_OSVERSION";
    public static final String PLATFORM_WINDOWS            = "_SAS_CONFIG_PLATFORM_WINDOWS";
    public static final String PLATFORM_MAC                = "_SAS_CONFIG_PLATFORM_MAC";
    public static final String PLATFORM_ANDROID            = "_SAS_CONFIG_PLATFORM_ANDROID";
    public static final String PLATFORM_LINUX              = "_SAS_CONFIG_PLATFORM_LINUX";
    /**
     * A plain, unsynchronized HashMap; the static initializer fills it before any other member can
     * use it.
     */
    private static HashMap settings = null;
    
    static {
        SASEnvironment.settings = new HashMap();
        setString("_SAS_CONFIG_VERSION", "2.6.5");
        setString("_SAS_CONFIG_DEVICEID", "");
        final String osName = System.getProperties().getProperty("os.name");
        // Called before branching so that non-Android platforms keep the default type; the Android
        // branch overrides it below.
        SASManager.initKeyStore(KeyStore.getDefaultType());
        // Case-insensitive prefix match, so "Mac OS X" matches; the length check keeps substring
        // from throwing on shorter names.
        if (osName.length() >= 3 && osName.substring(0, 3).compareToIgnoreCase("MAC") == 0) {
            setString("_SAS_CONFIG_APPNAME", "");
            setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_MAC");
            setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", "/Users/" + System.getProperties().getProperty("user.name") + "/Library/Preferences/NPKI/");
        }
        else if (osName.length() >= 7 && osName.substring(0, 7).compareToIgnoreCase("WINDOWS") == 0) {
            String drive = System.getProperties().getProperty("user.home");
            // The first character of the home path is taken as the drive letter, so a home under
            // "C:\Users\..." yields "C".
            drive = drive.substring(0, 1);
            String programFiles = drive.toUpperCase() + ":\\Program Files\\NPKI\\";
            String programFilesX86 = drive.toUpperCase() + ":\\Program Files (x86)\\NPKI\\";
            String locations = System.getProperties().getProperty("user.home") + "\\AppData\\LocalLow\\NPKI\\";
            // The search order is the user's LocalLow folder, then Program Files, then Program
            // Files (x86).
            locations = locations + ";" + programFiles + ";" + programFilesX86;
            setString("_SAS_CONFIG_APPNAME", "");
            setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_WINDOWS");
            setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", locations);
        }
        else {
            String vmName = System.getProperties().getProperty("java.vm.name");
            String runtimeName = System.getProperties().getProperty("java.runtime.name");
            // Either the Dalvik VM name or the Android Runtime name marks the process as Android.
            if ("Dalvik".compareToIgnoreCase(vmName) == 0 || "Android Runtime".compareToIgnoreCase(runtimeName) == 0){
                final String path = Environment.getExternalStorageDirectory().getPath();
                setString("_SAS_CONFIG_APPNAME", "");
                setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_ANDROID");
                setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", path + "/NPKI/");
                // On Android the device id setting holds the device model name.
                setString("_SAS_CONFIG_DEVICEID", Build.MODEL);
                setString("_SAS_CONFIG_OSVERSION", Build.VERSION.RELEASE);
                SASManager.initKeyStore("AndroidKeyStore");
                setString("_SAS_CONFIG_USER_DEVICE_NAME", Build.MODEL);
                setString("_SAS_CONFIG_USER_OS_VERSION", Build.VERSION.RELEASE);
                setString("_SAS_CONFIG_USER_APP_VERSION", "");
                setString("_SAS_CONFIG_USER_INFO", "");
            }
            else {
                String homeFolders = "";
                try {
                    // listFiles returns null when /home/ is missing or unreadable; each
                    // subdirectory then adds "<dir>/NPKI/".
                    final File[] listFiles = new File("/home/").listFiles();
                    if (listFiles != null) {
                        for (int i = 0; i < listFiles.length; ++i) {
                            if (listFiles[i].isDirectory()) {
                                homeFolders = homeFolders + ";" + listFiles[i].getAbsolutePath() + "/NPKI/";
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (homeFolders.length() > 0) {
                    // Drops the leading separator, so ";/home/a/NPKI/;/home/b/NPKI/" becomes
                    // "/home/a/NPKI/;/home/b/NPKI/"; with no subdirectories the location stays "".
                    homeFolders = homeFolders.substring(1);
                }
                setString("_SAS_CONFIG_APPNAME", "");
                setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_LINUX");
                setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", homeFolders);
            }
        }
    }
    
    /**
     * Overwrites any existing value; storing null makes getString return "" for that key.
     */
    public static void setString(final String key, final String value) {
        SASEnvironment.settings.put(key, value);
    }
    
    public static String getString(final String key) {
        String value = (String) settings.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    public static void printProperties() {
        final Properties properties = System.getProperties();
        for (final Object next : properties.keySet()) {
            // Goes through Logger.log, so the output appears only when debugging, a thread buffer
            // or logger mode is active.
            Logger.log(next.toString() + " : " + properties.get(next).toString());
        }
    }

    public static void printEnv() {
        final Map<String, String> env = System.getenv();
        for (final String next : env.keySet()) {
            Logger.log(next + " : " + env.get(next));
        }
    }
    
    public static boolean isAndroid() {
    	// Compares the stored platform tag, so a later setString on PLATFORM changes the answer.
    	if (SASEnvironment.getString(SASEnvironment.PLATFORM).equals(SASEnvironment.PLATFORM_ANDROID)) {
    		return true;
    	}
    	return false;
    }
}
