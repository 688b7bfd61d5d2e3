/*
 * Turns raw NMEA text into a last known fix, rolling averages of position and velocity, and a
 * satellite count. newSentence writes bytes into pipedOutputStream. The marineapi SentenceReader
 * reads the connected PipedInputStream on its own thread and parses the sentences, and
 * NmeaPositionProvider then calls providerUpdate. providerUpdate updates the shared state and
 * forwards the event to an optional GpsCalculatorInterface. Callers read the averages, the last
 * position and its validity, which lapses POSITION_TIMEOUT seconds after the last update.
 */
package com.garsara.util;

import android.content.Context;
import android.util.Log;

import com.garsara.util.classUtil.NmeaPositionProvider;
import com.garsara.util.classUtil.Rolling;
import com.garsara.util.interfaceUtil.GpsCalculatorInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;

import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.provider.event.PositionEvent;
import net.sf.marineapi.provider.event.PositionListener;

public class GPSUtil implements PositionListener,SentenceListener{
    public static final String TAG = "GPS Util";

    private InputStream stream;
    private SentenceReader reader;
    private NmeaPositionProvider provider;

    private static GPSUtil instance;
    private Context mContext;
    /**
     * Seconds after the last position update beyond which isPositionValid reports false.
     */
    private int POSITION_TIMEOUT = 3;
    private PositionEvent lastUpdatedPosition = null;
    private Date lastTimePositionUpdated=null;
	/**
	 * Optional consumer; when set, it gets every position event after the internal state has been
	 * updated.
	 */
	GpsCalculatorInterface calculator=null;

	private double accumlateDistance=0;
	/**
	 * Each Rolling is fed one value per position event in providerUpdate and read back through the
	 * matching getAverage method.
	 */
	private Rolling latitudeRolling = new Rolling(30);
	private Rolling longtitudeRolling = new Rolling(30);
    
	private Rolling velXRolling = new Rolling(30);
	private Rolling velYRolling = new Rolling(30);

    private PipedOutputStream pipedOutputStream;
    
    /**
     * Static and read-and-reset: providerUpdate sets it from each event and getNoSattelite zeroes
     * it.
     */
    private static int noSattelite ;

    /**
     * Appends one CSV line (time, latitude, longitude, fix quality, speed, course) to the gps_log
     * folder. The file name is the first eight characters of the current time's file-name form
     * plus "_neama.csv".
     */
    private void logLocationToFile(PositionEvent event){                                                               
        String filenamePrefix = DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0,8);

        String folder   = StorageUtil.getInstance().getExternalPublicDownloadDirectory("gps_log");                                                        
        String file = filenamePrefix + "_neama.csv";                                                                            
        String text = ""+event.getTime()                                                                                        
                +","+event.getPosition().getLatitude()                                                                          
                +","+event.getPosition().getLongitude()                                                                         
                +","+event.getFixQuality().toInt()                                                                              
                +","+event.getSpeed()                                                                                           
                +","+event.getCourse();
        FileUtil.getInstance().writeTextToFile(folder, file, text, true,false);       
    }
    /**
     * The pipe is connected before the reader is built on its input side. reader.start comes last,
     * after both listeners are registered, so no parsed sentence arrives before the provider and
     * this object are listening.
     */
    private GPSUtil(){
        pipedOutputStream = new PipedOutputStream();
        try     { stream = new PipedInputStream( pipedOutputStream );} 
        catch (IOException e) {
            e.printStackTrace();
            ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
        }
    	mContext=ContextUtil.getInstance().getContext();
      
		// Sentences written to pipedOutputStream are parsed by this reader
		reader = new SentenceReader(stream);                                                                              
		ExceptionListener eListener = new ExceptionListener() {                                                                         
		    @Override                                                                                                              
		    public void onException(Exception e) {                                                                                 
		        Log.d(TAG,  e.toString());                                                                                         
		    }                                                                                                                      
		};                                                                                                                         
		reader.setExceptionListener(eListener);                                                                               
		reader.addSentenceListener(this);                                                                      
		provider = new NmeaPositionProvider(reader);                                                                     
		provider.addListener(this);                                                                        
		reader.start();     
    }

    /**
     * The first call builds the pipe and starts the reader thread.
     */
    public static GPSUtil getInstance(){
        if (instance==null) instance=new GPSUtil();
        return instance;
    }
    public void setGpsCalculatorInterface(GpsCalculatorInterface cal)
    {
    	this.calculator=cal;
    }
    /**
     * The bytes use the platform default charset and no line break is added, so callers pass whole
     * terminated sentences. A write blocks while the pipe's buffer is full and the reader has not
     * caught up.
     */
    public void newSentence(String sentence){
        try {
            
            pipedOutputStream.write(sentence.getBytes());
            pipedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
        }
    }

    /**
     * Returns the count from the latest event and zeroes it, so a second call with no new event in
     * between returns 0.
     */
    public int getNoSattelite(){
        int no =  noSattelite;
        noSattelite = 0;
        return no ;
    }
    @Override                                                                                                                      
	public void providerUpdate(PositionEvent event) {                                                                              
	    Log.d(TAG, event.toString());                         
	    // The thousands part of the course carries the satellite count
	    Log.d(TAG,"Satellite : "+event.getCourse()/1000);  
	    // For example a course of 7123.5 gives 7 satellites, and the remainder 123.5 becomes the
	    // heading below.
	    noSattelite = (int) (event.getCourse()/1000) ;
	    lastUpdatedPosition=event;
	    lastTimePositionUpdated=new Date();
        
        latitudeRolling.add(event.getPosition().getLatitude());
        longtitudeRolling.add(event.getPosition().getLongitude());
		double speedinMeter=UnitUtil.getInstance().kmHrToKnot(event.getSpeed());
		// The heading removes the thousands part and scales the remainder by the constant. The
		// velocity components are then speed times the cosine and sine of the heading, so a
		// heading of 0 puts all the speed in x.
		double heading=(event.getCourse()-noSattelite*1000)*0.0174532925;
		
	    double vel_x=speedinMeter*Math.cos(heading);
	    double vel_y=speedinMeter*Math.sin(heading);
        
	    velXRolling.add(vel_x);
	    velYRolling.add(vel_y);
	    if(this.calculator!=null) calculator.onNewPositionEventArrived(event);
	} 
	
	public PositionEvent getLastUpdatedPosition(){
    	return lastUpdatedPosition;
    }
    public boolean isPositionValid()
    {
    	if( lastUpdatedPosition==null) return false;
    	else{
    		// span is DateTimeUtil.timeDiff of the last update time in seconds; more than 3 means
    		// the fix is stale even though an event exists.
    		double span= DateTimeUtil.getInstance().timeDiff(lastTimePositionUpdated.getTime(), DateTimeUtil.DIFF_UNIT.SECOND);
    		if(span>POSITION_TIMEOUT)  return false;
    		else  return true;
    	}
    	
    }						
    
    /**
     * Haversine great-circle distance with earthRadius in kilometres, scaled to metres at the end.
     * For example, 1 degree of latitude along one meridian gives about 111.12 km, returned as
     * about 111120.
     */
    public double distance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6366.70702;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        return dist*1000; // return in meter
    }
    public double getAverageLatitude(){
    	return latitudeRolling.getAverage();
    }
    public double getAverageLongtitude(){
    	return longtitudeRolling.getAverage();
    }
    public double getAverageVelX(){
    	double x=velXRolling.getAverage();
    	// Averages under 0.0001 in magnitude are snapped to 0, so a stationary receiver reports
    	// exactly zero instead of a tiny residue.
    	if(Math.abs(x)<0.0001) x=0;
    	return x;
    }
	public double getAverageVelY(){
    	double y=velYRolling.getAverage();
    	if(Math.abs(y)<0.0001) y=0;
    	return y;
	}

    /**
     * Required by SentenceListener; these reader events are not acted on.
     */
    @Override
    public void sentenceRead(SentenceEvent event) {                                                                                

    }                                                                                                                              

    @Override
    public void readingPaused() {                                                                                                  
	}                                                                                                                              
  
    @Override                                                                                                                      
	public void readingStarted() {                                                                                                 
	}                                                                                                                              
  
    @Override                                                                                                                      
	public void readingStopped() {                                                                                                 
	} 

}
