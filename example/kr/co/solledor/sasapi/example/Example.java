package kr.co.solledor.sasapi.example;

import kr.co.solledor.sasapi.SASManager;

/**
 * Runs one request through a module of the script server, e.g. the sample module of the stand-in:
 * -Ddevel.mode=true -Dlocal.ip=127.0.0.1:9000, arguments: the request JSON (default: sample Echo).
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String request = args.length > 0 ? args[0]
				: "{\"Module\":\"sample\",\"Class\":\"Sample\",\"Job\":\"Echo\",\"Input\":\"hello\"}";

		SASManager.initInstance();
		SASManager manager = SASManager.getInstance(false);
		System.out.println(manager.run(0, request));
		manager.release();
	}
}
