/*
 * Main library screen, built from a ViewFlipper with four children in a fixed order: 0 is the
 * document grid, 1 is the SD-unmounted message, 2 is the no-documents message, which opens About
 * when tapped, and 3 is the loading spinner. A sliding details panel sits on top of the flipper in
 * a FrameLayout. onCreate asks IndexationManager to copy its search database into the cache folder
 * and registers an unzip listener on the shared ZaveDownloadManager, and onDestroy removes that
 * listener. refreshList copies documents from DataManager into the inherited _documents list and
 * then, on the UI thread, passes them to HomeLayout and chooses which flipper child to show.
 * Whether the details panel is open decides which menu items are visible.
 */
package com.ralvavan.dp.mykiosk.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.home.HomeLayout;
import com.ralvavan.dp.mykiosk.views.DetailsView;
import com.ralvavan.dp.reader.services.search.IndexationManager;
import com.ralvavan.framework.utils.view.ViewFlipperCompat;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;

public class HomeActivity extends MKBaseActivity
        implements AdapterView.OnItemClickListener,
        View.OnLongClickListener
{

    public static final int MENU_LONGCLICK_READ = 1;
    public static final int MENU_LONGCLICK_EDIT = 2;
    public static final int MENU_LONGCLICK_DELETE = 3;
    public static final int MENU_LONGCLICK_DELETE_CACHE = 4;

    /**
     * Built in a field initializer with the activity as its context, so it exists before onCreate
     * runs.
     */
    private IndexationManager _indexationManager = new IndexationManager(this);
    private ZaveDownloadManager.OnUnzipCompleteListener _unzipCompleteListener;


    protected TextView _noZavesError;
    protected TextView _sdErrorMessage;

    protected HomeLayout _homeLayout;
    protected ViewFlipper viewSwitch;

    protected DetailsView _detailsView;

    protected SlidingView _detailsPanel;
    protected ViewGroup _loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same cache path goes to both the database copy and the unzip listener.
        String indexationDBPath = MKConstants.CACHE_FOLDER_PATH;
        _indexationManager.requestDBCopy(indexationDBPath);

        ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(this);

        // The listener goes on the shared ZaveDownloadManager instance, so onDestroy removes it.
        _unzipCompleteListener = _indexationManager.addCompleteUnzipListener(indexationDBPath);
        zaveDownloadManager.addListener(_unzipCompleteListener);
    }

    @Override
    protected void onDestroy()
    {
        ZaveDownloadManager.getInstance(this).removeListener(_unzipCompleteListener);
        super.onDestroy();
    }

    @Override
    protected View buildContentView()
    {
        _homeLayout = new HomeLayout(this, this);
        _homeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _sdErrorMessage = new TextView(this);
        _sdErrorMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // An alpha of 30 out of 255 gives a faint grey backing behind the white bold text.
        _sdErrorMessage.setBackgroundColor(Color.argb(30, 177, 177, 177));
        _sdErrorMessage.setTextColor(Color.WHITE);
        _sdErrorMessage.setTypeface(Typeface.DEFAULT_BOLD);
        _sdErrorMessage.setText(R.string.sd_unmount);
        _sdErrorMessage.setGravity(Gravity.CENTER);

        // Children must keep this add order, because displaySDMounted, onLoadingStart and
        // refreshList switch between them by index 0 to 3.
        viewSwitch = new ViewFlipperCompat(this);
        viewSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        viewSwitch.addView(_homeLayout);
        viewSwitch.addView(_sdErrorMessage);
        viewSwitch.addView(_noZavesError = new TextView(this)
        {
            {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setText(R.string.afdpmk_error_no_zaves);
                setPadding(20, 20, 20, 20);
                setGravity(Gravity.CENTER);
                // The cast assumes the view's context is an MKBaseActivity, which holds here
                // because HomeActivity.this is that context.
                setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((MKBaseActivity) getContext()).startAboutActivity();
                    }
                });
            }
        });
        viewSwitch.addView(_loadingView = new LinearLayout(this)
        {
            {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setPadding(20, 20, 20, 20);
                setGravity(Gravity.CENTER);
                addView(new ProgressBar(HomeActivity.this)
                {
                    {
                        setIndeterminate(true);
                    }
                });
                addView(new TextView(HomeActivity.this)
                {
                    {
                        setText("Loading ZAVES, it may take a few seconds...");
                    }
                });
            }
        });
        // Starts on the loading child (3) until refreshList decides what to show.
        viewSwitch.setDisplayedChild(3);
        return new FrameLayout(this)
        {
            {
                addView(viewSwitch);

                _detailsPanel = new DecoratedSlidingView(HomeActivity.this)
                {
                    {
                        float ratio;

                        // The panel takes 90% of the sliding dimension on phones and 70% on other
                        // devices.
                        if (DeviceUtils.isPhone(getContext()))
                        {
                            ratio = 0.9f;
                        }
                        else
                        {
                            ratio = 0.7f;
                        }
                        boolean isLandscape = !DeviceUtils.isInPortrait(getContext());
                        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        setSlidingSide(isLandscape ? Gravity.RIGHT : Gravity.BOTTOM);
                        // In landscape the ratio applies to width with full height, and in
                        // portrait it applies to height with full width. For example, a tablet in
                        // landscape gets 0.7 of the width and 1.0 of the height.
                        setContentSizeRatio(isLandscape ? ratio : 1.0f, isLandscape ? 1.0f : ratio);
                        setContentView(_detailsView = new DetailsView(getContext()));
                        // Each open or close rebuilds the options menu, and closing also forces
                        // the details view out of edit mode.
                        addStateChangedListener(new SlidingView.Listener()
                        {
                            @Override
                            public void onSlidingViewStateChanged(boolean open)
                            {
                                supportInvalidateOptionsMenu();
                                if (!open)
                                {
                                    _detailsView.forceCloseEdit();
                                }
                            }
                        });
                    }
                };
                addView(_detailsPanel);
                _detailsPanel.setInterpolator(new DecelerateInterpolator());
            }
        };
    }

    /**
     * Rebuilds the details panel for the new orientation, using the same ratio rule as
     * buildContentView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        boolean isLandscape = !DeviceUtils.isInPortrait(this);
        float ratio;

        if (DeviceUtils.isPhone(this))
        {
            ratio = 0.9f;
        }
        else
        {
            ratio = 0.7f;
        }

        // The panel is put into its closed state before the parent handles the change and the
        // sides and sizes are switched.
        _detailsPanel.setState(false, false);
        super.onConfigurationChanged(newConfig);
        _detailsPanel.setContentSizeRatio(isLandscape ? ratio : 1.0f, isLandscape ? 1.0f : ratio);
        _detailsPanel.setSlidingSide(isLandscape ? Gravity.RIGHT : Gravity.BOTTOM);
        // A new DetailsView replaces the old one, so the document it showed is not carried over;
        // the panel needs showDetailPanel again.
        _detailsPanel.setContentView(_detailsView = new DetailsView(this));
    }

    @Override
    public void displaySDMounted(boolean mounted)
    {
        // Can be called before buildContentView has created the flipper, in which case there is
        // nothing to switch yet.
        if (viewSwitch == null)
        {
            return;
        }


        // An unmount shows the SD message unless the no-documents message is on screen. Every
        // other case shows the grid (0), including a mount event that arrives while the spinner is
        // showing.
        if (viewSwitch.getDisplayedChild() != 2 && !mounted)
        {
            viewSwitch.setDisplayedChild(1);
        }
        else
        {
            viewSwitch.setDisplayedChild(0);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open details panel, and only leaves the screen when the panel is
        // hidden.
        if (_detailsPanel.isShown())
        {
            _detailsPanel.hide();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoadingStart()
    {
        // The spinner appears only when no documents are listed yet, so a reload keeps an existing
        // grid visible. The switch is posted to the UI thread.
        if (_documents.size() == 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    viewSwitch.setDisplayedChild(3);
                }
            });
        }
    }

    @Override
    public void onDataChanged(boolean full)
    {
        if (Debug.LOGENABLED)
        {
            Log.w("", " DATA CHANGED : full :" + full);
        }

        super.onDataChanged(full);
        // A full change reloads the list from DataManager, while a partial one asks the layout to
        // refresh with the current filter.
        if (full)
        {
            refreshList();
        }
        else
        {
            _homeLayout.refresh(_filteringByTime);
        }
    }


    @Override
    public void refreshList()
    {
        // The list is refilled on the calling thread, and the layout and flipper are updated
        // afterwards on the UI thread.
        _documents.clear();
        _documents.addAll(DataManager.getInstance(this).getDocuments());
        _homeLayout.initializeData();

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _homeLayout.updateData(_documents, _filteringByTime);
                // Still loading shows the spinner (3). Otherwise an empty list shows the
                // no-documents message (2) and a non-empty one shows the grid (0).
                if (DataManager.getInstance(HomeActivity.this).isLoading())
                {
                    viewSwitch.setDisplayedChild(3);
                }
                else
                {
                    viewSwitch.setDisplayedChild(_documents.isEmpty() ? 2 : 0);
                }
            }
        });
    }


    public void bindAllResources()
    {
        _homeLayout.bindAllResources();
    }

    public void unbindAllResources()
    {
        _homeLayout.unbindAllResources();
    }

    //click on cells

    @Override
    public boolean onLongClick(View v)
    {
        // Consumes long clicks without doing anything else.
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Uses the clicked position as an index into _documents.
        launchReader(_documents.get(position));
    }

    /**
     * Tells the layout a panel is opening, loads the document into the reused details view, slides
     * the panel in and refreshes the menu so its actions hide.
     */
    public void showDetailPanel(Document doc)
    {
        _homeLayout.onPanelShown();
        _detailsView.reuse(doc);
        _detailsPanel.show();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The info and filter actions are hidden while the details panel is shown. The menu must
        // contain both ids, or findItem returns null.
        menu.findItem(R.id.action_info).setVisible(!_detailsPanel.isShown());
        menu.findItem(R.id.action_filter).setVisible(!_detailsPanel.isShown());

        return super.onPrepareOptionsMenu(menu);
    }

    public void hideDetailsPanel()
    {
        _detailsPanel.hide();
        supportInvalidateOptionsMenu();
    }

    /**
     * Date mode calls sortByDate with false and title mode calls sortByTitle with true on the
     * grid's adapter.
     */
    public void toggleFiltering(boolean byDate)
    {
        if (byDate)
        {
            _homeLayout.getAdapter().sortByDate(false);
        }
        else
        {
            _homeLayout.getAdapter().sortByTitle(true);
        }
    }

    @Override
    public void onSettingsShown()
    {
        // Opening settings closes the details panel so the two panels never show together.
        _homeLayout.onPanelShown();
        _detailsPanel.hide();
    }
}
