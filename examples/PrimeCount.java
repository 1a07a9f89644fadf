/*
 * Counts primes below a bound by giving each sub task every shares-th number, starting at its own
 * share index. Hits go to one counter that all sub tasks share. main prints lifecycle events,
 * waits until some progress shows, then pauses, prints the progress, resumes and joins the thread
 * before printing the count and elapsed time.
 */
import java.util.concurrent.atomic.AtomicInteger;

import talrivia.MultithreadedTask;
import talrivia.TaskAdapter;

// Counts the primes below a bound, split over sub tasks that each test one share of the numbers.
// Run after a build: java -cp target/classes examples/PrimeCount.java 1000000 4
public class PrimeCount extends MultithreadedTask {

	private final int bound, shares;
	/**
	 * All sub tasks add to this counter at once, so it is an AtomicInteger; a plain int
	 * incremented from several threads could lose counts.
	 */
	private final AtomicInteger primes = new AtomicInteger();

	public PrimeCount(int bound, int shares) {
		this.bound = bound;
		this.shares = shares;
	}

	@Override
	protected void run() {
		for (int share = 0; share < shares; share++) {
			// Copies the loop variable, because the anonymous class below can only capture an
			// effectively final local.
			final int first = share;
			addTask(new SubTask() {
				@Override
				protected void run() {
					// Striding by shares splits the numbers without overlap: with bound 10 and
					// shares 4, share 1 tests 1, 5 and 9.
					for (int n = first; n < bound && !shouldStop(); n += shares) {
						tryPause();
						if (isPrime(n)) {
							primes.incrementAndGet();
						}
						// This sub task reports n / bound, so share 1 above reports 0.9 at n = 9.
						setProgress((float) n / bound);
					}
				}
			});
		}
		executeTasks();
	}

	private static boolean isPrime(int n) {
		if (n < 2) {
			return false;
		}
		// Testing while d * d <= n stops at the square root: for 49 the loop reaches d = 7 and
		// finds the factor.
		for (int d = 2; d * d <= n; d++) {
			if (n % d == 0) {
				return false;
			}
		}
		return true;
	}

	public static void main(String[] args) throws InterruptedException {
		PrimeCount task = new PrimeCount(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStarted() {
				System.out.println("started");
			}

			@Override
			public void onTaskPaused() {
				System.out.println("paused");
			}

			@Override
			public void onTaskResumed() {
				System.out.println("resumed");
			}

			@Override
			public void onTaskStopped() {
				System.out.println("stopped");
			}
		});
		Thread thread = task.startOnNewThread();
		// Polls until progress moves off zero or the thread has ended, so the pause below comes
		// after work has begun.
		while (task.getProgress() == 0 && thread.isAlive()) {
			Thread.sleep(1);
		}
		task.pause();
		System.out.println("progress at pause: " + task.getProgress());
		task.resume();
		thread.join();
		System.out.println(task.primes.get() + " primes below " + args[0] + ", in " + task.getElapsedTime() + " ms");
	}
}
