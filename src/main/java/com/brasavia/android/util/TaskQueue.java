package com.brasavia.android.util;

import java.util.LinkedList;

/**
 * One worker thread that runs queued tasks in order. A task handed in as a Thread is run on the
 * worker (its run() is called), never started.
 */
public class TaskQueue {

	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

	/**
	 * Each call starts another worker on the same queue; with two workers, tasks no longer run
	 * strictly in order.
	 */
	public void start() {
		Thread worker = new Thread() {
			public void run() {
				while (true) {
					Runnable task;
					synchronized (TaskQueue.this) {
						// A loop, not an if: wait() can return with the queue still empty, after a
						// spurious wake-up or a clear.
						while (tasks.isEmpty()) {
							try {
								TaskQueue.this.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						task = tasks.removeFirst();
					}
					try {
						// The task runs outside the lock, so addTask isn't blocked meanwhile. A
						// RuntimeException is logged and the worker goes on; an Error ends the
						// worker.
						task.run();
					} catch (RuntimeException e) {
						DebugLog.logError("TaskQueue", "task failed: " + e);
					}
				}
			}
		};
		worker.setName("TaskQueue");
		// As a daemon, the worker doesn't keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void addTask(Runnable task) {
		tasks.addLast(task);
		notify();
	}

	public synchronized void addTaskFirst(Runnable task) {
		tasks.addFirst(task);
		notify();
	}

	public synchronized int size() {
		return tasks.size();
	}

	/** Drops the waiting tasks; the worker goes on with the ones added later. */
	public synchronized void dumpAllTasksAndRestart() {
		// A task the worker has already taken still runs to its end.
		tasks.clear();
	}
}
