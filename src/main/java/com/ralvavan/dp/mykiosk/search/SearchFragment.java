package com.ralvavan.dp.mykiosk.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.mykiosk.activities.MKBaseActivity;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * {@link Fragment} displaying a search field and a list of the search
 * results.
 * 
 * Selecting a search result starts the corresponding issue.
 */
public class SearchFragment extends Fragment {

	protected MKBaseActivity _controller;

	protected KioskSearchView _kioskSearchView;

	KioskSearch _kioskSearch;

	protected List<Document> _allIssues = null;

	private Task<String, List<SearchResult>> _searchTask;

	/**
	 * The system needs a public no-argument constructor to recreate the fragment. onCreate then
	 * sets the activity and the search again; the issue list stays null.
	 */
	public SearchFragment() {
	}

	/**
	 * 
	 * @param activity
	 *            <code>{@link MKBaseActivity}</code> owning the Fragment.
	 * @param allPublications
	 *            All the installed issues in the kiosk.
	 * 
	 * @return New instance of <code>SearchFragment</code>.
	 */
	public static SearchFragment newInstance(MKBaseActivity activity,
			List<Document> allPublications) {
		SearchFragment kioskSearchFragment = new SearchFragment();
		kioskSearchFragment._controller = activity;
		kioskSearchFragment._allIssues = allPublications;
		// KioskSearch is a single shared instance, so this list is kept only if this is the first
		// call.
		kioskSearchFragment._kioskSearch = KioskSearch.getInstance(activity,
				allPublications);
		return kioskSearchFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the owning activity and the shared search are taken again.
		if (_controller == null) {
			_controller = (MKBaseActivity) getActivity();
			_kioskSearch = KioskSearch.getInstance(_controller, _allIssues);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.ralvavan.dp.mykiosk.R.layout.search_fragment, container, false);
		_kioskSearchView = new KioskSearchView(getActivity(), this, view);
		return view;
	}

	/**
	 * Each call replaces _searchTask. A previous task is cancelled and the index database reopened
	 * before the new search starts.
	 */
	public void search(final String searchedText) {
		if (_searchTask != null) {
			_searchTask.cancel();
			_kioskSearch.getCentralizedIndexDB().openDatabase();
		}
		_searchTask = new Task<String, List<SearchResult>>(searchedText) {
			@Override
			public List<SearchResult> doInBackground() {
				return _kioskSearch.search(searchedText);
			}

			@Override
			public void postExecute(List<SearchResult> searchResults) {
				// A null result leaves the shown list unchanged.
				if (searchResults != null) {
					_kioskSearchView.updateView(searchResults);
				}
			}

		};
		// if the edittext is empty delete the result list
		if (TextUtils.isEmpty(searchedText)) {
			// Empty text clears the shown list right away, but a search is still run for the empty
			// string.
			_kioskSearchView.deleteItems();
		}
		_searchTask.executeOnExecutor(Executors.getMultipleExecutor());
	}

	/**
	 * Does nothing when no extracted issue matches the result.
	 */
	public void processSearch(SearchResult searchResult) {
		Document resultIssue = _kioskSearch.getResultIssue(searchResult);
		if (resultIssue != null) {
			_controller.start(resultIssue);
		}
	}

	public MKBaseActivity getCurrentActivity() {
		return _controller;
	}

	public KioskSearch getKioskSearch() {
		return _kioskSearch;
	}

	public KioskSearchView getKioskSearchView() {
		return _kioskSearchView;
	}

	public List<Document> getAllIssues() {
		return _allIssues;
	}

	public void setAllIssues(List<Document> allIssues) {
		this._allIssues = allIssues;
	}
}
