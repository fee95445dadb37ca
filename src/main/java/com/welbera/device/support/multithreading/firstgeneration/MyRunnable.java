package com.welbera.device.support.multithreading.firstgeneration;

import com.welbera.utils.LogUtil;

/**
 * Task run by MyThread; subclasses put their work in executeTask and check isCancel themselves,
 * since nothing here stops a cancelled task.
 */
public abstract class MyRunnable implements Runnable {

    public abstract void executeTask();

    public boolean isCancel = false;//是否取消任务
    boolean isRunning;//是否进入run方法
    MyThread thread;

    @Override
    public final void run() {

        // An interrupt that MyThread.post aimed at the task before this one is cleared here, so
        // this task does not start interrupted.
        Thread.interrupted();
        isRunning = true;
        try {
            // Any Exception is logged and swallowed, so the task still reports completion; Errors
            // escape, and then the task is never removed from the queue.
            executeTask();
        } catch (Exception e) {
            LogUtil.e(getClass().getSimpleName(), "任务中有未处理的异常抛出了!");
            e.printStackTrace();
        }
        // thread is set by MyThread.post before posting; running a task directly, without post,
        // fails here.
        thread.taskCompleted(this);

        //将运行状态置为false
        isRunning = false;

    }

}
