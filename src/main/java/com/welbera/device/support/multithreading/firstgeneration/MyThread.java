/*
 * Runs posted MyRunnable tasks one at a time on its own Looper thread, which the constructor
 * starts. post first waits until run has created the handler. It then either cancels and replaces
 * queued tasks (COVER), or rejects the new task while any task is queued (REFUSE). A task stays in
 * the queue from posting until MyRunnable.run calls taskCompleted, so the queue also holds the
 * task that is running.
 */
package com.welbera.device.support.multithreading.firstgeneration;

import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MyThread extends Thread {

	public enum MultitaskingHandlerMode {
		COVER, // 新任务覆盖旧任务,执行新任务,忽略旧任务
		REFUSE // 忽略新任务
	}

	private ConcurrentLinkedQueue<MyRunnable> queue = new ConcurrentLinkedQueue<>();
	private volatile MyHandler handler;
	private MultitaskingHandlerMode multitaskingHandlerMode;

	public MyThread() {
		start();
		multitaskingHandlerMode = MultitaskingHandlerMode.COVER;
	}

	public MyThread(MultitaskingHandlerMode multitaskingHandlerMode) {
		start();
		this.multitaskingHandlerMode = multitaskingHandlerMode;
	}

	public synchronized boolean post(MyRunnable task) {
		// start() returns before run has built the handler, so this polls in 10 ms steps; an
		// interrupt during the wait is swallowed and the polling goes on.
		while (handler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Ignored.
			}
		}
		if (multitaskingHandlerMode == MultitaskingHandlerMode.COVER) {
			MyRunnable queuedTask;
			while ((queuedTask = queue.poll()) != null) {
				queuedTask.isCancel = true;
				if (queuedTask.isRunning) {
					// Interrupts this looper thread, which is the one running the task, so that
					// task can notice the interrupt.
					interrupt();
				}
			}
			queue.add(task);
			task.thread = this;
			handler.postTask(task);
			return true;
		} else if (multitaskingHandlerMode == MultitaskingHandlerMode.REFUSE) {
			// REFUSE accepts a task only when no earlier task is still queued or running; post is
			// synchronized, so two callers cannot both pass this check.
			if (queue.size() == 0) {
				queue.add(task);
				task.thread = this;
				handler.postTask(task);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new MyHandler(Looper.myLooper());
		boolean isExitByException = false;
		// A normal return from Looper.loop enters it again; an exception thrown out of it ends the
		// thread.
		while (!isExitByException) {
			try {
				Looper.loop();
			} catch (Exception e) {
				isExitByException = true;
			}
		}
	}

	void taskCompleted(MyRunnable myRunnable) {
		queue.remove(myRunnable);
	}
}
