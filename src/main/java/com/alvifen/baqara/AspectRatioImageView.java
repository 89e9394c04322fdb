/*
 * An ImageView that resizes itself while it is measured so that its drawable keeps its aspect
 * ratio. It can match the width, the height or both to the space on offer, and can cap that space
 * to a fraction of a chosen ancestor's size. The constructor reads the XML attributes once into
 * final fields. onMeasure then turns the bounds into EXACTLY measure specs before handing off to
 * ImageView.
 */
package com.alvifen.baqara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchDimension is a bit set: 1 matches width, 2 matches height, 3 matches both.
		matchWidth = ((styles.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1);
		matchHeight = ((styles.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2);
		// NO_ID means no ancestor cap; both ratios default to 1, which also turns the cap off.
		parentId = styles.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
		// Ratios are read as floats and widened to double, and are used only for the ancestor cap
		// in onMeasure.
		widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		styles.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		/* Take our padding into account when getting our final dimensions */
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The spec mode is ignored; only its size is used, so the bounds can be zero or negative
		// when padding is larger than the size.
		final double boundingWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		final double boundingHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		double maxWidth = boundingWidth;
		double maxHeight = boundingHeight;
		if( (parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1)) ) {
			// Walks up the view tree to the first ancestor with parentId; if none matches, the
			// maxima stay at the bounding size.
			View parent = (View) getParent();
			while( parent != null ) {
				if( parent.getId() == parentId ) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if( params != null ) {
						
						// A positive fixed layout size is used directly; otherwise (match_parent,
						// wrap_content or 0) the ancestor's last measured size is used. For
						// example, a width of 400 with widthRatio 0.5 and padding 20 gives
						// 400*0.5-20 = 180.
						if( params.width > 0 ) {
							maxWidth = params.width * widthRatio;
							maxWidth -= horizontalPadding;
						}
						else {
							maxWidth = parent.getMeasuredWidth() * widthRatio;
							maxWidth -= horizontalPadding;
						}
						
						if( params.height > 0 ) {
							maxHeight = params.height * heightRatio;
							maxHeight -= verticalPadding;
						}
						else {
							maxHeight = parent.getMeasuredHeight() * heightRatio;
							maxHeight -= verticalPadding;
						}
						
						// The cap wins only when it is positive and tighter than the bound: with a
						// bound of 300 and a cap of 180, 180 is kept; with a cap of 0 or less, the
						// bound is used.
						if( (maxHeight > 0) && (boundingHeight > maxHeight) ) {
							maxHeight = maxHeight;
						}
						else {
							maxHeight = boundingHeight;
						}
												
						if( (maxWidth > 0) && (boundingWidth > maxWidth) ) {
							maxWidth = maxWidth;
						}
						else {
							maxWidth = boundingWidth;
						}
					}
					
					// Setting parent to null ends the walk after the first matching ancestor.
					parent = null; // NOTE: Breaking out of loop
				}
				else {
					parent = (View) parent.getParent();
				}
			}
		}
		
		final Drawable image = getDrawable();
		if( image != null ) {
			// Scales by the smaller ratio so that both sides fit. For example, a 100x50 image in
			// 180x200 gives ratios 1.8 and 4, so 1.8 is used: 180x90 plus padding, with +0.5
			// rounding to the nearest pixel.
			if( matchWidth && matchHeight ) {
				final double intrinsicWidth = image.getIntrinsicWidth();
				final double intrinsicHeight = image.getIntrinsicHeight();
				
				// Drawables with no intrinsic size report -1, so the specs are left unchanged.
				if( (intrinsicWidth > 0) && (intrinsicHeight > 0) ) {
					final double widthRatio = Math.abs( maxWidth / intrinsicWidth );
					final double heightRatio = Math.abs( maxHeight / intrinsicHeight );
					final double useRatio = Math.min( widthRatio, heightRatio );
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int)((intrinsicWidth * useRatio) + 0.5) + horizontalPadding), MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int)((intrinsicHeight * useRatio) + 0.5) + verticalPadding), MeasureSpec.EXACTLY);
				}
			}
			else if( matchWidth ) {
				final double intrinsicWidth = image.getIntrinsicWidth();
				final double intrinsicHeight = image.getIntrinsicHeight();
				
				if( intrinsicWidth > 0 ) {
					final double newHeight = (maxWidth * intrinsicHeight) / intrinsicWidth;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int)(newHeight + 0.5) + verticalPadding), MeasureSpec.EXACTLY);
				}
			}
			else if( matchHeight ) {
				final double intrinsicWidth = image.getIntrinsicWidth();
				final double intrinsicHeight = image.getIntrinsicHeight();
				
				if( intrinsicHeight > 0 ) {
					final double newWidth = (maxHeight * intrinsicWidth) / intrinsicHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int)(newWidth + 0.5) + horizontalPadding), MeasureSpec.EXACTLY);
				}
			}
		} /* if-else( image != null ) */
		
		// ImageView measures with the replaced specs, so the view takes the computed exact size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
