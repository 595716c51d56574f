/*
 * Runs ScriptManager against script files written under stubs/modules, once for interface version
 * 01 and once for 02. It checks fetching, names joined with '+', version tracking and refresh. The
 * interface version is static state for the whole process, so it is saved first and restored in
 * finally.
 */
package kr.co.solledor.sasapi.script;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import kr.co.solledor.sasapi.TestScripts;

public class ScriptManagerTest {

	@Test
	public void fetchesAndUpdatesScriptsOnBothInterfaceVersions() throws Exception {
		TestScripts.start();
		ScriptManager sm = ScriptManager.getInstance();
		String before = sm.getInterfaceVersion();
		// The nanoTime suffix gives names that no earlier run has cached.
		String tmp = "tmp" + System.nanoTime();
		try {
			for (String version : new String[] { "01", "02" }) {
				String name = tmp + version;
				File file = new File("stubs/modules/" + name + ".js");
				ScriptManager.setInterfaceVersion(version);
				Files.write(file.toPath(), "var a = 1;".getBytes());
				assertEquals("var a = 1;", sm.getScript(name, "GET"));
				// A name joined with '+' returns the scripts' texts concatenated in order.
				String joined = sm.getScript(name + "+plain", "POST");
				assertTrue(sm.getScriptContents("plain").contains("var plain"));
				assertEquals("var a = 1;" + sm.getScriptContents("plain"), joined);
				String first = sm.getScriptVersion(name);
				assertNotEquals("0000000000", first);

				// The same version: nothing changes.
				assertTrue(sm.updateScript(name));
				assertEquals(first, sm.getScriptVersion(name));

				// A new version reaches the cache through updateScript and updateAllScripts.
				Files.write(file.toPath(), "var a = 2;".getBytes());
				// After the file changes, GET still returns the cached text, while POST fetches
				// the new text and moves the version.
				assertEquals("var a = 1;", sm.getScript(name, "GET"));
				assertEquals("var a = 2;", sm.getScript(name, "POST"));
				assertNotEquals(first, sm.getScriptVersion(name));
				Files.write(file.toPath(), "var a = 3;".getBytes());
				// updateAllScripts brings the third text into the cache without any getScript
				// call.
				sm.updateAllScripts();
				assertEquals("var a = 3;", sm.getScriptContents(name));

				try {
					sm.updateScript(name + "missing");
					fail();
				} catch (ScriptNotFoundException expected) {
				}
			}
		} finally {
			new File("stubs/modules/" + tmp + "01.js").delete();
			new File("stubs/modules/" + tmp + "02.js").delete();
			ScriptManager.setInterfaceVersion(before);
		}
	}
}
