/*
 * Closes the given ErrorGuardar dialog by disposing it when its window is closed.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ErrorGuardarWindowAdapter extends WindowAdapter 
{
	ErrorGuardarWindowAdapter(ErrorGuardar dialogo) {
		errorGuardar = dialogo;
	}

	public void windowClosing(WindowEvent windowevent) {
		errorGuardar.dispose();
	}

	final ErrorGuardar errorGuardar;
}
