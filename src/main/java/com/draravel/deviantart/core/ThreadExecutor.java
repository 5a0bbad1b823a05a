/*
 * Single-instance Executor that starts a fresh thread below normal priority for each command, with
 * no pooling or limit.
 */
package com.draravel.deviantart.core;

import java.util.concurrent.Executor;

public class ThreadExecutor implements Executor {

	public static final Executor THREAD_EXECUTOR = new ThreadExecutor();

	private ThreadExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		Thread thread = new Thread(command);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}

}
