/*
 * Runs a group of sub tasks, each on its own thread, and drives their lifecycle from the parent. A
 * subclass adds SubTask instances with addTask, and its run calls executeTasks, which starts every
 * sub task and blocks until all their threads end. pause, resume and stop forward the request to
 * each sub task. Each then blocks the caller until every sub task reports the matching state,
 * using a one-shot listener per sub task to wake a lock local to that call. Each SubTask progress
 * update sets the parent's progress to the mean over all sub tasks.
 */
package talrivia;

import java.util.ArrayList;
import java.util.List;

public abstract class MultithreadedTask extends Task {

	/**
	 * Sub tasks in the order added; read by executeTasks, by the lifecycle methods and by every
	 * SubTask's progress average.
	 */
	private final List<Task> tasks;

	public MultithreadedTask() {
		tasks = new ArrayList<Task>();
	}

	/**
	 * Starts all sub tasks before joining any, so they run in parallel; the call returns once each
	 * thread has ended. An interrupt prints its trace and skips the joins not yet done.
	 */
	protected final void executeTasks() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Task task : tasks) {
			threads.add(task.startOnNewThread());
		}
		try {
			for (Thread thread : threads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		if (getState() != State.PAUSED && getState() != State.STOPPING
				&& getState() != State.STOPPED) {
			dispatchPausing();

			// A fresh lock per call, so a listener left from an earlier call notifies its own lock
			// and cannot wake this waiter.
			final Object PAUSE_LOCK = new Object();
			for (final Task task : tasks) {
				// It wakes the waiter when this sub task pauses or stops, then removes itself.
				// Removing itself during dispatch works because the listener list is iterated over
				// a snapshot.
				task.addTaskListener(new TaskAdapter() {
					@Override
					public void onTaskPaused() {
						synchronized (PAUSE_LOCK) {
							PAUSE_LOCK.notify();
						}
						task.removeTaskListener(this);
					}

					@Override
					public void onTaskStopped() {
						synchronized (PAUSE_LOCK) {
							PAUSE_LOCK.notify();
						}
						task.removeTaskListener(this);
					}
				});
				task.pause();
			}
			synchronized (PAUSE_LOCK) {
				// The scan stops at the first sub task not yet PAUSED or STOPPED, so paused ends
				// true only when all are, and stays true with no sub tasks. State is re-read after
				// each wake, and a sub task sets its state before notifying, so a notify sent
				// before the wait is not lost.
				boolean paused = true;
				while (true) {
					for (Task task : tasks) {
						paused = task.getState() == State.PAUSED
								|| task.getState() == State.STOPPED;
						if (!paused) {
							break;
						}
					}
					if (!paused) {
						try {
							PAUSE_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}
			}

			dispatchPaused();
		}
	}

	public void resume() {
		if (getState() != State.RUNNING && getState() != State.STOPPING
				&& getState() != State.STOPPED) {
			dispatchResuming();

			final Object RESUME_LOCK = new Object();
			for (final Task task : tasks) {
				task.addTaskListener(new TaskAdapter() {
					@Override
					public void onTaskResumed() {
						synchronized (RESUME_LOCK) {
							RESUME_LOCK.notify();
						}
						task.removeTaskListener(this);
					}

					@Override
					public void onTaskStopped() {
						synchronized (RESUME_LOCK) {
							RESUME_LOCK.notify();
						}
						task.removeTaskListener(this);
					}
				});
				task.resume();
			}
			// Same handshake as pause, but waits for every sub task to be RUNNING or STOPPED.
			synchronized (RESUME_LOCK) {
				boolean resumed = true;
				while (true) {
					for (Task task : tasks) {
						resumed = task.getState() == State.RUNNING
								|| task.getState() == State.STOPPED;
						if (!resumed) {
							break;
						}
					}
					if (!resumed) {
						try {
							RESUME_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}
			}

			dispatchResumed();
		}
	}

	public void stop() {
		if (getState() != State.STOPPING && getState() != State.STOPPED) {
			// A paused parent is resumed first, so sub tasks blocked in a pause can wake and see
			// the stop request.
			if (getState() == State.PAUSED) {
				resume();
			}

			dispatchStopping();
			// Sets the parent's own flag for its run to read through shouldStop. The parent itself
			// reaches STOPPED only when its run returns.
			requestStop = true;

			final Object STOP_LOCK = new Object();
			for (final Task task : tasks) {
				task.addTaskListener(new TaskAdapter() {
					@Override
					public void onTaskStopped() {
						synchronized (STOP_LOCK) {
							STOP_LOCK.notify();
						}
						task.removeTaskListener(this);
					}
				});
				task.stop();
			}
			// Waits until every sub task is STOPPED, that is, until its run has returned.
			synchronized (STOP_LOCK) {
				boolean stopped = true;
				while (true) {
					for (Task task : tasks) {
						stopped = task.getState() == State.STOPPED;
						if (!stopped) {
							break;
						}
					}
					if (!stopped) {
						try {
							STOP_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}
			}
		}
	}

	protected final List<Task> getTasks() {
		return tasks;
	}

	protected void addTask(SubTask task) {
		tasks.add(task);
	}

	/**
	 * A sub task bound to the enclosing parent, whose task list it reads to compute the average.
	 */
	protected abstract class SubTask extends Task {

		@Override
		public void setProgress(float progress) {
			super.setProgress(progress);

			// The parent's progress is the average over all sub tasks
			float totalProgress = 0;
			int taskCount = tasks.size();
			for (int i = 0; i < taskCount; i++) {
				totalProgress += tasks.get(i).getProgress();
			}
			// Example: two sub tasks at 0.5 and 1.0 give the parent 0.75. The parent's setProgress
			// notifies only if the mean changed.
			MultithreadedTask.this.setProgress(totalProgress / taskCount);
		}
	}
}
