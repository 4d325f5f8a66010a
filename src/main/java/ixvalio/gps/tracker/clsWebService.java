/*
 * Wraps operations of a SOAP 1.1 web service in blocking Java methods. Each method builds a
 * request from its arguments, sends it over HTTP to the address in URL, and returns the reply as
 * text. All call methods share one loop: a fresh request, envelope and transport on each attempt,
 * a break on the first reply, and a pause after each I/O or XML parsing failure. Methods make four
 * or nine attempts. Those two failure kinds never throw out of the loop; the method returns a
 * string starting with "0" that holds the last error. The stored Context is read only by
 * MostrarToast, which posts a message to the main thread.
 */
package ixvalio.gps.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps no per-call state. NAMESPACE, URL and SOAP_VERSION are read by every call method, and
 * Contexto only by MostrarToast, so one instance can serve many calls in turn. Each call method
 * blocks its caller for the network time plus its pauses, so a caller that must stay responsive
 * has to run them on another thread.
 */
public class clsWebService {
   /**
    * Every SOAPAction is this namespace, then IService1/, then the operation name, joined with no
    * separator. The value must therefore end with a slash for the action to come out well formed.
    */
   private String NAMESPACE = "http://tempuri.org/";
   // The setting ixvalio.servidor (a base address such as http://127.0.0.1:8765) points the client at another server.
   String URL = System.getProperty("ixvalio.servidor", "https://soap-host.example:444") + "/Service1.svc";
   /**
    * Selects SOAP 1.1 envelopes for every call in this class; the service binding has to accept
    * that version.
    */
   private int SOAP_VERSION = SoapEnvelope.VER11;
   /**
    * Context given at construction and kept for the life of this object; only MostrarToast reads
    * it.
    */
   private Context Contexto;
   
   /**
    * Package-private, so only code in this package can create instances. The context is stored as
    * given, with no check.
    */
   clsWebService(Context _Contexto){
	   Contexto = _Contexto;
   }
   /**
    * Calls the argument-free operation NoHacerNada and returns its reply text. The loop makes up
    * to four attempts with a one-second pause after each failure. If all four fail, the caller
    * waits four seconds of sleep plus four failed exchanges and receives only the last failure
    * string.
    */
   public String NoHacerNada() {
      String METHOD_NAME = "NoHacerNada";
      // Built once per call, outside the loop, because it does not change between attempts. For
      // this method it is the namespace followed by IService1/NoHacerNada.
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      // i runs 1, 2, 3, 4, giving four attempts; the counter itself is never read in the body.
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            // Request, envelope and transport are created anew on each attempt, so no object from
            // a failed exchange is reused by the next one.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            // dotNet switches ksoap2 to the request encoding that .NET services expect; every
            // method in this class sets it the same way.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            // Blocks until the reply has been received and parsed into the same envelope object,
            // which is why the result is read from soapEnvelope afterwards.
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            // getResponse gives the first value in the reply body; toString turns a primitive
            // reply into its plain text.
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            // Leaving the loop on success skips the pause, so a first-try success costs no sleep
            // at all.
            break;
         } catch (java.io.IOException e) {
            // Connection problems, timeouts and other I/O failures are recorded as "0 " plus the
            // exception text and then retried. rc keeps only the most recent message, and earlier
            // ones are overwritten.
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            // A reply that cannot be parsed as XML is handled exactly like a connection error:
            // recorded and retried.
            rc = "0 " + e.toString();//Error con el webservice
         } 
         
         // Entre intento e intento esperar 1 segundos
         try {
            // The pause also follows the last failed attempt, so four failures spend four full
            // seconds asleep before returning. An interrupt during the sleep is swallowed and the
            // interrupt flag is cleared, so the loop keeps going instead of stopping early.
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      // The empty starting value never reaches the caller. Each attempt either assigns rc or
      // leaves the method through an exception not caught here, so the result is either reply text
      // or a "0 ..." failure string.
      return rc;
   }
   /**
    * Sends one string, under the property name sPrueba, to the Prueba operation and returns the
    * reply text. SOAP arguments are matched by element name, so the string passed to addProperty
    * must equal the service's parameter name exactly. Renaming the Java parameter alone changes
    * nothing on the wire.
    */
   public String Prueba(String sPrueba) {
      String METHOD_NAME = "Prueba";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The value goes out as given, with no trimming or escaping on this side; ksoap2
            // handles XML escaping when it writes the envelope.
            request.addProperty("sPrueba", sPrueba);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            // On a second-attempt success, rc replaces the failure text left by the first attempt,
            // so the caller never sees that earlier error.
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }   
	
   /**
    * The Java name has no suffix, but the operation called is the _V10 variant. Changing
    * METHOD_NAME changes both the request element and the SOAPAction, while renaming the method
    * changes neither.
    */
   public String ObtenerHoraUTC() {
      String METHOD_NAME = "ObtenerHoraUTC_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            // The reply is passed back as unparsed text, and turning it into a time value is left
            // to the caller. If it arrives on the third attempt, it reflects the server clock
            // about two seconds of pauses plus two failed exchanges after the call began.
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         
         // Entre intento e intento esperar 1 segundos
         try {
        	 // Same one-second pause as the other four-attempt methods; worst case is four seconds
        	 // of sleep before the last failure string is returned.
        	 Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }

   /**
    * Asks the _V11 operation about one device id and returns the reply as text. Up to four
    * attempts with one-second pauses.
    */
   public String ExisteDispositivo(String sDeviceId) {
      String METHOD_NAME = "ExisteDispositivo_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The id is sent as a plain string property with no validation here, so an empty id
            // goes out as an empty value.
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   
   /**
    * Same single device-id argument and four-attempt loop as ExisteDispositivo; only the operation
    * name differs. The reply comes back unparsed in whatever form that operation produces.
    */
   public String ObtenerInfoDeDispositivosRelacionados(String sDeviceId) {
      String METHOD_NAME = "ObtenerInfoDeDispositivosRelacionados_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            // toString is applied to every reply. A structured reply therefore arrives as ksoap2's
            // text rendering of the object, not as separate fields.
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   /**
    * Requests data for one device from the _V10 operation. If the first three attempts fail and
    * the fourth succeeds, the caller waits three seconds of pauses plus four exchanges and
    * receives only the successful text.
    */
   public String ObtenerCirculosDeDispositivo(String sDeviceId) {
      String METHOD_NAME = "ObtenerCirculosDeDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   /**
    * Sends device id, alias and account as three string properties, in that order, and returns the
    * reply. Each attempt resends the whole registration. If a reply is lost after the server has
    * already processed the request, the same registration is submitted again on the next attempt.
    */
   public String RegistrarDispositivo(String sDeviceId, String sAlias, String sCuenta) {
      String METHOD_NAME = "RegistrarDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sAlias", sAlias);
            // Property order follows the addProperty calls: sDeviceId, sAlias, sCuenta.
            request.addProperty("sCuenta", sCuenta);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   /**
    * Parameter order here is circle, password, device id, which differs from RegistrarDispositivo,
    * where the device id comes first. The password travels as an ordinary string property in the
    * request body, with no hashing on this side.
    */
   public String RegistrarCirculo(String sCirculo, String sPassword , String sDeviceId) {
      String METHOD_NAME = "RegistrarCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sCirculo", sCirculo);
            // Added between the circle name and the device id, matching the parameter order of the
            // method signature.
            request.addProperty("sPassword", sPassword);
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   /**
    * Has the same three String parameters in the same order as RegistrarCirculo and differs only
    * in operation name. A call site that uses the wrong one of the two still compiles.
    */
   public String UnirseACirculo(String sCirculo, String sPassword , String sDeviceId) {
      String METHOD_NAME = "UnirseACirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sCirculo", sCirculo);
            request.addProperty("sPassword", sPassword);
            // The device id comes last here, so a caller that passes it first sends it under
            // sCirculo.
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   /**
    * Argument order is device id, numeric id, then the new name. The numeric id goes out as an
    * integer property, not a string.
    */
   public String RenombrarCirculo(String sDeviceId, int iId, String sNombre) {
      String METHOD_NAME = "RenombrarCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The int is autoboxed to Integer for addProperty, and ksoap2 writes it as a simple
            // integer value.
            request.addProperty("iId", iId);
            request.addProperty("sNombre", sNombre);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }   
   
   /**
    * The image is passed inline as the sBitmap string, so the whole text sits in the request and
    * is resent in full on each attempt. A 500,000-character string that keeps failing is
    * transmitted up to four times. No IllegalArgumentException handler exists here, so such an
    * exception leaves the method rather than being turned into a "0 ..." string.
    */
   public String SubirImagenDeDispositivo(String sDeviceId, String sDeviceIdASubir, String sBitmap) {
      String METHOD_NAME = "SubirImagenDeDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sDeviceIdASubir", sDeviceIdASubir);
            // Image text goes in as a single string property, with no size check made before
            // sending.
            request.addProperty("sBitmap", sBitmap);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   
   /**
    * Uploads an image for a numeric circle id. Unlike the device-image upload, it turns an
    * IllegalArgumentException into a failure string and stops retrying at once.
    */
   public String SubirImagenDeCirculo(String sDeviceId, int iCirculo, String sBitmap) {
      String METHOD_NAME = "SubirImagenDeCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("iCirculo", iCirculo);
            request.addProperty("sBitmap", sBitmap);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            // Connection errors still get the usual retry with a one-second pause.
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } catch (java.lang.IllegalArgumentException ex) {
        	// Puts the image string's length into the message, so a 2,000,000-character upload
        	// returns "0 Is the image too big? (2000000)" followed by a newline and the exception
        	// text.
        	rc = "0 Is the image too big? ("+sBitmap.length()+")"+"\n"+ex.toString();
        	// Every attempt rebuilds the request from the same arguments, so retrying would hit
        	// the same exception. Leaving here also skips the pause.
        	break; //Seria la imagen demasiado grande?
         }
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   
   /**
    * Fetches a circle image by numeric id. The caller receives the raw reply text and does any
    * decoding itself, so text starting with "0 " may be a failure message rather than image data.
    */
   public String BajarImagenDeCirculo(String sDeviceId, int iCirculo) {
      String METHOD_NAME = "BajarImagenDeCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Serialized as an integer property, like the other numeric ids in this class.
            request.addProperty("iCirculo", iCirculo);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   
   /**
    * Takes two device ids: the caller's own id as sDeviceId, and the id of the device whose image
    * is requested as sDeviceIdABajar. Four attempts with one-second pauses.
    */
   public String BajarImagenDeDispositivo(String sDeviceId, String sDeviceIdABajar) {
      String METHOD_NAME = "BajarImagenDeDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Both ids are plain strings, and swapping them at the call site is not detected here.
            request.addProperty("sDeviceIdABajar", sDeviceIdABajar);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }
   
   /**
    * Sends one position report with eleven properties to the _V13 operation, retrying up to nine
    * times with two-second pauses. Nine failures spend 9 × 2 = 18 seconds asleep on top of nine
    * exchanges. All values are fixed before the loop, so a report sent on a later attempt still
    * carries the original timestamp, not the time of sending.
    */
   public String ActualizarPosicion(String sDeviceId, long lFechaHoraUniversal, String sLatitud, String sLongitud, int iPrecision, int iVelocidad, int iBateria, int iLocationProviders, int iMinutosEntrePosiciones, int iDatosActivados, String sExtra) {
      String METHOD_NAME = "ActualizarPosicion_V13";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      // i runs 1 through 9, so nine attempts, more than the four used by the query methods.
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // A long, written by ksoap2 as an integer value; its unit and epoch are whatever the
            // caller supplies.
            request.addProperty("lFechaHoraUniversal", lFechaHoraUniversal);
            // Latitude and longitude are strings, so their decimal format passes through unchanged
            // from the caller.
            request.addProperty("sLatitud", sLatitud);
            request.addProperty("sLongitud", sLongitud);
            request.addProperty("iPrecision", iPrecision);
            request.addProperty("iVelocidad", iVelocidad);
            request.addProperty("iBateria", iBateria);
            request.addProperty("iLocationProviders", iLocationProviders);
            request.addProperty("iMinutosEntrePosiciones", iMinutosEntrePosiciones);
            request.addProperty("iDatosActivados", iDatosActivados);
            // sExtra is the last property written, after the nine numeric and coordinate values.
            request.addProperty("sExtra", sExtra);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 2 segundos
         try {
            // The pause here is 2000 ms, twice the one-second pause used by most other methods.
            Thread.sleep(2000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }   
   /**
    * Sends the device id and a registration string to the _V10 operation. Uses the same nine
    * attempts and two-second pauses as ActualizarPosicion, so it can also block for 18 seconds of
    * sleep before giving up.
    */
   public String ActualizarGCM(String sDeviceId, String sRegistroGCM) {
      String METHOD_NAME = "ActualizarGCM_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The registration string is sent as given; an empty one goes out empty.
            request.addProperty("sRegistroGCM", sRegistroGCM);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 2 segundos
         try {
            // The 2000 ms wait matches ActualizarPosicion and is longer than most other methods.
            Thread.sleep(2000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
  	
   }
   /**
    * Reports a state change with its timestamp, type, numeric state and name. Nine attempts but
    * one-second pauses, so the worst case is nine seconds of sleep. The event time is fixed by the
    * caller, so a late retry still reports the original moment.
    */
   public String RegistrarCambioDeEstado(String sDeviceId, long lFechaHoraUniversal, String sTipo, int iEstado, String sNombre) {
      String METHOD_NAME = "RegistrarCambioDeEstado_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("lFechaHoraUniversal", lFechaHoraUniversal);
            request.addProperty("sTipo", sTipo);
            // An int state value sent as an integer property, placed between sTipo and sNombre.
            request.addProperty("iEstado", iEstado);
            request.addProperty("sNombre", sNombre);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }   
   
   /**
    * Sends a new alias for the device. This is the only method here with a catch-all handler, so
    * any other exception, including a runtime one raised while building or parsing, is also
    * recorded and retried up to nine times.
    */
   public String CambiarAlias(String sDeviceId, String sAlias) {
      String METHOD_NAME = "CambiarAlias_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sAlias", sAlias);
      
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            // XML parse failures keep the "0 " prefix with a space, like the other handlers in
            // this method.
            rc = "0 " + e.toString();//Error con el webservice
         }  catch (Exception e) {
             // This branch omits the space after the "0". A NullPointerException with no message
             // would yield "0java.lang.NullPointerException". Java requires this broad catch to
             // come after the narrower ones, since a subclass catch placed after it would be
             // unreachable and would not compile.
             rc = "0" + e.toString();//Error con el webservice
          }
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Sends a new password for the circle with numeric id iId. Nine attempts with one-second
    * pauses. The password goes in the body as a plain string property.
    */
   public String CambiarPasswordDeCirculo(String sDeviceId, int iId, String sPassword) {
      String METHOD_NAME = "CambiarPasswordDeCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The circle id is an int, while the password is a string.
            request.addProperty("iId", iId);
            request.addProperty("sPassword", sPassword);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Sends the device id and a numeric id to the _V10 operation. Nine attempts with one-second
    * pauses, so a lost reply can lead to the same request reaching the server more than once.
    */
   public String SalirDeCirculo(String sDeviceId, int iId) {
      String METHOD_NAME = "SalirDeCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Only two properties; no name or password is sent for this operation.
            request.addProperty("iId", iId);      
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Uploads the perimeter data for a controlled device as one string, under sPerimetros. Any
    * structure inside that string is built by the caller and is not checked here. The requesting
    * device's id travels alongside.
    */
   public String SubirPerimetrosAlServidor(String sDeviceId, String sDeviceIdControlado, String sPerimetros) {
      String METHOD_NAME = "SubirPerimetrosAlServidor_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sDeviceIdControlado", sDeviceIdControlado);
            // A single string property, resent in full on each of up to nine attempts.
            request.addProperty("sPerimetros", sPerimetros);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Takes only the controlled device's id; no requester id is sent. Nine attempts with one-second
    * pauses, and the reply text is passed back as is.
    */
   public String BajarPerimetrosDelServidor(String sDeviceIdControlado) {
      String METHOD_NAME = "BajarPerimetrosDelServidor_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Property name sDeviceIdControlado, the same name SubirPerimetrosAlServidor uses for
            // the controlled device.
            request.addProperty("sDeviceIdControlado", sDeviceIdControlado);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Sends the requester's id and the controlled device's id to the _V10 operation. Only four
    * attempts are made here, unlike the nine used by the nearby perimeter calls.
    */
   public String RefrescarLocalizacionDeDispositivo(String sDeviceId, String sDeviceIdControlado) {
      String METHOD_NAME = "RefrescarLocalizacionDeDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The second id identifies the device the request is about; the first identifies the
            // sender.
            request.addProperty("sDeviceIdControlado", sDeviceIdControlado);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }

   /**
    * Sends requester id, numeric circle id and controlled-device id, in that order. Four attempts
    * with one-second pauses.
    */
   public String QuitarDispositivoDeCirculo(String sDeviceId, int iCirculo, String sDeviceIdControlado) {
      String METHOD_NAME = "QuitarDispositivoDeCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Property order matches the parameter order: sDeviceId, iCirculo, then
            // sDeviceIdControlado.
            request.addProperty("iCirculo", iCirculo);
            request.addProperty("sDeviceIdControlado", sDeviceIdControlado);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Both enabling and disabling go through this one call, chosen by the boolean. Four attempts
    * with one-second pauses.
    */
   public String HabilitarDispositivoEnCirculo(String sDeviceId, int iCirculo, boolean bHabilitar) {
      String METHOD_NAME = "HabilitarDispositivoEnCirculo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("iCirculo", iCirculo);
            // The boolean is autoboxed and written by ksoap2 as a simple boolean value.
            request.addProperty("bHabilitar", bHabilitar);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
 
   /**
    * Sends app version, language, Android version and make/model for the device to the _V12
    * operation. Four attempts with one-second pauses.
    */
   public String ActualizarDatosDeVersion(String sDeviceId, int iVersion, String sIdioma, int iVersionAndroid, String sMarcaModelo) {
      String METHOD_NAME = "ActualizarDatosDeVersion_V12";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Version numbers are ints, while language and make/model are free strings with no
            // format check here.
            request.addProperty("iVersion", iVersion);
            request.addProperty("sIdioma", sIdioma);
            request.addProperty("iVersionAndroid", iVersionAndroid);
            request.addProperty("sMarcaModelo", sMarcaModelo);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;      
   }

   /**
    * Sends one boolean setting for the device's photo. Four attempts with one-second pauses, and
    * the reply text is returned unparsed.
    */
   public String ActualizarSiPuedenModificarFotoDeDispositivo(String sDeviceId, boolean bPuedenModificarFoto) {
      String METHOD_NAME = "ActualizarSiPuedenModificarFotoDeDispositivo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // Property name bPuedenModificarFoto must match the service parameter exactly.
            request.addProperty("bPuedenModificarFoto", bPuedenModificarFoto);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }

   /**
    * Sends only the device id to the _V11 operation. Nine attempts with one-second pauses, so a
    * caller may block about nine seconds when the service cannot be reached.
    */
   public String RegistrarErrorEnAlarmManager(String sDeviceId) {
      String METHOD_NAME = "RegistrarErrorEnAlarmManager_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The sole argument; nothing else about the error is sent by this call.
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Sends two integer flags and a string to the _V11 operation. Nine attempts with one-second
    * pauses.
    */
   public String RegistrarModoAhorroEnergia(String sDeviceId, int iModoAhorro, int iIgnoraEstaAppLaOptimizacion, String sAppsConflictivas) {
      String METHOD_NAME = "RegistrarModoAhorroEnergia_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("iModoAhorro", iModoAhorro);
            request.addProperty("iIgnoraEstaAppLaOptimizacion", iIgnoraEstaAppLaOptimizacion);
            // Any list inside sAppsConflictivas is already joined into one string by the caller;
            // this method sends it as given.
            request.addProperty("sAppsConflictivas", sAppsConflictivas);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Sends the caller's id and a set of device ids packed into a single string,
    * sDeviceIdsParaActualizar. How that string is separated is decided by the caller and the
    * service, not here. Nine attempts with one-second pauses.
    */
   public String ActualizarPosicionesAntiguasDeDispositivos(String sDeviceId, String sDeviceIdsParaActualizar){
	      String METHOD_NAME = "ActualizarPosicionesAntiguasDeDispositivos_V10";
	      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
	      String rc = "";
	      for (int i = 1; i <10; i++) { //Hasta 9 intentos
	         try {
	            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	            request.addProperty("sDeviceId", sDeviceId);
	            // The whole id list is a single property, so an empty string sends an empty list
	            // value rather than omitting the property.
	            request.addProperty("sDeviceIdsParaActualizar", sDeviceIdsParaActualizar);

	            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
	            soapEnvelope.dotNet = true;
	            soapEnvelope.setOutputSoapObject(request);
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
	            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
	            Object result = soapEnvelope.getResponse();
	            rc = result.toString();
	            break;
	         } catch (java.io.IOException e) {
	            rc = "0 " + e.toString();//Error de conexion
	         } catch (XmlPullParserException e) {
	            rc = "0 " + e.toString();//Error con el webservice
	         } 
	         // Entre intento e intento esperar 1 segundos
	         try {
	            Thread.sleep(1000);
	         } catch (InterruptedException e) {
	            // Alguien dijo que interrumpiera el thread
	         }
	      }
	      return rc;
   }

 
   /**
    * Sends this device's id and the controller's id to the _V11 operation. Nine attempts with
    * one-second pauses.
    */
   public String InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco (String sDeviceId, String sDeviceIdControlador){
      String METHOD_NAME = "InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // sDeviceIdControlador names the receiving controller, and sDeviceId names the sender.
            request.addProperty("sDeviceIdControlador", sDeviceIdControlador);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }

   /**
    * Same arguments and retry policy as the method above, aimed at a different operation.
    */
   public String InformarAControladorDeQueHaFinalizadoElRefrescoContinuo (String sDeviceId, String sDeviceIdControlador){
      // The operation name is sent spelled exactly as written here, which differs from the Java
      // method name. The server contract must match this string character for character, or every
      // attempt fails.
      String METHOD_NAME = "InformarAControladorDeQueHaFinalizadoElRrefrescoContinuo_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sDeviceIdControlador", sDeviceIdControlador);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }   
 
   /**
    * Sends a text message from one device to another. The message is resent on each retry, so a
    * reply lost after delivery can result in the same text being submitted again. Up to nine
    * attempts.
    */
   public String EnviarMensajeADispositivo (String sDeviceId, String sDeviceIdDestino, String sTexto){
      String METHOD_NAME = "EnviarMensajeADispositivo_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            request.addProperty("sDeviceIdDestino", sDeviceIdDestino);
            // Message text goes out as given, with no length limit or trimming applied here.
            request.addProperty("sTexto", sTexto);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }  
   
   /**
    * Reports one event for the device with no other data. Nine attempts with one-second pauses.
    */
   public String ReportarRewardedVideoVisto(String sDeviceId) {
      String METHOD_NAME = "ReportarRewardedVideoVisto_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            // The cast to Object has no effect; getResponse already returns Object.
            Object result = (Object) soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Reports an integer error code for the device. Nine attempts with one-second pauses.
    */
   public String ReportarErrorRewardedVideo(String sDeviceId, int iError) {
      String METHOD_NAME = "ReportarErrorRewardedVideo_V10";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <10; i++) { //Hasta 9 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The error code is sent as an integer property, exactly as the caller passed it.
            request.addProperty("iError", iError);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = (Object) soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }
   
   /**
    * Uploads one trace string for the device. Four attempts with one-second pauses, so a large
    * trace that keeps failing is sent up to four times.
    */
   public String SubirTrazasDeError(String sDeviceId, String sTraza) {
      String METHOD_NAME = "SubirTrazasDeError_V11";
      String SOAP_ACTION = NAMESPACE + "IService1/" + METHOD_NAME;
      String rc = "";
      for (int i = 1; i <5; i++) { //Hasta 4 intentos
         try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("sDeviceId", sDeviceId);
            // The trace is a single string property, with no size check here.
            request.addProperty("sTraza", sTraza);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SOAP_VERSION);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            rc = result.toString();
            break;
         } catch (java.io.IOException e) {
            rc = "0 " + e.toString();//Error de conexion
         } catch (XmlPullParserException e) {
            rc = "0 " + e.toString();//Error con el webservice
         } 
         
         // Entre intento e intento esperar 1 segundos
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            // Alguien dijo que interrumpiera el thread
         }
      }
      return rc;
   }

   /**
    * Shows a long toast with the given text, and can be called from any thread. Display is handed
    * to the main thread because Android allows toasts to be created and shown only on a thread
    * with a Looper, such as the UI thread.
    */
   public void MostrarToast(String sMensajeNuevo){

	   // Handler bound to the main thread's Looper, so anything posted runs on the UI thread.
	   Handler mainHandler = new Handler(Looper.getMainLooper());

	   // The anonymous class captures sMensajeNuevo, which works because the parameter is never
	   // reassigned and so is effectively final.
	   Runnable myRunnable = new Runnable() {
	       @Override
	       public void run() {
	          // Uses the Context stored at construction; LENGTH_LONG selects the longer of the two
	          // standard toast durations.
	          Toast toast = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
	          toast.show();
	       } 
	   };
	   // post only queues the runnable and returns at once. The toast appears later, once the main
	   // thread processes its queue.
	   mainHandler.post(myRunnable);

   }
}
