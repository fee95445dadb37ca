package com.welbera.device.support.multithreading.secondgeneration;

import java.util.LinkedList;

/**
 * 自定义线程管理类,拥有任务等待队列,由单独的线程依次执行任务
 * 如果执行任务时有任务被加进来,按 {@link MultitaskingHandlerMode} 覆盖或拒绝新任务
 */
public class ThreadManager {

    public enum MultitaskingHandlerMode {
        COVER, // 新任务覆盖旧任务,执行新任务,忽略旧任务
        REFUSE // 忽略新任务
    }
    /**
     * 该属性决定了handerMode 的类型
     */
    private MultitaskingHandlerMode mode;
    /**
     * 等待执行的任务队列
     */
    private LinkedList<MyRunnable> waitTaskQueue = new LinkedList<>();
    /**
     * 是否有任务正在执行中
     */
    private boolean isRunning = false;
    /**
     * 对象锁
     */
    private Object sync = new Object();
    /**
     * 执行任务的线程{@link ExecTaskThread}
     */
    private ExecTaskThread execTaskThread = new ExecTaskThread();
    /**
     * 取消任务,当{@link #mode} 为{@link MultitaskingHandlerMode#COVER} 时覆盖正在执行的任务后执行
     */
    private MyRunnable cancelTask;

    /**
     * A null mode is rejected at once, since post compares against it.
     */
    public ThreadManager(MultitaskingHandlerMode mode) {
        if(mode == null) throw new NullPointerException("MultitaskingHandlerMode不能为空");
        this.mode = mode;
    }

    /**
     * 投递一个任务
     */
    public boolean post(MyRunnable newTask) {
        // The queue and isRunning are only read and changed while holding sync, shared with the
        // worker.
        synchronized (sync) {
            // The queue counts as busy when tasks are waiting or the worker is inside a task.
            if(waitTaskQueue.size() > 0 || isRunning) {
                if(mode == MultitaskingHandlerMode.REFUSE) {
                    return false;
                }else if(mode == MultitaskingHandlerMode.COVER){
                    for(MyRunnable oldTask : waitTaskQueue) {
                        oldTask.isCancel = true;
                    }
                    if(isRunning) {
                        // The interrupt only stops the running task if it blocks or checks the
                        // interrupt flag.
                        execTaskThread.interrupt();
                        // The default cancel task, if set, is queued ahead of the new task so it
                        // runs first.
                        if(cancelTask != null)waitTaskQueue.offer(cancelTask);
                    }
                }
            }
            // In COVER mode, and in REFUSE mode when idle, the task is always accepted.
            waitTaskQueue.offer(newTask);
            // Wakes the worker if it is blocked in sync.wait on an empty queue.
            sync.notify();
            return true;
        }
    }
    /**
     * 使用默认取消对象
     */
    public void cancel() {
        // If no default cancel task was set, nothing is queued, only the waiting tasks cancelled.
        cancel(cancelTask);
    }

    /**
     * 取消当前任务
     * @param cancelTask 指定取消对象
     */
    public void cancel(MyRunnable cancelTask) {
        synchronized (sync) {
            for(MyRunnable oldTask : waitTaskQueue) {
                oldTask.isCancel = true;
            }
            if(isRunning) {
                execTaskThread.interrupt();
                // The running task may be waiting on the device, so the cancel runs on a thread
                // of its own instead of queueing behind it.
                new Thread(cancelTask).start();
            } else {
                // Queued after the cancelled tasks; a null cancel task is not queued, since a null
                // entry would read as an empty queue and hold back the tasks posted after it.
                if(cancelTask != null)waitTaskQueue.offer(cancelTask);
            }
            sync.notify();
        }
    }
    /**
     * 设置默认取消任务
     */
    public void setCancelTask(MyRunnable cancelTask) {
        this.cancelTask = cancelTask;
    }
    /**
     * Worker loop: takes one task, runs it outside the lock, then clears isRunning.
     */
    private class ExecTaskThread extends Thread {
        public ExecTaskThread() {
            // Starts from the field initializer, before the ThreadManager constructor body runs.
            start();
        }
        @Override
        public void run() {
            while (true) {
                try {
                    // 等待队列中有任务后取出执行
                    while (true) {
                        // An interrupt left over from a cancel makes sleep throw here, ending that
                        // round before a task is taken.
                        sleep(1);
                        Runnable task;
                        synchronized (sync) {
                            task = waitTaskQueue.poll();
                            // Waits on sync, giving up the lock, until post or cancel calls
                            // notify.
                            if(task == null) {
                                sync.wait();
                                continue;
                            }
                            isRunning = true;
                        }
                        // Run without holding sync, so post and cancel can act while the task
                        // runs.
                        task.run();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    synchronized (sync) {
                        // Cleared after every round, whether the task finished or threw.
                        isRunning = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
