/*
 * Serves one accepted socket connection on its own thread. The constructor starts run, which reads
 * the request line and headers, removes the Connection and Proxy-Connection lines, logs the
 * request, and dispatches GET, HEAD, POST/PUT, or answers 501. GET and HEAD map the request path
 * under the folder of the start file. They refuse any name whose canonical path leaves that
 * folder, try up to three decodings of the name, and answer 200, 206 or 416 with headers from
 * enviarCabeceras; GET also streams the bytes, or the output of an external php process for .php
 * files outside upload/. POST/PUT, allowed only while the upload checkbox is ticked, saves one
 * multipart file under upload/ and then returns the addressed page with 201. Per-request state
 * lives in instance fields that run sets before any handler reads them, and run's finally closes
 * the socket and the open file.
 */
import java.awt.Checkbox;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

class Cweb implements Runnable {

    /**
     * Largest chunk in bytes read from a file per loop, and the buffer size of the body stream; a
     * 100000-byte file goes out as three 32768-byte chunks and one of 1696.
     */
    final int tambuf = 32768;
    /**
     * Accepted connection; cerrarSoc closes it, and both the error-page methods and run's finally
     * call cerrarSoc.
     */
    Socket so = null;
    InputStream is = null;
    OutputStream os = null;
    /**
     * File opened read-only by the handlers; run's finally also closes it, so a handler that
     * returns early does not keep it open.
     */
    RandomAccessFile fi = null;
    /**
     * Target stream for the uploaded bytes in comandoPOST.
     */
    BufferedOutputStream fo = null;
    /**
     * Body stream over os; handlers flush ps before writing through it, because both wrap the same
     * socket stream and headers must reach it first.
     */
    BufferedOutputStream bos = null;
    /**
     * Buffered reader on the socket input; header lines, the multipart preamble and the upload
     * bytes are all read from this one instance in order, so no bytes buffered by an earlier read
     * are lost.
     */
    DataInputStream dis = null;
    /**
     * Text writer over os used for status lines, headers and the fixed error pages.
     */
    PrintWriter ps = null;
    /**
     * First header line, that is the request line such as "GET /a.html HTTP/1.1".
     */
    String peticion = "";
    AreaLog tr = null;
    Thread t = null;
    /**
     * File name of the start file, served when the path is empty or "/".
     */
    String pagini = "";
    /**
     * Parent folder of the start file, always ending in a separator; every resolved path must
     * start with it.
     */
    String carpeta = "";
    /**
     * Tokens of the request line; run consumes the method token, so the next token a handler reads
     * is the path.
     */
    StringTokenizer pet = null;
    String comando = "";
    String fichero = "";
    String ficherob = "";
    /**
     * Transfer buffer, sized to the current chunk or filled with the PHP output.
     */
    byte datos[];
    /**
     * Byte count of the last read; the send loops stop when it is not positive, and read returns
     * -1 at end of file.
     */
    int nc;
    File f = null;
    /**
     * Token count of the request line; 1 means only the method was sent, so the start page is
     * used.
     */
    int nelem;
    /**
     * Chunk size for sending, the smaller of the body length and tambuf; comandoPOST first stores
     * the parsed Content-Length here.
     */
    int tamano;
    /**
     * Body length: the file size, the bytes from the range start to the end, 0 for a 416 answer,
     * or the PHP output length.
     */
    long tam;
    boolean error;
    URL purl = null;
    /**
     * When ticked, each request line with the client address is also added through tr.anadirDatos.
     */
    Checkbox cdet = null;
    /**
     * When unticked, POST and PUT are answered 503 and nothing is stored.
     */
    Checkbox cupl = null;
    /**
     * Raw header lines, with the request line at index 0; hacerCabeceras fills at most 100 of the
     * 300 slots.
     */
    String cabec[];
    /**
     * Count of valid entries in cabec; borrarCab returns it reduced by one per removed line.
     */
    int nCab;
    int ncb;
    String cupload = "";
    /**
     * Optional request log writer; null turns this logging off.
     */
    PrintWriter pe = null;
    /**
     * Weekday names indexed by Calendar.DAY_OF_WEEK minus 1, since Sunday is 1 and maps to index
     * 0.
     */
    String dia[] = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    /**
     * Source of the date text used in upload file names.
     */
    Fecha fec = null;
    /**
     * When ticked, every response carries an extra Server header line.
     */
    Checkbox cser = null;

    /**
     * Third decoding attempt in GET and HEAD: each %XY with uppercase hex digits becomes the
     * single char 16*X+Y. For example, "a%41b" gives "aAb", and "%C3%A1" gives the two chars 195
     * and 161. A percent sign followed by non-hex characters is copied with its next two chars
     * unchanged.
     */
    public String cambiarCaracteresNoExpansores(String nt) {
        char c;
        char c2;
        char c3;
        String ntb = "";
        int longit = nt.length();
        int i = 0;
        while (i < longit) {
            c = nt.charAt(i);
            if (c == '%') {
                // Only decodes when at least two chars follow the percent sign; a % in the last
                // two positions is copied as a plain char.
                if (longit > i + 2) {
                    c2 = nt.charAt(i + 1);
                    c3 = nt.charAt(i + 2);
                    if (((c2 >= '0' && c2 <= '9') || (c2 >= 'A' && c2 <= 'F')) && ((c3 >= '0' && c3 <= '9') || (c3 >= 'A' && c3 <= 'F'))) {
                        int d2 = (c2 >= '0' && c2 <= '9') ? c2 - '0' : c2 - 'A' + 10;
                        int d3 = (c3 >= '0' && c3 <= '9') ? c3 - '0' : c3 - 'A' + 10;
                        ntb += (char) (d2 * 16 + d3);
                        // Skips the two hex digits; with the i++ at the loop end, "%41" starting
                        // at i=0 moves i to 3.
                        i += 2;
                    } else {
                        // For a non-hex escape such as "%zz", all three chars are copied and
                        // skipped together, so the two following chars are never read as the start
                        // of another escape.
                        ntb += nt.charAt(i);
                        ntb += nt.charAt(i + 1);
                        ntb += nt.charAt(i + 2);
                        i += 2;
                    }
                } else {
                    ntb += c;
                }
            } else {
                ntb += c;
            }
            i++;
        }
        return ntb;
    }

    /**
     * Writes the 501 headers and page after the caller has printed the status line and Date.
     * Content-Length is a fixed literal, so the body text and that number must change together.
     * Unlike the 400, 404 and 503 pages, it leaves closing the socket to run's finally.
     */
    public void mensajeError501() {
        if (cser.getState()) {
            ps.print("Server: Perweb P.Q. Ejemplo\r\n");
        }
        ps.print("Content-Length: " + "240" + "\r\n");
        ps.print("Content-Type: " + "text/html" + "\r\n");
        ps.print("\r\n");
        ps.print("<html><head><title>HTTP 501 No implementado</title></head><body>\n");
        ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
        ps.print("<p>&nbsp;<br><b>El m&eacute;todo empleado en la solicitud no est&aacute; implementado</b></font><p><hr>&nbsp;<br>");
        ps.print("</body></html>\r\n");
        ps.flush();
    }

    /**
     * Chooses Content-Type from the extension, ignoring case, then writes the Server,
     * Content-Length, Content-Type and Date lines and the blank line that ends the headers. The
     * type tests are independent ifs that all run, so a later match overwrites an earlier one:
     * "xbm" ends as image/x-xbitmap and "scd" as application/x-msschedule. An empty or unknown
     * extension keeps application/octet-stream. The caller must print the status line first and
     * flush ps afterwards.
     */
    public void enviarCabeceras(long tama, String ex) {
        String extcl = "";
        String tipo = "application/octet-stream";
        // With an empty extension, extcl stays "" and none of the tests below match.
        if (!ex.equals("")) {
            extcl = ex.toLowerCase();
        }
        //Texto
        if (extcl.equals("txt") || extcl.equals("c") || extcl.equals("cpp") || extcl.equals("h") || extcl.equals("java") || extcl.equals("bas")) {
            tipo = "text/plain";
        }
        if (extcl.equals("htm") || extcl.equals("html") || extcl.equals("stm") || extcl.equals("xhtml")) {
            tipo = "text/html";
        }
        if (extcl.equals("xml") || extcl.equals("xsl")) {
            tipo = "text/xml";
        }
        if (extcl.equals("323")) {
            tipo = "text/h323";
        }
        if (extcl.equals("htc")) {
            tipo = "text/x-component";
        }
        if (extcl.equals("rt")) {
            tipo = "text/vnd.rn-realtext";
        }
        if (extcl.equals("htt")) {
            tipo = "text/webviewhtml";
        }
        if (extcl.equals("sct") || extcl.equals("wsc")) {
            tipo = "text/scriptlet";
        }
        if (extcl.equals("tsv")) {
            tipo = "text/tab-separated-values";
        }
        if (extcl.equals("css")) {
            tipo = "text/css";
        }
        if (extcl.equals("vcf")) {
            tipo = "text/x-vcard";
        }
        if (extcl.equals("js")) {
            tipo = "application/javascript";
        }
        if (extcl.equals("jar")) {
            tipo = "application/java-archive";
        }
        if (extcl.equals("hta")) {
            tipo = "application/hta";
        }
        if (extcl.equals("rtf")) {
            tipo = "application/rtf";
        }
        // These extensions are named explicitly, but they map to the same value as the default.
        if (extcl.equals("exe") || extcl.equals("bin") || extcl.equals("class") || extcl.equals("dms") || extcl.equals("lha") || extcl.equals("lzh")) {
            tipo = "application/octet-stream";
        }
        if (extcl.equals("eps") || extcl.equals("ps") || extcl.equals("ai")) {
            tipo = "application/postscript";
        }
        if (extcl.equals("pdf")) {
            tipo = "application/pdf";
        }
        if (extcl.equals("doc") || extcl.equals("dot")) {
            tipo = "application/msword";
        }
        if (extcl.equals("xls") || extcl.equals("xlm") || extcl.equals("xla") || extcl.equals("xlc") || extcl.equals("xlt") || extcl.equals("xlw")) {
            tipo = "application/vnd.ms-excel";
        }
        if (extcl.equals("mdb")) {
            tipo = "application/msaccess";
        }
        if (extcl.equals("ppt") || extcl.equals("pps") || extcl.equals("pot")) {
            tipo = "application/vnd.ms-powerpoint";
        }
        if (extcl.equals("wps") || extcl.equals("wks") || extcl.equals("wcm") || extcl.equals("wdb")) {
            tipo = "application/vnd.ms-works";
        }
        if (extcl.equals("smil")) {
            tipo = "application/smil";
        }
        if (extcl.equals("vsi")) {
            tipo = "application/x-vsi";
        }
        if (extcl.equals("mpf")) {
            tipo = "application/vnd.ms-mediapackage";
        }
        if (extcl.equals("lit")) {
            tipo = "application/x-ms-reader";
        }
        if (extcl.equals("vsd")) {
            tipo = "application/vnd.visio";
        }
        if (extcl.equals("man")) {
            tipo = "application/x-troff-man";
        }
        if (extcl.equals("hlp")) {
            tipo = "application/winhlp";
        }
        if (extcl.equals("sh")) {
            tipo = "application/x-sh";
        }
        if (extcl.equals("jnlp")) {
            tipo = "application/x-java-jnlp-file";
        }
        if (extcl.equals("ods")) {
            tipo = "application/oleobject";
        }
        if (extcl.equals("cil")) {
            tipo = "application/vnd.ms-artgalry";
        }
        if (extcl.equals("axs")) {
            tipo = "application/olescript";
        }
        if (extcl.equals("mpp")) {
            tipo = "application/vnd.ms-project";
        }
        if (extcl.equals("dir") || extcl.equals("dxr") || extcl.equals("dcr")) {
            tipo = "application/x-director";
        }
        if (extcl.equals("isp") || extcl.equals("ins")) {
            tipo = "application/x-internet-signup";
        }
        if (extcl.equals("sit")) {
            tipo = "application/x-stuffit";
        }
        if (extcl.equals("pub")) {
            tipo = "application/x-mspublisher";
        }
        if (extcl.equals("scd")) {
            tipo = "application/x-msshedule";
        }
        if (extcl.equals("wri")) {
            tipo = "application/x-mswrite";
        }
        if (extcl.equals("spl")) {
            tipo = "application/futuresplash";
        }
        if (extcl.equals("trm")) {
            tipo = "application/x-msterminal";
        }
        if (extcl.equals("hqx")) {
            tipo = "application/mac-binhex40";
        }
        if (extcl.equals("latex") || extcl.equals("ltx")) {
            tipo = "application/x-latex";
        }
        if (extcl.equals("tex")) {
            tipo = "application/x-tex";
        }
        if (extcl.equals("ustar")) {
            tipo = "application/x-ustar";
        }
        if (extcl.equals("cat")) {
            tipo = "application/x-vndms-pkiseccat";
        }
        if (extcl.equals("acx")) {
            tipo = "application/internet-property-stream";
        }
        if (extcl.equals("sv4cpio")) {
            tipo = "application/x-sv4cpio";
        }
        if (extcl.equals("bcpio")) {
            tipo = "application/x-bcpio";
        }
        if (extcl.equals("cdf")) {
            tipo = "application/x-cdf";
        }
        if (extcl.equals("crt") || extcl.equals("cer") || extcl.equals("der")) {
            tipo = "application/x-x509-ca-cert";
        }
        if (extcl.equals("wmf")) {
            tipo = "application/x-msmetafile";
        }
        if (extcl.equals("swf")) {
            tipo = "application/x-shockwave-flash";
        }
        if (extcl.equals("dll")) {
            tipo = "application/x-msdownload";
        }
        if (extcl.equals("cpio")) {
            tipo = "application/x-cpio";
        }
        if (extcl.equals("sdp")) {
            tipo = "application/sdp";
        }
        if (extcl.equals("prf")) {
            tipo = "application/pics-rules";
        }
        if (extcl.equals("rtsp") || extcl.equals("rts")) {
            tipo = "application/x-rtsp";
        }
        if (extcl.equals("clp")) {
            tipo = "application/x-msclip";
        }
        if (extcl.equals("mny")) {
            tipo = "application/x-msmoney";
        }
        if (extcl.equals("crd")) {
            tipo = "application/x-mscardfile";
        }
        if (extcl.equals("shar")) {
            tipo = "application/x-shar";
        }
        if (extcl.equals("tcl")) {
            tipo = "application/x-tcl";
        }
        if (extcl.equals("rsml")) {
            tipo = "application/vnd.rn-rsml";
        }
        if (extcl.equals("ms")) {
            tipo = "application/x-troff-ms";
        }
        if (extcl.equals("me")) {
            tipo = "application/x-troff-me";
        }
        if (extcl.equals("gtar")) {
            tipo = "application/x-gtar";
        }
        if (extcl.equals("csh")) {
            tipo = "application/x-csh";
        }
        if (extcl.equals("nip")) {
            tipo = "application/x-drm";
        }
        if (extcl.equals("fif")) {
            tipo = "application/fractals";
        }
        if (extcl.equals("dvi")) {
            tipo = "application/x-dvi";
        }
        if (extcl.equals("evy")) {
            tipo = "application/envoy";
        }
        if (extcl.equals("iii")) {
            tipo = "application/x-iphone";
        }
        if (extcl.equals("nc")) {
            tipo = "application/x-netcdf";
        }
        if (extcl.equals("texi") || extcl.equals("texinfo")) {
            tipo = "application/x-texinfo";
        }
        if (extcl.equals("stl")) {
            tipo = "application/vndms-pkistl";
        }
        if (extcl.equals("oda")) {
            tipo = "application/oda";
        }
        if (extcl.equals("shar")) {
            tipo = "application/x-shar";
        }
        if (extcl.equals("hdf")) {
            tipo = "application/x-hdf";
        }
        if (extcl.equals("src")) {
            tipo = "application/x-wais-source";
        }
        if (extcl.equals("m14") || extcl.equals("m13") || extcl.equals("mvb")) {
            tipo = "application/x-msmediaview";
        }
        if (extcl.equals("scd")) {
            tipo = "application/x-msschedule";
        }
        if (extcl.equals("t") || extcl.equals("roff") || extcl.equals("tr")) {
            tipo = "application/x-troff";
        }
        if (extcl.equals("pma") || extcl.equals("pmr") || extcl.equals("pmw") || extcl.equals("pmc") || extcl.equals("pml")) {
            tipo = "application/x-perfmon";
        }
        if (extcl.equals("tar")) {
            tipo = "application/x-tar";
        }
        if (extcl.equals("gz")) {
            tipo = "application/x-gzip";
        }
        if (extcl.equals("z")) {
            tipo = "application/x-compress";
        }
        if (extcl.equals("zip")) {
            tipo = "application/x-zip-compressed";
        }
        if (extcl.equals("cab")) {
            tipo = "application/vnd.ms-cab-compressed";
        }
        if (extcl.equals("tgz")) {
            tipo = "application/x-compressed";
        }
        if (extcl.equals("gif")) {
            tipo = "image/gif";
        }
        if (extcl.equals("jpg") || extcl.equals("jpeg") || extcl.equals("jpe")) {
            tipo = "image/jpeg";
        }
        if (extcl.equals("tiff") || extcl.equals("tif")) {
            tipo = "image/tiff";
        }
        if (extcl.equals("ief")) {
            tipo = "image/ief";
        }
        if (extcl.equals("targa")) {
            tipo = "image/x-targa";
        }
        if (extcl.equals("ico")) {
            tipo = "image/x-icon";
        }
        if (extcl.equals("ppm")) {
            tipo = "image/x-portable-pixmap";
        }
        if (extcl.equals("cmx")) {
            tipo = "image/x-cmx";
        }
        if (extcl.equals("xbm")) {
            tipo = "image/xbm";
        }
        if (extcl.equals("png")) {
            tipo = "image/png";
        }
        if (extcl.equals("bmp") || extcl.equals("dib") || extcl.equals("rle")) {
            tipo = "image/bmp";
        }
        if (extcl.equals("rgb")) {
            tipo = "image/x-rgb";
        }
        if (extcl.equals("jfif")) {
            tipo = "image/pjpeg";
        }
        if (extcl.equals("xbm")) {
            tipo = "image/x-xbitmap";
        }
        if (extcl.equals("pbm")) {
            tipo = "image/x-portable-bitmap";
        }
        if (extcl.equals("pnm")) {
            tipo = "image/x-portable-anymap";
        }
        if (extcl.equals("ras")) {
            tipo = "image/x-cmu-raster";
        }
        if (extcl.equals("cod")) {
            tipo = "image/cis-cod";
        }
        if (extcl.equals("au") || extcl.equals("snd")) {
            tipo = "audio/basic";
        }
        if (extcl.equals("wav")) {
            tipo = "audio/wav";
        }
        if (extcl.equals("mp3") || extcl.equals("mp2") || extcl.equals("mpa")) {
            tipo = "audio/mpeg";
        }
        if (extcl.equals("m3u")) {
            tipo = "audio/x-mpegurl";
        }
        if (extcl.equals("pls")) {
            tipo = "audio/scpls";
        }
        if (extcl.equals("mid") || extcl.equals("rmi") || extcl.equals("midi")) {
            tipo = "audio/mid";
        }
        if (extcl.equals("wma")) {
            tipo = "audio/x-ms-wma";
        }
        if (extcl.equals("wax")) {
            tipo = "audio/x-ms-wax";
        }
        if (extcl.equals("aac") || extcl.equals("adts")) {
            tipo = "audio/aac";
        }
        if (extcl.equals("ac3")) {
            tipo = "audio/ac3";
        }
        if (extcl.equals("m4a") || extcl.equals("m4p") || extcl.equals("m4b")) {
            tipo = "audio/x-m4a";
        }
        if (extcl.equals("3gp")) {
            tipo = "audio/3gpp";
        }
        if (extcl.equals("3g2")) {
            tipo = "audio/3gpp2";
        }
        if (extcl.equals("ogg") || extcl.equals("ogm")) {
            tipo = "application/ogg";
        }
        if (extcl.equals("ra")) {
            tipo = "audio/vnd.rn-realaudio";
        }
        if (extcl.equals("ram")) {
            tipo = "audio/x-pn-realaudio";
        }
        if (extcl.equals("aifc") || extcl.equals("aiff")) {
            tipo = "audio/aiff";
        }
        if (extcl.equals("aif")) {
            tipo = "audio/x-aiff";
        }
        if (extcl.equals("mpg") || extcl.equals("mpeg") || extcl.equals("m1v") || extcl.equals("mpe")) {
            tipo = "video/mpeg";
        }
        if (extcl.equals("mpv2") || extcl.equals("mp2v") || extcl.equals("m2v") || extcl.equals("mod")) {
            tipo = "video/mpeg";
        }
        if (extcl.equals("mov") || extcl.equals("qt")) {
            tipo = "video/quicktime";
        }
        if (extcl.equals("avi")) {
            tipo = "video/avi";
        }
        if (extcl.equals("sdv")) {
            tipo = "video/sd-video";
        }
        if (extcl.equals("rv")) {
            tipo = "video/vnd.rn-realvideo";
        }
        if (extcl.equals("wmv")) {
            tipo = "video/x-ms-wmv";
        }
        if (extcl.equals("wvx")) {
            tipo = "video/x-ms-wvx";
        }
        if (extcl.equals("wmx")) {
            tipo = "video/x-ms-wmx";
        }
        if (extcl.equals("m4v") || extcl.equals("mp4v")) {
            tipo = "video/x-m4v";
        }
        if (extcl.equals("mp4") || extcl.equals("mpg4")) {
            tipo = "video/mp4";
        }
        if (extcl.equals("rm")) {
            tipo = "application/vnd.rn-realmedia";
        }
        if (extcl.equals("wm")) {
            tipo = "video/x-ms-wm";
        }
        if (extcl.equals("wpl")) {
            tipo = "application/vnd.ms-wpl";
        }
        if (extcl.equals("rmf")) {
            tipo = "application/vnd.rmf";
        }
        if (extcl.equals("wmd")) {
            tipo = "application/x-ms-wmd";
        }
        if (extcl.equals("wmp")) {
            tipo = "video/x-ms-wmp";
        }
        if (extcl.equals("wmz")) {
            tipo = "video/x-ms-wmz";
        }
        if (extcl.equals("dvr-ms")) {
            tipo = "video/x-ms-dvr";
        }
        if (extcl.equals("nsc") || extcl.equals("asf") || extcl.equals("asx") || extcl.equals("asr")) {
            tipo = "video/x-ms-asf";
        }
        if (extcl.equals("movie")) {
            tipo = "video/x-sgi-movie";
        }
        if (extcl.equals("flc") || extcl.equals("fli") || extcl.equals("cel")) {
            tipo = "video/flc";
        }
        if (extcl.equals("vrml") || extcl.equals("flr") || extcl.equals("wrl") || extcl.equals("wrz") || extcl.equals("xaf") || extcl.equals("xof")) {
            tipo = "x-world/x-vrml";
        }

        // Header block: after the blank line printed below, anything written to ps becomes body.
        if (cser.getState()) {
            ps.print("Server: Perweb P.Q. Ejemplo\r\n");
        }
        // tama is the exact number of body bytes the caller will send, so a mismatch would leave
        // the client waiting or cut the body short.
        ps.print("Content-Length: " + tama + "\r\n");
        ps.print("Content-Type: " + tipo + "\r\n");
        enviarFecha();
        ps.print("\r\n");
    }

    /**
     * Second decoding attempt for file names. "%20" becomes a space. "%XY" with X from 2 to 7 and
     * a hex Y becomes one char, so "%28" gives '('. When at least five chars follow the percent
     * sign, a listed two-escape pair becomes one char, so "%C3%A1" gives char 225 and all six
     * chars are consumed. Any other percent sign is kept as it is.
     */
    public String cambiarCaracteres(String nt) {
        char c;
        char c2;
        char c3;
        String ntb = "";
        int longit = nt.length();
        int i = 0;
        int finf;
        while (i < longit) {
            c = nt.charAt(i);
            // Needs at least two chars after the percent sign, so a trailing "%2" is copied
            // unchanged.
            if (c == '%' && longit > i + 2) {
                // Bounds for the substring; given the check above, finf is i+3 and covers exactly
                // the two chars after the percent sign.
                if (i + 3 > longit) {
                    finf = longit;
                } else {
                    finf = i + 3;
                }
                if (nt.substring(i + 1, finf).equals("20")) {
                    c = ' ';
                    i += 2;
                } else {
                    c2 = nt.charAt(i + 1);
                    c3 = nt.charAt(i + 2);
                    // Only lead digits 2 to 7 are decoded generically, and only uppercase A to F
                    // count as hex; a lead digit of 8 to F goes on to the pair table below.
                    if (c2 >= '2' && c2 <= '7' && ((c3 >= '0' && c3 <= '9') || (c3 >= 'A' && c3 <= 'F'))) {
                        int d2 = (c2 >= '0' && c2 <= '9') ? c2 - '0' : c2 - 'A' + 10;
                        int d3 = (c3 >= '0' && c3 <= '9') ? c3 - '0' : c3 - 'A' + 10;
                        c = (char) (d2 * 16 + d3);
                        i += 2;
                    } else if (longit > i + 5) {
                        if (i + 6 > longit) {
                            finf = longit;
                        } else {
                            finf = i + 6;
                        }
                        // Each test compares the five chars after the percent sign with one pair;
                        // a match sets c and adds 5 to i, and the final i += 1 passes the sixth
                        // char. After a match, i+1 equals finf, so every later test sees an empty
                        // string and cannot match a second time.
                        if (nt.substring(i + 1, finf).equals("C2%AC")) {
                            c = (char) 172;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%B7")) {
                            c = (char) 183;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%AA")) {
                            c = (char) 170;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%BA")) {
                            c = (char) 186;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%A8")) {
                            c = (char) 168;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%B4")) {
                            c = (char) 180;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%9A")) {
                            c = (char) 218;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%93")) {
                            c = (char) 211;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8D")) {
                            c = (char) 205;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%89")) {
                            c = (char) 201;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%81")) {
                            c = (char) 193;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A1")) {
                            c = (char) 225;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A9")) {
                            c = (char) 233;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AD")) {
                            c = (char) 237;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B1")) {
                            c = (char) 241;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B3")) {
                            c = (char) 243;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%BA")) {
                            c = (char) 250;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%91")) {
                            c = (char) 209;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%87")) {
                            c = (char) 199;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A7")) {
                            c = (char) 231;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A4")) {
                            c = (char) 228;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AB")) {
                            c = (char) 235;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AF")) {
                            c = (char) 239;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B6")) {
                            c = (char) 246;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%BC")) {
                            c = (char) 252;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%84")) {
                            c = (char) 196;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8B")) {
                            c = (char) 203;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8F")) {
                            c = (char) 207;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%96")) {
                            c = (char) 214;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%9C")) {
                            c = (char) 220;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A2")) {
                            c = (char) 226;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AA")) {
                            c = (char) 234;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AE")) {
                            c = (char) 238;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B4")) {
                            c = (char) 244;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%BB")) {
                            c = (char) 251;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%82")) {
                            c = (char) 194;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8A")) {
                            c = (char) 202;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8E")) {
                            c = (char) 206;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%94")) {
                            c = (char) 212;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%9B")) {
                            c = (char) 219;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A0")) {
                            c = (char) 224;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A8")) {
                            c = (char) 232;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%AC")) {
                            c = (char) 236;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B2")) {
                            c = (char) 242;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%B9")) {
                            c = (char) 249;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%80")) {
                            c = (char) 192;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%88")) {
                            c = (char) 200;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%8C")) {
                            c = (char) 204;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%92")) {
                            c = (char) 210;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%99")) {
                            c = (char) 217;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%BF")) {
                            c = (char) 255;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%A3")) {
                            c = (char) 163;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%98")) {
                            c = (char) 216;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%97")) {
                            c = (char) 215;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%BF")) {
                            c = (char) 191;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%AE")) {
                            c = (char) 174;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%A1")) {
                            c = (char) 161;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C2%A9")) {
                            c = (char) 169;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%A3")) {
                            c = (char) 227;
                            i += 5;
                        }
                        if (nt.substring(i + 1, finf).equals("C3%83")) {
                            c = (char) 195;
                            i += 5;
                        }
                    }

                }
            }
            // Appends the decoded char, or the original char when nothing matched.
            ntb += c;
            if (i < longit) {
                i += 1;
            }
        }
        return ntb;
    }

    /**
     * Runs the php command with the file path as its argument, discards stderr, and collects
     * stdout line by line, ending each line with "\n". It waits for the process only after stdout
     * ends, and returns the text whatever the exit code. On any exception it kills the process and
     * returns an empty string, which comandoGET answers with 404.
     */
    public String paginaPHP(String fich) {
        Process p = null;
        String linea = "";
        DataInputStream dis2 = null;
        StringBuffer salida2 = new StringBuffer(4096);
        String[] cadena = {"php", fich};
        try {
            p = new ProcessBuilder(cadena).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            InputStream is2 = p.getInputStream();
            dis2 = new DataInputStream(is2);
            // DataInputStream.readLine turns each byte into one char, so comandoGET's ISO-8859-1
            // getBytes gives back the same bytes the script printed, apart from line endings.
            linea = dis2.readLine();
            while (linea != null) {
                salida2.append(linea + "\n");
                linea = dis2.readLine();
            }
            is2.close();
            // Reading stdout to the end before waitFor avoids blocking on a full output pipe.
            p.waitFor();
        } catch (Exception e) {
            if (p != null) {
                p.destroy();
            }
            // Clearing the buffer makes the caller answer 404 instead of sending partial output.
            salida2.setLength(0);
        }
        return salida2.toString();
    }

    /**
     * Answers GET. It reads the range start, rebuilds the path from the request line, and maps it
     * under carpeta. The path is checked for containment before it is opened, opened with up to
     * three decodings, and checked again on the name that opened. The method then runs PHP or
     * picks 200, 206 or 416 and streams the file from the range start to its end.
     */
    public void comandoGET() {
        long inicio = 0;
        String ffich = "";
        String rango = "";
        String sinicio = "";
        // devolverCab returns only the token after "Range:", so "Range: bytes=100-199" gives
        // "bytes=100-199"; only the start 100 is used, and the bytes from 100 to the end of the
        // file are sent.
        String cabrango = devolverCab(cabec, nCab, "Range:");
        int posbytes = cabrango.indexOf("bytes=");
        // Without "bytes=" in the header, posbytes stays negative and the answer is a plain 200.
        if (posbytes >= 0) {
            rango = cabrango.substring(posbytes + 6, cabrango.length());
            int posguion = rango.indexOf("-");
            if (posguion >= 0) {
                sinicio = rango.substring(0, posguion);
                // A suffix range such as "bytes=-500" has an empty start; inicio becomes -1, which
                // is answered with 416.
                if (sinicio == null || sinicio.equals("")) {
                    inicio = -1;
                } else {
                    try {
                        inicio = Long.parseLong(sinicio);
                    } catch (NumberFormatException e) {
                        inicio = -1;
                    }
                }
            } else {
                inicio = -1;
            }
        }
        if (nelem != 1) {
            // The request line is split on whitespace, so a name with spaces arrives in several
            // tokens; the loop joins them with single spaces until a token containing "HTTP/" or
            // the end. For example, "GET /mis docs/a.txt HTTP/1.1" gives "/mis docs/a.txt".
            fichero = pet.nextToken();
            boolean crec1 = false;
            while (crec1 == false) {
                ffich = pet.hasMoreTokens() ? pet.nextToken() : null;
                if (ffich != null && ffich.indexOf("HTTP/") < 0) {
                    fichero = fichero + " " + ffich;
                } else {
                    crec1 = true;
                }
            }
            // A "://" after at least one char marks an absolute URL; URL.getFile keeps the path
            // and any query, and a parse failure leaves fichero as it was.
            if (fichero.indexOf("://") > 0) {
                try {
                    purl = new URL(fichero);
                    fichero = purl.getFile();
                } catch (MalformedURLException me) {
                } catch (Exception e) {
                }
            }
            // "/" or an empty path serves the start file; otherwise the leading char is dropped
            // and the rest appended, so carpeta "/srv/web/" with "/img/a.png" gives
            // "/srv/web/img/a.png".
            if (fichero.equals("/") || fichero.equals("") || fichero == null) {
                ficherob = carpeta + pagini;
            } else {
                ficherob = carpeta + fichero.substring(1, fichero.length());
            }
        } else {
            ficherob = carpeta + pagini;
        }
        ficherob = Varios.cambiarBarra(ficherob);
        File fdb;
        try {
            fdb = new File(ficherob);
            // The canonical path resolves ".." and links, so "/../x" resolves outside carpeta and
            // is answered with 404 before any open. Both sides go through cambiarBarra so that
            // they are compared in the same form.
            if (!Varios.cambiarBarra(fdb.getCanonicalPath()).startsWith(Varios.cambiarBarra(carpeta))) {
                ps.print("HTTP/1.0 404 Not Found\r\n");
                enviarFecha();
                mensajeError404();
                return;
            }
        } catch (Exception e) {
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        // Keeps the undecoded name so that the third attempt decodes the original text and not the
        // output of the second.
        String residfich = ficherob;
        try {
            // First of up to three opens: the raw name, then cambiarCaracteres, then
            // cambiarCaracteresNoExpansores; the first name that opens is used from here on.
            fi = new RandomAccessFile(ficherob, "r");
        } catch (Exception e) {
            //En castellano pongo los caracteres especiales que expanden linea
            ficherob = cambiarCaracteres(residfich);
            try {
                fi = new RandomAccessFile(ficherob, "r");
            } catch (Exception e2) {
                //Pongo los caracteres no expansores
                ficherob = cambiarCaracteresNoExpansores(residfich);
                try {
                    fi = new RandomAccessFile(ficherob, "r");
                } catch (Exception e3) {
                    ps.print("HTTP/1.0 404 Not Found\r\n");
                    enviarFecha();
                    mensajeError404();
                    return;
                }
            }
        }
        fdb = new File(ficherob);
        // the decoded name has to stay inside the served folder too
        String rutadb = "";
        // If getCanonicalPath throws, rutadb stays empty, fails the startsWith test below, and the
        // request gets a 404.
        try {
            rutadb = Varios.cambiarBarra(fdb.getCanonicalPath());
        } catch (IOException e) {
        }
        if (!rutadb.startsWith(Varios.cambiarBarra(carpeta))) {
            try {
                fi.close();
            } catch (IOException gt) {
            }
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        // Length comes from the name that actually opened, so the headers match the file being
        // read.
        tam = fdb.length();
        String extens = Varios.fExtension(ficherob);
        // los archivos recibidos en upload se sirven tal cual, nunca se ejecutan
        if (extens.equalsIgnoreCase("php") && !rutadb.startsWith(Varios.cambiarBarra(carpeta) + "upload/")) {
            String paginaphp = paginaPHP(ficherob);
            // Char count equals byte count here because ISO-8859-1 below encodes each char as one
            // byte.
            tam = paginaphp.length();
            if (tam == 0) {
                ps.print("HTTP/1.0 404 Not Found\r\n");
                enviarFecha();
                mensajeError404();
                return;
            }
            // PHP output is always labelled text/html through the "htm" extension, and any Range
            // header is ignored on this path.
            extens = "htm";
            ps.print("HTTP/1.0 200 OK\r\n");
            enviarCabeceras(tam, extens);
            // Headers must be flushed before bos writes, because both streams wrap os and bos
            // would otherwise reach the socket first.
            ps.flush();
            bos = new BufferedOutputStream(os, tambuf);
            error = false;
            datos = paginaphp.getBytes(StandardCharsets.ISO_8859_1);
            try {
                bos.write(datos);
            } catch (IOException eio) {
                error = true;
            }
            try {
                bos.flush();
            } catch (IOException im) {
            }
            try {
                fi.close();
            } catch (IOException gt) {
            }
            return;
        }
        // With no Range the answer is 200. A start outside 0 to tam-1 gets 416 with an empty body.
        // Otherwise the answer is 206: for tam 1000 and "bytes=200-" the header is "Content-Range:
        // bytes 200-999/1000" with Content-Length 800.
        if (posbytes < 0) {
            ps.print("HTTP/1.0 200 OK\r\n");
        } else if (inicio < 0 || inicio >= tam) {
            // With tam 0 the chunk size is 0, read returns 0, and the send loop never runs, so the
            // 416 has headers only.
            inicio = 0;
            tam = 0;
            ps.print("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
        } else {
            ps.print("HTTP/1.1 206 Partial content\r\n");
            ps.print("Content-Range: bytes " + inicio + "-" + (tam - 1) + "/" + tam + "\r\n");
            tam = tam - inicio;
        }
        enviarCabeceras(tam, extens);
        ps.flush();
        // Chunk size is the smaller of the body length and tambuf, so small files get a buffer of
        // their own size.
        tamano = (int) tam;
        if (tamano > tambuf) {
            tamano = tambuf;
        }
        try {
            // Starts reading at the range start; it is 0 for 200 and 416 answers.
            fi.seek(inicio);
        } catch (Exception x) {
        }
        bos = new BufferedOutputStream(os, tambuf);
        datos = new byte[tamano];
        error = false;
        try {
            nc = fi.read(datos, 0, tamano);
        } catch (IOException eio) {
            error = true;
        }
        // Sends every chunk until read reports the end of file, so a 206 body always runs to the
        // last byte.
        while (nc > 0) {
            try {
                bos.write(datos, 0, nc);
            } catch (IOException eio) {
                error = true;
            }
            try {
                nc = fi.read(datos, 0, tamano);
            } catch (IOException eio) {
                error = true;
            }
        }
        try {
            bos.flush();
        } catch (IOException im) {
        }
        try {
            fi.close();
        } catch (IOException gt) {
        }
    }

    /**
     * Writes the 400 headers and page with a fixed Content-Length, then closes the socket; callers
     * print the status line and Date first.
     */
    public void mensajeError400() {
        if (cser.getState()) {
            ps.print("Server: Perweb P.Q. Ejemplo\r\n");
        }
        ps.print("Content-Length: " + "354" + "\r\n");
        ps.print("Content-Type: " + "text/html" + "\r\n");
        ps.print("\r\n");
        ps.print("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>\n");
        ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
        ps.print("<p>&nbsp;<br><b>No se encontr&oacute; el recurso solicitado</b></font><p><hr>&nbsp;<br>");
        ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
        ps.print("Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones</font>");
        ps.print("</body></html>\r\n");
        ps.flush();
        cerrarSoc();
    }

    /**
     * Takes the connection plus the shared log area, start file, checkboxes, log writer and date
     * source. It derives carpeta and pagini from the start file and starts the worker thread at
     * priority 3, below the default of 5. Every field set here is visible to run, because
     * Thread.start happens after these assignments.
     */
    public Cweb(Socket so2, AreaLog tr2, File f2, Checkbox cdet2, Checkbox cupl2, PrintWriter pe2, Fecha fec2, Checkbox cser2) {
        so = so2;
        tr = tr2;
        f = f2;
        cdet = cdet2;
        cupl = cupl2;
        pe = pe2;
        fec = fec2;
        cser = cser2;
        cabec = new String[300];
        carpeta = f.getParent();
        // A trailing separator makes every containment test compare on a folder boundary, so
        // "/srv/web/" is not a prefix of "/srv/webx/a".
        if (!carpeta.endsWith("\\") && !carpeta.endsWith("/")) {
            carpeta = carpeta + File.separator;
        }
        pagini = f.getName();
        nc = 0;
        t = new Thread(this);
        t.setPriority(3);
        t.start();
    }

    /**
     * Answers HEAD with the same path resolution, containment checks, range logic and headers as
     * GET, but sends no body. There is no PHP branch, so a .php file reports its own size and,
     * since php is not in the type table, application/octet-stream.
     */
    public void comandoHEAD() {
        long inicio = 0;
        String ffich = "";
        String rango = "";
        String sinicio = "";
        String cabrango = devolverCab(cabec, nCab, "Range:");
        int posbytes = cabrango.indexOf("bytes=");
        if (posbytes >= 0) {
            rango = cabrango.substring(posbytes + 6, cabrango.length());
            int posguion = rango.indexOf("-");
            if (posguion >= 0) {
                sinicio = rango.substring(0, posguion);
                if (sinicio == null || sinicio.equals("")) {
                    inicio = -1;
                } else {
                    try {
                        inicio = Long.parseLong(sinicio);
                    } catch (NumberFormatException e) {
                        inicio = -1;
                    }
                }
            } else {
                inicio = -1;
            }
        }
        if (nelem != 1) {
            fichero = pet.nextToken();
            boolean crec1 = false;
            while (crec1 == false) {
                ffich = pet.hasMoreTokens() ? pet.nextToken() : null;
                if (ffich != null && ffich.indexOf("HTTP/") < 0) {
                    fichero = fichero + " " + ffich;
                } else {
                    crec1 = true;
                }
            }
            if (fichero.indexOf("://") > 0) {
                try {
                    purl = new URL(fichero);
                    fichero = purl.getFile();
                } catch (MalformedURLException me) {
                } catch (Exception e) {
                }
            }
            if (fichero.equals("/") || fichero.equals("") || fichero == null) {
                ficherob = carpeta + pagini;
            } else {
                ficherob = carpeta + fichero.substring(1, fichero.length());
            }
        } else {
            ficherob = carpeta + pagini;
        }
        ficherob = Varios.cambiarBarra(ficherob);
        File fdb;
        try {
            fdb = new File(ficherob);
            if (!Varios.cambiarBarra(fdb.getCanonicalPath()).startsWith(Varios.cambiarBarra(carpeta))) {
                ps.print("HTTP/1.0 404 Not Found\r\n");
                enviarFecha();
                mensajeError404();
                return;
            }
        } catch (Exception e) {
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        String residfich = ficherob;
        try {
            fi = new RandomAccessFile(ficherob, "r");
        } catch (Exception e) {
            //En castellano pongo los caracteres especiales que expanden linea
            ficherob = cambiarCaracteres(ficherob);
            try {
                fi = new RandomAccessFile(ficherob, "r");
            } catch (Exception e2) {
                //Pongo los caracteres no expansores
                ficherob = cambiarCaracteresNoExpansores(residfich);
                try {
                    fi = new RandomAccessFile(ficherob, "r");
                } catch (Exception e3) {
                    ps.print("HTTP/1.0 404 Not Found\r\n");
                    enviarFecha();
                    mensajeError404();
                    return;
                }
            }
        }
        fdb = new File(ficherob);
        // the decoded name has to stay inside the served folder too
        String rutadb = "";
        try {
            rutadb = Varios.cambiarBarra(fdb.getCanonicalPath());
        } catch (IOException e) {
        }
        if (!rutadb.startsWith(Varios.cambiarBarra(carpeta))) {
            try {
                fi.close();
            } catch (IOException gt) {
            }
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        tam = fdb.length();
        String extens = Varios.fExtension(ficherob);
        if (posbytes < 0) {
            ps.print("HTTP/1.0 200 OK\r\n");
        } else if (inicio < 0 || inicio >= tam) {
            inicio = 0;
            tam = 0;
            ps.print("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
        } else {
            ps.print("HTTP/1.1 206 Partial content\r\n");
            ps.print("Content-Range: bytes " + inicio + "-" + (tam - 1) + "/" + tam + "\r\n");
            tam = tam - inicio;
        }
        enviarCabeceras(tam, extens);
        ps.flush();
        try {
            fi.close();
        } catch (IOException gt) {
        }
    }

    /**
     * Joins the first n header lines with CRLF and adds the blank line that ends a header block;
     * c[0] is always used, so n is expected to be at least 1.
     */
    public String construyeCab(String c[], int n) {
        StringBuffer cb = new StringBuffer(c[0] + "\r\n");
        for (int i = 1; i < n; ++i) {
            cb.append(c[i] + "\r\n");
        }
        return cb.toString() + "\r\n";
    }

    /**
     * Returns the second whitespace token of the first of the n lines whose first token equals
     * cmd, ignoring case, or "" when none matches. For "Content-Length: 512" and cmd
     * "Content-Length:" it returns "512". A header written with no space after the colon, such as
     * "Range:bytes=0-", forms one token and does not match.
     */
    public String devolverCab(String[] cab, int n, String cmd) {
        int c = 0;
        boolean crec = true;
        String cad = "";
        StringTokenizer aux = null;
        while (c < n && crec) {
            aux = new StringTokenizer(cab[c]);
            if (aux == null) {
                crec = !crec;
            } else {
                if (aux.nextToken().equalsIgnoreCase(cmd)) {
                    cad = aux.nextToken();
                    crec = !crec;
                } else {
                    ++c;
                }
            }
        }
        return cad;
    }

    /**
     * Removes the first line whose first token equals cmd, ignoring case, by shifting later
     * entries down one, and returns the new count. With 5 lines and the match at index 2, entries
     * 3 and 4 move to 2 and 3 and the result is 4. Only one occurrence is removed per call.
     */
    public int borrarCab(String[] cab, int n, String cmd) {
        int c = 0;
        boolean crec = true;
        StringTokenizer aux = null;
        while (c < n && crec) {
            aux = new StringTokenizer(cab[c]);
            if (aux == null) {
                crec = !crec;
            } else {
                if (aux.nextToken().equalsIgnoreCase(cmd)) {
                    for (int j = c + 1; j < n; ++j) {
                        cab[j - 1] = cab[j];
                    }
                    crec = !crec;
                } else {
                    ++c;
                }
            }
        }
        // c reaches n only when the scan ended without a match.
        if (c == n) {
            return n;
        } else {
            return n - 1;
        }
    }

    /**
     * Saves the single file part of a multipart body as upload/ plus client IP, date text and sent
     * file name, then returns the page named by the request path with 201. The body is read byte
     * by byte until the boundary line. Content-Length must be present and numeric, but it is not
     * used to limit the read.
     */
    public void comandoPOST(String ip, Fecha fecha2) {
        String rutaenviada = "";
        String ffich = "";
        int fin = 0;
        String sep = "";

        // The date text is part of the stored name, so two uploads with the same name from the
        // same address at different times do not overwrite each other.
        String fecha3 = Varios.quitarBlancosdosPuntos(fecha2.getFecha());
        String ficherob1 = carpeta + "upload" + File.separator;
        File fdup = new File(ficherob1);
        // Creates the upload folder when missing; if that fails, the later open fails too and the
        // answer is 400.
        fdup.mkdirs();
        if (nelem != 1) {
            fichero = pet.nextToken();
            boolean crec1 = false;
            while (crec1 == false) {
                ffich = pet.hasMoreTokens() ? pet.nextToken() : null;
                if (ffich != null && ffich.indexOf("HTTP/") < 0) {
                    fichero = fichero + " " + ffich;
                } else {
                    crec1 = true;
                }
            }
            if (fichero.indexOf("://") > 0) {
                try {
                    purl = new URL(fichero);
                    fichero = purl.getFile();
                } catch (MalformedURLException me) {
                } catch (Exception e) {
                }
            }
            // Every branch gives ficherob the same upload prefix; only ficherob1, the page sent
            // back, depends on the request path.
            if (fichero.equals("/") || fichero.equals("") || fichero == null) {
                ficherob = ficherob1 + ip + fecha3;
                ficherob1 = carpeta + pagini;
            } else {
                ficherob = ficherob1 + ip + fecha3;
                ficherob1 = carpeta + fichero.substring(1, fichero.length());
            }
        } else {
            ficherob = ficherob1 + ip + fecha3;
            ficherob1 = carpeta + pagini;
        }
        ficherob = Varios.cambiarBarra(ficherob);
        ficherob1 = Varios.cambiarBarra(ficherob1);
        // Tomar Content-Length
        String lon = devolverCab(cabec, nCab, "Content-Length:");
        if (lon.equals("")) {
            ps.print("HTTP/1.0 400 Bad Request\r\n");
            enviarFecha();
            mensajeError400();
            return;
        }
        try {
            // Stored in tamano only as a check; tamano is reassigned before the page is sent.
            tamano = new Integer(lon).intValue();
        } catch (NumberFormatException e) {
            ps.print("HTTP/1.0 400 Bad Request\r\n");
            enviarFecha();
            mensajeError400();
            return;
        }
        String nombreenviado = "";
        int longit2;
        byte[] cc2;
        // Separador
        try {
            // The first body line is the boundary, for example "------abc123"; its length sets the
            // look-ahead buffer used to spot the closing boundary.
            sep = dis.readLine();
            nombreenviado = "";
            longit2 = sep.length();
            cc2 = new byte[longit2];
            // Reads the part headers up to the blank line, so the loop below starts at the first
            // file byte. For `filename="C:\docs\a.txt"`, skipping 10 chars past "filename=" and
            // cutting at the next quote gives C:\docs\a.txt, which then goes through cambiarBarra
            // and obtenerFichero. Without a filename, nombreenviado stays "" and the file is named
            // by IP and date only.
            String lineaparte = dis.readLine();
            while (lineaparte.length() != 0) {
                int posfilename;
                // The test is greater than 0, so "filename=" at the very start of a line is not
                // taken.
                if ((posfilename = lineaparte.toLowerCase().indexOf("filename=")) > 0) {
                    rutaenviada = lineaparte.substring(posfilename + 10, lineaparte.length());
                    StringTokenizer st = new StringTokenizer(rutaenviada, "\"");
                    rutaenviada = st.nextToken();
                    rutaenviada = Varios.cambiarBarra(rutaenviada);
                    nombreenviado = Varios.obtenerFichero(rutaenviada);
                }
                lineaparte = dis.readLine();
            }
        } catch (Exception e) {
            // A failure here, such as the stream ending or the 3000 ms timeout, returns without
            // any response; run's finally then closes the socket.
            return;
        }
        // Guardarlo en la carpeta indicada
        boolean errorfo = false;
        // Guardar
        try {
            // If the name cannot be opened, one retry is made with cambiarCaracteres applied to
            // the whole path; a second failure ends in 400.
            fo = new BufferedOutputStream(new FileOutputStream(ficherob + nombreenviado), 8192);
        } catch (Exception e) {
            // En caso de error de apertura intentar con los extraños
            ficherob = cambiarCaracteres(ficherob + nombreenviado);
            try {
                fo = new BufferedOutputStream(new FileOutputStream(ficherob), 8192);
            } catch (Exception e2) {
                errorfo = true;
            }
        }
        if (errorfo == false) {
            try {
                byte c1, c2, c3;
                // Copies bytes until a CR. After CR LF it reads ahead as many bytes as the
                // boundary line has. If those bytes start with the boundary, copying stops and
                // that CR LF is not written, because it belongs to the delimiter. Otherwise the
                // CR, LF and look-ahead bytes are written back and scanning goes on.
                c1 = dis.readByte();
                fin = 0;
                while (fin == 0) {
                    while (c1 != 13) {
                        fo.write(c1);
                        c1 = dis.readByte();
                    }
                    c2 = dis.readByte();
                    // A CR without LF is written; a second CR becomes the new candidate, and any
                    // other byte is written as well.
                    if (c2 != 10) {
                        fo.write(c1);
                        if (c2 == 13) {
                            c1 = 13;
                            continue;
                        }
                        fo.write(c2);
                        c1 = dis.readByte();
                        continue;
                    }
                    // after CR LF, look ahead for the boundary line
                    int cont = 0;
                    boolean sfin2 = false;
                    // The look-ahead stops at a CR so that it can start a new CR LF match, with c1
                    // set to 13 below.
                    while (cont < longit2 && sfin2 == false) {
                        c3 = dis.readByte();
                        if (c3 == 13) {
                            sfin2 = true;
                        } else {
                            cc2[cont++] = c3;
                        }
                    }
                    if (sfin2 == false) {
                        String sep2 = new String(cc2);
                        // cc2 holds exactly as many bytes as the boundary line, so startsWith is a
                        // full match on that line.
                        if (sep2.startsWith(sep)) {
                            fin = 1;
                        } else {
                            fo.write(c1);
                            fo.write(c2);
                            fo.write(cc2, 0, cont);
                            c1 = dis.readByte();
                            continue;
                        }
                    } else {
                        fo.write(c1);
                        fo.write(c2);
                        fo.write(cc2, 0, cont);
                        c1 = 13;
                        continue;
                    }


                }
            } catch (Exception e7) {
                // The stream ending or timing out before the boundary leads to 400; the bytes
                // already written stay in the file, which is still flushed and closed.
                errorfo = true;
            }
            try {
                fo.flush();
            } catch (IOException im) {
            }
            try {
                fo.close();
            } catch (IOException g) {
            }
        }
        if (errorfo) {
            ps.print("HTTP/1.0 400 Bad Request\r\n");
            enviarFecha();
            mensajeError400();
            return;
        }
        // Carga la pagina
        File fdb;
        try {
            fdb = new File(ficherob1);
            // Same containment rule as in GET: the returned page must resolve inside carpeta.
            if (!Varios.cambiarBarra(fdb.getCanonicalPath()).startsWith(Varios.cambiarBarra(carpeta))) {
                ps.print("HTTP/1.0 404 Not Found\r\n");
                enviarFecha();
                mensajeError404();
                return;
            }
        } catch (Exception e) {
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        // Only two open attempts here, with no cambiarCaracteresNoExpansores fallback.
        try {
            fi = new RandomAccessFile(ficherob1, "r");
        } catch (Exception e) {
            //En castellano pongo los caracteres especiales que expanden linea
            ficherob1 = cambiarCaracteres(ficherob1);
            try {
                fi = new RandomAccessFile(ficherob1, "r");
            } catch (Exception e2) {
                ps.print("HTTP/1.0 404 Not Found\r\n");
                enviarFecha();
                mensajeError404();
                return;
            }
        }
        fdb = new File(ficherob1);
        // the decoded name has to stay inside the served folder too
        String rutadb = "";
        try {
            rutadb = Varios.cambiarBarra(fdb.getCanonicalPath());
        } catch (IOException e) {
        }
        if (!rutadb.startsWith(Varios.cambiarBarra(carpeta))) {
            try {
                fi.close();
            } catch (IOException gt) {
            }
            ps.print("HTTP/1.0 404 Not Found\r\n");
            enviarFecha();
            mensajeError404();
            return;
        }
        tam = fdb.length();
        String extens = Varios.fExtension(ficherob1);
        // Envia la pagina
        ps.print("HTTP/1.0 201 Created\r\n");
        enviarCabeceras(tam, extens);
        ps.flush();
        // The whole page is sent with no Range handling, in chunks of at most tambuf bytes.
        tamano = (int) tam;
        if (tamano > tambuf) {
            tamano = tambuf;
        }
        bos = new BufferedOutputStream(os, tambuf);
        datos = new byte[tamano];
        error = false;
        try {
            nc = fi.read(datos, 0, tamano);
        } catch (IOException eio) {
            error = true;
        }
        while (nc > 0) {
            try {
                bos.write(datos, 0, nc);
            } catch (IOException eio) {
                error = true;
            }
            try {
                nc = fi.read(datos, 0, tamano);
            } catch (IOException eio) {
                error = true;
            }
        }
        try {
            bos.flush();
        } catch (IOException im) {
        }
        try {
            fi.close();
        } catch (IOException g) {
        }
    }

    /**
     * Writes the 503 headers and page with a fixed Content-Length and closes the socket; run sends
     * it when uploads are disabled.
     */
    public void mensajeError503() {
        if (cser.getState()) {
            ps.print("Server: Perweb P.Q. Ejemplo\r\n");
        }
        ps.print("Content-Length: " + "335" + "\r\n");
        ps.print("Content-Type: " + "text/html" + "\r\n");
        ps.print("\r\n");
        ps.print("<html><head><title>HTTP 503 Servicio no disponible</title></head><body>\n");
        ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
        ps.print("<p>&nbsp;<br><b>El servicio solicitado no est&aacute; disponible en el servidor</b></font><p><hr>&nbsp;<br>");
        ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
        ps.print("Se debe habilitar el servicio en el servidor</font>");
        ps.print("</body></html>\r\n");
        ps.flush();
        cerrarSoc();
    }

    /**
     * Closes the connection and ignores errors; it runs once from an error page and again in run's
     * finally, and Socket.close has no effect on a socket that is already closed.
     */
    public void cerrarSoc() {
        try {
            so.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stores each non-empty line into cabec2 until a blank line, end of stream, an IO error or 100
     * lines, and returns the count. Stopping at the blank line leaves d at the first body byte,
     * where comandoPOST continues reading. For example, a request line plus 7 headers gives 8.
     */
    public int hacerCabeceras(DataInputStream d, String[] cabec2) {
        String linea2 = "";
        int nCab2 = 0;
        boolean ff1 = false;
        do {
            try {
                linea2 = d.readLine();
            } catch (IOException e) {
                ff1 = true;
            }
            if (linea2 == null) {
                // A null line means the client closed the stream; if that happens before any line,
                // the count is 0 and run answers 400.
                ff1 = true;
            } else if (linea2.length() == 0) {
                ff1 = true;
            } else {
                cabec2[nCab2] = linea2;
                ++nCab2;
            }
        } while (nCab2 < 100 && !ff1);

        return nCab2;
    }

    /**
     * Handles one request: it sets a read timeout, wraps the streams, reads the headers, logs the
     * request, and dispatches on the method. GET and HEAD always run. POST and PUT run only while
     * cupl is ticked, and any other method gets 501.
     */
    public void run() {
        try {
            try {
                // Reads that block for more than 3000 ms throw, which ends header reading or an
                // upload early.
                so.setSoTimeout(3000);
            } catch (SocketException e) {
            }
            try {
                is = so.getInputStream();
                os = so.getOutputStream();
            } catch (IOException e) {
                return;
            }
            dis = new DataInputStream(new BufferedInputStream(is));
            ps = new PrintWriter(os);
            nCab = hacerCabeceras(dis, cabec);
            if (nCab == 0) {
                ps.print("HTTP/1.0 400 Bad Request\r\n");
                enviarFecha();
                mensajeError400();
                return;
            }
            // Only the first Connection and the first Proxy-Connection line are removed, and the
            // count shrinks with each removal.
            nCab = borrarCab(cabec, nCab, "Connection:");
            nCab = borrarCab(cabec, nCab, "Proxy-Connection:");
            peticion = cabec[0];
            if (peticion == null) {
                ps.print("HTTP/1.0 400 Bad Request\r\n");
                enviarFecha();
                mensajeError400();
                return;
            }
            // cdet adds the line to the history, pe receives it with CRLF, and setTexto always
            // shows the latest request.
            if (cdet.getState()) {
                tr.anadirDatos(so.getInetAddress().toString() + " " + peticion);
            }
            if (pe != null) {
                pe.print(so.getInetAddress().toString() + " " + peticion + "\r\n");
                pe.flush();
            }
            tr.setTexto(so.getInetAddress().toString() + " " + peticion);
            pet = new StringTokenizer(peticion);
            // nelem counts method, path and version; it can only be below 1 when the request line
            // holds nothing but whitespace.
            nelem = pet.countTokens();
            if (nelem < 1) {
                ps.print("HTTP/1.0 400 Bad Request\r\n");
                enviarFecha();
                mensajeError400();
                return;
            }
            // The method is compared ignoring case, and PUT follows the same path as POST.
            comando = pet.nextToken();
            if (comando.equalsIgnoreCase("GET")) {
                comandoGET();
            } else if (comando.equalsIgnoreCase("POST") || comando.equalsIgnoreCase("PUT")) {
                if (cupl.getState()) {
                    comandoPOST(so.getInetAddress().getHostAddress(), fec);
                } else {
                    ps.print("HTTP/1.0 503 Service Unavailable\r\n");
                    enviarFecha();
                    mensajeError503();
                }
            } else if (comando.equalsIgnoreCase("HEAD")) {
                comandoHEAD();
            } else {
                ps.print("HTTP/1.0 501 Not Implemented\r\n");
                enviarFecha();
                mensajeError501();
            }
        } finally {
            // el socket y el archivo abierto se cierran aunque algo falle
            cerrarSoc();
            // fi is still null when no file was opened, and the resulting exception is caught
            // here; closing a file a handler already closed has no effect.
            try {
                fi.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the 404 headers and page with a fixed Content-Length and closes the socket; every
     * refused or missing path ends here.
     */
    public void mensajeError404() {
        if (cser.getState()) {
            ps.print("Server: Perweb P.Q. Ejemplo\r\n");
        }
        ps.print("Content-Length: " + "509" + "\r\n");
        ps.print("Content-Type: " + "text/html" + "\r\n");
        ps.print("\r\n");
        ps.print("<html><head><title>HTTP 404 No encontrado</title></head><body>\n");
        ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
        ps.print("<p>&nbsp;<br><b>No se encontr&oacute; el recurso solicitado</b></font><p><hr>&nbsp;<br>");
        ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
        ps.print("<li>Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones<br>");
        ps.print("<li>Compruebe que el nombre del archivo no sea demasiado largo<br>");
        ps.print("<li>Compruebe que el nombre del archivo no contenga demasiados caracteres especiales</font><br>");
        ps.print("</body></html>\r\n");
        ps.flush();
        cerrarSoc();
    }

    /**
     * Prints the Date header as the weekday, a comma and Date.toGMTString, in the form "d mon yyyy
     * hh:mm:ss GMT". The calendar uses GMT so that the weekday matches the GMT date and not the
     * local one. It must be called after the status line and before the blank line that ends the
     * headers.
     */
    public void enviarFecha() {
        Date date = new Date();
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.setTime(date);
        ps.print("Date: " + dia[gmt.get(Calendar.DAY_OF_WEEK) - 1] + ", " + date.toGMTString() + "\r\n");
    }
}
