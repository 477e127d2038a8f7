/*
 * Tests drive Perweb through its AWT fields and methods, and through raw HTTP requests sent over
 * sockets to 127.0.0.1. Before each test, a temporary site folder is created holding index.htm and
 * a.txt, a free port is picked, and the server is started; after each test it is stopped and every
 * window is disposed. Helpers send a request and read the whole reply, split off the body, press
 * buttons by dispatching ActionEvents, and act as the user in a FileDialog. A button that opens a
 * modal dialog is pressed from its own thread so that the test thread stays free to answer the
 * dialog through elegir.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pruebas de Perweb por su ventana, como main la monta, y por HTTP a 127.0.0.1. */
public class PerwebTest
{
  /**
   * A fresh folder is made for each test and removed afterwards, so files written by one test
   * never reach another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The real path has symbolic links resolved; tests compare it as text against the paths Perweb
   * writes into its labels.
   */
  Path sitio;
  Perweb p;
  int puerto;

  @Before
  public void iniciar() throws Exception
  { sitio = tmp.newFolder("sitio").toPath().toRealPath();
    Files.write(sitio.resolve("index.htm"), "<html>inicio</html>".getBytes(StandardCharsets.UTF_8));
    Files.write(sitio.resolve("a.txt"), "0123456789".getBytes(StandardCharsets.UTF_8));
    p = new Perweb();
    p.tpini.setText(sitio.resolve("index.htm").toString());
    puerto = puertoLibre();
    p.tpuerto.setText("" + puerto);
    // The status text is awaited first, then up to another 5 s (100 × 50 ms) for p.ss to become
    // non-null, so requests are sent only after that field is set.
    p.iniciarWeb();
    esperarEstado("Perweb iniciado en puerto " + puerto);
    for (int i = 0; i < 100 && p.ss == null; i++) Thread.sleep(50);
  }

  @After
  public void cerrar()
  { p.detenerWeb();
    p.dispose();
    for (Window w : Window.getWindows()) w.dispose();
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket is closed on return, so the port
   * is free for Perweb.
   */
  static int puertoLibre() throws Exception
  { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /**
   * This polls up to 100 times at 50 ms (about 5 s), then asserts, so a timeout reports the
   * expected text against the actual label text.
   */
  void esperarEstado(String texto) throws Exception
  { for (int i = 0; i < 100 && !p.lestado.getText().equals(texto); i++) Thread.sleep(50);
    assertEquals(texto, p.lestado.getText());
  }

  void esperarTexto(String texto) throws Exception
  { for (int i = 0; i < 100 && !p.tresul.getText().contains(texto); i++) Thread.sleep(50);
    assertTrue(p.tresul.getText().contains(texto));
  }

  /** envía la petición tal cual y devuelve la respuesta entera, byte a byte como caracteres */
  String pedir(String peticion) throws Exception
  { try (Socket s = new Socket("127.0.0.1", puerto))
    { s.getOutputStream().write(peticion.getBytes(StandardCharsets.ISO_8859_1));
      // ISO-8859-1 maps each byte to one char and back, so a UTF-8 body can be recovered with
      // getBytes(ISO_8859_1), as the ñ and PHP tests do.
      s.getOutputStream().flush();
      // readAllBytes returns only at end of stream, so each reply must end with the server closing
      // the connection.
      return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /**
   * The body starts after the first blank line; for a HEAD reply ending in that separator, the
   * result is "".
   */
  static String cuerpo(String respuesta)
  { return respuesta.substring(respuesta.indexOf("\r\n\r\n") + 4);
  }

  /**
   * dispatchEvent runs the listener on the calling thread, so a listener that shows a modal dialog
   * blocks the caller until the dialog is hidden.
   */
  static void pulsar(Button b)
  { b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  /** hace de usuario ante el diálogo de archivos que se abra: elige dir + nombre */
  static void elegir(String dir, String nombre) throws Exception
  { for (int i = 0; i < 200; i++)
    { for (Window w : Window.getWindows())
        if (w instanceof FileDialog && w.isShowing())
        { FileDialog fd = (FileDialog) w;
          // Directory and file are set before hiding, so the dialog returns them as if the user
          // had chosen them.
          fd.setDirectory(dir);
          fd.setFile(nombre);
          fd.setVisible(false);
          // un hide() antes de que show() empiece a esperar se pierde: se repite
          for (int j = 0; j < 10; j++) { Thread.sleep(50); fd.setVisible(false); }
          return;
        }
      // The outer loop waits up to 200 × 50 ms (about 10 s) for a FileDialog to be showing.
      Thread.sleep(50);
    }
    fail("no se abrió el diálogo de archivos");
  }

  @Test
  public void ventanaPrincipalPideLaPagina()
  { Perweb q = new Perweb();
    try
    { assertTrue(q.getTitle().startsWith("Perweb 3.5"));
      assertEquals("80", q.tpuerto.getText());
      assertEquals("Elija página por defecto", q.lestado.getText());
      assertTrue(q.bini.isShowing() && q.bscan.isShowing() && q.bdet.isShowing());
    }
    finally { q.dispose(); }
  }

  @Test
  public void elegirPaginaConElDialogo() throws Exception
  { p.tpini.setText("");
    // bscan opens a modal FileDialog, so it is pressed from another thread; the chosen page is the
    // directory and name joined, sitio + "/a.txt".
    new Thread(() -> pulsar(p.bscan)).start();
    elegir(sitio + "/", "a.txt");
    for (int i = 0; i < 100 && p.tpini.getText().equals(""); i++) Thread.sleep(50);
    assertEquals(sitio + "/a.txt", p.tpini.getText());
    esperarTexto("Carpeta raíz del sitio: " + sitio + "/");
  }

  @Test
  public void comprobacionesAlIniciar() throws Exception
  { p.tpini.setText(sitio.resolve("falta.htm").toString());
    p.iniciarWeb();
    assertEquals("Elija página por defecto", p.lestado.getText());
    p.tpini.setText(sitio.resolve("index.htm").toString());
    p.tpuerto.setText("abc");
    p.iniciarWeb();
    assertEquals("Número de puerto incorrecto", p.lestado.getText());
    p.tpuerto.setText("0");
    p.iniciarWeb();
    assertEquals("El número de puerto debe estar entre 1 y 65535", p.lestado.getText());
    // An open ServerSocket holds the port, so Perweb cannot bind it.
    try (ServerSocket ocupado = new ServerSocket(0))
    { p.tpuerto.setText("" + ocupado.getLocalPort());
      p.iniciarWeb();
      esperarEstado("No se puede iniciar Perweb en el puerto " + ocupado.getLocalPort()
                    + ", puede estar en uso por otro programa");
    }
  }

  @Test
  public void getSirveArchivosDeLaCarpeta() throws Exception
  { String r = pedir("GET / HTTP/1.0\r\n\r\n");
    assertTrue(r.startsWith("HTTP/1.0 200 OK\r\n"));
    assertTrue(r.contains("Content-Type: text/html\r\n"));
    assertEquals("<html>inicio</html>", cuerpo(r));
    r = pedir("GET /a.txt HTTP/1.0\r\n\r\n");
    assertTrue(r.contains("Content-Length: 10\r\nContent-Type: text/plain\r\n"));
    assertEquals("0123456789", cuerpo(r));
    Files.write(sitio.resolve("mi año.txt"), "eñe".getBytes(StandardCharsets.UTF_8));
    // The path is percent-decoded as UTF-8: %20 is a space and %C3%B1 is ñ.
    r = pedir("GET /mi%20a%C3%B1o.txt HTTP/1.0\r\n\r\n");
    assertTrue(r.startsWith("HTTP/1.0 200 OK"));
    assertEquals("eñe", new String(cuerpo(r).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
  }

  @Test
  public void getNoEncontrado() throws Exception
  { Files.write(sitio.resolveSibling("fuera.txt"), "x".getBytes());
    assertTrue(pedir("GET /no.htm HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 Not Found"));
    assertTrue(pedir("GET /../fuera.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 Not Found"));
  }

  @Test
  public void getConRango() throws Exception
  { String r = pedir("GET /a.txt HTTP/1.0\r\nRange: bytes=4-\r\n\r\n");
    assertTrue(r.startsWith("HTTP/1.1 206 Partial content\r\n"));
    assertTrue(r.contains("Content-Range: bytes 4-9/10\r\n"));
    assertTrue(r.contains("Content-Length: 6\r\n"));
    assertEquals("456789", cuerpo(r));
    assertTrue(pedir("GET /a.txt HTTP/1.0\r\nRange: bytes=10-\r\n\r\n")
               .startsWith("HTTP/1.1 416 Requested Range Not Satisfiable"));
  }

  @Test
  public void headSoloCabeceras() throws Exception
  { String r = pedir("HEAD /a.txt HTTP/1.0\r\n\r\n");
    assertTrue(r.startsWith("HTTP/1.0 200 OK\r\n"));
    assertTrue(r.contains("Content-Length: 10\r\n"));
    assertEquals("", cuerpo(r));
  }

  @Test
  public void paginaPHP() throws Exception
  { org.junit.Assume.assumeTrue(new File("/usr/bin/php").canExecute());
    Files.write(sitio.resolve("p.php"), "<?php echo \"PHP dice \".(2+3).\" año\\n\"; ?>".getBytes(StandardCharsets.UTF_8));
    String r = pedir("GET /p.php HTTP/1.0\r\n\r\n");
    // The length is counted in UTF-8 bytes: 15 characters, with ñ taking two bytes, give a
    // Content-Length of 16.
    byte[] esperado = "PHP dice 5 año\n".getBytes(StandardCharsets.UTF_8);
    assertTrue(r.startsWith("HTTP/1.0 200 OK\r\n"));
    assertTrue(r.contains("Content-Length: " + esperado.length + "\r\nContent-Type: text/html\r\n"));
    assertArrayEquals(esperado, cuerpo(r).getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * The body is all ASCII, so datos.length() equals its byte count; conLongitud false omits
   * Content-Length, which the test expects to give 400.
   */
  String subida(String ruta, boolean conLongitud)
  { String limite = "----limite";
    String datos = "--" + limite + "\r\n"
      + "Content-Disposition: form-data; name=\"archivo\"; filename=\"sub.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\n"
      + "linea1\r\nlinea2\r\n--" + limite + "--\r\n";
    return "POST " + ruta + " HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=" + limite + "\r\n"
      + (conLongitud ? "Content-Length: " + datos.length() + "\r\n" : "") + "\r\n" + datos;
  }

  @Test
  public void recibirArchivos() throws Exception
  { p.cupload.setState(true);
    String r = pedir(subida("/index.htm", true));
    assertTrue(r.startsWith("HTTP/1.0 201 Created\r\n"));
    assertEquals("<html>inicio</html>", cuerpo(r));
    File[] subidos = sitio.resolve("upload").toFile().listFiles();
    assertEquals(1, subidos.length);
    assertTrue(subidos[0].getName().matches("127\\.0\\.0\\.1\\d\\d-\\d\\d-\\d{4}\\d{6}sub\\.txt"));
    assertEquals("linea1\r\nlinea2", new String(Files.readAllBytes(subidos[0].toPath())));
    // una página .php subida se sirve tal cual, sin ejecutarla (mismo largo, mismo Content-Length)
    String php = subida("/index.htm", true).replace("sub.txt", "sub.php").replace("linea1\r\nlinea2", "<?=  6 * 7  ?>");
    assertTrue(pedir(php).startsWith("HTTP/1.0 201 Created\r\n"));
    String nombre = "";
    // The stored name carries a date, so the .php file is found by its ending.
    for (File s : sitio.resolve("upload").toFile().listFiles()) if (s.getName().endsWith("php")) nombre = s.getName();
    assertEquals("<?=  6 * 7  ?>", cuerpo(pedir("GET /upload/" + nombre + " HTTP/1.0\r\n\r\n")));
    // A request target in absolute form, with scheme and host, is accepted too.
    r = pedir(subida("http://127.0.0.1:" + puerto + "/index.htm", true));
    assertTrue(r.startsWith("HTTP/1.0 201 Created\r\n"));
    assertEquals("<html>inicio</html>", cuerpo(r));
    assertTrue(pedir(subida("/index.htm", false)).startsWith("HTTP/1.0 400 Bad Request"));
    p.cupload.setState(false);
    // With cupload cleared, uploads get 503.
    assertTrue(pedir(subida("/index.htm", true)).startsWith("HTTP/1.0 503 Service Unavailable"));
  }

  @Test
  public void peticionesIncorrectas() throws Exception
  { assertTrue(pedir("DELETE /a.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 501 Not Implemented"));
    assertTrue(pedir("\r\n").startsWith("HTTP/1.0 400 Bad Request"));
  }

  @Test
  public void verPeticiones() throws Exception
  { pedir("GET /a.txt HTTP/1.0\r\n\r\n");
    assertTrue(p.tresul.getText().contains("/127.0.0.1 GET /a.txt HTTP/1.0"));
    p.cdetalle.setState(false);
    pedir("GET /index.htm HTTP/1.0\r\n\r\n");
    assertFalse(p.tresul.getText().contains("GET /index.htm"));
    assertEquals("/127.0.0.1 GET /index.htm HTTP/1.0", p.lestado.getText());
  }

  @Test
  public void limpiar() throws Exception
  { pedir("GET /a.txt HTTP/1.0\r\n\r\n");
    // Clearing leaves tresul holding exactly what verDirIp returns.
    pulsar(p.blimpiar);
    assertEquals(p.verDirIp(), p.tresul.getText());
  }

  @Test
  public void guardarLog() throws Exception
  { new Thread(() -> pulsar(p.bguardar)).start();
    elegir(sitio + "/", "log.txt");
    String log = sitio + "/log.txt";
    esperarTexto("Log " + log);
    pedir("GET /a.txt HTTP/1.0\r\n\r\n");
    pulsar(p.bcerrar);
    assertTrue(p.tresul.getText().contains("Log cerrado " + log));
    pedir("GET /index.htm HTTP/1.0\r\n\r\n");
    assertEquals("/127.0.0.1 GET /a.txt HTTP/1.0\r\n", Files.readString(Path.of(log)));
  }

  @Test
  public void stopCierraElPuerto() throws Exception
  { pulsar(p.bdet);
    assertEquals("Perweb detenido", p.lestado.getText());
    Thread.sleep(1500);
    try { new Socket("127.0.0.1", puerto).close(); fail("el puerto sigue abierto"); }
    catch (ConnectException e) {}
  }

  @Test
  public void ayuda() throws Exception
  { pulsar(p.bayuda);
    Dialog d = null;
    for (Window w : Window.getWindows())
      if (w instanceof AyudaPerweb && w.isShowing()) d = (Dialog) w;
    assertEquals("Ayuda de Perweb", d.getTitle());
    assertTrue(((AyudaPerweb) d).ta.getText().contains("Iniciar: inicia el servidor"));
    // A closing event must dispose the help dialog, not merely hide it.
    d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
    assertFalse(d.isDisplayable());
  }

  @Test
  public void imprimirEscribeEnLpt1() throws Exception
  { File lpt1 = new File("lpt1:");
    lpt1.delete();
    assertTrue(p.bimprimir.isShowing());
    p.tresul.setText("uno\ndos");
    pulsar(p.bimprimir);
    for (int i = 0; i < 100 && lpt1.length() == 0; i++) Thread.sleep(50);
    Thread.sleep(200);
    String impreso = Files.readString(lpt1.toPath());
    // The printed text has "\n" turned into "\r\n" and contains a form feed.
    assertTrue(impreso.startsWith("uno\r\ndos"));
    assertTrue(impreso.contains("\f"));
  }

  @Test
  public void guardarTexto() throws Exception
  { p.tresul.setText("texto guardado");
    // Called on the test thread, so guardarPeticiones must return before the dialog is answered,
    // or elegir would never run.
    p.guardarPeticiones();
    elegir(sitio + "/", "texto.txt");
    Path guardado = sitio.resolve("texto.txt");
    for (int i = 0; i < 100 && !Files.exists(guardado); i++) Thread.sleep(50);
    Thread.sleep(200);
    assertTrue(Files.readString(guardado).startsWith("texto guardado"));

    p.guardarPeticiones();
    // An unreachable directory makes an ErrorGuardar dialog appear, whose first component is the
    // Label with the message.
    elegir(sitio + "/no/existe/", "t.txt");
    Dialog error = null;
    for (int i = 0; i < 100 && error == null; i++)
    { for (Window w : Window.getWindows())
        if (w instanceof ErrorGuardar && w.isShowing()) error = (Dialog) w;
      Thread.sleep(50);
    }
    assertEquals("Error", error.getTitle());
    assertEquals("No puedo crear " + sitio + "/no/existe/t.txt", ((Label) error.getComponent(0)).getText());
    error.dispatchEvent(new WindowEvent(error, WindowEvent.WINDOW_CLOSING));
    assertFalse(error.isDisplayable());
  }

  @Test
  public void cerrarLaVentanaTerminaElPrograma() throws Exception
  { String cp = new File(Perweb.class.getProtectionDomain().getCodeSource().getLocation().toURI())
      + File.pathSeparator
      + new File(CerrarPerweb.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    int otro = puertoLibre();
    Process hijo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
      "CerrarPerweb", sitio.resolve("index.htm").toString(), "" + otro).redirectErrorStream(true).start();
    try
    { boolean responde = false;
      // Up to 100 × 100 ms are allowed for the child to accept connections.
      for (int i = 0; i < 100 && !responde; i++)
      { try { new Socket("127.0.0.1", otro).close(); responde = true; }
        catch (ConnectException e) { Thread.sleep(100); }
      }
      assertTrue(responde);
      OutputStream orden = hijo.getOutputStream();
      // The newline ends CerrarPerweb's System.in.read, which then sends WINDOW_CLOSING.
      orden.write('\n');
      orden.flush();
      // Closing the window must end the process within 20 s with status 0 and free the port.
      assertTrue(hijo.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
      assertEquals(0, hijo.exitValue());
      try { new Socket("127.0.0.1", otro).close(); fail("el puerto sigue abierto"); }
      catch (ConnectException e) {}
    }
    finally { hijo.destroyForcibly(); }
  }
}
