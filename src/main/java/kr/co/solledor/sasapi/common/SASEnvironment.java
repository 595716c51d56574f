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
    private static HashMap settings = null;
    
    static {
        SASEnvironment.settings = new HashMap();
        setString("_SAS_CONFIG_VERSION", "2.6.5");
        setString("_SAS_CONFIG_DEVICEID", "");
        final String property = System.getProperties().getProperty("os.name");
        SASManager.initKeyStore(KeyStore.getDefaultType());
        if (property.length() >= 3 && property.substring(0, 3).compareToIgnoreCase("MAC") == 0) {
            setString("_SAS_CONFIG_APPNAME", "");
            setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_MAC");
            setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", "/Users/" + System.getProperties().getProperty("user.name") + "/Library/Preferences/NPKI/");
        }
        else if (property.length() >= 7 && property.substring(0, 7).compareToIgnoreCase("WINDOWS") == 0) {
            String s = System.getProperties().getProperty("user.home");
            s = s.substring(0, 1);
            String s2 = new StringBuilder(String.valueOf(s.toUpperCase())).append(":\\Program Files\\NPKI\\").toString();
            String s3 = new StringBuilder(String.valueOf(s.toUpperCase())).append(":\\Program Files (x86)\\NPKI\\").toString();
            String s4 = new StringBuilder(String.valueOf(System.getProperties().getProperty("user.home"))).append("\\AppData\\LocalLow\\NPKI\\").toString();
            s4 = new StringBuilder(String.valueOf(s4)).append(";").append(s2).append(";").append(s3).toString();
            setString("_SAS_CONFIG_APPNAME", "");
            setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_WINDOWS");
            setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", s4);
        }
        else {
            String property2 = System.getProperties().getProperty("java.vm.name");
            String property3 = System.getProperties().getProperty("java.runtime.name");
            if ("Dalvik".compareToIgnoreCase(property2) == 0 || "Android Runtime".compareToIgnoreCase(property3) == 0){
                final String path = Environment.getExternalStorageDirectory().getPath();
                setString("_SAS_CONFIG_APPNAME", "");
                setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_ANDROID");
                setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", String.valueOf(path) + "/NPKI/");
                setString("_SAS_CONFIG_DEVICEID", Build.MODEL);
                setString("_SAS_CONFIG_OSVERSION", Build.VERSION.RELEASE);
                SASManager.initKeyStore("AndroidKeyStore");
                setString("_SAS_CONFIG_USER_DEVICE_NAME", Build.MODEL);
                setString("_SAS_CONFIG_USER_OS_VERSION", Build.VERSION.RELEASE);
                setString("_SAS_CONFIG_USER_APP_VERSION", "");
                setString("_SAS_CONFIG_USER_INFO", "");
            }
            else {
                String s5 = "";
                try {
                    final File[] listFiles = new File("/home/").listFiles();
                    if (listFiles != null) {
                        for (int i = 0; i < listFiles.length; ++i) {
                            if (listFiles[i].isDirectory()) {
                                s5 = String.valueOf(s5) + ";" + listFiles[i].getAbsolutePath() + "/NPKI/";
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (s5.length() > 0) {
                    s5 = s5.substring(1);
                }
                setString("_SAS_CONFIG_APPNAME", "");
                setString("_SAS_CONFIG_PLATFORM", "_SAS_CONFIG_PLATFORM_LINUX");
                setString("_SAS_CONFIG_LOCATION_OF_CERTIFICATE", s5);
            }
        }
    }
    
    public static void setString(final String s, final String s2) {
        SASEnvironment.settings.put(s, s2);
    }
    
    public static String getString(final String s) {
        String s2 = (String) settings.get(s);
        if (s2 == null) {
            s2 = "";
        }
        return s2;
    }
    
    public static void printProperties() {
        final Properties properties = System.getProperties();
        for (final Object next : properties.keySet()) {
            Logger.log(String.valueOf(next.toString()) + " : " + properties.get(next).toString());
        }
    }

    public static void printEnv() {
        final Map<String, String> env = System.getenv();
        for (final String next : env.keySet()) {
            Logger.log(String.valueOf(next) + " : " + env.get(next));
        }
    }
    
    public static boolean isAndroid() {
    	if (SASEnvironment.getString(SASEnvironment.PLATFORM).equals(SASEnvironment.PLATFORM_ANDROID)) {
    		return true;
    	}
    	return false;
    }
}
