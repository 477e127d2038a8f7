import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

/** ventana de error cuando no se puede crear el archivo */
class ErrorGuardar extends Dialog
{ static final long serialVersionUID = 0;
  
  public ErrorGuardar(Frame f,String titulo,String mensaje)
  { super(f,titulo,false);
    add("Center",new Label(mensaje));
    addWindowListener(new ErrorGuardarWindowAdapter(this));
    pack();
    setLocation(150,150);
    setVisible(true);
  }
}
