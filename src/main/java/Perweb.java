import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/** ENTRADA DE LA APLICACIÓN
    Programa Perweb 3.5
*/
class Perweb extends Frame implements Runnable
{ static final long serialVersionUID = 0;
  
  /**
   * Passed to every request handler so requests reach tresul and lestado from the server thread.
   */
  AreaLog al = null;
  
  //Puerto de atención de solicitudes
  Label lpuerto = null;
  TextField tpuerto = null;
  int puerto;
  
  //archivo web por defecto
  Label lpini = null;
  TextField tpini = null;
  
  TextArea tresul = null;
  Button bscan = null;
  
  //Control del servidor web
  Button bini = null;
  Button bdet = null;
  
  //ventana de ayuda
  Button bayuda = null;
  
  //guardar el contenido de tresul en un archivo
  Button bcerrar = null;
  Button bguardar=null; 
  //imprimir el contenido de tresul
  Button bimprimir=null; 
  
  //borrar el contenido de tresul
  Button blimpiar=null; 
  
  /**
   * Thread running run(); a new one is created on every start.
   */
  Thread t = null;
  
  ServerSocket ss = null;
  
  String carpeta = "";  //carpeta raíz
  String archivo = ""; //página por defecto
  String carchivo = ""; //página por defecto con su dirección
  
  FileDialog fd = null; //selección de la página por defecto
  String sdirectorio = ""; //ruta del log 
  String archivolog = ""; //ruta del log
  FileOutputStream fe = null; //guardar un log
  PrintWriter pe = null; //guardar un log
  
  //página por defecto de apertura
  File f = null;
  
  //para visualizar el estado del servidor web local 
  Label lestado = null;
  
  /**
   * Cleared to end the accept loop in run; the 1000 ms socket timeout means it is rechecked about
   * once a second.
   */
  volatile boolean hiloActivo; //true: se ejecuta run
  boolean error;
  
  InetAddress[] dirip;
  InetAddress olocal;
  String solocal = "";
  int i;
  InetAddress icliente = null;
  
  //ver en el TextArea peticiones de los clientes
  Checkbox cdetalle = new Checkbox("Ver peticiones", null, true);
  Font fuente = null;
  Font fuentem = new Font("SansSerif", Font.BOLD,12);
  Font fuentep = new Font("Dialog", Font.BOLD, 11);
  
  Checkbox cupload = new Checkbox ("Recibir archivos", null, false);
  
  Checkbox cservidor = new Checkbox ("Server", null, true);
  
  Fecha fec = null;
  
  /** obtenemos  dirección local o direcciones locales si hay más de una */
  public String verDirIp()
  { String s="", srespuesta = ""; 
    InetAddress direcciones[] = null;     
    int posicion = 0;
    
    try
    { srespuesta =  InetAddress.getLocalHost().toString();
      posicion = srespuesta.indexOf("/");
      
      if (posicion >= 1)
      { direcciones = InetAddress.getAllByName(  srespuesta.substring(0,posicion));
        for (int j=0;j < direcciones.length;j++)
        s = s + direcciones[j].toString() + "\r\n";
        return s;
      }
      else s = srespuesta + "\r\n";
    }
    catch ( UnknownHostException e ){}
    catch (Exception e1){}   
    return s;
  }
  
   
  /** selección de la página de inicio */
  public void buscarFichero() 
  {
    fd = new FileDialog(this, "Abrir",FileDialog.LOAD); 
    fd.setLocation(150, 150);
    fd.setVisible(true); 
    carpeta =fd.getDirectory();
    archivo = fd.getFile();
    // A cancelled dialog gives a null directory, and the field keeps its previous value.
    if (carpeta==null) return;
    // The path is kept only in the text field; iniciarWeb reads it from there.
    tpini.setText(carpeta+archivo);
    lestado.setText(" ");
    tresul.setText(verDirIp());
    tresul.append("Carpeta raíz del sitio: "+Varios.cambiarBarra(fd.getDirectory())+"\r\n");
  }
  
  
  public Perweb()
  { fec = new Fecha();
   
    hiloActivo = true;
    fuente = new Font("SansSerif", Font.BOLD, 14);
    setFont(fuente);
    setTitle("Perweb 3.5         P. Ejemplo");
    setBackground(new Color(235,239,237));
    
    //Label de Puerto y puerto
    lpuerto = new Label("                  Puerto    ");
    // 80 is the default; iniciarWeb re-reads this field on every start.
    tpuerto = new TextField("80",7);
    puerto = 80;
    
    // Read-only request log; Limpiar and every start reset it to the address list.
    tresul = new TextArea("", 4, 30,TextArea.SCROLLBARS_VERTICAL_ONLY);
    tresul.setBackground(new Color(235,243,245));
    tresul.setFont(fuentem);
    tresul.setEditable(false);
    
    bscan = new Button("...");
    bscan.addActionListener(new ActionListener() 
    { public void actionPerformed(ActionEvent e) 
      { buscarFichero(); } 
    });
    
    bini = new Button("Iniciar");
    bini.setBackground(Color.green);
    bini.addActionListener(new ActionListener() 
    { public void actionPerformed(ActionEvent e) 
      { iniciarWeb(); } 
    });
    
    bdet = new Button("Stop");
    bdet.setBackground(Color.red);
    bdet.setForeground(Color.white);
    bdet.addActionListener(new ActionListener() 
    { public void actionPerformed(ActionEvent e) 
      { detenerWeb(); } 
    });
    
    bayuda = new Button(" ? ");
    bayuda.setBackground(new Color(200,200,255));
    bayuda.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { verAyuda(); }
    });
    
    bguardar = new Button("Guardar Log en...");
    bguardar.setBackground(Color.blue);
    bguardar.setForeground(Color.white);
    bguardar.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { fguardar(); }
    });
    
    bcerrar = new Button("Cerrar Log");
    bcerrar.setBackground(Color.red);
    bcerrar.setForeground(Color.white);
    bcerrar.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { cerrarLog(); }
    });
    
    
   
    
    bimprimir = new Button("Imprimir");
    bimprimir.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { new ImprimirTexto(tresul);}
    });
    
    blimpiar = new Button("Limpiar");
    blimpiar.setBackground(Color.orange);
    blimpiar.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { tresul.setText(verDirIp()); }
    });
    
    //--------------------- Container norte 
    Container po = new Panel();
    po.setLayout(new GridLayout(2,1,0,0));
    
    //--------------------------  containerp
    Container containerp = new Panel();
    containerp.setLayout(new FlowLayout(FlowLayout.LEFT));
    containerp.add(lpuerto);
    containerp.add(tpuerto);
    containerp.add(new Label(""));
    containerp.add(bini);
    containerp.add(bdet);
    containerp.add(new Label(""));
    containerp.add(cupload);
    //--------------------------
    
    //--------------------------  contain2
    Container contain2 = new Panel();
    contain2.setLayout(new FlowLayout(FlowLayout.LEFT));
    lpini = new Label("Página por defecto");
    tpini = new TextField("",45);
    tpini.setFont(fuentep);
    contain2.add(lpini);
    contain2.add(tpini);
    contain2.add(bscan);
    //--------------------------
    
    lestado = new Label("                                                    ");
    lestado.setBackground(Color.blue);
    lestado.setForeground(Color.yellow);
    lestado.setFont(fuentep);
    
    po.add(contain2);
    po.add(containerp);
    
    tresul.setText(verDirIp());
    
    al = new AreaLog(tresul, lestado);
    
    ///---------------------- Container sur
    Container pc=new Panel();
    pc.setLayout(new FlowLayout(FlowLayout.CENTER));
    pc.add(cdetalle);
    pc.add(blimpiar);
    pc.add(bguardar);
    pc.add(bcerrar);
    pc.add(bimprimir);
    pc.add(new Label("     "));
    pc.add(bayuda);
    
    
    
    Container p4 = new Panel();
    p4.setLayout(new GridLayout(2,1,0,0));
    p4.add(pc);
    p4.add(lestado);
    ///----------------------
   
    setLayout(new BorderLayout());
    add("East",new Label(" "));
    add("West",new Label(" "));
    add("North",po);
    add("Center",tresul);
    add("South",p4);
    // Stops the loop and closes the log before exiting; detenerWeb pauses one second first.
    addWindowListener(new WindowAdapter()
    { public void windowClosing(WindowEvent e)
      { dispose();
        detenerWeb();
        cerrarLog();
        System.exit(0);
      }
    });
    pack();
    setLocation(100,200);
    setVisible(true);
    // Starts at once, but with the default page field still empty iniciarWeb only asks for a page.
    iniciarWeb();
  }
  
  /** detener Perweb */
  public void detenerWeb()
  { hiloActivo = false;
    lestado.setText("Perweb detenido");
    try{Thread.sleep(1000);}
    catch(InterruptedException e){;};
    t = null;
  }
  
  /** generar un archivo para que las peticiones se guarden en él */
  public void fguardar()
  { FileDialog fd2 = new FileDialog(this,"Guardar en...",FileDialog.SAVE);
    fd2.setFile("log.txt");
    fd2.setLocation(150,150);
    fd2.setVisible(true);
    sdirectorio = fd2.getDirectory()+fd2.getFile();
    // On cancel the file is null and no log is opened.
    if (fd2.getFile() == null) 
    {sdirectorio = ""; return;}
    archivolog = sdirectorio;
    FileOutputStream feanterior = fe; //log abierto hasta ahora, se cierra al abrir el nuevo
    try
    { fe = new FileOutputStream(archivolog);}   
    catch ( Exception e )
    { System.out.print("\07");
      lestado.setText("No puedo crear "+archivolog);
      return;
    }
    // Autoflush makes each println reach the file at once. pe is handed to every new request
    // handler.
    pe = new PrintWriter(fe,true);
    try {feanterior.close(); } catch(Exception e) {;}
    tresul.append("Log "+archivolog+"\r\n");
  }
  
  /** cerrar el archivo de peticiones */
   public void cerrarLog()
    { try { pe.flush(); pe = null; 
          } catch(Exception e) {;}
      try {fe.close(); } catch(Exception e) {;}
      tresul.append("Log cerrado "+archivolog+"\r\n");
      archivolog = "";
    }
  
   /** mostrar la ventana de ayuda */ 
   public void verAyuda()
   {
     AyudaPerweb wa = new AyudaPerweb(this,"Ayuda de Perweb");
     wa.setVisible(true);
   }
   
   /** cierre del servidor web */
   public void cerrarSsocket()
   { if(ss == null ) return;
     try{ss.close(); }catch(IOException e){};
     ss = null;
   }
   
   /** entrada de la aplicación */
  public static void main(String[]a)
  { new Perweb(); }

    
  /** guardar en un archivo las peticiones de los clientes al servidor web */
  public void guardarPeticiones()
  { new GuardarTexto(this,tresul);}
  
  /** hilo principal */
  public void run()
  {
    //peticiones del cliente; accept espera como máximo 1000 ms para
    //poder comprobar hiloActivo
     try{ss = new ServerSocket(puerto);} 
     catch(Exception se){ lestado.setText("No se puede iniciar Perweb en el puerto "+puerto+
                                          ", puede estar en uso por otro programa");
                          return;}
    // If the timeout cannot be set, accept blocks until a client connects.
    try{ss.setSoTimeout(1000);}catch(Exception se1){;}
//  solicitud al servidor web
    while(hiloActivo)
    {  try
       {   new Cweb(ss.accept(), al,f,cdetalle, cupload,pe,fec,cservidor);  
       }
      catch(Exception e){;}
    }  
    // Reached only once hiloActivo is false, since every exception inside the loop is caught.
    cerrarSsocket();
    
  }
  
  /**
   * Restarts from scratch: stops any running loop, closes the socket, then checks the page and
   * port. It always returns true, even when a check fails; the reason is shown in lestado.
   */
  public boolean iniciarWeb()
  { hiloActivo = false;
    // Closing the socket makes a pending accept throw, so an old loop sees hiloActivo false and
    // ends.
    cerrarSsocket();
    tresul.setText(verDirIp());
    carchivo = tpini.getText();
    f = new File(carchivo);
     
    // The page must be an existing regular file; its parent folder becomes the site root.
    if(!f.isFile())
    { lestado.setText("Elija página por defecto"); return true;}
    
    try{puerto = Integer.valueOf(tpuerto.getText()).intValue(); }
    catch(NumberFormatException e)
    { lestado.setText("Número de puerto incorrecto");
      return true;
    }
    // e.g. 0 or 70000 is rejected here. valueOf accepts a sign, so -5 also gets this far.
    if(puerto < 1 || puerto > 65535)
    { lestado.setText("El número de puerto debe estar entre 1 y 65535");
      return true;
    }
 
    
    // The 500 ms pause lets an old run loop see false before the flag is set true again.
    hiloActivo = false;
    try
    {Thread.sleep(500);
    }
    catch(InterruptedException e)
    {;};
    t = null;
    // t was just cleared, so this branch always runs.
    if(t == null) 
    { hiloActivo = true;
      lestado.setText("Perweb iniciado en puerto "+puerto);
      tresul.append("Carpeta raíz del sitio: "+Varios.cambiarBarra(f.getParent())+"\r\n");
      // archivolog is "" when no log is open.
      if (archivolog != null && !archivolog.equals(""))
      tresul.append("Log "+archivolog+"\r\n");
      t = new Thread(this);
      t.setPriority(Thread.NORM_PRIORITY+2);
      t.start();
    }
    return true;
  }  
  
  
}
