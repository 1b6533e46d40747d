package com.ralvavan.dp.mykiosk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.framework.utils.view.Pixels;
import com.github.jiboo.dwiinaar.bitmapmanager.AnimatedAsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapCache;

import java.io.File;

/**
 * A subclass of {@link AnimatedAsyncImageView} that can show a progress bar
 * along the cover.
 */
@SuppressWarnings("deprecation")
public class ProgressiveCoverView extends AnimatedAsyncImageView {

    Matrix _imageMatrix = new Matrix();
    /**
     * SRC_ATOP draws the tint only where the canvas already has pixels, so the progress overlay
     * keeps the cover's shape and leaves transparent areas untouched.
     */
    Paint _progressPaint = new Paint()
    {
		{
        	setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
    };
    float[] _points = { 0f, 0f, 0f, 0f };
    /**
     * Defaults to 1, so no overlay is drawn until setProgress() passes a value below 1.
     */
    float _progress = 1;
    int _padding = 0;
    boolean _dontFlick = false;
    float _drawableAlpha = 1;
    Rect _shadowBounds = new Rect();


    public ProgressiveCoverView(Context context) {
        this(context, null);
    }

    public ProgressiveCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressiveCoverView(Context context, AttributeSet attrs, int defStyle) {
        // The cover drawable given to super is shown until the real image arrives.
        super(context, attrs, defStyle, R.drawable.afdpmk_cover);

        _progressPaint.setColor(getContext().getResources().getColor(R.color.afdpmk_cover_progress_tint));

        // only used for OS < 5, to paint a shadow below the cover
        _padding = Pixels.convertDipsToPixels(5);
        setPadding(_padding, _padding, _padding, _padding);
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            setBackgroundResource(R.drawable.af_drop_shadow_5);
            // The shadow starts hidden; updateShadow() shows it once the image has loaded.
            getBackground().setAlpha(0);
        }
    }

    /**
     * Update graphical state and set {@link #_drawableAlpha} depending on image
     * state and presence of image bitmap to fit the shadow around it.
     */
    @SuppressLint("NewApi")
	private void updateShadow()
    {
        boolean hasAnImage = getImageDrawable() != null && getImageDrawable() instanceof BitmapDrawable;

        // We want to match the background shadow to the current drawable.
        _imageMatrix.set(getImageMatrix());
        // Maps the drawable's top-left corner and its intrinsic bottom-right corner through the
        // image matrix, giving the cover's drawn rectangle in content coordinates.
        _points[0] = _points[1] = 0;
        _points[2] = getImageDrawable().getIntrinsicWidth();
        _points[3] = getImageDrawable().getIntrinsicHeight();
        _imageMatrix.mapPoints(_points);

        // Shadow only below API 21
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && hasAnImage)
        {
            // Example: with mapped points (0,0,200,300) and a _padding of 10 px, the shadow bounds
            // become (1,1,220,320).
            _shadowBounds.set(
                    (int)_points[0] + 1,
                    (int)_points[1] + 1,
                    (int)_points[2] + _padding * 2,
                    (int)_points[3] + _padding * 2);

            if (!_shadowBounds.equals(getBackground().getBounds()))
                getBackground().setBounds(_shadowBounds);
            // The shadow stays hidden (alpha 0) until loaded() is true.
            int newAlpha = loaded() ? (int)(getImageAlpha() * 128) : 0;
            if (_drawableAlpha != newAlpha)
            {
                _drawableAlpha = newAlpha;
                getBackground().setAlpha(newAlpha);
            }
        }
    }

    @Override
    public void onDrawableVisible(BitmapCache.Key key, Drawable image, View view) {
        super.onDrawableVisible(key, image, view);
        updateShadow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        boolean hasAnImage = getImageDrawable() != null && getImageDrawable() instanceof BitmapDrawable;

        // Refreshes _points, which the progress rectangle below reads.
        updateShadow();
        super.onDraw(canvas);

        if (hasAnImage && _progress < 1)
        {
            // only show progress for d/l bellow 100%
            float left = _points[0] + _padding;
            float top = _points[1] + _padding;
            // The overlay covers the part not yet downloaded. Example: x from 0 to 200, _padding
            // 10 and progress 0.25 give right = 200*0.75+0+10 = 160.
            float right = (_points[2] - _points[0]) * (1 - _progress) + _points[0] + _padding;
            float bottom = _points[3] + _padding;
            canvas.drawRect(left, top, right, bottom, _progressPaint);
        }
    }
    
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Redraw once the new layout has been measured.
		postInvalidateDelayed(200);
	}

    /**
     * Update the value to draw progress.
     * 
     * @param progress
     *            between 0f and 1f
     */
    public void setProgress(float progress) {
        // Not clamped. Any value of 1 or more hides the overlay. Redraws only when the value
        // changes.
        if (progress != _progress)
        {
            _progress = progress;
            invalidate();
        }
    }

    /**
     * Update the value of progress color.
     * 
     * @param color
     */
    public void setProgressColor(int color)
    {
        _progressPaint.setColor(color);
    }

    /**
     * Prepare this view for trying to show the given doc, show default
     * immediately and possibly replace by correct cover when ready.
     * 
     * @param doc
     *            the doc to show
     */
    public void reuse(Document doc, boolean useHD)
    {
        // Prefers the HD file only when it is requested and exists on disk. Otherwise it uses the
        // cover path, then the bundled default. doc must not be null.
        if (useHD && doc.getCoverHD() != null && doc.getCoverHD().exists())
            setImageFile(doc.getCoverHD());
        else if (!TextUtils.isEmpty(doc.getCoverPath()))
            setImageFile(new File(doc.getCoverPath()));
        else
            setImageResource(R.drawable.afdpreader_default_cover);
        updateShadow();
    }

	@Override
	public void onStartTemporaryDetach() {
		
		// Skip the temporary detach once after avoidNextFlick() was called.
		
		if(!_dontFlick)
			super.onStartTemporaryDetach();
		else
			_dontFlick = false;
	}

	public void avoidNextFlick() 
	{
		_dontFlick = true;
	}
}
