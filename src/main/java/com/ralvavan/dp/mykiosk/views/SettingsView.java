/*
 * Builds the settings screen by inflating its layout into this LinearLayout and wiring each
 * control to the controller activity: an HTTP server toggle with an address line, a button to mail
 * the device ID, a login/logout form inside a ViewFlipper, and education (LRS) fields with save
 * and ping buttons. The controller drives the view back through checkServerToggleButton,
 * disableServerToggleButton, onConnectionEtablished, onCreditSumUpdated and onShown. A login press
 * disables the login button, and onConnectionEtablished re-enables it. Several handlers cast
 * getContext() to MKBaseActivity, so the view must be built with that activity as its context.
 */
package com.ralvavan.dp.mykiosk.views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.activities.MKBaseActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.library.tincan.PingServer;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;

public class SettingsView extends LinearLayout implements OnConnectionEstablishedListener{

	/**
	 * Tags placed on controls so that a shared listener can tell which control fired: the server
	 * toggle carries TAG_ENABLE_SERVER and the send button carries TAG_SEND_DEVICE_ID.
	 */
	public static String TAG_ENABLE_SERVER = "EnableServer";
	public static String TAG_ENABLE_SERVER_MANUALLY = "ManuallyEnableServer";
	public static String TAG_SEND_DEVICE_ID = "SendDeviceID";

    /**
     * Supplies the account and education managers and the server state, and receives the server
     * toggle's checked-change events.
     */
    private MKBaseActivity _controller;
    private ToggleButton _serverToggle;
    private EditText _ipDisplay;
    private ViewFlipper _formFlipper;
    private EditText _loginEdit;
    private Button _loginAction;
    private CheckBox _rememberCheck;
    private EditText _passEdit;
    private Button _sendUdid;
    private TextView _accountDisplay;
    private TextView _creditDisplay;
    private Button _logoutAction;
    private EditText _lrsEndpoint;
    private EditText _lrsUserName;
    private EditText _lrsPassword;
    private EditText _studentName;
    private EditText _studentMail;
    /**
     * Read once in the constructor and returned unchanged by getDeviceID.
     */
    private String _deviceID;
    private Button _educationAction;
    private Button _pingEducationAction;
    
    /**
     * _controller must be assigned before buildUI, because buildUI reads the server state from it
     * and registers it as the toggle listener.
     */
    public SettingsView(Context context, MKBaseActivity controller) {
        super(context);
        this._controller = controller;
        
        this._deviceID = DeviceUtils.getOpenUDID(getContext());
        buildUI();
    }
    
    /**
     * Inflating with this as the root attaches the layout's children here, so the findViewById
     * calls below find them.
     */
    private void buildUI(){
    	LayoutInflater.from(getContext()).inflate(R.layout.afdpmk_settings, this);
    	
    	this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	
    	this._serverToggle = (ToggleButton) findViewById(R.id.serverToggle);
        MKApplicationUtils.applyButtonStyle(this._serverToggle, getResources().getColor(R.color.afdpmk_actionbar_bg));
        _serverToggle.setTag(TAG_ENABLE_SERVER);
        // The checked state is set before the listener is attached, so showing the initial state
        // does not send a change event to the controller.
        _serverToggle.setChecked(_controller.isServerHTTPEnable());
        _serverToggle.setOnCheckedChangeListener(_controller);
        
        this._ipDisplay = (EditText) findViewById(R.id.ipDisplay);  
        
        this._sendUdid = (Button) findViewById(R.id.sendUdid);
        MKApplicationUtils.applyButtonStyle(this._sendUdid, getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
        this._sendUdid.setTag(TAG_SEND_DEVICE_ID);
        _sendUdid.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((MKBaseActivity)getContext()).startMailDeviceIDActivity();
            }
        });
        
        this._formFlipper = (ViewFlipper) findViewById(R.id.formFlipper);
    	// The first child of the flipper appears without animation. Child 0 is the login form and
    	// child 1 is the account panel, as logout and onConnectionEtablished use them.
    	this._formFlipper.setAnimateFirstView(false);
        this._loginEdit = (EditText) findViewById(R.id.loginEdit);
    	this._passEdit = (EditText) findViewById(R.id.passEdit);
    	this._rememberCheck = (CheckBox) findViewById(R.id.rememberCheck);
    	this._loginAction = (Button) findViewById(R.id.loginAction);
    	MKApplicationUtils.applyButtonStyle(this._loginAction, getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
    	// The button is disabled and restyled after the request starts. It can't be pressed again
    	// until onConnectionEtablished restores it, whether the login succeeds or fails.
    	this._loginAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		String login = _loginEdit.getText().toString();
        		String pass = _passEdit.getText().toString();
        		_controller.getAccountManager().connectWithUser(login, pass, _rememberCheck.isChecked(), (MKBaseActivity)getContext());
        		MKApplicationUtils.applyButtonStyle(_loginAction, getContext().getResources().getColor(R.color.afdpmk_setting_separator));  
        		_loginAction.setEnabled(false);
            }
        });
        this._accountDisplay = (TextView) findViewById(R.id.accountDisplay);
        _creditDisplay = (TextView) findViewById(R.id.creditDisplay);
        this._logoutAction = (Button) findViewById(R.id.logoutAction);
        MKApplicationUtils.applyButtonStyle(this._logoutAction, getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
        // Returns to the login form (child 0) with push-right animations. These mirror the
        // push-left animations used when a successful login shows the account panel.
        this._logoutAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		_controller.getAccountManager().disconnect();
        		_formFlipper.setInAnimation(getContext(), R.anim.af_pushright_in);
                _formFlipper.setOutAnimation(getContext(), R.anim.af_pushright_out);
        		_formFlipper.setDisplayedChild(0);
            }
        });
        
        
        //Education
        _lrsEndpoint = (EditText) this.findViewById(R.id.settingsEndpointEditText);
        _lrsUserName = (EditText) this.findViewById(R.id.settingsUserNameEditText);
        _lrsPassword = (EditText) this.findViewById(R.id.settingsPasswordEditText);
        _studentName = (EditText) this.findViewById(R.id.settingsStudentNameEditText);
        _studentMail = (EditText) this.findViewById(R.id.settingsStudentMailEditText);
        
        _educationAction = (Button) this.findViewById(R.id.saveEducationData);
        MKApplicationUtils.applyButtonStyle(_educationAction, getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
        // Passes the five raw field texts straight to the education data manager; no checking is
        // done here.
        _educationAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
        		String endpoint = _lrsEndpoint.getText().toString();
        		String userName = _lrsUserName.getText().toString();
        		String password = _lrsPassword.getText().toString();
        		String studentName = _studentName.getText().toString();
        		String studentMail = _studentMail.getText().toString();
        		
        		
        		_controller.getEducationDataManager().saveEducationData(endpoint, userName, password, studentName, studentMail);
            }
        });
        
        _pingEducationAction = (Button) this.findViewById(R.id.pingEducationServer);
        MKApplicationUtils.applyButtonStyle(_pingEducationAction, getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
        // The overlay is made visible when a ping starts and hidden again on both the
        // no-connection path and after the background ping finishes.
        final View overlayView = this.findViewById(R.id.pingEducationServerOverlay);
        _pingEducationAction.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
        		final String endpoint = _lrsEndpoint.getText().toString();
        		final String userName = _lrsUserName.getText().toString();
        		final String password = _lrsPassword.getText().toString();
        		 
        		overlayView.setVisibility(View.VISIBLE);
        		
        		// getActiveNetworkInfo returns null when no network is active, so the null check
        		// must come before isConnected.
        		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo netInfo = cm.getActiveNetworkInfo();
        		// netInfo is null when there is no active network
        		if (netInfo != null && netInfo.isConnected()) 
        		{
        		    // The ping runs off the UI thread. It returns a string resource ID that
        		    // onPostExecute, on the UI thread, resolves and shows. The credentials come
        		    // from the captured final locals, which is why execute() is called with no
        		    // parameters.
        		    new AsyncTask<String, Integer, Integer>()
        		    {
        				@Override
        				@StringRes
        				protected Integer doInBackground(String... params) 
        				{
        					return new PingServer().pingForStringID(endpoint, userName, password);
        				}
        				
        				@Override
        				protected void onPostExecute(Integer result) 
        				{
        					super.onPostExecute(result);
        					

    						// A toast is shown only while the view is on screen, but the overlay
    						// is hidden either way, so it cannot stay up after the ping.
    						if(isShown())
    							Toast.makeText(getContext(), getContext().getResources().getString(result), Toast.LENGTH_SHORT).show();
        					
        					overlayView.setVisibility(View.GONE);
        				}        		    	
        		    }.execute();
        		}
        		else
        		{
					// Without a connection no task starts, so the error toast and hiding the
					// overlay happen here at once.
					if(isShown())
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        			overlayView.setVisibility(View.GONE);
        		}

        		
            }
        });
    }
    
    public String getDeviceID() {
    	return this._deviceID;
    }
    
    /**
     * The toggle stays disabled until checkServerToggleButton enables it again.
     */
    public void disableServerToggleButton() {
    	_serverToggle.setEnabled(false);
    }
    
    /**
     * Re-enables the toggle and sets its state. Because the controller is already the listener, a
     * real change in state notifies it. Checked with an address shows the address in the action
     * bar color; checked without one shows "no network". Unchecked shows "no network" or
     * "transfers disabled", depending on the internet check.
     */
    public void checkServerToggleButton(boolean checked) {
    	_serverToggle.setEnabled(true);
    	_serverToggle.setChecked(checked);
        if (checked) {
            if (_controller.getFullIPAddress() != null) {
            	_ipDisplay.setText(_controller.getFullIPAddress());
            	_ipDisplay.setTextColor(getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
            } else {
            	_ipDisplay.setText(getContext().getString(R.string.afdpmk_settings_no_network));
            	_ipDisplay.setTextColor(getContext().getResources().getColor(R.color.afdpmk_cover_expiration_color));
            }
        } else {
        	_ipDisplay.setTextColor(getContext().getResources().getColor(R.color.afdpmk_cover_expiration_color));
        	if(!Internet.checkInternetConnection(this.getContext())) {
        		 _ipDisplay.setText(getContext().getString(R.string.afdpmk_settings_no_network));
        	} else {
        		_ipDisplay.setText(getContext().getString(R.string.afdpmk_settings_transfers_disabled));
        	}
           
        }
    }
    
    /**
     * Resets the form each time the screen appears: the login field gets the default account name,
     * the password is cleared, and the education fields are reloaded from the stored quiz
     * connection data.
     */
    public void onShown() {
    	_ipDisplay.clearFocus();
    	_loginEdit.setText(((MKBaseActivity)getContext()).getAccountManager().getDefaultAccountName());
    	_passEdit.setText("");
    	
    	QuizzConnectionData quizzData = ((MKBaseActivity)getContext()).getEducationDataManager().createQuizzDataElement();

        _lrsEndpoint.setText(quizzData.getEndPoint());
        _lrsUserName.setText(quizzData.getUserName());
        _lrsPassword.setText(quizzData.getPassword());
        _studentName.setText(quizzData.getActorName());
        _studentMail.setText(quizzData.getActorMail());
    }

	/**
	 * The body is posted to the view, so the flipper, toast and button are changed on the UI
	 * thread, whichever thread calls this method.
	 */
	@Override
	public void onConnectionEtablished(final ConnectionError error) {
		post(new Runnable() {
			
			@Override
			public void run() {
				_formFlipper.setInAnimation(getContext(), R.anim.af_pushleft_in);
		    	_formFlipper.setOutAnimation(getContext(), R.anim.af_pushleft_out);
                if (ConnectionError.isSuccess(error)) {
		    		// The index check stops the flipper from replaying its animation when the
		    		// right panel is already showing.
		    		if (_formFlipper.getDisplayedChild() != 1)
		    			_formFlipper.setDisplayedChild(1);
		    		_accountDisplay.setText(_controller.getAccountManager().getAccountName());
		    	} else {
		    		if (_formFlipper.getDisplayedChild() != 0)
		    			_formFlipper.setDisplayedChild(0);
		    		Toast.makeText(getContext(), R.string.afdpmk_settings_error_login, Toast.LENGTH_LONG).show();
		        }
                // Runs for success and failure alike, undoing the disabled state set by the login
                // click.
                MKApplicationUtils.applyButtonStyle(_loginAction,getContext().getResources().getColor(R.color.afdpmk_actionbar_bg));
		        _loginAction.setEnabled(true);
			}
		});
	}
	
	/**
	 * Reads the current sum from the DataManager singleton and formats it into the credit string
	 * resource.
	 */
	public void onCreditSumUpdated(){
   		int sum = DataManager.getInstance(this.getContext()).getCreditSum();
		_creditDisplay.setText(getResources().getString(R.string.afdpmk_settings_credit, sum));
	}

}
