/*
 * A native-backed text field whose state is owned by native code. Native code builds it through
 * create, then pushes appearance and geometry through doSync and text state through doEditSync.
 * Focus, key, filter, menu and touch events are reported back through the static native methods,
 * keyed by mNativeView. Every text or selection change posts this Runnable to the main-thread
 * handler; run applies any pending validated text and then reports scroll, selection and line
 * metrics through NativePostChanges. The counted stopListner/startListner pair detaches the
 * filters and the text watcher while the code edits text itself. Touch handling tracks one pointer
 * in screen coordinates to decide when the field scrolls its own content, and it cancels the
 * gesture on the native side once scrolling starts.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Scroller;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;

public class UIEdit extends EditText implements IView, InputFilter, Runnable, MenuItem.OnMenuItemClickListener, TextWatcher {
    /**
     * Reports the scroll offsets, the selection ordered so start is at most end, and the layout
     * size. It also reports a bounding box (the caret's line, or the whole selection path) and the
     * heights of the lines holding the selection start and end.
     */
    public static native void NativePostChanges(long aNativeView,int _scrollX, int _scrollY, int _selectionStart, int _selectionEnd, int _width, int _height, 
                                       float _selection_x1, float _selection_y1, float _selection_x2, float _selection_y2, int _lineStartHeigth, int _lineEndHeigth);
    public static native void NativeOnRequestFocus(long aNativeView);
    public static native void NativeOnFocusChanged(long aNativeView, boolean _focus);
    /**
     * The returned flag tells whether native code consumed the key; callers OR it into their own
     * result.
     */
    public static native boolean NativeOnKeyPressed(long aNativeView,int _event, int _keyCode, int _metaState);
    /**
     * Returning true keeps the inserted text and false drops it; see filter below.
     */
    public static native boolean NativeOnFilter(long aNativeView,String _text, int _start, int _end);
    /**
     * The text and ID arrays are used in parallel by index; the ID array is read only when the
     * text array is non-null.
     */
    public static native String[] NativeGetContextMenuItemsText(long aNativeView);
    public static native int[] NativeGetContextMenuItemsID(long aNativeView);
    public static native void NativeActionItemClicked(long aNativeView,int _item_id);
    
    /**
     * Installed by reflection from onCreateContextMenu on Honeycomb and later, so native-supplied
     * items appear in the system text-selection bar.
     */
    @SuppressLint("NewApi")
    public class UIEditActionModeCallback implements ActionMode.Callback {
        /**
         * Returns false so system items keep their default handling; native items reach
         * onMenuItemClick through the listener set on each of them.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        /**
         * Marks the existing system items to show with text when there is room, then appends the
         * native items after them.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

	        String[] items_text = UIEdit.NativeGetContextMenuItemsText(UIEdit.this.getNativeView());
            if (items_text != null) {
                int[] items_id = UIEdit.NativeGetContextMenuItemsID(UIEdit.this.getNativeView());
                for (int i = 0; i < items_text.length; ++i) {
                	// Every '&' is stripped from the label, so "&Copy" is shown as "Copy".
                	menu.add(0,
			        		items_id[i],
			        		0,items_text[i].replaceAll("&", "")).setOnMenuItemClickListener(UIEdit.this)
        			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
            // Returning true lets the action mode start.
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

    /**
     * Caps the total text length at mMaxLength, where 0 means no limit. In single-line mode it
     * also cuts a trailing newline from an insertion longer than two characters that would
     * otherwise fit whole.
     */
    public class LengthFilter implements InputFilter {
        
        public LengthFilter(int max) {
            mMaxLength = max;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (mMaxLength == 0)
                return null;

            // Room left once the replaced range is gone. Example: max 10, current length 8,
            // replacing 2 characters gives keep = 10 - (8 - 2) = 4.
            int keep = mMaxLength - (dest.length() - (dend - dstart));
            // Written on the outer instance on every call; true only for single-line fields when a
            // multi-character insertion ends in '\n'.
            mHasReturnCharAtEnd = !mMultiLine && (end - start) > 2 && source.charAt(end - 1) == '\n';
            
            // No room left, so the whole insertion is dropped.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                // The whole insertion fits: null keeps it unchanged, or it is returned without its
                // final newline.
                return mHasReturnCharAtEnd ? source.subSequence(start, end - 1) : null;
            } else {
            	// Turns the count into an end index in source. Example: start 3 and keep 4 give
            	// keep 7, so source[3,7) is inserted.
            	keep = keep + start;
            	
            	// Do not split a surrogate pair
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                	keep = keep - 1;
                	// If stepping back over the high surrogate leaves nothing, the insertion is
                	// dropped entirely.
                	if(keep == start) return "";
                }
                
                return source.subSequence(start, keep);
            }
        }

        /**
         * Set through setMaxLength, which maps any negative value to 0, meaning no limit.
         */
        int mMaxLength;
    }
    
    /**
     * Capacity of the shared sID/sX/sY arrays that onTouchEvent fills with one entry per pointer.
     */
    final static int MAX_POINTER_COUNT = 10;
    final static int INVALID_POINTER = -1;
    
	/**
	 * Empty filter array installed while the listener is stopped, so text set by this code
	 * bypasses the length and native filters.
	 */
	final static InputFilter[] NO_FILTERS = new InputFilter[0];
	static LayoutInflater sInflater;
	/**
	 * Created lazily by the first setBorderColor call and shared by all instances; dispatchDraw
	 * sets its width and color before each use.
	 */
	static Paint sStrokePaint;
	/**
	 * UIView.sContainerShift as it was at ACTION_DOWN; a different value at ACTION_UP means the
	 * container moved during the gesture.
	 */
	static float sContainerShift;
	static RectF sTmpRect = new RectF();
	/**
	 * Cleared once clipPath throws. After that, setCornerRadius ignores every request, for all
	 * instances.
	 */
	static boolean sClipPathSupported = true;
	/**
	 * Main-looper handler. This view posts itself here, so run executes on the UI thread.
	 */
	static Handler sHandler = new Handler(Looper.getMainLooper());
	static int[] sID = new int[MAX_POINTER_COUNT];
    static float[] sX = new float[MAX_POINTER_COUNT];
    static float[] sY = new float[MAX_POINTER_COUNT];
    /**
     * Scratch objects reused by run to measure the selection without allocating; they are shared,
     * which relies on run executing on the main looper.
     */
    static Path sSelectionPath = new Path();
    static Rect sSelectionBounds = new Rect();
    static RectF sSelectionBoundsF = new RectF();
    
	/**
	 * Set to 0 by detachNative; onFocusChanged and touch forwarding check it before calling native
	 * code.
	 */
	long mNativeView;
	/**
	 * Clip bounds recorded by onDraw; dispatchDraw reads them to skip the border when nothing is
	 * visible.
	 */
	Rect mClip = new Rect();
	/**
	 * mPosX and mPosY are the view's center; relayout turns the center and size into edges.
	 */
	float mPosX;
    float mPosY;
    float mWidth;
    float mHeight;
    /**
     * The content scroll offsets last given to setBounds, returned as left and top by getBounds.
     */
    float mEditScrollX;
    float mEditScrollY;
    float mCornerRadius;
    int mBorderColor;
    int mBackColor;
    int mBorderWidth;
    boolean mMultiLine;
    /**
     * Changed only while multi-line. scrollTo and computeScroll honour it only in multi-line mode;
     * single-line fields always scroll.
     */
    boolean mScrollEnabled = true;
    /**
     * Written by LengthFilter.filter on each call.
     */
    boolean mHasReturnCharAtEnd;
    boolean mClipsToBounds;
    /**
     * When false, dispatchTouchEvent drops every touch and isEnabledRecursive reports false.
     */
    boolean mInteractive;
    LengthFilter mLengthFilter = new LengthFilter(0);
    /**
     * Filter chain: the length cap runs first, then the native filter. It is held here while the
     * listener is stopped and reinstalled by startListner.
     */
    InputFilter[] mFilters = new InputFilter[] { mLengthFilter, this};
    /**
     * Focus request saved when requestFocus defers to native code; getFocus replays it and resets
     * both fields.
     */
    int mDir = View.FOCUS_DOWN;
    Rect mPrevRect;
	/**
	 * When true, suggestions are turned off by setMultiLine or disableSuggessions.
	 */
	boolean mValidate;
    /**
     * Animation saved on detach and restored on attach, so it survives the view leaving the
     * window.
     */
    Animation mStoreAnim;
    /**
     * Pending text and selection from setText(String,int,int); applyValidatedText applies them
     * once and then clears mValidatedText.
     */
    int mValidatedSelectionStart;
    int mValidatedSelectionEnd;
    String mValidatedText; 
    /**
     * Nesting counter: filters and the watcher are attached only while it is positive. init moves
     * it from 0 to 1, and each stopListner must be paired with a startListner.
     */
    int mListnerCount;
    Scroller mAutoScroller;
    Velocity mVelocity;
    /**
     * Last position of the tracked pointer in screen coordinates, less the container shift.
     */
    float mLastMotionDesktopX;
	float mLastMotionDesktopY;
    int mPointerId = INVALID_POINTER;
	/**
	 * Set on ACTION_DOWN. It is cleared after a cancel is sent to native code, so the rest of that
	 * gesture is not forwarded.
	 */
	boolean mSendNativeTouches;
	/**
	 * Set when the view moved on screen mid-gesture; default touch handling is then skipped until
	 * the next ACTION_DOWN.
	 */
	boolean mIgnoreTouches;
	/**
	 * Screen location recorded at ACTION_DOWN, compared on each later event to detect that the
	 * view moved.
	 */
	int mLocation[] = new int[2];
	/**
	 * Asks that the next forwarded event be turned into ACTION_CANCEL.
	 */
	boolean mSendCancelToNative;
	/**
	 * True while this view is scrolling its own content in the current gesture.
	 */
	boolean mScrolling;
	
	public UIEdit(Context context) {
		super(context);
	}
	
	public UIEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UIEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Caches the inflater from App.sActivity on first use. The root of R.layout.uiedit must be a
	 * UIEdit for the cast to hold.
	 */
	@SuppressLint("InflateParams")
	public static IView create(long aNativeView) {
		
        if(sInflater == null) {
        	sInflater = (LayoutInflater) App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        UIEdit ui = (UIEdit) sInflater.inflate(R.layout.uiedit, null);
        ui.init(aNativeView);
        return ui;
    }
	
	void init(long aNativeView) {
		// The background must be a GradientDrawable, because setBackgroundColor and
		// setCornerRadius cast it back to that type.
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(d);

	    setPadding(0, 0, 0, 0);
	    setLineSpacing(0.0f, 1.0f);
	    setVisibility(View.VISIBLE);
	    setEnabled(true);
	    
	    mAutoScroller = new Scroller(getContext());
	    mVelocity = new Velocity(ViewConfiguration.get(getContext()));
	    
	    setVerticalScrollBarEnabled(false);
	    setVerticalFadingEdgeEnabled(false);
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHorizontalFadingEdgeEnabled(true);
        }
	    
		// The native handle is stored before startListner attaches the native filter, which passes
		// mNativeView to native code.
		mNativeView = aNativeView;
		
		startListner();
	}

    public long getNativeView() {
		return mNativeView;
	}
    
    /**
     * Does nothing when the radius is unchanged or path clipping is known to be unsupported.
     */
    void setCornerRadius(float aRadius) {
		if(sClipPathSupported && mCornerRadius != aRadius) {
			GradientDrawable d = (GradientDrawable)getBackground();
			mCornerRadius = aRadius;
			d.setCornerRadius(aRadius);
		}
	}
	
	public void setVisible(boolean aIsVisible) {
		setVisibility(aIsVisible ? View.VISIBLE : View.INVISIBLE);
	}
    
    /**
     * Restores the animation that onDetachedFromWindow saved and cancelled.
     */
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();		
		if(mStoreAnim != null) setAnimation(mStoreAnim);
	}

	protected void onDetachedFromWindow() {
		mStoreAnim = getAnimation();
		if(mStoreAnim != null) mStoreAnim.cancel();		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Removes pending run posts so nothing is reported after removal, and hides the keyboard and
	 * drops focus before leaving the parent.
	 */
	public void removeFromParent() {
		sHandler.removeCallbacks(this);
		resetFocus();
		ViewParent vg = getParent();
		if (vg != null) ((ViewGroup)vg).removeView(this);
	}

	/**
	 * The handle is cleared first, so the focus loss caused by removeFromParent is not reported to
	 * native code by onFocusChanged.
	 */
	public void detachNative() {
		mNativeView = 0;
		removeFromParent();
	}
	
    /**
     * True only when this view is interactive, visible and enabled by its animation, and the
     * parent, which must be an IView, is enabled too; a null or non-IView parent gives false.
     */
    public boolean isEnabledRecursive() {
        if (mInteractive && (getVisibility() == View.VISIBLE) && AnimationSet.isViewEnabledByAnimation(getAnimation())) {
            ViewParent vg = getParent();
            if (vg != null && vg instanceof IView) return ((IView) vg).isEnabledRecursive();
        }
        return false;
    }
    
    /**
     * Overrides View's version so the color lands on the GradientDrawable and its corner radius is
     * kept.
     */
    public void setBackgroundColor(int aColor) {
		GradientDrawable d = (GradientDrawable)getBackground();
		mBackColor = aColor;
		d.setColor(aColor);
	}

	/**
	 * Only records the color and redraws; dispatchDraw strokes the border with mBorderWidth from
	 * doSync.
	 */
	public void setBorderColor(int aColor) {
		if(mBorderColor != aColor) {
			if(sStrokePaint == null) {
		        sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		        sStrokePaint.setStyle(Paint.Style.STROKE);
			}
			mBorderColor = aColor;
			invalidate();
			
		}
	}

	public int getBackgroundColor() {
		return mBackColor;
	}
	
	public int getBorderColor() {
		return mBorderColor;
	}
	
	/**
	 * Centers the view on mPosX and mPosY. Example: center (100,50) and size 40x20 give edges
	 * 80,40,120,60.
	 */
	void relayout() {
		int left = (int)(mPosX - mWidth/2);
		int top = (int)(mPosY - mHeight/2);
        layout(left, top, left + Math.round(mWidth), top + Math.round(mHeight));
	}

	/**
	 * aBoundsX and aBoundsY are content scroll offsets, not a position. Layout is redone only when
	 * the size changes; super.scrollTo bypasses this class's override, so the offsets apply even
	 * in a multi-line field whose scrolling is disabled.
	 */
	public void setBounds(final float aBoundsX, final float aBoundsY, final float aWidth, final float aHeight) {
		if (mWidth != aWidth || mHeight != aHeight) {
			mWidth = aWidth;
			mHeight = aHeight;			
			relayout();
		}
		mEditScrollX = aBoundsX;
		mEditScrollY = aBoundsY;
		super.scrollTo(Math.round(aBoundsX), Math.round(aBoundsY));
	}

	public void setPosition(final float aPosX, final float aPosY) {
		if (mPosX != aPosX || mPosY != aPosY) {
			mPosX = aPosX;
			mPosY = aPosY;			
			relayout();
		}
	}
	
	/**
	 * Fills left and top with the scroll offsets and right and bottom with the size, not with
	 * edges.
	 */
	public void getBounds(RectF aBounds) {
		aBounds.left = mEditScrollX;
		aBounds.top = mEditScrollY;
		aBounds.right = mWidth;
		aBounds.bottom = mHeight;
	}
	
	public void getPosition(PointF aPos) {
		aPos.x = mPosX;
		aPos.y = mPosY;
	}
	
	/**
	 * The pivot is the center in local coordinates.
	 */
	public void getPivot(PointF aPos) {
		aPos.x = mWidth/2;
		aPos.y = mHeight/2;
	}
	
	public void doSyncChildren(IView[] aChildren) {
		
	}
	
	/**
	 * Each aModifyX flag gates whether its value is applied. Parameters not read here, such as
	 * content, tint, insets and shadow, are ignored by this view.
	 */
	@SuppressLint("NewApi")
	public void doSync(boolean aModifyInteractive, boolean aInteractive, 
			boolean         aModifyEnabled, 
			boolean         aEnabled,
			boolean         aModifyBorder, 
			int             aBorderColor, 
			int             aBorderWidth,
			boolean         aModifyCorner, 
			float           aCornerRadius,
			boolean         aModifyBackColor, 
			int             aBackColor,
			boolean         aModifyBounds, 
			float           aBoundsX, 
			float           aBoundsY, 
			float           aWidth, 
			float           aHeight,
			boolean         aModifyPosition, 
			float           aPosX, 
			float           aPosY,
			boolean         aModifyRotation, 
			float           aRotation,
			boolean         aModifyScale, 
			float           aScaleX, 
			float           aScaleY,
			boolean         aModifyAlpha,
			float           aAlpha,
			boolean         aModifyContent, 
			Object          aContent,
			int[]           aAnimDone,
			boolean         aIsMask,
			int             aTintColor,
			boolean         aHaveInsets,
			int             aInsetLeft, 
			int             aInsetTop, 
			int             aInsetRight,
			int             aInsetBottom,
			boolean 		aModifyContentMode,
			int 			aContentMode,
			boolean         aModifyClipsToBounds,
			boolean         aClipsToBounds,
			boolean         aModifyShadow,
			float           aShadowRadius,
			int             aShadowColor) {
		
		if(aModifyInteractive) mInteractive = aInteractive;
		if (aModifyEnabled) setEnabled(aEnabled);
        if(aModifyClipsToBounds)
        {
            mClipsToBounds = aClipsToBounds;
            invalidate();
        }

        if(aModifyBorder) {
            mBorderWidth = aBorderWidth;
            AnimationSet.setBorderColor(this, aBorderColor);
        }
        if(aModifyCorner) setCornerRadius(aCornerRadius);
        if(aModifyBackColor) AnimationSet.setBackgroundColor(this, aBackColor);
        if(aModifyBounds) AnimationSet.setBounds(this, aBoundsX, aBoundsY, aWidth, aHeight);
        if(aModifyPosition) AnimationSet.setPosition(this, aPosX, aPosY);
        if(aModifyRotation) AnimationSet.setRotation(this, aRotation);
        if(aModifyScale) AnimationSet.setScale(this, aScaleX, aScaleY);
        if(aModifyAlpha) AnimationSet.setAlpha(this, aAlpha);

		// Starts an animation that was attached by the calls above but has not started yet, and
		// clears one that has started but is empty. The cast requires any attached animation to be
		// an AnimationSet.
		Animation anim = getAnimation();
    	if(anim != null){
    		if(!anim.hasStarted()) {
    			startAnimation(anim);
    		} else {
    			if(((AnimationSet)anim).isEmpty()) {
    				clearAnimation();
    			}
    		}
    	}
	}
	
	/**
	 * Keeps the current flags and replaces the variation: password, long message when multi-line,
	 * or normal.
	 */
	public void setPasswordMode(boolean aEnable) {
		int type = getInputType();
		int newtype = InputType.TYPE_CLASS_TEXT | (type & InputType.TYPE_MASK_FLAGS) | (aEnable ? InputType.TYPE_TEXT_VARIATION_PASSWORD : (mMultiLine ? InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE : InputType.TYPE_TEXT_VARIATION_NORMAL));
		setInputType(newtype);
	}
	
	/**
	 * A gravity change alters the text layout, so the view is re-measured at its current size and
	 * laid out around its stored center.
	 */
	public void setGravityInternal(final int aGravity) {
		if(super.getGravity() != aGravity) {
			super.setGravity(aGravity);
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			relayout();			
		}
    }
	
	/**
	 * Any value of 0 or less turns the length cap off.
	 */
	public void setMaxLength(final int maxLength) {
		mLengthFilter.mMaxLength = maxLength <= 0 ? 0 : maxLength;
	}
	
	/**
	 * On Ice Cream Sandwich and later, viewClicked is invoked by reflection before showSoftInput;
	 * any failure there is ignored.
	 */
	private void showKeyboard(boolean aShow) {
        if(aShow) {
        	InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	if (imm != null) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        			try {
	        			Method method = InputMethodManager.class.getMethod("viewClicked", View.class);
						method.invoke(imm, this);
        			} catch( Throwable ex1 ){}
        		}
                if (!imm.showSoftInput(this, 0)) {
                }
            }
        }                             
    }
	
    /**
     * An already-focused view passes the request through and shows the keyboard. Otherwise the
     * direction and rect are stored and native code is asked to grant focus, and the call returns
     * false; getFocus later replays the stored request.
     */
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean result;
		if (isFocused()) {
			result = super.requestFocus(direction, previouslyFocusedRect);
			showKeyboard(result);
		} else {
			mDir = direction;
			mPrevRect = previouslyFocusedRect;
			NativeOnRequestFocus(mNativeView);
			result = false;
		}
		return result;
    }

    /**
     * The cursor is visible only while focused. Nothing is reported after detachNative.
     */
    protected void onFocusChanged(boolean aGainFocus, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(aGainFocus, direction, previouslyFocusedRect);    	
    	if (mNativeView != 0) {
    		setCursorVisible(aGainFocus);
	        NativeOnFocusChanged(mNativeView,aGainFocus);
        }
    }
    
    /**
     * On Gingerbread MR1 and older, a focused view inside a WebView first has its keyboard hidden
     * and is removed through App before this view takes focus.
     */
    public boolean getFocus() {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
        	
        	View old = getRootView().findFocus();
        	if(old != null && old.getParent() instanceof WebView)
        	{
        		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		if(imm != null && imm.isActive(old))
        		{
        			imm.hideSoftInputFromWindow(getWindowToken(), 0);
        		}
        		App.removeViewWithFocus(old);
        	}
        }

    	// Replays the request saved by requestFocus, then resets to the defaults so the next
    	// deferral starts clean.
    	boolean result = super.requestFocus(mDir, mPrevRect);
    	mDir = View.FOCUS_DOWN;
    	mPrevRect = null;
    	showKeyboard(result);
    	return result;
    }


    /**
     * Multi-line adds the multi-line, sentence-caps and autocorrect flags; single-line removes
     * them and selects all text on focus. A password variation is left as it is. Otherwise
     * mValidate either turns suggestions off (using the visible-password variation before
     * Lollipop) or uses the long-message variation.
     */
    public void setMultiLine(boolean multiLine)
    {
    	if (mMultiLine != multiLine) {
	    	mMultiLine = multiLine;
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            setHorizontalFadingEdgeEnabled(!multiLine);
	        }
	    	setSelectAllOnFocus(!multiLine);
	    	
	        int t = getInputType();
	        int flags = t & InputType.TYPE_MASK_FLAGS;
	        int variation = t & InputType.TYPE_MASK_VARIATION;
	        if(multiLine) 
	        {
	        	flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
	        }
	        else {
	        	flags &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
	        }

	        if(variation != InputType.TYPE_TEXT_VARIATION_PASSWORD)
	        {
		        if(mValidate) 
		        {
		        	flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; 
		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		        		variation = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		        }
		        else
		        {
		        	flags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		        	variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
		        }
	        }
	        
	        setInputType(InputType.TYPE_CLASS_TEXT | flags | variation);
    	}
    }
    
    /**
     * Applies the same suggestion rule as setMultiLine without touching the multi-line flags; it
     * does nothing when the variation is password.
     */
    void disableSuggessions(boolean disabled)
    {
        int t = getInputType();
        int flags = t & InputType.TYPE_MASK_FLAGS;
        int variation = t & InputType.TYPE_MASK_VARIATION;
        
        if(variation != InputType.TYPE_TEXT_VARIATION_PASSWORD)
        {
	        if(disabled) 
	        {
	        	flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
	        		variation = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	        }
	        else
	        {
	        	flags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	        	variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
	        }
	        
	        setInputType(InputType.TYPE_CLASS_TEXT | flags | variation);
        }
    }
    
    public void doEditSync(boolean aModifyTextColor, int aTextColor, String aText, Typeface aFont, float aFontSize, boolean aModifyFormat, int aGravity, 
    		boolean aModifySelection, int aSelectStart, int aSelectEnd,
    		boolean aModifyMaxLength, int aMaxLength,
    		boolean aModifyFocused, boolean aFocused, 
    		boolean aModifyMultiLine, boolean aMultiLine,
    		boolean aModifyPasswordMode, boolean aPasswordMode,
    		String aPlacehoder, boolean aModifyScrollEnabled, boolean aScrollEnabled, boolean aModifyValidate, boolean aValidate) {
		
    	// The whole update runs with the listener stopped, so the text set here skips the filters
    	// and the watcher. The selection change still posts run through onSelectionChanged.
    	stopListner();
		if(aModifyTextColor) setTextColor(aTextColor);
		// The font size is applied only together with a new font.
		if(aFont != null) {
			setTypeface(aFont);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, aFontSize);
		}
		if(aModifyFormat) setGravityInternal(aGravity);
		// mValidate is set first because setMultiLine and disableSuggessions read it.
		if(aModifyValidate) mValidate = aValidate;
		if(aModifyPasswordMode) setPasswordMode(aPasswordMode);
		// When multi-line is not part of this update, a change to validate updates suggestions
		// directly.
		if(aModifyMultiLine) {
			setMultiLine(aMultiLine);
		} else if(aModifyValidate) {
			disableSuggessions(aValidate);
		}
		// A new scroll flag is accepted only while multi-line; the scroll bar and fading edge then
		// follow both flags.
		if(aModifyScrollEnabled && mMultiLine) mScrollEnabled = aScrollEnabled;
		if(aModifyMultiLine || aModifyScrollEnabled) {
			setVerticalScrollBarEnabled(mScrollEnabled && mMultiLine);
			setVerticalFadingEdgeEnabled(mScrollEnabled && mMultiLine);
		}
		if(aModifyMaxLength) setMaxLength(aMaxLength);
		if(aText != null) setText(aText);

        // Null leaves the hint alone, an empty string clears it, and any other text is set in a
        // fixed light grey.
        if(aPlacehoder != null) {
        	if(aPlacehoder.length() > 0)
        	{
        		setHint(aPlacehoder);
        		setHintTextColor(0xffc8c8c8);
        	}
        	else
        	{
        		setHint(null);
        	}
        }
        
		if(aModifySelection) {
			try {
				// setSelection throws for an out-of-range index; the exception is printed and the
				// selection is left unchanged.
				setSelection(aSelectStart, aSelectEnd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(aModifyFocused) {if(aFocused)getFocus(); else resetFocus();}
		startListner();
    }
	
	/**
	 * Debug trace. If no layout exists yet, it forces one at the current size so the metrics can
	 * be read.
	 */
	void traceInfo() {
		if(getLayout() == null) {
    		measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			relayout();
		}
		
		Layout l = getLayout();
		Utils.trace("layout.getHeight() = " + l.getHeight());
		
		Paint.FontMetrics fm = new Paint.FontMetrics();
		getPaint().getFontMetrics(fm);
		Paint.FontMetricsInt fmi = new Paint.FontMetricsInt();
		getPaint().getFontMetricsInt(fmi);
		Utils.trace("FontMetrics: top="+fm.top+" ascent="+fm.ascent+" descent="+fm.descent+" bottom="+fm.bottom+" leading="+fm.leading);
		Utils.trace("FontMetricsInt: top="+fmi.top+" ascent="+fmi.ascent+" descent="+fmi.descent+" bottom="+fmi.bottom+" leading="+fmi.leading);
	}
	
	/**
	 * Prints one '|' per depth level before the view's handle, visibility and edges.
	 */
	public void traceViews(int aDepth) {
		String tmp = "";
		for(int i = 0; i < aDepth; ++i) tmp += "|";
		Utils.trace(tmp + aDepth+ ": " + this + ", NView=" + "0x" + Long.toHexString(mNativeView) + " vis=" + getVisibility() + ", rect="+getLeft()+","+getTop()+","+getRight()+","+getBottom());
	}
	
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The border is drawn after children with the clip that onDraw found, as onDraw restores
		// it, so onDraw's rounded clip does not cut it.
		if (mBorderWidth > 0 && !mClip.isEmpty()) {
			sStrokePaint.setStrokeWidth(mBorderWidth);
			sStrokePaint.setColor(mBorderColor);
			
			final int scrollX = this.getScrollX();
			final int scrollY = this.getScrollY();
			final float inset = mBorderWidth/2.0f;
			// The rect is inset by half the stroke so the stroke stays inside the view; a 2px
			// border gives a 1px inset. The scroll offsets are added because the canvas is
			// translated by the scroll.
			sTmpRect.set(scrollX + inset, scrollY + inset, this.getWidth()+scrollX - inset, this.getHeight()+scrollY - inset);
			
			if (mCornerRadius > 0) {
				canvas.drawRoundRect(sTmpRect, mCornerRadius, mCornerRadius, sStrokePaint);
			} else {
				canvas.drawRect(sTmpRect, sStrokePaint);
			}
		}
	}
	
	public void onDraw(Canvas canvas) {
		// The clip recorded here decides whether both the text and the border are drawn; an empty
		// clip skips both.
		canvas.getClipBounds(mClip);
		if (!mClip.isEmpty()) {
			canvas.save();
			if (mClipsToBounds) {
		
				// The scroll offsets are added because the canvas is translated by the scroll, so
				// the clip follows the visible area.
				final int scrollX = this.getScrollX();
				final int scrollY = this.getScrollY();
				
				if (mCornerRadius > 0) {
					final float inset = mBorderWidth/2.0f;
					
					final float left = scrollX + inset;
					final float top = scrollY + inset;
					final float right = this.getWidth() - inset + scrollX;
					final float bottom = this.getHeight() - inset + scrollY;
					
					try {
						// Clips the text to a rounded rect inset by half the border width.
						canvas.clipPath(Utils.getRoundRect(left, top, right, bottom, mCornerRadius));
					} catch (UnsupportedOperationException e) {
						// Path clipping unsupported: fall back to a rectangular clip without rounding
						setCornerRadius(0.0f);
						// The flag is static, so every instance falls back to rectangular clipping
						// from now on.
						sClipPathSupported = false;
						canvas.clipRect(scrollX + inset, scrollY + inset, this.getWidth()- inset + scrollX, this.getHeight()- inset + scrollY);
					}
				} else {
					final float inset = mBorderWidth/2.0f;
					canvas.clipRect(scrollX + inset, scrollY + inset, this.getWidth()- inset + scrollX, this.getHeight()- inset + scrollY);
				}
			}
			
			super.onDraw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * Hides the keyboard if this view is the active input target. It returns App.resetFocus's
	 * result only while focused, and false otherwise.
	 */
	boolean resetFocus() {
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(this)) imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		return hasFocus() ? App.resetFocus(this) : false;
    }

    public void onEditorAction (int actionCode)
    {
    	// Next and Done are reported to native code as an Enter key release; every other action
    	// gets the default handling.
    	if(actionCode == EditorInfo.IME_ACTION_NEXT 
    			|| actionCode == EditorInfo.IME_ACTION_DONE) {
    		NativeOnKeyPressed(mNativeView, KeyEvent.ACTION_UP,KeyEvent.KEYCODE_ENTER,0);
    	} else {
    		super.onEditorAction(actionCode);
    	}
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back drops focus. In an enabled single-line field every pre-IME key event is sent to
        // native code, and the results are ORed.
        boolean res = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            res |= resetFocus();
        }
        else if (isEnabled() && !mMultiLine){
        	res |= NativeOnKeyPressed(mNativeView, event.getAction(), keyCode, event.getMetaState());
        }
        return res;
    }
    
    /***TEXT CHANGE LISTNER***/
    void stopListner() {
    	// Only the call that brings the counter to 0 saves the current filters and detaches the
    	// filters and the watcher; nested calls just count.
    	--mListnerCount;
    	if (mListnerCount == 0) {
    		mFilters = getFilters();
    		setFilters(NO_FILTERS);
    		removeTextChangedListener(this);
    	}
    }
    
    void startListner() {
		// Post-increment: only the move from 0 to 1 reattaches.
		if (mListnerCount++ == 0) {
			setFilters(mFilters);
			addTextChangedListener(this);
		}
    }
    
    /**
     * Replaces the whole text with the pending validated text, with the editable's filters off so
     * the text is not capped or filtered. Stopping the listener keeps clear and append from
     * re-entering here through afterTextChanged while the pending text is still set. An
     * out-of-range selection throws; the exception is caught and printed.
     */
    void applyValidatedText(Editable e) {
    	if (mValidatedText != null) {
        	stopListner();
        	//Validated text
        	try {
    			InputFilter[] oldFilters = e.getFilters();
    			e.setFilters(NO_FILTERS);
    			e.clear();
    			e.append(mValidatedText);
    			e.setFilters(oldFilters);
    			// Cleared before the selection is set, so a failure below does not apply the same
    			// text again.
    			mValidatedText = null;
    			Selection.setSelection(e, mValidatedSelectionStart, mValidatedSelectionEnd);
            	
            	InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            	if (imm != null) {
            		// Tells the input method to drop its completions and to use the new selection,
            		// since the text changed under it.
            		imm.displayCompletions(this, null);
            		imm.updateSelection(this, mValidatedSelectionStart, mValidatedSelectionEnd, -1, -1);
            	}
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
        	startListner();
        }
    }
    
    @Override
	public void run() {
    	applyValidatedText(getEditableText());
    	
    	final int sx = getScrollX();
    	final int sy = getScrollY();
    	int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		
		// Orders the range so a selection from 7 back to 3 is reported as 3..7.
		if(selectionStart > selectionEnd) {
			int tmp = selectionStart;
			selectionStart = selectionEnd;
			selectionEnd = tmp;
		}
		
		Layout layout = getLayout();
		// Nothing is reported while no layout exists.
		if(layout != null) {
			final int startSelectionLineNum = layout.getLineForOffset(selectionStart);
	        // Line height is the top of the next line minus this line's top.
	        final int startLineHeigth = layout.getLineTop(startSelectionLineNum+1) - layout.getLineTop(startSelectionLineNum);
	        final int endSelectionLineNum = layout.getLineForOffset(selectionEnd);
	        final int endLineHeigth = layout.getLineTop(endSelectionLineNum+1) - layout.getLineTop(endSelectionLineNum);
			final int w = layout.getWidth();
			final int h =  layout.getHeight();
			// A caret reports the bounds of its whole line; a range reports the bounding box of
			// its selection path.
			if(selectionStart == selectionEnd) {
				layout.getLineBounds(startSelectionLineNum, sSelectionBounds);
				NativePostChanges(mNativeView, sx, sy, selectionStart, selectionEnd, w, h, sSelectionBounds.left, sSelectionBounds.top, sSelectionBounds.right, sSelectionBounds.bottom, startLineHeigth, endLineHeigth);
			} else {
				sSelectionPath.reset();
				layout.getSelectionPath(selectionStart, selectionEnd, sSelectionPath);
				sSelectionPath.computeBounds(sSelectionBoundsF, true);
				
				NativePostChanges(mNativeView, sx, sy, selectionStart, selectionEnd, w, h, sSelectionBoundsF.left, sSelectionBoundsF.top, sSelectionBoundsF.right, sSelectionBoundsF.bottom, startLineHeigth, endLineHeigth);
			}
		}
	}
    
    public void onSelectionChanged(int selStart, int selEnd) {
    	super.onSelectionChanged(selStart, selEnd);
    	// Removing before posting merges several changes in one pass of the looper into a single
    	// run.
    	sHandler.removeCallbacks(this);
    	sHandler.post(this);
    }
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Same merging as in onSelectionChanged.
		sHandler.removeCallbacks(this);
    	sHandler.post(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Applies pending validated text right after a user edit, so native code's text replaces
		// what was typed.
		applyValidatedText(s);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The inserted text and its target range in the current text are passed to native code;
		// null keeps the insertion and "" drops it.
		return NativeOnFilter(mNativeView, TextUtils.substring(source, start, end), dstart, dend) ? null : "";
	}
	
	public void setText(String aText, int aSelectionStart, int aSelectionEnd) {
		// Deferred replacement: the values are stored and run applies them on the main looper,
		// then reports the result.
		mValidatedText = aText;
		mValidatedSelectionStart = aSelectionStart;
		mValidatedSelectionEnd = aSelectionEnd;
		sHandler.removeCallbacks(this);
    	sHandler.post(this);
	}
    /***TEXT CHANGE LISTNER***/
	
	@Override
	public boolean onPreDraw() {
		// A pending layout request is met by placing the view again from its stored center and
		// size.
		if (isLayoutRequested()) {
			relayout();
		}
		return super.onPreDraw();
	}
    
    /**** MENU ********/
	@SuppressLint({ "NewApi", "PrivateApi" })
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	try {
            		// On Honeycomb and later, the selection callback is installed by reflection.
            		// newInstance(this) supplies the outer instance that the inner class
            		// constructor needs; any failure is ignored.
            		Method method = EditText.class.getMethod("setCustomSelectionActionModeCallback", Class.forName("android.view.ActionMode$Callback"));
            	            method.invoke(this, 
            	                    Class.forName("com.e1c.mobile.UIEdit$UIEditActionModeCallback").getDeclaredConstructors()[0].newInstance(this));
                } catch (Throwable e) {}
        }
    	
    	super.onCreateContextMenu(menu);
    	
    	// Before Honeycomb there is no action bar, so native items go straight into the context
    	// menu.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        String[] items_text = UIEdit.NativeGetContextMenuItemsText(this.getNativeView());
	        if (items_text != null) {
	            int[] items_id = UIEdit.NativeGetContextMenuItemsID(this.getNativeView());
	            for (int i = 0; i < items_text.length; ++i) {
	                menu.add(0, items_id[i], 0, items_text[i].replaceAll("&", "")).setOnMenuItemClickListener(this);
	            }
	        }
    	}
    }
    
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Forwards the item's ID to native code; true marks the click as handled.
		NativeActionItemClicked(mNativeView,item.getItemId());
		return true;
	}
	
	public boolean performLongClick()
    {
		// Toggle the cursor so that it gets redrawn
		setCursorVisible(false);
		setCursorVisible(true);
		return super.performLongClick();
	}
	/**** MENU ********/
	
    /**** CUSTOM SCROLL ******/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A non-interactive field swallows nothing and lets touches pass to views behind it.
		if(!mInteractive) return false;
		return super.dispatchTouchEvent(ev);
	}
	
	@SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		
		final int ptrCount = ev.getPointerCount();
		int action = ev.getActionMasked();
		final int index = ev.getActionIndex();
		final long evtTime = ev.getEventTime();
		// The shifts turn view-local coordinates into screen coordinates less the container shift.
		// Example: raw x 300 and local x 20 give xShift 280.
		final float xShift = ev.getRawX() - ev.getX();
		final float yShift = ev.getRawY() - ev.getY() - UIView.sContainerShift;
		boolean defaultCalled = false;
		boolean stopPropagation = false;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionDesktopX = ev.getX() + xShift;
			mLastMotionDesktopY = ev.getY() + yShift;
			mPointerId = ev.getPointerId(0);
			mVelocity.start(evtTime);
			if(!mAutoScroller.isFinished()) {
				mAutoScroller.abortAnimation();
			}
			mScrolling = false;
			mIgnoreTouches = false;
			mSendNativeTouches = true;
			
			// Snapshots the container shift and the screen location so later events can detect
			// movement.
			sContainerShift = UIView.sContainerShift;
			getLocationOnScreen(mLocation);
			break;
		case MotionEvent.ACTION_UP:
			// The container moved during the gesture, so native code receives a cancel instead of
			// an up.
			if(sContainerShift != UIView.sContainerShift)
			{
				mSendCancelToNative = true;
				sContainerShift = UIView.sContainerShift;
			}
			if(mPointerId != INVALID_POINTER) {
				int pointerIndex = ev.findPointerIndex(mPointerId);
				final float x = ev.getX(pointerIndex) + xShift;
				final float y = ev.getY(pointerIndex) + yShift;

				mVelocity.shift(evtTime, x - mLastMotionDesktopX, y - mLastMotionDesktopY);
				// Velocity is negated because content scrolls against the finger; a downward fling
				// scrolls toward the top.
				fling(-(int)mVelocity.getVelocityX(), -(int)mVelocity.getVelocityY());
				mLastMotionDesktopX = x;
				mLastMotionDesktopY = y;
			}
		// ACTION_UP falls through here to end tracking.
		case MotionEvent.ACTION_CANCEL:
			mPointerId = INVALID_POINTER;
			mVelocity.stop();
			mScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if(mPointerId != INVALID_POINTER) {
				int pointerIndex = ev.findPointerIndex(mPointerId);		
				final float x = ev.getX(pointerIndex) + xShift;
				final float y = ev.getY(pointerIndex) + yShift;
				// Decides from the finger delta whether this view takes the gesture as a scroll.
				startScrolling(x - mLastMotionDesktopX, y - mLastMotionDesktopY);
				mVelocity.shift(evtTime, x - mLastMotionDesktopX, y - mLastMotionDesktopY);
				mLastMotionDesktopX = x;
				mLastMotionDesktopY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:			
			onSecondaryPointerUp(ev);
			break;
		}
		
		if (mNativeView != 0) {
			// Events are forwarded unless this view is scrolling with scrolling enabled. A cancel
			// request overrides that, so native code receives exactly one cancel when scrolling
			// begins; clearing mSendNativeTouches then stops forwarding.
			if(mSendNativeTouches && (!mScrolling || !mScrollEnabled || mSendCancelToNative)) {
				for(int i = 0; i < ptrCount; ++i) {
					sID[i] = ev.getPointerId(i);
					sX[i] = ev.getX(i) + xShift;
					sY[i] = ev.getY(i) + yShift;
				}
				if(mSendCancelToNative)
				{
					action = MotionEvent.ACTION_CANCEL;
					mSendCancelToNative = false;
					mSendNativeTouches = false;
				}
				// sID[index] is the pointer that the action refers to.
				UIView.NativeOnTouchEvent(mNativeView, action, sID[index], ptrCount, sID, sX, sY, false);
			}
		}
		
		if(!mIgnoreTouches) {
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			try {
				// If the view moved on screen since ACTION_DOWN, tracking is dropped and default
				// handling gets a synthetic cancel; mIgnoreTouches then skips it for the rest of
				// the gesture.
				if (mSendNativeTouches && (mLocation[0] != loc[0] || mLocation[1] != loc[1])) {
					mPointerId = INVALID_POINTER;
					mVelocity.stop();
					mScrolling = false;
					mIgnoreTouches = true;
					MotionEvent newEv = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
					defaultCalled = true;
					super.onTouchEvent(newEv);
					newEv.recycle();
				} else {
					defaultCalled = true;
					stopPropagation = super.onTouchEvent(ev);
				}
			} catch (Throwable e) {
			}
		}
		
        // Returns true only when the default handler ran and consumed the event.
        return defaultCalled ? stopPropagation : false;
	}
	
	protected void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);
		// Acts only when the tracked pointer lifts. The replacement is index 1 if index 0 lifted,
		// and index 0 otherwise.
		if (pointerId == mPointerId) {
			// Tracking moves to the other remaining pointer; its position is stored in screen
			// coordinates, as in onTouchEvent.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastMotionDesktopX = ev.getX(newPointerIndex) + ev.getRawX() - ev.getX();
			mLastMotionDesktopY = ev.getY(newPointerIndex) + ev.getRawY() - ev.getY() - UIView.sContainerShift;
			mPointerId = ev.getPointerId(newPointerIndex);
			mVelocity.start(ev.getEventTime());
		}
	}
	
	/**
	 * x and y are finger deltas; w and h are how far the content exceeds the visible area.
	 * Multi-line fields scroll only vertically, single-line only horizontally. Dragging down needs
	 * scrollY > 0, and dragging up needs h - scrollY > 0; with h = 100 and scrollY = 100, dragging
	 * up does not scroll.
	 */
	boolean startScrolling(float x, float y, int w, int h) {
		boolean startScroll = false;
		if (mMultiLine && h > 0 && y != 0) {
			if (y > 0) {
				startScroll = getScrollY() > 0;
			} else {
				startScroll = (h - getScrollY()) > 0;
			}
		} else if (!mMultiLine && w > 0 && x != 0) {
			if (x > 0) {
				startScroll = getScrollX() > 0;
			} else {
				startScroll = (w - getScrollX()) > 0;
			}
		}
		
		if (startScroll && mScrollEnabled) {
			ViewParent parent = getParent();
            if(parent != null) {
		        // Keeps the parent from intercepting the rest of the gesture.
		        parent.requestDisallowInterceptTouchEvent(true);
		    }
			if (!mScrolling) {
				// The first scrolling move asks onTouchEvent to send native code a cancel.
				mSendCancelToNative = true;
				mScrolling = true;
			}
			startScroll = true;
		} else {
			mScrolling = false;
			startScroll = false;
		}
		return startScroll;
	}

	void startScrolling(float x, float y) {
		Layout l = getLayout();
		if(l != null) {
			startScrolling(x, y, 
					(mMultiLine ? l.getWidth() : (int)l.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft()),
					l.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
		}
	}

	void fling(int velocityX, int velocityY) {
		if (velocityX != 0 || velocityY != 0) {
			Layout l = getLayout();
			if(l != null) {
				int w = (mMultiLine ? l.getWidth() : (int)l.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft());
				int h = l.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
				// startScrolling takes a finger's direction, the opposite of the scroll's
				if(startScrolling(-velocityX, -velocityY, w, h)) {
					// The fling is bounded to 0..max(0,w) horizontally and 0..max(0,h) vertically,
					// so content that fits cannot drift.
					mAutoScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, Math.max(0, w), 0, Math.max(0, h));	                
					invalidate();
				}
			}
    	}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Blocks scrolling only for a multi-line field whose scrolling is disabled.
		if(mScrollEnabled || !mMultiLine) super.scrollTo(x, y);
	}
	
	public void computeScroll() {
		if(mScrollEnabled || !mMultiLine) {
			super.computeScroll();
			
			// Advances an active fling each frame through super.scrollTo and redraws until the
			// scroller finishes.
			if(mAutoScroller.computeScrollOffset()) {
				super.scrollTo(mAutoScroller.getCurrX(), mAutoScroller.getCurrY());
				postInvalidate();
		    }
		}
	}
	/**** CUSTOM SCROLL ******/
}
