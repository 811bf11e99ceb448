/*
 * The app's single activity. onCreate sets up the device control, the PageController and the
 * sdk.log printer, binds LorvevelService and adds the menu page. showFragment and onBackPressed
 * swap pages by hiding and showing, never removing them, and track the shown page in shownFragment
 * and currentPage. Pages report through addLog, which posts to the UI thread and writes each line
 * both to the message view and to the 信息 page. runningTask, set by pages, records which page's job
 * is under way.
 */
package com.lorvevel.utapp.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.io.IOException;

/**
 * The app's screen: the menu page (DeviceConnectFragment) first, the feature pages over it (the
 * 信息 page from the action bar's menu), and the messages of the pages below them.
 */
public class MainActivity extends Activity
{
   /**
    * The constant names double as page titles: FotaPageFragment.page() maps a title back with
    * valueOf, and the options menu uses 信息's name.
    */
   public enum Page
   {
      信息, 一键升级, TWS一键升级, 单项升级, 同步升级, 均衡器, 设备信息, 耳机天线, 手势配置, 双麦测试, 主动降噪,
      异常日志, 恢复固件, 在线日志, 自定义命令, 日志配置
   }

   public enum MessageLevel
   {
      GENERAL, CONNECTION, ERROR
   }

   private LorvevelLogger logger = LorvevelLogger.getInstance();
   private PageController controller;
   private TextView messageView;
   private LorvevelLogger.Printer sdkPrinter;
   private LorvevelService service;
   private String targetAddress;
   private String targetPhy;
   private Fragment menu;
   private Fragment shownFragment;
   /**
    * The page shown over the menu, null while the menu shows.
    */
   private Page currentPage;
   /**
    * The page whose job runs, null while none does.
    */
   private Page runningTask;

   /**
    * service is set on connect and cleared on disconnect, so getService returns null before
    * binding completes or after the link is lost.
    */
   private final ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         service = ((LorvevelService.LocalBinder) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         service = null;
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      messageView = findViewById(R.id.textView_messages);
      messageView.setMovementMethod(new ScrollingMovementMethod());
      // The device control is set up before the PageController and the pages that use it.
      DeviceControlManager.getInstance().init(getApplicationContext());
      controller = new PageController(this);
      // If sdk.log cannot be opened, the error is logged and sdkPrinter stays null.
      try {
         sdkPrinter = new LorvevelLogger.FilePrinter("sdk.log", new File(getExternalFilesDir("log"), "sdk.log").getPath());
         logger.add(sdkPrinter);
      } catch (IOException e) {
         logger.e(e);
      }
      // Binding is asynchronous; BIND_AUTO_CREATE creates the service if needed, and service stays
      // null until onServiceConnected.
      bindService(new Intent(this, LorvevelService.class), serviceConnection, BIND_AUTO_CREATE);
      menu = new DeviceConnectFragment();
      shownFragment = menu;
      // The menu is added once and afterwards only hidden or shown, so it keeps its state.
      getFragmentManager().beginTransaction().add(R.id.fragment_container, menu).commit();
   }

   @Override
   protected void onDestroy()
   {
      // Releases the pages' controller and the device control before unbinding the service.
      controller.destroy();
      DeviceControlManager.getInstance().destroy();
      unbindService(serviceConnection);
      super.onDestroy();
   }

   /**
    * The action bar's options menu has one item, 信息, which shows that page.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The item's title is the enum name; since it is the only item, onOptionsItemSelected does
      // not check which was chosen.
      menu.add(Page.信息.name());
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      showFragment(Page.信息);
      return true;
   }

   /**
    * Back from a page shows the menu again.
    */
   @Override
   public void onBackPressed()
   {
      // With the menu already showing, back does the default and leaves the activity.
      if (currentPage == null) {
         super.onBackPressed();
         return;
      }
      // The page is hidden, not removed, so it keeps its view and state for the next showFragment.
      getFragmentManager().beginTransaction().hide(shownFragment).show(menu).commit();
      shownFragment = menu;
      currentPage = null;
      setTitle(R.string.app_name);
   }

   public PageController getController()
   {
      return controller;
   }

   /**
    * Shows the page over the menu, titled with the page's title.
    */
   public void showFragment(Page page)
   {
      BaseFragment fragment = controller.getFragment(page);
      // A page added before is only shown again; the first time, it is added to the container.
      // Either way the shown fragment is hidden first.
      if (fragment.isAdded()) {
         getFragmentManager().beginTransaction().hide(shownFragment).show(fragment).commit();
      } else {
         getFragmentManager().beginTransaction().hide(shownFragment).add(R.id.fragment_container, fragment).commit();
      }
      shownFragment = fragment;
      currentPage = page;
      // The title comes from the fragment's title field, the value FotaPageFragment.page() maps
      // back to a Page.
      setTitle(fragment.title);
   }

   /**
    * The earbud picked on the menu, and its link, "SPP" or "GATT"; both null when none is.
    */
   public void setTargetDevice(String address, String phy)
   {
      targetAddress = address;
      targetPhy = phy;
   }

   public String getTargetAddress()
   {
      return targetAddress;
   }

   public String getTargetPhy()
   {
      return targetPhy;
   }

   public Page getRunningTask()
   {
      return runningTask;
   }

   public void setRunningTask(Page page)
   {
      runningTask = page;
   }

   public Page getCurrentPage()
   {
      return currentPage;
   }

   /**
    * Adds a line to the messages under the pages, coloured by its level, and to the 信息 page.
    */
   public void addLog(MessageLevel level, String message)
   {
      // Logged at once on the calling thread; the view update is posted to the UI thread, so
      // addLog may be called from any thread.
      logger.d("MainActivity", level + ": " + message);
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // ERROR and CONNECTION have their own colours; every other level uses the general
            // colour.
            int colour = level == MessageLevel.ERROR ? R.color.message_error
                    : level == MessageLevel.CONNECTION ? R.color.message_connection : R.color.message_general;
            SpannableString line = new SpannableString(message + "\n");
            // The span covers the whole line including its newline.
            line.setSpan(new ForegroundColorSpan(getResources().getColor(colour)), 0, line.length(), 0);
            // The line also goes to the 信息 page, so controller.getFragment(Page.信息) must return a
            // MessageFragment or the cast throws.
            messageView.append(line);
            ((MessageFragment) controller.getFragment(Page.信息)).add(level, message);
         }
      });
   }

   public LorvevelLogger.Printer getSdkPrinter()
   {
      return sdkPrinter;
   }

   public LorvevelService getService()
   {
      return service;
   }
}
