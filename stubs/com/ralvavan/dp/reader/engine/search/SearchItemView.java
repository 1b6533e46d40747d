// Stand-in for the maker's search result row: the result's issue above the start of its text.
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFGenAdapter;

public class SearchItemView extends LinearLayout implements AFGenAdapter.Bindable<SearchResult> {

    private final TextView _issueView;
    private final TextView _textView;

    public SearchItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        _issueView = new TextView(context);
        _issueView.setTextColor(Color.BLACK);
        _textView = new TextView(context);
        _textView.setTextColor(Color.DKGRAY);
        _textView.setMaxLines(2);
        _textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(_issueView);
        addView(_textView);
    }

    @Override
    public void bind(SearchResult item) {
        _issueView.setText(item.getDocId());
        _textView.setText(item.getText());
    }
}
