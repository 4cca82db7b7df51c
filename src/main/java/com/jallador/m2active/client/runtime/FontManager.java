/*
 * Keeps the script-facing registry of fonts, keyed by the string name + "," + ratio, for example
 * "Sans,1.5". loadFont first checks the in-memory cache and otherwise asks the platform font
 * factory for a font. If that font is not finished loading, its config is read from the persisted
 * "fonts/<id>" entry or, failing that, requested over the network. onFontReceived later hands an
 * arriving config to the factory and persists it when the caller's cache flag was true. init must
 * run before getInstance returns anything but null, and both script functions act on that single
 * instance.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.network.NetworkTransport;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.messages.Messages.Config;

import java.util.Hashtable;

public class FontManager extends BaseOperation {

	private static volatile FontManager instance;
    private Hashtable fontCache = new Hashtable();
    /**
     * Maps font id to the caller's Boolean cache flag; every access in this class except clear
     * synchronizes on the table itself.
     */
    private Hashtable pendingFonts = new Hashtable();
    private Font defaultFont;
    private Storage fontStore;

    private FontManager() {
        super("FontManager");
        this.fontStore = Platform.getInstance().getPersistenceManager();
    }

    public static final void init() {
        FontManager.registerClass("FontManager", FontManager.class);

        // The instance is created after registerClass and before the methods and commitClass, so
        // the registered functions find it when they run.
        instance = new FontManager();

        FontManager.registerMethod("setDefaultFont", new SetDefaultFontFunction());
        FontManager.registerMethod("loadFont", new LoadFontFunction());
        FontManager.commitClass();
    }

	public static final FontManager getInstance() {
		return FontManager.instance;
	}


	/**
	 * The returned font may still be loading when the config has to come from the network; it is
	 * then not put in fontCache by this method.
	 */
	public com.jallador.m2active.client.platform.Font loadFont(String fontFamily, String name, double ratio, Boolean cache, boolean fontBold) {
		String fontId = name + "," + ratio;

	    com.jallador.m2active.client.platform.Font font = (com.jallador.m2active.client.platform.Font) this.fontCache.get(fontId);

		if (font == null) {
			font = Platform.getInstance().getFontFactory().createFont(fontFamily, name, ratio, fontBold);

			if (!font.hasFinishedLoading()) {
				try {
					boolean loaded = false;

					// A persisted config is tried first; if reading or applying it throws, the
					// error is printed and the network request below is used instead.
					if (this.fontStore.fileExists( "fonts/" + fontId )) {
					    try {
					        Config config = this.fontStore.retrieveFont("fonts/"+fontId);
					        Platform.getInstance().getFontFactory().fontReceived(font, config);
					        loaded = true;
					    } catch (Exception e) {
					        System.out.println("Exception loading a font: "+fontId+" ex:"+e.getMessage());
					        e.printStackTrace();
					    }
					}

					if (!loaded) {
    					// The caller's cache flag is kept until the config arrives, so
    					// onFontReceived knows whether to store it. A null flag means it is not
    					// stored, so nothing is put (a Hashtable takes no null value).
    					synchronized (this.pendingFonts) {
       					    if (cache != null) this.pendingFonts.put(name + "," + ratio, cache);
    					}

                        // The fallback request sends the family, name and ratio, with null as the
                        // last argument.
                        NetworkTransport.getInstance().sendNumericMessage(fontFamily, name, ratio, null);
					}
				} catch (StreamException e) {
				    // Storage failures surface to the script as an unchecked
				    // "PersistenceUnavailable" error.
				    throw new RuntimeException("PersistenceUnavailable");
				}
			} else {
	            // Only a font that reports itself finished loading is cached here; the next call
	            // with the same name and ratio returns it without touching the factory.
	            this.fontCache.put(fontId, font);
			}
		}

		return font;
	}


	public com.jallador.m2active.client.platform.Font getDefaultFont() {
		return this.defaultFont;
	}

    public void cacheFont(com.jallador.m2active.client.platform.Font font) {
        // The key is built from the font's own name and size rather than the name and ratio used
        // by loadFont.
        this.fontCache.put(font.getFontName() + "," + font.getSize(), font);
    }

    /**
     * A color of 0 keeps the loaded font; any other value replaces the default with a colored
     * instance derived from it.
     */
    public void setDefaultFont(String fontFamily, String name, double ratio, Boolean cache, boolean fontBold, int color) {
        this.defaultFont = loadFont(fontFamily, name, ratio, cache, fontBold);

        if (color != 0) {
        	this.defaultFont = this.defaultFont.deriveColoredInstance(color);
        }
    }

    /**
     * Every localSet override in this class returns false for every key and value.
     */
    @Override
    protected boolean localSet(String key, boolean value) { return false; }
    @Override
    protected boolean localSet(String key, double value) { return false; }
    @Override
    protected boolean localSet(String key, String value) { return false; }
    @Override
    protected boolean localSet(String key, Object value) { return false; }
    @Override
    protected boolean localSet(String key, a.a.a.a.f value) { return false; }

    /**
     * Drops the default font, all cached fonts and all pending cache flags together.
     */
    public void clear() {
        this.defaultFont = null;
        this.fontCache.clear();
        this.pendingFonts.clear();
    }

    /**
     * The font passed to the factory is whatever fontCache holds for this id, filled by loadFont
     * for fonts already loaded or by cacheFont.
     */
    public void onFontReceived(String fontFamily, Config config) {
        String fontId = config.name() + "," + config.ratio();

    	com.jallador.m2active.client.platform.Font font = (com.jallador.m2active.client.platform.Font) this.fontCache.get(fontId);

        Platform.getInstance().getFontFactory().fontReceived(font, config);

        synchronized (this.pendingFonts) {
            // The flag is read but not removed, so a later config for the same id is stored again.
            Boolean cache = (Boolean) this.pendingFonts.get(fontId);

            if (cache != null && cache.booleanValue()) {
                try {
                    // store it for later.
                    this.fontStore.store("fonts/"+fontId, config);
                } catch (StreamException e) {
                    // A failed store is only printed; the font has already been updated above.
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
        
            }
        }
    }

    private static final class SetDefaultFontFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int numargs) {
            // At least four arguments are required: family, name, ratio and cache flag. A fifth is
            // read as the bold flag and a sixth as a color, given as a Double and truncated by
            // intValue, so 255.9 becomes 255.
            if (numargs < 4)
                throw new RuntimeException("Incorrect number of arguments, expecting 3 or 4 arguments: fontname, size, cache, optional color");

            int argnum = 0;

            String fontFamily = (String)args.a(argnum++);
			String fontName = (String)args.a(argnum++);
            double fontRatio = ((Double)args.a(argnum++)).doubleValue();
            Boolean fontCache = (Boolean)args.a(argnum++);

            boolean fontBold = false;
            if (numargs >= 5)
            	fontBold = ((Boolean)args.a(argnum++)).booleanValue();

            int fontColor = 0;
            if (numargs >= 6)
				fontColor = ((Double) args.a(argnum++)).intValue();

            instance.setDefaultFont(fontFamily, fontName, fontRatio, fontCache, fontBold, fontColor);
        
            return 0;
        }
    }

    private static final class LoadFontFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int numargs) {
            // Exactly five arguments are accepted; the bold flag is unboxed, so it must be a
            // non-null Boolean.
            if (numargs != 5)
                throw new RuntimeException("Incorrect number of arguments, expecting 5 arguments: destination, fontname, size, cache, bold");

			int argnum = 0;

            String fontFamily = (String)args.a(argnum++);
            String fontName = (String)args.a(argnum++);
			double fontRatio = ((Double)args.a(argnum++)).doubleValue();
            Boolean fontCache = (Boolean)args.a(argnum++);
            Boolean fontBold = (Boolean)args.a(argnum++);

        	instance.loadFont(
        			fontFamily, fontName, fontRatio,
        			fontCache,
        			fontBold.booleanValue());

        	return 0;
         }
    }
}
