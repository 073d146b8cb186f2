/*
 * Runs a command's execute either on the caller's thread or on a fixed pool of two threads. Its
 * result is then posted to the main looper, so notifyResult and the callback always run on the
 * main thread. sharedManager lazily creates one shared instance.
 */
package nz.co.brivonix.freecampingnz.work.commands;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs commands, on a small pool of background threads when asked, and reports each result on the
 * main thread.
 */
public class CommandManager {

	private static final int MAX_THREADS = 2;
	private static CommandManager s_sharedManager;

	private Executor m_executor = Executors.newFixedThreadPool(MAX_THREADS);
	private Handler m_mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized CommandManager sharedManager() {
		if (s_sharedManager == null)
			s_sharedManager = new CommandManager();
		return s_sharedManager;
	}

	public void sendCommand(final CommandBase command, boolean inBackground) {
		Runnable work = new Runnable() {
			@Override
			public void run() {
				final int result = command.execute();
				// This is posted even when the work ran on the main thread, so the callback comes
				// only after sendCommand has returned.
				m_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						command.notifyResult(result);
					}
				});
			}
		};
		if (inBackground)
			m_executor.execute(work);
		else
			work.run();
	}
}
