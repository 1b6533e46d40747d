/*
 * Shared base for the kiosk's screens. It builds a root frame that holds the subclass content with
 * a sliding settings panel on top. It ties the embedded HTTP upload server, the download manager
 * and the external-storage receiver into the activity lifecycle. A document goes through
 * launchReader, which checks device provisioning and expiry, then either unzips it through
 * UnzipActivity (whose result returns in onActivityResult and calls start) or calls start
 * directly. start configures a ReaderFactory and may queue a progressive multipart download first.
 * onCreate creates the managers and views the other methods use, and onResume re-registers what
 * onPause removes.
 */
package com.ralvavan.dp.mykiosk.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.publisher.OnAllPurchasesResetListener;
import com.ralvavan.dp.connection.listener.publisher.OnAssetsRetrievedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceAddedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceRemovedListener;
import com.ralvavan.dp.connection.model.AssetInfo;
import com.ralvavan.dp.mykiosk.LocaleSettings;
import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.MKDownloadManager;
import com.ralvavan.dp.mykiosk.MKReaderNotificationReceiver;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.AccountManager;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.EducationDataManager;
import com.ralvavan.dp.mykiosk.dal.SettingsManager;
import com.ralvavan.dp.mykiosk.dal.UnzipNotifier;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.search.SearchFragment;
import com.ralvavan.dp.mykiosk.views.SettingsView;
import com.ralvavan.dp.mykiosk.webserver.WSHTTPService;
import com.ralvavan.dp.mykiosk.webserver.request.listener.FileUploadListener;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.library.tincan.WebServerRequestController;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;
import com.ralvavan.utils.web.stream.ZaveStreamManager;
import com.ralvavan.utils.widgets.MetaDataView;
import com.ralvavan.utils.zave.DownloadRequest;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.zip.UnzipActivity;
import com.ralvavan.zip.UnzipService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity implements every listener itself, so it is handed as the callback to the settings
 * view, dialogs, web server, reader factory and account manager. Subclasses supply the content
 * view, the storage-state display and list refreshing.
 */
public abstract class MKBaseActivity extends AppCompatActivity implements DataManager.DataManagerListener, CompoundButton.OnCheckedChangeListener, DialogUtils.SimpleQuestionListener, View.OnClickListener, WSHTTPService.OnWSHTTPServiceListener, FileUploadListener, IReaderFactory.EventsListener<Intent>, OnTestDeviceAddedListener, OnTestDeviceRemovedListener, OnAllPurchasesResetListener, OnConnectionEstablishedListener, OnAssetsRetrievedListener {

    /**
     * Receiver for media mount, unmount and eject. It is non-null only while registered: it is
     * created in onCreate and onResume and cleared in onPause.
     */
    private BroadcastReceiver mSDUpReceiver;
    private SettingsManager _settings;
    protected AccountManager _accountManager;
    protected EducationDataManager _educationDataManager;
    private SettingsView _settingsView;
    /**
     * Data tag for error dialogs. showErrorDialog passes it with null in the listener position, so
     * no answer from such a dialog is routed to dialogResponse.
     */
    private static final String DIALOG_ERROR = "DialogError";
    /**
     * Intent extra holding a URL; handleIntent passes it to the download manager.
     */
    public static final String EXTRA_DOWNLOAD_ZAVE = "ExtraDownloadZave";
    /**
     * Intent extra holding a path or URL; handleIntent adds it to DataManager as an external
     * document.
     */
    public static final String EXTRA_EXTERNAL_ZAVE = "ExtraExternalZave";
    /**
     * Request code for UnzipActivity; onActivityResult only acts on this value.
     */
    private static final int REQUEST_CODE_UNZIP = 6000;
    private MKDownloadManager _mkDownloadManager;

    private SlidingView _settingsPanel;
    /**
     * Sort mode toggled by the filter menu item: true sorts by time, false by name.
     */
    protected boolean _filteringByTime = true;
    protected FrameLayout _rootLayout;
    /**
     * Starts empty in onCreate; the search fragment is given this same list reference.
     */
    protected List<Document> _documents;
    /**
     * Zip document most recently sent to UnzipActivity by launchReader.
     */
    protected Document _unzippedDoc;
    /**
     * Set by start before the reader factory runs, so a second tap cannot launch twice. It is
     * cleared in onResume and when document-type detection fails.
     */
    protected boolean _launchingReader = false;

    /**
     * These four strings are passed as dialog data, and dialogResponse compares the answer's data
     * against the back-press tags with equals.
     */
    public static final String ACTION_BACK_SERVER_RUNNING = "ActionBackServerRunning";
    public static final String ACTION_BACK_UNZIP_RUNNING = "ActionBackUnzipRunning";
    public static final String ACTION_BACK_SERVER_AND_UNZIP_RUNNING = "ActionBackServerAndUnzipRunning";
    public static final String ACTION_DELETE = "ActionDelete";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Necessary to support remote debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Bit test on the application flags; web contents debugging is only turned on for
            // debuggable builds.
            if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // create or load data
        DataManager.getInstance(this);

        // Fails fast when the publisher URL resource is missing or empty, before any manager is
        // created.
        if(TextUtils.isEmpty(getString(R.string.avepublishing_publisher_url))) {
            throw new RuntimeException("AvePublishing URL not in resources or empty...");
        }
        // The base URL comes from LocaleSettings rather than from the resource checked above; this
        // activity receives the account callbacks.
        _accountManager = new AccountManager(this, LocaleSettings.getInstance(getApplicationContext()).getDigitalPublishingURL(), this);
        _educationDataManager = new EducationDataManager(this);

        // The download manager must exist before handleIntent, which may call downloadFile on it.
        _mkDownloadManager = new MKDownloadManager(this);

        ZaveStreamManager.initializePoorInstance(this);

        // Runs before _documents and _settings are set; handleIntent only touches the download
        // manager and DataManager.
        handleIntent();

        _documents = new ArrayList<>();
        _settings = new SettingsManager(this);

        // Static service settings: the class opened from the server notification, and the folder
        // the server works in.
        WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF = HomeActivity.class;
        WSHTTPService.WORKING_PATH_SERVER = MKConstants.PATH_DIR;
        // The service holds a single static listener, so the most recent activity to set it
        // receives the callbacks.
        WSHTTPService.setOnWSHTTPServiceListener(this);

        // onResume calls this again. createSDReceivers unregisters any existing receiver first, so
        // the receiver is never registered twice.
        createSDReceivers();

        // buildUI creates _settingsView, so it must run before the toggle calls below.
        buildUI();

        // The server starts automatically only when Wi-Fi is connected and the saved setting is
        // on. The toggle is disabled until onWebServerStarted checks it. Otherwise the toggle
        // shows off and the saved setting is left unchanged.
        if (MKApplicationUtils.isWifiConnected(this) && isServerHTTPEnable()) {
            _settingsView.disableServerToggleButton();
            enableWebServer();
        } else {
            _settingsView.checkServerToggleButton(false);
        }
    }

    @Override
    protected void onDestroy() {
        // The static slot and the server's upload listener outlive this screen.
        WSHTTPService.removeOnWSHTTPServiceListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets handleIntent, which reads getIntent, see the new extras
        // instead of reprocessing the original launch intent.
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    /**
     * Each extra is handled on its own, so an intent carrying both starts a download and also adds
     * an external document. A null intent or null extras does nothing.
     */
    protected void handleIntent(){
        if (getIntent() != null && getIntent().getExtras() != null) {
            String zaveUrl = getIntent().getExtras().getString(EXTRA_DOWNLOAD_ZAVE);
            String zavePathOrUrl = getIntent().getExtras().getString(EXTRA_EXTERNAL_ZAVE);

            if (zaveUrl != null) {
                _mkDownloadManager.downloadFile(zaveUrl);
            }
            if(zavePathOrUrl != null){
                DataManager.getInstance(this).addExternalDocument(zavePathOrUrl);
            }
        }
    }


    /* ************************
     * UI Building
	 ***************************/

    protected void buildUI() {
        // Creating root view, which will hold content and settings panel as front panels
        _rootLayout = new FrameLayout(this);
        // The root fills the screen; it is not yet attached to a parent when these params are set.
        _rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _rootLayout.setBackgroundColor(getResources().getColor(R.color.afdpmk_bg));

        // If child class want to add rootLayout parent class must return value, if not rootlayout is used as rootView
        View viewContent = buildContentView();

        // A null content view leaves the root holding only the settings panel.
        if (viewContent != null) {
            viewContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            _rootLayout.addView(viewContent);
        }

        // Creating settings panel. It's configuration may depend on device (phone, tablette) & orientation
        _settingsPanel = new DecoratedSlidingView(this) {
            {
                // Example: a phone in landscape gets 90% width, full height, sliding from the
                // right. A tablet in portrait gets full width, 70% height, sliding from the
                // bottom.
                float ratio = DeviceUtils.isPhone(getContext()) ? .90f : .70f;
                boolean shouldHandleWidth = !DeviceUtils.isInPortrait(getContext());
                setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                setContentSizeRatio(shouldHandleWidth ? ratio : 1f, shouldHandleWidth ? 1f : ratio);
                setSlidingSide(shouldHandleWidth ? Gravity.RIGHT : Gravity.BOTTOM);
                // The activity is passed as both the context and the callback of the settings
                // view; _settingsView stays null until this runs.
                _settingsView = new SettingsView(MKBaseActivity.this, MKBaseActivity.this);
                setContentView(_settingsView);
                addStateChangedListener(new SlidingView.Listener() {
                    @Override
                    public void onSlidingViewStateChanged(boolean isShown) {
                        // Re-running onPrepareOptionsMenu hides the filter and info items while
                        // the panel is open and shows them again when it closes.
                        supportInvalidateOptionsMenu();
                    }
                });
            }
        };

        _settingsPanel.setInterpolator(new DecelerateInterpolator());
        // Added after the content so the panel is drawn above it.
        _rootLayout.addView(_settingsPanel);

        // The root is set here and set once more in onDataChanged after the first completed load.
        setContentView(_rootLayout);
        // The soft keyboard stays hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    protected abstract View buildContentView();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The panel state is reset, then the same phone/tablet and orientation rules as buildUI
        // are reapplied for the new configuration.
        _settingsPanel.setState(false, false);
        float ratio = DeviceUtils.isPhone(this) ? .90f : .70f;
        boolean shouldHandleWidth = !DeviceUtils.isInPortrait(this);
        _settingsPanel.setContentSizeRatio(shouldHandleWidth ? ratio : 1f, shouldHandleWidth ? 1f : ratio);
        _settingsPanel.setSlidingSide(shouldHandleWidth ? Gravity.RIGHT : Gravity.BOTTOM);
        super.onConfigurationChanged(newConfig);
    }


    /* ************************
     * Override life cycle
	 ***************************/

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause.
        _mkDownloadManager.register();
        // onPause unregisters the media receiver, so it is registered again here.
        createSDReceivers();

        // Returning to this screen, for example from the reader, allows another launch.
        _launchingReader = false;

        DataManager dataManager = DataManager.getInstance(this);
        // The activity becomes DataManager's listener again on each resume.
        dataManager.setListener(this);
        // A false result from checkWorkingFolder leads to a full load when storage is mounted; a
        // true result only refreshes the mounted display.
        if(!dataManager.checkWorkingFolder()){
            checkMediaAndLoad();
        }else{
            displaySDMounted(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
        }
    }

    /**
     * Loads the legacy and current folders only when the storage state is exactly MEDIA_MOUNTED,
     * so read-only media count as unavailable. The display is updated in both cases and the same
     * flag is returned.
     */
    private boolean checkMediaAndLoad(){
        boolean sdAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdAvailable) {
            DataManager.getInstance(this).load(this, MKConstants.PATH_DIR_LEGACY, MKConstants.PATH_DIR);
        }
        displaySDMounted(sdAvailable);
        return sdAvailable;
    }

    public abstract void displaySDMounted(boolean isSDMounted);

    @Override
    protected void onPause() {
        // If an unzip is still running as the screen pauses, the service is given a notifier
        // listener.
        if (UnzipService.isRunning()) {
            UnzipService.addListener(UnzipNotifier.getInstance(UnzipService.getInstance()));
        }
        // Data is saved on every pause.
        DataManager.getInstance(this).save();
        super.onPause();
        _mkDownloadManager.unregister();
        // Unregistered here so the receiver is not active while paused; onResume registers a new
        // one.
        resetSDReceivers();
    }

	/* ************************
     * Manage activities
	 ***************************/

    public void showErrorDialog(final String error) {
        // No dialog is shown once the activity is finishing. Posting to the UI thread lets
        // background callbacks call this.
        if(!isFinishing()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showSimpleQuestionDial(MKBaseActivity.this,
                            android.R.drawable.ic_dialog_alert,
                            MKBaseActivity.this.getString(R.string.dialog_warning_title),
                            error,
                            MKBaseActivity.this.getString(R.string.dialog_btn_ok),
                            null, null, DIALOG_ERROR);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            // On success, "ZipPathResult" identifies the document and "result" is the extraction
            // folder. The document is marked extracted, given that path, and then started.
            case REQUEST_CODE_UNZIP:
                if (resultCode == RESULT_OK) {
                    String path = result.getExtras().getString("result");
                    String zipPath = result.getExtras().getString("ZipPathResult");

                    DataManager.getInstance(this).setExtractedStateForDoc(zipPath, true);
                    DataManager.getInstance(this).setUnzipPathForDoc(zipPath,path);

                    Document unzippedDoc = DataManager.getInstance(this).getDocumentForPath(zipPath);
                    start(unzippedDoc);
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled result may carry no intent, for example when the user backs out,
                    // so the error dialog is shown only when extras exist.
                    if(result != null && result.getExtras() != null){
                        String errorMessage = result.getExtras().getString("ResultError");
                        showErrorDialog(errorMessage);
                    }
                }
                break;
        }
    }

    @Override
    public void onDocTypeDetermined(Intent intent) {
        startService(new Intent(this, MKReaderNotificationReceiver.class));
        // A factory intent that resolves to the public reader class is redirected to
        // ReaderPrivateActivity, keeping its extras.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
            intent.setClass(this, ReaderPrivateActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onDocTypeDeterminationException(Exception e) {
        String errorMessage = this.getString(R.string.afdpreader_fatal_error_cant_find_reader);
        String msg = String.format(errorMessage, e.getMessage());
        DialogUtils.showSimpleDialog(this, -1, this.getString(R.string.afdpreaderengine_dialog_title_error), msg, null);
        e.printStackTrace();
        // Clearing the guard lets the user try to open a document again after the failure.
        _launchingReader = false;
    }

    @Override
    public void onBackPressed() {

        // The checks run in this order: unzip and server both running, unzip only, panel open,
        // server running off the About screen, then normal back. Example: with the server running
        // and the panel open, the first press closes the panel and the next press asks the
        // question.
        if (UnzipService.isRunning() && WSHTTPService.isWebServiceRunning()){
            DialogUtils.showSimpleQuestionDial(this,
                    android.R.drawable.ic_popup_sync,
                    this.getString(R.string.dialog_warning_title),
                    this.getString(R.string.dialog_warning_finish_with_task_and_server_running),
                    this.getString(R.string.dialog_btn_yes),
                    this.getString(R.string.dialog_btn_no),
                    this, ACTION_BACK_SERVER_AND_UNZIP_RUNNING);
        } else if(UnzipService.isRunning()){
            DialogUtils.showSimpleQuestionDial(this,
                    android.R.drawable.ic_popup_sync,
                    this.getString(R.string.dialog_warning_title),
                    this.getString(R.string.dialog_warning_finish_with_task_running),
                    this.getString(R.string.dialog_btn_yes),
                    this.getString(R.string.dialog_btn_no),
                    this, ACTION_BACK_UNZIP_RUNNING);
        } else if (_settingsPanel.isShown()){
            _settingsPanel.hide();
        } else if(!(this instanceof AboutActivity) && WSHTTPService.isWebServiceRunning()){
            DialogUtils.showSimpleQuestionDial(this,
                    android.R.drawable.ic_popup_sync,
                    this.getString(R.string.dialog_warning_title),
                    this.getString(R.string.dialog_warning_finish_with_tranfer_running),
                    this.getString(R.string.dialog_btn_yes),
                    this.getString(R.string.dialog_btn_no),
                    this, ACTION_BACK_SERVER_RUNNING);
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Goes straight to the platform back behaviour, skipping every check above.
     */
    public void onBackPressedParent() {
        super.onBackPressed();
    }

    @Override
    public void dialogCancelled(Object data) {
        // Dismissing the metadata dialog releases the persistence instance without saving.
        if (data instanceof MetaDataView) {
            MetaDataPersistance.release();
        }
    }

    @Override
    public void dialogResponse(boolean proceed, Object data) {
        if (proceed) {
            if(data != null) {
                // A Document answer removes that document and then refreshes the list.
                if (data instanceof Document) {
                    Document d = (Document) data;
                    DataManager.getInstance(this).launchRemoval(d, false);
                    refreshList();
                } else if (data.equals(ACTION_BACK_SERVER_AND_UNZIP_RUNNING) || data.equals(ACTION_BACK_SERVER_RUNNING) || data.equals(ACTION_BACK_UNZIP_RUNNING)) {
                    if (WSHTTPService.isWebServiceRunning()) {
                        // The service listener is cleared before the server is stopped; then any
                        // unzip is cancelled and back goes to the superclass, so the checks are
                        // not repeated.
                        WSHTTPService.setOnWSHTTPServiceListener(null);
                        disableWebServer();
                    }

                    if (UnzipService.isRunning()) {
                        UnzipService.cancel();
                    }
                    super.onBackPressed();
                } else if (data instanceof MetaDataView) {
                    // The edited metadata is stored before the instance is released.
                    MetaDataPersistance.getInstance().setData(((MetaDataView) data).getData());
                    MetaDataPersistance.release();
                }
            }
        } else {
            // Any negative answer releases the metadata persistence, whatever the dialog's data.
            MetaDataPersistance.release();
        }
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the server toggle's tag is handled. The toggle is disabled until a server callback
        // updates it again.
        if (buttonView.getTag().equals(SettingsView.TAG_ENABLE_SERVER)) {
            _settingsView.disableServerToggleButton();
            // Without Wi-Fi the toggle snaps back to off and the saved setting is not changed.
            if (MKApplicationUtils.isWifiConnected(this)) {
                _settings.setServerHttpEnable(isChecked);
                _settings.save(this);
                if (isChecked) {
                    enableWebServer();
                } else {
                    disableWebServer();
                }
            } else {
                _settingsView.checkServerToggleButton(false);
            }
        }
    }

    /**
     * When the server is stopped, the task count is raised for the spinner and the server is
     * started; onWebServerStarted lowers the count again. When it is already running, for example
     * when another screen opens, only the toggle and the upload listener are refreshed.
     */
    public void enableWebServer() {
        if (!WSHTTPService.isWebServiceRunning()) {
            DataManager.getInstance(this).increaseTaskCount();
            WSHTTPService.start(this);
        } else {
            _settingsView.checkServerToggleButton(true);
            WSHTTPService.getInstance().setFileUploadListener(this);
        }
    }

    public void disableWebServer() {
        // The toggle is updated later by onWebServerStopped.
        WSHTTPService.stop(this);
    }

    public boolean isServerHTTPEnable() {
        return _settings.isServerHttpEnable();
    }

    public String getFullIPAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        String ipAddress = WSHTTPService.getWIFILocalIPAddress(wifiManager);
        // The result is the Wi-Fi address and the server port joined by a colon, e.g. address A
        // and port P give "A:P". It is null when no Wi-Fi address is found.
        return ipAddress != null ? ipAddress + ":" + WSHTTPService.getPort() : null;
    }

    //********** OnWSHTTPServiceListener ****************************/
    @Override
    public void onWebServerStarted(WSHTTPService serverInstance) {
        // This decrease balances the increase in enableWebServer. The callback may arrive off the
        // UI thread, so the toggle update is posted.
        DataManager.getInstance(this).decreaseTaskCount();
        serverInstance.setFileUploadListener(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _settingsView.checkServerToggleButton(true);
            }
        });
    }

    @Override
    public void onWebServerStopped(boolean success, Exception e) {
        // The count is lowered only when success is false; a successful stop leaves it unchanged.
        if (!success) {
            DataManager.getInstance(this).decreaseTaskCount();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _settingsView.checkServerToggleButton(false);
            }
        });
    }

    //********** FileUploadListener ****************************/
    @Override
    public void onFileUploadStarted(long threadId, String threadName) {
        if (Debug.LOGENABLED) {
            Log.i("WSActivity", "FileID (" + threadId + ") => onUploadingStarted");
        }
    }

    @Override
    public void onFileUploadProgressChanged(long threadId, float percent) {
        if (Debug.LOGENABLED) {
            Log.d("WSActivity", "FileID (" + threadId + ") => percent : " + percent);
        }
    }

    @Override
    public void onFileUploadFinishedWithSuccess(long threadId, String threadName, String msg) {
        if (Debug.LOGENABLED) {
            Log.i("WSActivity", "FileID (" + threadId + ") => onUploadingFinishedWithSuccess : " + msg);
        }
        // A finished upload triggers a folder check so the new file can be picked up.
        DataManager.getInstance(this).checkWorkingFolder();
    }

    @Override
    public void onFileUploadFailed(long threadId, String threadName) {
        if (Debug.LOGENABLED) {
            Log.e("WSActivity", "FileID (" + threadId + ") => onUploadingFailed");
        }
    }

    public abstract void refreshList();



    /***
     * Launch the right reader depending on the document (already unzip, need to unzip etc...)
     * @param document
     */
    public void launchReader(Document document){

        // A document with provisioned devices opens only on a device whose ID is in its list.
        if(document.hasProsisionedDevices() && !document.getProvisionedDevices().contains(DeviceUtils.getOpenUDID(this))){
            Toast.makeText(this, R.string.error_noaccess_comics, Toast.LENGTH_SHORT).show();
        }else if(DataManager.getInstance(this).getRemainingDays(document) == 0){
            Toast.makeText(this, R.string.afdpmk_error_expired, Toast.LENGTH_SHORT).show();
        }else {

            // Unzipping is needed for a zip that is not extracted, or that is marked extracted but
            // has no unzip path. For example, after a cleared cache the path is null, so the zip
            // is extracted again.
            if ((document.isZipFormat() && !document.isExtracted()) || (document.isExtracted() && document.getUnzipPath() == null && document.isZipFormat())) {
                _unzippedDoc = document;

                startUnzipActivity(document.getPath());
            } else {

                start(document);
            }

        }
    }

    /**
     * Does nothing when there is no unzip path or a launch is already pending.
     */
    public void start(Document doc) {
        String unzipPath = doc.getUnzipPath();

        if(TextUtils.isEmpty(unzipPath) || _launchingReader){
            return;
        }
        _launchingReader = true;

        IReaderFactory factory = new ReaderFactory(this, unzipPath);

        factory.putExtra("ExtraOptionLoading", R.layout.afdpmk_loading_view);
        factory.putExtra("ExtraOptionClippingGestureEnable", true);
        // The quiz data element and request controller class name are handed to the reader as
        // extras.
        factory.putExtra("ExtraQuizzConnectionModel", getEducationDataManager().createQuizzDataElement());
        factory.putExtra("ExtraQuizzRequestController", WebServerRequestController.class.getName());
        factory.putExtra("ExtraDocTitle", MKApplicationUtils.getIssueTitle(doc));

        // Launch flags: bit 1 enables debug mode, bit 2 ignores the GUI XML
        if ((doc.getLaunchFlags() & Document.LAUNCH_FLAG_DEBUG) != 0)
            factory.putExtra("ExtraDebug", true);
        // Each flag bit is tested separately, so a document can set both extras.
        if ((doc.getLaunchFlags() & Document.LAUNCH_FLAG_IGNORE_GUIXML) != 0)
            factory.putExtra("ExtraIgnoreGUIXML", true);

        factory.enableGlasspane();

        // Queued before factory.start because it may add the issue ID extra the reader needs.
        startProgressiveDownload(unzipPath, factory);
        factory.start(this);
    }


    public void startProgressiveDownload(String unzipPath, IReaderFactory factory){

        // No metadata, or no "ZaveUrl" entry, means no download and no issue ID extra.
        MetaDataPersistance metaDataPersistance = MetaDataPersistance.getInstance(unzipPath);
        if(metaDataPersistance != null){

            String zaveUrl = (String) metaDataPersistance.getData().get("ZaveUrl");

            if(!TextUtils.isEmpty(zaveUrl)){

                Uri uri = Uri.parse(unzipPath);
                // The issue ID is the last path segment, e.g. ".../cache/issue42" gives "issue42".
                String issueId = uri.getLastPathSegment();


                // A successful download leads back to the concrete subclass that launched the
                // reader.
                Intent targetActivity = new Intent(this, getClass());
                TaskInfo taskInfo = new TaskInfo.Builder()
                        .setSuccessIntent(targetActivity)
                        .setSmallIcon(R.drawable.icon)
                        .setColor(Color.WHITE)
                        .build();

                DownloadRequest downloadRequest = new DownloadRequest.Builder(issueId, zaveUrl, ZaveDownloadManager.ZaveType.MULTIPART)
                        .setTaskInfo(taskInfo).build();
                ZaveDownloadManager.getInstance(this).getZave(downloadRequest);

                factory.putExtra("ExtraIssueID", issueId);
            }
        }
    }


    protected void startUnzipActivity(String zipPath) {

        // Each zip is extracted into a cache subfolder named after its file name. mkdir creates
        // only the last level, so the cache root must already exist.
        String cache = MKConstants.CACHE_FOLDER_PATH + "/" + DataManager.getFileName(zipPath);
        File cacheDir = new File(cache);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        Intent intent = new Intent(this, UnzipActivity.class);
        intent.putExtra("ZipPath", zipPath);
        intent.putExtra("targetPath", cache);
        intent.putExtra("keepTarget", true);
        startActivityForResult(intent, MKBaseActivity.REQUEST_CODE_UNZIP);
    }

    public void startAboutActivity(){
        _settingsPanel.hide();
        Intent intent = new Intent(this, AboutActivity.class);
        // CLEAR_TOP reuses an About screen already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void startMailDeviceIDActivity() {
        String deviceID = _settingsView.getDeviceID();
        Log.d("MyKiosk", "Device ID: " + deviceID);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_deviceid_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_deviceid_content) + "\n\n" + deviceID);

        // When no app can send text, the device ID is shown in the error dialog instead.
        if (IntentSupport.isIntentAvailable(this, sendIntent)) {
            startActivity(sendIntent);
        } else {
            showErrorDialog(getString(R.string.mail_deviceid_error_intent_notfound) + "\n\n" + getString(R.string.mail_deviceid_content) + "\n" + deviceID);
        }
    }

    //********** DataManager.Listener ****************************/
    private boolean contentDisplayed = false;

    @Override
    public void onDataChanged(boolean forced) {
        // Set preview at first successful load.
        if (!contentDisplayed && DataManager.getInstance(this).isFirstLoadDone()) {
            contentDisplayed = true;
            // The root is set again once DataManager reports its first load as done.
            setContentView(_rootLayout);
        }
    }

    @Override
    public void onLoadingStart() {

    }

    @Override
    public void displaySpinnerForTask(int backgroundTaskCount) {
        // Zero hides the spinner and any other count shows it; both hooks are empty here and meant
        // for subclasses.
        if (backgroundTaskCount == 0) {
            hideMBSpinner();
        } else {
            displayMBSpinner();
        }
    }

    public void displayMBSpinner() {
    }

    public void hideMBSpinner() {
    }

    private void createSDReceivers() {
        // Unregisters the previous receiver so repeated calls never leave two receivers
        // registered.
        if (mSDUpReceiver != null) {
            resetSDReceivers();
        }

        mSDUpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a mount re-initializes the constants, but every action reruns the storage
                // check and load.
                if (intent.getAction().contentEquals(Intent.ACTION_MEDIA_MOUNTED)) {
                    MKApplicationUtils.initializeConstants(MKBaseActivity.this);
                }

                checkMediaAndLoad();
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mSDUpReceiver, intentFilter);
    }

    private void resetSDReceivers() {
        if (mSDUpReceiver != null) {
            unregisterReceiver(mSDUpReceiver);
            mSDUpReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem infoItem = menu.findItem(R.id.action_info);

        // The test-device and reset-purchases items are visible only while the account is logged
        // in.
        boolean visible = this.getAccountManager().isLogged();
        menu.findItem(R.id.action_add_test).setVisible(visible);
        menu.findItem(R.id.action_remove_test).setVisible(visible);
        menu.findItem(R.id.action_reset_issues).setVisible(visible);

        // Filter appears only on HomeActivity, only if the menu shows it, and never while the
        // panel is open.
        if (this instanceof HomeActivity && filterItem.isVisible()) {
            filterItem.setVisible(!_settingsPanel.isShown()); //hide menu if panel shown
        } else {
            filterItem.setVisible(false);
        }

        if (infoItem.isVisible()) {
            infoItem.setVisible(!_settingsPanel.isShown()); //hide menu if panel shown
        }

        if (this instanceof AboutActivity) {
            infoItem.setVisible(false);
        }
        // Search is offered only on HomeActivity, which matches the filter item's screen.
        menu.findItem(R.id.action_search).setVisible(this instanceof HomeActivity);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings returns true here; every other case breaks out and also passes the item
                // to the superclass.
                _settingsPanel.toggle();
                _settingsView.onShown();
                onSettingsShown();
                return true;
            case R.id.action_info:
                startAboutActivity();
                break;
            case R.id.action_search:
                // Shown over the whole screen; Back pops it off the back stack.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                        SearchFragment.newInstance(this, _documents)).addToBackStack(null).commit();
                break;
            case R.id.action_filter:
                if (this instanceof HomeActivity) {
                    // The icon shows the current sort mode, and the title names the mode a tap
                    // switches to.
                    _filteringByTime = !_filteringByTime;
                    item.setIcon(_filteringByTime ? R.drawable.afdpmk_filter_time : R.drawable.afdpmk_filter_name);
                    item.setTitle(_filteringByTime ? R.string.afdpmk_action_filter_name : R.string.afdpmk_action_filter_date);
                    ((HomeActivity) this).toggleFiltering(_filteringByTime);
                }
                break;
            case R.id.action_add_test:
                this.getAccountManager().addAsTestDevice(this);
                break;
            case R.id.action_remove_test:
                this.getAccountManager().removeAsTestDevice(this);
                break;
            case R.id.action_reset_issues:
                this.getAccountManager().resetAllPuchases(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSettingsShown() {

    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public EducationDataManager getEducationDataManager() {
        return _educationDataManager;
    }

    @Override
    public void onConnectionEtablished(ConnectionError connectionError) {

        // Assets are requested only after a successful connection; the settings view is told in
        // every case.
        if (connectionError != null
                && connectionError.getType() != null
                && ConnectionError.isSuccess(connectionError)) {
            this.getAccountManager().getAssets(this);
        }

        _settingsView.onConnectionEtablished(connectionError);
    }

    @Override
    public void onTestDeviceAdded(ConnectionError connectionError) {
        // These account callbacks may arrive off the main thread, so each toast is posted to the
        // UI thread.
        if (ConnectionError.isSuccess(connectionError)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_added_test, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_add_test_error, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    public void onTestDeviceRemoved(ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_removed_test, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_remove_test_error, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    public void onAllPurchasesReset(ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_reseted_issues, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_action_reset_issues_error, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    public void onAssetsRetrieved(Map<String, List<AssetInfo>> assetInfos, final ConnectionError connectionError) {
        // An error toast appears when the map is null, has no "common" entry, or the request
        // failed.
        if (assetInfos == null || !assetInfos.containsKey("common") || !ConnectionError.isSuccess(connectionError)) {


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MKBaseActivity.this, R.string.afdpmk_settings_credit_error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            List<AssetInfo> assets = assetInfos.get("common");
            for (AssetInfo assetInfo : assets) {
                String key = assetInfo._key;
                // Of the common assets, only these two keys are recorded as expiration SKUs.
                if (key.equals("ralvavan_document_viewer_30days") || key.equals("ralvavan_document_viewer_256days")) {
                    DataManager.getInstance(this).addExpirationSku(assetInfo._id, key);
                }
            }
        }
        // The settings view refreshes its credit display whether or not the retrieval succeeded.
        _settingsView.onCreditSumUpdated();
    }
}
