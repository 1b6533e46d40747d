/*
 * Shows a screen that starts and stops the web server service and displays its state. On creation
 * it takes WSHTTPService's single static listener slot, and it releases the slot when destroyed.
 * When the server starts, the screen also becomes the server's upload listener, so upload progress
 * drives the progress bar. The button's tag records which action a click performs. checkServer
 * runs on resume, after clicks and from service callbacks, and resets the tag, label and status
 * text from the server state.
 */
package com.ralvavan.dp.mykiosk.webserver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.webserver.request.listener.FileUploadListener;

public class WSActivity extends Activity implements View.OnClickListener, FileUploadListener, WSHTTPService.OnWSHTTPServiceListener{
	private static final String TAG_START_SERVER = "StartServer";
	private static final String TAG_STOP_SERVER = "StopServer";

	private TextView _infoServerTextView;
	private Button _startStopButton;
	private ProgressBar _progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registering replaces whatever listener the slot held, so the most recently created
		// screen receives the service callbacks.
		WSHTTPService.setOnWSHTTPServiceListener(this);
		
		buildUI();
	}
	
	protected void buildUI() {
		LinearLayout content = new LinearLayout(this);
		content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.setTextSize(22);
		title.setTextColor(Color.WHITE);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText("MyKiosk WebServer!");

		_infoServerTextView = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 50;
		layoutParams.bottomMargin = 50;
		_infoServerTextView.setLayoutParams(layoutParams);
		_infoServerTextView.setTextSize(16);
		_infoServerTextView.setTextColor(Color.WHITE);

		_startStopButton = new Button(this);
		_startStopButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_startStopButton.setOnClickListener(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View downloadBar = inflater.inflate(R.layout.progressbar_download, null);
		_progressBar = (ProgressBar) downloadBar.findViewById(R.id.progressbardownload);
		_progressBar.setIndeterminate(false);
		_progressBar.setMax(100);

		content.addView(title);
		content.addView(_infoServerTextView);
		content.addView(_progressBar);
		content.addView(_startStopButton);

		setContentView(content);
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean isRunning = WSHTTPService.isWebServiceRunning();

		checkServer(isRunning);
	}

	@Override
	protected void onDestroy() {
		// The static slot and the server's upload listener outlive this screen.
		WSHTTPService.removeOnWSHTTPServiceListener(this);
		super.onDestroy();
	}

	/**
	 * Callbacks can arrive from the service's startup thread, for example when Wi-Fi is missing,
	 * so view updates are posted to the UI thread. Called from the UI thread, they run at once.
	 */
	private void checkServer(final boolean isRunning) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isRunning) {
					_startStopButton.setTag(TAG_STOP_SERVER);
					_startStopButton.setText("Stop");

					// Shows the Wi-Fi IPv4 address that WSUtility derives from the WifiManager.
					// The port is not displayed.
					_infoServerTextView.setText("Server started... ("+WSHTTPService.getWIFILocalIPAddress((WifiManager) getSystemService(WIFI_SERVICE))+")");
				} else {
					_startStopButton.setTag(TAG_START_SERVER);
					_startStopButton.setText("Start");

					_infoServerTextView.setText("Server stopped.");
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The tag is always set before a click is possible, because onResume calls checkServer and
		// that call runs immediately on the UI thread.
		if(view.getTag().equals(TAG_START_SERVER)) {
			WSHTTPService.start(this);
		} else if(view.getTag().equals(TAG_STOP_SERVER)) {
			WSHTTPService.stop(this);
		}

		// startService returns before the startup thread has built the server, so right after
		// Start this usually shows stopped. onWebServerStarted later calls checkServer(true).
		checkServer(WSHTTPService.isWebServiceRunning());
	}

	@Override
	public void onFileUploadStarted(long fileId, String fileName) {
		Log.e("WSActivity", "FileID (" + fileId + ") => onUploadingStarted");
	}

	@Override
	public void onFileUploadProgressChanged(long fileId, float percent) {
		Log.e("WSActivity", "FileID (" + fileId + ") => percent : " + percent);
		// The cast drops the fraction, so 42.7 shows as 42 on the 0–100 bar set up in buildUI.
		_progressBar.setProgress((int) percent);
	}

	@Override
	public void onFileUploadFinishedWithSuccess(long fileId, String fileName, String filePath) {
		Log.e("WSActivity", "FileID (" + fileId + ") => onUploadingFinishedWithSuccess : " + filePath);
	}

	@Override
	public void onFileUploadFailed(long fileId, String fileName) {
		Log.e("WSActivity", "FileID (" + fileId + ") => onUploadingFailed");
	}

	@Override
	public void onWebServerStarted(WSHTTPService ws) {
		// Reached through performWebServerStarted once the server thread reports that it started.
		// The service is passed in so this screen can attach itself as upload listener.
		ws.setFileUploadListener(this);
		checkServer(true);
	}

	@Override
	public void onWebServerStopped(boolean isSuccess, Exception e) {
		// Reached from the service's onDestroy and from startup failures such as missing Wi-Fi.
		// The exception is not shown on screen.
		checkServer(false);
	}

	
}
