package nz.co.brivonix.freecampingnz.work.commands;

/**
 * Told on the main thread how a command sent through {@link CommandManager} ended.
 */
public interface CommandCallback {
	/**
	 * One of the three is called per sent command, and only when a callback is set.
	 */
	public void commandSucceded(CommandBase command);
	public void commandFailed(CommandBase command);
	public void commandCancelled(CommandBase command);
}
