/*
 * Releases HttpTask sessions that are at least one full hour old. It reads each id's start time
 * from sessionTimes and releases the SASManager stored under that id in sessions. Both maps are
 * cleared of those ids afterwards. An id whose SASManager is missing or null is left in both maps.
 */
package kr.co.solledor.sasapi.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.scriptengine.ScriptEngine;

final class SessionCleanupTask implements Runnable {

	private HttpTask httpTask;

	SessionCleanupTask(HttpTask httpTask) {
		this.httpTask = httpTask;
	}
	
	@Override
	public final void run() {
		if (httpTask.sessionTimes == null || httpTask.sessionTimes.isEmpty()) {
			return;
		}

		Set<String> sessionIds = httpTask.sessionTimes.keySet();
		long curTime = new Date().getTime();
		List<String> removeSessionIdList = new ArrayList<String>();
		SASManager sasManager;

		try {
			for (String key : sessionIds) {
				// Integer division means diff is positive only after 3,600,000 ms or more; a
				// 59-minute-old session gives 0 and is kept.
				long diff = (curTime - httpTask.sessionTimes.get(key).getTime()) / 3600000; /* 1시간 */
				if (diff > 0) {
					if (httpTask.sessions.containsKey(key)) {
						sasManager = httpTask.sessions.get(key);
						if (sasManager != null) {
							ScriptEngine.contextEnter();
							sasManager.release();
							removeSessionIdList.add(key);
						}
					}
				}
			}

			// Removal happens in a second loop so the key set being iterated is not changed during
			// the first one.
			for (int i = 0; i < removeSessionIdList.size(); i++) {
				httpTask.sessions.remove(removeSessionIdList.get(i));
				httpTask.sessionTimes.remove(removeSessionIdList.get(i));
			}
		} catch (Exception e) {
			// An exception ends the whole pass, so sessions released before it stay in both maps
			// until the next run.
			e.printStackTrace();
		}
	}

}
