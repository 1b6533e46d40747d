/*
 * The home screen body: one auto-fit grid of Document cells fed by the inner DocumentsAdapter,
 * which builds or recycles DocumentGridItem views. The activity fills it by calling initializeData
 * to clear the list, then updateData to append and sort; refresh re-sorts in place. A tap launches
 * the reader. On Honeycomb and later a long press opens a multi-choice action mode whose menu
 * selects all, clears cached content or deletes the checked documents through DataManager.
 * bindAllResources, unbindAllResources and avoidNextFlick walk only the grid's current child
 * views.
 */
package com.ralvavan.dp.mykiosk.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.activities.HomeActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.views.ProgressiveCoverView;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeLayout extends LinearLayout
{
	/**
	 * Optional switch between an empty state (child 0) and the content (child 1). Each use is
	 * guarded by a null check.
	 */
	private ViewSwitcher _contentSwitcher;
	private GridView _documentsGridView;
	private DocumentsAdapter _documentsAdapter;
	
	/**
	 * The open contextual action mode, kept so onPanelShown can close it; null when none is open.
	 */
	private ActionMode _actionMode;
	
	/**
	 * Receives reader launches from taps on grid cells.
	 */
	private HomeActivity _controller;
	
	
	public HomeLayout(Context context, HomeActivity controller)
	{
		super(context);
		
		_controller = controller;
		
		buildUI();
	}
	
	protected void buildUI()
	{
		final int margin = Pixels.convertDipsToPixels(20);
		
		setOrientation(VERTICAL);
		
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		_documentsAdapter = new DocumentsAdapter();
		
		/*
		 * Documents grid
		 */
		_documentsGridView = new GridView(getContext());
		_documentsGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Auto-fit columns of the item width, stretched to share any leftover row width.
		_documentsGridView.setNumColumns(GridView.AUTO_FIT);
		_documentsGridView.setColumnWidth(MKApplicationUtils.getItemWidth());
		_documentsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// A transparent selector, since each cell draws its own pressed and activated backgrounds.
		_documentsGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		_documentsGridView.setAdapter(_documentsAdapter);
		_documentsGridView.setPadding(margin, margin, margin, margin);
		_documentsGridView.setHorizontalSpacing(margin / 2);
		_documentsGridView.setVerticalSpacing(margin / 2);
		_documentsGridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		_documentsGridView.setLongClickable(true);
		// Without clipping to padding, cells scroll under the 20 dp padding instead of being cut
		// at its edge.
		_documentsGridView.setClipToPadding(false);
		_documentsGridView.setFadingEdgeLength(margin / 2);
		_documentsGridView.setVerticalFadingEdgeEnabled(true);
		
		_documentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				Document document = (Document) _documentsAdapter.getItem(pos);
				// Resets the launch flags to 0 so a plain tap opens the reader without extra
				// flags.
				document.setLaunchFlags(0);				
				_controller.launchReader(document);
			}
		});
		
		// Before Honeycomb there is no multi-choice action mode. The long-click listener returns
		// false, so the long press is not consumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			_documentsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
				{
					return false;
				}
			});
		}  
		else
		{
			// In this modal choice mode a long press starts the action mode below and checks the
			// pressed item.
			_documentsGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			_documentsGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
			{
				// The clear-cache menu item, looked up when the menu is inflated and shown only
				// while some checked document is extracted.
				MenuItem _clearCacheItem = null;
				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					// Stored so onPanelShown can close the mode. Create, prepare and destroy each
					// call avoidNextFlick on the visible covers.
					_actionMode = mode;
					avoidNextFlick();					
					mode.getMenuInflater().inflate(R.menu.cab, menu);
					mode.setTitle(getContext().getString(R.string.afdpmk_cab_title));
					
					_clearCacheItem = menu.findItem(R.id.cab_delete_cache);
					
					return true;
				}
			
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int pos, long id, boolean checked)
				{			
					// The subtitle shows the checked count: the plural resource for one or more,
					// and a separate string for zero.
					int count = _documentsGridView.getCheckedItemCount();
					
					if (count > 0)
					{
						mode.setSubtitle(getContext().getResources().getQuantityString(R.plurals.afdpmk_cab_selected, count, count));
					}
					else
					{
						mode.setSubtitle(getContext().getString(R.string.afdpmk_cab_selected_zero));
					}
					
					if (_clearCacheItem != null)
					{
						// Re-evaluated on every check change, so the item follows the current
						// selection.
						_clearCacheItem.setVisible(_documentsAdapter.hasCache(_documentsGridView.getCheckedItemPositions()));
					}
				}
		
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
					avoidNextFlick();	
					
					return true;
				}
		
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					SparseBooleanArray checkedItems = _documentsGridView.getCheckedItemPositions();
					
					switch (item.getItemId())
					{
					case R.id.cab_select:
					{
						// Select toggles. When every item is already checked it unchecks all;
						// otherwise it checks all.
						if (_documentsGridView.getCheckedItemCount() == _documentsAdapter.getCount())
						{
							for (int i = 0; i < _documentsAdapter.getCount(); i++)
							{
								_documentsGridView.setItemChecked(i, false);
							}
						}
						else
						{
							for (int i = 0; i < _documentsAdapter.getCount(); i++)
							{
								_documentsGridView.setItemChecked(i, true);
							}
						}
						break;
					}
					
					case R.id.cab_delete_cache:
					{
						// Clearing the cache leaves the list unchanged, so checked positions stay
						// valid while the loop removes one at a time.
						for (int i = 0; i < checkedItems.size(); i++)
						{
							if (checkedItems.valueAt(i))
							{
								_documentsAdapter.remove(checkedItems.keyAt(i), true);
							}
						}
						
						mode.finish();
						
						break;
					}
					
					case R.id.cab_delete:
					{
						// Positions are gathered first and removeRange deletes by document, so one
						// removal cannot shift the positions still to be handled.
						List<Integer> toRemove = new ArrayList<Integer>();
						
						for (int i = 0; i < checkedItems.size(); i++)
						{
							if (checkedItems.valueAt(i))
							{
								toRemove.add(checkedItems.keyAt(i));
							}
						}
						
						// removeRange does not notify the grid, so the grid is told of the change
						// here.
						_documentsAdapter.removeRange(toRemove, false);
						_documentsAdapter.notifyDataSetChanged();
						
						mode.finish();
						
						break;
					}
					}
					
					return true;
				}
	
				@Override
				public void onDestroyActionMode(ActionMode mode)
				{
					avoidNextFlick();
					_actionMode = null;
				}		
			});
		}
		
		addView(_documentsGridView);
	}
	
	public void bindAllResources()
	{
		for (int i = 0; i < _documentsGridView.getChildCount(); i++)
		{
			View v = _documentsGridView.getChildAt(i);
			
			if (v instanceof DocumentGridItem)
			{
				((DocumentGridItem) v).bindAllResources();
			}
		}
	}
	
	public void unbindAllResources()
	{
		for (int i = 0; i < _documentsGridView.getChildCount(); i++)
		{
			View v = _documentsGridView.getChildAt(i);
			
			if (v instanceof DocumentGridItem)
			{
				((DocumentGridItem) v).unbindAllResources();
			}
		}
	}
	
	public void initializeData()
	{
		// Clears the list without notifying the grid. The following updateData notifies, through a
		// sort or its empty branch.
		_documentsAdapter._documentsData.clear();
	}
	
	/**
	 * Appends rather than replaces, so initializeData must run first or documents repeat. The date
	 * sort is newest first and the title sort is A to Z; each one notifies the grid.
	 */
	public void updateData(List<Document> documentsData, boolean sortByDate)
	{
		_documentsAdapter._documentsData.addAll(documentsData);
		
		if (_documentsAdapter.getCount() == 0)
		{
			// No sort runs for an empty list, so the grid is told of the cleared data here.
			_documentsAdapter.notifyDataSetChanged();
			if (_contentSwitcher != null)
			{
				_contentSwitcher.setDisplayedChild(0);
			}
		}
		else
		{
			if (_contentSwitcher != null)
			{
				_contentSwitcher.setDisplayedChild(1);
			}
			
			if (sortByDate)
			{
				_documentsAdapter.sortByDate(false);
			}
			else
			{
				_documentsAdapter.sortByTitle(true);
			}
		}
	}
	
	/**
	 * Re-sorts the current list with the same rules as updateData, without adding documents.
	 */
	public void refresh(boolean sortByDate)
	{
		if (sortByDate)
		{
			_documentsAdapter.sortByDate(false);
		}
		else
		{
			_documentsAdapter.sortByTitle(true);
		}
	}
	
	/**
	 * Exposes the adapter so callers can read or remove documents directly.
	 */
	public DocumentsAdapter getAdapter()
	{
		return _documentsAdapter;
	}
	
	/**
	 * Forwards to the cover of each visible cell; the check on each child's type skips any other
	 * child views.
	 */
	public void avoidNextFlick()
	{
		for (int i = 0; i < _documentsGridView.getChildCount(); i++)
		{
			View v = _documentsGridView.getChildAt(i);
			
			if (v != null && v instanceof DocumentGridItem)
			{
				ProgressiveCoverView cov = ((DocumentGridItem) v)._cover;
				
				if (cov != null)
				{
					cov.avoidNextFlick();
				}
			}
		}
	}
	
	/**
	 * Closes an open action mode when the detail panel appears, so both are never shown together.
	 */
	public void onPanelShown()
	{
		if (_actionMode != null)
		{
			_actionMode.finish();
		}
	}
	
	
	/**
	 * Holds the documents in display order. HomeLayout reads and fills _documentsData directly.
	 */
	public class DocumentsAdapter extends BaseAdapter
	{
		protected List<Document> _documentsData;
		
		public DocumentsAdapter()
		{
			_documentsData = new ArrayList<Document>();
		}
		
		/*
		 * **********************************
		 * AbsListView Adapter
		 * **********************************
		 */
		
		@Override
		public int getCount()
		{
			return _documentsData.size();
		}
		
		@Override
		public Object getItem(int pos)
		{
			return _documentsData.get(pos);
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public long getItemId(int pos)
		{
			// Ids are the document's hashCode widened to long, so documents with equal hashes
			// share an id.
			return getItem(pos).hashCode();
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Cells are recycled: a new DocumentGridItem is built only when the grid offers none
			// to reuse, then bound with reuse.
			if (view == null)
			{
				view = new DocumentGridItem(getContext());
			}
			
			((DocumentGridItem) view).reuse(_documentsData.get(pos));
			
			return view;
		}
		
		
		/*
		 * **********************************
		 * Removal and sorting
		 * **********************************
		 */
		
		public void remove(int pos, boolean clearCacheOnly)
		{
			// With clearCacheOnly the document stays in the list and only DataManager's removal
			// runs. Otherwise the document also leaves the list. Neither case notifies the grid.
			Document toDelete = (Document) getItem(pos);
			
			if (!clearCacheOnly)
			{
				_documentsData.remove(pos);
			}
			
			DataManager.getInstance(getContext()).launchRemoval(toDelete, clearCacheOnly);
		}
		
		public void removeRange(List<Integer> positionsToRemove, boolean clearCacheOnly)
		{
			// Resolves every position to its document before changing the list, so earlier
			// removals cannot shift later positions. removeAll drops every element equal to a
			// chosen document.
			List<Document> docsToRemove = new ArrayList<Document>();
			
			for (Integer position : positionsToRemove)
			{
				Document toDelete = (Document) getItem(position.intValue());
				docsToRemove.add(toDelete);
			}
			
			if (!clearCacheOnly)
			{
				_documentsData.removeAll(docsToRemove);
			}
			
			for (Document document : docsToRemove)
			{
				DataManager.getInstance(getContext()).launchRemoval(document, clearCacheOnly);
			}
		}
		
		public void sort(Comparator<Document> comparator)
		{
			// Collections.sort is stable, so documents that compare equal keep their relative
			// order.
			Collections.sort(_documentsData, comparator);
			notifyDataSetChanged();
		}
		
		public void sortByTitle(final boolean ascending)
		{
			sort(new Comparator<Document>()
			{
				@Override
				public int compare(Document lhs, Document rhs)
				{
					// The comparison ignores case, so "abc" and "ABC" tie. Descending order is
					// obtained by swapping the arguments.
					return ascending
							? MKApplicationUtils.getIssueTitle(lhs).compareToIgnoreCase(MKApplicationUtils.getIssueTitle(rhs))
							: MKApplicationUtils.getIssueTitle(rhs).compareToIgnoreCase(MKApplicationUtils.getIssueTitle(lhs));
				}
			});
		}
		
		public void sortByDate(final boolean ascending)
		{
			sort(new Comparator<Document>()
			{
				@Override
				public int compare(Document lhs, Document rhs)
				{
					// Descending swaps the arguments, so when sorting newest first, documents with
					// no date (0) come last.
					return ascending
							? compareLongs(lhs.getModifiedDate(), rhs.getModifiedDate())
							: compareLongs(rhs.getModifiedDate(), lhs.getModifiedDate());
				}
			});
		}
		
		public boolean hasCache(SparseBooleanArray positions)
		{
			// True if at least one checked position holds an extracted document. Entries whose
			// value is false are skipped.
			boolean hasCache = false;
			
			for (int i = 0; i < positions.size(); i++)
			{
				if (positions.valueAt(i))
				{
					hasCache |= ((Document) getItem(positions.keyAt(i))).isExtracted();
				}
			}
			
			return hasCache;
		}
	}
	
	protected static int compareLongs(long lhs, long rhs)
	{
		// Compares directly instead of subtracting, since lhs - rhs on longs can overflow and flip
		// the sign, e.g. Long.MIN_VALUE - 1.
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}
}
