/*
 * Exposes the device's share mode, touch switch, auto play/pause, auto power-off, gesture key map
 * and ANC filter settings through queued control flows. Each public get/set call wraps its
 * arguments in a ControlFlow (set calls use a string-keyed params map) and adds it to the
 * DeviceControlManager singleton. executeFlow later dispatches the flow by command to a do*
 * method, which queues the matching command on deviceCommander. Replies come back through the
 * MmiListener callbacks, which read DeviceControlManager.runningFlow and finish it through
 * postResult or failFlow. The params keys written by the setters must match the keys read by the
 * do* methods and callbacks.
 */
package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import app.bluetooth.codec.info.CodecRecord;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import app.mmi.MmiListener;
import app.mmi.MmiMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Ab1568DeviceControl extends DeviceControl implements MmiListener {
	
	/**
	 * Queues the device commands; the on* callbacks of this class receive its replies.
	 */
	MmiMgr deviceCommander;

	public Ab1568DeviceControl( Connector connector) {
		super(connector);
		// logTag is set before addListener, which registers this instance under that tag.
		logTag = "AB1568DeviceControl";
		deviceCommander = new MmiMgr(targetAddr, this.hostConnection, connectionConfig);
		deviceCommander.addListener(logTag, this);
		deviceCommander.setStopOnFail(true);
	}



	/**
	 * Answers a SET_SHARE_MODE flow: a nonzero status fails the running flow, and zero posts a
	 * STATE_SET_SUCCESS share-mode message. Without a running flow the reply is only logged.
	 */
	@Override
	public void onShareModeSetStatus(byte status) {
		logger2.d(logTag, "notifySetShareModeStatus: " + HexUtils.toHexByte(status));

		if (DeviceControlManager.runningFlow == null) {
			logger2.d(logTag, "mRunningFlow == null");
			return;
		}
		if (status != 0) {
			failFlow(DeviceControlManager.runningFlow, "Failed to set share mode: status= " + HexUtils.toHexByte(status));
		} else {
			LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

			LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
			baseMsg.setMessageId( LorvevelMessageID.共享模式状态);
			baseMsg.setMsgContent(shareModeInfo);
			postResult( LorvevelStatusCode.状态获取成功, baseMsg);
		}
	}


	/**
	 * Only queues the query; the result arrives later through onAutoPowerOffTimeStatus.
	 */
	public void doGetAutoPowerOffStatus(ControlFlow flow) {
		logger2.d(logTag, "doGetAutoPowerOffStatus-begin");
		deviceCommander.queueGetAutoPowerOff();
		logger2.d(logTag, "doGetAutoPowerOffStatus-end");
	}

	public void doGetShareModeState(ControlFlow flow) {
		logger2.d(logTag, "doGetShareModeState-begin");
		deviceCommander.queueGetShareMode();
		logger2.d(logTag, "doGetShareModeState-end");
	}



	public void doSetAutoPowerOffStatus(ControlFlow flow) {
		logger2.d(logTag, "doSetAutoPowerOffStatus-begin");
		// interval is given in minutes, the device expects seconds
		int autoPowerOff = (Integer) flow.getParams().get("AUTO_POWER_OFF_INTERVAL")*60;
		// Example: an interval of 5 minutes sends enabled with 300 seconds; 0 sends disabled with
		// 0, and a negative interval also disables.
		boolean enableAutoOff= (autoPowerOff>0);
		deviceCommander.queueSetAutoPowerOff(enableAutoOff,autoPowerOff);
		logger2.d(logTag, "doSetAutoPowerOffStatus-end");
	}


	public void doSetShareMode(ControlFlow flow) {
		logger2.d(logTag, "doSetShareMode-begin");
		// The setter stores a byte, which autoboxing turns into a Byte, so this cast matches what
		// setShareMode puts in.
		byte status = (Byte) flow.getParams().get("SHARE_MODE_ONOFF");
		deviceCommander.queueSetShareMode(status);
		logger2.d(logTag, "doSetShareMode-end");
	}

	/**
	 * Reply to a touch switch query. 0xFF is taken as a failed read. The byte is sign-extended
	 * when cast to int, so 0xFF would become -1, while 0 and 1 pass through unchanged.
	 */
	@Override
	public void onTouchSwitchStatus(byte status) {

		LorvevelBaseMsg resultMsg = new LorvevelBaseMsg();
		resultMsg.setMessageId( LorvevelMessageID.触摸状态);
		resultMsg.setMsgContent((int) status);
		if(status==(byte)0xFF){
			postResult( LorvevelStatusCode.获取状态失败, resultMsg);
		}else{
			postResult( LorvevelStatusCode.状态获取成功, resultMsg);
		}
	}

	/**
	 * The posted content is the interval taken from the running flow's own params (in minutes, as
	 * the caller gave it), not a value read from the device. The running flow must therefore carry
	 * AUTO_POWER_OFF_INTERVAL.
	 */
	@Override
	public void onAutoPowerOffSetStatus(byte status) {
		logger2.d(logTag, "notifySetAutoPowerOffStatus");

		if (DeviceControlManager.runningFlow == null) {
			logger2.d(logTag, "mRunningFlow == null");
			return;
		}

		LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
		baseMsg.setMessageId( LorvevelMessageID.AUTO_POWER_OFF);
		int autoPowerOff = (Integer) DeviceControlManager.runningFlow.getParams().get("AUTO_POWER_OFF_INTERVAL");
		baseMsg.setMsgContent(autoPowerOff);
		postResult( LorvevelStatusCode.状态获取成功, baseMsg);
	}

	/**
	 * With a running flow, the state completes that flow. Without one, the report is unsolicited
	 * and is stored through updateGlobalResult instead.
	 */
	@Override
	public void onShareModeStatus(byte status) {
		logger2.d(logTag, "notifyShareModeState: " + HexUtils.toHexByte(status));

		LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(status);
		LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
		baseMsg.setMessageId( LorvevelMessageID.共享模式状态);
		baseMsg.setMsgContent(shareModeInfo);
		if (DeviceControlManager.runningFlow == null) {
			logger2.d(logTag, "mRunningFlow == null");
			updateGlobalResult( LorvevelStatusCode.状态获取成功, baseMsg);
		}else {
			postResult( LorvevelStatusCode.状态获取成功, baseMsg);
		}
	}
	/**
	 * Returns true once a command listed here has been dispatched. Any other command goes to the
	 * superclass, and its return value is passed back.
	 */
	@Override
	protected boolean executeFlow(ControlFlow flow) {
		logger2.d(logTag, "execFlow");
		switch (flow.getCommand()) {
			case GET_SHARE_MODE_STATE:
				doGetShareModeState(flow);
				break;
			case SET_SHARE_MODE:
				doSetShareMode(flow);
				break;
			case SET_GESTURE_STATUS:
				doSetGestureStatus(flow);
				break;
			case GET_TOUCH_STATUS:
				doGetTouchStatus(flow);
				break;
			case SET_TOUCH_STATUS:
				doSetTouchStatus(flow);
				break;
			case GET_AUTO_PLAY_PAUSE_STATUS:
				doGetAutoPlayPauseStatus(flow);
				break;
			case SET_AUTO_PLAY_PAUSE_STATUS:
				doSetAutoPlayPauseStatus(flow);
				break;
			case GET_AUTO_POWER_OFF_STATUS:
				doGetAutoPowerOffStatus(flow);
				break;
			case SET_AUTO_POWER_OFF_STATUS:
				doSetAutoPowerOffStatus(flow);
				break;
			default:
				return super.executeFlow(flow);
		}
		return true;

	}

	@Override
	public void doGetAutoPlayPauseStatus(ControlFlow flow) {
		logger2.d(logTag, "doGetAutoPlayPauseStatus-begin");
		deviceCommander.queueGetAutoPlayPause();
		logger2.d(logTag, "doGetAutoPlayPauseStatus-end");
	}

	@Override
	public void doGetTouchStatus(ControlFlow flow) {
		logger2.d(logTag, "doGetTouchStatus-begin");
		deviceCommander.queueGetTouchSwitch();
		logger2.d(logTag, "doGetTouchStatus-end");
	}
	

	@Override
	public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
		logger2.d(logTag, "获取自动播放暂停状态");
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);


	}
	@Override
	public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
		logger2.d(logTag, "获取自动关机状态");
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);


	}


	@Override
	public void getShareModeState(LorvevelDeviceListener listener) {
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_SHARE_MODE_STATE, LorvevelMessageID.共享模式状态, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);
	}

	@Override
	public void getTouchStatus(LorvevelDeviceListener listener) {
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_TOUCH_STATUS, LorvevelMessageID.触摸状态, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);
	}
	@Override
	public void doSetAutoPlayPauseStatus(ControlFlow flow) {
		logger2.d(logTag, "doSetAutoPlayPauseStatus-begin");
		boolean status = (Boolean) flow.getParams().get("AUTO_PAUSE_ONOFF");
		deviceCommander.queueSetAutoPlayPause(status);
		logger2.d(logTag, "doSetAutoPlayPauseStatus-end");
	}
	@Override
	public void doSetGestureStatus(ControlFlow flow) {
		logger2.d(logTag, "doSetGestureStatus-begin");
		// The list passed in through the params map; the unchecked cast needs the caller to have
		// stored a List of gesture settings under GESTURELIST.
		List<LorvevelGestureSettings> gestureList = (List<LorvevelGestureSettings>) flow.getParams().get("GESTURELIST");
		logger2.d(logTag, "From API: gesture info = " + describeGestures(convertFromApi(gestureList)));
		logger2.d(logTag, "Got Before: gesture info = " + describeGestures(CodecRecord.primaryList));

		// secondaryList holds the settings to send, while primaryList holds the settings last read
		// from the device.
		CodecRecord.secondaryList = convertFromApi(gestureList);

		// When there is no partner, a list that matchesSide rejects cancels the flow, and nothing
		// is sent.
		if (!isPartnerExisting && !matchesSide(CodecRecord.secondaryList)) {
			String message = "SetGestureInfo to partner, but partner does not exist.";
			logger2.d(logTag, "SetGestureStatus: " + message);
			cancelFlow(flow, message);
			return;
		}

		// keep the current settings of every gesture the caller did not give
		boolean isNotSame = true;
		// Example: primaryList has ids 1, 2 and 3, and the caller gives only id 2. secondaryList
		// ends as the caller's 2, then the stored 1 and 3. The caller's value for 2 wins.
		for (int i = 0; i < CodecRecord.primaryList.size(); i++) {
			for (int j = 0; j < gestureList.size(); j++) {
				if (gestureList.get(j).getGestureId() == CodecRecord.primaryList.get(i).getGestureId()) {
					isNotSame = false;
					break;
				}
			}
			if (isNotSame) {
				CodecRecord.secondaryList.add(CodecRecord.primaryList.get(i));
			}
			// Reset for the next primary entry, so one match does not suppress later ones.
			isNotSame = true;
		}

		logger2.d(logTag, "To set after Combined: gesture info = " + describeGestures(CodecRecord.secondaryList));

		logger2.d(logTag, "mIsPartnerExisting = " + isPartnerExisting);
		// This call goes through mmiManager, not deviceCommander, and passes whether a partner
		// exists.
		mmiManager.queueSetKeyMap(true, isPartnerExisting);

		logger2.d(logTag, "doSetGestureStatus-end");
	}

	@Override
	public void doSetTouchStatus(ControlFlow flow) {
		logger2.d(logTag, "doSetTouchStatus-begin");
		// Values other than 0 or 1 fail the flow.
		int status = (Integer) flow.getParams().get("TOUCH_STATUS");
		if (status == 0) {
			deviceCommander.queueSetTouchSwitch(false);
		} else if (status == 1) {
			deviceCommander.queueSetTouchSwitch(true);
		} else {
			failFlow(flow, "touch status " + status);
		}

		logger2.d(logTag, "doSetTouchStatus-end");
	}


	@Override
	public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
		logger2.d(logTag, "setAutoPlayPauseStatus: enableOrNot=" + enableOrNot);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("AUTO_PAUSE_ONOFF", enableOrNot) ;
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);

	}

	@Override
	public void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener) {
		logger2.d(logTag, "setAutoPowerOffStatus: autoPowerOff=" + autoPowerOff);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff) ;
		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_AUTO_POWER_OFF_STATUS, LorvevelMessageID.AUTO_POWER_OFF, params, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);
	}


	@Override
	public void setShareMode(byte shareMode, LorvevelDeviceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SHARE_MODE_ONOFF", shareMode);

		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_SHARE_MODE, LorvevelMessageID.共享模式状态, params, listener);
		DeviceControlManager.getInstance().addFlow(flow);
	}

	@Override
	public void setTouchStatus(int onOffValue, LorvevelDeviceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TOUCH_STATUS", onOffValue) ;

		ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_TOUCH_STATUS, LorvevelMessageID.触摸状态, params, listener) ;
		DeviceControlManager.getInstance().addFlow(flow);
	}


	@Override
	protected int applyAncFilter(int filterIndex, double gain) {
		double ancGain = ancSettings.getAncGain();
		double ptGain = ancSettings.getPassthruGain();
		int filterId = 0;

		// values()[filterIndex] throws ArrayIndexOutOfBoundsException for an index outside the
		// enum's range.
		switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filterIndex]) {
			// ANC
			case ANC1:
				filterId = 1;
				ancGain = gain;
				break;
			case ANC2:
				filterId = 2;
				ancGain = gain;
				break;
			case ANC3:
				filterId = 3;
				ancGain = gain;
				break;
			case ANC4:
				filterId = 4;
				ancGain = gain;
				break;
			// Pass through
			case PassThrough1:
				filterId = 9;
				ptGain = gain;
				break;
			case PassThrough2:
				filterId = 10;
				ptGain = gain;
				break;
			case PassThrough3:
				filterId = 11;
				ptGain = gain;
				break;
			default:
				break;
		}

		ancSettings.setAncGain(ancGain);
		ancSettings.setPassthruGain(ptGain);
		ancSettings.setAncPassthruFilter(filterId);

		// The raw gain and UI index are stored as well, whichever branch was taken.
		ancSettings.setGain(gain);
		ancSettings.setFilter(filterIndex);
		
		return filterId;
	}

	@Override
	protected int currentFilterIndex() {
		LorvevelAncSettings.UI_ANC_FILTER anc_passthru_filter_idx;
		switch (ancSettings.getAncPassthruFilter()) {
			case 0:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.OFF;
				break;
			// ANC
			case 1:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
				break;
			case 2:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
				break;
			case 3:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
				break;
			case 4:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
				break;
			// Pass through
			case 9:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
				break;
			case 10:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
				break;
			case 11:
				anc_passthru_filter_idx = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
				break;
			default:
				return 0;
		}
		return anc_passthru_filter_idx.ordinal();
	}

	@Override
	public void onListResult(byte bdRole, boolean success, List<GestureInfo> action) {
		logger2.d(logTag, "notifyGetKeyMap");
		if (DeviceControlManager.runningFlow == null) {
			logger2.d(logTag, "mRunningFlow == null");
			return;
		}

		if (DeviceControlManager.runningFlow != null) {
			DeviceControlManager.FlowCommand command = DeviceControlManager.runningFlow.getCommand();
			if (command == DeviceControlManager.FlowCommand.GET_GESTURE_STATUS) {
				boolean isTargetedDevice;
				if (bdRole == DeviceRole2.AGENT.getId()) {
					isTargetedDevice = !isPartnerExisting;
				} else {
					isTargetedDevice = bdRole == DeviceRole2.PARTNER.getId();
				}

				if (isTargetedDevice && !success) {
					String message = "GetGestureInfo has wrong status = " + success;
					logger2.d(logTag, "notifyGetGestureInfo: " + message);
					failFlow(DeviceControlManager.runningFlow, message);
					return;
				}

				// GESTURE selects which gestures to return: 255, 253 or 254, or otherwise one
				// gesture id.
				int filter = (Integer) DeviceControlManager.runningFlow.getParams().get("GESTURE");
				List<GestureInfo> gestureInfoList = new ArrayList<GestureInfo>();
				switch (filter) {
					// all gestures
					case 255:
						if (isTargetedDevice) {
							logger2.d(logTag, "GetGestureInfo: return all gesture info = " + describeGestures(CodecRecord.primaryList));
							LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToApi(CodecRecord.primaryList));
							postResult( LorvevelStatusCode.状态获取成功, gestureMsg);
						}
						break;
					// 253: odd gesture ids, 254: even gesture ids
					case 253:
					case 254:
						if (isTargetedDevice) {
							// Example: with ids 1, 2, 3 and 4 stored, 253 returns 1 and 3, and 254
							// returns 2 and 4.
							int x = (filter == 253) ? 1 : 0;

							// Copies only the gesture id and action id into new objects for the
							// reply.
							for (GestureInfo info : CodecRecord.primaryList) {
								if (info.getGestureId() % 2 == x) {
									GestureInfo g = new GestureInfo();
									g.setGestureId(info.getGestureId());
									g.setActionId(info.getActionId());
									gestureInfoList.add(g);
								}
							}

							// An empty match fails the flow rather than posting an empty list.
							if (gestureInfoList.size() > 0) {
								logger2.d(logTag, "GetGestureInfo: total gesture info = " + describeGestures(CodecRecord.primaryList));
								logger2.d(logTag, "GetGestureInfo: returned gesture info = " + describeGestures(gestureInfoList));

								LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToApi(gestureInfoList));
								postResult( LorvevelStatusCode.状态获取成功, gestureMsg);
							} else {
								String message = "It can't get corresponding gesture action id.";
								logger2.d(logTag, "notifyGetGestureInfo: " + message);
								failFlow(DeviceControlManager.runningFlow, message);
							}
						}
						break;
					default:
						if (isTargetedDevice) {
							// Posts on the first entry whose id equals filter and returns.
							// Reaching the end without a match fails the flow.
							for (GestureInfo info : CodecRecord.primaryList) {
								if (info.getGestureId() == filter) {
									GestureInfo g = new GestureInfo();
									g.setGestureId(info.getGestureId());
									g.setActionId(info.getActionId());
									gestureInfoList.add(g);

									logger2.d(logTag, "GetGestureInfo: total gesture info = " + describeGestures(CodecRecord.primaryList));
									logger2.d(logTag, "GetGestureInfo: returned gesture info = " + describeGestures(gestureInfoList));

									LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(convertToApi(gestureInfoList));
									postResult( LorvevelStatusCode.状态获取成功, gestureMsg);

									return;
								}
							}

							String message = "It can't get corresponding gesture action id.";
							logger2.d(logTag, "notifyGetGestureInfo: " + message);
							failFlow(DeviceControlManager.runningFlow, message);
						}
						break;
				}
			}
		}
	}

	@Override
	public void onAutoPowerOffTimeStatus(byte status, int timeout) {
		logger2.d(logTag, "notifyAutoPowerOffStatus");
		LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
		baseMsg.setMessageId( LorvevelMessageID.AUTO_POWER_OFF);
		baseMsg.setMsgContent(timeout/60);
		postResult( LorvevelStatusCode.状态获取成功, baseMsg);
	}

}
