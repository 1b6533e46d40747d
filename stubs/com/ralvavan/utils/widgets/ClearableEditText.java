// Stand-in for the maker's clearable text field: a cross at the right end, shown while there is
// text; touching it clears the text.
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearableEditText extends EditText {

    private final Drawable _clearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        Path cross = new Path();
        cross.moveTo(2, 2);
        cross.lineTo(8, 8);
        cross.moveTo(8, 2);
        cross.lineTo(2, 8);
        ShapeDrawable clearDrawable = new ShapeDrawable(new PathShape(cross, 10, 10));
        clearDrawable.getPaint().setColor(Color.GRAY);
        clearDrawable.getPaint().setStyle(Paint.Style.STROKE);
        clearDrawable.getPaint().setStrokeWidth(1.5f);
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        clearDrawable.setBounds(0, 0, size, size);
        _clearDrawable = clearDrawable;

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearControl();
            }
        });
        updateClearControl();
    }

    private void updateClearControl() {
        setCompoundDrawables(null, null, length() > 0 ? _clearDrawable : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - _clearDrawable.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
