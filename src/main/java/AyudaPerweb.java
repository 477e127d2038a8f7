/*
 * Shows a non-modal help window with the program's description of its settings and buttons. The
 * constructor builds the help text by appending to the header string, then puts it into a
 * read-only text area filling the dialog; closing the window disposes it.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** ventana de informacion de la aplicacion */
class AyudaPerweb extends Dialog
{ static final long serialVersionUID = 0;
  
  String texto = "Perweb 3.5   P. Ejemplo   http://www.sitio.example/personal/autor";
  
  TextArea ta = null;
  Font fuente = new Font("SansSerif", Font.BOLD, 10);
 
  public AyudaPerweb(Frame f,String s)
  {
    // The false flag makes the dialog non-modal, so the main window stays usable while help is
    // open.
    super(f,s,false);
    
    setBackground(new Color(220,220,240));
    
    setFont(fuente);
    setSize(600,430);
    setLocation(40,50);
    
    // Each append extends the header, so this order is the order shown; the text is set only once,
    // at the end of the constructor.
    texto+="\n\nServidor web http.\n\n";
    texto+="Página por defecto: página de inicio del sitio web. Es la página que se obtiene \n";
    texto+="cuando en el navegador no se especifica ninguna; es decir, cuando solicitamos\n";
    texto+="un URL como el siguiente:  http://host.subdominio.dominio \n\n";
    texto+="La carpeta donde se encuentra la página por defecto se convierte en la carpeta\n";
    texto+="raíz del sitio (wwwroot)\n\n";
    
    texto+="Puerto: puerto en el que se van atender las solicitudes. Por defecto se emplea el 80;\n";
    texto+="si se emplea otro puerto, en el navegador se debe especificar así:\n";
    texto+="http://host.subdominio.dominio:puerto \n\n";
    
    texto+="Marcando la casilla Recibir archivos se pueden enviar archivos al servidor: en una página web,\n";
    texto+="envio.htm, se debe especificar <FORM name=\"xxx\" ENCTYPE=\"multipart/form-data\" \n";
    texto+="action=\"envio.htm\" METHOD=\"post\">\n";
    texto+="<INPUT TYPE=\"FILE\" name=\"archivo\">\n";
    texto+="<INPUT TYPE=\"submit\" value=\"Enviar\" name=\"enviar\"></FORM>\n";
    texto+="Los archivos recibidos se guardan en el servidor en una carpeta, llamada upload,\n";
    texto+="que se crea donde se encuentre envio.htm.\n\n";
    
    
    texto+="Iniciar: inicia el servidor\n";
    texto+="Stop: detiene el servidor\n";
    texto+="Ver peticiones: visualiza las peticiones en el cuadro de texto de la pantalla\n";    
    texto+="Limpiar: borra las peticiones que figuran en el cuadro de texto\n";
    texto+="Guardar log en...: guarda las peticiones en un archivo\n";
    texto+="Cerrar log: cierra el archivo de peticiones\n";
    
    // The 11 by 60 size is only a preferred size, because the fixed size set above decides the
    // window's real size.
    ta = new TextArea(11,60);
    ta.setEditable(false);
    // A Dialog uses BorderLayout by default, so the text area fills the centre.
    add("Center",ta);
    // An AWT dialog does not close itself, so without this listener the window's close button
    // would do nothing.
    addWindowListener(new WindowAdapter()
    {public void windowClosing(WindowEvent e)
     { dispose(); } 
    });
    ta.setText(texto);
  }
}
