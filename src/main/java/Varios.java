import java.io.File;

/** algunas funciones generales de utilidad 
    que se emplean en otras  funciones  */
class Varios
{
  /**
   * Text after the last dot, e.g. "a.b.htm" gives "htm"; no dot or a trailing dot gives "".
   */
  public static String fExtension(String b)
  { int i = b.lastIndexOf(".");
    if (i < 0) return "";
    return b.substring(i+1, b.length());
  }

 /**
  * True only if every character is 0-9; an empty string also gives true.
  */
 public static boolean ncorrecto(String n)
 { boolean existez = true; 
  
   for (int i=0; i < n.length() && existez;i++)
   {  if ((n.charAt(i) < '0') || (n.charAt(i) > '9'))
      {existez = false;}
      
   }
   return existez;
 }
  
 /** sustituir los saltos de línea por retorno de carro y salto de línea */
  public static String impreText(String tf)
  { String impre = "";
   
    for (int i= 0; i < tf.length();i++)
    {   if (tf.charAt(i) == '\n')
        {impre += "\r\n";}    
        else
        { impre += tf.charAt(i);}
    }    
    return impre;
  } 
  
  /** devolver la cadena s con blancos y dos puntos suprimidos  */
 public static String quitarBlancosdosPuntos(String s)
 { String st = "";
   // e.g. "Host: x" becomes "Hostx".
   for (int i=0; i < s.length();i++)
   if (s.charAt(i) != ' ' && s.charAt(i)!= ':') 
   {st = st + s.charAt(i);}
   
   return st;
 }
 
 /** devolver lo que sigue a la última barra de la cadena s,
     o la cadena entera si no tiene barras */
 public static String obtenerFichero(String s)
 { int k = s.lastIndexOf("/");
   // e.g. "/a/b.htm" gives "b.htm"; a trailing slash gives "".
   if (k >= 0)
   return s.substring(k+1,s.length());
   return s;
 }
 
 /** sustituir las barras invertidas por barras normales */
 public static String cambiarBarra(String ss)
 { String devolver = "";
   // e.g. "C:\web\" becomes "C:/web/".
   for (int i =0;i <ss.length();i++)
   {  if (ss.charAt(i)=='\\')
      {devolver = devolver+'/';}
      else devolver = devolver+ss.charAt(i);
      
   }
   
   return devolver;
 }
 
 /**
  * Adds the platform separator unless b already ends with either slash; an empty b throws
  * StringIndexOutOfBoundsException.
  */
 public static String ponerBarra(String b)
 { int k =b.length(); 
   if (b.charAt(k-1) != '\\' && b.charAt(k-1) != '/')
   return b+File.separator;
   
   return b;
 }
 
  
}
