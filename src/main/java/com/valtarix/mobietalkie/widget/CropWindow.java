/*
 * Keeps one crop box in bitmap coordinates (imageRect), maps it through imageMatrix into view
 * pixels (displayRect), and paints it over the view with a dimmed outside, a coloured rectangular
 * or circular border and, in Grow mode, resize handles. setup must run first, since it fills the
 * matrix, rectangles, aspect ratio and drawables that the other methods read. hitTest returns edge
 * flags in the same form applyDrag takes, so a grab result can be passed back with finger deltas.
 * applyDrag then moves or resizes imageRect, keeps it inside the image bounds and invalidates the
 * view.
 */
package com.valtarix.mobietalkie.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class CropWindow {
	private View view;
	public CropWindow(View view) {
		this.view = view;
	}
	/**
	 * Chooses in draw between the full highlight and a plain black outline.
	 */
	boolean active;

	/**
	 * View-pixel version of imageRect, refreshed after setup, after each drag and by
	 * updateDisplayRect; draw reads it.
	 */
	public Rect displayRect;

	// Image space bitmap bounds
	private RectF imageBounds;

	/**
	 * Crop box in bitmap pixels; setup stores the caller's RectF itself, so drags also change the
	 * caller's object.
	 */
	public RectF imageRect;

	private CropMode mode = CropMode.None;

	private final Paint alternatePaint = new Paint();

	private final Paint borderPaint = new Paint();

	private final Paint overlayPaint = new Paint();

	/**
	 * Width over height of the crop box at setup; resizing uses it to keep that shape when
	 * fixedAspect is set.
	 */
	private float aspectRatio;

	private Drawable heightHandle;

	private Drawable indicator;

	/**
	 * Copy of the matrix given to setup, mapping bitmap pixels to view pixels.
	 */
	public Matrix imageMatrix;

	private boolean circle;

	private boolean hidden;

	private boolean fixedAspect = false;

	private Drawable widthHandle;

	/**
	 * Maps imageRect to view pixels and rounds each side to the nearest int, e.g. a left side of
	 * 10.4 under a 2x scale becomes 20.8, then 21.
	 */
	private Rect computeDisplayRect() {
		RectF r = new RectF(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
		imageMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	// Hit flags: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 move
	public final int hitTest(float x, float y) {
		// Uses a freshly mapped rect, so hit areas follow the current matrix.
		Rect displayRect = computeDisplayRect();

		if (circle) {
			float dx = x - displayRect.centerX();
			float dy = y - displayRect.centerY();
			int dist = (int) Math.sqrt(dx * dx + dy * dy);
			int r = this.displayRect.width() / 2;
			int delta = Math.abs(dist - r);

			// A point within 20 px of the rim grabs the side with the larger offset from the
			// centre, e.g. dx 5, dy -90 returns top (8).
			if (delta <= 20) {
				if (Math.abs(dy) > Math.abs(dx)) {
					return dy < 0 ? 8 : 16;
				}

				return dx < 0 ? 2 : 4;
			} else if (dist < r) {
				return 32;
			}

			return 1;
		}

		// An edge counts only along its own length plus a 20 px margin, so points far out on an
		// edge's extended line miss it.
		boolean verticalCheck = (y >= displayRect.top - 20 && y < displayRect.bottom + 20);
		boolean horizCheck = (x >= displayRect.left - 20 && x < displayRect.right + 20);

		// Bit 1 stays set when an edge is hit, so a left-edge grab returns 3 and a top-left corner
		// returns 11; applyDrag tests only the edge bits.
		int retval = 1;

		if (Math.abs(displayRect.left - x) < 20 && verticalCheck) {
			retval |= 2;
		}

		if (Math.abs(displayRect.right - x) < 20 && verticalCheck) {
			retval |= 4;
		}

		if (Math.abs(displayRect.top - y) < 20 && horizCheck) {
			retval |= 8;
		}

		if (Math.abs(displayRect.bottom - y) < 20 && horizCheck) {
			retval |= 16;
		}

		// Only a point that grabs no edge and lies inside the box moves the whole box.
		if (retval == 1 && displayRect.contains((int) x, (int) y)) {
			retval = 32;
		}

		return retval;
	}

	public final void updateDisplayRect() {
		displayRect = computeDisplayRect();
	}

	protected final void draw(Canvas canvas) {
		if (hidden) {
			return;
		}

		canvas.save();

		Path path = new Path();

		if (!active) {
			borderPaint.setColor(Color.BLACK);

			canvas.drawRect(displayRect, borderPaint);
		} else {
			Rect viewDrawingRect = new Rect();
			view.getDrawingRect(viewDrawingRect);

			if (circle) {
				float width = displayRect.width();
				float height = displayRect.height();

				path.addCircle(displayRect.left + (width / 2F), displayRect.top + (height / 2F), width / 2F,
					Path.Direction.CW);
				borderPaint.setColor(0xFFEF04D6);
			} else {
				path.addRect(new RectF(displayRect), Path.Direction.CW);
				borderPaint.setColor(0xFFFF8A00);
			}

			// Clipping the box out before filling the whole view darkens only the area outside the
			// crop shape.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, active ? overlayPaint : alternatePaint);
			// Restoring the clip before stroking lets the border draw along the box edge instead
			// of being clipped away.
			canvas.restore();

			canvas.drawPath(path, borderPaint);

			if (mode == CropMode.Grow) {

				if (circle) {
					int width = indicator.getIntrinsicWidth();
					int height = indicator.getIntrinsicHeight();

					// Offset on each axis of the rim point at 45 degrees, which puts the indicator
					// at the upper right of the circle; a 200 px wide box gives radius 100 and d
					// 71.
					int d = (int) Math.round(Math.cos(Math.PI / 4F) * (displayRect.width() / 2D));
					int x = displayRect.left + displayRect.width() / 2 + d - width / 2;
					int y = displayRect.top + displayRect.height() / 2 - d - height / 2;

					indicator.setBounds(x, y, x + indicator.getIntrinsicWidth(), y + indicator.getIntrinsicHeight());
					indicator.draw(canvas);
				} else {
					int left = displayRect.left + 1;
					int right = displayRect.right + 1;
					int top = displayRect.top + 4;
					int bottom = displayRect.bottom + 3;

					int widthWidth = widthHandle.getIntrinsicWidth() / 2;
					int widthHeight = widthHandle.getIntrinsicHeight() / 2;
					int heightHeight = heightHandle.getIntrinsicHeight() / 2;
					int heightWidth = heightHandle.getIntrinsicWidth() / 2;

					// Midpoints of the box, so each handle sits at the middle of its side.
					int yCenter = displayRect.top + (displayRect.bottom - displayRect.top) / 2;
					int xCenter = displayRect.left + (displayRect.right - displayRect.left) / 2;

					// One drawable is moved and drawn twice, left then right, since setBounds only
					// affects the next draw call.
					widthHandle.setBounds(left - widthWidth, yCenter - widthHeight, left + widthWidth, yCenter
						+ widthHeight);
					widthHandle.draw(canvas);

					widthHandle.setBounds(right - widthWidth, yCenter - widthHeight, right + widthWidth, yCenter
						+ widthHeight);
					widthHandle.draw(canvas);

					heightHandle.setBounds(xCenter - heightWidth, top - heightHeight, xCenter + heightWidth, top
						+ heightHeight);
					heightHandle.draw(canvas);

					heightHandle.setBounds(xCenter - heightWidth, bottom - heightHeight, xCenter + heightWidth, bottom
						+ heightHeight);
					heightHandle.draw(canvas);
				}
			}
		}
	}

	public final void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean fixedAspect) {
		// A circle crop always keeps its aspect ratio, whatever the argument says.
		if (circle) {
			fixedAspect = true;
		}

		// Copying the matrix keeps later changes to the caller's matrix from moving this box.
		imageMatrix = new Matrix(m);
		this.imageRect = cropRect;
		this.imageBounds = new RectF(imageRect);
		this.fixedAspect = fixedAspect;
		this.circle = circle;

		// A 480 by 270 crop box gives about 1.78; a zero-height box would make this infinite.
		aspectRatio = this.imageRect.width() / this.imageRect.height();

		displayRect = computeDisplayRect();

		// Alpha 125 of 255 gives a half-transparent dark grey over the area outside the box.
		overlayPaint.setARGB(125, 50, 50, 50);
		alternatePaint.setARGB(125, 50, 50, 50);

		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		// Starting in None means no handles show until setMode switches to Grow.
		mode = CropMode.None;

		Resources resources = view.getResources();
		widthHandle = resources.getDrawable(R.drawable.camera_crop_width);
		heightHandle = resources.getDrawable(R.drawable.camera_crop_height);
		indicator = resources.getDrawable(R.drawable.indicator_autocrop);
	}

	public final void setMode(CropMode mode) {
		// Invalidates only on a real change, so repeated calls with the same mode trigger no
		// redraw.
		if (mode != this.mode) {
			this.mode = mode;
			view.invalidate();
		}
	}

	/**
	 * edge takes hitTest's flags and dx, dy are view-pixel deltas; each delta is scaled into
	 * bitmap pixels by box size over display size, e.g. a 400 px wide box shown 200 px wide turns
	 * dx 10 into 20.
	 */
	final void applyDrag(int edge, float dx, float dy) {
		Rect r = computeDisplayRect();
		int widthCap = 25;

		if (edge == 1) {
			// Do nothing
		} else if (edge == 32) {
			// Move the cropping rectangle
			float distX = dx * (imageRect.width() / r.width());
			float distY = dy * (imageRect.height() / r.height());

			// The old screen area is kept so the redraw covers both where the box was and where it
			// lands.
			Rect invalidRect = new Rect(displayRect);

			imageRect.offset(distX, distY);
			// These two offsets push the box back inside imageBounds, first past the left and top,
			// then past the right and bottom, without changing its size.
			imageRect.offset(Math.max(0, imageBounds.left - imageRect.left),
				Math.max(0, imageBounds.top - imageRect.top));
			imageRect.offset(Math.min(0, imageBounds.right - imageRect.right),
				Math.min(0, imageBounds.bottom - imageRect.bottom));

			displayRect = computeDisplayRect();
			invalidRect.union(displayRect);
			// Widening the dirty area by 10 px lets the border stroke along the box edge be
			// repainted too.
			invalidRect.inset(-10, -10);

			view.invalidate(invalidRect);
		} else {
			// Resize the cropping rectangle
			dx = (edge & (2 | 4)) == 0 ? 0 : dx;
			// An edge flag enables only its own axis: a right-edge grab (5) keeps dx but zeroes
			// dy, since 5 has neither bit 8 nor bit 16.
			dy = (edge & (16 | 8)) == 0 ? 0 : dy;

			float xDiff = dx * (imageRect.width() / r.width());
			float yDiff = dy * (imageRect.height() / r.height());

			// Dragging the left or top edge outward gives a negative delta, so its sign is flipped
			// to mean growth.
			float sx = (edge & 2) != 0 ? -1 : 1;
			float sy = (edge & 8) != 0 ? -1 : 1;

			xDiff *= sx;
			yDiff *= sy;

			if (fixedAspect) {
				// With a fixed aspect the horizontal change drives the vertical one; a vertical
				// delta is used only when there is no horizontal part.
				if (xDiff != 0) {
					yDiff = xDiff / aspectRatio;
				} else if (yDiff != 0) {
					xDiff = yDiff * aspectRatio;
				}
			}

			// inset with negative values grows the box on both sides, so its width changes by
			// twice xDiff.
			RectF adjRect = new RectF(imageRect);

			// Growth is capped so the box never gets wider than the image, e.g. a 300 px box in a
			// 400 px image allows xDiff up to 50.
			if (xDiff > 0 && adjRect.width() + 2 * xDiff > imageBounds.width()) {
				xDiff = (imageBounds.width() - adjRect.width()) / 2F;

				if (fixedAspect) {
					yDiff = xDiff / aspectRatio;
				}
			}

			if (yDiff > 0 && adjRect.height() + 2 * yDiff > imageBounds.height()) {
				yDiff = (imageBounds.height() - adjRect.height()) / 2F;

				if (fixedAspect) {
					xDiff = yDiff * aspectRatio;
				}
			}

			adjRect.inset(-xDiff, -yDiff);

			// Keeps a minimum width of 25 bitmap pixels, widening evenly on both sides.
			if (adjRect.width() < widthCap) {
				adjRect.inset(-(widthCap - adjRect.width()) / 2F, 0);
			}

			// With a fixed aspect the minimum height follows the ratio, e.g. ratio 2 gives 12.5.
			float heightCap = fixedAspect ? widthCap / aspectRatio : widthCap;

			if (adjRect.height() < heightCap) {
				adjRect.inset(0, -(heightCap - adjRect.height()) / 2F);
			}

			// Shifts the box back inside the image on each axis, without resizing it.
			if (adjRect.left < imageBounds.left) {
				adjRect.offset(imageBounds.left - adjRect.left, 0);
			} else if (adjRect.right > imageBounds.right) {
				adjRect.offset(-(adjRect.right - imageBounds.right), 0);
			}

			if (adjRect.top < imageBounds.top) {
				adjRect.offset(0, imageBounds.top - adjRect.top);
			} else if (adjRect.bottom > imageBounds.bottom) {
				adjRect.offset(0, -(adjRect.bottom - imageBounds.bottom));
			}

			imageRect.set(adjRect);
			displayRect = computeDisplayRect();

			view.invalidate();
		}
	}
}
