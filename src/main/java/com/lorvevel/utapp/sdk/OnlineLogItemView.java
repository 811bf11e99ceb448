package com.lorvevel.utapp.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import app.dump.DumpManager;

import com.biaoho.utapp.sdp.R;

import java.util.ArrayList;

/*********************************************************************************************************
 *  OnlineLogItemView
 * <p>
 * Single Dump Module item.
 * This class controls the switch and spinner for a single module
 *********************************************************************************************************/
public class OnlineLogItemView extends LinearLayout {

    public Spinner levelSpinner;
    //***********************************************************************
    // Name    : OnlineLogItemView()
    // Params  : context, attrs, modId, modTag, index, modState, level
    // Brief   : OnlineLogItemView constructor. takes the context, the attribute set and the module settings
    //***********************************************************************
    public OnlineLogItemView(Context context, AttributeSet attrs, byte modId, String modTag, int index, byte modState, byte level) {
        super(context, attrs);
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.view_onlinelog_module_item, this);
        // The tag is shown upper-cased in the switch text; applyState compares it ignoring case
        // anyway.
        tag = modTag.toUpperCase();
        module = modId;
        // A module state of 0 means enabled, matching onValue 0 and offValue 1 below.
        enabled = (modState == 0);
        this.level = level;
        this.index = index;
        initViews();
    }

    //***********************************************************************
    // Name    : initViews()
    // Params  : none
    // Brief   : get the views
    //***********************************************************************
    private void initViews() {
        // Get the level spinner
        levelSpinner = findViewById(R.id.spin_log_level);
        // Switch for Dump Config
        logSwitch = findViewById(R.id.switch_log_onoff);

        // Set spin items.  order should correlate with internal levels
        ArrayList<String> spinItems = new ArrayList<>();
        spinItems.add("调试接口");
        spinItems.add("报告信息");
        spinItems.add("警告信息");
        spinItems.add("错误信息");

        ArrayAdapter<String> levelSpinAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                spinItems
        );
        levelSpinner.setAdapter(levelSpinAdapter);
        // The stored level doubles as the spinner position, so it must lie in 0..3 and follow the
        // order of spinItems above.
        levelSpinner.setSelection(level, true);
        // Show the index and tag as the switch text
        logSwitch.setText(index+" : "+tag);
        logSwitch.setChecked(enabled);
        // Disable spinner if disabled
        levelSpinner.setEnabled(enabled);
    }

    /*****************************************************************************************************
     *  applyState
     * <p>
     * Applies the initial Module, Enabled, Level state and registers the listeners
     *****************************************************************************************************/
    public void applyState() {
        // The MPLOG module is always switched on here, whatever state it was created with.
        if( tag.compareToIgnoreCase("MPLOG") == 0) enabled = true;
        if (enabled) {
            // Unchecking first makes performClick leave the switch checked. The click listener is
            // not registered yet, so this toggle sends nothing; the queueConfig below sends the
            // one enable request.
            logSwitch.setChecked(false);
            levelSpinner.setEnabled(enabled);
            logSwitch.performClick();
            levelSpinner.setSelection(level, true);
            dumpSession.queueConfig(module, index, onValue, level); // set enabled state
        }
        // Listeners are attached last so the setup above does not queue extra configs through
        // them. setMgr must be called before this method, since the enable path and both listeners
        // use dumpSession.
        logSwitch.setOnClickListener(switchClickListener);
        levelSpinner.setOnItemSelectedListener(levelSelectedListener);
    }

    private DumpManager dumpSession;

    public void setMgr(DumpManager mgr)
    {
        dumpSession = mgr;
    }

    private byte level;
    private byte module;
    private boolean enabled;
    private String tag;
    private byte savedState;
    private byte onValue = 0;
    private byte offValue = 1;
    public Switch logSwitch;

    private int index;
    /*****************************************************************************************************
     *  private ClickListener
     * <p>
     * Enables or disables the module and its level spinner
     *****************************************************************************************************/
    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.switch_log_onoff) {
                boolean on = ((Switch) v).isChecked();
                if(on){
                    levelSpinner.setEnabled(true);
                    dumpSession.queueConfig(module, index, onValue, level);
                    savedState = onValue;
                }
                else{
                    levelSpinner.setEnabled(false);
                    dumpSession.queueConfig(module, index, offValue, level);
                    savedState = offValue;
                }
            }
        }
    };

    public void setTitle(String title) {
        logSwitch.setText(title);
    }

    /*****************************************************************************************************
     * private Click listener
     * <p>
     * handler for spinner clicks - for dump levels
     *****************************************************************************************************/
    private AdapterView.OnItemSelectedListener levelSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The selected position is stored as the level byte, e.g. the third item gives level
            // 2.
            level = (byte) levelSpinner.getSelectedItemPosition();
            // Always sent with onValue, because the spinner is only enabled while the switch is
            // on.
            dumpSession.queueConfig(module, index, onValue, level);
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, fall back to the first level.
            level = 0;
            levelSpinner.setSelection(level, true);
        }
    };
}
