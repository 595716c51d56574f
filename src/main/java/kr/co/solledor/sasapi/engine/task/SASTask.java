/*
 * Runs a request synchronously through a SASManager and returns its output. It uses the manager
 * stored for the session id in the static map, or obtains a new one otherwise. Any exception
 * yields an 8000F104 error JSON with a localized message.
 */
package kr.co.solledor.sasapi.engine.task;

import java.util.HashMap;
import java.util.Iterator;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.util.MultiLang;

public class SASTask implements Runnable {

	private static HashMap sessions = new HashMap();
	private static SASTask instance = null;
	
	public static String run(String sid, String data) {
		// Locks on the class so concurrent first calls start only one once-a-second background
		// thread.
		synchronized (SASTask.class) {
			if (instance == null) {
				instance = new SASTask();
				instance.start();
			}
		}
		
		try {
			SASManager ms = null;
			
			if (sessions.containsKey(sid)) {
				ms = (SASManager)sessions.get(sid);
			} else {
				ms = SASManager.getInstance(false);
			}
			return ms.run(0, data);

		} catch (Exception e) {
			e.printStackTrace();
			
			return "{\"Output\":{\"ErrorCode\":\"8000F104\",\"ErrorMessage\":\"" + MultiLang.getErrorMessage("8000F104", "") + "\"}}";
		}
	}
	
	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			
			Iterator i = sessions.values().iterator();
			System.out.println("--------------------------------------");
			while (i.hasNext()) {
				i.next();
			}
			System.out.println("--------------------------------------");
		}
	}
	
}
