/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio along the axes picked by the
 * adjust attribute, and can cap the space it may use by a fraction of a chosen ancestor's size.
 * The constructor reads the XML attributes once into final fields. onMeasure takes padding off the
 * incoming spans, narrows them by any ancestor limit, and passes ImageView.onMeasure exact specs
 * computed from the drawable's intrinsic size. With no drawable, no adjusted axis, or no positive
 * intrinsic size, the original specs pass through unchanged.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		//Load attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
		// adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// Both flags come from the same attribute, read twice; its default of 0 adjusts neither
		// axis.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID is the default and turns off the ancestor lookup in onMeasure.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1.0, and while both stay at 1.0 the ancestor is never consulted,
		// even when relativeTo is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// A limit of 0.0 means no cap; it stays 0.0 when no ancestor matches.
		double widthMax = 0.0;
		double heightMax = 0.0;


		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// The span excludes padding, so padding wider than the spec size gives a negative span.
		double constraintSpanW = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double constraintSpanH = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (relativeToId != View.NO_ID
				&&
			(
				this.widthRatio != 1.0 || this.heightRatio != 1.0
			)
		){
			ViewParent parent = getParent();
			// Walks up the ancestors and stops at the first parent that is not a View or at null.
			while (parent != null && parent instanceof View) {
				View parentView = (View) parent;
				//Check whether this is the view that we want
				if (parentView.getId() == relativeToId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured width is used instead. Example:
						// fixed width 400, widthRatio 0.5 and padding 20 give a widthMax of 180.
						if (lp.width > 0) {
							widthMax = lp.width * widthRatio - paddingWidth;
						}
						else {
							widthMax = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						if (lp.height > 0) {
							heightMax = lp.height * heightRatio - paddingHeight;
						}
						else {
							heightMax = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
						}
						// The cap only narrows the span and never widens it.
						if (widthMax > 0.0 && constraintSpanW > widthMax){
							constraintSpanW = widthMax;
						}
						if (heightMax > 0.0 && constraintSpanH > heightMax){
							constraintSpanH = heightMax;
						}
					}
					// The loop stops at the first ancestor with the matching id, whether or not it
					// has layout params.
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if(d!=null){
			if(adjustWidth && adjustHeight) {
				double drawableW = d.getIntrinsicWidth();
				double drawableH = d.getIntrinsicHeight();
				if (drawableW > 0 && drawableH > 0) {
					// The smaller of the two scales fits both spans. Example: spans 300x300 and a
					// drawable of 100x50 give min(3, 6) = 3, so 300x150 plus padding. Math.abs
					// keeps the scale non-negative when a span is negative.
					double ratio = Math.min(Math.abs(constraintSpanW / drawableW), Math.abs(constraintSpanH / drawableH));
					// Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
					// makes ImageView take these sizes as given.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawableW * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (drawableH * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustWidth) {
				// The height follows the width span: span 300 and drawable 100x50 give 150 plus
				// padding.
				double intrinsicWidth = d.getIntrinsicWidth();
				// Skips the division when the intrinsic width is zero or negative, as with
				// drawables that have no intrinsic size. The width spec passes through unchanged,
				// so only the height is forced.
				if (intrinsicWidth > 0) {
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (constraintSpanW * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirror of the width case: a height span of 200 and a drawable of 100x50 give
					// a width of 400 plus padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (constraintSpanH * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
