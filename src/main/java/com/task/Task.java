/*
 * Wraps a ThreadPoolExecutor whose queue is a bounded LinkedBlockingQueue. PutTask wraps each
 * com.task.Runnable so that whatever it throws is swallowed and never ends the worker thread.
 */
package com.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * 线程池
 * */
public final class Task {
	private final ThreadPoolExecutor executor;
	
	/**
	 * @param core       常驻线程数
	 * @param max        最大线程数
	 * @param queueSize  任务队列长度
	 * @param keepAlive  空闲线程存活时间(毫秒)
	 * */
	public Task(int core, int max, int queueSize, long keepAlive) {
		// Threads above core start only when the queue of queueSize is full; with max threads busy
		// and a full queue, execute rejects with RejectedExecutionException.
		executor = new ThreadPoolExecutor(core, max, keepAlive, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<java.lang.Runnable>(queueSize));
	}
	
	//加入任务，任务异常不影响线程
	public void PutTask(final Runnable runnable) {
		executor.execute(new java.lang.Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {}
			}
		});
	}
	
	//清空未执行的任务
	public void clearTask() {
		// Drops only queued tasks; running ones finish.
		executor.getQueue().clear();
	}
}
