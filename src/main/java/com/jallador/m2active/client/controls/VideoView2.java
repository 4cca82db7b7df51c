/*
 * A script-visible video control. register() exposes the class "VideoView" with play, pause, stop
 * and new methods and its constants, and the script supplies a mode, a properties table and a
 * listener table. play() gets the platform video player on first use, picks a source URL from the
 * properties and starts playback while holding modal and primary focus, which stop() and
 * releasePlayer() give back. paintBackground draws the downloaded thumbnail, plus a play triangle
 * when stopped or a ring of twelve dots while loading, whose bright dot advances through the
 * animated "highlighted" property. Select input toggles playback, back input releases the player,
 * and events reach the listener's videoView method.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.PlatformFile;
import com.jallador.m2active.client.platform.VideoPlayer;
import com.jallador.m2active.client.http.Callback;
import com.jallador.m2active.client.http.HttpGetOperation;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FocusManager;

public class VideoView2 extends View2 implements Callback {

	/**
	 * Script binding whose single argument, slot 0, is the view itself; it returns 0 and hands
	 * nothing back. The pause and stop bindings below follow the same pattern.
	 */
	private static final class PlayFunction implements i {

		public PlayFunction() { }

		@Override
		public int a( h args, int nargs ) {
			if ( nargs != 1 ) {
				throw new RuntimeException( "Incorrect number of arguments, expecting 0 arguments" );
			}
			VideoView2 view = (VideoView2)args.a( 0 );
			view.play();
			return 0;
		}
	}

	private static final class PauseFunction implements i {

		public PauseFunction() { }

		@Override
		public int a( h args, int nargs ) {
			if ( nargs != 1 ) {
				throw new RuntimeException( "Incorrect number of arguments, expecting 0 arguments" );
			}
			VideoView2 view = (VideoView2)args.a( 0 );
			view.pause();
			return 0;
		}
	}

	private static final class StopFunction implements i {

		public StopFunction() { }

		@Override
		public int a( h args, int nargs ) {
			if ( nargs != 1 ) {
				throw new RuntimeException( "Incorrect number of arguments, expecting 0 arguments" );
			}
			VideoView2 view = (VideoView2)args.a( 0 );
			view.stop();
			return 0;
		}
	}

	/**
	 * Script constructor: slot 0 is a number truncated to the int mode, and slots 1 and 2 are the
	 * properties and listener tables. The new view is handed back through args.a and the method
	 * returns 1, matching that one value.
	 */
	private static final class NewFunction implements i {
		@Override
		public int a( h args, int numOfArgs ) {
			if ( numOfArgs != 3 ) {
				throw new RuntimeException( "Incorrect number of arguments, expecting 3 arguments" );
			}

			int mode = ( (Double)args.a( 0 ) ).intValue();
			b_2 properties = (b_2)args.a( 1 );
			b_2 listener = (b_2)args.a( 2 );

			args.a( new VideoView2( mode, properties, listener ) );
			return 1;
		}
	}

	/**
	 * The string constants map to themselves, so scripts use them as the property keys that play
	 * and paintBackground read. The numeric ones are the view modes and the states passed to the
	 * listener; of those, this class's own code sends only 1.
	 */
	public static final void register() {
		registerClass( "VideoView", VideoView2.class );
		registerParent( "Control" );
		registerMethod( "play", new PlayFunction() );
		registerMethod( "pause", new PauseFunction() );
		registerMethod( "stop", new StopFunction() );
		registerMethod( "new", new NewFunction() );

		registerConstant( "VIDEO_HOST", "VIDEO_HOST" );
		registerConstant( "VIDEO_THUMBNAIL", "VIDEO_THUMBNAIL" );
		registerConstant( "VIDEO_WIFI_ONLY", "VIDEO_WIFI_ONLY" );
		registerConstant( "VIDEO_PLAYBACK_TIMEOUT", "VIDEO_PLAYBACK_TIMEOUT" );

		registerConstant( "VIDEO_H264_LQ_HTTP", "VIDEO_H264_LQ_HTTP" );
		registerConstant( "VIDEO_H264_HQ_HTTP", "VIDEO_H264_HQ_HTTP" );
		registerConstant( "VIDEO_H264_LQ_RTSP", "VIDEO_H264_LQ_RTSP" );
		registerConstant( "VIDEO_H264_HQ_RTSP", "VIDEO_H264_HQ_RTSP" );
		registerConstant( "VIDEO_H264_HTTP_LIVE_STREAMING", "VIDEO_H264_HTTP_LIVE_STREAMING" );
		registerConstant( "VIDEO_H264_HD", "VIDEO_H264_HD" );
		registerConstant( "VIDEO_MEDIA_OBJECT", "VIDEO_MEDIA_OBJECT" );
		registerConstant( "VIDEO_IOS_AIRPLAY", "VIDEO_IOS_AIRPLAY" );

		registerConstant( "VIDEO_VIEW_EMBEDDED", new Double( 0 ) );
		registerConstant( "VIDEO_VIEW_FULLSCREEN", new Double( 1 ) );

		registerConstant( "VIDEO_NO_WIFI_AVAILABLE", new Double( 1 ) );
		registerConstant( "VIDEO_NO_VIDEO_FOR_WWAN", new Double( 2 ) );
		registerConstant( "VIDEO_PLAYBACK_ENDED", new Double( 3 ) );
		registerConstant( "VIDEO_START_TIMEOUT", new Double( 4 ) );
		registerConstant( "VIDEO_PLAYBACK_ERROR", new Double( 5 ) );

		commitClass();
	}

	private int mode = 1;
	private b_2 properties = null;
	private b_2 listener = null;

	// 0 = stopped, 1 = loading, 2 = playing, 3 = paused
	private int playState = 0;
	private VideoPlayer player = null;
	private Bitmap2 thumbnail = null;
	/**
	 * Set once the thumbnail download starts so later repaints do not start it again; only dispose
	 * clears it.
	 */
	private boolean thumbnailRequested = false;
	/**
	 * Index, 0 to 11, of the brightest loading dot; written through the "highlighted" property.
	 */
	private int highlightIndex = 0;

	public VideoView2( int mode, b_2 properties, b_2 listener ) {
		super("VideoView");
		this.mode = mode;
		this.properties = properties;
		this.listener = listener;
		focusable = true;
	}

	/**
	 * Branches on the player's state code, not on playState: codes 0 and 5 set a fresh source and
	 * start, codes 1, 2 and 4 just resume, and other codes do nothing.
	 */
	public void play() {
		if ( player == null ) {
			player = Platform.getInstance().getVideoPlayer();
			player.init();
		}

		player.setVideoView( this );

		if ( player != null && player.supportsVideoPlayback() ) {
			switch ( player.getVideoState() ) {
			case 0:
			case 5:
				// When VIDEO_WIFI_ONLY is "true" in any letter case and the active connection code
				// is neither 128 nor 0, the listener gets state 1 and nothing plays.
				if ( properties.rawget( "VIDEO_WIFI_ONLY" ) != null &&
						( (String)properties.rawget( "VIDEO_WIFI_ONLY" ) ).toLowerCase().equals( "true" ) &&
						Platform.getInstance().getPlatform().getActiveConnection() != 128 &&
						Platform.getInstance().getPlatform().getActiveConnection() != 0 ) {
					notifyVideoView( 1 );
					break;
				}

				// Only a stopped view moves to loading here; a paused view keeps state 3 until it
				// is set to 2 below.
				if ( playState == 0 ) {
					playState = 1;
				}

				player.setFullscreen( true );

				// The source is urlHost + videoHost + url, so the URL properties hold only what
				// follows the scheme and VIDEO_HOST.
				String url = null;
				String urlHost = "";
				String videoHost = ( (String)properties.rawget( "VIDEO_HOST" ) );
				// A media object takes priority over every URL key. When it has a file, that file as
				// a file:// URL is the whole source; media made from data has none.
				if ( properties.rawget( "VIDEO_MEDIA_OBJECT" ) != null ) {
					PlatformFile file = ( (Media)properties.rawget( "VIDEO_MEDIA_OBJECT" ) ).getFile();
					url = file != null ? String.valueOf( file.getFile() ) : null;
					videoHost = "";
					urlHost = "file://";
				}
				// HTTP
				if ( url == null && ( properties.rawget( "VIDEO_H264_LQ_HTTP" ) != null || properties.rawget( "VIDEO_H264_HQ_HTTP" ) != null ) ) {
					urlHost = "http://";
					url = (String)properties.rawget( "VIDEO_H264_LQ_HTTP" );
					// The low-quality URL is the default. The high-quality one is used when there
					// is no low-quality URL or when the active connection code is 0, and the RTSP
					// block applies the same rule.
					if ( url == null || ( properties.rawget( "VIDEO_H264_HQ_HTTP" ) != null && Platform.getInstance().getPlatform().getActiveConnection() == 0 ) ) {
						url = (String)properties.rawget( "VIDEO_H264_HQ_HTTP" );
					}
				}

				// RTSP
				if ( url == null && ( properties.rawget( "VIDEO_H264_LQ_RTSP" ) != null || properties.rawget( "VIDEO_H264_HQ_RTSP" ) != null ) ) {
					urlHost = "rtsp://";
					url = (String)properties.rawget( "VIDEO_H264_LQ_RTSP" );
					if ( url == null || ( properties.rawget( "VIDEO_H264_HQ_RTSP" ) != null && Platform.getInstance().getPlatform().getActiveConnection() == 0 ) ) {
						url = (String)properties.rawget( "VIDEO_H264_HQ_RTSP" );
					}
				}

				// HTTP Live Streaming Protocol
				if ( url == null && properties.rawget( "VIDEO_H264_HTTP_LIVE_STREAMING" ) != null ) {
					urlHost = "http://";
					url = (String)properties.rawget( "VIDEO_H264_HTTP_LIVE_STREAMING" );
				}

				if ( url == null && properties.rawget( "VIDEO_H264_HD" ) != null ) {
					urlHost = "http://";
					url = (String)properties.rawget( "VIDEO_H264_HD" );
				}

				// Start playback
				repaintView();

				// Set URL after button state update
				player.setSource( urlHost + videoHost + url );

				// Play
				player.prepare();
				playState = 2;

				// Playback takes modal and primary focus; stop() clears both.
				FocusManager.setModalView( this );
				FocusManager.setPrimaryView( this );

				player.start();
				break;
			case 1:
			case 2:
				playState = 2;
				player.start();
				break;
			case 4:
				playState = 2;
				player.start();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Acts only when the player reports state code 3; in any other state, both the player and
	 * playState are left alone.
	 */
	public void pause() {
		if ( player != null && player.getVideoState() == 3 ) {
			player.pause();
			playState = 3;
		}
	}

	/**
	 * Focus is released even when there is no player; playState is left unchanged here, and
	 * releasePlayer or resetPlayState reset it.
	 */
	public void stop() {
		FocusManager.clearModalView( this );
		FocusManager.clearPrimaryView( this );

		if ( player != null ) {
			player.stop();
		}
	}

	@Override
	protected void paintBackground( Graphics g ) {
		super.paintBackground( g );

		// The download starts on the first paint that has a VIDEO_THUMBNAIL URL; handle() receives
		// the result, stores the bitmap and repaints.
		String url = (String)properties.rawget( "VIDEO_THUMBNAIL" );
		if ( url != null && thumbnail == null && !thumbnailRequested ) {
			HttpGetOperation httpGet = new HttpGetOperation( url );
			httpGet.setListener( this );
			ImageManager.getInstance().startHttpLoad( httpGet, "video" );
			thumbnailRequested = true;
		}

		if ( thumbnail != null && thumbnail.isValid() ) {
			g.drawBitmap( thumbnail, width / 2.0 - thumbnail.getWidth() / 2.0, height / 2.0 - thumbnail.getHeight() / 2.0 );
		}

		// The radius is a quarter of the smaller side; e.g. a 200x100 view gives 25.
		double radius = width;
		if ( width > height ) {
			radius = height;
		}

		double centerX = width / 2.0;
		double centerY = height / 2.0;
		double startAngle = 0;
		radius /= 4;
		switch ( playState ) {
		case 0:
			g.setAntialias( true );
			g.setBackgroundColor( 0x80ffffff );
			g.setStyle( 2 );
			double x, y;
			x = centerX + radius;
			y = centerY;
			double os = radius * ( 0.5 );
			// The triangle's tip sits radius to the right of center and its other corners lie at
			// 120 and 240 degrees on the same circle (0.8660254 is sin 60), drawn in
			// half-transparent white.
			g.drawTriangle( x, y, centerX - os, centerY - radius * 0.8660254, centerX - os, centerY + radius * 0.8660254 );
			g.setAntialias( false );

			// The focus border outlines the thumbnail, with the border width divided by the screen
			// scale factor.
			if ( focused && 0 != focusedBorderWidth && thumbnail != null && thumbnail.isValid() ) {
				double scaleFactor = Platform.getInstance().getScreen().getScaleFactor();
				g.setLineWidth( focusedBorderWidth / scaleFactor );
				g.setForegroundColor( focusedBorderColor );
				int oldStyle = g.setStyle( 1 );
				g.drawRect( width / 2.0 - thumbnail.getWidth() / 2.0, height / 2.0 - thumbnail.getHeight() / 2.0, thumbnail.getWidth(), thumbnail.getHeight() );
				g.setStyle( oldStyle );
			}
			break;
		case 1:
			// Loading animating
			int numberOfDots = 12;

			double angleBetweenDots = Math.PI / 6; // 30 degrees, one full circle of dots

			double x1 = Math.cos( startAngle ) * radius;
			double y1 = Math.sin( startAngle ) * radius;

			double x2 = Math.cos( startAngle + angleBetweenDots ) * radius;
			double y2 = Math.sin( startAngle + angleBetweenDots ) * radius;

			// The dot radius is half the chord between neighbouring dots, about 0.26 of the ring
			// radius (6.5 for radius 25), so adjacent dots just touch.
			double dotRadius = Math.sqrt( ( x2 - x1 ) * ( x2 - x1 ) + ( y2 - y1 ) * ( y2 - y1 ) ) / 2;
			g.setStyle( 2 );
			for ( int i = 0; i < numberOfDots; i++ ) {
				// The distance counts forward from the highlighted dot and wraps at 12. Alpha
				// falls by 16 per step and is floored at 128: distance 0 gives 255, distance 1
				// gives 239, and distance 8 gives 127, raised to 128.
				int distance = i - highlightIndex;
				if ( distance < 0 ) {
					distance += 12;
				}
				int alpha = 255 - distance * ( 128 / 8 );
				if ( alpha < 128 ) {
					alpha = 128;
				}
				double cx = Math.cos( startAngle ) * radius + centerX;
				double cy = Math.sin( startAngle ) * radius + centerY;
				g.setBackgroundColor( alpha << 24 | 0x00FFFFFF );
				g.drawArc( cx - dotRadius, cy - dotRadius, dotRadius * 2, dotRadius * 2, 0, 360 );
				startAngle += angleBetweenDots;
			}

			// The rawset placed between setAnimationDuration and commitAnimations asks the
			// animator to move "highlighted" one step over 1000 ms; the updates arrive in
			// localSet.
			AnimatorModule.getInstance().setAnimationDuration( 1000 );
			rawset( "highlighted", new Double( highlightIndex + 1 ) );
			AnimatorModule.getInstance().commitAnimations();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean localSet( String key, double value ) {
		// The key is compared by reference, so only the same String instance as the literal
		// "highlighted" matches. Values are truncated to int, and 12 wraps to 0 so the ring
		// cycles.
		if ( "highlighted" == key ) {
			highlightIndex = (int)value;
			if ( highlightIndex == 12 ) {
				highlightIndex = 0;
			}
			return true;
		}

		return super.localSet( key, value );
	}

	@Override
	public void dispose() {
		// Clearing these lets a later paint request the thumbnail again; releasePlayer also gives
		// up focus and resets playState.
		thumbnailRequested = false;
		thumbnail = null;
		releasePlayer();
		super.dispose();
	}

	@Override
	protected Object localGet( String key ) {
		if ( "highlighted" == key ) {
			return new Double( highlightIndex );
		}

		return super.localGet( key );
	}

	public void resetPlayState() {
		playState = 0;
	}

	public void notifyVideoView( int state ) {
		if ( listener != null ) {
			// The listener's videoView method receives this view and the state as a Double.
			runMethodOnObject( listener, "videoView", new Object[] { this, new Double( state ) } );
		}
	}

	@Override
	public void handle( HttpOperation request, int status ) {
		// Status 0 with a non-empty body counts as success, and the received data is read as a
		// String handed to ImageManager to get the bitmap.
		if ( status == 0 && request.getContentLength() > 0 ) {
			String file = (String)request.getReceivedData();

			thumbnail = ImageManager.getInstance().getBitmap( file );
			repaintView();
		} else {
			System.out.println( "Can't load video thumbnail" );
		}
	}

	private void togglePlayback() {
		// A stopped or paused view plays, a playing view pauses, and a loading view ignores the
		// input.
		switch ( playState ) {
		case 0:
		case 3:
			play();
			break;
		case 2:
			pause();
			break;
		default:
			break;
		}
	}

	/**
	 * The player is stopped before it is closed. Resetting playState to 0 makes the next play()
	 * start from a fresh player and makes the play triangle paint again.
	 */
	private void releasePlayer() {
		stop();
		if ( player != null ) {
			player.close();
		}
		player = null;
		playState = 0;
	}

	@Override
	public void handleInput( PoolItem item ) {
		if ( item instanceof PooledFlags ) {
			final PooledFlags flags = (PooledFlags)item;
			if ( flags.isSelect() ) {
				togglePlayback();
				flags.markInUse();
			}
			if( flags.isBack() ) {
				releasePlayer();
				flags.markInUse();
			}
		} else if ( item instanceof PoolPoint ) {
			final PoolPoint point = (PoolPoint)item;
			if ( point.getIndex() == 1 ) {
				togglePlayback();
				point.markInUse();
			}
		}

		// Handled items are marked in use, but every item, handled or not, is still passed on to
		// the parent.
		super.handleInput( item );
	}
}
