package nz.co.brivonix.freecampingnz.work.commands;

/**
 * A piece of work that {@link CommandManager} runs; its result goes to the callback, if one is set.
 */
public abstract class CommandBase {

	public static final int RESULT_SUCCEEDED = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_CANCELLED = 2;

	private CommandCallback m_callback;

	public void setCallback(CommandCallback callback) {
		m_callback = callback;
	}

	/**
	 * Does the work on the calling thread.
	 * @return one of the RESULT_ codes
	 */
	protected abstract int execute();

	/**
	 * Package-private: CommandManager calls it on the main thread. Any code besides SUCCEEDED and
	 * CANCELLED counts as a failure; with no callback set, the result is dropped.
	 */
	void notifyResult(int result) {
		if (m_callback == null)
			return;
		if (result == RESULT_SUCCEEDED)
			m_callback.commandSucceded(this);
		else if (result == RESULT_CANCELLED)
			m_callback.commandCancelled(this);
		else
			m_callback.commandFailed(this);
	}
}
