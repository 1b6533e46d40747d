/*
 * Shows one issue's details in a panel: cover, title with file name, page count, size, type, start
 * date and remaining days, plus read, delete, debug and default-GUI buttons. reuse fills every
 * field for a given Document and only then stores it as _currentModel. The edit toggle swaps two
 * ViewSwitchers between display and edit children; unchecking it writes the title, DRM key and URL
 * metadata back and reports a data change. The button handlers cast the context to HomeActivity,
 * so this view must be created inside that activity.
 */
package com.ralvavan.dp.mykiosk.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.activities.HomeActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.utils.StringUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class DetailsView extends FrameLayout {

	protected ProgressiveCoverView _cover;
	protected TextView _title;
	protected EditText _editTitle;
	protected ToggleButton _editToggle;

	protected TextView _pages;
	protected TextView _size;
	protected TextView _type;
	protected TextView _creation;
	protected TextView _expire;

	protected Button _readButton;
	protected Button _deleteButton;
	protected Button _debugButton;
	protected Button _defaultGUIButton;

	protected EditText _editDrmKey;
	protected EditText _editExternalURL;

	protected ViewSwitcher _contentSwitcher;
	protected ViewSwitcher _titleSwitcher;

	protected Document _currentModel;

	/**
	 * Used by formatDate: the time alone for a date that falls today, the short date otherwise.
	 * The default locale is read when the view is constructed.
	 */
	protected DateFormat _timeFormat = DateFormat.getTimeInstance(
			DateFormat.SHORT, Locale.getDefault());
	protected DateFormat _dateFormat = DateFormat.getDateInstance(
			DateFormat.SHORT, Locale.getDefault());

	public DetailsView(Context context) {
		super(context);
		buildUI();
	}

	private void buildUI() {
		LayoutInflater.from(getContext())
				.inflate(R.layout.afdpmk_details, this);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		_titleSwitcher = (ViewSwitcher) findViewById(R.id.viewFlipperTitle);
		// Prevents the first child from animating when it is first displayed.
		_titleSwitcher.setAnimateFirstView(false);
		_contentSwitcher = (ViewSwitcher) findViewById(R.id.viewFlipperForm);
		_contentSwitcher.setAnimateFirstView(false);

		_title = (TextView) findViewById(R.id.title);
		_cover = (ProgressiveCoverView) findViewById(R.id.coverProgressive);
		_editTitle = (EditText) findViewById(R.id.titleEdit);
		_editToggle = (ToggleButton) findViewById(R.id.editToggle);
		MKApplicationUtils.applyButtonStyle(_editToggle,
				getResources().getColor(R.color.afdpmk_actionbar_bg));
		_editToggle.setChecked(false);
		_editToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Opening edit uses push-right animations and closing uses push-left.
						// Child 1 of each switcher is the edit form and child 0 is the read-only
						// display.
						_titleSwitcher.setInAnimation(getContext(),
								isChecked ? R.anim.af_pushright_in
										: R.anim.af_pushleft_in);
						_titleSwitcher.setOutAnimation(getContext(),
								isChecked ? R.anim.af_pushright_out
										: R.anim.af_pushleft_out);
						_contentSwitcher
								.setInAnimation(
										getContext(),
										isChecked ? R.anim.af_pushright_in
												: R.anim.af_pushleft_in);
						_contentSwitcher
								.setOutAnimation(
										getContext(),
										isChecked ? R.anim.af_pushright_out
												: R.anim.af_pushleft_out);

						_titleSwitcher.setDisplayedChild(isChecked ? 1 : 0);
						_contentSwitcher.setDisplayedChild(isChecked ? 1 : 0);

						// If we are closing edit, we are requested to save
						// title if changed
						if (!isChecked && _currentModel != null) {
							MetaDataPersistance.release();
							MetaDataPersistance persistance = MKApplicationUtils
									.getPersistance(_currentModel);
							if (persistance != null) {
								// save title ONLY if changed
								if (!_editTitle.getText().toString().equals(
										MKApplicationUtils.getIssueTitle(_currentModel))) {
									persistance.addMetaData("Title",
											_editTitle.getText().toString());
								}

								// simulate new title setting (force ellipsis)
								updateTitles(_currentModel);

								// Key is always updated, even if the value has
								// not changed
								persistance.addMetaData("Key",
										_editDrmKey.getText().toString());
								// Like Key, the URL is written on every close, whether or not it
								// changed. The data change is then posted once save has run.
								persistance.addMetaData("ZaveUrl", _editExternalURL.getText().toString());

								persistance.save();
								DataManager.getInstance(getContext())
										.postDataChanged(false);
								// Hides the keyboard and clears focus from the title field after a
								// successful save.
								InputMethodManager imm = (InputMethodManager) getContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										_editTitle.getWindowToken(), 0);
								_editTitle.clearFocus();
							} else {
								// If no persistence object is available, nothing is written and
								// only the toast appears; the switchers have already returned to
								// the display side.
								Toast.makeText(getContext(),
										R.string.afdpmk_details_error_persistance,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		_pages = (TextView) findViewById(R.id.pageCount);
		_size = (TextView) findViewById(R.id.size);
		_type = (TextView) findViewById(R.id.type);
		_creation = (TextView) findViewById(R.id.creation);
		_expire = (TextView) findViewById(R.id.expire);

		_readButton = (Button) findViewById(R.id.read);
		MKApplicationUtils.applyButtonStyle(_readButton, getResources()
				.getColor(R.color.afdpmk_actionbar_bg));
		_readButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HomeActivity mkBase = ((HomeActivity) getContext());
				mkBase.hideDetailsPanel();
				// The reader is launched 125 ms after the panel is hidden, using whatever
				// _currentModel holds at that moment.
				_readButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Clears the debug and default-GUI flags, which the other buttons OR into
						// the existing value and which would otherwise stay set.
						_currentModel.setLaunchFlags(0);
						mkBase.launchReader(_currentModel);
					}

				}, 125l);

			}
		});

		_deleteButton = (Button) findViewById(R.id.delete);
		MKApplicationUtils.applyButtonStyle(_deleteButton, getResources()
				.getColor(R.color.afdpmk_delete_button));
		_deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts removal of the shown document with false as the second argument, then
				// closes the panel.
				DataManager.getInstance(getContext()).launchRemoval(
						_currentModel, false);
				((HomeActivity) getContext()).hideDetailsPanel();
			}
		});

		_debugButton = (Button) findViewById(R.id.debug);
		MKApplicationUtils.applyButtonStyle(_debugButton, getResources()
				.getColor(R.color.afdpmk_debug_button));
		_debugButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HomeActivity mkBase = ((HomeActivity) getContext());
				mkBase.hideDetailsPanel();
				_readButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						// launch flag 1: debug mode
						_currentModel.setLaunchFlags(_currentModel
								.getLaunchFlags() | Document.LAUNCH_FLAG_DEBUG);
						mkBase.launchReader(_currentModel);
					}

				}, 125l);

			}
		});

		_defaultGUIButton = (Button) findViewById(R.id.default_gui);
		MKApplicationUtils.applyButtonStyle(_defaultGUIButton, getResources()
				.getColor(R.color.afdpmk_debug_button));
		_defaultGUIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HomeActivity mkBase = ((HomeActivity) getContext());
				mkBase.hideDetailsPanel();
				_defaultGUIButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						// launch flag 2: default GUI
						_currentModel.setLaunchFlags(_currentModel
								.getLaunchFlags() | Document.LAUNCH_FLAG_IGNORE_GUIXML);
						mkBase.launchReader(_currentModel);
					}

				}, 125l);

			}
		});

		_editDrmKey = (EditText) findViewById(R.id.editDRMKey);
        _editExternalURL = (EditText) findViewById(R.id.editURL);

		// ensure paddings are kept on title|edit switching
		Rect padding = new Rect();
		// Copies the edit field's background padding onto the plain title so the text stays in the
		// same place when the switcher flips.
		_editTitle.getBackground().getPadding(padding);
		_title.setPadding(padding.left, padding.top, padding.right,
				padding.bottom);
	}

	/**
	 * Titles and file names longer than 32 characters are cut to 32 characters plus an ellipsis.
	 * For example, a 40-character title shows as its first 32 characters followed by "…", and a
	 * 32-character title is unchanged. The display reads "title (filename)", while the edit field
	 * gets the full title.
	 */
	public void updateTitles(Document model) {
		String issueTitle = MKApplicationUtils.getIssueTitle(model);
		String title = issueTitle;
		if (title.length() > 32)
			title = title.substring(0, 32) + "…";
		String filename = model.getFileName();
		if (filename.length() > 32)
			filename = filename.substring(0, 32) + "…";
		_title.setText(title + " (" + filename + ")");
		_editTitle.setText(issueTitle);
	}

	/**
	 * Clears _currentModel and removes the switcher animations first, so unchecking the toggle
	 * neither saves nor animates. The new model is stored only after every field has been filled.
	 */
	public void reuse(final Document model) {
		_currentModel = null;

		_editToggle.setChecked(false);
		_titleSwitcher.setInAnimation(null);
		_titleSwitcher.setOutAnimation(null);
		_contentSwitcher.setInAnimation(null);
		_contentSwitcher.setOutAnimation(null);

		_cover.reuse(model, true);
		updateTitles(model);
		// A page count of -1 shows the "unknown" string instead of a number.
		_pages.setText(model.getPageCount() != -1 ? String.valueOf(model
				.getPageCount()) : getContext().getString(
				R.string.afdpmk_type_unknown));
		_size.setText(StringUtils.getSmallTextForDataSize(model.getSize()));
		_type.setText(model.getType().toString(getContext()));

		_creation.setText(formatDate(DataManager.getInstance(getContext())
				.getStartDate(model)));

		int remaining = DataManager.getInstance(getContext()).getRemainingDays(
				model);
		// A positive count uses the plural text, and zero or less uses the zero text. Color is
		// chosen separately: 0 gets the expired color, below 7 the expire-soon color, and 7 or
		// more the ok color. For example, 3 shows "soon", and -2 shows the zero text in the
		// expire-soon color.
		if (remaining > 0) {
			_expire.setText(getResources().getQuantityString(
					R.plurals.afdpmk_details_remaining_value, remaining,
					remaining));
		} else {
			_expire.setText(getResources().getString(
					R.string.afdpmk_details_remaining_value_zero));
		}
		if (remaining == 0) {
			_expire.setTextColor(getResources().getColor(
					R.color.afdpmk_item_expired));
		} else if (remaining < 7) {
			_expire.setTextColor(getResources().getColor(
					R.color.afdpmk_item_expire_soon));
		} else {
			_expire.setTextColor(getResources().getColor(
					R.color.afdpmk_item_ok));
		}

		MetaDataPersistance persistance = MKApplicationUtils
				.getPersistance(model);
		if (persistance != null) {
			Map<String, String> data = persistance.getData();
			// Fills the edit fields from the stored "Key" and "ZaveUrl" entries, the same keys
			// that closing edit writes back.
			_editDrmKey.setText(data.get("Key"));
            _editExternalURL.setText(data.get("ZaveUrl"));
		} else {
			Toast.makeText(getContext(),
					R.string.afdpmk_details_error_persistance,
					Toast.LENGTH_SHORT).show();
		}

		// Resets both switchers after the fields are filled and before the model is stored.
		forceCloseEdit();
		_currentModel = model;
	}

	/**
	 * Compares year and day-of-year in the default time zone. A timestamp from earlier today shows
	 * the time only; the same calendar day in an earlier year shows the date.
	 */
	public String formatDate(long date) {
		Calendar target = new GregorianCalendar();
		Calendar now = new GregorianCalendar();
		target.setTimeInMillis(date);
		if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& target.get(Calendar.DAY_OF_YEAR) == now
						.get(Calendar.DAY_OF_YEAR)) {
			return _timeFormat.format(target.getTime());
		}
		return _dateFormat.format(target.getTime());
	}

	public void forceCloseEdit() {
		MKApplicationUtils.resetViewSwitcher(_titleSwitcher);
		MKApplicationUtils.resetViewSwitcher(_contentSwitcher);
	}

}
