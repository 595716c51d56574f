package kr.co.solledor.sasapi;

/**
 * One parallel request of asyncRun. It runs on a CloneSASManager that shares the manager's cookies
 * and SASSessions, and hands its reply to the manager as an abort result.
 */
public class ScriptRunTask implements Runnable {
	private SASManager manager = null;
	private int taskId = 0;
	private String request = null;

	public ScriptRunTask(SASManager manager, int taskId, String request) {
		this.manager = manager;
		this.taskId = taskId;
		this.request = request;
		synchronized (SASManager.class) {
			SASManager.pendingTasks++;
		}
	}

	public void run() {
		String reply = "";
		try {
			CloneSASManager clone = CloneSASManager.getInstance();
			clone.cancel(manager.disconnected);
			clone.setScriptEngine(manager.scriptEngine);
			clone.setSasLogger(manager.loggerListener);
			reply = clone.run(taskId, request);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (SASManager.class) {
				SASManager.activeTasks++;
				manager.dispatchResult(taskId, reply, true);
			}
		}
	}
}
