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
		while (true) {
			try {
				// Cancellation is seen only once take() returns, so the first task taken after
				// cancel() is discarded instead of run.
				currentTask = taskQueue.take();
				if(isCancle)
					break;
				if (currentTask != null)
					mBasePeripheral.performanceTaskForCardMachine(currentTask);
			} catch (InterruptedException e) {
				break;
			} catch (final Exception e) {
				e.printStackTrace();
				if (currentTask == null)
					continue;
				// currentTask is read when the runnable runs, not when it is posted, so a newer
				// task taken in between may receive this error.
				handler.post(new Runnable() {

					public void run() {

						Bundle bundle = new Bundle();
						bundle.putString("MSG", e.getMessage());
						currentTask.deliverError(bundle);
					}
				});
			}
		}
	}
	public void cancle(){
		isCancle = true;
		// A new instance may be created while this thread is still waiting on the shared queue.
		taskDispatcher = null;
	}
}
