/*
 * Checks MultithreadedTask through Sums, whose two Sum sub tasks each add 1..last and call
 * shouldStop and tryPause on every step. The tests run the task inline and on a new thread. They
 * pause once the small sum has stopped, and stop while paused. They assert the sums, the states
 * and the threads the sub tasks ran on.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultithreadedTaskTest {

	/** Sums 1..5 and 1..last over two sub tasks, sleeping stepMillis a step. */
	static class Sums extends MultithreadedTask {
		final Sum small, large;
		final long stepMillis;

		Sums(int last, long stepMillis) {
			this.stepMillis = stepMillis;
			small = new Sum(5);
			large = new Sum(last);
		}

		@Override
		protected void run() {
			addTask(small);
			addTask(large);
			executeTasks();
		}

		class Sum extends SubTask {
			final int last;
			/**
			 * Volatile because the sum and thread are written on a sub task's thread and read by
			 * the test thread.
			 */
			volatile long sum;
			volatile Thread thread;

			Sum(int last) {
				this.last = last;
			}

			@Override
			protected void run() {
				thread = Thread.currentThread();
				for (int i = 1; i <= last && !shouldStop(); i++) {
					tryPause();
					sum += i;
					// For last 100, step i reports i / 100, so the final step reports exactly 1.
					setProgress((float) i / last);
					try {
						Thread.sleep(stepMillis);
					} catch (InterruptedException e) {
						// An interrupt ends this sum early and leaves it partial.
						return;
					}
				}
			}
		}
	}

	@Test
	public void runsSubTasksOnTheirOwnThreads() {
		Sums task = new Sums(100, 0);
		task.start();
		// 15 is 1 + 2 + 3 + 4 + 5, and 5050 is 100 * 101 / 2, the totals when both sums run to
		// their ends.
		assertEquals(15, task.small.sum);
		assertEquals(5050, task.large.sum);
		assertNotSame(task.small.thread, task.large.thread);
		assertNotSame(Thread.currentThread(), task.small.thread);
		assertEquals(1f, task.getProgress(), 0f);
	}

	@Test(timeout = 10000)
	public void resumesOnceASubTaskHasFinished() throws InterruptedException {
		Sums task = new Sums(100, 10);
		Thread thread = task.startOnNewThread();
		// The small sum takes five 10 ms steps, so waiting for it to stop makes the pause come
		// after one sub task has already finished.
		TaskTest.awaitState(task.small, Task.State.STOPPED);
		task.pause();
		assertEquals(Task.State.PAUSED, task.getState());
		long sum = task.large.sum;
		// With 10 ms steps, a large sum unchanged across 50 ms shows that its sub task really
		// paused.
		Thread.sleep(50);
		assertEquals(sum, task.large.sum);
		task.resume();
		thread.join();
		assertEquals(15, task.small.sum);
		assertEquals(5050, task.large.sum);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void stopsEverySubTaskWhenPaused() throws InterruptedException {
		Sums task = new Sums(1000, 10);
		Thread thread = task.startOnNewThread();
		TaskTest.awaitState(task.small, Task.State.STOPPED);
		task.pause();
		task.stop();
		assertEquals(Task.State.STOPPED, task.small.getState());
		assertEquals(Task.State.STOPPED, task.large.getState());
		thread.join();
		// 500500 is the full sum of 1..1000, so a smaller value shows the stop cut the large sum
		// short.
		assertTrue(task.large.sum < 500500);
		assertTrue(task.shouldStop());
		assertEquals(Task.State.STOPPED, task.getState());
	}
}
