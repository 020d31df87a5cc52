/*
 * Draws a battery-style level gauge from bitmap slices, with an optional percent label, a charging
 * bolt and animated rising bubbles, and lets the user drag the level. onSizeChanged fits an
 * aspect-locked bounds box into the view and lays out every slice rect from fixed source positions
 * scaled to that box. It then decodes the bitmaps and scales them to those rects. setValue clamps
 * the level, re-lays out only the level-dependent rects and notifies the listener. While the
 * window is visible, an animation thread posts to a handler every 30 ms whenever bubbles exist,
 * and the handler moves, culls and refills the bubbles, then invalidates.
 */
package ch.garmevio.common.heavy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.theme.Theme;
import app.theme.Themes;

import ch.garmevio.common.tools.RootDetector;
import ch.garmevio.common.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class BatteryView extends View {
	private Bitmap	fillTopBitmap;
	private Bitmap	fillMiddleTopBitmap;
	private Bitmap	fillMiddleBitmap;
	private Bitmap	fillMiddleBottomBitmap;
	private Bitmap	fillBottomBitmap;
	private Bitmap	overlayBitmap;
	private Bitmap	overlayUpperBitmap;
	private Bitmap	overlayLowerBitmap;
	private Bitmap	capTopBitmap;
	private Bitmap	capStripeBitmap;
	private Bitmap	capMiddleBitmap;
	private Bitmap	capBottomBitmap;
	private Bitmap	bottomBitmap;
	private Bitmap	boltBitmap;						// lightning bolt icon
	private int		originalWidth;
	private int		originalHeight;

	private Rect	boundsRect				= new Rect();								// bounding
																						// box
	private Rect	fillTopRect				= new Rect();
	private Rect	fillMiddleTopRect		= new Rect();
	private Rect	fillMiddleRect			= new Rect();
	private Rect	fillMiddleBottomRect	= new Rect();
	private Rect	fillBottomRect			= new Rect();
	private Rect	overlayRect				= new Rect();
	private Rect	overlayUpperRect		= new Rect();
	private Rect	overlayLowerRect		= new Rect();
	private Rect	capTopRect				= new Rect();
	private Rect	capStripeRect			= new Rect();
	private Rect	capMiddleRect			= new Rect();
	private Rect	capBottomRect			= new Rect();
	private Rect	frameRect				= new Rect();
	private String	percentText				= "";
	private float	textSize;
	private float	textX, textY;
	/**
	 * Level in 0..1 after setValue clamps it; it drives the overlay position, the tint colour and
	 * the bubble speed.
	 */
	private float	value;
	private int		devicePlugged;									// bolt is drawn
																		// when non-zero
	private boolean	showPercents			= true;
	private Rect	boltRect				= new Rect();
	private boolean	changeByHand			= false;
	private OnChangeListener	changeListener;
	private Paint	paint;
	/**
	 * A synchronized Vector, because the animation thread reads size() while the handler and touch
	 * code add and remove entries.
	 */
	private List<Bubble>		bubbles					= new Vector<Bubble>();
	private Random				random					= new Random();
	private Rect	bubbleArea				= new Rect();
	private Bitmap	bubbleBitmap;
	/**
	 * Pixel spread for bubble start heights, set to a third of upperTop minus upperBottom; its
	 * sign does not matter, because each bubble picks a random direction.
	 */
	private int		bubbleRange;
	private int		bubbleSize;
	private boolean	bubblesEnabled;
	private long	startTime;									// new bubbles are
																	// only added for
																	// a while after
																	// this time
	private Theme colorScheme = Themes.getDefaultTheme();
	/**
	 * The handler is bound to the thread that constructs the view, so bubble updates and
	 * invalidate run there, not on the animation thread.
	 */
	private Handler	refreshHandler	= new RefreshHandler(this);
	private AnimationThread	animationThread;

	
	public interface OnChangeListener {
		public void onValueChanged(float newValue);
	}

	
	/*
	 * Responds to the messages of the animation thread: moves the bubbles, removes
	 * dead ones and adds new ones
	 */
	static class RefreshHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep the view reachable; after the view
		 * is collected, messages do nothing.
		 */
		WeakReference<BatteryView> view;

		RefreshHandler(BatteryView view) {
			this.view = new WeakReference<BatteryView>(view);
		}


		public void handleMessage(Message msg) {
			BatteryView view = this.view.get();
			if (view != null) {
				view.updateBubbles();
				view.removeDeadBubbles();
				if ((view.bubbles.size() < 2)) {
					// No bubbles or only 1: add more
					long limit = (view.devicePlugged == 0) ? 60000 : 180000;
					boolean dontTraceBubbles = (System.currentTimeMillis() - view.startTime) > limit;
					if (!dontTraceBubbles) {
						// Adds 1 to 6 bubbles, with the clock modulo 6 as the varying count; for
						// example, 12345 ms gives 12345 % 6 = 3, so 4 bubbles.
						view.addBubbles((int) (System.currentTimeMillis() % 6) + 1);
					}
				}

				view.invalidate();
			}
		}
	}

	/* Triggers a refresh while there are bubbles to animate */
	private class AnimationThread extends Thread {
		/* View must call stop on the thread. */

		public void run() {
			// The loop exits only through the InterruptedException that sleep throws after
			// stopAnimation interrupts the thread.
			try {
				while (true) {
					if (bubbles.size() > 0) { // animation required
						Message msg = Message.obtain();
						refreshHandler.sendMessage(msg);
						// About 33 refresh messages per second while bubbles exist; when idle it
						// polls every 100 ms without posting.
						Thread.sleep(30);
					}
					else {
						Thread.sleep(100);
					}
				}
			}
			catch (InterruptedException e) {
			} // do nothing here
		};
	}
	

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// Reads the bolt's source size, which layoutLabels uses to keep the bolt's aspect ratio.
		getOriginalBitmapSizes();

		// The bubble image is decoded once at its resource size and scaled at draw time into each
		// bubble's rect.
		bubbleBitmap = BitmapFactory.decodeResource(context.getResources(), HeavyResources.Drawables.bubble);

		resetStartTime();
	}


	private void loadBitmaps() {
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Scaled bitmaps are built only once every checked slice rect has area; before that, each
		// slot gets a 1x1 placeholder, so drawing finds a bitmap in every slot.
		if (areRectsValid()) {
			Resources r = getContext().getResources();
			fillTopBitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(r, HeavyResources.Drawables.fillTop, options),
					fillTopRect.width(), fillTopRect.height(), true);
			// Stretchable slices are scaled to one pixel high and later stretched to their full
			// rect by drawBitmap with a destination rect.
			fillMiddleTopBitmap = Bitmap
					.createScaledBitmap(BitmapFactory.decodeResource(r, HeavyResources.Drawables.fillMiddleTop,
							options), fillMiddleTopRect.width(), 1, true);
			fillMiddleBitmap = Bitmap
					.createScaledBitmap(BitmapFactory.decodeResource(r, HeavyResources.Drawables.fillMiddle,
							options), fillMiddleRect.width(), fillMiddleRect
							.height(), true);
			// One decoded bitmap fills both the middle-bottom and the bottom slots, sized to the
			// middle-bottom rect.
			fillBottomBitmap = fillMiddleBottomBitmap = Bitmap
					.createScaledBitmap(BitmapFactory.decodeResource(r, HeavyResources.Drawables.fillMiddleBottom,
							options), fillMiddleBottomRect.width(),
							fillMiddleBottomRect.height(), true);
			overlayBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.overlay, options), overlayRect.width(), 1,
					true);
			// The upper and lower overlays share one bitmap, sized to the upper rect.
			overlayLowerBitmap = overlayUpperBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.overlayUpper, options), overlayUpperRect.width(),
					overlayUpperRect.height(), true);
			capTopBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.capTop, options), capTopRect.width(),
					capTopRect.height(), true);
			capStripeBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.capStripe, options), capStripeRect.width(), 1,
					true);
			capMiddleBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.capMiddle, options), capMiddleRect.width(),
					capMiddleRect.height(), true);
			capBottomBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.capBottom, options), capBottomRect.width(),
					capBottomRect.height(), true);
			bottomBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.bottom, options), frameRect.width(),
					frameRect.height(), true);
			boltBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(r, HeavyResources.Drawables.bolt), boltRect.width(), boltRect
					.height(), true);
		}
		else {
			// We don't have correct bounds yet: just use dummy bitmaps and wait
			// for the next onSizeChanged()
			Bitmap dummyBitmap = Bitmap.createBitmap(1, 1,
					Bitmap.Config.ARGB_8888);
			fillTopBitmap = dummyBitmap;
			fillMiddleTopBitmap = dummyBitmap;
			fillMiddleBitmap = dummyBitmap;
			fillMiddleBottomBitmap = dummyBitmap;
			fillBottomBitmap = dummyBitmap;
			overlayBitmap = dummyBitmap;
			overlayUpperBitmap = dummyBitmap;
			overlayLowerBitmap = dummyBitmap;
			capTopBitmap = dummyBitmap;
			capStripeBitmap = dummyBitmap;
			capMiddleBitmap = dummyBitmap;
			capBottomBitmap = dummyBitmap;
			bottomBitmap = dummyBitmap;
			boltBitmap = dummyBitmap;
		}
	}
	

	private class Bubble {
		public double	relX, relY;		// current position (relative values inside the
											// bubble area)
		public double	minY;			// relative Y where the bubble stops rising
		public double	speed;			// Y movement on each update
		public double	size;			// size of the bubble (in pixels)
		public int alpha;				// transparency
		private RectF bubbleRect = new RectF();

		
		public Bubble(float bubbleSize) {
			// With a zero-height area the relative range below would divide by zero, so the bubble
			// starts dead and the next handler pass removes it.
			if (bubbleArea.height() == 0) {
				alpha = 0; // kill bubble
				return;
			}
			relX = random.nextDouble();
			double relRange = bubbleRange / (double) bubbleArea.height();
			// The spread shrinks toward the tube edges: relX 0.5 gets the full relRange, 0 or 1
			// gets none, and 0.25 gets sqrt(0.5), about 0.71, of it.
			double scale = relRange * Math.sqrt(1 - Math.abs((relX - 0.5) * 2));
			double value = random.nextDouble();
			double direction = random.nextBoolean() ? 1 : -1;
			// The start and stop points share the same random offset around 1 and 0, so each
			// bubble rises exactly one area height before fading.
			relY = 1 + (scale * value * direction);
			minY = 0 + (scale * value * direction);
			double spread = 0.003;
			speed = spread + random.nextDouble() * 0.003;
			// Lower levels give faster bubbles: speed is divided by the level, floored at 0.1; for
			// example, 0.004 at level 0.5 becomes 0.008, and an empty gauge multiplies it by 10.
			speed /= Math.max(0.1, BatteryView.this.value);
			// The factor value / 4 * direction + 1 keeps the size between 0.75 and 1.25 times
			// bubbleSize.
			size = bubbleSize * (value / 4 * direction + 0.25 + 0.75);
			alpha = 100;
		}


		public boolean isDead() {
			return alpha == 0;
		}


		public void draw(Canvas canvas, Rect destRect) {
			int centerX = destRect.left + (int) (destRect.width() * relX);
			int centerY = destRect.top + (int) (destRect.height() * relY);
			bubbleRect.set((float) (centerX - (size / 2)),
					(float) (centerY - (size / 2)), (float) (centerX + (size / 2)),
					(float) (centerY + (size / 2)));

			paint.setAlpha(alpha);
			canvas.drawBitmap(bubbleBitmap, null, bubbleRect, paint);
			paint.setAlpha(255);
		}


		public void update() {
			if (relY > minY) {
				// floating through the tube
				relY -= speed;
				size *= 1.002;
				// Alpha grows as the bubble climbs, with a floor of 100: relY 0.8 gives 51, raised
				// to 100; relY 0.2 gives 204; relY at or below 0 gives 255.
				alpha = Math.max((int) (255 * (1 - Math.max(relY, 0))), 100);
			}
			else {
				// fading out
				size *= 1.025;
				// Past minY the bubble swells by 2.5% and loses 10 alpha per update; from alpha
				// 100 it dies after 10 updates, about 0.3 s at 30 ms per tick.
				alpha = Math.max(0, alpha - 10);
			}
		}
	}


	private void updateBubbles() {
		for (int i = bubbles.size() - 1; i >= 0; i--) {
			bubbles.get(i).update();
		}
	}


	private void startAnimation() {
		// The null check keeps a single animation thread; stopAnimation clears the field, so a
		// later visibility change can start a fresh thread.
		if (animationThread == null) {
			animationThread = new AnimationThread();
			animationThread.start();
		}
	}


	private void removeDeadBubbles() {
		// Removal walks from the end, so removing an entry does not shift the indexes still to be
		// visited.
		for (int i = bubbles.size() - 1; i >= 0; i--) {
			if (bubbles.get(i).isDead()) {
				bubbles.remove(i);
			}
		}
	}


	/**
	 * Restarts the window during which the handler keeps refilling bubbles.
	 */
	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}


	private void getOriginalBitmapSizes() {
		/*
		 * only reads the size of the bolt image, without decoding it
		 */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getContext().getResources(), HeavyResources.Drawables.bolt, options);
		// The bounds-only decode fills outWidth and outHeight with the resource's size, density
		// scaling included, without allocating pixels.
		originalWidth = options.outWidth;
		originalHeight = options.outHeight;
	}


	public void stopAnimation() {
		if (animationThread != null) {
			animationThread.interrupt();
			animationThread = null;
		}
	}


	private void addBubbles(int amount) {
		// While bubbles are disabled, requests from touch and from the refill handler are ignored.
		if (bubblesEnabled) {
			for (int i = 0; i < amount; i++) {
				bubbles.add(new Bubble(bubbleSize));
			}
		}
	}


	private boolean areRectsValid() {
		return (!fillTopRect.isEmpty() && !fillMiddleTopRect.isEmpty()
				&& !fillMiddleRect.isEmpty() && !fillMiddleBottomRect.isEmpty()
				&& !fillBottomRect.isEmpty() && !overlayUpperRect.isEmpty()
				&& !overlayLowerRect.isEmpty() && !capTopRect.isEmpty()
				&& !capStripeRect.isEmpty() && !capMiddleRect.isEmpty()
				&& !capBottomRect.isEmpty() && !frameRect.isEmpty());
	}
	
	
	private void layoutInnerRects() {
		/*
		 * scale the pixel positions of the original image to the bounds
		 */
		float scale = boundsRect.width() / 1048f;
		Rect r = boundsRect;
		int fillLeft = r.left;
		int fillRight = r.right;
		int fillTop = (int) (180 * scale);
		int fillBottom = (int) (1863 * scale);

		fillMiddleBottomRect.set(fillLeft, fillTop, fillRight, (int) (250 * scale));
		fillBottomRect.set(fillLeft, (int) (1793 * scale), fillRight, fillBottom);

		int fillHeight = fillBottom - fillTop;
		// The fill column is split at 36/1686 and 1650/1686 of its height; for example, fillHeight
		// 841 with fillTop 90 gives middleTop 107 and middleBottom 913.
		int middleTop = fillHeight * 36 / 1686 + fillTop;
		int middleBottom = fillHeight * 1650 / 1686 + fillTop;
		fillTopRect.set(fillLeft, fillTop, fillRight, middleTop);
		fillMiddleTopRect.set(fillLeft, middleTop, fillRight, middleBottom);
		fillMiddleRect.set(fillLeft, middleBottom, fillRight, fillBottom);

		capBottomRect.set(fillLeft, (int) (0 * scale), fillRight, (int) (227 * scale));
		frameRect.set(fillLeft, (int) (1817 * scale), fillRight,
				(int) (1963 * scale));
	}
	
	
	private void layoutFillRects() {
		/*
		 * scale the pixel positions of the original image to the bounds
		 */
		float scale = boundsRect.width() / 1048f;
		Rect r = boundsRect;
		int supportRodLeft = r.left;
		int supportRodRight = r.right;
		int supportRodTop = (int) (201 * scale);
		int supportRodBottom = (int) (1770 * scale);

		int fillLeft = supportRodLeft;
		int fillRight = supportRodRight;

		int capTop = supportRodTop;
		int capBottom = (int) (1840 * scale);

		int capHeight = capBottom - capTop;
		int stripeTop = capHeight * 36 / 1659 + capTop;
		int stripeBottom = capHeight * 1623 / 1659 + capTop;
		capTopRect.set(fillLeft, capTop, fillRight, stripeTop);
		capStripeRect.set(fillLeft, stripeTop, fillRight, stripeBottom);
		capMiddleRect.set(fillLeft, stripeBottom, fillRight, capBottom);

		// the upper overlay moves up with the value
		int offsetY = (int) ((capTop - supportRodBottom) * value);
		int upperTop = supportRodBottom + offsetY;
		int upperBottom = offsetY + capBottom;
		int midYUpper = (upperTop + upperBottom) / 2;
		int midYLower = (supportRodBottom + capBottom) / 2;
		overlayUpperRect.set(fillLeft, upperTop, fillRight, upperBottom);
		overlayLowerRect.set(fillLeft, supportRodBottom, fillRight, capBottom);
		// overlayRect runs from the middle of the moving upper overlay to the middle of the fixed
		// lower one, and the one-pixel overlay bitmap is stretched over it.
		overlayRect.set(fillLeft, midYUpper, fillRight, midYLower);

		bubbleSize = boundsRect.width() / 20;
		int offset = (3 * bubbleSize) / 2;
		// Bubbles share the overlay column's vertical span, inset by 1.5 bubble sizes on each
		// side; for example, width 524 gives bubbleSize 26 and an inset of 39.
		bubbleArea.set(fillLeft + offset, midYUpper, fillRight - offset, midYLower);
		bubbleRange = (upperTop - upperBottom) / 3;
	}


	private void layoutAll(int w, int h) {

		// computeBounds must run first, because every later layout step reads boundsRect.
		computeBounds(w, h);
		layoutInnerRects();
		layoutFillRects();
		layoutLabels();
	}
	

	private void computeBounds(int w, int h) {
		// compute bounds such that all of them fit into the current rect, and the
		// aspect ratio is kept
		final float targetWidthPerHeight = 0.53360486f;
		// Letterboxes the gauge: a view wider than the target ratio is narrowed and centred
		// horizontally, otherwise the height is trimmed and centred; for example, 400x400 gives
		// width 213 and left/right 93 and 306.
		float currentWidthPerHeight = w / (float) h;

		if (currentWidthPerHeight > targetWidthPerHeight) {
			int computedWidth = Math.round(h * targetWidthPerHeight);
			boundsRect.set((w - computedWidth) / 2, 0, (w + computedWidth) / 2, h);
		}
		else {
			int computedHeight = Math.round(w / targetWidthPerHeight);
			boundsRect.set(0, (h - computedHeight) / 2, w,
					(h + computedHeight) / 2);
		}
	}
	

	private void setValueByTouchedY(float touchedY) {
		// Maps touch Y linearly over the stripe rect: its top edge gives 1 and its bottom edge 0,
		// and points outside it are clamped by setValue.
		float newValue = 1 - ((touchedY - capStripeRect.top) / capStripeRect
				.height());
		setValue(newValue);
	}


	/* Sets size for label + position of lightning bolt overlay */
	private void layoutLabels() {
		// at least 15 dp
		textSize = (boundsRect.width() / 7.5f);
		if (Tools.pxToDp(textSize) < 15) {
			textSize = Tools.dpToPx(15);
		}
		textX = boundsRect.exactCenterX();
		textY = boundsRect.height() * 0.62f;

		int boltWidth = Math.round((boundsRect.width() / 5.6f));
		// The bolt height keeps the source aspect ratio read by getOriginalBitmapSizes.
		int boltHeight = (boltWidth * originalHeight) / originalWidth;
		int boltLeftBound = boundsRect.left
				+ ((boundsRect.width() - boltWidth) / 2);
		int boltTopBound = Math.round(boundsRect.height() * 0.69f);
		boltRect = new Rect(boltLeftBound, boltTopBound, boltWidth
				+ boltLeftBound, boltHeight + boltTopBound);
	}


	private void drawCapBitmaps(Canvas canvas) {
		canvas.drawBitmap(capTopBitmap, capTopRect.left, capTopRect.top, paint);
		canvas.drawBitmap(capStripeBitmap, null, capStripeRect, paint);
		canvas.drawBitmap(capMiddleBitmap, capMiddleRect.left, capMiddleRect.top, paint);
		canvas.drawBitmap(capBottomBitmap, capBottomRect.left, capBottomRect.top, paint);
		canvas.drawBitmap(bottomBitmap, frameRect.left, frameRect.top, paint);
	}


	private void drawFillBitmaps(Canvas canvas) {
		canvas.drawBitmap(fillTopBitmap, fillTopRect.left, fillTopRect.top, paint);
		canvas.drawBitmap(fillMiddleTopBitmap, null, fillMiddleTopRect, paint);
		canvas.drawBitmap(fillMiddleBitmap, fillMiddleRect.left, fillMiddleRect.top,
				paint);
		canvas.drawBitmap(fillMiddleBottomBitmap, fillMiddleBottomRect.left,
				fillMiddleBottomRect.top, paint);
		canvas.drawBitmap(fillBottomBitmap, fillBottomRect.left, fillBottomRect.top,
				paint);
	}


	private void drawOverlays(Canvas canvas) {
		// Enabled views tint the overlays with the theme colour for the current level; the filter
		// is cleared afterwards, so later draws with the shared paint are untinted.
		if (isEnabled()) {
			ColorFilter filter = ColorFilters.createLightingFilter(
					colorScheme.getColor(value), false);
			paint.setColorFilter(filter);
		}

		canvas.drawBitmap(overlayBitmap, null, overlayRect, paint);
		canvas.drawBitmap(overlayUpperBitmap, overlayUpperRect.left,
				overlayUpperRect.top, paint);
		canvas.drawBitmap(overlayLowerBitmap, overlayLowerRect.left,
				overlayLowerRect.top, paint);

		paint.setColorFilter(null);
	}


	private void drawBubbles(Canvas canvas) {
		int bubbleCount = bubbles.size();
		for (int i = 0; i < bubbleCount; i++) {
			bubbles.get(i).draw(canvas, bubbleArea);
		}
	}


	private void drawBolt(Canvas canvas) {
		if (devicePlugged != 0) { // draws lightning
			canvas.drawBitmap(boltBitmap, boltRect.left, boltRect.top, paint);
		}
	}


	private void drawText(Canvas canvas) {
		if (showPercents) {
			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setFakeBoldText(true);
			canvas.drawText(percentText, textX, textY, paint);
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Draw order sets stacking: fill, tinted overlays, bubbles, caps over the bubbles, then
		// label and bolt on top; a NullPointerException, such as one from bitmaps still null
		// before the first onSizeChanged, drops the whole frame.
		try {
			drawFillBitmaps(canvas);
			drawOverlays(canvas);
			drawBubbles(canvas);
			drawCapBitmaps(canvas);
			drawText(canvas);
			drawBolt(canvas);
		}
		catch (NullPointerException e) {
			// the frame is skipped
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero or negative sizes are ignored, so the last layout stays in place.
		if ((w > 0) && (h > 0)) {
			try {
				layoutAll(w, h);
				loadBitmaps();
			}
			catch (OutOfMemoryError e) {
				// the previous bitmaps are kept
			}
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// A touch-down spawns three bubbles even when dragging is off, and consuming it
				// makes the view receive the MOVE and UP events that follow.
				addBubbles(3);
				return true;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Moves that the helper judges a horizontal swipe leave the level unchanged.
				if (changeByHand && !Tools.isHorizontalSwipe(event)) {
					setValueByTouchedY(event.getY());
				}
				return true;

			default:
				return false;
		}
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Ties the animation thread to window visibility, so it is interrupted whenever the window
		// stops being visible.
		if (visibility == View.VISIBLE) {
			startAnimation();
		}
		else {
			stopAnimation();
		}
	}


	public float getValue() {
		return value;
	}


	public void setShowPercents(boolean showPercents) {
		this.showPercents = showPercents;
		invalidate();
	}


	public void setChangeByHandMode(boolean changeByHand) {
		this.changeByHand = changeByHand;
	}


	public void setOnChangeListener(OnChangeListener changeListener) {
		this.changeListener = changeListener;
	}


	public void setDevicePlugged(int plugged) {
		// Besides showing the bolt, a non-zero value extends the bubble refill window to 180 s.
		this.devicePlugged = plugged;
		invalidate();
	}


	public void setBatteryStatus(int status) {
	}


	public void setColorScheme(Theme scheme) {
		this.colorScheme = scheme;
		invalidate();
	}


	/** Bubbles are never enabled on rooted devices */
	public void setBubbles(boolean bubblesEnabled) {
		this.bubblesEnabled = !RootDetector.isRooted() && bubblesEnabled;
	}


	public void setValue(float value) {
		// Clamps to 0..1, so 1.3 becomes 1, and the label is rounded, so 0.456 shows "46%".
		this.value = (float) Tools.clampDouble(value, 0.0, 1.0);

		percentText = Math.round(this.value * 100) + "%";
		// Only the level-dependent rects are recomputed; bitmaps keep their size, because the
		// upper overlay only moves and overlayRect is drawn stretched.
		layoutFillRects();
		invalidate();

		if (changeListener != null) {
			// The listener fires on every call with the clamped value, including programmatic
			// calls and each MOVE event while dragging.
			changeListener.onValueChanged(this.value);
		}
	}
	
}
