/*
 * Runs SASEnvironment under Robolectric with the runtime name set to the Android value. It checks
 * that the certificate folder, device and OS values come from Android's Environment and Build. It
 * then runs an Echo request, first without a context and then after SASManager.setContext, and
 * checks that only the second run succeeds.
 */
package kr.co.solledor.sasapi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.TestScripts;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SASEnvironment's Android branch: the property must be set before SASEnvironment loads. Robolectric
 * shares a sandbox (class loader) among test classes of one config, so this one takes a config of its
 * own (a package list naming no class): SASEnvironment and SASManager load fresh here and stay here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.solledor.sasapi.common.android.")
public class SASEnvironmentAndroidTest {
	/**
	 * KEY is the system property that is spoofed. REQ asks the Sample class for its Echo job with
	 * input "x".
	 */
	static final String KEY = "java.runtime.name", REQ = "{\"Module\":\"sample\",\"Class\":\"Sample\",\"Job\":\"Echo\",\"Input\":\"x\"}";
	static String old;

	@BeforeClass
	public static void android() { old = System.setProperty(KEY, "Android Runtime"); }

	@AfterClass
	public static void restore() {
		// If the property was absent before, it is cleared rather than set, so later test classes
		// do not see the Android runtime name.
		if (old == null) System.clearProperty(KEY); else System.setProperty(KEY, old);
	}

	static JSONObject run() throws Exception {
		// run unwraps only the Output object from the JSON response string.
		JSONObject o = (JSONObject) JSONValue.parse(SASManager.getInstance(false).run(0, REQ));
		return (JSONObject) o.get("Output");
	}

	@Test
	public void androidBranch() throws Exception {
		assertTrue(SASEnvironment.isAndroid());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/NPKI/", SASEnvironment.getString(SASEnvironment.LOCATIONOFCERTIFICATE));
		assertEquals(Build.MODEL, SASEnvironment.getString(SASEnvironment.DEVICEID));
		assertEquals(Build.VERSION.RELEASE, SASEnvironment.getString(SASEnvironment.OSVERSION));
		// The user device name and OS version are checked together, as the concatenation of model
		// and release.
		assertEquals(Build.MODEL + Build.VERSION.RELEASE, SASEnvironment.getString(SASEnvironment.USER_DEVICE_NAME) + SASEnvironment.getString(SASEnvironment.USER_OS_VERSION));
		TestScripts.start();
		// With no context set, the request fails with 80000002.
		assertEquals("80000002", run().get("ErrorCode"));
		Application app = RuntimeEnvironment.getApplication();
		SASManager.setContext(app);
		// After setContext, APPNAME comes from the application's package name.
		assertEquals(app.getPackageName(), SASEnvironment.getString(SASEnvironment.APPNAME));
		JSONObject out = run();
		assertEquals("00000000", out.get("ErrorCode"));
		// A successful Echo returns the request's Input inside Result.
		assertEquals("x", ((JSONObject) out.get("Result")).get("Input"));
	}
}
