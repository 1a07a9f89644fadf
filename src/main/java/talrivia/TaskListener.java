/*
 * Callbacks a task sends on each lifecycle state change and each change of progress.
 */
package talrivia;

public interface TaskListener {
	
	public void onTaskStarted();
	public void onTaskPausing();
	public void onTaskPaused();
	public void onTaskResuming();
	public void onTaskResumed();
	public void onTaskStopping();
	public void onTaskStopped();
	public void onProgressChanged(float progress);
}
