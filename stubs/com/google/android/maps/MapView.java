// Stand-in for the Google Maps API v1 add-on (not served by any registry): no tiles, a plain
// background under the overlays, placed by an equirectangular projection from the centre and zoom.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	/** A child view placed with its bottom centre at a point of the map, y pixels higher. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final GeoPoint point;
		public final int y;

		public LayoutParams(int width, int height, GeoPoint point, int y) {
			super(width, height);
			this.point = point;
			this.y = y;
		}
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** The stand-in draws no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** Pixels per degree: 256 at zoom 0, doubled at each level. */
	private double scale() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	public Point toPixels(GeoPoint p) {
		return new Point(
				(int) Math.round(getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) * 1E-6 * scale()),
				(int) Math.round(getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) * 1E-6 * scale()));
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(
				center.getLatitudeE6() + (int) Math.round((getHeight() / 2 - y) / scale() * 1E6),
				center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale() * 1E6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 220));
		for (Overlay overlay : overlays) {
			// Overlays are drawn only once, with shadow false, unlike the add-on, which first
			// makes a shadow pass.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			Point p = toPixels(params.point);
			int w = child.getMeasuredWidth();
			// Kept inside the map's width.
			int x = Math.max(0, Math.min(p.x - w / 2, getWidth() - w));
			child.layout(x, p.y - params.y - child.getMeasuredHeight(), x + w, p.y - params.y);
		}
	}

	/** A tap (down and up in one spot) goes to the overlays, topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Drags are ignored here, whereas the add-on pans the map; movement of 10 px or more
		// between down and up just cancels the tap.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
			GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(point, this); i--) {
			}
		}
		return true;
	}
}
