package com.welbera.device;

import android.os.Bundle;
import android.os.Handler;

import com.melvitix.jsunion.common.peripheral.Task;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 任务调度器，用来管理已提交的Task的调度 - 用来接取Task，并调用WelberaPeripheral进行业务处理.
 */
public class TaskDispatcher extends Thread {
	ArrayBlockingQueue<Task> taskQueue;
	WelberaPeripheral mBasePeripheral;
	boolean isCancle = false;
	Handler handler;
	Task currentTask;
	private static TaskDispatcher taskDispatcher;
	private TaskDispatcher(ArrayBlockingQueue<Task> taskQueue,
			WelberaPeripheral mBasePeripheral, Handler handler) {
		this.taskQueue = taskQueue;
		this.mBasePeripheral = mBasePeripheral;
		this.handler = handler;
		setPriority(Thread.MIN_PRIORITY+3);
	}

	/**
	 * Lazy singleton with no locking; later calls return the existing instance and ignore the
	 * arguments passed.
	 */
	public static TaskDispatcher getInstance(ArrayBlockingQueue<Task> taskQueue,
			WelberaPeripheral mBasePeripheral, Handler handler) {
		if(taskDispatcher==null){
			taskDispatcher = new TaskDispatcher(taskQueue, mBasePeripheral, handler);
			return taskDispatcher;
		}
		else{
			return taskDispatcher;
		}	
		
	}
	
	public void run() {
		while (!isCancle) {
			try {
				currentTask = taskQueue.take();
				if(isCancle)
					break;
				if (currentTask != null)
					mBasePeripheral.performanceTask(currentTask);
			} catch (InterruptedException e) {
				break;
			} catch (final Exception e) {
				e.printStackTrace();
				final Task failedTask = currentTask;
				if (failedTask == null)
					continue;
				// The error is delivered through the handler to the task that failed, on that
				// handler's thread; the message is null when the exception has none.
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
		// The interrupt ends a take() this thread is blocked in, so a dispatcher that the next
		// getInstance builds on the same queue gets its tasks.
		interrupt();
		taskDispatcher = null;
	}
}
