// Stand-in for the map balloons library (not served by any registry): a tapped item opens a balloon
// with its title and snippet over it; a tap on the balloon goes to onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	/** True for the user's position: no circle is drawn around it. */
	public boolean myLocation;
	private final MapView mapView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/** Opens the balloon over the item, in place of the one the map shows. */
	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		TextView balloon = new TextView(mapView.getContext());
		balloon.setText(item.getTitle() + "\n" + item.getSnippet());
		balloon.setTextColor(Color.BLACK);
		balloon.setBackgroundColor(Color.WHITE);
		balloon.setPadding(8, 4, 8, 4);
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		mapView.removeAllViews();
		mapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), -defaultMarker.getBounds().top));
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!myLocation) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.rgb(20, 140, 60));
			for (int i = 0; i < size(); i++) {
				Point p = mapView.toPixels(getItem(i).getPoint());
				canvas.drawCircle(p.x, p.y, defaultMarker.getBounds().width(), paint);
			}
		}
		super.draw(canvas, mapView, shadow);
	}
}
