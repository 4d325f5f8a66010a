/*
 * Obtains one location fix, or a known Wi-Fi name, for a caller and reports it through a
 * LocationResult callback. getLocation checks which providers are enabled and takes a partial wake
 * lock. It may switch Wi-Fi on and compare nearby networks against a list, reporting a match
 * through wifiFound with no position. Otherwise it registers the network and GPS listeners and
 * schedules a timeout. The first listener fix accurate enough cancels the timer, removes both
 * listeners, restores Wi-Fi and reports the fix. If the timeout comes first, the same cleanup runs
 * and the newest last-known fix is reported instead. Fields such as lm, timer1, oWakeLock and the
 * Wi-Fi flag are shared between getLocation and these callbacks, so getLocation must run first.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class clsPosicionamientoActual {
	
	LocationManager lm;
    /**
     * Receives exactly one report per getLocation call that returns true: a wifiFound call, a fix
     * from a listener, or the timeout's fallback.
     */
    LocationResult locationResult;
    
    
    /**
     * Written by getLocation and LocalizacionesPermitidasPorGPS, and read by
     * ObtenerUltimaPosicionValida to decide whether to consult the GPS last-known fix.
     */
    boolean gps_enabled = false;  
      
    boolean network_enabled = false;
    
    /**
     * Set only when neither provider is enabled. Nothing shown clears it, so it keeps the last
     * message across later successful calls.
     */
    public String sError = "";
    
    /**
     * Accuracy radius in metres, as Location.getAccuracy reports it; a fix with a larger value is
     * rejected and the listener keeps waiting.
     */
    float fPrecisionMinima;
    
    Context Contexto;
    
    /**
     * When both providers are enabled, the GPS registration overwrites this value, so the network
     * listener's 30-second rule counts from the later time.
     */
    long lInicioDeLocationUpdates;
    
    clsLog oLog = null;
    clsLog oLogDetalle = null;
    
    PowerManager pm;
    /**
     * Acquired in getLocation once a provider is known to be enabled. It is released by whichever
     * path finishes: the Wi-Fi match, an accepted fix, or the timeout.
     */
    PowerManager.WakeLock oWakeLock;
    
    Timer timer1;
    /**
     * Timeout in milliseconds, derived from the seconds passed to getLocation.
     */
    long lTimeOut;
    
    
   WifiManager oWifiManager = null;
   /**
    * True only after ActivarWifi itself switched the radio on. It gates both the backup alarm and
    * DesactivarWifi, so a radio that was already on is not turned off here.
    */
   boolean bSeHaActivadoElWifi = false;
   
   
   clsPreferencias oPreferencias;
   
	/**
	 * gotLocation receives a fix, possibly null, with a label naming its source; wifiFound
	 * receives a matched network name instead of a position.
	 */
	public abstract static class LocationResult{
        public abstract void gotLocation(Location location,String sProviderPos);
        public abstract void wifiFound(String sWifiConocidaAlAlcance);
    }

	/**
	 * Returns false only when neither provider is enabled. In every other case it returns true,
	 * and on a Wi-Fi match the result is delivered synchronously, before the method returns.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean getLocation(Context context, LocationResult result, int iTimeOut, int iPrecisionMinima, boolean bActivarWifiSiEstaDesactivado, String sWifisConocidas) 
    {       
		Contexto = context;
		
		oPreferencias = new clsPreferencias(Contexto);
		
		oLog = new clsLog(Contexto, "Position.txt");     
		oLogDetalle = new clsLog(Contexto, "PositionDetails.txt"); 
		
		oLogDetalle.Escribir("getLocation 1");
        
        // Seconds to milliseconds, e.g. 60 becomes 60000.
        lTimeOut = iTimeOut * 1000;
        
        fPrecisionMinima = iPrecisionMinima;
        
        locationResult=result;      
        
        // The manager is fetched once and reused by later calls and by the two permission checks
        // below.
        if(lm == null)
        {
        	lm = (LocationManager) Contexto.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
      
        

        // An exception here is logged and leaves the flag at its previous value, which is false on
        // a first call.
        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){
        	oLog.Escribir(ex.toString());
        }
        
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){
        	oLog.Escribir(ex.toString());
        }
      
        oLogDetalle.Escribir("network_enabled=" + network_enabled + ", gps_enabled=" + gps_enabled);
        
        // This return happens before the wake lock is taken, so there is nothing to release.
        if(!gps_enabled && !network_enabled)
        {
        	sError = "no provider is enabled for location (no gps, no network)";        
           
        	oLog.Escribir(sError);
            
        	oLogDetalle.EscribirSinFecha(sError);
            
        
            return false;
        }
        
        
        pm = (PowerManager) Contexto.getSystemService(Context.POWER_SERVICE);
        
        oWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundProfile wakelock");
        
        
        // From here every path must release the lock. The Wi-Fi match branch releases it directly;
        // otherwise an accepted fix or clsFinDeTimer does.
        oWakeLock.acquire();       
        
        
       
        
       
        
        oLog.Escribir("Getting location...");
      
      
        
        // The Wi-Fi steps run only when the network provider is enabled.
        if(network_enabled)
        {       
        	if(bActivarWifiSiEstaDesactivado)
            {
                // This may block the calling thread for 15 seconds while the radio comes up.
                ActivarWifi();
            }
        	
            // The list is '#'-delimited with a '#' at each end. For example, "#Home#Office#"
            // matches a scanned "Office" through the substring "#Office#".
            if(sWifisConocidas.length() > 0)
            {
            	oLog.Escribir("Buscando Wifis cercanas");
            	
            	String sWifiConocidaAlAlcance = IniciarLocalizacionPorWifisCercanas(sWifisConocidas);
            	
            	// On a match, no listeners or timer are registered. Wi-Fi is restored, the name is
            	// reported and the lock released.
            	if(sWifiConocidaAlAlcance.length() > 0)
            	{
            		DesactivarWifi();
                    
                    oLogDetalle.Escribir("GetLocation fin");
                    
                    locationResult.wifiFound(sWifiConocidaAlAlcance);                                       
                    
                    if (oWakeLock.isHeld())
                    {
	        			oWakeLock.release();
        			}
            		
                    return true;
            	}
            }
        	
        
        	lInicioDeLocationUpdates = System.currentTimeMillis();  
            // Minimum interval 10000 ms and minimum distance 0, so updates are limited only by
            // time.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListenerNetwork);  
        }
       
        
        if(gps_enabled)
        {       
        	lInicioDeLocationUpdates = System.currentTimeMillis();  
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps);
        }
       
        
        // A new Timer is created on each call. Its task performs the fallback if no listener
        // accepts a fix within lTimeOut.
        timer1=new Timer();  
        timer1.schedule(new clsFinDeTimer(),lTimeOut); 
        
        oLogDetalle.Escribir("GetLocation fin");       
        
        // A backup alarm is set only when Wi-Fi was switched on here. For a 60-second timeout it
        // fires 85 seconds from now.
        if(bSeHaActivadoElWifi)
        {
	        Intent intentAlarma = new Intent(Contexto, clsRecibidorDeTimer.class);
	        PendingIntent oPendingIntentAlarma = PendingIntent.getBroadcast(Contexto, 0, intentAlarma, PendingIntent.FLAG_UPDATE_CURRENT);
	       
	        AlarmManager oAlarmManager = (AlarmManager) Contexto.getSystemService(Context.ALARM_SERVICE);
	       
	        // From API 19, AlarmManager.set may be deferred, so setExact keeps the timing there;
	        // earlier versions are exact with set.
	        if(oPreferencias.iVersionAndroid < 19)
	        	oAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTimeOut + 25000, oPendingIntentAlarma);
	        else
	        	oAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTimeOut + 25000, oPendingIntentAlarma);
        }
      
        
        oLogDetalle.Escribir("GetLocation fin");    
        
        return true;    
        
        
    }
	
	/**
	 * Re-reads the GPS provider state into the shared flag, and treats an exception as disabled.
	 * It relies on Contexto and oLog already being assigned by getLocation.
	 */
	public boolean LocalizacionesPermitidasPorGPS()
	{
		 if(lm == null)
	     {
	         lm = (LocationManager) Contexto.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	     }
	      
	     try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){
	        	oLog.Escribir(ex.toString());
	        	gps_enabled = false;
	     }
	      
		return gps_enabled;
	}
	
	public boolean LocalizacionesPermitidasPorRed()
	{
		if(lm == null)
        {
            lm = (LocationManager) Contexto.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
       
        
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){
        	oLog.Escribir(ex.toString());
        	network_enabled = false;
        }
      
        return network_enabled;
	}
	
	/**
	 * Starts a scan, waits one second and reads the available results. It returns the first
	 * scanned name found in the list, or an empty string when none matches or an exception occurs.
	 */
	String IniciarLocalizacionPorWifisCercanas(String sWifisConocidas)
	{
		oLog.Escribir("IniciarLocalizacionPorWifisCercanas 1");
		
		if(oWifiManager == null)
		{
			oLog.Escribir("oWifiManager == null");
			
			oWifiManager = (WifiManager) Contexto.getSystemService(Context.WIFI_SERVICE);
		}
		
		try
		{
			oWifiManager.startScan();
			
			clsGlobal.Sleep(1000);
			
			List<ScanResult> ListaDeWifis = oWifiManager.getScanResults();
			
			 String SSID = "";
			 String sListado = "#";
			
		    for (ScanResult oScan : ListaDeWifis) 
		    {
		        // Quotes are stripped so the name compares against the plain entries in the list.
		        SSID = oScan.SSID.replace("\"", "");
		        
		        // Collects every scanned name for the log line, e.g. "#A#B#".
		        sListado += SSID + "#";
		        
		        if(sWifisConocidas.contains("#" + SSID + "#"))
	            {                            	
	            	oLog.Escribir("se ha encontrado '" + SSID + "'");
	            	
	            	return SSID;
	            }
		    }
		    
		    
		    oLog.Escribir("No se ha encontrado. Listado: " + sListado);
		    
		    
		}
		catch(Exception ex)
		{
			oLog.Escribir(ex.toString());
		}
		
		return "";
	}
    
   
	
    /**
     * Calls gotLocation exactly once. It reports the newer of the two last-known fixes, using the
     * labels with "2" when both exist; on equal times it reports the network fix. When neither fix
     * exists it reports null.
     */
    void ObtenerUltimaPosicionValida()
    {
    	Location gps_loc = null;
        Location net_loc = null;
        
        if(gps_enabled)
         gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if(network_enabled)
         net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if(gps_loc != null && net_loc != null)
        {    
        	if(gps_loc.getTime() > net_loc.getTime())             
        		locationResult.gotLocation(gps_loc,"Last known of GPS2 " + clsGlobal.ObtenerHora(gps_loc.getTime()));               
        	else
        		locationResult.gotLocation(net_loc,"Last known of Net2 " + clsGlobal.ObtenerHora(net_loc.getTime()));    
        }  
        else
        	if(gps_loc != null)
        	{
        		locationResult.gotLocation(gps_loc,"Last known of GPS " + clsGlobal.ObtenerHora(gps_loc.getTime()));  
        	}
        	else
        		if(net_loc != null)
            	{
        			locationResult.gotLocation(net_loc,"Last known of Net " + clsGlobal.ObtenerHora(net_loc.getTime()));  
            	}
        		else
        			locationResult.gotLocation(null,"no value" );     
    }
    
    
    /**
     * Each fix has one of three outcomes: rejected for poor accuracy, deferred while it is coarse
     * and early, or accepted and reported.
     */
    final LocationListener locationListenerNetwork = new LocationListener() {  
        public void onLocationChanged(Location location) 
        {  
        	clsLog oLog = new clsLog(Contexto, "Position.txt");
        	
        	oLog.Escribir("locationListenerNetwork");
        	
        	clsLog oLogDetalle = new clsLog(Contexto, "PositionDetails.txt");
        	
        	oLogDetalle.Escribir("locationListenerNetwork");
        	
        	if(location.getAccuracy()>fPrecisionMinima)
        	{
        		oLog.Escribir("La posici\ufffdn por Red no ha sido muy precisa (" + location.getAccuracy() + "), lo seguimos intentando");
        	}
        	else
        	{
        		// A coarse network fix is only accepted after searching for at least 30 seconds
        		if(location.getAccuracy()>75)
        		{
        			// Example: with a threshold of 100, an accuracy of 90 at 12 seconds is
        			// deferred, while the same accuracy at 35 seconds is accepted. An accuracy of
        			// exactly 75 is accepted at once.
        			int iSegundosBuscando = (int)((System.currentTimeMillis() - lInicioDeLocationUpdates)/1000);
        			
        			if(iSegundosBuscando < 30)
        			{
        				oLog.Escribir("Lleva poco tiempo (" + iSegundosBuscando + " sgs) buscando una posici\ufffdn y la que se ha conseguido es poco precisa (" + location.getAccuracy() + ") as\ufffd que lo seguimos intentando");
        				        				
        				return;
        			}
        		}
           	 
        		// The timer is cancelled first so its task cannot also report. Both listeners are
        		// removed so no second fix reaches gotLocation.
        		oLogDetalle.Escribir("Cancelando timer...");
        		
        		timer1.cancel(); 
        		
        		if(locationListenerNetwork != null)
 		       {
 		    	   lm.removeUpdates(locationListenerNetwork); 		    	   
 		       }
        		
        		if(locationListenerGps != null)
		    	{		    		
		    		lm.removeUpdates(locationListenerGps); 		    		
		    	}    
        		
        		// This only acts when this class switched Wi-Fi on.
        		DesactivarWifi();
                
                oLogDetalle.Escribir("Cancelando alarma...");
  		       
                // This PendingIntent is equal to the one from getLocation (same receiver, request
                // code 0), so cancel removes that alarm. If no alarm was set, it has no effect.
                Intent intentAlarma = new Intent(Contexto, clsRecibidorDeTimer.class);
                PendingIntent oPendingIntentAlarma = PendingIntent.getBroadcast(Contexto, 0, intentAlarma, PendingIntent.FLAG_UPDATE_CURRENT);
                
                AlarmManager oAlarmManager = (AlarmManager) Contexto.getSystemService(Context.ALARM_SERVICE);
                
                oAlarmManager.cancel(oPendingIntentAlarma);
        		
        		    
        		locationResult.gotLocation(location,"of Net" );   
        		
        		if (oWakeLock.isHeld())
    			{
        			oWakeLock.release();
    			}    		              
        	} 
        }  
          
        // The provider callbacks only log, and use the outer oLog field rather than a fresh one.
        public void onProviderDisabled(String arg0) {  
        	oLog.Escribir("onProviderDisabled Net");
		}  
  
        public void onProviderEnabled(String arg0) {  
        	oLog.Escribir("onProviderEnabled Net");
		}  
  
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) 
        {
        	 oLog.Escribir("onStatusChanged Net " + arg1);
        }      
          
    };  
    
    
     /**
      * Same acceptance and cleanup as the network listener, but without the 30-second rule for
      * coarse fixes.
      */
     final LocationListener locationListenerGps = new LocationListener() 
     {  
	    public void onLocationChanged(Location location) 
	    {  
	    	
	    	clsLog oLog = new clsLog(Contexto, "Position.txt");
	    	oLog.Escribir("locationListenerGps");
	    	
	    	clsLog oLogDetalle = new clsLog(Contexto, "PositionDetails.txt");
	    	oLogDetalle.Escribir("locationListenerGps");
	    	
	    	
	    	if(location.getAccuracy()>fPrecisionMinima)
        	{
        		oLog.Escribir("La posici\ufffdn por GPS no ha sido muy precisa (" + location.getAccuracy() + "), lo seguimos intentando");
        	}
        	else
        	{
	        	oLogDetalle.Escribir("Cancelando timer...");
	        	
	        	timer1.cancel(); 
	        	
	        	if(locationListenerNetwork != null)
	 		       {
	 		    	   lm.removeUpdates(locationListenerNetwork); 		    	   
	 		       }
	        		
	        		if(locationListenerGps != null)
			    	{		    		
			    		lm.removeUpdates(locationListenerGps); 		    		
			    	}    
	        		
	        		DesactivarWifi();
                    
                    oLogDetalle.Escribir("Cancelando alarma...");
        		    
		           Intent intentAlarma = new Intent(Contexto, clsRecibidorDeTimer.class);
		           PendingIntent oPendingIntentAlarma = PendingIntent.getBroadcast(Contexto, 0, intentAlarma, PendingIntent.FLAG_UPDATE_CURRENT);
		           
		           AlarmManager oAlarmManager = (AlarmManager) Contexto.getSystemService(Context.ALARM_SERVICE);
		           
		           oAlarmManager.cancel(oPendingIntentAlarma);
	        		    
	        		locationResult.gotLocation(location,"of Gps" );    
	        		
	        		if (oWakeLock.isHeld())
	    			{
	        			oWakeLock.release();
	    			}   		               
        	}    		
	    }  
	      
	    public void onProviderDisabled(String arg0) {  
	    	 oLog.Escribir("onProviderDisabled GPS");
	    }  
	
	    public void onProviderEnabled(String arg0) {  
	    	 oLog.Escribir("onProviderEnabled GPS");
		}  
	
	    public void onStatusChanged(String arg0, int arg1, Bundle arg2) 
	    {
	    	oLog.Escribir("onStatusChanged GPS " + arg1);
        }      
	      
	};  
	
	
	/**
	 * Runs on the Timer's own thread once lTimeOut passes with no accepted fix. It removes the
	 * listeners, restores Wi-Fi, cancels the timer and alarm, then reports the newest last-known
	 * fix.
	 */
	class clsFinDeTimer  extends TimerTask 
	{
        public void run() 
        {     
       	 	oLogDetalle.Escribir("clsFinDeTimer 1");
       	 	       	 	
       	 	
       	 	
       	 	
       	 	oLogDetalle.Escribir("Eliminando updates");
       	 	
   	       try
   	       {   	    	   
   	    	   if(locationListenerNetwork != null)
   		       {
   	    		   oLogDetalle.Escribir("de red");
   	    	   
   		    	   lm.removeUpdates(locationListenerNetwork); 
   		    	   
   		       }
   		       
   	    	   if(locationListenerGps != null)
   		       {
   	    		   oLogDetalle.Escribir("de gps");
   	    		   
   		    	   lm.removeUpdates(locationListenerGps); 
   		    	   
   		       }    
   	       }
   	       catch(Exception ex)
   	       {
   	    	   oLog.Escribir(ex.toString());
   	    	   
				// The handler has no explicit looper, so it runs on the looper of the thread that
				// built this object, and the removal is retried there.
				EnviarMensaje("RemoveLocationUpdates");	
   	       }
   	      
   	       
   	       
   	        
   	       
   	       oLogDetalle.Escribir("clsFinDeTimer 2");
           
   	       
   	       DesactivarWifi();
   	       
   	       oLogDetalle.Escribir("Cancelando timer...");
   	       
   	       // Calling cancel from within the running task is allowed. It prevents further runs but
   	       // does not stop this one.
   	       timer1.cancel();

   	       oLogDetalle.Escribir("Cancelando alarma...");
   	       
           Intent intentAlarma = new Intent(Contexto, clsRecibidorDeTimer.class);
           PendingIntent oPendingIntentAlarma = PendingIntent.getBroadcast(Contexto, 0, intentAlarma, PendingIntent.FLAG_UPDATE_CURRENT);
           
           AlarmManager oAlarmManager = (AlarmManager) Contexto.getSystemService(Context.ALARM_SERVICE);
           
   	       oAlarmManager.cancel(oPendingIntentAlarma);
           
           oLogDetalle.Escribir("clsFinDeTimer 3");
           
           
           
           // This is the only result the caller gets on timeout, and it may be null.
           ObtenerUltimaPosicionValida();
           
           oLogDetalle.Escribir("clsFinDeTimer 4");
           
           
           if (oWakeLock.isHeld())
		   {
				// The lock is released after the result is delivered, so the callback runs while
				// the device is still held awake.
				oWakeLock.release();
			}       
           
           oLogDetalle.Escribir("clsFinDeTimer 5");
        }
	}
	
	
		
	/**
	 * Packs the action name under the key "Accion" and queues it for handlerRecibidorDeMensajes.
	 */
	private void EnviarMensaje(String sMensaje)
	{
		  android.os.Message oMensaje;  
		 
		  oMensaje = new Message();   
		  
		  Bundle oBundle = new Bundle();
		  
		  oBundle.putString("Accion", sMensaje);
		  oMensaje.setData(oBundle);	  
		 		  
		  handlerRecibidorDeMensajes.sendMessage(oMensaje);		 
	}
	
	
	/**
	 * Dispatches on the action name, ignoring case. It recognizes four actions and ignores any
	 * other value.
	 */
	private Handler handlerRecibidorDeMensajes = new Handler()
	{
	   @Override
	   public void handleMessage(Message msg)
	   {
		   
		   
	      String sAux = "";
	      
	      Bundle oBundle = msg.getData();
	      
	      sAux = oBundle.getString("Accion");
	      
	      if(sAux.equalsIgnoreCase("IniciarLocalizacionPorGPS"))
	      {
	    	  oLogDetalle.Escribir("IniciarLocalizacionPorGPS");
	    	  
	    	  try
	    	  {
	    		  lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListenerGps); 
	    	  
	    	  oLogDetalle.Escribir("Ok");
	    	  }
	    	  catch(Exception ex)
	    	  {
	    		  oLogDetalle.Escribir(ex.toString());
	    	  }
	      }
	      else
	      {
	    	  if(sAux.equalsIgnoreCase("RemoveLocationUpdates"))
		      {
		    	  if(locationListenerNetwork != null)
			       {
			    	   lm.removeUpdates(locationListenerNetwork); 		    	   
			       }
			       
			       if(locationListenerGps != null)
			       {
			    	   lm.removeUpdates(locationListenerGps); 	    	   
			       }   
		      }
	    	  else
	    	  {
	    		  if(sAux.equalsIgnoreCase("RemoveUpdatesGPS"))
		    	  {
	    			  lm.removeUpdates(locationListenerGps);
		    	  }
		    	  else
		    	  {
		    		  if(sAux.equalsIgnoreCase("RemoveUpdatesNetwork"))
			    	  {
		    			  lm.removeUpdates(locationListenerNetwork);
			    	  }
		    	  }
	    	  }
	      }
	   }
	};
	
	/**
	 * Turns the radio on only when it is disabled or its state is unknown. The flag is set before
	 * the attempt, so it stays true even if setWifiEnabled fails.
	 */
	void ActivarWifi()
    {	
    	oLogDetalle.Escribir("Coneccting Wifi");
    	
    	oWifiManager               = (WifiManager) Contexto.getSystemService(Context.WIFI_SERVICE);
    	
    	 // Wi-Fi is switched on only when it is off or its state cannot be read.
    	 if (oWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || oWifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) 
 		{
    		 oLogDetalle.EscribirSinFecha(" activating Wifi...");
    		 
			 bSeHaActivadoElWifi = true;
			 
			 try
 			 {
				 if(oWifiManager.setWifiEnabled(true))
				 {
					 oLogDetalle.EscribirSinFecha(" Ok ");
				 }
				 else
					 oLogDetalle.EscribirSinFecha(" Error ");
 			 }
			 catch(Exception ex)
			 {
				 oLogDetalle.EscribirSinFecha(ex.toString());
			 }
			
			oLogDetalle.Escribir(" sleeping 15");
			try {
				// Blocks the caller for 15 seconds so the radio can come up before the scan. An
				// interrupt simply ends the wait early.
				Thread.sleep(15000);
			} catch (InterruptedException e) {
			}
			oLogDetalle.Escribir(" end sleep ");
			
 		}
    }
	
	/**
	 * Acts only when this class turned Wi-Fi on. A connection with a non-empty BSSID keeps the
	 * radio on and returns early, leaving the flag true so a later call checks again.
	 */
	void DesactivarWifi()
    {	
		oLogDetalle.Escribir("En DesactivarWifi()");
		
	    if(bSeHaActivadoElWifi)
        {
	    	oLogDetalle.Escribir("bSeHaActivadoElWifi == true");
	    		
			
	    	
	    	ConnectivityManager connManager = (ConnectivityManager) Contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo oNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        // A connection with a null or empty BSSID does not prevent the radio being turned off.
	        if (oNetworkInfo.isConnectedOrConnecting()) 
	        {        	
	        	String sBSSID = oWifiManager.getConnectionInfo().getBSSID();
	        	
	        	if(sBSSID == null || sBSSID.isEmpty())
	        	{
	        		oLog.Escribir("We DEACTIVATE public wifi even if it was connected (" + sBSSID + ")");
	        		oLogDetalle.Escribir(" We DEACTIVATE public wifi even if it was connected (" + sBSSID + ")");
	        	}
	        	else
	        	{
	        		oLog.Escribir("We don't deactivate private wifi because it was connected (" + sBSSID + ")");
	        		oLogDetalle.Escribir(" We don't deactivate private wifi because it was connected (" + sBSSID + ")");
	        		
	        		return;
	        	}
	        } 
	        
		
            oLogDetalle.EscribirSinFecha(" deactivating wifi ");
            
            // A radio in any other state is left as it is, but the flag below is still cleared.
            if(oWifiManager.getWifiState() ==  WifiManager.WIFI_STATE_ENABLED || oWifiManager.getWifiState() ==  WifiManager.WIFI_STATE_UNKNOWN)
            	{
            		oLogDetalle.EscribirSinFecha(" deactivating wifi b ");
            		
		            try
		            {
		           	 if(oWifiManager.setWifiEnabled(false))
					 {
						 oLogDetalle.EscribirSinFecha(" Ok ");
					 }
					 else
						 oLogDetalle.EscribirSinFecha(" Error ");
		            }
					 catch(Exception ex)
					 {
						 oLogDetalle.EscribirSinFecha(ex.toString());
					 }
            	}
            else oLogDetalle.EscribirSinFecha(" deactivating wifi c ");
			
			// Cleared whether or not the radio was switched off, so repeated calls after this do
			// nothing.
			bSeHaActivadoElWifi = false;           						
        }
	    
	    oLogDetalle.Escribir("En DesactivarWifi() fin");
    }
}
