/*
 * Base for work that runs on the calling thread or a new one and can be paused, resumed and
 * stopped cooperatively. The control methods only set volatile request flags and state. The body
 * in run must call tryPause and check shouldStop, and pauseThread then blocks the worker on
 * LIFECYCLE_LOCK until resume notifies it. Every state change goes through a dispatch method that
 * records timing, sets state and sends the matching callback to each listener under LISTENER_LOCK.
 * The recorded start, pause and end times feed the elapsed and remaining time estimates.
 */
package talrivia;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task {

	private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();
	/**
	 * Volatile because control calls on other threads read it while the worker thread writes it.
	 */
	private volatile State state = State.NOT_STARTED;
	private float progress = 0f;
	/**
	 * Wall-clock milliseconds. totalPauseTime sums every finished pause, so elapsed time leaves it
	 * out.
	 */
	private long startTime, lastPauseTime, totalPauseTime, endTime;
	private final Object LIFECYCLE_LOCK = new Object();
	protected final Object LISTENER_LOCK = new Object();
	protected volatile boolean requestPause = false;
	protected volatile boolean requestStop = false;

	/**
	 * Runs on the worker thread and does nothing unless a pause is pending and no stop is. After
	 * reporting PAUSED it waits until resume moves the state to RESUMING, which ends the loop,
	 * then reports RUNNING. An interrupt ends the wait and restores the flag, and the resumed
	 * callback is then skipped.
	 */
	protected void pauseThread() {
		synchronized (LIFECYCLE_LOCK) {
			try {
				if (!requestPause || requestStop) {
					return;
				}
				dispatchPaused();
				while (state == State.PAUSED) {
					LIFECYCLE_LOCK.wait();
				}
				dispatchResumed();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
        }
	}

	protected void tryPause() {
		if (requestPause) {
			pauseThread();
		}
	}

	protected boolean shouldStop() {
		return requestStop;
	}

	/**
	 * The task body; pause and stop take effect only where it calls tryPause and checks
	 * shouldStop.
	 */
	protected abstract void run();

	/**
	 * Runs the body on the calling thread, between the started and stopped callbacks.
	 */
	public void start() {
		dispatchStarted();
		run();
		dispatchStopped();
	}

	public Thread startOnNewThread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				start();
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Only flags the request; the worker pauses at its next tryPause. PAUSING is not sent again
	 * while already pending.
	 */
	public void pause() {
		if (state != State.PAUSED && state != State.STOPPING
				&& state != State.STOPPED) {
			if (state != State.PAUSING) {
				dispatchPausing();
			}
			requestPause = true;
		}
	}

	public void resume() {
		if ((state != State.RUNNING || requestPause) && state != State.STOPPING
				&& state != State.STOPPED) {
			synchronized (LIFECYCLE_LOCK) {
				// True when the worker has not reached pauseThread yet, or has already left it. In
				// that case nothing else will send resumed, so this call sets RUNNING and sends
				// it.
				boolean notTaken = state == State.PAUSING || state == State.RUNNING;
				requestPause = false;
				if(state != State.RESUMING) {
					dispatchResuming();
				}
				// Wakes a worker waiting in pauseThread; with no worker waiting, the notify has no
				// effect.
				LIFECYCLE_LOCK.notify();
				if (notTaken) {
					// The task's thread is not held in a pause (not yet taken, or over): it sends no resumed
					state = State.RUNNING;
					sendOnTaskResumed();
				}
			}
		}
	}

	public void stop() {
		synchronized (LIFECYCLE_LOCK) {
			// A paused worker is woken first, since it would otherwise never leave pauseThread to
			// see the stop flag.
			if (state == State.PAUSED) {
				resume();
			}
			if (state != State.STOPPING && state != State.STOPPED) {
				dispatchStopping();
			}
			requestStop = true;
		}
	}

	private void dispatchStarted() {
		startTime = System.currentTimeMillis();
		state = State.RUNNING;
		sendOnTaskStarted();
	}

	protected void dispatchPausing() {
		state = State.PAUSING;
		sendOnTaskPausing();
	}

	protected void dispatchPaused() {
		requestPause = false;
		lastPauseTime = System.currentTimeMillis();
		state = State.PAUSED;
		sendOnTaskPaused();
	}

	protected void dispatchResuming() {
		state = State.RESUMING;
		sendOnTaskResuming();
	}

	protected void dispatchResumed() {
		totalPauseTime += System.currentTimeMillis() - lastPauseTime;
		state = State.RUNNING;
		sendOnTaskResumed();
	}

	protected void dispatchStopping() {
		state = State.STOPPING;
		sendOnTaskStopping();
	}

	private void dispatchStopped() {
		endTime = System.currentTimeMillis();
		state = State.STOPPED;
		sendOnTaskStopped();
	}

	/**
	 * Duplicates are ignored, so a listener gets each callback once.
	 */
	public void addTaskListener(TaskListener taskListener) {
		if (!taskListeners.contains(taskListener)) {
			taskListeners.add(taskListener);
		}
	}

	public boolean removeTaskListener(TaskListener taskListener) {
		return taskListeners.remove(taskListener);
	}

	public long getElapsedTime() {
		switch (state) {
		case NOT_STARTED:
			return 0;
		case PAUSED:
			// Reduces to lastPauseTime - startTime - totalPauseTime, frozen at the start of the
			// pause. For example, a task started at 0 and paused at 10000 after 2000 ms of earlier
			// pauses gives 8000.
			return (System.currentTimeMillis() - startTime)
					- (System.currentTimeMillis() - lastPauseTime)
					- totalPauseTime;
		case STOPPED:
			return (endTime - startTime) - totalPauseTime;
		default:
			return (System.currentTimeMillis() - startTime) - totalPauseTime;
		}
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Listeners are told only when the value changes.
		if (this.progress != progress) {
			this.progress = progress;
			sendOnProgressChanged(progress);
		}
	}

	public State getState() {
		return state;
	}

	protected long getTotalPauseTime() {
		return totalPauseTime;
	}

	public long getEstimatedTimeRemaining() {
		if (state != State.STOPPED) {
			// Scales elapsed time by the fraction left. For example, 3000 ms at progress 0.25
			// gives 3000 / 0.25 * 0.75 = 9000. Returns -1 at progress 0, where no rate is known.
			return progress != 0 ? (long) (getElapsedTime() / (double) progress * (1f - progress))
					: -1;
		} else {
			return 0;
		}
	}

	/**
	 * Iterates a snapshot of the copy-on-write list, so a listener may remove itself inside its
	 * callback. Holding LISTENER_LOCK keeps sends from different threads from interleaving.
	 */
	private void sendOnTaskStarted() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStarted();
			}
		}
	}
	
	private void sendOnTaskPausing() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPausing();
			}
		}
	}
	
	private void sendOnTaskPaused() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPaused();
			}
		}
	}
	
	private void sendOnTaskResuming() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResuming();
			}
		}
	}
	
	private void sendOnTaskResumed() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResumed();
			}
		}
	}
	
	private void sendOnTaskStopping() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopping();
			}
		}
	}
	
	private void sendOnTaskStopped() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopped();
			}
		}
	}

	protected void sendOnProgressChanged(float progress) {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onProgressChanged(progress);
			}
		}
	}

	/**
	 * PAUSING, RESUMING and STOPPING mark a request that the worker has not yet acted on.
	 */
	public enum State {
		NOT_STARTED, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
	}
}
