/*
 * Fetches the tapped row's item from the list's adapter and passes it to the fragment's
 * processSearch, which opens the matching issue. The context and edit text given to the
 * constructor are stored but not read in onItemClick.
 */
package com.ralvavan.dp.mykiosk.search;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralvavan.dp.reader.engine.search.SearchResult;

/**
 * An {@link AdapterView.OnItemClickListener} that hands the clicked
 * {@link SearchResult} to the {@link SearchFragment}.
 */
public class KioskSearchItemListener implements AdapterView.OnItemClickListener {

	protected Context _context;
	protected SearchFragment _searchFragment;
	protected EditText _searchedEditText;

	public KioskSearchItemListener(Context context,
			SearchFragment searchFragment, EditText searchedEditText) {
		this._context = context;
		this._searchFragment = searchFragment;
		this._searchedEditText = searchedEditText;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast expects the adapter to hold SearchResult items, as the AFGenAdapter set up by
		// KioskSearchView does.
		SearchResult searchResult = (SearchResult) parent.getAdapter().getItem(
				position);
		if (searchResult != null) {
			_searchFragment.processSearch(searchResult);
		}
	}
}
