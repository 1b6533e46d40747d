/*
 * Builds the search screen inside the layout the fragment inflated: a clearable text field above a
 * result list. The widgets are added to _rootLayout; this View is not added to it. Each text
 * change and each editor action passes the field's full text to the fragment's search, and results
 * return through updateView or are emptied by deleteItems. The adapter is backed by _allResults,
 * so that list is changed in place and the adapter is then notified.
 */
package com.ralvavan.dp.mykiosk.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.ClearableEditText;

import java.util.ArrayList;
import java.util.List;

public class KioskSearchView extends View {

	protected LinearLayout _rootLayout;

	protected EditText _searchEditText;

	protected ListView _searchListView;

	protected View _searchFragmentView;

	protected AFGenAdapter<SearchResult> _adapter;
	protected List<SearchResult> _allResults = new ArrayList<SearchResult>();

	protected SearchFragment _searchFragment;

	public KioskSearchView(Context context) {
		super(context);
	}

	public KioskSearchView(Context context, SearchFragment searchFragment,
			View view) {
		super(context);
		this._searchFragment = searchFragment;
		this._searchFragmentView = view;
		buildUI();
	}

	public void buildUI() {
		// With no fragment view, nothing is built and _adapter stays null. updateView and
		// deleteItems depend on the adapter being set here.
		if (_searchFragmentView != null) {
			_rootLayout = (LinearLayout) _searchFragmentView
					.findViewById(R.id.layout_search_fragment);
			// The anonymous subclass's initializer runs while buildUI executes from the
			// constructor. By then the listener fields below already hold their values, because
			// field initializers run before the constructor body.
			_searchEditText = new ClearableEditText(getContext()) {
				{
					setHint("Recherche");
					setHintTextColor(Color.LTGRAY);
					setTextColor(Color.BLACK);
					setInputType(InputType.TYPE_CLASS_TEXT);
					addTextChangedListener(searchBarListener);
					setOnEditorActionListener(searchBarEditorActionListener);
				}
			};
			_searchListView = new ListView(getContext());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			_rootLayout.addView(_searchEditText, params);
			this.requestFocus();
			_rootLayout.addView(_searchListView);

			_searchListView.setOnItemClickListener(new KioskSearchItemListener(
					getContext(), _searchFragment, _searchEditText));
			_adapter = new AFGenAdapter<SearchResult>(getContext(),
					_allResults, SearchItemView.class);
			_searchListView.setAdapter(_adapter);
		} else {
			Log.w("KioskSearchDebug", "The _searchFragmentView is null.");
		}
	}

	/**
	 * Replaces the contents of the list the adapter reads, not the list reference, so
	 * notifyDataSetChanged is needed for the rows to refresh.
	 */
	public void updateView(List<SearchResult> results) {
		this._allResults.clear();
		this._allResults.addAll(results);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Empties the backing list and tells the adapter.
	 */
	public void deleteItems() {
		_allResults.clear();
		_adapter.notifyDataSetChanged();
	}

	private TextWatcher searchBarListener = new TextWatcher() {

		public void onTextChanged(final CharSequence s, int start, int before,
				int count) {
			// Fires on every keystroke, including when the field is cleared, so the empty string
			// also reaches search.
			_searchFragment.search(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextView.OnEditorActionListener searchBarEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			_searchFragment.search(v.getText().toString());
			// Returning false leaves the default handling of the editor action in place.
			return false;
		}
	};

	public ListView getSearchListView() {
		return _searchListView;
	}
}
