package com.welbera.device;

import android.os.Bundle;
import android.os.Handler;

import com.melvitix.jsunion.common.peripheral.Task;

import java.util.concurrent.ArrayBlockingQueue;

public class TaskDispatcherForCardMachine extends Thread {
	ArrayBlockingQueue<Task> taskQueue;
	WelberaPeripheral mBasePeripheral;
	boolean isCancle = false;
	Handler handler;
	Task currentTask;
	private static TaskDispatcherForCardMachine taskDispatcher;
	private TaskDispatcherForCardMachine(ArrayBlockingQueue<Task> taskQueue,
			WelberaPeripheral mBasePeripheral, Handler handler) {
		this.taskQueue = taskQueue;
		this.mBasePeripheral = mBasePeripheral;
		this.handler = handler;
		setPriority(Thread.MIN_PRIORITY+3);
	}

	/**
	 * Unlike TaskDispatcher, a later call swaps in the new handler and peripheral, so queued tasks
	 * run against the newest ones.
	 */
	public static TaskDispatcherForCardMachine getInstance(ArrayBlockingQueue<Task> taskQueue,
			WelberaPeripheral mBasePeripheral, Handler handler) {
		if(taskDispatcher==null){
			taskDispatcher = new TaskDispatcherForCardMachine(taskQueue, mBasePeripheral, handler);
		}
		else{
			taskDispatcher.handler = handler;
			taskDispatcher.mBasePeripheral = mBasePeripheral;
		}	
		return taskDispatcher;
		
	}
	
	public void run() {
		while (!isCancle) {
			try {
				currentTask = taskQueue.take();
				if(isCancle)
					break;
				if (currentTask != null)
					mBasePeripheral.performanceTaskForCardMachine(currentTask);
			} catch (InterruptedException e) {
				break;
			} catch (final Exception e) {
				e.printStackTrace();
				final Task failedTask = currentTask;
				if (failedTask == null)
					continue;
				// The failed task is kept for the runnable, so a newer task taken in between does
				// not receive this error.
				handler.post(new Runnable() {

					public void run() {

						Bundle bundle = new Bundle();
						bundle.putString("MSG", e.getMessage());
						failedTask.deliverError(bundle);
					}
				});
			}
		}
	}
	public void cancle(){
		isCancle = true;
		// The interrupt ends a take() this thread is blocked in, so a new instance on the shared
		// queue gets its tasks.
		interrupt();
		taskDispatcher = null;
	}
}
