/*
 * Checks Task's lifecycle through small subclasses. Counter loops until its limit or a stop.
 * Recorder logs the listener events it hears and counts down once paused. Hesitant stalls inside
 * its first pauseThread until released. The tests cover the state sequence, running on a new
 * thread, progress reports, pause timing, stopping while paused, calls that land before a pause is
 * taken, and duplicate listeners.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class TaskTest {

	/** Counts steps until it reaches its limit or is stopped. */
	static class Counter extends Task {
		final int limit;
		/**
		 * Volatile because steps is counted on the task's thread while the test thread reads it.
		 */
		volatile int steps;
		volatile Thread thread;

		Counter(int limit) {
			this.limit = limit;
		}

		@Override
		protected void run() {
			thread = Thread.currentThread();
			// With limit Integer.MAX_VALUE, this loop ends only through a stop.
			while (steps < limit && !shouldStop()) {
				tryPause();
				steps++;
			}
		}
	}

	/** Records the lifecycle events it hears. */
	static class Recorder extends TaskAdapter {
		/**
		 * Synchronized because events may be added from the task's thread while the test thread
		 * reads the list.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Lets a test wait until onTaskPaused has fired, not just until pause was asked for.
		 */
		final CountDownLatch paused = new CountDownLatch(1);

		@Override
		public void onTaskStarted() {
			events.add("started");
		}

		@Override
		public void onTaskPausing() {
			events.add("pausing");
		}

		@Override
		public void onTaskPaused() {
			events.add("paused");
			paused.countDown();
		}

		@Override
		public void onTaskResuming() {
			events.add("resuming");
		}

		@Override
		public void onTaskResumed() {
			events.add("resumed");
		}

		@Override
		public void onTaskStopping() {
			events.add("stopping");
		}

		@Override
		public void onTaskStopped() {
			events.add("stopped");
		}
	}

	/** Holds back on its way into its first pause until let go, so that a call can come first. */
	static class Hesitant extends Task {
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);

		@Override
		protected void run() {
			// Keeps calling tryPause until the override below has been entered and has counted
			// reached down.
			while (reached.getCount() > 0) {
				tryPause();
			}
		}

		@Override
		protected void pauseThread() {
			reached.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				// An interrupt skips the pause entirely.
				return;
			}
			super.pauseThread();
		}
	}

	/**
	 * Polls every millisecond and has no timeout of its own, so it relies on the calling test's
	 * timeout.
	 */
	static void awaitState(Task task, Task.State state) throws InterruptedException {
		while (task.getState() != state) {
			Thread.sleep(1);
		}
	}

	@Test
	public void runsToItsEndAndIgnoresCallsOnceStopped() {
		final List<Task.State> states = new ArrayList<Task.State>();
		Task task = new Task() {
			@Override
			protected void run() {
				// Records the state seen from inside run, which the test expects to be RUNNING.
				states.add(getState());
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		states.add(task.getState());
		task.start();
		states.add(task.getState());
		// These calls come after run has ended, and the test expects them to add no events beyond
		// started and stopped.
		task.pause();
		task.resume();
		task.stop();
		assertEquals(Arrays.asList(Task.State.NOT_STARTED, Task.State.RUNNING, Task.State.STOPPED), states);
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test
	public void runsInTheBackground() throws InterruptedException {
		Counter task = new Counter(1000);
		Thread thread = task.startOnNewThread();
		thread.join();
		assertSame(thread, task.thread);
		assertEquals(1000, task.steps);
	}

	@Test
	public void reportsProgressOnlyWhenItChanges() {
		final List<Float> reported = new ArrayList<Float>();
		Task task = new Task() {
			@Override
			protected void run() {
				setProgress(0.5f);
				// The repeated 0.5 must not be reported again, so the expected reports are just
				// 0.5 and 1.
				setProgress(0.5f);
				setProgress(1f);
			}
		};
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onProgressChanged(float progress) {
				// This listener removes itself during a callback, and the other listener must
				// still receive every change.
				task.removeTaskListener(this);
			}
		});
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onProgressChanged(float progress) {
				reported.add(progress);
			}
		});
		// The estimate is expected to be -1 before any progress and 0 once progress reaches 1.
		assertEquals(-1, task.getEstimatedTimeRemaining());
		task.start();
		assertEquals(Arrays.asList(0.5f, 1f), reported);
		assertEquals(1f, task.getProgress(), 0f);
		assertEquals(0, task.getEstimatedTimeRemaining());
	}

	@Test(timeout = 10000)
	public void pausesAndResumesLeavingThePauseOutOfTheElapsedTime() throws InterruptedException {
		Counter task = new Counter(Integer.MAX_VALUE);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		long begin = System.currentTimeMillis();
		Thread thread = task.startOnNewThread();
		awaitState(task, Task.State.RUNNING);
		task.pause();
		// A second pause is expected to add no second pausing or paused event.
		task.pause();
		recorder.paused.await();
		int steps = task.steps;
		Thread.sleep(100);
		// Steps unchanged across the 100 ms sleep show that the thread is really paused.
		assertEquals(steps, task.steps);
		task.resume();
		while (task.steps == steps) {
			Thread.sleep(1);
		}
		task.stop();
		thread.join();
		long wall = System.currentTimeMillis() - begin;
		assertEquals(Arrays.asList("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped"),
				recorder.events);
		// Elapsed time must leave out the 100 ms spent paused, so it stays at or below wall minus
		// 100.
		assertTrue(task.getElapsedTime() <= wall - 100);
	}

	@Test(timeout = 10000)
	public void stopsAPausedTask() throws InterruptedException {
		Counter task = new Counter(Integer.MAX_VALUE);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThread();
		task.pause();
		recorder.paused.await();
		task.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, task.getState());
		// Fewer steps than the limit show that the run ended through the stop.
		assertTrue(task.steps < task.limit);
	}

	@Test(timeout = 10000)
	public void resumesOrStopsAPauseNotYetTaken() throws InterruptedException {
		Hesitant resumed = new Hesitant();
		Thread thread = resumed.startOnNewThread();
		awaitState(resumed, Task.State.RUNNING);
		resumed.pause();
		resumed.reached.await();
		// The resume lands before the pause is taken, so the state is expected to stay RUNNING,
		// and the loop then exits because reached is already zero.
		resumed.resume();
		assertEquals(Task.State.RUNNING, resumed.getState());
		resumed.go.countDown();
		thread.join();

		Hesitant stopped = new Hesitant();
		thread = stopped.startOnNewThread();
		awaitState(stopped, Task.State.RUNNING);
		stopped.pause();
		stopped.reached.await();
		// The stop lands before the pause is taken, and the task must still end STOPPED once go is
		// released.
		stopped.stop();
		stopped.go.countDown();
		thread.join();
		assertEquals(Task.State.STOPPED, stopped.getState());
	}

	@Test
	public void hearsAListenerOnceAndRemovesIt() {
		Counter task = new Counter(1);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		// Adding the same listener twice is expected to deliver each event to it only once.
		task.addTaskListener(recorder);
		task.start();
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
		assertTrue(task.removeTaskListener(recorder));
		// The second removal returns false because the listener is already gone.
		assertFalse(task.removeTaskListener(recorder));
	}
}
