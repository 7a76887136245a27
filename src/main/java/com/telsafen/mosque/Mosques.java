/*
 * Map overlay whose items are MyItem markers held in m_overlays. Items come either from addOverlay
 * calls or from getNearby, which posts the search parameters to strURL, parses the JSON reply into
 * Mosque objects and adds one marker per mosque. The base class reads items only through
 * createItem and size, so populate runs after each addition to make new items visible.
 */
package com.telsafen.mosque;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.MyItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mosques extends BalloonItemizedOverlay<MyItem> {

	/**
	 * Backing list for createItem and size; Main checks size() to decide whether to show this
	 * overlay.
	 */
	private ArrayList<MyItem> m_overlays = new ArrayList<MyItem>();
	/**
	 * The default address can be overridden by the mosque.url system property.
	 */
	public static final String strURL = System.getProperty("mosque.url", "https://www.prayer-finder.example/android/nearest.php");
	
	private MapView mapView;
	
	public Mosques(Drawable defaultMarker, MapView mapView) {
		// boundCenter anchors each marker at its centre.
		super(boundCenter(defaultMarker), mapView);
		this.mapView = mapView;
	}

	public void addOverlay(MyItem overlay) {
		    m_overlays.add(overlay);
		    populate();
	}

	@Override
	protected MyItem createItem(int i) {
	  return m_overlays.get(i);
	}

	@Override
	public int size() {
	  return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, MyItem item) {
	  // Returning true marks the tap as handled.
	  return true;
	}
	
	/**
	 * Posts the four values as a form and expects a JSON array of objects with name, adresse, zip,
	 * ville, lng, lat, id, note and nombre. If the request fails, a toast says so, result stays "",
	 * JSONArray throws, no items are added and null is returned. Other errors are swallowed.
	 */
	public Mosque[] getNearby(double currentLati, double currentLong, double rayon, int number) {
   
        // Stays null when the reply does not parse as a JSON array.
        Mosque[] mosqueNearby = null; 
        InputStream is=null;
        String result="";
        
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Sent as decimal strings in degrees and kilometres, e.g. longitude "2.352222" and rayon
        // "80.0".
        nameValuePairs.add(new BasicNameValuePair("longitude",String.valueOf(currentLong)));
        nameValuePairs.add(new BasicNameValuePair("latitude",String.valueOf(currentLati)));
        nameValuePairs.add(new BasicNameValuePair("rayon",String.valueOf(rayon)));
        nameValuePairs.add(new BasicNameValuePair("number",String.valueOf(number)));
        try
        {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(strURL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
        }
        catch(Exception e)
        {
        	Toast.makeText(mapView.getContext(), "Impossible de joindre le serveur", Toast.LENGTH_LONG).show();
        }
        
      //convert response to string
        try{
                // Decodes the body as ISO-8859-1 through an 8-character buffer and appends a
                // newline after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                String line=null;
                while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                }
                is.close();
                result=sb.toString();
        }catch(Exception e){
        }
       
        try
        {
        	JSONArray jArray = new JSONArray(result);
        	mosqueNearby = new Mosque[jArray.length()];
            JSONObject json_data = null;
            
            // If an object lacks a key, getString or getInt throws part way through; the partly
            // filled array is returned with null slots and no markers are added, because markers
            // are added only in the second loop.
            for(int i=0;i<jArray.length();i++){
            	 json_data = jArray.getJSONObject(i);
            	 // The address reads as adresse, zip and ville; the note is the total divided by
            	 // nombre, e.g. 14 over 4 gives 3.5.
            	 mosqueNearby[i] = new Mosque(json_data.getString("name"),json_data.getString("adresse")+", "+json_data.getInt("zip")+" "+json_data.getString("ville"),json_data.getDouble("lng"),json_data.getDouble("lat"),json_data.getInt("id"),json_data.getDouble("note")/json_data.getInt("nombre"));
            }
	      	for(int i=0;i<jArray.length();i++){
	      		GeoPoint point = new GeoPoint(mosqueNearby[i].latInt, mosqueNearby[i].lngInt);
	      		MyItem overlayitem = new MyItem(point, mosqueNearby[i].name, mosqueNearby[i].adresse,mosqueNearby[i].id,mosqueNearby[i].note);
	      		// Each addition calls populate, once per mosque.
	      		addOverlay(overlayitem);
	      	}
    	} catch(JSONException e) {
    		
        }
		 return mosqueNearby;
     }

}
