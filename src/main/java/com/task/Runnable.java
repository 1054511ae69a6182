/*
 * Task body for Task.PutTask; run may throw any Throwable.
 */
package com.task;

/*
 * 线程池任务
 * */
public abstract class Runnable {
	public abstract void run() throws Throwable;
}
