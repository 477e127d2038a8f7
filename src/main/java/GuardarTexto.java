/*
 * Copies the text area's text when built, then on its own thread asks for a save path (log.txt
 * suggested) and writes that copy there. If the file cannot be created, it beeps and shows an
 * ErrorGuardar dialog.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/** guardar en un archivo el texto que muestra el TextArea de la ventana 
    principal */
class GuardarTexto implements Runnable
{
  Thread hilo = null;   
  FileOutputStream fe = null;
  PrintWriter pe = null;
  FileDialog fd = null;
  String sdirectorio="";
  Frame fr = null;
  String texto = "";
  
  public GuardarTexto(Frame f,TextArea ta)
  { fr = f;
    // The text is read here on the caller's thread, so lines added later are not saved.
    texto = ta.getText();
    hilo = new Thread(this);
    hilo.start();
  }
  
  public void fguardar()
  { fd = new FileDialog(fr,"Guardar en...",FileDialog.SAVE);
    fd.setFile("log.txt");
    fd.setLocation(150,150);
    fd.setVisible(true);
    sdirectorio = fd.getDirectory()+fd.getFile();
    // On cancel, getFile returns null and the save stops.
    if (fd.getFile() == null)
    {return;}
    try
    {fe = new FileOutputStream(sdirectorio);}   
    catch ( Exception e )
    {System.out.print("\07");
     new ErrorGuardar(fr,"Error","No puedo crear "+sdirectorio);
     return;
    }
    pe = new PrintWriter(fe);
    pe.println(texto);
    pe.flush();
    try
    {fe.close();
    }catch(Exception e)
    {System.out.print("\07");}
  }
 
 public void run()
 { fguardar();}

}
