/*
 * Runs the single-target firmware update screen for a connected device: the user reads the
 * device's update info, picks one firmware or ROFS bin file, chooses a transfer mode and battery
 * floor, then starts, cancels or commits the transfer. A request fills fotaInfo, the version and
 * battery fields on background threads and callbacks. Start is allowed only once both that info
 * and a path for the checked radio exist. Starting builds FotaSettings on a worker thread and
 * hands them to the shared FOTA control. Progress and status come back through otaStatusListener,
 * which updates the UI, commits and posts notifications. The fotaRunning flag ties these paths
 * together: it freezes call-state handling and keeps the status listener registered while the
 * fragment is paused or hidden.
 */
package com.lorvevel.utapp.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.control.DeviceControlManager;
import app.file.picker.dialog.listener.FileSelectCallback;
import app.file.picker.dialog.model.FilePickerOptions;
import app.file.picker.dialog.view.FilePickerDialog;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;

/**
 * One fragment per target device; the address and connection protocol come from its arguments, and
 * all FOTA calls go through the DeviceControlManager singleton.
 */
public class SingleFotaFragment extends BaseFragment {

	private String logTag = SingleFotaFragment.class.getSimpleName();
    /**
     * Prefix added to every line this screen writes to the activity log, so its entries can be
     * told apart from other screens.
     */
    private String logPrefix = "[固件升级] ";

    private View rootView;

    private Button startButton;
    private Button cancelButton;
    private Button commitButton;
    private Button requestDfuButton;

    private Button fwPickerButton;
    private EditText fwPathEdit;

    private LinearLayout rofsLayout;
    private Button rofsPickerButton;
    private EditText rofsPathEdit;

    private TextView fwVersionText;
    private TextView batteryText;
    private TextView statusText;
    private TextView errorText;

    private FilePickerDialog fwFilePicker;
    private FilePickerDialog rofsFilePicker;

    /**
     * Last chosen file paths for each radio; whichever matches the checked radio is copied into
     * fotaFilePath when a transfer starts.
     */
    private String fwBinPath;
    private String rofsBinPath;
    private String fotaFilePath;

    private RadioButton fwBinRadio;
    private RadioButton rofsBinRadio;

    /**
     * Filled on a background thread by DfuInfoThread and read on the UI thread; a non-null value
     * is one of the conditions for enabling Start.
     */
    private FotaInfo fotaInfo;

    private EditText batteryThresholdEdit; // 设置升级时电量低于该值则停止升级
    /**
     * Default used when the threshold field is empty; the last parsed value is kept between runs
     * and is also passed to applyNewFirmware on commit.
     */
    private int batteryThreshold = 50;

    private Spinner fotaModeSpinner;
    /**
     * Display names for the mode spinner; the selected position, not the name, is mapped to a
     * FotaModeEnum in startFotaThread.
     */
    private String [] modeNames;

    /**
     * Set on the worker thread once startDataTransfer returns, and cleared by the status listener
     * on success, cancel, low battery or failure. While true, call-state changes are ignored and
     * the status listener stays registered through pause and hide.
     */
    private boolean fotaRunning = false;

    public SingleFotaFragment() {
        title = "单项升级模式";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(com.biaoho.utapp.sdp.R.layout.fragment_single_fota, container, false);

        // Notification channels exist only from Android O on; the id created here must match the
        // one passed to Notification.Builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "Lorvevel";
            String channelName = "升级";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelDescription = "错误";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        initViews();
        setupFwFilePicker();
        setupRofsFilePicker();

        // Runs after initViews because the in-call check reads and changes fotaModeSpinner, which
        // initViews assigns.
        registerPhoneListener();

        // performClick runs the FW radio's listener, so FW is checked, its picker enabled and the
        // ROFS picker disabled, the same as a user tap.
        fwBinRadio.performClick();

        // Paths kept in LorvevelService are restored after the default radio is set, so the fields
        // survive the page being recreated.
        if (LorvevelService.fotaBinPath.file != null) {
        	restoreBinPath(LorvevelService.BinPathType.FOTA_BIN_PATH_L, LorvevelService.fotaBinPath.file);
		}
        if (LorvevelService.rofsBinPath.file != null) {
        	restoreBinPath(LorvevelService.BinPathType.ROFS_BIN_PATH_L, LorvevelService.rofsBinPath.file);
		}

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.activity = (MainActivity) context;
    }

    /**
     * Kept as fields so onDestroy can unregister the same listener object with LISTEN_NONE.
     */
    TelephonyManager telephonyManager;
    PhoneCallListener phoneCallListener;

    private void registerPhoneListener() {
        // 先判断是否通话中
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The listener only reacts to call-state changes, so the current audio mode is also
        // checked right away to catch a call that is already in progress.
        disableIfInCall(activity);
    }

    /**
     * Locks the mode spinner to position 2 while the audio mode reports a call, and does nothing
     * once a transfer is running so the chosen mode is not changed mid-update.
     */
    private void disableIfInCall(Context context) {

        if (fotaRunning) {
            return;
        }

        // 获取AudioManager实例
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 检查音频模式是否为通话模式
        int mode = audioManager.getMode();

        if (mode == AudioManager.MODE_IN_CALL) {
            // The warning is shown only when Active (position 0) was selected, since that is the
            // mode being overridden.
            if (fotaModeSpinner.getSelectedItemPosition() == 0) {
                showAlertDialog(activity,
                        "⚠️ 警告信息",
                        "升级程序活动已被禁用，因为您正处于正在通话中。");
            }

            // 如果通话中则禁用升级程序活动
            fotaModeSpinner.setSelection(2); // Adaptive模式
            // Unlocked again by PhoneCallListener on CALL_STATE_IDLE or by
            // delayedEnableAllButtons.
            fotaModeSpinner.setEnabled(false);
        }
    }

    /**
     * Re-enables the setup controls three seconds after a transfer ends or fails, so the device
     * has time to settle before another start. Only the picker matching the checked radio is
     * enabled, Start follows the argument, and Cancel and Commit are left alone.
     */
    private void delayedEnableAllButtons(final boolean isEnableStartBtn) {
        // Posted to the main looper because callers may run off the UI thread and the views must
        // be touched on it.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                logger.d(logTag, "delayedEnableAllBtn: isEnableStartBtn= " + isEnableStartBtn);
                fotaModeSpinner.setEnabled(true);
                batteryThresholdEdit.setEnabled(true);
                fwBinRadio.setEnabled(true);
                rofsBinRadio.setEnabled(true);
                (fwBinRadio.isChecked() ? fwPickerButton : rofsPickerButton).setEnabled(true);
                startButton.setEnabled(isEnableStartBtn);
            }
        }, 3000);
    }

    /**
     * Builds the in-app file dialog used below Android Q for the FW path; the ROFS picker below is
     * built the same way.
     */
    private void setupFwFilePicker() {
        FilePickerOptions options = new FilePickerOptions();
        options.selectionMode = 0;
        options.selectionType = 0;
        // Browsing starts at /sdcard, and only files with the listed extensions are offered.
        options.rootDir = new File("/sdcard");
        options.extensions = new String[]{ "bin", "BIN", "ext" };
        fwFilePicker = new FilePickerDialog(activity, options);
        fwFilePicker.setSelectionListener(new FileSelectCallback(){

            @Override
            public void onFilesSelected(String[] files) {

                // Only the first selected file is used; an empty or null selection leaves the
                // previous path in place.
                if (files != null && files.length > 0) {
                    fwBinPath = files[0];
                    fwPathEdit.setText(fwBinPath);
                    // A non-empty version field means device info was read successfully, so a path
                    // plus that info is enough to enable Start.
                    if (fwVersionText.getText().toString().length() > 0) {
                        logger.d(logTag, "enable mBtn_Start");
                        startButton.setEnabled(true);
                    }
                }
            }
        });
    }

    private void setupRofsFilePicker() {
        FilePickerOptions options = new FilePickerOptions();
        options.selectionMode = 0;
        options.selectionType = 0;
        options.rootDir = new File("/sdcard");
        options.extensions = new String[]{ "bin", "BIN", "ext" };
        rofsFilePicker = new FilePickerDialog(activity, options);
        rofsFilePicker.setSelectionListener(new FileSelectCallback(){

            @Override
            public void onFilesSelected(String[] files) {

                if (files != null && files.length > 0) {
                    rofsBinPath = files[0];
                    rofsPathEdit.setText(rofsBinPath);
                    // Same rule as the FW picker: Start is enabled only when device info is
                    // already shown.
                    if (fwVersionText.getText().toString().length() > 0) {
                        logger.d(logTag, "enable mBtn_Start");
                        startButton.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Receives the system picker result used from Android Q on; request code 11 is the FW picker
     * and 33 the ROFS picker, matching the openFilePicker calls in initViews.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        logger.d(logTag, "onActivityResult: requestCode= " + requestCode + ", resultCode= " + resultCode);

        // A cancelled picker or a missing result is reported as a file
        // error.
        if (resultCode != Activity.RESULT_OK || resultIntent == null) {
            showFileError();
            return;
        }

        // Other request codes with a successful result are ignored here.
        if (requestCode == 11 || requestCode == 33) {

            File file;
            Uri uri = resultIntent.getData();
            // The URI path is checked for emptiness first, and the File itself comes from
            // resolveFilePath; a null from either step is reported as a file error.
            String path = uri.getPath();
            if (path == null || path.length() <= 0) {
                showFileError();
                return;
            }

            logger.d(logTag, "uri.getPath() = " + path);

            file = resolveFilePath(uri);
            if (file == null) {
                showFileError();
                return;
            }

            // A valid file clears any error left from an earlier failed pick.
            errorText.setText("");

            if (requestCode == 11) {
                fwBinPath = file.getAbsolutePath();
                fwPathEdit.setText(fwBinPath);
            }
            else {
                rofsBinPath = file.getAbsolutePath();
                rofsPathEdit.setText(rofsBinPath);
            }

            // Unlike the dialog callbacks, this checks fotaInfo rather than the version text
            // before enabling Start.
            if (fotaInfo != null) {
                logger.d(logTag, "enable mBtn_Start");
                startButton.setEnabled(true);
            }
        }
    }

    /**
     * Reads the fragment arguments, binds every view and wires all click and selection handlers;
     * onCreateView must call it before any other setup that touches these views.
     */
    private void initViews() {
        Bundle bundle = getArguments();
        targetAddress = bundle.getString("EXTRAS_DEVICE_BDA");
        // EXTRAS_DEVICE_PHY must hold the exact name of a ConnectionProtocol constant, or valueOf
        // throws.
        connectionProtocol =
                ConnectionProtocol.valueOf(bundle.getString("EXTRAS_DEVICE_PHY"));
        bundle.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        fwPickerButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonFwBinFilePicker);
        fwPathEdit = rootView.findViewById(com.biaoho.utapp.sdp.R.id.editTextFwBinPath);
        rofsPickerButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonRofsBinFilePicker);
        rofsPathEdit = rootView.findViewById(com.biaoho.utapp.sdp.R.id.editTextRofsBinPath);

        fwVersionText = rootView.findViewById(com.biaoho.utapp.sdp.R.id.textView_single_fw_version);
        batteryText = rootView.findViewById(com.biaoho.utapp.sdp.R.id.textView_single_battery_level);

        statusText = rootView.findViewById(com.biaoho.utapp.sdp.R.id.textViewStatus);
        errorText = rootView.findViewById(com.biaoho.utapp.sdp.R.id.textViewError);

        requestDfuButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonRequestDFU);
        // Requesting info first disables Start and clears the version, so Start can only come back
        // once DfuInfoThread succeeds with a path chosen.
        requestDfuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.d(logTag, "mBtn_RequestDFU clicked");
                logger.d(logTag, "disable mBtn_Start");
                startButton.setEnabled(false);
                fwVersionText.setText("");
                errorText.setText("");
                statusText.setText("请求DFU信息");
                activity.addLog(MainActivity.MessageLevel.GENERAL, logPrefix + "请求DFU信息");

                // The battery read is asynchronous and reports through BatteryInfoCallback; the
                // update-info request blocks, so it runs on its own thread.
                DeviceControlManager.getInstance().getDeviceControl()
                        .getBatteryInfo(new BatteryInfoCallback());
                new DfuInfoThread().start();
            }
        });
        startButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonConSpp);
        // Validates the path for the checked radio, then locks all setup controls and starts the
        // transfer. If the target address is empty, nothing happens and no message is shown.
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.d(logTag, "mBtn_Start clicked");

                // Checks the visible text field, not fwBinPath, so a path typed or restored into
                // the field also passes this check.
                if (fwBinRadio.isChecked() && fwPathEdit.getText().toString().length() == 0) {
                    errorText.setText("FW Bin file path is invalid");
                    return;
                }
                else if (rofsBinRadio.isChecked() && rofsPathEdit.getText().toString().length() == 0) {
                    errorText.setText("ROFS Bin file path is invalid");
                    return;
                }
                else if (targetAddress.length() > 0) {
                    // Inputs are locked so the file, mode and threshold cannot change while
                    // startFotaThread reads them; delayedEnableAllButtons or a page reload unlocks
                    // them.
                    fwBinRadio.setEnabled(false);
                    rofsBinRadio.setEnabled(false);
                    fwPickerButton.setEnabled(false);
                    rofsPickerButton.setEnabled(false);
                    logger.d(logTag, "disable mBtn_Start");
                    startButton.setEnabled(false);
                    fotaModeSpinner.setEnabled(false);
                    batteryThresholdEdit.setEnabled(false);
                    cancelButton.setEnabled(true);

                    // Any printer from a previous run is removed by name before a new one is
                    // created for this address, so log lines are not written twice.
                    if (logPrinter != null) {
                        logger.removePrinter(logPrinter.getPrinterName());
                    }
                    logPrinter = createLogPrinter(targetAddress);

                    errorText.setText("");
                    statusText.setText("Starting...");
                    activity.addLog(MainActivity.MessageLevel.GENERAL, logPrefix + "Start");

                    startFotaThread(targetAddress);
                }
            }
        });

        fwPickerButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonFwBinFilePicker);
        // From Android Q on the system picker is launched with request code 11; older versions use
        // the in-app dialog built in setupFwFilePicker.
        fwPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mBtnFwBinFilePicker clicked");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    openFilePicker(11);
                }
                else {
                    fwFilePicker.show();
                }
            }
        });

        rofsPickerButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.buttonRofsBinFilePicker);
        rofsPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mBtnRofsBinFilePicker clicked");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    openFilePicker(33);
                }
                else {
                    rofsFilePicker.show();
                }
            }
        });

        rofsLayout = rootView.findViewById(com.biaoho.utapp.sdp.R.id.linearLayoutSingleRofsBin);
        // The ROFS file row is hidden when the chip type is AB155x, leaving only the FW option
        // visible.
        if (DeviceControlManager.getInstance().getChipType() == ChipType.AB155x) {
            rofsLayout.setVisibility(View.GONE);
        }

        fwBinRadio = rootView.findViewById(com.biaoho.utapp.sdp.R.id.radioBtnSingleBinOS);
        // Each radio listener checks itself and unchecks the other, and enables only its own
        // picker. Start is enabled only when device info and that radio's path are both present;
        // otherwise Start keeps its previous state.
        fwBinRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mRadioBtnFwBin clicked");
                fwBinRadio.setChecked(true);
                rofsBinRadio.setChecked(false);
                fwPickerButton.setEnabled(true);
                rofsPickerButton.setEnabled(false);

                if (fotaInfo != null && !fwPathEdit.getText().toString().isEmpty()) {
                    logger.d(logTag, "enable mBtn_Start");
                    startButton.setEnabled(true);
                }
            }
        });

        rofsBinRadio = rootView.findViewById(com.biaoho.utapp.sdp.R.id.radioBtnSingleBinFS);
        rofsBinRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mRadioBtnRofsBin clicked");
                fwBinRadio.setChecked(false);
                rofsBinRadio.setChecked(true);
                fwPickerButton.setEnabled(false);
                rofsPickerButton.setEnabled(true);

                // Same rule as the FW radio, using the ROFS path field.
                if (fotaInfo != null && !rofsPathEdit.getText().toString().isEmpty()) {
                    logger.d(logTag, "enable mBtn_Start");
                    startButton.setEnabled(true);
                }
            }
        });

        cancelButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.btn_Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mBtnCancel clicked");
                cancelButton.setEnabled(false);
                commitButton.setEnabled(false);
                // Only stops the transfer; fotaRunning and the setup controls are reset later by
                // the status listener when it handles the resulting status.
                DeviceControlManager.getInstance().getFotaControl().stopDataTransfer();
            }
        });

        commitButton = rootView.findViewById(com.biaoho.utapp.sdp.R.id.btnCommit);
        // In Active mode the status listener clicks this button itself after REBOOT; in the other
        // modes the user taps it.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d(logTag, "mBtnCommit clicked");
                cancelButton.setEnabled(false);
                commitButton.setEnabled(false);
                // Uses the battery threshold saved when the transfer was started.
                DeviceControlManager.getInstance().getFotaControl().applyNewFirmware(batteryThreshold);
                statusText.setText("");
                errorText.setText("Commit");

            }
        });

        batteryThresholdEdit = rootView.findViewById(com.biaoho.utapp.sdp.R.id.editBatteryThrdLevel);

        // Only AB1568 gets the third entry, Adaptive, which is the position 2 that the call-state
        // handlers select.
        if (DeviceControlManager.getInstance().getChipType() == ChipType.AB1568) {
            modeNames = new String[] { "Active", "Background", "Adaptive" };

        } else {
            modeNames = new String[]{"Active", "Background"};
        }

        fotaModeSpinner = rootView.findViewById(com.biaoho.utapp.sdp.R.id.spinner_fota_mode);
        fotaModeSpinner.setAdapter(new ArrayAdapter(activity, com.biaoho.utapp.sdp.R.layout.spinner_item, modeNames));
        fotaModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Commit is hidden for Active (position 0) because Active commits on its own after
                // REBOOT.
                commitButton.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads the spinner position and threshold text on the UI thread, then builds and submits the
     * FotaSettings on a worker thread. Any exception is shown in the error text, and controls are
     * re-enabled after three seconds with Start disabled.
     */
    private void startFotaThread(final String deviceMacAddress) {
        final int modePosition = fotaModeSpinner.getSelectedItemPosition();

        final String thresholdText = batteryThresholdEdit.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Always a typical, single-target update; the FW and ROFS paths differ only in
                    // which file is sent.
                    FotaSettings.FotaTypeEnum type = FotaSettings.FotaTypeEnum.Typical;
                    FotaSettings.FotaTargetEnum target = FotaSettings.FotaTargetEnum.Single;
                    // The checked radio picks the file; if its path field was never set from a
                    // picker or restore, the transfer is refused with an error.
                    if (fwBinRadio.isChecked() && fwBinPath != null) {
                        fotaFilePath = fwBinPath;
                    } else if (rofsBinRadio.isChecked() && rofsBinPath != null) {
                        fotaFilePath = rofsBinPath;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorText.setText("选择固件的文件名为空");
                                activity.addLog(MainActivity.MessageLevel.ERROR, "选择固件的文件名为空");
                                delayedEnableAllButtons(false);
                            }
                        });
                        return;
                    }

                    if (thresholdText != null && thresholdText.length() > 0) {
                        // For example "30" sets the threshold to 30 for this run and for the
                        // commit; text that is not a number throws NumberFormatException, which
                        // the catch below shows as an error.
                        batteryThreshold = Integer.valueOf(thresholdText);
                    }

                    // The chosen file path is given for both file arguments.
                    FotaSettings settings = new FotaSettings(type, target,
                            fotaFilePath, fotaFilePath);

                    // Positions 0, 1 and 2 map to Active, Background and Adaptive; any other
                    // position leaves the settings' mode unset.
                    switch (modePosition) {
                        case 0:
                            settings.setFotaMode(FotaSettings.FotaModeEnum.Active);
                            break;
                        case 1:
                            settings.setFotaMode(FotaSettings.FotaModeEnum.Background);
                            break;
                        case 2:
                            settings.setFotaMode(FotaSettings.FotaModeEnum.Adaptive);
                            break;
                    }
                    settings.setBatteryLevelThrd(batteryThreshold);
                    DeviceControlManager.getInstance().getFotaControl().startDataTransfer(settings, null);

                    // Only set if startDataTransfer returned without throwing.
                    fotaRunning = true;

                } catch (Exception e) {
                    // Error handling posts to the UI thread because this runs on the worker
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setText(e.getMessage());
                            activity.addLog(MainActivity.MessageLevel.ERROR, e.getMessage());
                            delayedEnableAllButtons(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs the blocking update-info request off the UI thread, then posts the result to the UI
     * thread.
     */
    class DfuInfoThread extends Thread {
        @Override
        public void run(){
            LorvevelFOTAControl control = DeviceControlManager.getInstance().getFotaControl();
            // The result is written to the shared fotaInfo field, which the radio listeners and
            // onActivityResult also read.
            fotaInfo = control.requestDFUInfo(FotaSettings.FotaTargetEnum.Single);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success needs both a result and a firmware version; the version text then
                    // doubles as the "info loaded" marker checked by the file picker callbacks.
                    if (fotaInfo != null && fotaInfo.getFwVersion() != null) {
                        logger.d(logTag, "FwVersion= " + fotaInfo.getFwVersion());
                        fwVersionText.setText(fotaInfo.getFwVersion());
                        statusText.setText("");

                        // Start is enabled only when the checked radio's path field is non-empty.
                        if (fwBinRadio.isChecked() && !fwPathEdit.getText().toString().isEmpty()) {
                            logger.d(logTag, "enable mBtn_Start");
                            startButton.setEnabled(true);
                        }
                        if (rofsBinRadio.isChecked() && !rofsPathEdit.getText().toString().isEmpty()) {
                            logger.d(logTag, "enable mBtn_Start");
                            startButton.setEnabled(true);
                        }
                        activity.addLog(MainActivity.MessageLevel.GENERAL, "DFU信息请求完成");
                    }
                    else {
                        // On failure Start stays disabled, as the request button left it.
                        if (fotaInfo == null) {
                            logger.e(logTag, "mFotaInfo == null");
                        }
                        errorText.setText("DFU信息请求失败");
                        activity.addLog(MainActivity.MessageLevel.ERROR, "DFU信息请求失败");
                    }
                }
            });
        }
    }

    /**
     * Listener for the battery read started by the info request; only onRead updates the UI.
     */
    class BatteryInfoCallback implements LorvevelDeviceListener {
        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {

        }

        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // A message that is not LorvevelBatteryInfo throws ClassCastException, which
                        // is caught and logged. Only the master level is shown.
                        if (status == LorvevelStatusCode.状态获取成功 &&
                                msg != null) {
                            LorvevelBatteryInfo info =
                                    (LorvevelBatteryInfo) msg.getMsgContent();
                            // The empty string turns the level into text; TextView.setText with a
                            // bare int would treat it as a resource id.
                            batteryText.setText(info.getMasterLevel() + "");
                        }
                    }
                    catch (Exception e){
                        logger.e(e);
                    }
                }
            });
        }
    }

    /**
     * Applies a bin path supplied to the fragment by type, updating both the stored path and its
     * text field. Unknown types are ignored, and Start is not touched here.
     */
    @Override
    protected void onBinFileSelected(LorvevelService.BinPathType type, File file) {

        EditText binText = null;
        String path = null;

        if (type == LorvevelService.BinPathType.FOTA_BIN_PATH_L) {
            binText = fwPathEdit;
            path = file.getAbsolutePath();
            fwBinPath = path;
        }
        else if (type == LorvevelService.BinPathType.ROFS_BIN_PATH_L) {
            binText = rofsPathEdit;
            path = file.getAbsolutePath();
            rofsBinPath = path;
        }
        else {
            return;
        }

        binText.setText(path);
    }

    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Once a transfer is running, call-state changes no longer touch the mode spinner.
            if (fotaRunning) {
                return;
            }
            // Ringing and off-hook both force Adaptive and lock the spinner; unlike
            // disableIfInCall, no warning is shown.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // 来电响铃中
                    fotaModeSpinner.setSelection(2); // Adaptive模式
                    fotaModeSpinner.setEnabled(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通话中
                    fotaModeSpinner.setSelection(2); // Adaptive模式
                    fotaModeSpinner.setEnabled(false);
                    break;
                // Idle only unlocks the spinner; the Adaptive selection made during the call is
                // kept.
                case TelephonyManager.CALL_STATE_IDLE:
                    // 通话结束
                    fotaModeSpinner.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        logger.d(logTag, "onDestroy");
        // Stops call-state callbacks so the listener does not touch this fragment's views after it
        // is destroyed.
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.d(logTag, "onHiddenChanged: hidden=" + hidden);
        super.onHiddenChanged(hidden);
        // The status listener follows the fragment's visibility only when idle; during a transfer
        // it stays registered so status and progress are not missed.
        if (!fotaRunning) {
            if (hidden) {
                unregisterOtaListener();
            }
            else {
                registerOtaListener();
            }
        }
    }

    void registerOtaListener() {
        // Registration is skipped while the activity's service or the FOTA control is unavailable.
        if (activity.getService() != null &&
                DeviceControlManager.getInstance().getFotaControl() != null) {
            logger.d(logTag, "addAllListener");
            DeviceControlManager.getInstance().getFotaControl().registerOTAStatusListener(otaStatusListener);
        }
    }

    @Override
    public void onPause() {
        logger.d(logTag, "onPause");
        // Same rule as onHiddenChanged: a running transfer keeps the listener registered across
        // pause.
        if (!fotaRunning) {
            unregisterOtaListener();
        }
        super.onPause();
    }

    void unregisterOtaListener() {
        if (activity.getService() != null &&
                DeviceControlManager.getInstance().getFotaControl() != null) {
            logger.d(logTag, "removeAllListener");
            DeviceControlManager.getInstance().getFotaControl().unregisterOTAStatusListener(otaStatusListener);
        }
    }

    @Override
    public void onResume() {
        logger.d(logTag, "onResume");
        super.onResume();
        // Re-registers on every resume while idle, pairing with the unregister in onPause.
        if (!fotaRunning) {
            registerOtaListener();
        }
    }

    /**
     * Created with the fragment so the same instance is registered and unregistered. Both
     * callbacks post to the UI thread before touching views.
     */
    LorvevelFOTAControl.LorvevelFOTAStatusListener otaStatusListener =
            new LorvevelFOTAControl.LorvevelFOTAStatusListener() {

                @Override
                public void onFotaProgressChanged(final int progress) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A callback with 42 shows "Progress : 42".
                            statusText.setText(String.format("Progress : %d", progress));
                        }
                    });
                }

                @Override
                public void onFotaStatusChanged(final FotaStatus newStatus) {
                    logger.d(logTag,"onFotaStatusChanged: newStatus= " + newStatus.getName());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The status name is the default message; each case below may replace
                            // it before it is shown and sent as a notification.
                            String msg = newStatus.getName();

                            switch (newStatus) {

                                case STATUS_SUCCEED:
                                    msg = "FOTA Succeed";
                                    // Clearing the version and battery text means a new info
                                    // request is needed before the file picker callbacks will
                                    // enable Start again.
                                    fotaRunning = false;
                                    errorText.setText("");
                                    fwVersionText.setText("");
                                    batteryText.setText("");
                                    activity.addLog(MainActivity.MessageLevel.GENERAL , logPrefix + msg);
                                    delayedEnableAllButtons(false);
                                    break;

                                // fotaRunning is not set here; the worker thread sets it after
                                // startDataTransfer returns.
                                case STATUS_STARTED:
                                    msg = "升级 开始";
                                    errorText.setText("");
                                    activity.addLog(MainActivity.MessageLevel.GENERAL, logPrefix + msg);
                                    break;

                                case STATUS_REBOOT:
                                    errorText.setText("");
                                    // Position 0 is Active: Commit is clicked automatically after
                                    // 1000 ms, and Cancel is enabled for that delay. The other
                                    // modes prompt the user and enable Commit.
                                    if (fotaModeSpinner.getSelectedItemPosition() == 0) {
                                        cancelButton.setEnabled(true); // Active 模式自动提交
                                        delayedCommit(1000);
                                    } else {
                                        msg = "转换完成，点击『提交』重启设备。";
                                        activity.addLog(MainActivity.MessageLevel.GENERAL, logPrefix + msg);
                                        commitButton.setEnabled(true);
                                    }
                                    break;

                                case USER_CANCELLED:
                                case BATTERY_LOW:

                                    // A cancel or low-battery status with no transfer running only
                                    // disables Start; the return also skips the status text and
                                    // notification below.
                                    if (!fotaRunning) {
                                        logger.d(logTag, "disable mBtn_Start");
                                        startButton.setEnabled(false);
                                        return;
                                    }

                                    // Ends the run: Cancel and Commit are disabled at once, and
                                    // the setup controls come back after three seconds with Start
                                    // off.
                                    fotaRunning = false;
                                    cancelButton.setEnabled(false);
                                    commitButton.setEnabled(false);
                                    delayedEnableAllButtons(false);
                                    msg = "FOTA Cancelled";
                                    errorText.setText(newStatus.getName());
                                    activity.addLog(MainActivity.MessageLevel.ERROR, logPrefix + msg);

                                    break;

                                // Any other status is treated as a failure: it is logged and shown
                                // in the error text even when no transfer is running.
                                default:
                                    errorText.setText(newStatus.getName());
                                    activity.addLog(MainActivity.MessageLevel.ERROR, logPrefix + newStatus.getName());

                                    if (!fotaRunning) {
                                        logger.d(logTag, "disable mBtn_Start");
                                        startButton.setEnabled(false);
                                        return;
                                    }

                                    fotaRunning = false;
                                    cancelButton.setEnabled(false);
                                    commitButton.setEnabled(false);
                                    delayedEnableAllButtons(false);
                                    // When a transfer was running, the page is reloaded 100 ms
                                    // later, well before the three-second re-enable runs.
                                    Handler handler = new Handler(activity.getMainLooper());
                                    handler.postDelayed(new Runnable(){
                                        @Override
                                        public void run(){
                                            reloadPage(activity);
                                        }
                                    }, 100);
                                    msg = "FOTA Failed";
                                    break;
                            }

                            // Every branch that does not return ends here, so the final message
                            // goes to both the status text and a notification.
                            logger.d(logTag, "onFotaStatusChanged: msg= " + msg);

                            statusText.setText(msg);
                            showNotification(msg);
                        }
                    });
                }
            };

    /**
     * Waits on a separate thread so the UI thread is never blocked, then clicks Commit on the UI
     * thread. With 1000 the commit runs about one second after REBOOT. performClick runs the
     * listener even though Commit is hidden in Active mode.
     */
    void delayedCommit(final int delayMs) {
        logger.d(logTag, "delayedCommit: " + delayMs);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(delayMs);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commitButton.performClick();
                    }
                });
            }
        });
        t.start();
    }

    void showNotification(String msg) {
        NotificationManager notificationManager =  (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainActivity in a fresh task, clearing any existing one.
        Intent notificationIntent = new Intent(activity, MainActivity.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on each call.
        PendingIntent intent =
                PendingIntent.getActivity(
                        activity.getApplicationContext(),
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id matches the channel created in onCreateView.
        Notification.Builder builder =
                new Notification.Builder(
                        activity,
                        "Lorvevel");
        builder.setSmallIcon(com.biaoho.utapp.sdp.R.drawable.ic_launcher);
        builder.setContentTitle("洛达升级");
        builder.setContentText(msg);
        builder.setContentIntent(intent);
        builder.setWhen(System.currentTimeMillis());
        // A fixed id of 56 makes each new status replace the previous notification instead of
        // stacking.
        notificationManager.notify(56, builder.build());
    }
}
