package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Graphics;

/**
 * Displays a bitmap
 *
 */
public class ImageView extends View2 {
  
	protected String url;
	protected String resolvedUrl;
	protected String placeholderUrl;
    private Bitmap2 bitmap = null;
    /**
     * True only for a bitmap taken from a Media object; such a bitmap is cleaned up before it is
     * replaced and is not dropped in layout.
     */
    private boolean ownsBitmap = false;
    /**
     * The values 0, 1 and 2 match the CENTER, SCALE_ASPECT_FIT and SCALE_ASPECT_FILL constants
     * registered below.
     */
    private int scalingMode = 0;
    private boolean fromStream = false;
	
    public ImageView() {
        super("ImageView");
    }

    public static final void registerImageView() {
        registerClass("ImageView", ImageView.class);
        registerParent("View");
    
        registerConstant("CENTER", new Double(0));
        registerConstant("SCALE_ASPECT_FIT", new Double(1));
        registerConstant("SCALE_ASPECT_FILL", new Double(2));
            
        registerLocalProperty("image");
        registerLocalProperty("scalingMode");
        registerLocalProperty("placeHolder");
            
        commitClass();
    }
    
	/**
	 * @see View2#paintBackground(Graphics)
	 */
    @Override
    protected void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);

        // Loading is lazy: painting is what fetches a bitmap after the image was set or dropped.
        loadBitmap();
        
        Bitmap2 bmp = bitmap;
        /*
         * Show placeholder if necessary
         */
        if (bmp == null && placeholderUrl != null) {
            // Used only for this paint; the placeholder never becomes the view's bitmap.
            bmp = ImageManager.getInstance().getScaledBitmap(placeholderUrl, width, height, 0);
        }
        
        if (bmp != null && bmp.isValid()) {
            if (scalingMode == 0) {
                // A 40x20 bitmap in a 100x80 view is drawn at 30, 30.
                graphics.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, height / 2 - bmp.getHeight() / 2);
            }
            else {
				// SCALE_ASPECT_FILL draws with tile mode 0, and SCALE_ASPECT_FIT with 1.
				int tileMode = scalingMode == 2 ? 0 : 1;
                graphics.drawScaledBitmap(bmp, 0, 0, width, height, tileMode);
            }
        }
	}
    @Override
    public void layout() {
        super.layout();
        if (bitmap != null && bitmap.isValid() && !ownsBitmap) {
	        /*
	         * Refresh bitmap if really necessary
	         */
        	if (ImageManager.getInstance().getStretchable(url) != null) {
        	    if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = null;	    
        	    }
        	}
        }
    }

    private void loadBitmap() {
        // Does nothing while a valid bitmap is present or no image is set.
        if (url != null && (bitmap == null || ! bitmap.isValid())) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                ImageRequest request = new ImageRequest(url, preferredWidth, preferredHeight);
                ImageManager.getInstance().loadHttpRequest(request);   
            }
            else if (url.startsWith("res://")) {
                ImageManager.getInstance().loadImage(null, url, Boolean.FALSE);
            }
            
            if (ownsBitmap) {
                bitmap.cleanup();
                ownsBitmap = false;
            }
            // Fetched by resolvedUrl at the view's current width and height.
            bitmap = ImageManager.getInstance().getScaledBitmap(resolvedUrl, width, height, 0);
        }
    }
	/**
	 * @see View2#localGet(java.lang.String)
	 */
	@Override
	protected Object localGet(String name) {
		if ("image" == name) {
			return url;
		}
		if ("scalingMode" == name) {
			return new Double(scalingMode);
		}
		return super.localGet(name);
	}

	/**
	 * @see View2#localSet(java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean localSet(String name, String value) {
		if ("image" == name) {
		    fromStream = false;
			if (value != null && value.startsWith("http://")) {
				resolvedUrl = value.substring(7);
			}
			else if (value != null && value.startsWith("https://")) {
				resolvedUrl = value.substring(8);
			}
            else if (value != null && value.startsWith("res://")) {
                resolvedUrl = value.substring(6);
            }
            else {
                resolvedUrl = value;
            }
			
			url = value;
			if (ownsBitmap) {
				bitmap.cleanup();
				ownsBitmap = false;
			}
            // Clearing the bitmap makes the next paint load the new image.
            bitmap = null;
            repaintView();
            return true;
		}
		if ("placeHolder" == name) {
			if (value == null || !value.startsWith("res://")) {
				throw new IllegalArgumentException("Only res:// url's allowed for placeholder");
			}
			ImageManager.getInstance().loadImage(null, value, null);
			placeholderUrl = value.substring(6);
		}
		return super.localSet(name, value);
	}

    /**
     * @see View2#localSet(java.lang.String, java.lang.Object)
     */
    @Override
    protected boolean localSet(String name, Object object) {
        if ("image" == name && object instanceof HttpOperation) {
            // The URL returned for the stream serves as both url and resolvedUrl.
            url = ImageManager.getInstance().startHttpLoad((HttpOperation) object, null);
            resolvedUrl = url;
            fromStream = true;
            if (ownsBitmap) {
                bitmap.cleanup();
                ownsBitmap = false;
            }
            bitmap = null;
            repaintView();
            return true;
        }
        if ("image" == name && object instanceof Media) {
            fromStream = false;
            Media media = (Media) object;
            // Only media of type 1 replaces the bitmap; other types are accepted and change
            // nothing.
            if (media.getType() == 1) {
                if (ownsBitmap) {
                    bitmap.cleanup();
                }
                bitmap = media.getBitmap();
                ownsBitmap = true;
            }
            return true;
        }
        return super.localSet(name, object);
    }

    /**
     * @see View2#localSet(java.lang.String, double)
     */
    @Override
    protected boolean localSet(String property, double value) {
    	if ("scalingMode" == property) {
    		// Fractional values are truncated toward zero.
    		scalingMode = (int) value;
            repaintView();
    	}
        return super.localSet(property, value);
    }

}
