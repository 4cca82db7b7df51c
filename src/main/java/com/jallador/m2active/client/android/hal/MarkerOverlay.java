/*
 * Draws POI markers as their loaded bitmaps on a Google map, with a rounded translucent callout
 * bubble carrying the title and optional side images above the selected marker. draw, onTap and
 * onSnapToItem each walk the marker list under its lock. For each POI they fetch its bitmap from
 * ImageManager by the subtitle key, project its position to screen pixels and place the bitmap by
 * its anchor fractions. onTap updates the selection, notifies POIs of selection changes and
 * clicks, and tests taps against the bubble rectangle last computed by draw.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.controls.map.POI;
import com.jallador.m2active.client.platform.Bitmap2;

import java.util.Iterator;
import java.util.LinkedList;

public class MarkerOverlay extends com.google.android.maps.Overlay
	implements com.google.android.maps.Overlay.Snappable
{
	/**
	 * Markers in insertion order, without duplicates; every access locks on this list.
	 */
	LinkedList markers = new LinkedList(); // <POI>s
	
	/**
	 * Scratch point for projected pixels, overwritten by each projection in draw, onTap and
	 * onSnapToItem.
	 */
	Point pixelPoint = new Point();
	/**
	 * Currently selected POI, or null; set only by onTap and read by draw to place the bubble.
	 */
	POI selectedMarker = null;
	
	// Reused across calls
	Path path = new Path();
	/**
	 * Bubble bounds from the last draw that showed a selection; onTap tests taps against them.
	 */
	RectF bubbleRect = new RectF();
  Paint paint = new Paint();


	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		final Projection pr = mapView.getProjection();
		ImageManager imgmgr = ImageManager.getInstance();
		
		final int w = mapView.getWidth();
		final int h = mapView.getHeight();

		int selectedMarkerX=0;
		int selectedMarkerY=0;
		boolean foundSelected = false;

		synchronized (markers) {
			Iterator itr = markers.iterator();
			while (itr.hasNext()) {
				POI poi = (POI) itr.next();
				// POIs without a subtitle have no marker image and are skipped here and in both
				// hit tests.
				if (poi.subtitle == null) continue;
				
				Bitmap2 bmp = imgmgr.getBitmap(poi.subtitle);
				Bitmap2 selectBitmap = bmp;
				// The selected POI shows its detail image instead, falling back to the subtitle
				// image while the detail one is not loaded.
				if (poi == selectedMarker && poi.detail != null) {
					Bitmap2 detailBitmap = imgmgr.getBitmap(poi.detail);
					if (detailBitmap != null) {
						selectBitmap = detailBitmap;
					}
				}
			
				if (selectBitmap != null && selectBitmap instanceof AndroidBitmap) {
					
					Bitmap bitmap = ((AndroidBitmap) selectBitmap).getBitmap();
					GeoPoint pos = (GeoPoint) poi.userData;
					
					// The GeoPoint is built once in microdegrees and cached in userData, e.g.
					// latitude 48.5 becomes 48500000.
					if (pos == null) {
						pos = new GeoPoint((int) (poi.position.latitude * 1e6), (int) (poi.position.longitude * 1e6));
						poi.userData = pos;
					}
				
					pr.toPixels(pos, pixelPoint);
				
					// Anchor fractions pick the bitmap pixel that lands on the map point, rounded:
					// anchorX 0.5 on a 32 px wide bitmap gives x = 16, centring it; anchorY 1.0 on
					// a 40 px high one gives y = 40, so its bottom edge rests on the point.
					int x = (int) (poi.anchorX * bitmap.getWidth() + 0.5);
					int y = (int) (poi.anchorY * bitmap.getHeight() + 0.5);
				
					// Skips markers wholly outside the view: right or bottom edge at or before 0,
					// or left or top edge at or past the width or height.
					if ((pixelPoint.x - x + bitmap.getWidth() <= 0) ||
							(pixelPoint.y - y + bitmap.getHeight() <= 0) ||
							(pixelPoint.x - x >= w) ||
							(pixelPoint.y - y >= h)) continue;

					canvas.drawBitmap(bitmap, pixelPoint.x - x, pixelPoint.y - y, null);
					
					if (poi == selectedMarker) {
						foundSelected = true;
						// The bubble's reference point is the drawn bitmap's top-left corner,
						// moved 6 px up and 6 px left.
						selectedMarkerX = (int) (pixelPoint.x - x - 6.0f);
						selectedMarkerY = (int) (pixelPoint.y - y - 6.0f);

					}
					
				}
			}
		}

		// The bubble appears only when the selected marker was actually drawn in this pass and has
		// a title.
		if (foundSelected && selectedMarker.title != null) {
			paint.setAntiAlias(true);
			paint.setTextSize(20.0f);

			float textWidth = paint.measureText(selectedMarker.title);
		    Paint.FontMetrics fm = paint.getFontMetrics();
			float textHeight = -fm.ascent + fm.descent;
			
			int textBubbleWidth, textBubbleHeight;
			
					
			path.rewind();
			
			Bitmap leftImage = null;
			Bitmap rightImage = null;

			textBubbleWidth = (int) textWidth;
			textBubbleHeight = (int) textHeight;
			
			int leftTextAdjust = 0;
			
			// Callout images widen the bubble and raise its height to the tallest image; one not yet
			// loaded is left out.
			if (selectedMarker.leftCalloutImage != null && imgmgr.getBitmap(selectedMarker.leftCalloutImage) != null) {
				leftImage = ((AndroidBitmap) ImageManager.getInstance().getBitmap(selectedMarker.leftCalloutImage)).bitmap;
				if (leftImage.getHeight() > textBubbleHeight) {
					textBubbleHeight = leftImage.getHeight();
				}
				textBubbleWidth += leftImage.getWidth();
				leftTextAdjust += leftImage.getWidth();
			}
			
			if (selectedMarker.rightCalloutImage != null && imgmgr.getBitmap(selectedMarker.rightCalloutImage) != null) {
				rightImage = ((AndroidBitmap) ImageManager.getInstance().getBitmap(selectedMarker.rightCalloutImage)).bitmap;
				if (rightImage.getHeight() > textBubbleHeight) {
					textBubbleHeight = rightImage.getHeight();
				}
				textBubbleWidth += rightImage.getWidth();
			}
			
			// Adds 6 px of padding above and below the content and 12 px on each side.
			textBubbleHeight += 12.0f;
			textBubbleWidth += 24.0f;
			
			leftTextAdjust += 6;
			
			bubbleRect.set(0, 0, textBubbleWidth, textBubbleHeight);
			// Example with 100x24 text and no images: the rectangle is 124x36, its left edge at
			// markerLeft-12 and its top at markerTop-36, so its bottom touches the marker's top
			// edge.
			bubbleRect.offset(selectedMarkerX-leftTextAdjust, selectedMarkerY-textBubbleHeight+6.0f);
			
			paint.setARGB(200, 0,0,0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			path.addRoundRect(bubbleRect, 8.0f, 8.0f, Path.Direction.CW);
			
			canvas.drawPath(path, paint);
			paint.setARGB(255, 255,255,255);	

			if (leftImage != null) {
				int leftPositionX = selectedMarkerX-leftImage.getWidth();
				int leftPositionY = selectedMarkerY - leftImage.getHeight();
				
				canvas.drawBitmap(leftImage, leftPositionX, leftPositionY, null);	
			}

			
			// The text baseline sits at the bubble's vertical middle, lowered by the descent plus
			// 6 px.
			float positionTextY = selectedMarkerY - (textBubbleHeight/2);

			canvas.drawText(selectedMarker.title, selectedMarkerX+6, positionTextY+fm.descent+6, paint);

			if (rightImage != null) {
				// The right image starts 12 px past the end of the title text.
				float rightPositionX = textWidth + selectedMarkerX + 12.0f;
				int rightPositionY = selectedMarkerY - rightImage.getHeight();
				
				canvas.drawBitmap(rightImage, rightPositionX, rightPositionY, null);			
			}
		}			
	}
	
	/**
	 * A POI already in the list (by equals) is not added again.
	 */
	public void addMarker(POI poi) {
		synchronized (markers) {
			if (!markers.contains(poi)) markers.add(poi);
		}
	}
	
	public void removeMarker(POI poi) {
		synchronized (markers) {
			markers.remove(poi);
		}
	}

	/**
	 * Returns true when the tap hits the bubble or a marker, false otherwise.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection pr = mapView.getProjection();
		Point point = pr.toPixels(p, null);
		
		POI oldMarker = selectedMarker;
		
	
	    int x = point.x;
	    int y = point.y;
		ImageManager imgmgr = ImageManager.getInstance();
		
		synchronized (markers) {
			Iterator itr = markers.iterator();
			while (itr.hasNext()) {
				POI poi = (POI) itr.next();
				if (poi.subtitle == null) continue;
			
				Bitmap2 bmp = imgmgr.getBitmap(poi.subtitle);
	
				if (bmp != null && bmp instanceof AndroidBitmap) {
				
					Bitmap bitmap = ((AndroidBitmap) bmp).bitmap;
					GeoPoint pos = (GeoPoint) poi.userData;
					if (pos == null) {
						pos = new GeoPoint((int) (poi.position.latitude * 1e6), (int) (poi.position.longitude * 1e6));
						poi.userData = pos;
					}
				
					pr.toPixels(pos, pixelPoint);
				
					int pX = (int) (poi.anchorX * bitmap.getWidth() + 0.5);
					int pY = (int) (poi.anchorY * bitmap.getHeight() + 0.5);
				
					// While a marker is selected, a tap inside the bubble wins over every marker
					// and reports a click on the selected POI.
					if (selectedMarker != null && bubbleRect.contains(x, y)) {
						// User clicks on the bubble
						selectedMarker.poiClicked();
						return true;
					} else {
						// Bounds are strict, so a tap exactly on the bitmap's border misses; the
						// first matching marker in list order wins.
						if (x > pixelPoint.x - pX && x < pixelPoint.x - pX + bitmap.getWidth() &&
								y > pixelPoint.y - pY && y < pixelPoint.y - pY + bitmap.getHeight()) {
						
						selectedMarker = poi;

						mapView.getController().animateTo(pos);
							
						// Selecting a new marker sends poiStateChanged(0) to the previous one and
						// poiStateChanged(1) to the new one; tapping the already selected marker
						// sends poiClicked instead.
						if (oldMarker != null && oldMarker != selectedMarker) {
							oldMarker.poiStateChanged(0);
						}
						
						if (selectedMarker != oldMarker) {
							selectedMarker.poiStateChanged(1);
						}
						
						if (selectedMarker == oldMarker) {
							selectedMarker.poiClicked();
						}

						return true;
						}
					}
				}
			}
		}
		
		// A tap that misses every marker and the bubble clears the selection and notifies the
		// previous marker.
		selectedMarker = null;
		if (oldMarker != null) {
			oldMarker.poiStateChanged(0);
		}
		return false;
	}

	/**
	 * Snaps to the anchor pixel of the first marker whose bitmap strictly contains (x, y), leaving
	 * snapPoint untouched on a miss.
	 */
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		Projection pr = mapView.getProjection();
		boolean match = false;
		ImageManager imgmgr = ImageManager.getInstance();
		
		synchronized (markers) {
			Iterator itr = markers.iterator();
			while (itr.hasNext()) {
				POI poi = (POI) itr.next();
				if (poi.subtitle == null) continue;
			
				Bitmap2 bmp = imgmgr.getBitmap(poi.subtitle);
	
				if (bmp != null && bmp instanceof AndroidBitmap) {
				
					Bitmap bitmap = ((AndroidBitmap) bmp).bitmap;
					GeoPoint pos = (GeoPoint) poi.userData;
					if (pos == null) {
						pos = new GeoPoint((int) (poi.position.latitude * 1e6), (int) (poi.position.longitude * 1e6));
						poi.userData = pos;
					}
				
					pr.toPixels(pos, pixelPoint);
				
					int pX = (int) (poi.anchorX * bitmap.getWidth() + 0.5);
					int pY = (int) (poi.anchorY * bitmap.getHeight() + 0.5);
				
					if (x > pixelPoint.x - pX && x < pixelPoint.x - pX + bitmap.getWidth() &&
							y > pixelPoint.y - pY && y < pixelPoint.y - pY + bitmap.getHeight()) {
						
						snapPoint.set(pixelPoint.x, pixelPoint.y);
						match = true;
						break;
					}
				}
			}
		}
		
		return match;
	}
}
