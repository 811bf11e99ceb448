/*
 * Lets the user pick a Bluetooth device over SPP (from the bonded list) or BLE (from a 10-second
 * LE scan, limited to three scans in 30 seconds). It then starts or stops the connection through
 * the shared Connector and enables the feature buttons that lead to other pages according to the
 * connection state. Name/UUID entries live in static fields, are loaded from UuidStore each time
 * the view is created and are edited in a dialog; the chosen entry's text is what getUuid parses
 * for SPP connects. Connection-state callbacks and PrivateListener responses post to the UI thread
 * and end in showConnectedState or showDisconnectedState. initBluetooth in onResume must run
 * before the radio handlers fill its adapters, and connecting needs a target picked in
 * showDevicePicker.
 */
package com.lorvevel.utapp.sdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import bt.core.linker.BluetoothLinker;
import bt.types.ConnectionType;
import bt.types.GattUuids;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.device.control.Connector;
import app.device.control.DeviceControlManager;
import app.lorvevel.privateproto.PrivateListener;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.utapp.sdk.connect.DeviceConnectStrategy;
import com.biaoho.utapp.sdp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceConnectFragment extends BaseFragment
{
   /**
    * UUID text used for SPP, starting as the serial port UUID; applyUuidEntry replaces it and
    * getUuid parses it. Being static, it is shared by every instance and survives view recreation.
    */
   private static String uuidText = GattUuids.SERIAL_PORT_UUID.toString();
   /**
    * Name of the entry currently applied; persisted with UuidStore.saveSelectedName and used to
    * preselect the matching spinner row in the UUID dialog.
    */
   public static String selectedDeviceName;
   /**
    * Static list that loadSavedUuids replaces from UuidStore; every lookup compares names ignoring
    * case, and the dialog's add and delete paths save the whole list after each change.
    */
   public static ArrayList<UuidStore.UuidEntry> savedUuidEntries = new ArrayList<>();
   /**
    * Set in onCreate so anonymous listeners, where this refers to the listener, can register the
    * fragment itself with the Connector.
    */
   private DeviceConnectFragment ownFragment;
   private Button connectButton;
   private Button disconnectButton;
   private RadioButton sppRadio;
   private RadioButton bleRadio;
   private Button oneClickButton;
   private Button twsOneClickButton;
   private Button singleFotaButton;
   private Button twsFotaButton;
   private Button peqButton;
   private Button mmiButton;
   private Button antennaButton;
   private Button keyActionButton;
   private Button twoMicDumpButton;
   private Button ancDumpButton;
   private Button gallaTorButton;
   private Button onlineDumpButton;
   private Button restoreNvrButton;
   private Button setUuidButton;
   private Button customCmdButton;
   private Button logConfigButton;
   private Button oneClickDumpButton;
   
   /**
    * Both adapters are rebuilt by initBluetooth on every onResume; each device entry is
    * "name\naddress", the form the picker splits to get the address.
    */
   protected ArrayAdapter<String> sppDeviceAdapter;
   protected ArrayAdapter<String> bleDeviceAdapter;
   /**
    * Addresses already listed in the current scan; scanLeDevice clears it when a scan starts, so
    * each device appears once per scan.
    */
   private ArrayList<String> scannedAddresses;
   private BluetoothAdapter bluetoothAdapter;
   private ProfileServiceListener profileListener;
   /**
    * A2DP proxy stored by ProfileServiceListener; stays null until the profile service connects,
    * and SPP connects are refused while it is null.
    */
   private BluetoothA2dp a2dpProfile;
   /**
    * Pending automatic stop of the LE scan; read and written only while holding the scanTimestamps
    * lock.
    */
   private Timer scanTimer;

   /**
    * Start times of at most three recent permitted scans, oldest at the head; the queue object is
    * also the lock for scanTimer and scan start/stop.
    */
   private ConcurrentLinkedQueue<Long> scanTimestamps;

   /**
    * Link type of the last device picked; null until the first pick. Opening the picker for a
    * different type clears the current target.
    */
   private ConnectionType currentPhy;
   private String logTag = DeviceConnectFragment.class.getSimpleName();
   /**
    * Marks that the next 1012 state comes from a connect click, so it starts the check instead of
    * showing the connected state at once.
    */
   private boolean connectPending = false;

   /**
    * LE results may arrive off the UI thread; all list work is posted to the UI thread, so
    * scannedAddresses and bleDeviceAdapter are only touched there.
    */
   private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
   {
      @Override
      public void onLeScan(final BluetoothDevice device, int rssi,
                           byte [] scanRecord)
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // Linear search ignoring case; a device reported many times during one scan is
               // added only once.
               for (String str : scannedAddresses) {
                  if (str.equalsIgnoreCase(device.getAddress())) {
                     return; // found a dup
                  }
               }
               scannedAddresses.add(device.getAddress());
               // A device with no name gets a fixed label in place of its name, which keeps the
               // two-line "label\naddress" form the picker splits.
               if (device.getName() == null) {
                  bleDeviceAdapter.add("\u65e0\u6cd5\u8bc6\u522b\u8bbe\u5907" + "\n" + device.getAddress());
                  logger.d(logTag, "\u626b\u63cf LE \u8bbe\u5907\uff1a\u65e0\u6cd5\u8bc6\u522b\u8bbe\u5907, " + device.getAddress());
               } else {
                  bleDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
                  logger.d(logTag, "\u626b\u63cf LE \u8bbe\u5907: " + device.getName() + "\uff0c" + device.getAddress());
               }
               // Tells an already open picker that uses this adapter to redraw with the new entry.
               bleDeviceAdapter.notifyDataSetChanged();
            }
         });
      }
   };
   /**
    * A single listener serves every button and radio in the layout, dispatching on the view id.
    */
   private View.OnClickListener clickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         switch (v.getId()) {
            case R.id.btnConnect:
               logger.d(logTag, "\u70b9\u51fb\u6309\u94ae\u94fe\u63a5");
               // For SPP, the connect is dropped unless the target's A2DP link is connected;
               // checkA2dpConnected shows the error dialog itself, and the buttons stay as they
               // were.
               if ((connectionProtocol == ConnectionProtocol.PROTOCOL_SPP) &&
                       !checkA2dpConnected(targetAddress)) {
                  return;
               }

               // 點擊連接之後就禁用 "set UUID" 按鈕
               setUuidButton.setEnabled(false);
               // Disabling connect and UUID here blocks a second attempt while one is in flight; a
               // later state callback or showDisconnectedState enables them again.
               v.setEnabled(false);

               // reopen FilePrinter
               // 先移除原先的 SDK Log printer
               if (activity.getSdkPrinter() != null) {
                  // The SDK printer and any earlier file printer are removed by name before
                  // createFilePrinter builds a new one for the current targetAddress.
                  logger.removePrinter(activity.getSdkPrinter().getPrinterName());
               }
               if (filePrinter != null){
                  logger.removePrinter(filePrinter.getPrinterName());
               }
               filePrinter = createFilePrinter(targetAddress);

               
               // Setup strategy
               Connector connector = DeviceControlManager.getInstance().getConnector();
               // Both this fragment and the 信息 page are registered before connect is called, so
               // both can receive the state changes the connect produces.
               connector.registerConnectionListener(ownFragment);
               connector.registerConnectionListener(activity.getController().getFragment(MainActivity.Page.信息));
               // The device object carries the address and name chosen in the picker; connect
               // stays disabled until a pick sets them.
               LorvevelDevice device = new LorvevelDevice();
               device.setApiStrategy(new DeviceConnectStrategy());
               device.setTargetAddr(targetAddress);
               device.setDeviceName(targetName);

               //  Bluetooth Connection
               if (connectionProtocol == ConnectionProtocol.PROTOCOL_BLE) {
                  
                  device.setPreferredProtocol(connectionProtocol);
                  // BLE connects through connect. SPP passes the UUID built from uuidText, which
                  // applyUuidEntry sets; getUuid throws if that text is not in UUID form.
                  connector.connect(device);
               } else {
                  // The SPP path always sets the SPP protocol and connects with the UUID parsed
                  // from uuidText.
                  device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
                  connector.connectWithUuid(device , new ConnectionUUID(getUuid()));
               }

               // The controller gets the same linker the Connector uses, so other pages share this
               // connection.
               BluetoothLinker cm = connector.getConnectionHub();
               activity.getController().setConnectionHub(cm);
               
               // The link config follows the chosen protocol: SPP gets the address and the UUID
               // from getUuid, which matches the connect call; BLE gets the fixed GATT service, TX
               // and RX UUIDs.
               if (connectionProtocol == ConnectionProtocol.PROTOCOL_SPP) {
                  SppConfig spp = new SppConfig(targetAddress, getUuid());
                  activity.getController().setSppConfig(spp);
               }
               else {
                  GattConfig ble = new GattConfig(targetAddress, GattUuids.SERVICE_UUID,
                          GattUuids.TX_CHAR_UUID,
                          GattUuids.RX_CHAR_UUID);
                  activity.getController().setGattConfig(ble);
               }
               
               // responseListener is keyed by logTag; its timeout, stopped and check-result
               // callbacks bring up the connected UI after startCheck.
               if (activity.getController() != null){
                  activity.getController().getCommander().addListener(logTag,
                                                                  responseListener);
               }
               
               // Consumed by the 1012 branch of onConnectionStateChanged, which calls startCheck
               // once and then clears the flag.
               connectPending = true;
               break;
            case R.id.btnDisconnect:
               logger.d(logTag, "\u70b9\u51fb\u6309\u94ae\u65ad\u5f00");
               v.setEnabled(false);
               // Cleared so the 1022 handler leaves connect, UUID and the radios enabled after
               // showDisconnectedState, instead of disabling them for a reconnect.
               autoReconnecting = false;
               /*Disable the auto reconnect when disconnect manually. */
               DeviceControlManager.getInstance().getConnector().setAutoReconnect(false);
               DeviceControlManager.getInstance().getConnector().disconnect();
               break;
            case R.id.radioButton_PHY_SPP:
               logger.d(logTag, "\u9009\u62e9\u6309\u94ae\u4f7f\u7528SPP\u94fe\u63a5");
               // The bonded list is reread each time the SPP radio is tapped, so newly paired
               // devices appear in the picker.
               loadBondedDevices();
               showDevicePicker(ConnectionType.SPP);
               break;
            case R.id.radioButton_PHY_BLE:
               logger.d(logTag, "\u9009\u62e9\u6309\u94ae\u4f7f\u7528BLE\u94fe\u63a5");
               String warning = "\u62b1\u6b49\uff01\u60a8\u7684\u626b\u63cf\u64cd\u4f5c\u592a\u8fc7\u9891\u7e41\uff01\n30\u79d2\u5185\u8bf7\u52ff\u8d85\u8fc73\u6b21\n\u7531\u4e8eAndroid\u7cfb\u7edf\u672c\u8eab\u7684\u9650\u5236\uff0c\u60a8\u5c06\u65e0\u6cd5\u83b7\u53d6\u626b\u63cf\u7ed3\u679c\uff01\n\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01";
               
               // When throttled, the warning dialog appears instead of a scan; its OK button then
               // starts a scan and the picker itself.
               if (isScanThrottled()) {
                  showScanWarning(activity, warning);
                  return;
               }
               scanLeDevice(true);
               showDevicePicker(ConnectionType.GATT);
               break;
            // Every page button goes through changeFragment, which resets the page first if it
            // holds a different device address.
            case R.id.btn155xOneClickSingle:
               changeFragment(MainActivity.Page.一键升级);
               break;
            case R.id.btn155xOneClickMCSync:
               changeFragment(MainActivity.Page.TWS一键升级);
               break;
            case R.id.btnSingleFota:
               changeFragment(MainActivity.Page.单项升级);
               break;
            case R.id.btnTwsFota:
               changeFragment(MainActivity.Page.同步升级);
               break;
            case R.id.btnPeqUt:
               changeFragment(MainActivity.Page.均衡器);
               break;
            case R.id.btnMmiUt:
               changeFragment(MainActivity.Page.设备信息);
               break;
            case R.id.btnAntennaUt:
               changeFragment(MainActivity.Page.耳机天线);
               break;
            case R.id.btnKeyActionUt:
               changeFragment(MainActivity.Page.手势配置);
               break;
            case R.id.btnTwoMicDump:
               changeFragment(MainActivity.Page.双麦测试);
               break;
            case R.id.btnAncDump:
               changeFragment(MainActivity.Page.主动降噪);
               break;
            case R.id.btnGallaTor:
               changeFragment(MainActivity.Page.异常日志);
               break;
            case R.id.btnRestoreNVR:
               changeFragment(MainActivity.Page.恢复固件);
               break;
            case R.id.btnOnlineDump:
               changeFragment(MainActivity.Page.在线日志);
               break;
            case R.id.btnSetUUID:
               // Opens the dialog with the current entry preselected, empty editable fields and no
               // error text.
               showUuidDialog(activity, selectedDeviceName, "", "", "");
               break;
            case R.id.btnCustomCmd:
               changeFragment(MainActivity.Page.自定义命令);
               break;
            case R.id.btnLogConfig:
               changeFragment(MainActivity.Page.日志配置);
               break;
            case R.id.btnOneClickDump:
               // The dump is chosen by chip type: AB1568 uses a shared helper that needs the
               // activity before startDump, AB1562 builds a new helper each click, and other chip
               // types do nothing.
               if(DeviceControlManager.getInstance().chipType == ChipType.AB1568){
                  Ab1568DumpHelper.getInstance().setActivity(activity);
                  Ab1568DumpHelper.getInstance().startDump();
               } else if(DeviceControlManager.getInstance().chipType == ChipType.AB1562){
                  Ab1562DumpHelper dumpHelper = new Ab1562DumpHelper(activity);
                  dumpHelper.startDump();
               }
               break;
         }
      }
   };
   /**
    * Of all callbacks, only timeout, stopped and check result act; each posts showConnectedState
    * to the UI thread, so the connected UI appears whichever way the check ends.
    */
   PrivateListener responseListener = new PrivateListener()
   {
      @Override
      public void onResponseTimeout()
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               showConnectedState();
            }
         });
      }
      
      @Override
      public void onStopped(String s)
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run() {
               showConnectedState();
            }
         });
      }
      
      @Override
      public void onCheckResult(String s)
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run() {
               showConnectedState();
            }
         });
      }
      
      @Override
      public void OnRespSuccess(String s)
      {
         
      }
      
      @Override
      public void onRegisterResp(byte[] data)
      {
      }
      
      @Override
      public void onAncSettingResp(byte[] s)
      {
      }
      
      @Override
      public void onFlashPageResp(int i,byte[] data)  {}
      
      @Override
      public void onSha256Resp(int i, byte[] data)
      {
      
      }
      
      @Override
      public void onCodeDataResp(int i, byte[] data)
      {
      
      }
   };
   
   /**
    * Keeps a2dpProfile in step with the A2DP service; callbacks for other profiles are ignored.
    */
   public class ProfileServiceListener implements BluetoothProfile.ServiceListener
   {
      @Override
      public void onServiceConnected(int profile, BluetoothProfile proxy)
      {
         if (profile == BluetoothProfile.A2DP) {
            a2dpProfile = (BluetoothA2dp) proxy;
         }
      }

      @Override
      public void onServiceDisconnected(int profile) {
         if (profile == BluetoothProfile.A2DP) {
            a2dpProfile = null;
         }
      }
   }
   
   public DeviceConnectFragment()
   {
      // Required empty public constructor
   }
   
   /**
    * Applies the first entry whose name matches ignoring case; with no match, or a null name,
    * uuidText and selectedDeviceName keep their previous values.
    */
   public static void selectDeviceByName(String name)
   {
      for (UuidStore.UuidEntry e : savedUuidEntries) {
         if (e.name.equalsIgnoreCase(name)) {
            applyUuidEntry(e);
            break;
         }
      }
   }
   
   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      // The host must be MainActivity; attaching to any other activity makes this cast throw
      // ClassCastException.
      activity = (MainActivity) context;
      appName = activity.getString(com.lorvevel.libcommon.R.string.app_name);
   }

   // connection state callback
   
   @Override
   public void onConnectionStateChanged(int state)
   {
      // Codes 1001, 1011 and 1021 change nothing; 1022 shows the disconnected UI; 1012 starts the
      // check or shows the connected UI; every other code re-enables connect, disconnect and both
      // radios.
      switch (state) {
         case 1001:
         case 1011:
         case 1021:
            break;
         case 1022:
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  showDisconnectedState();
                 // During auto reconnect, the controls showDisconnectedState just enabled are
                 // disabled again, so the user cannot start a competing connection.
                 if (autoReconnecting) {
                    connectButton.setEnabled(false);
                    setUuidButton.setEnabled(false);
                    sppRadio.setEnabled(false);
                    bleRadio.setEnabled(false);
                 }
               }
            });
            break;
         case 1012:
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {

                  // Only the first 1012 after a connect click starts the check; later 1012 events,
                  // such as after a reconnect, show the connected state directly.
                  if (connectPending) {
                     activity.getController().getCommander().startCheck();
                     connectPending = false;
                  } else {
                     showConnectedState();
                  }
               }
            });
            break;
         default:
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // No visibility change here, so whichever of connect or disconnect is showing
                  // stays shown.
                  connectButton.setEnabled(true);
                  disconnectButton.setEnabled(true);
                  sppRadio.setEnabled(true);
                  bleRadio.setEnabled(true);
               }
            });
            break;
      }
   }
   


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      ownFragment = this;
      // Created here, before any view exists, because isScanThrottled and scanLeDevice lock on it.
      scanTimestamps = new ConcurrentLinkedQueue<>();
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment
      final View view =
              inflater.inflate(R.layout.fragment_menu, container, false);
      
      // SPP/BLE connection
      connectButton = view.findViewById(R.id.btnConnect);
      connectButton.setOnClickListener(clickListener);
      disconnectButton = view.findViewById(R.id.btnDisconnect);
      disconnectButton.setOnClickListener(clickListener);
      sppRadio = view.findViewById(R.id.radioButton_PHY_SPP);
      sppRadio.setOnClickListener(clickListener);
      bleRadio = view.findViewById(R.id.radioButton_PHY_BLE);
      bleRadio.setOnClickListener(clickListener);
      
      // Fragments jump
      oneClickButton = view.findViewById(R.id.btn155xOneClickSingle); // 一键升级
      oneClickButton.setOnClickListener(clickListener);
      twsOneClickButton = view.findViewById(R.id.btn155xOneClickMCSync); // TWS 一键升级
      twsOneClickButton.setOnClickListener(clickListener);
      singleFotaButton = view.findViewById(R.id.btnSingleFota); // 单项升级
      singleFotaButton.setOnClickListener(clickListener);
      twsFotaButton = view.findViewById(R.id.btnTwsFota); // TWS 同步升级
      twsFotaButton.setOnClickListener(clickListener);
      peqButton = view.findViewById(R.id.btnPeqUt); // 均衡器
      peqButton.setOnClickListener(clickListener);
      mmiButton = view.findViewById(R.id.btnMmiUt); // 设备信息
      mmiButton.setOnClickListener(clickListener);
      antennaButton = view.findViewById(R.id.btnAntennaUt); // 耳机天线
      antennaButton.setOnClickListener(clickListener);
      keyActionButton = view.findViewById(R.id.btnKeyActionUt); // 手势配置
      keyActionButton.setOnClickListener(clickListener);
      twoMicDumpButton = view.findViewById(R.id.btnTwoMicDump); // 双麦测试
      twoMicDumpButton.setOnClickListener(clickListener);
      ancDumpButton = view.findViewById(R.id.btnAncDump); // 主动降噪
      ancDumpButton.setOnClickListener(clickListener);
      gallaTorButton = view.findViewById(R.id.btnGallaTor); // 异常日志
      gallaTorButton.setOnClickListener(clickListener);
      onlineDumpButton = view.findViewById(R.id.btnOnlineDump); // 在线日志
      onlineDumpButton.setOnClickListener(clickListener);
      restoreNvrButton =
              view.findViewById(R.id.btnRestoreNVR); // 恢复固件
      restoreNvrButton.setOnClickListener(clickListener);
      setUuidButton =
              view.findViewById(R.id.btnSetUUID); // allows to set new or choose exist UUID
      setUuidButton.setOnClickListener(clickListener);
      customCmdButton =
              view.findViewById(R.id.btnCustomCmd); // for users To try an unlisted command on GUI
      customCmdButton.setOnClickListener(clickListener);
      logConfigButton =
              view.findViewById(R.id.btnLogConfig); // 日志配置
      logConfigButton.setOnClickListener(clickListener);
     
      oneClickDumpButton = view.findViewById(R.id.btnOneClickDump);
      oneClickDumpButton.setOnClickListener(clickListener);
      
      // Runs on every view creation, replacing the static entries from storage and applying the
      // saved selection.
      loadSavedUuids();
      return view;
   }
   
   @Override
   public void onHiddenChanged(boolean hidden)
   {
      logger.d(logTag, "onHiddenChanged: hidden=" + hidden);
      super.onHiddenChanged(hidden);
      // When hidden is true, the fragment is now invisible.
      updateButtonStates();
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
   }
   
   @Override
   public void onUserModeChanged(BaseFragment.UserMode mode)
   {
      int visibility;
      // Only EngineerMode shows the BLE radio, restore and custom command controls; every other
      // mode removes them from the layout.
      if (mode == BaseFragment.UserMode.EngineerMode) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.GONE;
      }
      bleRadio.setVisibility(visibility);
      restoreNvrButton.setVisibility(visibility);
      customCmdButton.setVisibility(visibility);
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      // Each resume rebuilds both device adapters and scannedAddresses and requests a new A2DP
      // proxy, so lists from an earlier pick are empty again.
      initBluetooth();
      refreshConnectionState(); // get the connection state when the app restarted
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }
   
   /**
    * Swaps connect for disconnect, locks the UUID button and both radios so the link cannot be
    * changed while connected, and enables all feature buttons.
    */
   private void showConnectedState()
   {
      activity.addLog(MainActivity.MessageLevel.CONNECTION,
                                        "\u5df2\u7ecf\u4e0e\u8bbe\u5907\u6210\u529f\u8054\u673a");
      disconnectButton.setEnabled(true);
      connectButton.setVisibility(View.GONE);
      disconnectButton.setVisibility(View.VISIBLE);
      setUuidButton.setEnabled(false);
      sppRadio.setEnabled(false);
      bleRadio.setEnabled(false);
      setButtonsEnabled(true);
   }
   
   /**
    * The UUID button is enabled again only when the SPP radio is checked, because only SPP
    * connects use uuidText.
    */
   private void showDisconnectedState()
   {
      connectButton.setEnabled(true);
      connectButton.setVisibility(View.VISIBLE);
      disconnectButton.setVisibility(View.GONE);
      sppRadio.setEnabled(true);
      if (sppRadio.isChecked()) {
         setUuidButton.setEnabled(true);
      }
      bleRadio.setEnabled(true);
      setButtonsEnabled(false);
   }
   
   /**
    * Shows a dialog to choose, add or delete a device name and UUID entry.
    */
   private void showUuidDialog(final Context context,
                               final String initialName, final String initialUuidName,
                               final String initialUuidText,
                               final String initialErrorMsg)
   {
      // The dialog is built on activity; the context parameter is not used.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("\ud83d\udcdd \u4fee\u6539\u8bbe\u5907\u540d\u79f0\u548c\u8bc6\u522b\u7801");
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.set_uuid, null);
      builder.setView(v);
      
      final Spinner uuidNameSpinner =
              v.findViewById(R.id.spinner_uuid_name);
      // EditText enables users to rename
      final EditText uuidName =
              v.findViewById(R.id.editText_uuid_name);
      // EditText enables users to enter a uuid
      final EditText uuid =
              v.findViewById(R.id.editText_uuid);
      
      // define uuid entry that shall get highlighted
      UuidStore.UuidEntry hilightUuidEntry = new UuidStore.UuidEntry();
      // Spinner positions are entry index plus one, because row 0 is the custom-entry label. With
      // entries [A, B] and initialName "b", hilightPos ends at 2; if several names match, the last
      // match wins.
      int pos = 0, hilightPos = 0;
      List<String> names = new ArrayList<String>();
      String first = "\u81ea\u5b9a\u4e49\u8bbe\u5907\u540d\u79f0\u548c\u8bc6\u522b\u7801";
      names.add(first);
      for (UuidStore.UuidEntry e : savedUuidEntries) {
         pos++;
         names.add(e.name);
         if (e.name.equalsIgnoreCase(initialName)) {
            hilightPos = pos;
            hilightUuidEntry = e;
         }
      }
      // if a uuid name has been selected before,
      // highlight this entry in the spinner.
      ArrayAdapter<String> dataAdapter =
              new ArrayAdapter<String>(activity,
                                       R.layout.spinner_item, names);
      uuidNameSpinner.setAdapter(dataAdapter);
      uuidNameSpinner.setSelection(hilightPos);
      
      AdapterView.OnItemSelectedListener selectedListener =
              new AdapterView.OnItemSelectedListener()
              {
                 @Override
                 public void onItemSelected(AdapterView<?> parent,
                                            View view, int position, long id)
                 {
                    // Row 0 is the custom row; any other row shows that saved entry in fields that
                    // cannot be edited.
                    if (position != 0) {
                       // a saved entry was chosen: show it read-only
                       for (UuidStore.UuidEntry e : savedUuidEntries) {
                          // The entry is found by the selected row's name, ignoring case, rather
                          // than by position.
                          if (e.name.equalsIgnoreCase(uuidNameSpinner.getSelectedItem().toString())) {
                             uuidName.setText(e.name);
                             uuid.setText(e.uuid);
                             break;
                          }
                       }
                       uuidName.setEnabled(false);
                       uuid.setEnabled(false);
                    } else {
                       // Returning to row 0 restores the values passed in, for example the text
                       // rejected on the previous attempt.
                       uuidName.setText(initialUuidName);
                       uuid.setText(initialUuidText);
                       uuidName.setEnabled(true);
                       uuid.setEnabled(true);
                    }
                 }
                 
                 @Override
                 public void onNothingSelected(AdapterView<?> parent)
                 {
                 
                 }
              };
      uuidNameSpinner.setOnItemSelectedListener(selectedListener);
      
      String oldUuidName ;
      String oldUuidContent;
      // The fields are also filled here to match the preselected row, so the dialog opens
      // consistent before any selection callback.
      if (hilightPos == 0) {
         uuidName.setText(initialUuidName);
         uuid.setText(initialUuidText);
      } else {
         oldUuidName = hilightUuidEntry.name;
         oldUuidContent = hilightUuidEntry.uuid;
         uuidName.setText(oldUuidName);
         uuid.setText(oldUuidContent);
         uuidName.setEnabled(false);
         uuid.setEnabled(false);
      }
      TextView errorMsg = v.findViewById(R.id.textView_add_uuid_errorMsg);
      // add error message, which is extracted from initialErrorMsg
      errorMsg.setText(initialErrorMsg);
      // initialErrorMsg must not be null; an empty string hides the error label completely.
      if (initialErrorMsg.length() == 0) {
         errorMsg.setVisibility(View.GONE);
      }
      // if an item from the uuid list was selected,
      // the select becomes the current uuid
      // a new uuid getting added will become current uuid
      builder.setPositiveButton("\u786e\u5b9a",
                                        onClickListener);
      
      builder.setNegativeButton("\u53d6\u6d88",
                                        onClickListener);
      
      builder.setNeutralButton("\u5220\u9664",
                                        onClickListener);
      
      builder.show();
   }
   
   /**
    * The dialog's widgets are locals of showUuidDialog, so this listener finds them again by id
    * through the dialog.
    */
   private DialogInterface.OnClickListener onClickListener =
           new DialogInterface.OnClickListener()
           {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                 // OK button clicked
                 if (which == DialogInterface.BUTTON_POSITIVE) {
                    final AlertDialog d = (AlertDialog) dialog;
                    final Spinner uuidNameSpinner =
                            d.findViewById(R.id.spinner_uuid_name);
                    final EditText uuidName =
                            d.findViewById(
                                    R.id.editText_uuid_name);
                    final EditText uuid =
                            d.findViewById(R.id.editText_uuid);
                    // Position 0 means a new entry. A duplicate name (ignoring case) is reported
                    // before an empty name, and the UUID check is reached only when the name is
                    // usable.
                    if (uuidNameSpinner.getSelectedItemPosition() == 0) {
                       // a new uuid name was provided
                       String newUuidName = uuidName.getText().toString();
                       String newUuidText = uuid.getText().toString();
                       // formatUuid strips dashes and inserts them after 8, 12, 16 and 20
                       // characters; validation and storage both use this formatted text.
                       String newUuidTextFormatted = formatUuid(newUuidText);
                       uuid.setText(formatUuid(newUuidTextFormatted));
                       // Names must be unique ignoring case, so "abc" is refused when "ABC" is
                       // already saved.
                       boolean isDuplicateName = false;
                       for (UuidStore.UuidEntry e : savedUuidEntries) {
                          if (e.name.equalsIgnoreCase(newUuidName)) {
                             isDuplicateName = true;
                             break;
                          }
                       }
                       String errorMsg = "";
                       if (isDuplicateName) {
                          errorMsg = "    \u540d\u79f0\u91cd\u590d\u3002";
                       } else if (newUuidName.isEmpty()){
                          errorMsg = "    \u540d\u79f0\u4e3a\u7a7a\u3002";
                       } else {
                          if (isValidUuid(newUuidTextFormatted)) {
                             // add uuid entry
                             UuidStore.UuidEntry addUuidEntry =
                                     new UuidStore.UuidEntry();
                             addUuidEntry.name = newUuidName;
                             addUuidEntry.uuid = newUuidTextFormatted;
                             logger.d(logTag, "    \u6dfb\u52a0\u540d\u79f0\uff1a" +
                                                "" +
                                                "" + newUuidName + ", " + newUuidTextFormatted);
                             // The new entry is applied first, then added; the list and the
                             // selected name are saved, and return skips reopening the dialog.
                             applyUuidEntry(addUuidEntry);
                             // update uuid entries and save them
                             savedUuidEntries.add(addUuidEntry);
                             selectedDeviceName = newUuidName;
                             UuidStore.saveEntries(activity,
                                                            savedUuidEntries);
                             UuidStore.saveSelectedName(activity, selectedDeviceName);
                             return;
                          } else {
                             // error message
                             errorMsg = "    \u540d\u79f0\u683c\u5f0f\u65e0\u6548\u3002";
                          }
                       }
                       // The first argument equals the row-0 label, which matches no saved entry,
                       // so the dialog reopens on the custom row with the typed name, the
                       // formatted UUID and the error.
                       showUuidDialog(activity, "\u81ea\u5b9a\u4e49\u8bbe\u5907\u540d\u79f0\u548c\u8bc6\u522b\u7801",
                                      newUuidName,
                                      newUuidTextFormatted, errorMsg);
                    } else {
                       // an uuid entry was selected
                       String selectedUuid = uuidNameSpinner.getSelectedItem().toString();
                       // A saved entry becomes current by name and the choice is persisted, so the
                       // next loadSavedUuids reselects it.
                       selectDeviceByName(selectedUuid);
                       selectedDeviceName = selectedUuid;
                       UuidStore.saveSelectedName(activity,
                                                      selectedUuid);
                    }
                 } else if (which == DialogInterface.BUTTON_NEGATIVE) { //
                    // NO button
                    final AlertDialog d = (AlertDialog) dialog;
                    d.dismiss(); // click "CANCEL" close the setting UUID page
                 } else {
                    // Any other button is the neutral delete button.
                    final AlertDialog d = (AlertDialog) dialog;
                    final Spinner uuidNameSpinner =
                            d.findViewById(R.id.spinner_uuid_name);
                    String uuidName = uuidNameSpinner.getSelectedItem().toString();
                    // DELETE button, delete the selected entry
                    if (uuidNameSpinner.getSelectedItemPosition() == 0) {
                      /*Ask the user to select a name first. */
                       showUuidDialog(activity, uuidName, "", "",
                                      "\u8bf7\u9009\u62e9\u4e00\u4e2a\u540d\u79f0.");
                    } else if (uuidName.equalsIgnoreCase("AirPods Pro")) {
                    /*Prevent deletion of the predefined name. */
                       showUuidDialog(activity, uuidName, "", "",
                                      "       \u9884\u7f6e\u7684\"AirPods Pro\"\u540d" +
                                              "\u79f0\u4e0d\u53ef\u4ee5\u5220" +
                                              "\u9664\u54e6\uff01");
                    } else if (uuidName.equalsIgnoreCase("Nexlink Pro")) {
                       /*Prevent deletion of the predefined name. */
                       
                       showUuidDialog(activity, uuidName, "", "",
                                      "       \u9884\u7f6e\u7684\"Nexlink Pro\"\u540d\u79f0\u4e0d\u53ef\u4ee5\u5220\u9664\u54e6\uff01");
                    } else {
                       // Removes only the first entry matching ignoring case and saves the list
                       // right away.
                       UuidStore.UuidEntry removeEntry = null;
                       for (UuidStore.UuidEntry e : savedUuidEntries) {
                          if (e.name.equalsIgnoreCase(uuidName)) {
                             removeEntry = e;
                             break;
                          }
                       }
                       // remove the entry and save the list
                       if (removeEntry != null) {
                          savedUuidEntries.remove(removeEntry);
                          UuidStore.saveEntries(activity, savedUuidEntries);
                       }
                       // get the next 1st item as current uuid
                       String nextUuidName = uuidName;
                       
                       for (UuidStore.UuidEntry e : savedUuidEntries) {
                          // use the first entry
                          nextUuidName = e.name;
                          applyUuidEntry(e);
                          selectedDeviceName = nextUuidName;
                          UuidStore.saveSelectedName(activity,
                                                         nextUuidName);
                          break;
                       }
                       showUuidDialog(activity, nextUuidName, "", "",
                                      "       \u8bbe\u7f6e " + nextUuidName
                                      + "\u4e3a\u8bbe\u5907\u540d\u5e76\u8986\u76d6\u5f53\u524d\u8bbe\u5907\u8bc6\u522b\u7801\u3002");
                    }
                    return;
                 }
              }
           };
   /**
    * Applies earlier given uuid name and uuid text to currently used
    * selectedDeviceName and uuidText.
    *
    * @param uuidEntry represents the uuid name and uuid content to apply.
    */
   public static void applyUuidEntry(UuidStore.UuidEntry uuidEntry)
   {
      // No format check happens here; entries added through the dialog pass isValidUuid first, and
      // any text that is not a UUID surfaces later when getUuid parses it.
      selectedDeviceName = uuidEntry.name;
      uuidText = uuidEntry.uuid;
      Log.d("Utils", "\u8bbe\u7f6e\u8bc6\u522b\u7801:" + selectedDeviceName + ", " + uuidText);
   }
   
   /**
    * @param s - A string of characters that represents the supposed UUID.
    * @return true if s has 32 hex digits without dashes, otherwise false.
    */
   private boolean isValidUuid(String s)
   {
      // After stripping dashes, 32 hex digits must remain, so both the 32-character form and the
      // 36-character dashed form pass, and UUID.fromString in getUuid accepts the entry.
      s = s.replace("-", "");
      // matches must cover the whole string, so any extra character, or a length other than 32
      // after stripping dashes, fails.
      return s.matches("[0-9a-fA-F]{32}");
   }
   /**
    * Applies dash to given UUID string to show proper format.
    * Input UUID: e7d7f7d985514401909919cc101a0dd2
    * Return UUID: E7D7F7D9-8551-4401-9099-19CC101A0DD2
    *
    * @param uuidText UUID string to convert
    * @return converted UUID string.
    */
   private String formatUuid(String uuidText)
   {
      // Input of any length is accepted: "0123456789" becomes "01234567-89", and no dashes are
      // added after position 20 when the input is longer than 32.
      String r = "";
      uuidText = uuidText.replace("-", "");
      for (int i = 0; i < uuidText.length(); ++i) {
         if (i == 8 || i == 12 || i == 16 || i == 20) {
            r += "-";
         }
         r += uuidText.substring(i, i + 1);
      }
      return r.toUpperCase();
   }
   
   private void changeFragment(MainActivity.Page id)
   {
      logger.d(logTag, "changeFragment: " + id.toString());
      // A page holding a different, non-null address is reset before it is shown; a page with a
      // null address is shown unchanged.
      String targetAddr = activity.getController().getFragment(id).getTargetAddress();
      if (targetAddr != null && !targetAddr.equalsIgnoreCase(targetAddress)) {
         activity.getController().resetFragment(id);
      }
      activity.showFragment(id);
   }
   
   private void showDevicePicker(final ConnectionType phy)
   {
      LayoutInflater layoutInflater = LayoutInflater.from(activity);
      final View titleView = layoutInflater.inflate(R.layout.custom_dialog_title,
                                                        null, false);
      ((TextView) titleView.findViewById(R.id.textView_dialog_title)).setText(
              "\u8bf7\u9009\u62e9\u4e00\u4e2a\u84dd\u7259\u8bbe\u5907");
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setCustomTitle(titleView);
      
      // Changing link type clears the target both here and in the activity and disables connect
      // until a device of the new type is picked.
      if (phy != currentPhy) {
         targetAddress = null;
         activity.setTargetDevice(null, null);
        connectButton.setEnabled(false);
      }
      
      // This empty adapter is used only when phy is neither SPP nor GATT.
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                                                                  
                                                                  android.R.layout.select_dialog_item);
      if (phy == ConnectionType.SPP) {
         adapter = sppDeviceAdapter;
      } else if (phy == ConnectionType.GATT) {
         adapter = bleDeviceAdapter;
      }
      final ArrayAdapter<String> selectedAdapter = adapter;
      builder.setAdapter(adapter, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Every device entry has the form "name\naddress"; items[1] is the address. The
            // placeholder shown when no device is paired has no address, and picks nothing.
            String[] items = selectedAdapter.getItem(which).split("\n");
            if (items.length < 2) {
               return;
            }
            targetName = items[0];
            targetAddress = items[1];
            logger.d(logTag, "Target address: " + targetAddress);
            
            // The activity records the address with the link type's string form.
            activity.setTargetDevice(targetAddress, phy.toString());
            
            connectButton.setEnabled(true);
            // An SPP pick checks the device's advertised UUIDs and enables the UUID button; a BLE
            // pick stops the scan and disables it, since BLE uses the fixed GATT UUIDs.
            if (phy == ConnectionType.SPP) {
               BluetoothDevice targetDevice =
                       bluetoothAdapter.getRemoteDevice(targetAddress);
               checkDeviceUuid(targetDevice);
               
               currentPhy = ConnectionType.SPP;
               connectionProtocol = ConnectionProtocol.PROTOCOL_SPP;
               setUuidButton.setEnabled(true);
               
            } else {
               scanLeDevice(false);
               
               currentPhy = ConnectionType.GATT;
               connectionProtocol = ConnectionProtocol.PROTOCOL_BLE;
               setUuidButton.setEnabled(false);
            }
         }
      });
      
      // Cancelling also stops any running LE scan, so the 10-second timer is not the only way it
      // ends.
      builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            scanLeDevice(false);
            dialog.dismiss();
         }
      });
      
      AlertDialog dialog = builder.create();
      // Touching outside does not close the picker, leaving a device pick or the cancel button as
      // the ways to leave it.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }
   
   private void showScanWarning(Context context, String message)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("\u26a0\ufe0f \u8b66\u544a\u4fe1\u606f");
      builder.setMessage(message);
      
      // Set up the buttons
      builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener()
      {
         // OK goes straight to scanLeDevice without isScanThrottled, so this scan adds no
         // timestamp to the window.
         public void onClick(DialogInterface dialog, int which) {
            // Resume scanning
            scanLeDevice(true);
            showDevicePicker(ConnectionType.GATT);
            
         }
      });
      
      AlertDialog dialog = builder.create();
      dialog.show();
   }
   
   /**
    * Logs each UUID the device reports, and reports the device as ready at the first serial-port
    * match. With no match nothing more is logged; if getUuids returns null, the loop throws and
    * the catch logs the message.
    */
   private void checkDeviceUuid(BluetoothDevice device)
   {
      try {
         ParcelUuid[] uuids = device.getUuids();
         for (ParcelUuid uuid : uuids) {
            logger.d(logTag, uuid.toString());
            if (uuid.getUuid().compareTo(GattUuids.SERIAL_PORT_UUID) == 0) {
               
               logger.d(logTag, "found " + "Nexlink device");
               activity.addLog(MainActivity.MessageLevel.GENERAL,
                                                 "\u661f\u8054\u8bbe\u5907\u5df2\u5c31\u7eea/" + device.getName());
               return;
            }
         }
      } catch (Exception ex) {
         logger.d(logTag, ex.getMessage());
         activity.addLog(MainActivity.MessageLevel.ERROR,
                                           ex.getMessage());
      }
   }
   
   private void loadBondedDevices()
   {
      sppDeviceAdapter.clear();
      // The bonded set is read from the default adapter rather than the bluetoothAdapter field.
      BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
      Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
      // With no bonded devices a single-line placeholder is added; the picker ignores it because
      // it has no address part.
      if (pairedDevices.isEmpty()) {
         Log.e(logTag, "\u62b1\u6b49\uff01\u627e\u4e0d\u5230\u53ef\u7528\u7684\u8bbe\u5907\u3002");
         sppDeviceAdapter.add("\u65e0\u53ef\u7528\u8bbe\u5907\u6216\u84dd" +
                                       "\u7259\u672a\u5f00\u542f");
         return;
      }
      for (BluetoothDevice device : pairedDevices) {// Find the device
         logger.d(logTag, "Paired Device: " + device.getName() +
                 ", " + device.getAddress());
         sppDeviceAdapter.add(device.getName() +
                                      "\n" + device.getAddress());
      }
   }
   
   private void updateButtonStates()
   {
      // graying out function buttons while another task is running
      MainActivity.Page curTaskName = activity.getRunningTask();
      MainActivity.Page currentPage = activity.getCurrentPage();
      
      // While a task runs, eight task buttons are disabled and only the one for that task is
      // enabled again. For example, with 单项升级 running only singleFotaButton stays enabled, and
      // buttons outside the eight keep their state.
      if (curTaskName != null) {
         oneClickButton.setEnabled(false);
         twsOneClickButton.setEnabled(false);
         singleFotaButton.setEnabled(false);
         twsFotaButton.setEnabled(false);
         ancDumpButton.setEnabled(false);
         gallaTorButton.setEnabled(false);
         twoMicDumpButton.setEnabled(false);
         onlineDumpButton.setEnabled(false);
         
         switch (curTaskName) {
            case 一键升级:
               oneClickButton.setEnabled(true);
               break;
            case TWS一键升级:
               twsOneClickButton.setEnabled(true);
               break;
            case 单项升级:
               singleFotaButton.setEnabled(true);
               break;
            case 同步升级:
               twsFotaButton.setEnabled(true);
               break;
            default:
         }
         return;
      }else if (activity.getController().getConnectionHub().isConnected(targetAddress)) {
         showConnectedState();
      }
      
      
      // graying out function buttons while online dump is the current page
      
      if (currentPage != null) {
         // On the 在线日志 page seven task buttons are disabled; the online dump button itself keeps
         // its state.
         switch (currentPage) {
            case 在线日志:
               oneClickButton.setEnabled(false);
               twsOneClickButton.setEnabled(false);
               singleFotaButton.setEnabled(false);
               twsFotaButton.setEnabled(false);
               ancDumpButton.setEnabled(false);
               gallaTorButton.setEnabled(false);
               twoMicDumpButton.setEnabled(false);
               break;
         }
      }
      else if (activity.getController().getConnectionHub().isConnected(targetAddress)) {
         showConnectedState();
      }
   }
   
   private void refreshConnectionState()
   {
      if (activity.getController() == null) {
         return;
      }
      // checkBluetoothAddress is false for null or malformed text, so nothing is refreshed before
      // a device has been picked.
      if (!BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
         return;
      }
      
      BluetoothLinker cm = DeviceControlManager.getInstance().getConnector().getConnectionHub();
      // Asks the Connector's own linker rather than the controller's; when connected,
      // updateButtonStates decides the final button states.
      if (cm.isConnected(targetAddress)) {
         updateButtonStates();
      } else {
         showDisconnectedState();
      }
   }
   
   public static UUID getUuid()
   {
      // Parsed afresh on each call, so it always reflects the latest applyUuidEntry.
      return UUID.fromString(uuidText);
   }
   
   private void initBluetooth()
   {
      sppDeviceAdapter = new ArrayAdapter<String>(activity,
                                                         
                                                         android.R.layout.select_dialog_item);
      bleDeviceAdapter = new ArrayAdapter<String>(activity,
                                                         
                                                         android.R.layout.select_dialog_item);
      BluetoothManager bluetoothManager =
              (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
      scannedAddresses = new ArrayList<String>();
      profileListener = new ProfileServiceListener();
      // getProfileProxy answers asynchronously; a2dpProfile stays null until onServiceConnected
      // runs.
      bluetoothAdapter.getProfileProxy(activity, profileListener,
                                           BluetoothProfile.A2DP);
      
   }
   
   /**
    * Loads list of previously saved UUIDs and the currently used UUID.
    */
   private void loadSavedUuids()
   {
      savedUuidEntries = UuidStore.loadEntries(activity);
      selectedDeviceName = UuidStore.loadSelectedName(activity);
      // On an empty store, two predefined entries are seeded and saved together with the loaded
      // selected name. The selection is then applied by name; with no match, the default
      // serial-port uuidText stays.
      if (savedUuidEntries.size() == 0) {
         
         UuidStore.UuidEntry predefinedEntry = new UuidStore.UuidEntry();
         predefinedEntry.name = "AirPods Pro";
         predefinedEntry.uuid = GattUuids.SERIAL_PORT_UUID.toString();
         savedUuidEntries.add(predefinedEntry);
         
         
         UuidStore.UuidEntry predefinedEntry2 = new UuidStore.UuidEntry();
         predefinedEntry2.name = "Nexlink Pro";
         predefinedEntry2.uuid = GattUuids.PATTERN_UUID.toString();
         savedUuidEntries.add(predefinedEntry2);
         /*Save the predefined names for future use. */
         UuidStore.saveEntries(activity,
                                                  savedUuidEntries);
         
         UuidStore.saveSelectedName(activity, selectedDeviceName);
      }
      // selected UUID to use
      selectDeviceByName(selectedDeviceName);
   }
   
   private boolean checkA2dpConnected(String address)
   {
      // With no proxy yet, a new proxy request is made and this attempt fails with an error
      // dialog; a later click can pass once the service connects.
      if (a2dpProfile == null) {
         bluetoothAdapter.getProfileProxy(activity,
                                              profileListener,
                                              BluetoothProfile.A2DP);
         activity.addLog(MainActivity.MessageLevel.ERROR,
                                           "mBluetoothProfileA2DP == null");
         showAlertDialog(activity,
                                                   "\u274c \u53d1\u751f\u9519\u8bef\u4e86",
                                                   "mBluetoothProfileA2DP == null");
         return false;
      }
      BluetoothDevice device =
              bluetoothAdapter.getRemoteDevice(address);
      // Only STATE_CONNECTED passes; connecting or disconnected states are reported as errors with
      // the address.
      if (a2dpProfile.getConnectionState(device) ==
              BluetoothProfile.STATE_CONNECTED) {
         return true;
      } else {
         activity.addLog(MainActivity.MessageLevel.ERROR,
                                           "\nA2DP\u6a21\u578b\u534f\u5b9a\u672a\u8fde\u63a5: "
                                                   + address);
         showAlertDialog(activity,
                                                   "\u274c \u53d1\u751f\u9519\u8bef\u4e86",
                                                   "\nA2DP\u6a21\u578b\u534f\u5b9a\u672a\u8fde\u63a5: " +
                                                           address);
         return false;
      }
   }
   
   private boolean isScanThrottled()
   {
      // This lock is shared with scanLeDevice and its timer, and ConcurrentLinkedQueue.size walks
      // the whole queue, though it holds at most three items here.
      synchronized (scanTimestamps) {
         // Check if the number of scan attempts in the last 30 seconds exceeds the limit
         if (scanTimestamps.size() >= 3) {
            Long oldestTimestamp = scanTimestamps.peek();
            // If the oldest timestamp is within the last 30 seconds, deny the request
            if (System.currentTimeMillis() - oldestTimestamp < (30 * 1000)) {
               return true;
            } else {
               // Drop the oldest timestamp and record this scan
               scanTimestamps.poll();
               scanTimestamps.add(System.currentTimeMillis());
               return false;
            }
         } else {
            // Allow the scan if the limit is not exceeded
            scanTimestamps.add(System.currentTimeMillis());
            return false;
         }
      }
   }
   
   private void scanLeDevice(boolean enable)
   {
      logger.d(logTag, "scanLeDevice: " + enable);
      synchronized (scanTimestamps) {
         // Any pending stop is cancelled first, so at most one automatic stop is ever scheduled.
         if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
         }
         if (enable) {
            // A new scan starts from empty lists and stops itself after 10000 ms unless cancelled
            // or restarted sooner.
            bleDeviceAdapter.clear();
            scannedAddresses.clear();
            bluetoothAdapter.startLeScan(leScanCallback);
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask()
                                       {
                                          public void run()
                                          {
                                             synchronized (scanTimestamps) {
                                                // Runs on the Timer thread; clearing scanTimer under
                                                // the lock keeps it from racing with a call from the
                                                // UI thread.
                                                scanTimer = null;
                                                bluetoothAdapter.stopLeScan(leScanCallback);
                                             }
                                          }
                                       },
                                       10000L);
         } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
         }
      }
   }
   
   private void setButtonsEnabled(boolean enable)
   {
      // Sets all sixteen feature buttons at once; the connect, disconnect, UUID and radio controls
      // are handled by the state methods.
      oneClickButton.setEnabled(enable);
      twsOneClickButton.setEnabled(enable);
      singleFotaButton.setEnabled(enable);
      twsFotaButton.setEnabled(enable);
      peqButton.setEnabled(enable);
      mmiButton.setEnabled(enable);
      antennaButton.setEnabled(enable);
      keyActionButton.setEnabled(enable);
      twoMicDumpButton.setEnabled(enable);
      ancDumpButton.setEnabled(enable);
      gallaTorButton.setEnabled(enable);
      onlineDumpButton.setEnabled(enable);
      restoreNvrButton.setEnabled(enable);
      customCmdButton.setEnabled(enable);
      logConfigButton.setEnabled(enable);
      oneClickDumpButton.setEnabled(enable);
  
      // For a HEADSET device the TWS sync update button stays disabled even when every other
      // button is enabled.
      if (DeviceControlManager.getInstance().getDeviceType() == DeviceType.HEADSET) {
         twsFotaButton.setEnabled(false);
      }
   }
   
}
