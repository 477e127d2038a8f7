import java.text.SimpleDateFormat;
import java.util.Date;

/** fecha y hora actuales como texto; forma parte del nombre de los 
    archivos recibidos, por eso no lleva barras */
class Fecha
{
  public String getFecha()
  { return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
  }
}
