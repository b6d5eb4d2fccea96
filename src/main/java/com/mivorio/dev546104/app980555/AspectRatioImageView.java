package com.mivorio.dev546104.app980555;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one or both dimensions from the drawable's intrinsic aspect ratio,
 * optionally capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean widthAspect, heightAspect;
	
	private final int ratioParentId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,  R.styleable.AspectRatioImageView, defStyle, 0);
		// The flags attribute is a bit set: bit 1 enables widthAspect and bit 2 enables
		// heightAspect, so a value of 3 enables both.
		widthAspect=(a.getInt(R.styleable.AspectRatioImageView_aspect,0)&1)==1;
		heightAspect=(a.getInt(R.styleable.AspectRatioImageView_aspect,0)&2)==2;

		// NO_ID means no ancestor is looked up; onMeasure tests for exactly this value.
		ratioParentId=a.getResourceId(R.styleable.AspectRatioImageView_ratioParent,View.NO_ID);
		widthRatio=a.getFloat(R.styleable.AspectRatioImageView_widthRatio,1);
		heightRatio=a.getFloat(R.styleable.AspectRatioImageView_heightRatio,1);
		
		a.recycle();
	}

	/**
	 * This method has special processing if both widthAspect and heightAspect 
	 * attributes are set. It always stretches the image proportionally to the 
	 * largest size possible without cropping, while at the same time keeping 
	 * it withing either widthRatio/heightRatio sizes of its parents width and
	 * height. 
	 * <p> 
	 * If only one of widthAspect or heightAspect is set, the other dimension is 
	 * derived from it so that the image keeps its aspect ratio.  
	 * </p><p>
	 * Whenever an aspect ratio is involved, padding is always accounted for. In other 
	 * words, the final image size will include its own padding plus the image 
	 * size calculated according to the other particpants.  
	 * </p><p>
	 * If neither widthAspect nor heightAspect is set, it simply leaves everything up 
	 * to the Android implementation. If a drawable is set and no dimensions can be 
	 * calcuated, it silently gives up and leaves everything up to Android. It should be 
	 * noted that some of the calculations can result in dimensions that are less than zero.  
	 * </p>
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureMode=MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode=MeasureSpec.getMode(heightMeasureSpec);
		int widthMeasureSize=MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSize=MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth=getPaddingLeft()+getPaddingRight();
		int paddingHeight=getPaddingTop()+getPaddingBottom();
		
		double maxWidth=MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
		double maxHeight=MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;
		
		// The ancestor is consulted only when at least one ratio differs from 1, and only the
		// first ancestor with a matching id is used.
		if(ratioParentId!=View.NO_ID && (widthRatio!=1 || heightRatio!=1)) {
			ViewParent parent=getParent();
			while(parent!=null) {
				View view=(View)parent;
				if(view.getId()==ratioParentId) {
					ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
					if(layoutParams!=null) {
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured size.
						double parentWidth=layoutParams.width>0?layoutParams.width:view.getMeasuredWidth();
						parentWidth=widthRatio*parentWidth-paddingWidth;
						double parentHeight=layoutParams.height>0?heightRatio*layoutParams.height-paddingHeight:heightRatio*view.getMeasuredHeight()-paddingHeight;
						// The ancestor can only shrink the limits, never grow them, and a
						// non-positive result is ignored.
						if(parentWidth>0 && maxWidth>parentWidth) maxWidth=parentWidth;
						if(parentHeight>0 && maxHeight>parentHeight) maxHeight=parentHeight;
					}
					break;
				}
				parent=view.getParent();
			}
		}
		
		Drawable image=getDrawable();
		if(image!=null) {
			if(widthAspect && heightAspect) {
				double w=image.getIntrinsicWidth();
				double h=image.getIntrinsicHeight();
				if(w>0 && h>0) {
					// Example: a 200x100 drawable with a 300x300 limit gives xRatio 1.5 and yRatio
					// 3. The smaller value, 1.5, is used, so the content becomes 300x150 plus
					// padding.
					double xRatio=Math.abs(maxWidth/w);
					double yRatio=Math.abs(maxHeight/h);
					double ratio=Math.min(xRatio, yRatio);
					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					int newWidth=(int)(0.5+w*ratio)+paddingWidth;
					int newHeight=(int)(0.5+h*ratio)+paddingHeight;
					widthMeasureSpec=MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec=MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let Android sort it out
				}
			} else if(widthAspect){
				double w=image.getIntrinsicWidth();
				if(w>0) {
					double h=image.getIntrinsicHeight();
					// Example: a 400x200 drawable with maxWidth 300 gives a height of 150 plus
					// paddingHeight. The width spec is passed on unchanged.
					int newHeight=(int)(0.5+h*maxWidth/w)+paddingHeight;
					heightMeasureSpec=MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let Android sort it out
				}
			} else if(heightAspect) {
				double h=image.getIntrinsicHeight();
				if(h>0) {
					double w=image.getIntrinsicWidth();
					int newWidth=(int)(0.5+w*maxHeight/h)+paddingWidth;
					widthMeasureSpec=MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let Android sort it out
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let Android sort it out
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); // let Android sort it out
		}
	}

}
