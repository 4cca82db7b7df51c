package com.jallador.m2active.client.controls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.jallador.proto.MessageReader;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.messages.Messages.Session;
import com.jallador.m2active.client.network.NetworkTransport;
import com.jallador.m2active.client.http.Callback;
import com.jallador.m2active.client.http.HttpGetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.BitmapFactory2;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.platform.StretchableBitmap;
import com.jallador.m2active.client.util.ColorUtil;
import com.jallador.m2active.client.util.WeakCache;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

public class ImageManager extends BaseOperation implements Callback {

    private static ImageManager instance = null;

    // listeners that want to be notified for a particular load
    private static final Hashtable loadWaiters = new Hashtable();
    /**
     * Listeners added by the loadImage and updateImage script functions. Each list is emptied the
     * first time its reference finishes loading.
     */
    private static final Hashtable loadedListeners = new Hashtable();

    /** image key to ImageRequest */
    private Hashtable imageRequests = new Hashtable();
    
    BitmapFactory2 bitmapFactory = null;
    /**
     * Holds tiled bitmaps built by getScaledBitmap, keyed by reference, size in thousandths and
     * stretch mode.
     */
    private WeakCache stretchCache = new WeakCache();
    /**
     * One buffer is reused for every stretchCache key, so its contents are only meaningful within
     * a single getScaledBitmap call.
     */
    private StringBuffer keyBuffer = new StringBuffer(128);



    /**
     * Maps a group name to the keys loaded with it; dropGroup consumes the list.
     */
    private Hashtable groupMembers = new Hashtable();
    private Hashtable images = new Hashtable();
    /**
     * Maps a key to a flag: the persist flag for transport loads, or FALSE for HTTP loads. The
     * key's presence alone means a load is in progress.
     */
    private Hashtable loading = new Hashtable();
    /**
     * Holds the in-flight HttpOperation for each key, so dropImage can cancel it.
     */
    private Hashtable requests = new Hashtable();
    /**
     * Keys whose next arriving data must be thrown away. loadImage clears the marker.
     */
    private Hashtable dropped = new Hashtable();
    /**
     * Stores each operation's original listener, because startHttpLoad replaces that listener with
     * this manager.
     */
    private Hashtable requestListeners = new Hashtable();
    /**
     * References whose next setImageData must write the session to storage. Each store consumes
     * one entry.
     */
    private ObjectList persistedUrls = new ObjectList();

    private ImageManager() {
	super("ImageManager");
	bitmapFactory = Platform.getInstance().getBitmapFactory();
    }

    /**
     * Registers the script class and its methods, then creates the instance, so getInstance
     * returns null until this has run.
     */
    public static final void register() {
	registerClass("ImageManager", ImageManager.class);
	registerMethod("loadImage", new LoadImageFunction());
	registerMethod("updateImage", new UpdateImageFunction());
	registerMethod("dropImage", new DropImageFunction());
	registerMethod("dropImageGroup", new DropImageGroupFunction());
	registerMethod("imageLoaded", new ImageLoadedFunction());
	registerMethod("imageLoading", new ImageLoadingFunction());
	registerMethod("loadHttpImage", new LoadHttpImageFunction());
	commitClass();

	instance = new ImageManager();
    }

    public static final ImageManager getInstance() {
	return instance;
    }

    /**
     * Drops every stored image through dropImage so bitmaps get their cleanup, then empties the
     * pending, request, image and listener tables. Group lists and drop markers are kept.
     */
    public void clearAll() {
	Enumeration keys = images.keys();
	while (keys.hasMoreElements()) {
	    dropImage((String) keys.nextElement());
	}	
        loading.clear();
	requests.clear();
	images.clear();
	requestListeners.clear();
    }

    protected Object localGet(String property) {
	return null;
    }

    /**
     * Clears every pending entry for the key before notifying, so listeners that query imageLoaded
     * or imageLoading see the final state.
     */
    public void setImage(String url, Object image) {
	images.put(url, image);
	loading.remove(url);
	requests.remove(url);
	imageRequests.remove(url);
	notifyLoadedListeners(url);
	notifyLoadWaiters(url, 0);
	Platform.getInstance().getScreen().requestRepaint();
    }

    public void setImageData(String ref, Session image) {
	// Data for a reference dropped while pending is discarded once. The marker is removed, so a
	// later load is accepted.
	if (dropped.containsKey(ref)) {
	    dropped.remove(ref);
	} else {

	    // A session with any score or rank entries becomes a stretchable bitmap built from those
	    // arrays and its bounds. Otherwise the label bytes are decoded as a plain bitmap.
	    if (image.getScoreCount() > 0 || image.getRankCount() > 0) {
		int[] scores = new int[image.getScoreCount()];
		for (int i = 0; i < scores.length; i++) {
		    scores[i] = image.getScore(i);
		}
		int[] ranking = new int[image.getRankCount()];
		for (int i = 0; i < ranking.length; i++) {
		    ranking[i] = image.getRank(i);
		}
		StretchableBitmap bmp = Platform.getInstance().getBitmapFactory().createStretchableBitmap(
			image.label().toByteArray(), scores, ranking,
			image.priority(), image.backoff(), image.start(),
			image.end());
		images.put(ref, bmp);
	    } else {
		Bitmap2 bmp = Platform.getInstance().getBitmapFactory().createBitmap(image.label().toByteArray());
		images.put(ref, bmp);
	    }

	    // The removed loading entry carries the persist flag given at load time. It is null when
	    // the key was not pending.
	    Boolean persistFlag = (Boolean) loading.remove(ref);
	    requests.remove(ref);

	    // removeElement runs first, so it consumes an updateImageSource marker even when the flag
	    // is also set. The copy goes under images/ plus the reference, the path loadImageInternal
	    // reads first.
	    if (persistedUrls.removeElement(ref)
		    || (persistFlag != null && persistFlag.booleanValue())) {
		try {
		    Platform.getInstance().getPersistenceManager().store("images/" + ref, image);
		} catch (StreamException e) {
		} catch (ProtocolException e) {
		    e.printStackTrace();
		}
	    }

	    notifyLoadedListeners(ref);
	    notifyLoadWaiters(ref, 0);
	    Platform.getInstance().getScreen().requestRepaint();
	}
    }

    /**
     * Returns only StretchableBitmap entries; plain bitmaps and unknown references give null.
     */
    public StretchableBitmap getStretchable(String ref) {
	StretchableBitmap bmp = null;
	ref = normalizeUrl(ref);
	if (images != null && ref != null) {
	    if (images.containsKey(ref)
		    && images.get(ref) instanceof StretchableBitmap) {
		bmp = (StretchableBitmap) images.get(ref);
	    }
	}

	return bmp;
    }

    public void loadImage(String url, String ref, Boolean persist) {
	if (ref != null && ref.length() != 0) {

	    if (persist == null) {
		persist = Boolean.FALSE;
	    }

	    // Clears any drop marker so data for this new request is accepted.
	    dropped.remove(ref);

	    try {
		loadImageInternal(url, ref, persist);
	    } catch (OutOfMemoryError e) {
		// On OutOfMemoryError the image table is emptied and the load is tried once more. A second
		// failure is swallowed.
		e.printStackTrace();
		// drop all the images and then
		// try to load again
		images.clear();
		try {
		    loadImageInternal(url, ref, persist);
		} catch (OutOfMemoryError e2) {
		}
	    }
	}
    }

    private void loadImageInternal(String url, String ref, Boolean persist) {
	boolean local = false;
	if (ref.startsWith("res://")) {
	    ref = ref.substring(6);
	    local = true;
	}

	// Nothing happens while the key is pending or loaded, so repeated calls start at most one
	// fetch.
	if (!loading.containsKey(ref) && !images.containsKey(ref)) {
	    Session session = null;
	    if (!local) {
		Storage storage = Platform.getInstance().getPersistenceManager();
		try {
		    session = storage.retrieveBitmap("images/" + ref);
		} catch (StreamException e) {
		} catch (ClientException e) {
		}
	    } 

	    if (session == null) {
		byte[] data = ColorUtil.readResource(ref + ".img");
		if (data != null) {
		    ByteArrayInputStream in = new ByteArrayInputStream(data);

		    try {
			session = Session.parseFrom(MessageReader
				.newInstance(in));
		    } catch (IOException e1) {
		    }
		}
	    }

	    if (session != null) {
		// Marks the key pending with persist FALSE, so a copy read from storage or resources is
		// stored again only if updateImageSource asked for it.
		loading.put(ref, Boolean.FALSE);
		setImageData(ref, session);
	    } else {
		byte[] data = ColorUtil.readResource(ref);
		if (data != null) {
		    BitmapFactory2 bitmapFactory = Platform.getInstance().getBitmapFactory();
		    try {
			Object loadedImage = bitmapFactory
				.createBitmapFromSource(ref, data);
			if (null != loadedImage) {
			    setImage(ref, loadedImage);
			}
		    } catch (Throwable t) {
			// Any decoding failure only logs. The key is left neither loaded nor pending, so a
			// later call retries.
			System.out.println("Error loading image " + ref);
		    }
		} else {
		    if (!local && url != null) {
			// The pending entry keeps the persist flag for setImageData to read when data for this
			// key arrives.
			loading.put(ref, persist);
			NetworkTransport
				.getInstance().sendStringMessage(url, ref);
		    }
		}
	    }
	}
    }

    /**
     * Drops each key recorded for the group, then forgets the group. A null or unknown group does
     * nothing.
     */
    public void dropGroup(String group) {
	if (group != null) {
	    ObjectList urls = (ObjectList) groupMembers.get(group);
	    if (urls != null) {
		for (int i = 0; i < urls.size(); i++) {
		    dropImage((String) urls.elementAt(i));
		}
		groupMembers.remove(group);
	    }
	}
    }

    /**
     * A null group records nothing, and the same key can be appended more than once.
     */
    private void addToGroup(String group, String url) {
	if (group != null) {
	    ObjectList list = (ObjectList) groupMembers.get(group);
	    if (list == null) {
		list = new ObjectList();
		groupMembers.put(group, list);
	    }
	    list.appendElement(url);
	}
    }

    public String loadHttpImage(String url, String group) {

	if (!url.startsWith("http://") && !url.startsWith("https://")) {
	    throw new IllegalArgumentException("HTTP url required");
	}

	String key = url.substring("http://".length());
	if (url.startsWith("https://"))
	    key = url.substring("https://".length());

	if (!loading.containsKey(key) && !images.containsKey(key)) {
	    return startHttpLoad(new HttpGetOperation(url), group);
	} else {
	    return key;
	}

    }

    public String startHttpLoad(HttpOperation op, String group) {
        String url = op.getUrl();
	if (!url.startsWith("http://") && !url.startsWith("https://")) {
	    throw new IllegalArgumentException("HTTP url required");
	}

	String key = url.substring("http://".length());
	if (url.startsWith("https://"))
	    key = url.substring("https://".length());

	// The manager's lock keeps two callers from both starting a load for the same key.
	synchronized (this) {
	    if (!loading.containsKey(key) && !images.containsKey(key)) {
		// For a new key, this records the group and pending state, saves the caller's listener,
		// and routes completion through handle.
		addToGroup(group, key);
		loading.put(key, Boolean.FALSE);
		requests.put(key, op);
		Callback cb = op.getListener();
		if (cb != null)
		    requestListeners.put(key, cb);
		op.setListener(this);
		op.execute();
	    } else if (loading.containsKey(key) && !images.containsKey(key)) {
		// already loading: queue the operation until the load completes
		addLoadWaiter(key, op);
	    } else {
		// If the key is already loaded, the operation completes at once with status 0. Its data is
		// the key and its content length is the key's length, e.g. 7 for h/p.png.
		op.setReceivedData(key);
		op.setContentLength(key.length());
		Callback cb = op.getListener();
		if (cb != null)
		    cb.handle(op, 0);
	    }

	    return key;
	}
    }

    /**
     * Records the request under the scheme-less key, where getHttpRequest finds it and setImage
     * removes it. No group is recorded.
     */
    public String loadHttpRequest(ImageRequest request) {

	if (!request.getUrl().startsWith("http://")
		&& !request.getUrl().startsWith("https://")) {
	    throw new IllegalArgumentException("HTTP url required");
	}

	String key = request.getUrl().substring("http://".length());
	if (request.getUrl().startsWith("https://"))
	    key = request.getUrl().substring("https://".length());
	
	imageRequests.put(key, request);
	return loadHttpImage(request.getUrl(), null);
    }

    @Override
    public void handle(HttpOperation op, int result) {
        String url = op.getUrl();
	String key = url.substring("http://".length());
	if (url.startsWith("https://"))
	    key = url.substring("https://".length());
	
	// Any nonzero result counts as failure: pending state is cleared and queued operations for the
	// key get the same status. In both outcomes the listener saved by startHttpLoad is removed and
	// called once.
	if (result != 0) {
	    if (loading.containsKey(key)) {
		loading.remove(key);
	    }
	    if (requests.containsKey(key)) {
		requests.remove(key);
	    }
	    notifyLoadWaiters(key, result);
	}
	if (requestListeners.containsKey(key)) {
	    Callback cb = (Callback) requestListeners.remove(key);
	    if (cb != null)
		cb.handle(op, result);
	}
    }

    /**
     * Sends a new transport request even when the key is pending, and marks the key so the data is
     * stored on arrival. A null url does nothing.
     */
    public void updateImageSource(String url, String ref) {
	if (url != null) {
	    if (loading.containsKey(ref)) {
		loading.remove(ref);
	    }
	    // store the image once it has been loaded
	    persistedUrls.appendElement(ref);
	    NetworkTransport.getInstance().sendStringMessage(url, ref);
	}
    }

    private String normalizeUrl(String url) {
	String ref = url;
	if (url != null) {
	    if (url.startsWith("res://")) {
		ref = url.substring(6);
	    }
	    if (url.startsWith("http://")) {
		ref = url.substring(7);
	    }
	    if (url.startsWith("https://")) {
		ref = url.substring(8);
	    }
	}
	return ref;
    }

    public void dropImage(String url) {

	String ref = normalizeUrl(url);
	if (ref != null) {

	    // If the key is pending, any HTTP operation is cancelled and the key is marked so late
	    // data is ignored.
	    if (loading.containsKey(ref)) {
		loading.remove(ref);
		if (requests.containsKey(ref)) {
		    HttpOperation op = ((HttpOperation) requests
			    .remove(ref));
		    op.cancel();
		}
		dropped.put(ref, Boolean.TRUE);
	    } else if (images.containsKey(ref)) {
		// If the key is loaded, the bitmap's resources are released before the entry is removed.
		Object image = images.get(ref);
		if (image instanceof Bitmap2) {
		    ((Bitmap2) image).cleanup();
		}
		if (image instanceof StretchableBitmap) {
		    ((StretchableBitmap) image).cleanup();
		}
		images.remove(ref);
	    } else {
		// If the key is unknown, it is still marked, so the next data that arrives for it is
		// discarded once.
		dropped.put(ref, Boolean.TRUE);
	    }
	}
    }

    /**
     * A stretchable entry is rendered at its minimum size; any other entry type gives null.
     */
    public Bitmap2 getBitmap(String ref) {
	Bitmap2 bitmap = null;
	ref = normalizeUrl(ref);
	if (images != null && ref != null) {
	    Object image = images.get(ref);
	    if (image instanceof Bitmap2) {
		bitmap = (Bitmap2) image;
	    } else if (image instanceof StretchableBitmap) {
		StretchableBitmap stretchable = (StretchableBitmap) image;
		bitmap = stretchable.getStretchedInstance(stretchable
			.getMinimumWidth(), stretchable.getMinimumHeight());
	    }
	}
	return bitmap;
    }

    /**
     * Stretchable images are stretched to the exact size without caching. Other images are looked
     * up in stretchCache by a key such as a.png:1500:2000:1 for width 1.5, height 2 and mode 1.
     * Sizes are truncated to thousandths, so sizes that differ by less than that share a key.
     */
    public Bitmap2 getScaledBitmap(String ref, double width, double height,
	    int stretchMode) {

	ref = normalizeUrl(ref);

	Bitmap2 bitmap = null;
	StretchableBitmap stretchable = ImageManager.getInstance().getStretchable(
		ref);
	if (stretchable != null) {
	    bitmap = stretchable.getStretchedInstance(width, height);
	} else {
	    keyBuffer.setLength(0);
	    keyBuffer.append(ref).append(':').append((int)(width*1000)).append(':')
	    .append((int)(height*1000)).append(':').append(stretchMode);

	    bitmap = (Bitmap2) stretchCache.get(keyBuffer.toString());
	    if (bitmap == null) {
		bitmap = getBitmap(ref);
		if (bitmap != null) {
		    // Mode 1 tiles the image and caches the result. Mode 0 or any other value returns the
		    // unscaled bitmap, which is not cached.
		    if (stretchMode != 0) {
			switch (stretchMode) {
			case 1:
			    // mode 1 tiles the image over the requested size
			    bitmap = Platform.getInstance().getBitmapFactory()
			    .tileImage(bitmap, width, height);
			    stretchCache.put(keyBuffer.toString(), bitmap);
			    break;
			}
		    }
		}
	    }
	}
	return bitmap;

    }

    public ImageRequest getHttpRequest(String url) {
	url = normalizeUrl(url);
	return (ImageRequest) imageRequests.get(url);
    }

    /**
     * Appends in arrival order; notifyLoadWaiters serves entries first in, first out.
     */
    private static void addLoadWaiter(String url, Object object) {
        ObjectList list = (ObjectList) loadWaiters.get(url);
        if (list == null) {
            list = new ObjectList();
            loadWaiters.put(url, list);
        }
        list.appendElement(object);
    }

    private static void notifyLoadWaiters(String url, int status) {
        ObjectList list = (ObjectList) loadWaiters.get(url);
        // The list is taken out of the table before any callback runs, so a callback that queues
        // again starts a new list. Only HttpGetOperation entries are completed, with the key as
        // data and the given status.
        loadWaiters.remove(url);
        if (list != null) {
            while (list.size() > 0) {
        	Object l = list.elementAt(0);
        	list.removeAt(0);
        	if (l instanceof HttpGetOperation) {
        	    ((HttpGetOperation)l).setReceivedData(url);
        	    ((HttpGetOperation)l).setContentLength(url.length());
        	    Callback cb = ((HttpGetOperation)l).getListener();
        	    if (cb != null) cb.handle(((HttpGetOperation)l),status);
        	}
            }
        }
    }

    private static void addLoadedListener(String url,
	    b_2 listener) {
	ObjectList list = (ObjectList) loadedListeners.get(url);
	if (list == null) {
	    list = new ObjectList();
	    loadedListeners.put(url, list);
	}
	list.appendElement(listener);
    }

    /**
     * The list stays in the table but is emptied, so each listener gets imageLoaded with the
     * reference only once.
     */
    private static void notifyLoadedListeners(String url) {
	ObjectList list = (ObjectList) loadedListeners.get(url);
	if (list != null) {
	    while (list.size() > 0) {
		Object l = list.elementAt(0);
		list.removeAt(0);
		if (l instanceof b_2) {
		    runMethodOnObject((b_2) l, "imageLoaded",
			    url);
		}
	    }
	}
    }

    private static final class LoadHttpImageFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    // Expects a URL string or an HTTP operation, then an optional group name. Any other first
	    // argument gives a null result.
	    if (nargs != 1 && nargs != 2) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting  <url|operation>,[group]");
	    }

	    Object id = args.a(0);
	    String group = null;

	    if (nargs == 2) {
		group = (String) args.a(1);
	    }
	    Object result = null;
	    if (id instanceof String)
		result = getInstance().loadHttpImage((String) id, group);
	    else if (id instanceof HttpOperation)
		result = getInstance().startHttpLoad((HttpOperation) id, group);
	    
	    args.a(result);
	    return 1;
	}
    }

    private static final class ImageLoadingFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (nargs != 1) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting  name of image");
	    }

	    String image = (String) args.a(0);
	    // The name is checked as given, without any scheme being stripped.
	    if (getInstance().loading.containsKey(image)) {
		args.a(Boolean.TRUE);
	    } else {
		args.a(Boolean.FALSE);
	    }
	    return 1;
	}
    }

    private static final class ImageLoadedFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (nargs != 1) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting  name of image");
	    }

	    String image = (String) args.a(0);
	    // The name is checked as given, without any scheme being stripped.
	    if (getInstance().images.containsKey(image)) {
		args.a(Boolean.TRUE);
	    } else {
		args.a(Boolean.FALSE);
	    }
	    return 1;
	}
    }

    private static final class DropImageGroupFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (nargs != 1) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting name of imagegroup to drop");
	    }

	    String group = (String) args.a(0);
	    getInstance().dropGroup(group);
	    return 0;
	}
    }

    private static final class DropImageFunction implements i {
	@Override
	public int a(h args, int nargs) {

	    if (nargs != 1) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting name of image to drop");
	    }

	    String image = (String) args.a(0);
	    getInstance().dropImage(image);
	    return 0;
	}
    }

    private static final class UpdateImageFunction implements i {

	@Override
	public int a(h args, int nargs) {

	    if (nargs != 2 && nargs != 3) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting destination and name of image to load");
	    }

	    String url = (String) args.a(0);
	    String image = (String) args.a(1);

	    // The listener is registered before the request is sent, so it sees the next arrival for
	    // the image.
	    if (3 == nargs) {
		b_2 listener = (b_2) args.a(2);
		addLoadedListener(image, listener);
	    }

	    getInstance().updateImageSource(url, image);
	    return 0;
	}
    }

    private static final class LoadImageFunction implements i {

	@Override
	public int a(h args, int nargs) {

	    // Expects a destination, an image name, an optional persist flag and an optional listener.
	    // The listener is registered before loading because a load from storage or resources
	    // finishes inside loadImage.
	    if (nargs != 2 && nargs != 3 && nargs != 4) {
		throw new RuntimeException(
			"Incorrect number of arguments, expecting destination and name of image to load");
	    }

	    String url = (String) args.a(0);
	    String image = (String) args.a(1);
	    Boolean persist = Boolean.FALSE;
	    // Persist is argument 2 when there are 3 or 4 arguments; with 4, argument 3 is the listener.
	    if (nargs >= 3)
		persist = (Boolean) args.a(2);

	    if (4 == nargs) {
		b_2 listener = (b_2) args.a(3);
		addLoadedListener(image, listener);
	    }

	    getInstance().loadImage(url, image, persist);
	    return 0;
	}
    }



}
