import java.awt.event.WindowEvent;

/** Programa auxiliar de PerwebTest: inicia Perweb con la página y el puerto dados y, cuando
    lee una línea, cierra su ventana como lo haría el usuario. */
public class CerrarPerweb
{
  public static void main(String[] a) throws Exception
  { Perweb p = new Perweb();
    p.tpini.setText(a[0]);
    p.tpuerto.setText(a[1]);
    p.iniciarWeb();
    System.in.read();
    p.dispatchEvent(new WindowEvent(p, WindowEvent.WINDOW_CLOSING));
  }
}
