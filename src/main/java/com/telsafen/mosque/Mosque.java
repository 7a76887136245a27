/*
 * Holds one mosque's name, address and coordinates in degrees, plus id and note when built with
 * the second constructor, and caches the coordinates as truncated microdegrees for GeoPoint.
 */
package com.telsafen.mosque;

class Mosque {
     public double lng;
     public double lat;
     public int lngInt;
     public int latInt;
     public String name;
     public String adresse;
     public int id;
     public double note;
     public Mosque(String name, String adresse, double lng, double lat) {
    	 this.lng = lng;
    	 this.lat = lat;
    	 // The int cast truncates toward zero: lng 2.3522229 gives 2352222.
    	 lngInt = getLngE6();
    	 latInt = getLatE6();
    	 this.name = name;
    	 this.adresse = adresse;
     }
     
     public Mosque(String name, String adresse, double lng, double lat, int id, double note) {
    	 this.lng = lng;
    	 this.lat = lat;
    	 lngInt = getLngE6();
    	 latInt = getLatE6();
    	 this.name = name;
    	 this.adresse = adresse;
    	 this.id = id;
    	 this.note = note;
     }

     public int getLngE6() {
    	 
         return (int) (lng * 1E6);
     }

     public int getLatE6() {
    	 
    	 return (int) (lat * 1E6);
     }
     
}
