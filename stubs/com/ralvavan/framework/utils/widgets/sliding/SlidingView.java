// Stand-in for the maker's sliding panel: a content view that slides in over its parent from the
// right or the bottom. State and listeners change at once; only the slide is animated. While
// closed, the panel lets touches through to the views below.
package com.ralvavan.framework.utils.widgets.sliding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingView extends FrameLayout {

    public interface Listener {
        void onSlidingViewStateChanged(boolean isShown);
    }

    private final List<Listener> _listeners = new ArrayList<Listener>();
    private View _content;
    private int _gravity = Gravity.RIGHT;
    private float _widthRatio = 1f;
    private float _heightRatio = 1f;
    private Interpolator _interpolator;
    private ValueAnimator _animator;
    private boolean _shown;
    /** 0 when the content is fully in, 1 when it is fully out. */
    private float _hiddenFraction = 1f;

    public SlidingView(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public void setContentView(View content) {
        if (_content != null)
            removeView(_content);
        _content = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, _gravity));
        applyFraction(_hiddenFraction);
    }

    /** Gravity.RIGHT or Gravity.BOTTOM. */
    public void setSlidingSide(int gravity) {
        _gravity = gravity;
        if (_content != null)
            _content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
    }

    /** Content size as a fraction of this view's width and height. */
    public void setContentSizeRatio(float widthRatio, float heightRatio) {
        _widthRatio = widthRatio;
        _heightRatio = heightRatio;
        requestLayout();
    }

    public void setInterpolator(Interpolator interpolator) {
        _interpolator = interpolator;
    }

    public void addStateChangedListener(Listener listener) {
        _listeners.add(listener);
    }

    /** Whether the panel is open (not View's meaning). */
    @Override
    public boolean isShown() {
        return _shown;
    }

    public void show() {
        setState(true, true);
    }

    public void hide() {
        setState(false, true);
    }

    public void toggle() {
        setState(!_shown, true);
    }

    public void setState(boolean shown, boolean animated) {
        if (_animator != null)
            _animator.cancel();
        boolean changed = shown != _shown;
        _shown = shown;
        float target = shown ? 0f : 1f;
        if (shown)
            setVisibility(VISIBLE);
        if (animated && _content != null && _hiddenFraction != target) {
            _animator = ValueAnimator.ofFloat(_hiddenFraction, target);
            _animator.setInterpolator(_interpolator);
            _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyFraction((Float) animation.getAnimatedValue());
                }
            });
            _animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!_shown)
                        setVisibility(INVISIBLE);
                }
            });
            _animator.start();
        } else {
            applyFraction(target);
            if (!shown)
                setVisibility(INVISIBLE);
        }
        if (changed) {
            for (Listener listener : new ArrayList<Listener>(_listeners))
                listener.onSlidingViewStateChanged(shown);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A closing panel is still visible while it slides out, but touches go below already.
        return _shown && super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_content != null) {
            _content.measure(
                    MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * _widthRatio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (getMeasuredHeight() * _heightRatio), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyFraction(_hiddenFraction);
    }

    View getContentView() {
        return _content;
    }

    private void applyFraction(float fraction) {
        _hiddenFraction = fraction;
        if (_content == null)
            return;
        if (_gravity == Gravity.BOTTOM) {
            _content.setTranslationX(0);
            _content.setTranslationY(fraction * _content.getHeight());
        } else {
            _content.setTranslationX(fraction * _content.getWidth());
            _content.setTranslationY(0);
        }
    }
}
