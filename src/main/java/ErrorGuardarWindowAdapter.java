import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes the given ErrorGuardar when its window close box is used.
 */
class ErrorGuardarWindowAdapter extends WindowAdapter 
{
	ErrorGuardarWindowAdapter(ErrorGuardar targetDialog1) {
		errorGuardar = targetDialog1;
	}

	public void windowClosing(WindowEvent windowevent) {
		errorGuardar.dispose();
	}

	final ErrorGuardar errorGuardar;
}
