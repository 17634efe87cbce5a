/*
 * Single-line text view that draws its own text and, while scrolling is true, moves it left half a
 * pixel per frame by invalidating from onDraw. setupMarquee measures the text and the view and
 * sets the start offset, loop limit and baseline. It runs again on setForceScroll and on the
 * String overload of setText. isFocused always returns true and onFocusChanged is empty, so focus
 * changes do not affect the view. The offset and the scrolling flag are saved and restored through
 * MarqueeSavedState.
 */
package com.jieli.bluetoothplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyMarqueeTextView extends TextView {
	private float textWidth = 0.0F;
	private float viewWidth = 0.0F;
	private float scrollOffset = 0.0F;

	private float baselineY = 0.0F;
	private float scrollBase = 0.0F;
	private float scrollLimit = 0.0F;
	public boolean scrolling = false;
	private Paint paint = null;
	private String text = "";
	private boolean forceScroll = true;
	private Context context ;

	public MyMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context ;
		setupMarquee();
	}

	public MyMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context ;
		setupMarquee();
	}

	public MyMarqueeTextView(Context context) {
		super(context);
		this.context = context ;
		setupMarquee();
	}

	/**
	 * Example: text 100 px wide in a view not yet laid out gives viewWidth 100, scrollBase and
	 * scrollOffset 200 and scrollLimit 300, so the text starts at x 0.
	 */
	private void setupMarquee() {
		this.setSingleLine();
		this.paint = this.getPaint();
		this.paint.setColor(super.getCurrentTextColor());
		this.text = this.getText().toString();
        if(this.text == null) {
			this.text = " ";
		}

		textWidth = this.paint.measureText(this.text);
		// getWidth is 0 before layout; the text's own width is then used instead.
		viewWidth = (float)this.getWidth();
		
		if(viewWidth == 0.0F) {
			viewWidth = textWidth;
		}
		scrollOffset = viewWidth + textWidth;
		scrollBase = viewWidth + textWidth;
		scrollLimit = viewWidth + (textWidth * 2.0F);
		baselineY = this.getTextSize() + (float)this.getPaddingTop();
		// With forceScroll, which starts true, the text scrolls even when it fits.
		if(this.forceScroll) {
			this.startScroll();
		} else if(textWidth > viewWidth) {
			this.startScroll();
		} else {
			this.stopScroll();
		}
	}

	public void startScroll() {
		scrolling = true;
		this.invalidate();
	}

	public void stopScroll() {
		scrolling = false;
		this.invalidate();
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(this.text != null) {
			canvas.drawText(this.text, scrollBase - scrollOffset, baselineY, this.paint);
		}

		if(scrolling) {
			// Continuing the example, once the offset passes 300 the text sits at x below -100,
			// fully off the left edge. It then resets to 100, which puts x at 100, the right end
			// of a view 100 px wide.
			scrollOffset = (float) (scrollOffset + 0.5);
			if(scrollOffset > scrollLimit) {
				scrollOffset = textWidth;
			}
			
			this.invalidate();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// A state this class did not save goes to the superclass whole.
		if(!(state instanceof MyMarqueeTextView.MarqueeSavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			MyMarqueeTextView.MarqueeSavedState ss = (MyMarqueeTextView.MarqueeSavedState)state;
			super.onRestoreInstanceState(ss.getSuperState());
			scrollOffset = ss.scrollOffset;
			scrolling = ss.scrolling;
		}
		
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		MyMarqueeTextView.MarqueeSavedState ss = new MyMarqueeTextView.MarqueeSavedState(superState);
		ss.scrollOffset = scrollOffset;
		ss.scrolling = scrolling;
		return ss;
	}

	public void setForceScroll(boolean force) {
		this.forceScroll = force;
		this.setupMarquee();
	}

	public void setText(String text) {
		super.setText(text);
		this.setupMarquee();
	}

	public void setTextColor(int color) {
		super.setTextColor(color);
	}

	public static class MarqueeSavedState extends BaseSavedState {
		public boolean scrolling = false;
		public float scrollOffset = 0.0F;
		public static final Creator<MarqueeSavedState> CREATOR = new Creator() { 
			public MyMarqueeTextView.MarqueeSavedState createFromParcel(Parcel in) { 
				return new MyMarqueeTextView.MarqueeSavedState(in);
			}
			public MyMarqueeTextView.MarqueeSavedState[] newArray(int size) { 
				return new MyMarqueeTextView.MarqueeSavedState[size];
			}
		};

		/**
		 * Reads in the order writeToParcel writes: a one-element boolean array, then the offset.
		 */
		private MarqueeSavedState(Parcel in) {
			super(in);
			if(in != null) {
				boolean[] scrollingFlag = new boolean[1];
				in.readBooleanArray(scrollingFlag);
				scrolling = scrollingFlag[0];
				scrollOffset = in.readFloat();
			}
			
		}
		MarqueeSavedState(Parcelable superState) {
			super(superState);
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBooleanArray(new boolean[]{this.scrolling});
			dest.writeFloat(this.scrollOffset);
		}
	}
}
