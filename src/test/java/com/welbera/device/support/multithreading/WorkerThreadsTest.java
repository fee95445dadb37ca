/*
 * Checks two worker-thread behaviours. A ThreadManager that is cancelled before any task is posted
 * still accepts and runs later posts. On a first-generation MyThread, a task posted while a busy
 * task ignores interruption starts without the interrupt flag still set. Each wait is a
 * CountDownLatch bounded at two seconds, so a task that never runs fails the assert instead of
 * hanging the test.
 */
package com.welbera.device.support.multithreading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbera.device.support.multithreading.firstgeneration.MyRunnable;
import com.welbera.device.support.multithreading.firstgeneration.MyThread;
import com.welbera.device.support.multithreading.secondgeneration.ThreadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadsTest {

	/** 没有默认取消任务时取消, 之后投递的任务照样执行 */
	@Test
	public void taskPostedAfterCancelWithoutCancelTaskRuns() throws Exception {
		ThreadManager manager = new ThreadManager(ThreadManager.MultitaskingHandlerMode.REFUSE);
		// Cancel is called while nothing is queued and no cancel task has been set.
		manager.cancel();
		final CountDownLatch ran = new CountDownLatch(1);
		assertTrue(manager.post(new com.welbera.device.support.multithreading.secondgeneration.MyRunnable() {
			public void run() {
				ran.countDown();
			}
		}));
		assertTrue(ran.await(2, TimeUnit.SECONDS));
	}

	/** 覆盖模式: 新任务覆盖不理会中断的旧任务后, 自己不带着中断标志开始 */
	@Test
	public void coveringTaskDoesNotStartInterrupted() throws Exception {
		MyThread thread = new MyThread();
		final CountDownLatch busy = new CountDownLatch(1);
		final AtomicBoolean release = new AtomicBoolean();
		thread.post(new MyRunnable() {
			public void executeTask() {
				busy.countDown();
				// The spin reads an AtomicBoolean so it sees the test thread's release, and it
				// never checks Thread.interrupted, so the covering post cannot end it early.
				while (!release.get()) {
					// a task that does not look at the interrupt flag
				}
			}
		});
		assertTrue(busy.await(2, TimeUnit.SECONDS));
		final boolean[] interrupted = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		thread.post(new MyRunnable() {
			public void executeTask() {
				try {
					// If the worker still carried the interrupt aimed at the first task, this
					// sleep would throw at once and set the flag.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					interrupted[0] = true;
				}
				done.countDown();
			}
		});
		release.set(true);
		assertTrue(done.await(2, TimeUnit.SECONDS));
		// The worker's write to interrupted[0] is ordered before this read by done's countDown and
		// await.
		assertFalse(interrupted[0]);
	}
}
