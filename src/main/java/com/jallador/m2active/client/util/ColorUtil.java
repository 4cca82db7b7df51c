/*
 * Static helpers that share no state except the read-only HEX table. toHex serves both encode and
 * percentEncode, and pack calls channel once per RGB component. The helpers cover: reading a
 * bundled resource into memory through the platform resource loader, hex and URL encoding, random
 * UUID ids, picking one parameter out of a comma-separated header, and converting colours between
 * ARGB and alpha/hue/saturation/lightness.
 */
package com.jallador.m2active.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import com.jallador.m2active.client.platform.Platform;

/**
 * Small shared helpers: bundled resources, hex and URL encoding, header values, ids and
 * ARGB/HSL colour conversion.
 */
public class ColorUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Read a whole bundled resource.
	 * @param name resource name without a leading slash
	 * @return the bytes, or null when the resource is absent
	 */
	public static byte[] readResource(String name) {
		// The loader is always given an absolute name, so a name passed with its own leading slash
		// ends up with two.
		InputStream in = Platform.getResourceLoader().openResource("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// A read returns at least one byte or -1 at the end, so the loop stops only at the end
			// of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			// A failure partway through also gives null, so callers cannot tell it apart from a
			// missing resource.
			return null;
		} finally {
			// Closes the stream on both the success and the failure path, and ignores any error
			// from close.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Two lowercase hex digits of a byte */
	public static String toHex(byte b) {
		// The shift sign-extends, so the mask is needed; for example (byte) 0xAB is -85, -85 >> 4
		// & 0xF is 0xA and -85 & 0xF is 0xB, which gives "ab".
		return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
	}

	/** Lowercase hex string of the bytes, null for null */
	public static String encode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Sized for exactly two characters per byte.
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			buf.append(toHex(bytes[i]));
		}
		return buf.toString();
	}

	/** A random unique id */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * RFC 3986 percent encoding over UTF-8 (as OAuth requires): unreserved characters stay,
	 * everything else becomes %XX in upper case. null gives "".
	 */
	public static String percentEncode(String s, boolean upperCase) {
		if (s == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking makes the bytes of non-ASCII characters 128..255, so they never match the
			// unreserved ranges; "é" is UTF-8 C3 A9 and becomes "%C3%A9", or "%c3%a9" when
			// upperCase is false.
			int c = bytes[i] & 0xFF;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				buf.append((char) c);
			} else {
				String hex = toHex((byte) c);
				buf.append('%').append(upperCase ? hex.toUpperCase() : hex);
			}
		}
		return buf.toString();
	}

	/** Form encoding (application/x-www-form-urlencoded, UTF-8) */
	public static String urlEncode(String s) {
		try {
			// URLEncoder turns a space into '+', not "%20", which differs from percentEncode.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The value of {@code name="value"} (or {@code name=value}) in a comma separated header
	 * such as {@code M2Auth realm="x", nonce="y"}, or null.
	 */
	public static String getHeaderValue(String name, String header) {
		if (header == null) {
			return null;
		}
		// The split is a plain comma split, so a quoted value that itself contains a comma is cut
		// at that comma.
		String[] parts = header.split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			// Keeps only the last word before '=', so in `M2Auth realm="x"` the key is "realm" and
			// the scheme is dropped.
			int space = key.lastIndexOf(' ');
			if (space >= 0) {
				key = key.substring(space + 1);
			}
			// The name match ignores case, and the first matching part wins.
			if (key.equalsIgnoreCase(name)) {
				String value = part.substring(eq + 1).trim();
				// Quotes are stripped only when both ends have one; a lone `"` is returned as it
				// is.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	/**
	 * ARGB (0..255 each) to {alpha, hue 0..360, saturation 0..100, lightness 0..100}.
	 */
	public static double[] toComponents(int a, int r, int g, int b) {
		// Worked case: opaque pure red (255, 255, 0, 0) gives max 1, min 0, l 0.5 and d 1, so s =
		// 1 / (1 + 0) = 1 and h = 0, and the result is {255, 0, 100, 50}. Greys have d 0, so their
		// hue and saturation stay 0.
		double rf = r / 255.0, gf = g / 255.0, bf = b / 255.0;
		double max = Math.max(rf, Math.max(gf, bf));
		double min = Math.min(rf, Math.min(gf, bf));
		double l = (max + min) / 2;
		double h = 0, s = 0;
		double d = max - min;
		if (d > 0) {
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == rf) {
				// The +6 keeps the hue from going negative: for magenta (1, 0, 1), red is checked
				// first, so h = (0 - 1) / 1 + 6 = 5, which is 300 degrees.
				h = (gf - bf) / d + (gf < bf ? 6 : 0);
			} else if (max == gf) {
				h = (bf - rf) / d + 2;
			} else {
				h = (rf - gf) / d + 4;
			}
			h *= 60;
		}
		return new double[] { a, h, s * 100, l * 100 };
	}

	/**
	 * {alpha 0..255, hue 0..360, saturation, lightness} to an ARGB int; saturation and
	 * lightness are clamped to 0..100.
	 */
	public static int pack(double a, double h, double s, double l) {
		s = Math.max(0, Math.min(100, s)) / 100;
		l = Math.max(0, Math.min(100, l)) / 100;
		// Worked case: pack(255, 0, 100, 50) gives s 1, l 0.5, q = 0.5 + 1 - 0.5 = 1 and p 0. The
		// red channel has t 1/3, which lands on q, so 255; green has t 0, so 0; blue has t -1/3,
		// wrapped to 2/3, which falls to p, so 0. The result is 0xFFFF0000.
		double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
		double p = 2 * l - q;
		// Hue is not clamped, and channel wraps t by only one turn, so hue must stay within 0..360
		// to keep t inside -1/3..4/3.
		double hk = h / 360;
		int r = channel(p, q, hk + 1.0 / 3);
		int g = channel(p, q, hk);
		int b = channel(p, q, hk - 1.0 / 3);
		// Alpha is clamped and rounded like the channels, and shifting it to the top byte makes
		// opaque colours negative ints.
		int alpha = (int) Math.round(Math.max(0, Math.min(255, a)));
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * The standard HSL piecewise curve: it rises from p to q over the first sixth of the turn,
	 * stays at q until one half, falls back to p by two thirds, and is p after that.
	 */
	private static int channel(double p, double q, double t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		double v;
		if (t < 1.0 / 6) v = p + (q - p) * 6 * t;
		else if (t < 0.5) v = q;
		else if (t < 2.0 / 3) v = p + (q - p) * (2.0 / 3 - t) * 6;
		else v = p;
		return (int) Math.round(v * 255);
	}
}
