/*
 * Draws a wind direction arrow over a compass image, with an optional circuit image beneath and a
 * glow marker on the ring, in a view that scripts drive through registered properties and the
 * setAngle method. setAngle takes degrees, picks the shorter way round and animates the radian
 * angle property with a duration of 1500. Each paint recomputes the arrow from that angle. Images
 * are fetched by name and scaled on the first paint, then reused.
 */
package com.jallador.m2active.client.custom;

import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.controls.View2;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;

public class WindDirectionView extends View2 {
	/**
	 * Radians, stored as animated; the value may lie outside [0, 2π) after animateToAngle offsets
	 * it by a full turn.
	 */
	private double angle = 0;
	private Bitmap2 glowBitmap = null;
	private String circuitName = null;
	private String compassImageName = null;
	private String glowImageName = null;
	private Bitmap2 circuitBitmap = null;
	private Bitmap2 compassBitmap = null;

	static {
		registerClass("WindDirectionView", WindDirectionView.class);
		registerParent("View");

		registerLocalProperty("compassImage");
		registerLocalProperty("glowImage");
		registerLocalProperty("circuit");
		registerLocalAnimatableProperty("angle");

		registerMethod("setAngle", new SetAngle());

		commitClass();
	}

	public WindDirectionView() {
		super("WindDirectionView");
	}
	
	protected boolean localSet(String key, String val) {
		if ("circuit" == key) {
			circuitName = val;
			return true;
		}
		else if ("compassImage" == key) {
			compassImageName = val;
			return true;
		}
		else if ("glowImage" == key) {
			glowImageName = val;
			return true;
		}
		else {
			return super.localSet(key, val);
		}
	}
	
	protected boolean localSet(String key, double val) {
		if ("angle" == key) {
			angle = val;
			return true;
		}
		else {
			return super.localSet(key, val);
		}
	}
	
	protected Object localGet(String key) {
		if ("angle" == key) {
			// Returns the raw radian value, including any full-turn offset.
			return new Double(angle);
		}
		else {
			return super.localGet(key);
		}
	}
	
	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		
		g.setAntialias(true);

		// Each bitmap is fetched only while its cached field is null, so once loaded it keeps its
		// first scale even if the name or view size changes.
		if (circuitName != null && circuitBitmap == null) {
			circuitBitmap = ImageManager.getInstance().getScaledBitmap(circuitName, width, height, 0);
		}
		
		if (circuitBitmap != null) {
			g.drawBitmap(circuitBitmap, (width - circuitBitmap.getWidth()) / 2.0, (height - circuitBitmap.getHeight()) / 2.0);
		}
		
		if (compassImageName != null && compassBitmap == null) {
			compassBitmap = ImageManager.getInstance().getScaledBitmap(compassImageName, width, height, 0);
		}
		
		if (compassBitmap != null) {
			g.drawBitmap(compassBitmap, (width - compassBitmap.getWidth()) / 2.0, (height - compassBitmap.getHeight()) / 2.0);
			
			// Radii come from the compass bitmap width: outer and inner bound the ring marker, and
			// small is the arrow length. Example: width 200 gives 176, 168 and 130.
			double outer = compassBitmap.getWidth() * 88.0 / 100.0;
			double inner = compassBitmap.getWidth() * 84.0 / 100.0;
			double small = compassBitmap.getWidth() * 65.0 / 100.0;
			
			g.setLineWidth(1.0 / Platform.getInstance().getScreen().getScaleFactor());
			g.setForegroundColor(0xFFA5B7DB);
			g.setBackgroundColor(0xFFA5B7DB);
			
			// Rotating by angle minus 3π/2 means that angle 0 gives sin 1 and cos 0, so the tip
			// (small/2, 0) maps to (0, small/2) relative to the centre; half the view size is
			// added afterwards.
			double si = Math.sin(angle - 3 * Math.PI / 2);
			double co = Math.cos(angle - 3 * Math.PI / 2);
			
			double x0, y0, x1, y1;
			double[] p;
			
			// Draw main line
			double[] tail = rotatePoint(-small / 2, 0, si, co);
			double[] tip = rotatePoint(small / 2, 0, si, co);
			g.drawLine(tail[0] + width / 2, tail[1] +  height / 2, tip[0] + width / 2, tip[1] + height / 2);
			g.setStyle(2);
			
			// Size of the arrow head
			double headraise = (inner - small) / 4;
			
			// Draw tail barb
			p = rotatePoint(-small / 2 + headraise / 2, -headraise / 4, si, co);
			// headraise is a quarter of the gap between inner and small, e.g. 9.5 for width 200.
			// The tail barb is a thin triangle from the tail to points headraise/2 along the shaft
			// and headraise/4 to either side of it.
			x0 = p[0]; y0 = p[1];
			p = rotatePoint(-small / 2 + headraise / 2, headraise / 4, si, co);
			x1 = p[0]; y1 = p[1];
			g.drawTriangle(tail[0] + width / 2, tail[1] + height / 2, x0 + width / 2, y0 +  height / 2, x1 + width / 2, y1 + height / 2);
			
			// Draw upper barb at the tip
			p = rotatePoint(small / 2 + headraise / 2, -headraise / 4, si, co);
			// The tip barbs reach headraise/2 past the tip and headraise/4 behind it, mirrored
			// across the shaft.
			x0 = p[0]; y0 = p[1];
			p = rotatePoint(small / 2 - headraise / 4, -headraise / 4, si, co);
			x1 = p[0]; y1 = p[1];
			g.drawTriangle(tip[0] + width / 2, tip[1] + height / 2, x0 + width / 2, y0 +  height / 2, x1 + width / 2, y1 + height / 2);

			// Draw lower barb at the tip
			p = rotatePoint(small / 2 + headraise / 2, headraise / 4, si, co);
			x0 = p[0]; y0 = p[1];
			p = rotatePoint(small / 2 - headraise / 4, headraise / 4, si, co);
			x1 = p[0]; y1 = p[1];
			g.drawTriangle(tip[0] + width / 2, tip[1] + height / 2, x0 + width / 2, y0 +  height / 2, x1 + width / 2, y1 + height / 2);
			
			// Draw sides
			p = rotatePoint(small / 2 - headraise / 4, -headraise / 4, si, co);
			// These are the barbs' rear corners; the two triangles below fill the head between
			// them, the tip and a notch point headraise/2 behind the tip.
			double ulx = p[0];
			double uly = p[1];
			
			p = rotatePoint(small / 2 - headraise / 4, headraise / 4, si, co);
			double llx = p[0];
			double lly = p[1];

			g.drawTriangle(tip[0] + width / 2, tip[1] + height / 2, ulx + width / 2, uly + height / 2, llx + width / 2, lly +  height / 2);

			p = rotatePoint(small / 2 - headraise / 2, 0, si, co);
			double mlx = p[0];
			double mly = p[1];
			
			g.drawTriangle(mlx + width / 2, mly + height / 2, ulx + width / 2, uly + height / 2, llx + width / 2, lly +  height / 2);
			
			// Draw ring marker
			p = rotatePoint(-outer / 2, 0, si, co); x0 = p[0]; y0 = p[1];
			// Marks the ring on the tail side, between radii inner/2 and outer/2.
			p = rotatePoint(-inner / 2, 0, si, co); x1 = p[0]; y1 = p[1];
			g.drawLine(x0 + width / 2, y0 +  height / 2, x1 + width / 2, y1 + height / 2);
			
			// Draw glow
			if (glowImageName != null && glowBitmap == null) {
				// The glow is scaled to 4% of the view width on both sides, e.g. 8 for width 200.
				glowBitmap = ImageManager.getInstance().getScaledBitmap(glowImageName, 4 * width / 100, 4 * width / 100, 0);
			}
			if (glowBitmap != null) {
				// Position between inner and outer
				p = rotatePoint((-outer / 2 - inner / 2) / 2, 0, si, co);
				g.drawBitmap(glowBitmap, p[0] + width / 2 - glowBitmap.getWidth() / 2.0, p[1] +  height / 2 - glowBitmap.getHeight() / 2.0);
			}
		}
	}
	
	private void animateToAngle(double newAngle) {
		// Check fastest way to animate angle
		angle %= 2 * Math.PI;
		if (angle < 0) {
			angle += 2 * Math.PI;
		}
		
		newAngle = (newAngle * Math.PI) / 180;
		
		// Shifts the target by a full turn when the gap exceeds π, so the arrow turns at most half
		// a circle. Example: angle 350° and new 10° give a gap of 340°, so the target becomes 370°
		// and the arrow turns 20°.
		if (newAngle < angle && (angle - newAngle) > Math.PI) {
			newAngle += 2 * Math.PI;
		}
		if (newAngle > angle && (newAngle - angle) > Math.PI) {
			newAngle -= 2 * Math.PI;
		}

		// rawset sits between setting the duration and committing, so this angle change is the one
		// committed with the 1500 duration.
		AnimatorModule.getInstance().setAnimationDuration(1500);
		rawset("angle", new Double(newAngle));
		AnimatorModule.getInstance().commitAnimations();
	}
	
	/**
	 * Standard 2D rotation from a precomputed sine and cosine, so one pair serves every point
	 * drawn in a frame.
	 */
	private double[] rotatePoint(double x, double y, double sin, double cos) {
		return new double[] { x * cos - y * sin, x * sin + y * cos  };
	}
	
	private final static class SetAngle implements i {
		public int a(h args, int argCount) {
			// Expects the receiver plus the target direction in degrees as a Double.
			WindDirectionView me = (WindDirectionView)args.a(0);
			
			if (argCount != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting 2 arguments: value, label, color, isPercentage");
			}

			double angle = ((Double)args.a(1)).doubleValue();
			me.animateToAngle(angle);
			
			return 0;
		}
	}
}
