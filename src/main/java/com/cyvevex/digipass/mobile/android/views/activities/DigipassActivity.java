/*
 * Hosts a screen-by-screen flow that a flow manager drives through the OperationListener
 * callbacks. onCompletion renders a LayoutDescriptor, onResponse and onRequest show dialogs, and
 * getMessageForCode hands back what the user entered. On each resume, once permissions are
 * settled, an IntentTask starts the flow on a worker thread from a push notification, a launch URI
 * or action 18. Rendered input widgets and scan results are kept in inputValues, keyed by input
 * id. Screen-off and onStop lead to resetOnIdle, which finishes the process or returns to the
 * splash screen, deferring through idle and resetPending while the task still runs.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.mobile.android.sdk.CountdownTimer;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.ErrorReporter;
import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.digipass.mobile.android.views.widgets.BackgroundDrawable;
import com.cyvevex.digipass.mobile.android.views.widgets.DateTimePicker;
import com.cyvevex.digipass.mobile.android.views.widgets.ViewFactory;
import com.cyvevex.digipass.mobile.android.views.helpers.LayoutBuilder;
import com.cyvevex.digipass.mobile.android.views.helpers.ProgressSpinner;
import com.cyvevex.digipass.mobile.android.views.helpers.ViewAlignment;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.StaticProperties;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.LayoutDescriptor;
import com.cyvevex.dp4mobile.common.core.dialogs.items.DevicePair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.DigipassRequest;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ExpiringItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Group;
import com.cyvevex.dp4mobile.common.core.dialogs.items.NamedEntry;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ProfileRequest;
import com.cyvevex.dp4mobile.common.core.dialogs.items.QualifiedItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.RequestOptions;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ResponseItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ResultWrapper;
import com.cyvevex.dp4mobile.common.core.dialogs.items.SegmentPair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Template;
import com.cyvevex.dp4mobile.common.core.dialogs.items.TextBinding;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ValueWithFlag;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.Notifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Activity that renders whatever the flow asks for and reports user actions back to it as numeric
 * action ids. The flow calls onCompletion, onResponse, onRequest, onFinish, onProgress and
 * closeView, often from IntentTask's worker thread. Any work that touches views is moved onto the
 * UI thread with runOnUiThread. Nearly every lifecycle and callback method catches its own
 * exceptions and passes them to ErrorReporter.showErrorDialog.
 */
public class DigipassActivity extends Activity implements UiConstants, ProgressSpinner.ViewCallbacks, OperationListener {
	
	/**
	 * Orientation recorded by the first onCreate in the process. Integer.MAX_VALUE is the "not yet
	 * recorded" value set in the static block. Because the field is static, activities recreated
	 * later reuse the first recorded value and do not read the request again.
	 */
	public static int lockedOrientation;
	
    /**
     * Screen id of the view being shown. renderScreen sets it, and the flow writes it through
     * onProgress and reads it through getState. It is 0 before a flow start and after a
     * notification, which startIntentTask treats as "no screen displayed".
     */
    private int currentScreen;
    /**
     * Last descriptor passed to onCompletion. onResume renders it again when no notification is
     * pending, and resetActivity sets it back to null.
     */
    private LayoutDescriptor currentView;
    private LinearLayout rootLayout;
    
    private Menu optionsMenu;
    private DateTimePicker dateTimeView;
    /**
     * Input id to value. A value is an EditText, a DateTimePicker or a String (the scan result
     * under 12 and the code type under 15). getMessageForCode turns each kind into text, and
     * clearViews empties the whole map.
     */
    private SparseArray<Object> inputValues = new SparseArray<Object>();
    
    /**
     * Intent waiting to be processed by the next startIntentTask. onCreate and onNewIntent set it,
     * and it is nulled once it has been handed to the task.
     */
    private Intent pendingIntent;
    /**
     * True from the scanner launch in renderScreen until the next onResume. While it is true,
     * onResume does not render again, and resetOnIdle only clears views instead of finishing or
     * resetting.
     */
    private boolean awaitingScan = false;
    /**
     * True while a dialog from onResponse or onRequest is up. onLongPress reads it to suppress
     * action 20.
     */
    private boolean dialogShowing = false;
    /**
     * Entries for the options menu. onPrepareOptionsMenu builds one item per entry, using the
     * command id as the item id.
     */
    private ArrayList<ProfileRequest> menuItems = new ArrayList<ProfileRequest>();
    /**
     * Views collected while a distributed layout is built. After each render they are passed to
     * BackgroundDrawable.setOverlayViews.
     */
    private ArrayList<View> distributedViews = new ArrayList<View>();
    
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private DisplayMetrics displayMetrics;
    private ScreenReceiver screenReceiver;
    private IntentTask intentTask;
    
    // Progress bar & animation
    private ProgressBar progressBar;
    /**
     * Reposts itself through uiHandler while a countdown progress bar is shown. onCompletion
     * starts it and clearViews removes it.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    /**
     * Delay in milliseconds between progress bar updates. It is also the remaining-progress
     * threshold at which ProgressUpdater declares the time up.
     */
    public int updateDelay = 50;
    /**
     * Spinner created in onCompletion for modal views. clearViews hides it and drops it.
     */
    private ProgressSpinner spinner;
    
    /**
     * Created during construction on the UI thread, so posted runnables such as progressUpdater
     * run on that thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Written by IntentTask on a background thread and read by resetOnIdle, hence volatile.
     */
    private volatile boolean idle = true;
    /**
     * Set when the activity stops while IntentTask runs; the task does the reset when it ends.
     */
    private boolean resetPending = false;
	/**
	 * Set when the scanner reports an error (result code 2). When the resulting error dialog is
	 * cancelled, it makes the dialog send action 0 instead of continuing the flow, and the cancel
	 * handler then clears it.
	 */
	private boolean errorShown = false;

	static {
		// Sentinel read in onCreate, meaning the orientation has not been recorded yet.
		lockedOrientation = Integer.MAX_VALUE;
	}

    /**
     * Registers the screen receiver, keeps the launch intent for onResume, lays out the bare root
     * layout and shows the splash screen. The flow itself is not started here. Any failure is
     * reported in an error dialog, and the activity stays up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ErrorReporter.trace(this, "onCreate");
		super.onCreate(savedInstanceState);
		try {
			// Setup
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			this.screenReceiver = new ScreenReceiver();
			this.registerReceiver(this.screenReceiver, filter);
			this.pendingIntent = this.getIntent();

			// Main layout
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature has to run before setContentView, which Android enforces by
			// throwing otherwise.
			this.setContentView(R.layout.activity_digipass);
			this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);

            // Global handle to current activity
            DPMobileApplication.setCurrentActivity(this);
            DPMobileApplication.setDensityFromDisplay(this.getWindowManager().getDefaultDisplay());
            
            // Only the first instance in the process records the orientation. A portrait result is
            // then applied explicitly to this and every later instance.
            if (lockedOrientation == Integer.MAX_VALUE) {
            	lockedOrientation = this.getRequestedOrientation();
            }
            if (lockedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);                    		
            }

            // Show Splash Screen
            this.displayMetrics = this.getResources().getDisplayMetrics();
            
            // The splash image path comes from the "splashscreenImage" property with an "images/"
            // prefix. resetActivity builds the same path when it returns to the splash screen.
            String defaultSplashScreenImagePath = StaticProperties.lookup("splashscreenImage");
            String customImagePath = "images/" + defaultSplashScreenImagePath;
            ViewFactory.showSplashScreen(this, this.rootLayout, customImagePath);

        } catch (Exception e) {
        	e.printStackTrace();
            ErrorReporter.showErrorDialog(e);
        }
    }

    /**
     * Only stores the new intent. Android calls onResume after onNewIntent, and that is where the
     * intent is processed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        ErrorReporter.trace(this, "onNewIntent");
        super.onNewIntent(intent);
        this.pendingIntent = intent;
    }
    
    /**
     * Chooses among three paths. Returning from the scanner starts the task only when a
     * notification has arrived meanwhile. A resume with a current view and no notification renders
     * that view again. Any other resume, such as a first launch or a notification, starts
     * IntentTask with pendingIntent. A PushClientException is swallowed without a dialog.
     */
    @Override
    protected void onResume() {
    	ErrorReporter.trace(this, "onResume");
    	super.onResume();
    	try {
    		// While a permission dialog is up nothing else happens. The check runs again on the
    		// next resume, once the dialog has been answered.
    		if (this.requestMissingPermissions()) return;
    		// Only perform an action if this was not due to our receiving a QR code image, or if there is an incoming intent
    		if (this.awaitingScan) {
    			this.awaitingScan = false;
    			// Handle a push notification that arrived in the meantime
    			if (com.cyvevex.digipass.sdk.utils.notification.client.PushClient.isNotification(this.pendingIntent)) {
    				this.startIntentTask();
    			}
    		}
    		else if(this.currentView != null && !com.cyvevex.digipass.sdk.utils.notification.client.PushClient.isNotification(pendingIntent)) {
    			this.onCompletion(this.currentView);
    		}
    		else {
    			this.startIntentTask();
    		}
    	}
    	catch (com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException e) {}
    	catch (Exception e) {
    		ErrorReporter.showErrorDialog(e);
    	}
    }
    
    /**
     * Handles the result of the single-permission request made by requestMissingPermissions with
     * request code 0. For each permission it stores whether it is now permanently denied, which
     * means denied with no rationale to show. A first denial leaves the rationale flag true, so
     * the stored value is false. A denial with "never ask again" stores true. commit writes the
     * values synchronously before the next resume reads them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 0) {
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < permissions.length; i++) {
                // Register if the permission was denied with "Never ask me again"
                boolean permissionDeniedOnce = grantResults[i] == PackageManager.PERMISSION_DENIED;
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(DigipassActivity.this, permissions[i]);
                boolean permissionDenied = permissionDeniedOnce && !showRationale;
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    editor.putBoolean("READ_PHONE_STATE_PERMISSION_DENIED", permissionDenied);
                }
                else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    editor.putBoolean("CAMERA_PERMISSION_DENIED", permissionDenied);
                }
                else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    editor.putBoolean("ACCESS_FINE_LOCATION_PERMISSION_DENIED", permissionDenied);
                }
            }
            editor.commit();
        }
    }

    /**
	  * @return true if a permission dialog was shown because a permission is missing, false otherwise
	 **/
	private boolean requestMissingPermissions() throws PackageManager.NameNotFoundException {
	    PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);

        // A manifest without any requested permissions stops the activity here. onResume catches
        // the exception and shows it in an error dialog.
        if (pi.requestedPermissions == null) {
            throw new RuntimeException("No permissions found in manifest");
        }

        List<String> permissions = new ArrayList<String>();
        for (String p : pi.requestedPermissions) {
            if (p.equals((Manifest.permission.READ_PHONE_STATE))) {
                permissions.add(p);
            }
            if (p.equals((Manifest.permission.CAMERA))) {
                permissions.add(p);
            }
            if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(p);
            }
        }

        List<String> missingPermissions = new ArrayList<String>();
        List<String> deniedOnce = new ArrayList<String>();
	    for (String p : permissions) {
	       if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
	           if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
	               deniedOnce.add(p);
	           }
	           else {
	               missingPermissions.add(p);
	           }
           }
	    }
	    // Rationale-eligible permissions go after the others, so get(0) below prefers one that has
	    // never been asked for or was refused permanently.
	    missingPermissions.addAll(deniedOnce);
	    
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
	    
	    String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        boolean  fineLocationDenied = prefs.getBoolean("ACCESS_FINE_LOCATION_PERMISSION_DENIED", false);
	    // Location does not block the app. Once it is flagged as permanently denied it is neither
	    // requested again nor counted as missing.
	    if (fineLocationDenied) {
	        missingPermissions.remove(fineLocationPermission);
	    }

	    if (missingPermissions.isEmpty()) {
	        return false;
	    }
	    else {
            String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;
            boolean readPhoneStateDenied = prefs.getBoolean("READ_PHONE_STATE_PERMISSION_DENIED", false);
            String cameraPermission = Manifest.permission.CAMERA;
            boolean cameraDenied = prefs.getBoolean("CAMERA_PERMISSION_DENIED", false);

            // Phone state and camera are treated as mandatory. If either is missing and flagged as
            // permanently denied, the only way forward is the app settings screen, so a dialog
            // with an OK button that opens it is shown.
            for (String p : missingPermissions) {
                if ((p.equals(readPhoneStatePermission) && readPhoneStateDenied)
                        || (p.equals(cameraPermission) && cameraDenied)) {
                    int stringId = R.string.MandatoryPermissionsMissing;
                    String message = this.getString(stringId);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Never ask again selected - direct user to app settings
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    };
                    this.showMessageDialog(message, listener);
                    return true;
                }
            }

            // From here on, get(0) is non-empty because the empty case returned above. The chosen
            // first entry decides both the explanation text and the single permission that is
            // requested.
            final List<String> missingPermissionsFinal = missingPermissions;
            int stringId = 0;
            String message;
            if (missingPermissionsFinal.get(0).equals(readPhoneStatePermission)) {
                stringId = R.string.ReadPhoneStateUsageDescription;
            }
            else if (missingPermissionsFinal.get(0).equals(cameraPermission)) {
                stringId = R.string.CameraUsageDescription;
            }
            else if (missingPermissionsFinal.get(0).equals(fineLocationPermission)) {
                stringId = R.string.LocationUsageDescription;
            }
            else {
                throw new RuntimeException("Should not request " + missingPermissions + " permission");
            }
            message = this.getString(stringId);

            // The permission is requested only after the user has acknowledged the explanation.
            // The request code 0 routes the answer to onRequestPermissionsResult.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(DigipassActivity.this,
                            new String[]{missingPermissionsFinal.get(0)},
                            0);
                }
            };
            this.showMessageDialog(message, listener);
            return true;
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through OK, which always runs the given
     * listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * idle is cleared before the task starts, so resetOnIdle leaves its reset to the task's end. The
     * intent is handed over and cleared so it is not processed twice.
     */
    private void startIntentTask() {
        this.idle = false;
        // Clear the current step when no screen is displayed
        if (this.currentScreen == 0) {
            FlowManager.getInstance().setCurrentStep(null);
        }
        this.intentTask = new IntentTask();
        // AsyncTask.execute must be called on the UI thread. Both callers, onResume and this path,
        // run there.
        this.intentTask.execute(this.pendingIntent);
        this.pendingIntent = null;
    }

    @Override
    protected void onPause() {
        ErrorReporter.trace(this, "onPause");
        super.onPause();
    }

    /**
     * Stopping the activity leads to a finish or a reset through resetOnIdle, unless IntentTask is
     * still running or the scanner is in front.
     */
    @Override
    protected void onStop() {
    	ErrorReporter.trace(this, "onStop");
        super.onStop();
        this.resetOnIdle();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		com.cyvevex.digipass.sdk.utils.a.SaveStateHook.onSaveInstanceState();
		super.onSaveInstanceState(outState);
	}

	/**
	 * When idle, it finishes or returns to the splash screen through finishOrReset. While the
	 * scanner covers the activity it only clears views, so the flow state and awaitingScan survive
	 * the scan. It is called from onStop, the screen-off receiver and IntentTask.onPostExecute,
	 * all on the UI thread.
	 */
	protected void resetOnIdle() {
		try {
        	// The calling thread (onStop, or the screen-off receiver) is the UI thread, which a
        	// running IntentTask may wait on to show a dialog. So it does not wait for the task: the
        	// reset is left to the task's end, and a running flow start still completes first.
        	if (!this.idle) {
        		this.resetPending = true;
        		return;
            }
            if (!this.awaitingScan) {
    			this.finishOrReset();
            }
            else {
            	this.clearViews();
            }        
		} catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
		}
	}

    /**
     * Unregisters the receiver that onCreate registered. Failures are shown in the error dialog
     * and not rethrown.
     */
    @Override
    protected void onDestroy() {
    	ErrorReporter.trace(this, "onDestroy");
        super.onDestroy();
        try {
            // Unregister receiver
            this.unregisterReceiver(this.screenReceiver);
            System.gc();
        }
        catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
        }
    }
    
    /**
     * Keeps the menu so that clearViews can clear and close it later. Returning false while
     * menuItems is empty keeps the menu hidden. Each entry becomes an item whose id is its command
     * id and whose icon is the scaled header icon. After an exception the method still returns
     * true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
        	ErrorReporter.trace(this, "onPrepareOptionsMenu");
        	this.optionsMenu = menu;
            // It only makes sense to populate this menu if there are entries to display
            if (this.menuItems.size() == 0) return false;
            
            menu.clear();
            for (ProfileRequest req : this.menuItems) {
                MenuItem item = menu.add(
                		Menu.NONE, 
                		req.getCommandId(), 
                		0, 
                		req.getEntry().getText());

                item.setIcon(this.loadHeaderIcon(req));
            }
        } catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
        }
        return true;
    }
    
    /**
     * The item id is a command id, forwarded unchanged to the flow as an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
        	ErrorReporter.trace(this, "onOptionsItemSelected: " + item.getTitle());
        	FlowManager.getInstance().performAction(item.getItemId());
        } catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
        }
    	return true;
    }
    
    /**
     * Request code 0 is the scanner launched by renderScreen. RESULT_OK stores the text under 12
     * and the code type under 15, then sends action 17. Cancel sends action 0. Result 2 shows the
     * scanner's error code in an error dialog, and result 3 finishes or resets. Any other result
     * code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
        	ErrorReporter.trace(this, "onActivityResult");
        	this.errorShown = false;
            // Result of the QR code scanner
            if(requestCode == 0) {
            	ErrorReporter.trace(this, "Receiving Image scan result: " + resultCode);
            	switch (resultCode) {
	                case RESULT_OK:
	                    String scanResult = data.getStringExtra("output_result");
	                    this.inputValues.put(12, scanResult);
	                    // Store the code type as well
	                    int codeType =  data.getIntExtra("output_code_type", 0);
	                    Integer codeTypeInt = 0;
	                    // Maps the scanner's code type to the value stored under key 15: 1 gives
	                    // "0", 2 gives "1", anything else stays "0". This reverses the mapping in
	                    // renderScreen. For example, scan type 1 launches the scanner with type 2,
	                    // and the result is stored as "1".
	                    switch (codeType) {
	                    case 1:
	                    	codeTypeInt = 0;
	                    	break;
	                    case 2:
	                    	codeTypeInt = 1;
	                    	break;
	                    default:
	                    	break;
	                    }
	                    this.inputValues.put(15, codeTypeInt.toString());
	                    // When AuthPolicy reports biometrics and the screen is neither 33 nor 34,
	                    // action 17 goes through performAction. Otherwise it goes through
	                    // triggerAction.
	                    if (AuthPolicy.isBiometricUsed() && this.currentScreen != 33 && this.currentScreen != 34) {
	                        FlowManager.getInstance().performAction(17);
	                    }
	                    else {
	                        FlowManager.getInstance().triggerAction(17);
	                    }
	                	break;

	                case RESULT_CANCELED:
	                	FlowManager.getInstance().performAction(0);
	                	break;

	                case 2:
	                	// Takes the "InternalError" text from the active configuration and
	                	// replaces "%_ErrorCode_%" with the scanner's error code. errorShown is
	                	// set so that cancelling this dialog sends action 0.
	                	QRCodeScannerSDKException qe = (QRCodeScannerSDKException) data.getSerializableExtra("output_exception");
	                    String errorTxt = ConfigurationManager.getActiveConfig().getAppSettings().getText("InternalError").getText();
	                    errorTxt = TextUtils2.replaceAll(errorTxt, "%_ErrorCode_%", Integer.toString(qe.getErrorCode()));
	                    CodedException e = new CodedException(errorTxt, qe);
	                    this.errorShown = true;
	                    this.onResponse(new ErrorState(e));
	                	break;

	                case 3:
	                	this.finishOrReset();
	                	break;

	                default:
	                	break;
            	}
            }
        } catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
        }
    }

    /**
     * Every touch or key event restarts the flow's idle timer.
     */
    @Override
	public void onUserInteraction() {
		try {
			super.onUserInteraction();
			FlowManager.resetIdleTimer();
		} catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Callback from ProgressSpinner. It sends action 20 to the flow only when no dialog from
	 * onResponse or onRequest is showing.
	 */
	@Override
	public void onLongPress() {
		try {
			// While a dialog is up, a long press does not send action 20.
			if (!this.dialogShowing) {
				FlowManager.getInstance().performAction(20);
			}
		} 
		catch (Exception e) { 
			ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Called from IntentTask. The current state is cleared before the notification is shown. This
	 * activity is registered with setScreen before action 18 is sent. The notification exception is
	 * shown in the error dialog.
	 */
	private void handleNotification(Intent intent) {
		try {
	    	if (com.cyvevex.digipass.sdk.utils.notification.client.PushClient.isNotification(intent)) {
	    		String notification = com.cyvevex.digipass.sdk.utils.notification.client.PushClient.getNotification(intent);
	    		// Clear current state 
	            this.resetActivity(false);
	            // Display notification
	    		Notifier.handleNotification(notification, false, false);
	    		// The opened notification is acted on: the start-up below opens its transaction (resumeFromBackup)
	    		Notifier.setEnabled(true);
                // Launch configured operation
	    		this.currentScreen = 0;
                FlowManager.getInstance().setScreen(this);
	            FlowManager.getInstance().performAction(18);
			}
	    } 
	    catch (com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException e) {
			ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Reads the value stored under the code and converts it by type. An EditText gives its current
	 * text, a String is returned as stored, and a DateTimePicker gives getTimeLong() as a decimal
	 * string. After a DateTimePicker is read it is removed and the temporary calendar is cleared,
	 * so a second read returns null. For example, after a scan, code 12 returns the scanned text
	 * and code 15 returns "0" or "1".
	 */
	@Override
	public String getMessageForCode(int code) {
		ErrorReporter.trace(this, "Getting input value for id: " + code);
		try {
            Object value = this.inputValues.get(code, null);
            if (value == null) {
                return null;
            }
            else if (value instanceof EditText) {
                return ((EditText) value).getText().toString();
            }
            else if (value instanceof DateTimePicker) {
            	long timeLong = ((DateTimePicker) value).getTimeLong();
            	this.inputValues.remove(code);
                DateTimePicker.clearTmpCalendar();
                return Long.toString(timeLong);
            }
            else if (value instanceof String) {
            	return (String) value;
            }
        }
        catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
        }
        return null;
	}

	/**
	 * The flow reads and sets the current screen id through getState and onProgress.
	 */
	@Override
	public int getState() {
		return this.currentScreen;
	}

	@Override
	public void onProgress(int state) {
		this.currentScreen = state;
	}

	/**
	 * Ends the flow session before finishing. Because finish is overridden, this also ends the
	 * process.
	 */
	@Override
	public void closeView() {
		try {
			ErrorReporter.trace(this, "Closing view");
			FlowManager.getInstance().endSession();
			this.finish();
		} catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * May be called from IntentTask's worker thread, so only the assignment happens on the
	 * caller's thread and rendering is posted to the UI thread. The null check inside the runnable
	 * covers a resetActivity that ran between posting and running. The progress updater starts
	 * only when this render built a countdown bar, because clearViews nulls any earlier one.
	 */
	@Override
	public void onCompletion(final LayoutDescriptor view) {
		ErrorReporter.trace(this, "Launching view: " + view.getTitle());
		this.currentView = view;
		// Rendering needs to occur on
		// the main thread
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        try {
		            if (currentView != null) {
		                // Reset state
		                DigipassActivity.this.clearViews();
		                DigipassActivity.this.renderScreen(DigipassActivity.this.currentView);

		                if (DigipassActivity.this.progressBar != null) {
		                    DigipassActivity.this.uiHandler.postDelayed(DigipassActivity.this.progressUpdater, DigipassActivity.this.updateDelay);
		                }

		                if (DigipassActivity.this.currentView.isModal()) {
		                    // Set and show spinner for current operation
		                    DigipassActivity.this.spinner = new ProgressSpinner(DigipassActivity.this, DigipassActivity.this);
		                    DigipassActivity.this.spinner.show();
		                }
		            }
		        } catch (Exception e) {
		            ErrorReporter.showErrorDialog(e);
		        }
			}
		});
	}
	
	/**
	 * Blocks the caller until the dialog exists. A retryable state gets a non-cancellable
	 * indeterminate ProgressDialog, which onFinish later dismisses. Any other state gets an alert
	 * that reacts only to cancellation: a fatal state finishes, errorShown sends action 0, and
	 * otherwise the flow continues. When called on the UI thread, as from onActivityResult,
	 * runOnUiThread runs the runnable at once, so done is already true and the wait loop is
	 * skipped.
	 */
	@Override
	public void onResponse(final ErrorState state) {
		// Block the calling thread until the dialog
		// has been created on the UI thread
	    final java.util.concurrent.locks.Lock l = new ReentrantLock();
		final Condition c = l.newCondition();
		// A one-element array lets the anonymous runnable set the flag. The loop around await also
		// covers a signal that arrives before the caller starts waiting, and spurious wakeups.
		final Boolean[] done = { false };
	    this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
		        try {
		            ErrorReporter.trace(this, "Creating alert dialog: " + state.getMessage());
		            l.lock();
		            if (state.isRetryable()) {
		                DigipassActivity.this.progressDialog =  ProgressDialog.show(DigipassActivity.this, null, state.getMessage(), true, false);
		                DigipassActivity.this.dialogShowing = true;
		            }
		            else {
		                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DigipassActivity.this);
		                StringBuffer message = new StringBuffer().append(state.getMessage());
		                alertDialogBuilder.setMessage(message.toString());
		                // Only cancellation, through back or a touch outside, runs this listener.
		                // A plain dismiss, as done by clearViews, does not call OnCancelListener,
		                // so such a dialog closes without any flow action.
		                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                        try {
		                            if (state.isFatal()) {
		                                // Simply exit the app
		                                DigipassActivity.this.finish();
		                            } else {
		                                if (DigipassActivity.this.errorShown) {
		                                    FlowManager.getInstance().performAction(0);
		                                    DigipassActivity.this.errorShown = false;
		                                }
		                                else {
		                                    // Just continue from where we are
		                                    FlowManager.getInstance().continueFlow();
		                                }
		                            }
		                            DigipassActivity.this.dialogShowing = false;
		                        } catch (Exception e) {
		                            ErrorReporter.showErrorDialog(e);
		                        }
		                    }
		                });
		                DigipassActivity.this.alertDialog = alertDialogBuilder.show();
		                ViewAlignment.tagMessage(DigipassActivity.this.alertDialog.findViewById(android.R.id.message), state.getDetail());
                        DigipassActivity.this.dialogShowing = true;
		            }
		        } catch (Exception e) {
		        	ErrorReporter.showErrorDialog(e);
		        } finally {
		        	// Setting done and signalling under the lock in finally releases the waiting
		        	// caller even when building the dialog threw.
		        	done[0] = true;
		        	c.signal();
			    	l.unlock();
		        }
            }
		});
		// Block
	    l.lock();
	    try {
	    	while (done[0] == false) {
	    		c.await();
	    	}
	    } catch (InterruptedException e) {
	    } finally {
	    	l.unlock();
	    }
	}

	/**
	 * Shows a titled list with one row per template field and blocks the caller until the list is
	 * shown. It uses the same lock and condition handshake as onResponse. Tapping row i passes
	 * field i's getSize() to handleUserAction. For example, with fields A (size 5) and B (size 7),
	 * tapping B sends 7.
	 */
	@Override
	public void onRequest(final Template model) { 
		// Block the calling thread until the dialog
		// has been created on the UI thread
	    final java.util.concurrent.locks.Lock l = new ReentrantLock();
		final Condition c = l.newCondition();
		final Boolean[] done = { false };
		this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
		        try {
		            ErrorReporter.trace(this, "Creating alert dialog with populist model: " + model.getValue());
		            l.lock();
		            AlertDialog.Builder builder = ViewFactory.createTitledDialog(DigipassActivity.this, model);

		            // Store IDs of template fields to retrieve them
		            // in the DialogInterface.OnClickListener below
		            final Hashtable<Integer, Integer> sizes = new Hashtable<Integer, Integer>();
		            int numArrayElements = model.getFields().size();
		            CharSequence[] elements = new CharSequence[numArrayElements];
		            for (int i = 0; i < numArrayElements; i++) {
		                Template.Field tf = model.getFields().get(i);
		                elements[i] = tf.getName();
		                sizes.put(i, tf.getSize());
		            }
		            builder.setItems(elements, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    FlowManager.getInstance().handleUserAction(sizes.get(which));
		                    DigipassActivity.this.dialogShowing = false;
		                }
		            });
		            DigipassActivity.this.alertDialog = builder.show();
		            ViewAlignment.tagList(DigipassActivity.this.alertDialog.getListView(), model.getKey());
		            for (int i = 0; i < numArrayElements; i++) {
		            	Button b = DigipassActivity.this.alertDialog.getButton(i);
		                ViewAlignment.tagCommand(b, model.getFields().get(i).getSize());
		            }
                    DigipassActivity.this.dialogShowing = true;
		        } catch (Exception e) {
		        	ErrorReporter.showErrorDialog(e);
		        } finally {
		        	done[0] = true;
		        	c.signal();
			    	l.unlock();
		        }
            }
		});
		// Block
	    l.lock();
	    try {
	    	while (done[0] == false) {
	    		c.await();
	    	}
	    } catch (InterruptedException e) {
	    } finally {
	    	l.unlock();
	    }
	}

	@Override
	public void onMessage(String reason) {
	}

	/**
	 * Dismisses only the retryable progress dialog from onResponse. Alert dialogs are left
	 * showing, and dialogShowing stays set for them.
	 */
	@Override
	public void onFinish() {
		try {
			ErrorReporter.trace(this, "Dismissing alert dialog");
			if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
				this.dialogShowing = false;
			}
		} catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Back never closes the activity directly. It always sends action 0 and leaves the decision to
	 * the flow. On screen 22 the temporary calendar is cleared first, so an abandoned date and
	 * time edit is not restored later.
	 */
	@Override
	public void onBackPressed() {
		try {
			ErrorReporter.trace(this, "onBackPressed");
			if (this.currentScreen == 22) {
				DateTimePicker.clearTmpCalendar();
			}
			FlowManager.getInstance().performAction(0);
		} catch (Exception e) {
        	ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * After the normal finish, the whole process is killed. Every path that finishes (closeView, a
	 * fatal error, a scanner result 3, or finishOrReset) therefore ends the process.
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			ErrorReporter.trace(this, "finish");
			// Terminate the whole process
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			ErrorReporter.showErrorDialog(e);
		}
	}

	/**
	 * Inflates the EULA layout into the root layout, applies the background colour and the header
	 * image, then fills the text view in chunks and binds two buttons. Any failure, including a
	 * missing file or fewer than two commands, is rethrown as a CodedException with a fixed
	 * message.
	 */
	@SuppressLint("NewApi")
	public void showEula(final LayoutDescriptor view, NamedEntry eula) throws CodedException {
	    try {
            LayoutInflater inflater = 
                 (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.eula, this.rootLayout);

            RelativeLayout content = (RelativeLayout) this.findViewById(R.id.eula_container);
            
            // Retrieve background color, if any, and apply it
            if (view.getBackgroundColor() != null) {
                LayoutBuilder.applyBackgroundColor(view.getBackgroundColor(), content);
            }
            
            BitmapDrawable bmpDrawable = LayoutBuilder.loadDrawable(view.getHeader());
            BackgroundDrawable drawable = new BackgroundDrawable(content, bmpDrawable, view.getImageScaling());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    content.setBackgroundDrawable(drawable);
            }
            else {
                    content.setBackground(drawable);
            }

            ViewAlignment.tagView(content, view.getScreenId());
            TextView eulaView = (TextView) content.findViewById(R.id.eula_text);

            // Read and prepare EULA
	        String eulaContent = this.readEulaFile(eula.getName());

	        // Store text and display it in the popup
	        // Partial text parsing prevents exceptions due to excessively long eula string
	        int maxStringLength = 4096;
	        // Appends at most 4096 characters at a time. A full chunk is cut back to its last line
	        // break, and that break is skipped. For example, a 10000-character text with its last
	        // break of the first chunk at index 4000 appends 4000 characters and continues with
	        // the remaining 5999. A chunk that contains no break is appended whole at 4096
	        // characters.
	        while (eulaContent.length() > 0) {
	            String portionToAppend = "";
	            boolean removeLeadingCarriageReturn = false;
	            if (eulaContent.length() >= maxStringLength) {
	                portionToAppend = eulaContent.substring(0, maxStringLength);
	                int indexToRemove = portionToAppend.lastIndexOf("\n");
	                if (indexToRemove != -1) {
	                    removeLeadingCarriageReturn = true;
	                    portionToAppend = portionToAppend.substring(0, indexToRemove);
	                }
	            }
	            else {
	                portionToAppend = eulaContent.substring(0, eulaContent.length());
	            }
	            eulaView.append(portionToAppend.toString());
	            // Skip the line break the portion was cut at, and the displayed text
	            eulaContent = eulaContent.substring(portionToAppend.length()
	                    + (removeLeadingCarriageReturn ? 1 : 0));
	        }

	        ViewFactory.applyTextStyle(eulaView, eula.getStyle(), null);

	        Button button;
	        // Uses exactly the first two commands. A command with id 17 is bound to the OK
	        // button and sends action 17. Any other command is bound to the cancel button and
	        // sends action 0.
	        for (int i = 0; i < 2; i++) {
	            final ValueWithFlag item = view.getCommands().get(i);
	            if (item.getCommandId() == 17) {
	                button = (Button) content.findViewById(R.id.command_ok);
	                ViewAlignment.tagCommand(button, item.getCommandId());
	                button.setOnClickListener(
	                		new View.OnClickListener() {
	                				@Override
	                				public void onClick(View clickedView) {
	                				FlowManager.getInstance().performAction(17);
	                			}
	                		});
	            }
	            else {
	                button = (Button) content.findViewById(R.id.command_cancel);
	                ViewAlignment.tagCommand(button, item.getCommandId());
	                button.setOnClickListener(
	                		new View.OnClickListener() {
	                				@Override
	                				public void onClick(View clickedView) {
	                				FlowManager.getInstance().performAction(0);
	                			}
	                		});
	            }
	            button.setText(item.getLabel().getText());
	        }
	        
	    }
	    catch (Exception e) {
            throw new CodedException("Error while displaying EULA content.", e);
        }
	}
	
	 /**
	  * Reads the asset "eula/" plus the file id one byte at a time into memory.
	  * ByteArrayOutputStream.toString() then decodes the bytes with the platform default charset.
	  * The stream is closed in finally, so an IOException from close propagates to the caller.
	  */
	 public String readEulaFile(String fileId) throws CodedException, IOException {
        InputStream inputStream = null;
        String result = null;
        try {
        	inputStream = DPMobileApplication.getAssetManager().open("eula/" + fileId);
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	
	        int i = inputStream.read();
	        while (i != -1) {
	            outputStream.write(i);
	            i = inputStream.read();
	        }
	        
	        result = outputStream.toString();
        }
        catch (Resources.NotFoundException nfe) {
        	throw new CodedException("The specified EULA file was not found.", nfe);
        }
        catch (IOException ioe) {
        	throw new CodedException("Unable to read EULA file. Process has been stopped.", ioe);
        }
        finally {
			if (inputStream != null) {
				inputStream.close();
			}
        }
        return result;
    }

	/**
	 * Sets currentScreen first, then takes one of two paths. A scanner view launches the scanner
	 * activity. Any other view clears the root layout and builds a header whose title shrinks to
	 * fit. Its body is either a EULA, when the first item is a NamedEntry, or a content layout
	 * filled by addItems and addButtons.
	 */
	@SuppressLint("NewApi")
	private void renderScreen(LayoutDescriptor view) throws CodedException {
	    this.currentScreen = view.getScreenId();
	    if (view.isScanner()) {
	    	// View = QR Code
	    	Intent intent = new Intent(this, KillableQRCodeScannerSDKActivity.class);
            // Scan type 0 sends code type 1, type 1 sends 2, and any other value sends 3.
            // onActivityResult maps the returned type back.
            switch (view.getScanType())
            {
                case 0:
                    intent.putExtra("extra_code_type", 1);
                    break;
                case 1:
                    intent.putExtra("extra_code_type", 2);
                    break;
                default:
                    intent.putExtra("extra_code_type", 3);
                    break;
            }
	    	// Launch to enable scanning
	        this.startActivityForResult(intent, 0);
            // Set right after the launch so that the onResume following the scanner does not
            // render this screen again.
            this.awaitingScan = true;
		}
	    else {
	        this.rootLayout.removeAllViews();
    	    boolean distributed = view.isDistributed();
    	    // Screen 40 is rendered with its body centred.
    	    boolean centred = view.getScreenId() == 40;
    	    
            // Inflate header
            LayoutInflater inflater = 
                 (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.header, this.rootLayout);

            // Set default typeface and color for header title
            TextView headerTitle = (TextView) this.findViewById(R.id.header_title);
            RelativeLayout headerContainer = (RelativeLayout) this.findViewById(R.id.header_container);
            ImageButton settingsButton = (ImageButton) this.findViewById(R.id.header_settings);
            headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
            
            // Width taken by the header icon, if any
            int headerIconWidth = 0;
            // The first strict ProfileRequest sets the header icon width, and that width is
            // subtracted from the space available for the title.
            List<ResponseItem> responseItems = view.getItems();
            if (responseItems != null) {
	            for (ResponseItem responseItem : responseItems) {
	            	if (responseItem instanceof ProfileRequest) {
	            		ProfileRequest req = (ProfileRequest) responseItem;
	            		if (req.isStrict()) {
	            			BitmapDrawable headerImageDrawable = this.loadHeaderIcon(req);
	            			headerIconWidth = headerImageDrawable.getBitmap().getWidth();
	            			break;
	            		}
	            	}
	            }
            }
            
            // Retrieve the width of the screen in pixels to adapt the title based on the space available
			int screenWidth = 0;
			// Before API 13 the deprecated Display.getWidth is the only option. From API 13 on,
			// getSize fills a Point.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
    			Display disp = this.getWindowManager().getDefaultDisplay();
    			screenWidth = disp.getWidth();
			}
			else {
         		Point size = new Point();
         		this.getWindowManager().getDefaultDisplay().getSize(size);
         		screenWidth = size.x;
			}
			
            float fontSize = headerTitle.getTextSize();

            // Each pass applies the current size, then decrements it by one pixel, and measures
            // the title at the size just applied. For example, a 40 px title on a 1080 px screen
            // with a 96 px icon shrinks one pixel per pass until it measures at most 984 px. At
            // least one pass always runs at the starting size.
            do {
            	// Update font size to check if the text will fit in the available area
            	headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            	// Scale down font size if title is too long
            	fontSize--;
                // Re-adapt font size while the text takes up too much space
            } while (headerTitle.getPaint().measureText(view.getTitle()) > screenWidth - headerIconWidth);
            
            // Update view
        	headerTitle.setText(view.getTitle());
            headerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            // The title colour comes from getTextColor, and the header background colour comes
            // from the components of getFont.
            headerTitle.setTextColor(Color.rgb(
            		view.getTextColor().getRed(),
            		view.getTextColor().getGreen(),
            		view.getTextColor().getBlue()));
            headerContainer.setBackgroundColor(Color.rgb(
            		view.getFont().getRed(),
            		view.getFont().getGreen(),
            		view.getFont().getBlue()));
            
            // The footer, if any, replaces the header in landscape orientation
            String bodyText;
            // The footer replaces the header only in landscape, and only when StringUtils.isEmpty returns
            // false for it.
            if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(view.getFooter())) {
                // Ternary condition to check if the orientation is LANDSCAPE
    	        bodyText = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? view.getFooter(): view.getHeader();
            }
            else {
            	bodyText = view.getHeader();
            }

            // A NamedEntry as the first item replaces the whole body with the EULA layout. Its
            // other items and its commands are then handled only by showEula.
            if (view.getItems() != null && view.getItems().get(0) instanceof NamedEntry) {
            	NamedEntry eula = (NamedEntry) view.getItems().get(0);
                this.showEula(view, eula);
            }
            else {
                // Body render
                LinearLayout content = LayoutBuilder.buildContentLayout(
                        this.rootLayout,
                        bodyText,
                        view.getBackgroundColor(),
                        view.getImageScaling(),
                        distributed,
                        centred);
                ViewAlignment.tagView(content, view.getScreenId());
    
                // Cleared before each build, so the overlay list only holds views from this
                // screen.
                this.distributedViews.clear();
                this.addItems(view.getItems(), distributed, content);
                this.addButtons(view.getCommands(), distributed, content);
                BackgroundDrawable.setOverlayViews(this.distributedViews);
            }
        }
	}

	/**
	 * Adds one widget or group per item, chosen by the item's type. Input widgets are recorded in
	 * inputValues so getMessageForCode can read them: text fields under getMode() and date-time
	 * pickers under getInputId(). When distributed is true, the helpers also add their views to
	 * distributedViews.
	 */
	private void addItems(List<ResponseItem> items, boolean distributed, LinearLayout content) throws CodedException {
		if (items != null) {
            // The loop runs over this copy, so changes made to the view's list while widgets are
            // built do not disturb it.
            List<ResponseItem> itemsCopy = new ArrayList<ResponseItem>(items.size());            
            for (ResponseItem responseItem : items) {
                itemsCopy.add(responseItem);
            }
            for (ResponseItem responseItem : itemsCopy) {
                if (responseItem instanceof RequestOptions) {
                    // Store references to text and password fields
                    RequestOptions options = (RequestOptions) responseItem;
                    EditText valueEntry = ViewFactory.addEditField(this, options, content, distributed, this.distributedViews);
                    this.inputValues.put(options.getMode(), valueEntry);
                }
                else if (responseItem instanceof DigipassRequest) {
                    DigipassRequest request = (DigipassRequest) responseItem;
                    TextView boldPart = ViewFactory.createTextView(this, request.getLabel().getText(), request.getLabel().getStyle(), null);
                    ViewAlignment.tagView(boldPart, request.getTitle());
                    content.addView(boldPart);
                    TextView digiPassPart = ViewFactory.createTextView(this, request.getValue().getText(), request.getValue().getStyle(), null);
                    ViewAlignment.tagCommand(digiPassPart, request.getCode());
                    content.addView(digiPassPart);
                    // Keeps the existing top padding and adds 12 dp to the bottom.
                    int paddingTopDigipass = digiPassPart.getPaddingTop();
                    // Adds 12 dp below the value text.
                    digiPassPart.setPadding(digiPassPart.getPaddingLeft(), paddingTopDigipass, digiPassPart.getPaddingRight(), digiPassPart.getPaddingBottom() + LayoutBuilder.dpToPixels(12));
                }
                else if (responseItem instanceof ProfileRequest) {
                    ProfileRequest profileView = (ProfileRequest) responseItem;
                    // A strict entry is bound to the header's settings image button. A non-strict
                    // one becomes a row in the body.
                    if (profileView.isStrict()) {
                        ImageButton settings = (ImageButton) this.findViewById(R.id.header_settings);
                        ViewFactory.bindImageButton(settings, profileView, this.loadHeaderIcon(profileView));
                    }
                    else {
                        ViewFactory.addItemView(profileView, content, this.currentScreen, this.displayMetrics, this.currentView.isModal(), distributed, this.distributedViews);
                    }
                }
                else if (responseItem instanceof DevicePair) {
                    DevicePair pair = (DevicePair) responseItem;
                    ViewFactory.addTextPairRow(this, pair, content, distributed, this.distributedViews);
                }
                else if (responseItem instanceof Group) {
                    Group group = (Group) responseItem;
                    ViewFactory.addSectionGroup(this,group, content, distributed, this.distributedViews);
                }
                else if (responseItem instanceof QualifiedItem) {
                    QualifiedItem item = (QualifiedItem) responseItem;
                    // Start countdown timer
                    CountdownTimer.getInstance().start();

                    // getTimeout() multiplied by 1000, for example 30 gives 30000. The same value
                    // sets the timer timeout and the progress bar.
                    int totalMillis = 1000 * item.getTimeout();
                    CountdownTimer.getInstance().setTimeout(totalMillis);

                    // Create new progress bar
                    this.progressBar = (ProgressBar) LayoutInflater.from(this).inflate(R.layout.progressbar, null);
                    LayoutBuilder.styleProgressBar(this.progressBar, item, content, totalMillis, distributed, this.distributedViews);
                }
				else if (responseItem instanceof ExpiringItem) {
					ExpiringItem item = (ExpiringItem) responseItem;
					// Reusing the temporary calendar restores a date and time the user was editing
					// when the screen is rendered again, for example after a resume.
					if (DateTimePicker.getTmpCalendar() != null) {
						this.dateTimeView = DateTimePicker.create(item, DateTimePicker.getTmpCalendar(), content);
					}
					else {
						this.dateTimeView = DateTimePicker.create(item, null, content);
					}
					// init keeps the picker's current date and only attaches the listener. Each
					// date change copies the picker's hour and minute into a new GMT calendar held
					// as the temporary calendar.
					DateTimePicker.getDatePicker().init(DateTimePicker.getDatePicker().getYear(),
									         DateTimePicker.getDatePicker().getMonth(),
									         DateTimePicker.getDatePicker().getDayOfMonth(),
											 new DatePicker.OnDateChangedListener() 
							         		 {
							        			@Override
							        			@SuppressLint("NewApi")
												public void onDateChanged(DatePicker view, int year, int month, int day) {
							        				Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							        				TimePicker timePicker = DateTimePicker.getTimePicker();
							        				int hour, minutes;
							        				// getCurrentHour and getCurrentMinute are used below
							        				// API 23, and getHour and getMinute from API 23 on.
							        				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							        					hour = timePicker.getCurrentHour();
							        					minutes = timePicker.getCurrentMinute();
							        				} else {
							        					hour = timePicker.getHour();
							        					minutes = timePicker.getMinute();
							        				}
										    		rightNow.set(year, month, day, hour, minutes);
										    		DateTimePicker.setTmpCalendar(rightNow);
							        			}
							        		});
					// Time changes build the temporary calendar the same way as date changes,
					// taking the date from the date picker.
					DateTimePicker.getTimePicker().setOnTimeChangedListener(
							  new TimePicker.OnTimeChangedListener() 
			                  { 
			                	  @Override
			                	  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
			                	  { 
			                		  Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			                		  rightNow.set(
			                				  DateTimePicker.getDatePicker().getYear(), 
			                				  DateTimePicker.getDatePicker().getMonth(),
			                				  DateTimePicker.getDatePicker().getDayOfMonth(),
			                				  hourOfDay,
			                				  minute);
			                		  DateTimePicker.setTmpCalendar(rightNow);			                		  
			                	  } 
			                  });

					// Stored under getInputId() and read only once by getMessageForCode.
					this.inputValues.put(item.getInputId(), this.dateTimeView);
				}
                else if (responseItem instanceof TextBinding) {
                    TextBinding txtView = (TextBinding) responseItem;
                    TextView txtViewEntry = ViewFactory.createCopyableTextView(txtView);
                    if (distributed) {
                        this.distributedViews.add(txtViewEntry);
                    }
                    content.addView(txtViewEntry);
                }
                else if (responseItem instanceof ResultWrapper) {
                    ResultWrapper wrapper = (ResultWrapper) responseItem;
                    ViewFactory.addSeparator(wrapper.getColor(), content, this.currentScreen, this.currentView.isModal(), distributed, this.distributedViews);
                }
                else if (responseItem instanceof SegmentPair) {
                    SegmentPair pair = (SegmentPair) responseItem;
                    ViewFactory.addButtonPairRow(this, pair, content, distributed, this.distributedViews);
                }
            }
        }
		
	}
	
	/**
	 * Loads the entry's image, scales it to a square of computeIconSize pixels for the current
	 * display, and wraps it with DisplayMetrics.DENSITY_DEFAULT as target density. It is used for
	 * the header settings button, menu icons and the title width reserve.
	 */
	private BitmapDrawable loadHeaderIcon(ProfileRequest item) throws CodedException {
	    // Resize based on display density
	    BitmapDrawable headerImageDrawable = LayoutBuilder.loadDrawable(item.getEntry().getImagePath());
	    int headerSize = LayoutBuilder.computeIconSize(this.displayMetrics);
	    
	    Bitmap headerImage = headerImageDrawable.getBitmap();
	    headerImage = Bitmap.createScaledBitmap(headerImage, headerSize, headerSize, true);
	    
	    headerImageDrawable = new BitmapDrawable(this.getResources(), headerImage);
	    headerImageDrawable.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
	    return headerImageDrawable;
	}

	/**
	 * Puts every button in a single row. Null entries and entries whose isEnabled() returns true
	 * are skipped. Each click goes to the FlowManager instance cast to View.OnClickListener, and
	 * each button is created with its command id.
	 */
	private void addButtons(List<ValueWithFlag> buttons, boolean distributed, LinearLayout content) {
		if (buttons != null) {
            LinearLayout buttonRow = ViewFactory.createRowLayout(this);
            content.addView(buttonRow);
            for (ValueWithFlag valueFlag : buttons) {
                if (valueFlag != null && !valueFlag.isEnabled()) {
                    Button button = ViewFactory.createButton(this, valueFlag.getCommandId(), valueFlag.getLabel().getText(), this.weightedParams);
                    buttonRow.addView(button);
                    button.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
                    if (distributed) {
                        this.distributedViews.add(button);
                    }
                }
            }
        }
	}

	/**
	 * Tears down the state of the previous screen on the UI thread. It hides the keyboard, wipes
	 * the text of each EditText before dropping the references, and empties the menu. It also
	 * stops the spinner, the progress updates and the countdown, and dismisses any showing dialog
	 * without cancelling it.
	 */
	private void clearViews() {
		InputMethodManager inputManager = InputMethodManager.class.cast(this.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

		for (int i = 0; i < this.inputValues.size(); ++i) {
			Object value = this.inputValues.get(this.inputValues.keyAt(i));
			if (value instanceof EditText) {
				((EditText) value).getText().clear();
			}
        }
		this.inputValues.clear();
        this.menuItems.clear();
        if (this.optionsMenu != null) {
	        this.optionsMenu.clear();
            this.optionsMenu.close();
        }
        if (this.spinner != null) {
            this.spinner.hide();
            this.spinner = null;
        }
        if (this.progressBar != null) {
            this.uiHandler.removeCallbacks(this.progressUpdater);
            CountdownTimer.getInstance().reset();
            this.progressBar = null;
        }
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
	}
	
	/**
	 * Waits up to ten times 100 ms, about one second, for an active configuration. After that, the
	 * settings decide between finishing and resetting to the splash screen. If the configuration
	 * is still null, getAppSettings throws, and the catch finishes instead, as it does for any
	 * other exception.
	 */
	private void finishOrReset() {
		try {
        	// Wait briefly for an active configuration
        	int timeout = 10;
        	int i = 0;
        	while (ConfigurationManager.getActiveConfig() == null && i++ < timeout) {
        		Thread.sleep(100);
        	}
            if (ConfigurationManager.getActiveConfig().getAppSettings().isFinishOnStop()) {
                this.finish();
            }
            else {
                this.resetActivity(true);
            }
        }
        catch (Exception e) {
        	this.finish();
        }
	}
	
	/**
	 * Clears the flow session on the calling thread, then rebuilds the splash screen on the UI
	 * thread. finishOrReset passes true and handleNotification passes false. awaitingScan is
	 * cleared so the next resume starts the flow again.
	 */
	private void resetActivity(boolean clear) {
		ErrorReporter.trace(this, "resetActivity");

		FlowManager.getInstance().clearSession(clear);
	    this.currentView = null;
        this.awaitingScan = false;
        
        this.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
                try {
                	DigipassActivity.this.clearViews();
                	DigipassActivity.this.rootLayout.removeAllViews();
                    String defaultSplashScreenImagePath = StaticProperties.lookup("splashscreenImage");
                    String customImagePath = "images/" + defaultSplashScreenImagePath;
                    ViewFactory.showSplashScreen(DigipassActivity.this, DigipassActivity.this.rootLayout, customImagePath);
                } catch (Exception e) {
                	ErrorReporter.showErrorDialog(e);
                }
            }
        });
        
	}

	/* Inner classes handling screen notifications, 
	 * intents processing and progress bar updates */
	public class ScreenReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	ErrorReporter.trace(this, "BroadcastReceiver.onReceive");
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	        	ErrorReporter.trace(this, "ACTION_SCREEN_OFF");
	        	DigipassActivity.this.resetOnIdle();
	        }
	        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	        	ErrorReporter.trace(this, "ACTION_SCREEN_ON");
	        }
	    }
	}
	
	/**
	 * Starts the flow off the UI thread. Every exception is caught inside, so idle is always set
	 * back to true. The intent may be null, which the URI lookup allows. setScreen(this) runs
	 * before any action so the flow's callbacks reach this activity.
	 */
	private class IntentTask extends AsyncTask<Intent, Void, Void> {

        @Override
        protected Void doInBackground(Intent... params) {
            try {
            	Intent currentIntent = params[0];
                if (com.cyvevex.digipass.sdk.utils.notification.client.PushClient.isNotification(currentIntent)) {
                	// Handle push notification
                	DigipassActivity.this.handleNotification(currentIntent);
            	}
                else {
            		DigipassActivity.this.currentScreen = 0;
                    FlowManager.getInstance().setScreen(DigipassActivity.this);
                	// Handle launch URI, if any
                	String uri = currentIntent == null ? null : currentIntent.getDataString();
                	if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(uri)) {
                        AutoLaunchManager.handleUri(uri);
					}
					else {
                        // Initialize and start flow
                        FlowManager.getInstance().performAction(18);
                	}
                }
            } catch (com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException e) {
    		} catch (Exception e) {
                ErrorReporter.showErrorDialog(e);
    		}
            // idle is set here, before onPostExecute runs, so the deferred resetOnIdle below sees
            // the task as finished and does not defer again.
            DigipassActivity.this.idle = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (DigipassActivity.this.resetPending) {
                DigipassActivity.this.resetPending = false;
                DigipassActivity.this.resetOnIdle();
            }
        }
    }
	
	/**
	 * Sets the bar to the countdown's remaining time and reposts itself every updateDelay
	 * milliseconds. It reads the value back from the bar, so the value is limited to the bar's
	 * range. Once that value is at most updateDelay it sends action 29 and stops reposting. For
	 * example, with the default 50, a reading of 40 ends the countdown.
	 */
	private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
	        try {
	        	int newValue = (int) CountdownTimer.getInstance().getRemainingTime();
    	    	DigipassActivity.this.progressBar.setProgress(newValue);
    	    	// When the time is up, notify the flow
                if (DigipassActivity.this.progressBar.getProgress() <= DigipassActivity.this.updateDelay) {
                	FlowManager.getInstance().performAction(29);
                }
                else {
    	    	    // Update
    	    	    DigipassActivity.this.uiHandler.postDelayed(this, DigipassActivity.this.updateDelay);
                }
	        }
	        catch (Exception e) {
	        	ErrorReporter.showErrorDialog(e);
	        }
        }
    }

}
