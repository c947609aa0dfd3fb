/*
 * Draws and drives a section index overlay for a ListView. The overlay is a translucent strip of
 * section letters at the right edge, plus a large preview of the letter under the finger. The
 * owning view must pass its size to setSize, its touch events to onTouch and its drawing to draw,
 * and must call show or hide as needed. An int state shared with the Handler runs the animation: 0
 * hidden, 1 fading in, 2 fully visible, 3 waiting and then fading out. Each handler frame moves
 * animProgress and invalidates the list, which calls draw again.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.caltatro.musictube.AppContext;

public final class FastScroller {
	
	/**
	 * Milliseconds that state 3 holds full opacity before the fade-out begins.
	 */
	private static final int DELAY_BEFORE_HIDE = 3000;
	/**
	 * Milliseconds between animation frames during fades.
	 */
	private static final int ANIM_SCHEDULE_DELAY = 10;
	
	private int state = 0;
	private float density;
	private float scaledDensity;
	private float letterWidth;
	private float padding;
	private float spacing;
	/**
	 * Index into sections of the letter under the finger, or -1 when no preview box is drawn.
	 */
	private int selectedSection = -1;
	private boolean touching = false;
	private RectF indexBounds;
	/**
	 * Opacity factor from 0 to 1 that scales the backdrop and the letters; for example, 0.5 gives
	 * a backdrop alpha of 32 and a letter alpha of 127.
	 */
	private float animProgress;
	private ListView listView = null;
	private SectionIndexer indexer = null;
	private String[] sections = null;
	private int width;
	private int height;
	
	public FastScroller(Context context, ListView listView){
		density = context.getResources().getDisplayMetrics().density;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		this.listView = listView;
		// Takes an indexer only if the list already has a SectionIndexer adapter; otherwise
		// setAdapter must be called later.
		setAdapter(this.listView.getAdapter());
		// Converts dp to pixels: a 15dp letter column, a 10dp margin around the strip, and 3dp
		// around the preview letter.
		letterWidth = 15 * density;
		padding = 10 * density;
		spacing = 3 * density;
	}
	
	public final void draw(Canvas canvas) {
		// Once state is not 0, setSize must already have run, because indexBounds only exists
		// after that call.
		if (state == 0)
			return;
		
		Paint alphaPaint = new Paint();
		alphaPaint.setColor(0xFF000000);
		alphaPaint.setAlpha((int)(64 * animProgress));
		alphaPaint.setAntiAlias(true);
		canvas.drawRoundRect(indexBounds, 5 * density, 5 * density, alphaPaint);
		
		if (sections == null || sections.length <= 0)
			return;
		
		if (selectedSection >= 0) {
			Paint bkgPaint = new Paint();
			bkgPaint.setColor(0xFF000000);
			bkgPaint.setAlpha(96);
			bkgPaint.setAntiAlias(true);
			bkgPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
			
			Paint letterPaint = new Paint();
			letterPaint.setColor(0xFFFFFFFF);
			letterPaint.setAntiAlias(true);
			letterPaint.setTextSize(80 * scaledDensity);
			// The preview box is a square whose side sh is the letter height plus spacing on both
			// sides, centred in the view; the letter is centred across it by (sh - sw) / 2.
			float sw = letterPaint.measureText(sections[selectedSection]);
			float sh = spacing * 2 + letterPaint.descent() - letterPaint.ascent();
			RectF rect = new RectF((width - sh) / 2, (height - sh) / 2, (width - sh)
					/ 2 + sh, (height - sh) / 2 + sh);
			canvas.drawRoundRect(rect, 5 * density, 5 * density, bkgPaint);
			canvas.drawText(sections[selectedSection], rect.left + (sh - sw) / 2 - 1,
					rect.top + spacing - letterPaint.ascent() + 1, letterPaint);
		}
		
		Paint indexPaint = new Paint();
		indexPaint.setColor(0xFFFFFFFF);
		indexPaint.setAlpha((int)(255 * animProgress));
		indexPaint.setAntiAlias(true);
		indexPaint.setTextSize(12 * scaledDensity);
		
		// The strip height minus top and bottom padding is split evenly; for example, a 540px
		// strip with 20px padding and 26 sections gives about 19.2px per letter.
		float sectionHeight = (indexBounds.height() - 2 * padding) / sections.length;
		Rect r = new Rect();
		indexPaint.getTextBounds("A", 0, 1, r);
		
		// skip every other letter when the letters don't fit
		int increment = 1;
		// When a slot is shorter than the glyph height of "A", only even indices are drawn, each
		// still at its own slot, so positions keep matching getSectionAt.
		if (sectionHeight < (r.bottom - r.top)) {
			increment = 2;
		}
		// Centres each letter's line height vertically inside its slot.
		float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
		
		for (int i = 0; i < sections.length; i += increment) {
			float paddingLeft = (letterWidth - indexPaint.measureText(sections[i])) / 2;
			canvas.drawText(sections[i], paddingLeft + indexBounds.left, indexBounds.top
					+ padding + i * sectionHeight + paddingTop - indexPaint.ascent(), indexPaint);
		}
	}
	
	/**
	 * Returns true only for events it consumes: a down inside the strip while it is shown, and
	 * every move after such a down; all other events go back to the caller so the list scrolls
	 * normally.
	 */
	public final boolean onTouch(MotionEvent me) {
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (state != 0 && isInIndexArea(me.getX(), me.getY())) {
				// State 2 cancels any queued frame, so the strip stays fully visible while held.
				setState(2);
				touching = true;
				selectedSection = getSectionAt(me.getY());
				if (indexer != null)
					listView.setSelection(indexer.getPositionForSection(selectedSection));
				return true;
			}
			break;
		
		case MotionEvent.ACTION_UP:
			if (touching) {
				touching = false;
				selectedSection = -1;
			}
			// Lifting the finger restarts the hide countdown, so the strip stays opaque for
			// DELAY_BEFORE_HIDE before it fades.
			if (state == 2)
				setState(3);
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (touching) {
				// A move outside the strip keeps the last selection but is still consumed while
				// touching.
				if (isInIndexArea(me.getX(), me.getY())) {
					selectedSection = getSectionAt(me.getY());
					if (indexer != null)
						listView.setSelection(indexer.getPositionForSection(selectedSection));
				}
				return true;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Places the strip at the right edge; for example, w=720 with padding 20 and letterWidth 30
	 * spans x from 670 to 700 and y from 20 to h-20.
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
		indexBounds = new RectF(w - padding - letterWidth, padding, w - padding, h - padding);
	}
	
	/**
	 * When hidden, starts the fade-in. During the wait or the fade-out, setState(3) puts opacity
	 * back to 1 and restarts the countdown. In states 1 and 2 nothing changes.
	 */
	public final void show(){
        if (state == 0) {
            setState(1);
        } else if (state == 3) {
            setState(3);
        }
	}
	
	/**
	 * Only a fully visible strip starts its countdown here; a strip still fading in reaches state
	 * 2 and then state 3 through the handler on its own.
	 */
	public final void hide(){
		if (state == 2){
			setState(3);
		}
	}
	
	/**
	 * An adapter that is not a SectionIndexer leaves indexer and sections as they were;
	 * getSections must return a String[] or the cast throws.
	 */
	public final void setAdapter(Adapter adapter) {
		if (adapter instanceof SectionIndexer) {
			indexer = (SectionIndexer) adapter;
			sections = (String[]) indexer.getSections();
		}
	}
	
	/**
	 * Out-of-range values are ignored. Entering 0 or 2 drops any queued frame; 1 starts from
	 * transparent with an immediate frame; 3 starts from opaque with a frame after the hide delay.
	 */
	private void setState(int newState) {
		if (newState < 0 || newState > 3)
			return;

		state = newState;
		switch(state) {
		    case 0:
		    	animHandler.removeMessages(0);
		        break;
		        
		    case 1:
		        animProgress = 0;
		        scheduleFrame(0);
		        break;
		        
		    case 2:
		    	animHandler.removeMessages(0);
		        break;
		        
		    case 3:
		        animProgress = 1;
		        scheduleFrame(DELAY_BEFORE_HIDE);
		        break;
		}
	}
	
	/**
	 * Accepts x from 10dp left of the strip onward with no right limit; y must lie within the
	 * strip's vertical extent.
	 */
	private boolean isInIndexArea(float x, float y) {
		float paddingX = AppContext.dpToPx(10);
		return x >= indexBounds.left - paddingX
				&& y >= indexBounds.top && y <= indexBounds.top + indexBounds.height();
	}
	
	/**
	 * For example, with top 20, padding 20 and a slot of 19.2px, y=110 gives (110-40)/19.2 = 3.6,
	 * so section 3. Above the first slot the result is 0, and from the bottom padding down it is
	 * the last index.
	 */
	private int getSectionAt(float y){
        if (sections == null || sections.length == 0 || y < indexBounds.top + padding) {
            return 0;
        } else if (y >= indexBounds.top + indexBounds.height() - padding) {
            return sections.length - 1;       
        } else {
            float sectionHeight = (indexBounds.height() - 2*padding) / sections.length;
            return (int)((y - indexBounds.top - padding) / sectionHeight);
        }	
	}
	
	/**
	 * The Handler is bound to the looper of the thread that builds the scroller; message what 0 is
	 * the frame tick, and each tick acts on the current state.
	 */
	private Handler animHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(state) {
                case 1:
                    // Closes 20% of the gap to 1 on each frame: 0, 0.2, 0.36, 0.488 and so on,
                    // passing 0.9 after 11 frames.
                    animProgress += (1.0f - animProgress) * 0.2;
                    if (animProgress > 0.9) {
                        animProgress = 1;
                        // setState(2) drops the queue, but the frame scheduled below still arrives
                        // and moves state 2 into state 3.
                        setState(2);
                    }
                    
                    listView.invalidate();
                    scheduleFrame(ANIM_SCHEDULE_DELAY);
                    
                    break;
                        
                case 2:
                    // A frame that arrives in state 2 starts the hide countdown.
                    setState(3);
                    break;
                    
                case 3:
                    // Decays by 20% on each frame: 1, 0.8, 0.64 and so on, falling below 0.1 after
                    // 11 frames.
                    animProgress -= animProgress * 0.2;
                    if (animProgress < 0.1) {
                        animProgress = 0;
                        // One more tick is still queued below; in state 0 it does nothing and
                        // schedules nothing.
                        setState(0);
                    }
                    
                    listView.invalidate();
                    scheduleFrame(ANIM_SCHEDULE_DELAY);
                    
                    break;
                }
        }
	};
	
	/**
	 * Keeps at most one frame pending by dropping any earlier one before posting the new one.
	 */
	private void scheduleFrame(final long delay) {
		animHandler.removeMessages(0);
		animHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}
}
