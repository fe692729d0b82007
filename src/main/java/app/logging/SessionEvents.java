package app.logging;

import h.b.e_2;
import h.b.f_2;

public class SessionEvents {
	
	/**
	 * Created once when the class loads and shared as a single static constant.
	 */
	public static final e_2 finalizeSession = f_2.b("FINALIZE_SESSION");

}
