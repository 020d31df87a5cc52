/*
 * A square touch colour picker. It draws a background image and a movable selector, and it reads
 * the chosen colour from a second, undrawn sample image of the same size. onSizeChanged computes
 * the square bounds, the locked image bounds and the selector size, then loads five bitmaps
 * through Glide. onDraw shows nothing until all five have arrived. Touch events call selectAt,
 * which clamps the point, samples a pixel, moves the selector and notifies the listener. When
 * locked, a smaller image is drawn instead, selection is ignored, and a lift of the finger
 * triggers the locked click listener.
 */
package ch.garmevio.common.heavy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import ch.garmevio.common.tools.Tools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bergamot.celltool.R;

/**
 Own implementation for the color picker, consisting of an image 
 and a selector.
 */
public class ColorPicker extends View{

	/**
	 * Called from every selectAt that passes its guards, even when sampling failed and the colour
	 * kept its old value.
	 */
	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	/**
	 * Called when a touch is cancelled, or when it ends while the picker is not locked.
	 */
	public interface OnClickedOutListener {
		public void onClickedOut();
	}

	/**
	 * The square centred in the view where the background is drawn and sampled. It is replaced on
	 * each size change.
	 */
	private Rect bounds;

	private Bitmap backgroundBitmap;
	/**
	 * Never drawn. It is loaded at the size of bounds, so its pixel coordinates match offsets
	 * inside bounds.
	 */
	private Bitmap sampleBitmap;
	private Bitmap lockedBitmap;
	private Bitmap selectorBitmap;
	private Bitmap selectorPressedBitmap;
	private int color;
	private OnColorChangedListener colorChangedListener;
	private OnClickedOutListener clickedOutListener;
	/**
	 * Set while a finger is down; it makes onDraw use the pressed selector image.
	 */
	private PointF touchPoint;
	private Paint bitmapPaint = new Paint();
	private Paint disabledPaint;
	/**
	 * The selected point in view coordinates, already shifted by the finger offset.
	 */
	private Point selectorPoint;
	/**
	 * The selected point as a fraction of bounds, used to place it again after a resize.
	 */
	private PointF selectorFraction;
	/**
	 * The selector rectangle; its bottom-right corner sits at selectorPoint plus the offset, which
	 * is under the finger.
	 */
	private Rect selectorBounds;
	private Rect lockedBounds;
	private boolean forceLighterColor;
	private boolean locked;
	private OnClickListener lockedClickListener;
	/**
	 * Subtracted from touch coordinates so the sampled point lies up and left of the finger. Both
	 * stay 0 unless the context is an Activity.
	 */
	private float offsetX;
	private float offsetY;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);

		// Saturation 0 makes the background draw in greys while the view is disabled.
		disabledPaint = new Paint();
		disabledPaint.setFilterBitmap(true);
		disabledPaint.setAntiAlias(true);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorFilter filter = new ColorMatrixColorFilter(matrix);
		disabledPaint.setColorFilter(filter);
	}

	private PointF computeSelectorFraction() {
		if (bounds == null || selectorPoint == null) {
			return new PointF(-1, -1);
		}
		// Divides the offset inside bounds by its size. For example, bounds (100,0,500,400) with
		// point (300,100) gives (0.5, 0.25). The result is (-1,-1) when either is unknown.
		return new PointF((float) (selectorPoint.x - bounds.left) / (float) bounds.width(), (float) (selectorPoint.y - bounds.top) / (float) bounds.height());
	}

	private void updateSelectorPoint() {
		if (bounds == null || selectorFraction == null) {
			return;
		}
		 // The inverse of computeSelectorFraction, applied to the current bounds.
		 selectorPoint = new Point((int) (bounds.left + bounds.width() * selectorFraction.x), 
				                   (int) (bounds.top +  bounds.height() * selectorFraction.y));
	}

	private void selectAt(float x, float y) {
		// Does nothing until the background and sample images are loaded, and while disabled or
		// locked.
		if (bounds != null && backgroundBitmap != null && sampleBitmap != null
				&& isEnabled() && !locked) {
			touchPoint = new PointF(x, y);

			// adjust position to account for user's finger
			x = x - offsetX;
			y = y - offsetY;

			// crop at borders
			if (x < 0) {
				x = 0;
			}
			if (x > getWidth()) {
				x = getWidth();
			}
			if (y < 0) {
				y = 0;
			}
			if (y > getHeight()) {
				y = getHeight();
			}

			float bitmapX = x - bounds.left;
			float bitmapY = y - bounds.top;

			try {
				int intColor = sampleBitmap.getPixel(Math.round(bitmapX), Math.round(bitmapY));

				// The arithmetic shift sign-extends, so & 0xff recovers alpha. Pixels with alpha
				// up to 128 are skipped and leave the colour unchanged.
				int alpha = (intColor & 0xff000000) >> 24;
				if ((alpha & 0xff) > 128) {
					// make ARGB
					color = 0xff000000 | intColor;

					if (forceLighterColor) {
						color = lighten(color);
					}
				}
			}
			catch(Exception ex) {

			}

			// move selector
			selectorPoint = new Point(Math.round(x), Math.round(y));
			// Keeps the selector size and moves its bottom-right corner back onto the finger
			// position.
			int selectorBoundsWidth = selectorBounds.width();
			int selectorBoundsHeight = selectorBounds.height();
			selectorBounds.right = selectorPoint.x + Math.round(offsetX);
			selectorBounds.bottom = selectorPoint.y + Math.round(offsetY);
			selectorBounds.left = selectorBounds.right - selectorBoundsWidth;
			selectorBounds.top = selectorBounds.bottom - selectorBoundsHeight;

			invalidate();

			if (colorChangedListener != null) {
				colorChangedListener.onColorChanged(getColor());
			}
		}
	}

	private void release() {
		touchPoint = null;
		if (clickedOutListener != null) {
			clickedOutListener.onClickedOut();
		}
		invalidate();
	}

	private int lighten(int intColor) {
		int red = Color.red(intColor);
		int green = Color.green(intColor);
		int blue = Color.blue(intColor);
		// lighten only if RGB < 255
		if (!(red < 255 && green < 255 && blue < 255)) {
			return intColor;
		}
		// get the max of RGB to scale up
		int max = Math.max(Math.max(red, green), blue);
		// Scaling by max/255 lifts the largest channel to about 255. For example, (40,80,120) has
		// div ≈ 0.47 and becomes (85,170,255).
		double div = (double) max / 255D;
		red /= div;
		green /= div;
		blue /= div;
		// very dark or black colors become white
		if (red < 77 && green < 77 && blue < 77 || div <= 0) {
			red = 255;
			green = 255;
			blue = 255;
		}
		return Color.rgb(red, green, blue);
	}

	/**
	 * Each Glide callback lands here; it redraws only once all five images are present, whatever
	 * order they arrive in.
	 */
	private void onBitmapLoaded() {
		if (backgroundBitmap != null && sampleBitmap != null
				&& lockedBitmap != null && selectorBitmap != null
				&& selectorPressedBitmap!=null) {
			invalidate();
		}
	}

	private void loadBitmaps() {
		// Clearing first keeps onDraw blank until the new sizes have loaded. bounds, lockedBounds
		// and selectorBounds must already be set, because each target is sized to the rectangle
		// its image is drawn into.
		backgroundBitmap = null;
		sampleBitmap = null;
		lockedBitmap = null;
		selectorBitmap = null;
		selectorPressedBitmap = null;

		Glide.with(getContext())
		.load(R.drawable.held)
		.asBitmap()
		.centerCrop()
		.into(new SimpleTarget<Bitmap>(bounds.width(), bounds.height()) {

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation animation) {
				backgroundBitmap = resource;
				onBitmapLoaded();
			}
		});

		Glide.with(getContext())
		.load(R.drawable.held_hit)
		.asBitmap()
		.centerCrop()
		.into(new SimpleTarget<Bitmap>(bounds.width(), bounds.height()) {

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation animation) {
				sampleBitmap = resource;
				onBitmapLoaded();
			}
		});

		Glide.with(getContext())
		.load(R.drawable.held_sense)
		.asBitmap()
		.centerCrop()
		.into(new SimpleTarget<Bitmap>(lockedBounds.width(), lockedBounds.height()) {

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation animation) {
				lockedBitmap = resource;
				onBitmapLoaded();
			}
		});

		Glide.with(getContext())
		.load(R.drawable.held_hit_sense1)
		.asBitmap()
		.centerCrop()
		.into(new SimpleTarget<Bitmap>(selectorBounds.width(), selectorBounds.height()) {

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation animation) {
				selectorBitmap = resource;
				onBitmapLoaded();
			}
		});

		Glide.with(getContext())
		.load(R.drawable.held_hit_sense1_projected)
		.asBitmap()
		.centerCrop()
		.into(new SimpleTarget<Bitmap>(selectorBounds.width(), selectorBounds.height()) {

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation animation) {
				selectorPressedBitmap = resource;
				onBitmapLoaded();
			}
		});
	}

	private Rect computeLockedBounds(Rect bounds) {
		// inJustDecodeBounds reads only the image size without decoding its pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getContext().getResources(), R.drawable.held_sense, options);
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;
		float factor = 0.4f;
		// Height is 40% of bounds, and width keeps the image aspect. For example, bounds 500
		// square and an image 200x100 give halfHeight 100 and halfWidth 200, so the rect is
		// (50,150,450,350).
		int halfHeight = (int) (bounds.height() * factor / 2.0f);
		int halfWidth = srcWidth * halfHeight / srcHeight;
		return new Rect(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight, 
			 	        bounds.centerX() + halfWidth, bounds.centerY() + halfHeight);
	}

	public int getColor() {
		return color;
	}

	public PointF getSelectorPosition() {
		return computeSelectorFraction();
	}

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		if (backgroundBitmap == null || sampleBitmap == null 
				|| lockedBitmap == null || selectorBitmap == null 
				|| selectorPressedBitmap == null) {
			return;
		}

		if (locked) {
			canvas.drawBitmap(lockedBitmap, null, lockedBounds, bitmapPaint);
		}
		else {
			canvas.drawBitmap(backgroundBitmap, null, bounds, isEnabled() ? bitmapPaint : disabledPaint);

			// the selector, placed at the stored point as a touch places it
			Bitmap bitmap = (touchPoint != null) ? selectorPressedBitmap : selectorBitmap;
			if (selectorPoint != null) {
				// Rebuilds the selector rectangle from selectorPoint, since setSelectorPosition
				// and resizes change only the point.
				selectorBounds.offsetTo(selectorPoint.x + Math.round(offsetX) - selectorBounds.width(), selectorPoint.y + Math.round(offsetY) - selectorBounds.height());
			}
			canvas.drawBitmap(bitmap, null, selectorBounds, bitmapPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// make the picker have the same width and height
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Takes the smaller spec size for both sides and ignores the spec modes.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		width = Math.min(width, height);
		height = width;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// we want a square view
		Rect rect = null;
		// Centres a square of the shorter side. For example, 600x400 gives (100,0,500,400).
		if (w > h) {
			int left = (w - h) / 2;
			rect = new Rect(left, 0, left + h, h);
		}
		else {
			int top = (h - w) / 2;
			rect = new Rect(0, top, w, top + w);
		}

		// compute selector position relative to bounds
		PointF selectorPosition = null;
		// The old fraction is captured only on a real resize, before bounds is replaced.
		if (w != 0 && h != 0 && oldw != 0 && oldh != 0
				&& selectorBounds != null && bounds != null) {
			selectorPosition = getSelectorPosition();
		}

		bounds = new Rect(rect);

		// Applies any fraction stored by setSelectorPosition to the new bounds.
		updateSelectorPoint();

		lockedBounds = computeLockedBounds(rect);

		float selectorWidth = Tools.ptToPx(10);
		int selectorBoundsWidth = Math.round(selectorWidth);
		// The height is the width times 93/183. For example, 60 px wide gives 30 px.
		int selectorBoundsHeight = Math.round(selectorWidth / 183 * 93);
		selectorBounds = new Rect(0, 0, selectorBoundsWidth, selectorBoundsHeight);

		if (selectorPosition != null) {
			setSelectorPosition(selectorPosition);
		}

		loadBitmaps();

		Activity activity = null;
		Context context = getContext();
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		// offset to account for user's finger
		if (activity != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Multiplying dpi by a constant keeps the finger offset at the same physical distance
			// on any screen.
			offsetX = metrics.xdpi * 0.3270083f;
			offsetY = metrics.ydpi * 0.12908222f;
		}
	}

	/**
	 * Compares the raw action without masking, so unlisted actions return false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			release();
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			selectAt(event.getX(), event.getY());
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// While locked, lifting the finger calls the locked listener instead of release, and
			// touchPoint keeps its value.
			if (!locked) {
				release();
			}
			else {
				if (lockedClickListener != null) {
					lockedClickListener.onClick(this);
				}
			}
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			selectAt(event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * Changes only the stored colour; the selector does not move and the listener is not called.
	 */
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public void setForceLighterColor(boolean force) {
		forceLighterColor = force;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		invalidate();
	}

	public void setLockedClickListener(OnClickListener listener) {
		lockedClickListener = listener;
	}

	public void setOnClickedOutListener(OnClickedOutListener listener) {
		clickedOutListener = listener;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		colorChangedListener = listener;
	}

	public void setSelectorPosition(PointF pos) {
		if (pos != null) {
			selectorFraction = new PointF(pos.x, pos.y);
			updateSelectorPoint();
		}
		else {
			// With null, the fraction is kept, so onDraw leaves the selector rectangle where it
			// was, and the next resize places it from that fraction again.
			selectorPoint = null;
		}
		invalidate();
	}
}
