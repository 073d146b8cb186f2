package nz.co.brivonix.freecampingnz;

/**
 * Values shared by the app's web requests.
 */
public class CommonDefs {
	/**
	 * The app's tag in the user agent, so the site can tell in-app requests apart.
	 */
	public static final String USER_AGENT = "FreeCampingNZ-Android";
}
