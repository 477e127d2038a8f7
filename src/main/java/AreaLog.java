import java.awt.Label;
import java.awt.TextArea;

/** Muestra la informacion del Servidor Web en el TextArea de la 
    ventana principal de la aplicación */
class AreaLog
{
  /**
   * Methods are synchronized so that calls from different threads do not interleave their updates
   * to the text area or label.
   */
  TextArea t = null;
  Label lestado = null;
  
  public synchronized void setTexto(String s)
  { lestado.setText(s);
  }
  
  public AreaLog(TextArea ta, Label l)
  { t = ta;
    lestado = l;
  }

  public synchronized void verDatos(String dato)
  { 
   
    t.setText(dato+"\r\n"); 
  }

  public synchronized void anadirDatos(String dato)
  { 
    t.append(dato+"\r\n"); 
  }
}
