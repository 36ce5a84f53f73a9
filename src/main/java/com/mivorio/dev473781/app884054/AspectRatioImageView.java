/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally capped by the size of
 * a chosen ancestor view. The constructor reads four styled attributes: a flag field selecting
 * which dimension to adjust, an ancestor id, and width and height ratios. onMeasure first takes
 * the space offered minus padding. It shrinks that space to a fraction of the matching ancestor's
 * size when one is set, then turns the drawable's proportions into exact measure specs before
 * handing them to ImageView's own measuring.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit value 1 of the flag attribute; when adjustHeight is also set, both sides are
	 * scaled together by one factor.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * View.NO_ID turns the ancestor limit off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width, and below of its height, that bounds this view; both
	 * default to 1.0, and when both are 1.0 the ancestor search is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds the flag field: 1 adjusts width, 2 adjusts height, 3 both; a missing
		// attribute yields 0, which adjusts nothing.
		this.adjustWidth = (a.getInt(0, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(0, 0) & 2) == 2;
		this.parentId = a.getResourceId(2, View.NO_ID);
		this.widthRatio = a.getFloat(3, 1.0f);
		this.heightRatio = a.getFloat(1, 1.0f);
		// Returns the TypedArray to the framework, so it must not be read after this line.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingVert = this.getPaddingTop() + this.getPaddingBottom();

		// Space for content only; it can go negative when padding exceeds the offered size.
		double widthGiven = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double heightGiven = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		
		// get bounding sizes, if parent view and sizes were provided
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			// Walks up the parent chain and stops at the first view whose id matches, or when the
			// chain runs out at a parent that is no view, such as the window's root.
			ViewParent ancestor = this.getParent();
			while (ancestor instanceof View)
			{
				View parent = (View)ancestor;
				if (parent.getId() == this.parentId)
				{
					// found parent
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null)
					{
						double widthLimit = 0;
						// Only a fixed layout size is positive; MATCH_PARENT and WRAP_CONTENT are
						// negative constants, so those fall back to the parent's last measured
						// size. Example: fixed width 400, widthRatio 0.5 and horizontal padding 20
						// give a limit of 180.
						if (parentParams.width > 0)
						{
							widthLimit = parentParams.width * this.widthRatio - paddingHoriz;
						}
						else
						{
							widthLimit = parent.getMeasuredWidth() * this.widthRatio - paddingHoriz;
						}
						double heightLimit = 0;
						if (parentParams.height > 0)
						{
							heightLimit = parentParams.height * this.heightRatio - paddingVert;
						}
						else
						{
							heightLimit = parent.getMeasuredHeight() * this.heightRatio - paddingVert;
						}
						// got the limits, now adjust as necessary
						if (widthLimit > 0 && widthGiven > widthLimit)
							widthGiven = widthLimit;
						// A limit of zero or less, as when the parent has not been measured yet,
						// leaves the given size as it is; limits only ever shrink a size.
						if (heightLimit > 0 && heightGiven > heightLimit)
							heightGiven = heightLimit;
					}
					// done examining parent
					break;
				}
				else
					ancestor = parent.getParent();
			}
		}
		
		Drawable drawable = this.getDrawable();
		// Without a drawable there are no proportions to keep, so ImageView measures as usual.
		if (drawable != null)
		{
			if (this.adjustWidth && this.adjustHeight)
			{
				// scale to minimum factor to fit both dimensions
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// protect divide by 0
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// Example: a 200x100 drawable in 300x300 of content space gives factors 1.5
					// and 3.0; the smaller, 1.5, yields 300x150 plus padding. Math.abs keeps a
					// negative content size from giving a negative factor, and adding 0.5 rounds
					// to the nearest pixel.
					double sizeFactor = Math.min(Math.abs(widthGiven / drawableWidth), Math.abs(heightGiven / drawableHeight));
					widthSize = (int)(drawableWidth * sizeFactor + 0.5) + paddingHoriz;
					measureWidthMode = MeasureSpec.EXACTLY;
					heightSize = (int)(drawableHeight * sizeFactor + 0.5) + paddingVert;
					measureHeightMode = MeasureSpec.EXACTLY;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, measureWidthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, measureHeightMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustWidth)
			{
				// derive height from the given width to maintain aspect ratio
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					// The derived height is held in widthSize and used for the height spec, while
					// the width spec passes through unchanged. Example: content width 300 and a
					// 200x100 drawable give 300*100/200 = 150, plus vertical padding.
					widthSize = (int)(widthGiven * (double)drawable.getIntrinsicHeight() / drawableWidth + 0.5) + paddingVert;
					measureHeightMode = MeasureSpec.EXACTLY;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, measureHeightMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustHeight)
			{
				// derive width from the given height to maintain aspect ratio
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					// Mirror of the width case: the derived width, kept in heightSize, becomes the
					// width spec while the height spec passes through unchanged.
					heightSize = (int)(heightGiven * (double)drawable.getIntrinsicWidth() / drawableHeight + 0.5) + paddingHoriz;
					measureWidthMode = MeasureSpec.EXACTLY;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, measureWidthMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
