/*
 * Shows a map with a marker at the device position and markers for nearby mosques fetched from a
 * server. onCreate builds the overlays once. Location callbacks, the refresh menu entry, the
 * settings dialogs and the return from the location settings screen all lead to refresh, which
 * rereads the position through getLocation and replaces the mosque overlay. The overlay list keeps
 * the own-position overlay at index 0, and the mosque overlay at index 1 once any mosque has been
 * found. rayon (kilometres) and number (count) are sent as search parameters with every fetch.
 */
package com.telsafen.mosque;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.MyItem;

import java.util.List;

public class Main extends MapActivity implements LocationListener {
	
	LocationManager lm;
    MapView mapView;
    List<Overlay> mapOverlays;
    MapController myController;
    /**
     * Microdegree coordinates used as the position until a fix is read; getLocation returns this
     * value unchanged when no GPS fix is available.
     */
    GeoPoint myLocation  = new GeoPoint(48856614, 2352222);
    static int rayonDefault = 80;
    int rayon = rayonDefault;
    static int numberDefault = 10;
    int number = numberDefault;
    /**
     * Set by the first location callback, so later fixes move the marker without recentring the
     * map.
     */
    private boolean dontMove = false;
    /** Time of the last update, so an older GPS fix does not replace it. */
    private long myLocationTime = 0;
    /**
     * Static, so it is shared by every instance of the activity. While true, getLocation does not
     * open the GPS prompt again. It is set before the dialog opens, so leaving the dialog without
     * a choice also suppresses the prompt.
     */
    static boolean GPSnotActif = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapOverlays = mapView.getOverlays();
        myController = mapView.getController();

        // Runs after myController and mapOverlays are assigned because the updates it registers
        // are delivered to onLocationChanged, which uses both.
        myLocation = getLocation();
        
        Mosques currentLocation = new Mosques(this.getResources().getDrawable(R.drawable.marker2),mapView);
        //On ne dessine pas de cercle autour de notre position
        currentLocation.myLocation = true;
        //On utilise un marqueur different pour notre position
        MyItem myItem = new MyItem(myLocation, "Ma position", "Vous êtes ici.");
        currentLocation.addOverlay(myItem);
        // Added first so it takes index 0, the slot that onLocationChanged overwrites.
        mapOverlays.add(currentLocation);
        
        //On genere les mosquees a proximite 
        Mosques itemizedOverlay = new Mosques(this.getResources().getDrawable(R.drawable.masjid),mapView);
        // GeoPoint stores microdegrees; multiplying by 1E-6 gives degrees, e.g. 48856614 becomes
        // 48.856614.
        itemizedOverlay.getNearby(myLocation.getLatitudeE6()*1E-6,myLocation.getLongitudeE6()*1E-6,rayon,number);
        // If nothing is found, the list keeps only index 0, which is why refresh adds rather than
        // sets when the list has a single element.
        if (itemizedOverlay.size() != 0) {
        	mapOverlays.add(itemizedOverlay);
        }
        
        //On centre la carte sur notre position
        myController.animateTo(myLocation);
        myController.setZoom(12);
   }
	
	/**
	 * Returns the last GPS fix if there is one no older than the last update, otherwise the current
	 * myLocation unchanged. Every call registers for updates again.
	 */
	private GeoPoint getLocation() {
    	LocationManager lm;
    	lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // GPS updates come at most every 120000 ms and 500 m, and network updates every 10000 ms
        // with no distance threshold; both are delivered to onLocationChanged.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 500, this);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
        
        if (loc != null) {
        	// Example: after a network fix stamped 1000, a last GPS fix stamped 900 is ignored and
        	// myLocation keeps the network position.
        	if (loc.getTime() >= myLocationTime) {
        		myLocation = new GeoPoint((int)(loc.getLatitude() * 1e6), (int)(loc.getLongitude()*1e6));
        	}
        } else if (! isGPSActif() && ! GPSnotActif) {
        	GPSnotActif = true;
        	activGPS();
        }
        return myLocation;
    }
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		GeoPoint newLocation = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
		if (! dontMove) {
			myController.animateTo(newLocation);
			dontMove = true;
		}
		 Mosques currentLocation = new Mosques(this.getResources().getDrawable(R.drawable.marker2),mapView);
	     //On ne dessine pas de cercle autour de notre position
	     currentLocation.myLocation = true;
	     //On utilise un marqueur different pour notre position
	     MyItem myItem = new MyItem(newLocation, "Ma position", "Vous êtes ici.");
	     currentLocation.addOverlay(myItem);
	     // Replaces index 0 in place so the mosque overlay stays at index 1.
	     mapOverlays.set(0,currentLocation);
		myLocation = newLocation;
		myLocationTime = location.getTime();
		// refresh calls getLocation, which sets myLocation to the last GPS fix if it is not older.
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Stops the updates that getLocation requested.
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onProviderDisabled(String provider) {	}

	@Override
	public void onProviderEnabled(String provider) {	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	public boolean onCreateOptionsMenu(Menu menu) {
		// The submenu header has id 1, its entries have ids 4 and 5, and the refresh entry has id
		// 2; onOptionsItemSelected switches on these ids.
		SubMenu m = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, "Paramètres").setIcon(android.R.drawable.ic_menu_preferences);
		m.add(Menu.NONE, 4,Menu.NONE,"Nombre de mosquées");
		m.add(Menu.NONE, 5,Menu.NONE,"Rayon (km)");
		menu.add(Menu.NONE, 2, Menu.NONE, "Actualiser").setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean valeurRetour;
		switch (item.getItemId()) {
			case 2:
				// Clearing the flag lets getLocation show the GPS prompt again if there is still
				// no GPS fix.
				GPSnotActif = false;
				refresh();
				// Recentres on the position that refresh just read, whatever the value of
				// dontMove.
				myController.animateTo(myLocation);
				valeurRetour = true;
				myController.setZoom(12);
				break;	
			case 3:
				valeurRetour = true;
				break;
			case 4:
				setParametersNombre();
				
				valeurRetour = true;
				break;
			case 5:	
				setParametersRayon();
				valeurRetour = true;
				break;
			// Other ids, including the submenu header 1, return false.
			default:
				valeurRetour = false;
		}
		return valeurRetour;
	}
	
	//Permettra de rafraichir la map
	private void refresh() {
		myLocation = getLocation();
		// A new overlay is built on each call; the previous one is dropped when index 1 is
		// overwritten.
		Mosques itemizedOverlay = new Mosques(this.getResources().getDrawable(R.drawable.masjid),mapView);
		itemizedOverlay.getNearby(myLocation.getLatitudeE6()*1E-6,myLocation.getLongitudeE6()*1E-6,rayon,number);
        // When nothing is found, the previous mosque overlay stays on the map.
        if (itemizedOverlay.size() != 0) {
            if (mapOverlays.size() > 1) {
                mapOverlays.set(1,itemizedOverlay);
            } else {
                mapOverlays.add(itemizedOverlay);
            }
        }
	}
	
	
	public void setParametersNombre() {
		 AlertDialog.Builder ad;
		 ad = new AlertDialog.Builder(this);
         ad.setIcon(R.drawable.icon);
         ad.setTitle("Nombre de mosquées");
         ad.setMessage("Nombre de mosquées à proximité à afficher");
         final EditText etNumber = new EditText(this);
         // The field accepts a decimal point, but parseInt rejects text such as 2.5 or an empty
         // field, which becomes 0 and so falls outside 1..100.
         etNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
         etNumber.setText(String.valueOf(number));
         ad.setView(etNumber);
         ad.setPositiveButton (
                 "Valider",
                 new DialogInterface.OnClickListener(){
                     public void onClick(DialogInterface dialog,int which){
                		int n;
                		try {
                			n = Integer.parseInt(etNumber.getText().toString());
                		} catch (NumberFormatException e) {
                			n = 0;
                		}
                		if(1<=n && n<=100) {
                			number = n;	
                    		refresh();
                		} else {
                			// The stored number is left unchanged and no fetch is made.
                			Toast message;
							message = Toast.makeText(getApplicationContext(),"Le nombre de mosquées est limité à 100", Toast.LENGTH_LONG);
                    		etNumber.setText(String.valueOf(number));
                    		message.show();
                		}
                	}
                }
            );
            ad.setNegativeButton(
                "Annuler",
                new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {}
				}
            );
            ad.setNeutralButton (
                   "Par defaut",
                   new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog,int which){
                    	   // Restores numberDefault and fetches again with the default count.
                    	   number = numberDefault;
                    	   refresh();
                    }
                   }
            );
            ad.show();  
	}
	
	private void setParametersRayon() {
		AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.icon);
        ad.setTitle("Rayon(km)");
        ad.setMessage("Le rayon de recherche, en kilomètre");
        final EditText etRayon = new EditText(this);
        // Same parsing as the count dialog: 2.5 or empty text becomes 0 and is rejected.
        etRayon.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etRayon.setText(String.valueOf(rayon));
        ad.setView(etRayon);
        ad.setPositiveButton (
                "Valider",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                   	int r;
                   	try {
                   		r = Integer.parseInt(etRayon.getText().toString());
                   	} catch (NumberFormatException e) {
                   		r = 0;
                   	}
                   	// Accepted radius is 1 to 200 km; e.g. 250 shows the toast and keeps the
                   	// current rayon.
                   	if(1<=r && r<=200) {
                		rayon = r;
                    	refresh();
                   	} else {
                   		Toast message;
						message = Toast.makeText(getApplicationContext(),"La distance est limitée à 200km", Toast.LENGTH_LONG);
                   		etRayon.setText(String.valueOf(rayon));
                   		message.show();
                   	}
                }
               }
           );
           ad.setNegativeButton(
               "Annuler",
               new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {}
				}
           );
           ad.setNeutralButton (
                  "Par defaut",
                  new DialogInterface.OnClickListener(){
                      public void onClick(DialogInterface dialog,int which){
                   	   // Restores rayonDefault and fetches again with the default radius.
                   	   rayon = rayonDefault;
                   	   refresh();
                }
               }
           );
        ad.show(); 
	}
	
	private void activGPS() {
		AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.icon);
        ad.setTitle("Activer le GPS?");
        ad.setMessage("Le GPS n'est pas actif, voulez vous l'activer?");
        ad.setPositiveButton (
                "Oui",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                    	// Opens the location settings and clears the flag, so a later getLocation
                    	// without a GPS fix can prompt again.
                    	showGpsOptions();
                    	GPSnotActif = false;
                	}
                }
            );
            ad.setNegativeButton(
                "Non",
                new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// Keeps the prompt suppressed until the refresh menu entry clears the
						// flag.
						GPSnotActif = true;
					}
				}
            );
         ad.show();  
	}
	
	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 100 is the value onActivityResult checks for.
        startActivityForResult(gpsOptionsIntent,100);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Fetches again only if GPS is enabled on return; the result code is not consulted.
		if(requestCode == 100 && isGPSActif()) {
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isGPSActif() {
		// LOCATION_PROVIDERS_ALLOWED holds the list of allowed providers; the check passes when
		// that text contains gps.
		String provider = Settings.System.getString(getContentResolver(),
	    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    return (provider != null && provider.contains("gps"));
	}
	
}
