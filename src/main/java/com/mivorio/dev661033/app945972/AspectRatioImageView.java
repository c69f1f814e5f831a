/*
 * An ImageView that reads fit flags, an optional ancestor id and two ratios from its styled
 * attributes, then sizes itself in onMeasure so the drawable keeps its intrinsic aspect ratio. The
 * space it can use starts as the measure spec sizes minus padding. That space may be capped by a
 * fraction of a chosen ancestor's size. It then becomes an exact spec for one or both dimensions
 * before ImageView's own measuring runs.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView {
// ------------------------------ FIELDS ------------------------------

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

// --------------------------- CONSTRUCTORS ---------------------------

	public AspectRatioImageView(Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context
				.obtainStyledAttributes(attrs, AppStyleables.Styleables.AspectRatioImageView, defStyle, 0);
		// fit type bit flags: 1 = fit width, 2 = fit height
		fitWidth = (a.getInt(0, 0) & 1) ==
				   1;
		fitHeight = (a.getInt(0, 0) & 2) ==
					2;
		// -1 is the "no ancestor" marker that onMeasure tests before walking up the view tree.
		ratioViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

// -------------------------- OTHER METHODS --------------------------

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		double ratioWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double ratioHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The ancestor lookup runs only when an id is set and at least one ratio differs from 1.0;
		// with both ratios at 1.0, only the measure specs limit the size.
		if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View p = (getParent() instanceof View) ? (View) getParent() : null;

			// Walks up the parents and stops at the first view with the matching id, or when a
			// parent is not a View (the root), leaving the spec-based size unchanged.
			while (p != null) {
				if (p.getId() == ratioViewId) {
					final ViewGroup.LayoutParams lp = p.getLayoutParams();

					if (lp != null) {
						// A positive layout size wins over the measured size because MATCH_PARENT
						// and WRAP_CONTENT are negative constants; e.g. lp.width 400, widthRatio
						// 0.5 and 20 px of horizontal padding give w = 180.
						final double parentWidth = (lp.width > 0) ? lp.width : p.getMeasuredWidth();
						double w = parentWidth * widthRatio - paddingH;
						double h;

						if (lp.height > 0) {
							h = lp.height * heightRatio - paddingV;
						} else {
							h = p.getMeasuredHeight() * heightRatio - paddingV;
						}

						// The ancestor can only shrink the available size, never enlarge it, and a
						// non-positive result is ignored.
						if (w > 0 && ratioWidth > w) {
							ratioWidth = w;
						}

						if (h > 0 && ratioHeight > h) {
							ratioHeight = h;
						}
					}

					break;
				}

				p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {
					// Takes the smaller scale so the drawable fits both limits; e.g. 300x300
					// available and a 100x50 drawable give scales 3 and 6, so it is drawn at
					// 300x150 plus padding.
					final double drawScale = Math.min(Math.abs(ratioWidth / dWidth), Math.abs(ratioHeight / dHeight));
					dWidth *= drawScale;
					dHeight *= drawScale;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dWidth) + paddingH, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (0.5 + dHeight) + paddingV, MeasureSpec.EXACTLY));
					return;
				}

				// Drawables without an intrinsic size (non-positive width or height) fall back to
				// ImageView's normal measuring.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (fitWidth) {
				final double dWidth = drawable.getIntrinsicWidth();

				if (dWidth > 0) {
					// Keeps the incoming width spec and derives an exact height; e.g. ratioWidth
					// 200 and a 100x50 drawable give height 100 plus vertical padding.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec
											.makeMeasureSpec((int) (0.5 + ratioWidth * drawable.getIntrinsicHeight() / dWidth) +
															 paddingV, MeasureSpec.EXACTLY));
					return;
				}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (fitHeight) {
				final double dHeight = drawable.getIntrinsicHeight();

				if (dHeight > 0) {
					// Mirror of the fit-width case: keeps the height spec and derives an exact
					// width from ratioHeight times the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec
											.makeMeasureSpec((int) (0.5 + ratioHeight * drawable.getIntrinsicWidth() / dHeight) +
															 paddingH, MeasureSpec.EXACTLY),
									heightMeasureSpec);
					return;
				}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
