/*
 * On its own thread, writes the text area's content with CRLF line ends to the printer device
 * path, followed by a form feed. Empty or single-space text prints nothing.
 */
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/** imprimir en una impresora  el texto que muestra el TextArea 
    de la ventana principal */
class ImprimirTexto implements Runnable
{ TextArea ta = null;
  Thread hilo = null;   
  FileOutputStream fe = null;
  PrintWriter pe = null;
  String rimpre = "";
  
  public ImprimirTexto(TextArea ta)
  { this.ta = ta;
    hilo = new Thread(this);
    hilo.start();
  }
  
  /**
   * Turns each LF into CRLF, so "a\nb" becomes "a\r\nb".
   */
  public String impText(String s)
  { String s2 = "";
    for (int i=0;i < s.length();i++)
    if (s.charAt(i)=='\n') s2 = s2+"\r\n";
    else s2 = s2 + s.charAt(i);
    return s2;
  }

  
  public void fimprimir()
  { 
    rimpre = impText(ta.getText());
    try
    {fe = new FileOutputStream("lpt1:");}
    catch ( Exception e )
    {System.out.print("\07");
     return;
    }
    pe = new PrintWriter(fe);
    if (ta.getText().equals("") || ta.getText().equals(" ")) {pe.close(); return;}
    pe.println(rimpre);
    // The form feed makes the printer eject the page.
    pe.println("\f");
    pe.flush();
    pe.close();
  }
 
 public void run()
 { fimprimir();}

}
