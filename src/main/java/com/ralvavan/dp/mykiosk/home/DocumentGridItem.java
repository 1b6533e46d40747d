/*
 * Shows one Document as a grid cell: a cover with download progress, a tappable strip with an info
 * icon and two-line title, an added-date line and a days-left line. The constructor calls buildUI
 * once to create the whole view tree and keeps the parts that change in fields. The adapter calls
 * reuse each time it hands the cell a new row, and reuse rebinds those parts. Tapping the strip
 * passes the bound document to HomeActivity's detail panel, so the context must be a HomeActivity.
 * bindAllResources and unbindAllResources forward load and pause to the cover for the owning
 * layout.
 */
package com.ralvavan.dp.mykiosk.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.activities.HomeActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.views.ProgressiveCoverView;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DocumentGridItem extends FrameLayout
{
	/**
	 * Short, locale-dependent formats used by formatDate: the time format for dates that fall
	 * today, the date format otherwise.
	 */
	protected DateFormat _timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	protected DateFormat _dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	
	/**
	 * Document last passed to reuse. The strip's click handler reads it, and reuse compares
	 * against it to decide whether the cover must be reloaded. It stays null until the first
	 * non-null reuse.
	 */
	protected Document _boundModel;
	
	protected TextView _title;
	protected TextView _expiration;
	protected TextView _date;
	
	protected ImageView _infoIcon;
	
	protected ProgressiveCoverView _cover;
	/**
	 * Indeterminate spinner over the cover, shown only while a disabled document has no progress
	 * yet.
	 */
	protected ProgressBar _spinner;
	
	protected LinearLayout _titleGroup;
	
	public DocumentGridItem(Context context)
	{
		super(context);
		buildUI();
	}
	
	protected void buildUI()
	{
		// 5 dp in pixels, used as the column padding and, halved, as the title padding.
		final int margin = Pixels.convertDipsToPixels(5);
		
		// AbsListView params, because the adapter returns this view directly as a grid cell.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		
		// A StateListDrawable matches states in the order they were added, so pressed and
		// activated are tested before the wildcard normal box.
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.afdpmk_box_pressed));
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
		// The activated state, which marks a checked cell in the grid's multi-choice mode, only
		// exists from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) stateListDrawable.addState(new int[] { android.R.attr.state_activated }, getResources().getDrawable(R.drawable.afdpmk_box_active));
		stateListDrawable.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.afdpmk_box_normal));
		
		AQViewUtils.setBackgroundDrawable(this, stateListDrawable);
		
		// The outer frame stacks the content column and, on Honeycomb and later, a delete badge
		// over its top-right corner.
		addView(new FrameLayout(getContext())
		{
			{
				setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
				addView(new LinearLayout(getContext())
				{
					{
						setPadding(margin, margin, margin, margin);
						setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						setOrientation(LinearLayout.VERTICAL);
						setGravity(Gravity.CENTER);
						
						addView(new FrameLayout(getContext())
						{
							{
								setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
								
								addView(_cover = new ProgressiveCoverView(getContext())
								{
									{
										// Fixed 192 dp cover height, so cells keep the same size
										// whatever the cover image.
										setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(192)));
									}
								});
								
								addView(_spinner = new ProgressBar(getContext())
								{
									{
										setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(40), Pixels.convertDipsToPixels(40), Gravity.CENTER));
										
										setIndeterminate(true);
										// Tints the spinner with the cover progress colour;
										// SRC_ATOP keeps the drawable's own shape.
										getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.afdpmk_cover_progress_tint), Mode.SRC_ATOP);
									}
								});
							}
						});
						
						addView(new LinearLayout(getContext())
						{
							{
								setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
								setGravity(Gravity.CENTER);
								
								AQViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.af_rounded_rect_10));
								// Starts with a transparent filter, so the rounded background is
								// invisible until pressed.
								getBackground().setColorFilter(Color.TRANSPARENT, Mode.SRC);
								
								// A tap on this strip opens the detail panel and does not reach
								// the grid's item click, which launches the reader. The cast fails
								// if the context is not a HomeActivity.
								setOnClickListener(new View.OnClickListener()
								{	
									@Override
									public void onClick(View v)
									{
										((HomeActivity) getContext()).showDetailPanel(_boundModel);
									}
								});
								
								// Tints the strip while pressed and clears the tint on release.
								// Returning false leaves the events to the click listener.
								setOnTouchListener(new View.OnTouchListener()
								{	
									@Override
									public boolean onTouch(View v, MotionEvent event)
									{
										switch (event.getActionMasked())
										{
										case MotionEvent.ACTION_DOWN:
											v.getBackground().setColorFilter(getResources().getColor(R.color.afdpmk_item_pressed_bg), Mode.SRC_ATOP);
											return false;
											
										// Falls through, so a cancelled press is cleared the same
										// way as a release.
										case MotionEvent.ACTION_CANCEL:							
											
										case MotionEvent.ACTION_UP:
											v.getBackground().setColorFilter(Color.TRANSPARENT, Mode.SRC);
											return false;
											
										default:
											return false;
										}
									}
								});
								
								addView(_infoIcon = new ImageView(getContext())
								{
									{
										setImageResource(R.drawable.afdpmk_info);
										// Default tint; reuse replaces it with the colour for the
										// document's expiry band.
										setColorFilter(getResources().getColor(R.color.afdpmk_actionbar_bg));
										
										int iconSize = Pixels.convertDipsToPixels(32);
										// Weight 0 keeps the icon at 32 dp, and the title's weight
										// 1 takes the remaining width.
										setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize, 0));
										((LinearLayout.LayoutParams) getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
									}
								});
								
								addView(_title = new TextView(getContext())
								{
									{
										setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
										setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
										setTextSize(14);
										setTextColor(getResources().getColor(R.color.afdpmk_cover_title_color));
										setTypeface(null, Typeface.BOLD);
										setGravity(Gravity.CENTER);
										// Two fixed lines give every cell the same height. Longer
										// titles end with an ellipsis.
										setLines(2);
										setEllipsize(TextUtils.TruncateAt.END);
									}
								});
							}
						});
						
						addView(_date = new TextView(getContext())
						{
							{
								setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								setEllipsize(TextUtils.TruncateAt.END);
								setSingleLine(true);
								setGravity(Gravity.CENTER);
								setTextSize(12);
							}
						});
						
						addView(_expiration = new TextView(getContext())
						{
							{
								setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								setEllipsize(TextUtils.TruncateAt.END);
								setSingleLine(true);
								setTextColor(getResources().getColor(R.color.afdpmk_cover_expiration_color));
								setGravity(Gravity.CENTER);
								setTextSize(12);
							}
						});
					}
				});
				
				// The delete badge relies on the activated state, so it is only added where that
				// state exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					addView(new ImageView(getContext())
					{
						{
							int deleteIconSize = Pixels.convertDipsToPixels(60);
							setLayoutParams(new FrameLayout.LayoutParams(deleteIconSize, deleteIconSize, Gravity.TOP | Gravity.RIGHT));
								
							// The badge shows the delete icon only while the cell is activated,
							// and a transparent drawable otherwise.
							StateListDrawable deleteDrawable = new StateListDrawable();
							deleteDrawable.addState(new int[] { android.R.attr.state_activated }, getResources().getDrawable(R.drawable.afdpmk_delete));
							deleteDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
							
							setImageDrawable(deleteDrawable);
						}
					});
				}
			}
		});
	}
	
	/*
	 * **********************************
	 * Reuse
	 * **********************************
	 */
	
	public void reuse(Document document)
	{
		// A null document leaves the cell showing whatever it was bound to before.
		if (document == null) return;
		// A row already bound to an equal document keeps its cover; its title and state are refreshed.
		boolean sameModel = document.equals(_boundModel);
		
		this._boundModel = document;
		
		if (!sameModel) _cover.reuse(document, false);
		
		// There are three download cases. A disabled document with no progress shows the spinner
		// over an empty cover. Any progress shows the fraction of files done, e.g. 3 of 12 gives
		// 0.25. Otherwise the cover is full.
		if (!document.isEnabled() && document.getProgress() == 0)
		{
			_spinner.setVisibility(View.VISIBLE);
			_cover.setProgress(0f);
		}
		else if (document.getProgress() != 0)
		{
			_spinner.setVisibility(View.GONE);
			_cover.setProgress((float) document.getProgress() / (float) document.getnOfFiles());
		}
		else
		{
			_spinner.setVisibility(View.GONE);
			_cover.setProgress(1f);
		}
		
		_title.setText(MKApplicationUtils.getIssueTitle(document));
		
		// A modified date of 0 means no date is known, so the line is hidden.
		if (document.getModifiedDate() != 0)
		{
			_date.setVisibility(View.VISIBLE);
			_date.setText(getResources().getString(R.string.afdpmk_cab_item_added, formatDate(document.getModifiedDate())));
		}
		else
		{
			_date.setVisibility(View.GONE);
		}
						
		int daysRemaining = DataManager.getInstance(getContext()).getRemainingDays(document);
		
		// Positive counts use the plural resource, e.g. 3 picks the plural form filled with 3.
		// Zero and negative counts use the separate zero string.
		if (daysRemaining > 0)
		{
			_expiration.setText(getResources().getQuantityString(R.plurals.afdpmk_item_timeleft, daysRemaining, daysRemaining));
		}
		else
		{
			_expiration.setText(getResources().getString(R.string.afdpmk_item_timeleft_zero));
		}
		
		// Three colour bands. Exactly 0 is expired: empty cover in the expired tint. Below 7,
		// negatives included, is expiring soon. 7 or more is fine. These setProgress calls run
		// after the download branch, so they set the cover's final progress.
		if (daysRemaining == 0)
		{
			_infoIcon.setColorFilter(getResources().getColor(R.color.afdpmk_item_expired));
			_title.setTextColor(getResources().getColor(R.color.afdpmk_item_expired));
			
			_cover.setProgress(0f);
			_cover.setProgressColor(getResources().getColor(R.color.afdpmk_cover_progress_tint_expired));
		}
		else if (daysRemaining < 7)
		{
			_infoIcon.setColorFilter(getResources().getColor(R.color.afdpmk_item_expire_soon));
			_title.setTextColor(getResources().getColor(R.color.afdpmk_item_expire_soon));
			
			_cover.setProgress(1f);
			_cover.setProgressColor(getResources().getColor(R.color.afdpmk_cover_progress_tint));
		}
		else
		{
			_infoIcon.setColorFilter(getResources().getColor(R.color.afdpmk_item_ok));
			_title.setTextColor(getResources().getColor(R.color.afdpmk_item_ok));
			
			_cover.setProgress(1f);
			_cover.setProgressColor(getResources().getColor(R.color.afdpmk_cover_progress_tint));
		}
	}
	
	/**
	 * Checks whether millis falls on the current calendar day, meaning the same year and day of
	 * year in the default time zone. If so it returns only the short time, otherwise the short
	 * date. A document added this morning shows its hour; one added yesterday shows its date.
	 */
	public String formatDate(long millis)
	{
		Calendar calendarNow = new GregorianCalendar();
		Calendar calendarThen = new GregorianCalendar();
		calendarThen.setTimeInMillis(millis);
		
		if (calendarThen.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR) && calendarThen.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR))
		{
			return _timeFormat.format(calendarThen.getTime());
		}
		else
		{
			return _dateFormat.format(calendarThen.getTime());
		}
	}
	
	/**
	 * Called by HomeLayout for each visible cell to start the cover loading.
	 */
	public void bindAllResources()
	{
		_cover.load();
	}
	
	/**
	 * Counterpart of bindAllResources, pausing the cover.
	 */
	public void unbindAllResources()
	{
		_cover.pause();
	}
}
