// Stand-in for the map balloons library (not served by any registry): an item that keeps a mosque's id and note.
package com.readystatesoftware.mapviewballoons;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyItem extends OverlayItem {
	public int id;
	public double note;

	public MyItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public MyItem(GeoPoint point, String title, String snippet, int id, double note) {
		super(point, title, snippet);
		this.id = id;
		this.note = note;
	}
}
