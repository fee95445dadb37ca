package com.welbera.device.support.multithreading.secondgeneration;

/**
 * 自定义任务类,{@link ThreadManager} 执行任务的时候你必须传递这个对象
 */
public class MyRunnable implements Runnable {

    /**
     * 任务是否被忽略, {@link ThreadManager} 取消或覆盖任务时
     * 将其设置为True
     */
    public boolean isCancel = false;

    /**
     * Does nothing by default; subclasses override it and should check isCancel, which
     * ThreadManager sets but never acts on.
     */
    @Override
    public void run() {
        
    }
}
