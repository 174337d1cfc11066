/*
 * Runs a configuration and monitoring screen for a sensor reached over Bluetooth. Values the
 * device pushes arrive in reportInfo, which walks a block of consecutive items and turns each word
 * into text, colours, seek-bar positions and level marks, widening the displayed scale when a
 * value falls outside it. User actions go back to the device as setLevel, lock, login and similar
 * calls on mdata.protoCmd. The shared MyDataObject is handed across activity recreation by
 * onRetainNonConfigurationInstance, and setSecondSubscriber routes its connection, device-name and
 * toast messages to handleMessageSecond. onCreate must look up the layouts and controls before
 * initStates and before any data arrives; activateScreen then shows one of three layouts.
 */
package br.com.talvenix.emv650config;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBarMarked;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

public class MainActivity extends Activity implements SubscriberIntf{

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Passed to startActivityForResult by requestBluetoothEnable; onActivityResult matches it to
	 * schedule reconnect.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Both level seek bars run from 0 to this value, and scale() maps raw levels onto it. scale()
	 * multiplies in long, so a raw difference times 100000000 does not overflow int.
	 */
	private static final int MAX_SEEK_BAR_VALUE = 100000000;
	/**
	 * reportInfo shows the incompatible-version dialog when the device reports a protocol version
	 * above this.
	 */
	private static final int MAX_SUPPORTED_PROTOCOL_VERSION = 1;
	
	/**
	 * These codes match the low byte of the operation state word that reportInfo reads into
	 * m_currentUnit, and they are the values the unit buttons and radio buttons send back.
	 */
	private static final int SPEED_UNIT_RPM = 0;
	private static final int SPEED_UNIT_RPS = 1;
	private static final int SPEED_UNIT_SPR = 2;
	
	/**
	 * Screen ids for activateScreen, which treats any other value as the supervisor screen.
	 */
	static final int SCREEN_SUPERVISOR = 0;
	static final int SCREEN_CONFIG 	   = 1;
	static final int SCREEN_CALIB_4_20 = 2;
	
	/**
	 * Static, so it survives activity recreation. onCreate resets it to supervisor only when it
	 * has to load a fresh MyDataObject.
	 */
	static int m_currentScreen=SCREEN_SUPERVISOR;

	/**
	 * States of the unlocked-but-not-logged-in warning. USER_REPLIED stops further warnings.
	 * START_REPORT is put back to NOT_REPORTED when the activity is recreated with retained data,
	 * so an unanswered warning can be shown again.
	 */
	static final int INCONSISTENCY_NOT_REPORTED  = 0;
	static final int INCONSISTENCY_START_REPORT  = 1;
	static final int INCONSISTENCY_USER_REPLIED  = 2;
	
	static int inconsistencyReportStatus=INCONSISTENCY_NOT_REPORTED;

	/**
	 * Displayed range in raw device units: frequency counts in speed mode, 14-bit position counts
	 * in position mode. correctScale only widens it, setScale replaces it, and the first sample
	 * after scaleHasChanged reseeds it.
	 */
	private int scaleMin=0;
	private int scaleMax=100;
	/**
	 * Forced to true by loginStateChanged when the protocol version needs no password.
	 */
	private boolean loggedIn=false;
	
	private int IS_PORTRAIT=1;
	private int IS_LANDSCAPE=2;
	
	/**
	 * -1 means no window period has been received yet. The text watcher compares against it so
	 * that a value just shown from the device is not sent back.
	 */
	private int m_currentUnit=SPEED_UNIT_RPM;
	private int m_lastWindowPeriod=-1;
	/**
	 * Mirrors bit 0x100 of the operation state word. It switches all formatting to degrees and
	 * selects the position items instead of the speed items.
	 */
	private boolean m_outputPosMode=false;

	private Button btnTag, btnSpan, btnZero, btnScale, btnPass, btnInfo, btnBlink2;
	private Button btnAlarmLow, btnAlarmHigh;
	private Button btnRPM, btnRPS, btnSPR, btnResetStats, btnConfigure;
	private Button btnBlink;
	
	private TextView textViewCurrValue, textViewCurrZero, textViewCurrSpan, textViewMinScale, textViewMaxScale;
	private TextView textViewCurrLAlarm, textViewCurrHAlarm;
	private TextView textViewUpTime, textViewVin;
	private TextView textViewSpeed, textViewUnit, textViewZero, textViewSpan, textViewLowAlarm, textViewHighAlarm, textViewMinimum, textViewMaximum;
	private int GAP_WIDTH=30;
	private SeekBarMarked seekCurrent;
	private SeekBar seekSettings;
	private Button btnMinusMeasTime, btnPlusMeasTime;
	private EditText editTextMeasTime;
	MyDataObject mdata=null;
	/**
	 * Guards retryOnce so the Bluetooth off-and-on cycle is tried at most once per activity
	 * instance.
	 */
	private boolean once=false;
	private int heightLinearLayoutMain;
	private int widthLinearLayoutMain;
	/**
	 * Set by the first max-speed item, which refreshes the scale labels once.
	 */
	private boolean spanRead=false;
	/**
	 * Starts true so that the first speed or position sample seeds scaleMin and scaleMax.
	 * reportInfo sets it again whenever position mode toggles.
	 */
	private boolean scaleHasChanged=true;
	private Spinner spinnerGroup;
	
	/**
	 * Static so reconnect() can reach the same device again.
	 */
	private static String lastTargetMac;
	
	private CheckBox checkBoxManualSet, checkBoxLocked;
	private CheckBox checkBoxLAlarmAsFreq, checkBoxHAlarmAsFreq;
	
	private RadioButton radioPOS,radioRPM, radioRPS, radioSPR;
	
	private LinearLayout linearLayoutFilter;
	private Spinner spinnerFilter;
	
	private TextView textVersion, textTemperature;
	private EditText editTextInputVoltage;
	private Button btn4mA, btn20mA, btnSetInputVoltage, btnLessZero, btnPlusZero, btnPlus420, btnLess420;
	private Button btnFreq;
	
	/**
	 * Bit 0 marks the low alarm and bit 1 the high alarm as used as frequency output. While a bit
	 * is set, that alarm value shows as "---", its red highlight is suppressed and its set button
	 * is disabled.
	 */
	private int m_doOutputMode=0;
	
	/**
	 * Kept in fields so code can detach them while it sets checkbox states from device data and
	 * reattach them afterwards. Without this, reflecting the device state would send a lock or
	 * output-mode command back to it.
	 */
	private CompoundButton.OnCheckedChangeListener checkChgListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	lockCheckChange(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkLAlarmListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	checkLAlarmChange(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkHAlarmListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	checkHAlarmChange(isChecked);
        }
    };

	/**
	 * Sends the chosen filter to the device. It is built in initConfigControls.
	 */
	private AdapterView.OnItemSelectedListener filterSelectedListener=null;
    
	/**
	 * Linear map of X from [a1,a2] onto [b1,b2]. The product is taken in long and the quotient
	 * truncates toward zero. A zero-width source range is treated as width 1 so nothing divides by
	 * zero. Values outside the source range extrapolate. For example, scale(500, 0, 2000, 0, 100)
	 * gives 500*100/2000 = 25.
	 */
	int scale(int X, int a1, int a2, int b1, int b2){
		int dif=(a2-a1);
		if(dif==0){
			dif=1;
		}
		return (int) (b1 + (long)(X-a1)*(b2-b1)/dif);
	}

	/**
	 * Raw level to seek-bar progress over the current scale. With scaleMin 0 and scaleMax 2000, a
	 * raw 500 gives 500*100000000/2000 = 25000000.
	 */
	int scaleToSeekBars(int X){
		return scale(X, scaleMin, scaleMax, 0, MAX_SEEK_BAR_VALUE);
	}
	
	/**
	 * Inverse of scaleToSeekBars. Truncation can lose up to one raw count, which the step logic in
	 * addSettingsPos and addSettingsFreq has to make up for.
	 */
	int scaleFromSeekBars(int X){
		return scale(X, 0, MAX_SEEK_BAR_VALUE, scaleMin, scaleMax);
	}

	String getCurrentUnit(){
		// Position mode always shows degrees, whatever the stored speed unit is.
		if(m_outputPosMode==true){
			return "º";
		}
		
		switch(m_currentUnit){
		case SPEED_UNIT_RPM:
			return "RPM";
		case SPEED_UNIT_RPS:
			return "RPS";
		case SPEED_UNIT_SPR:
			return"s/rev";
		default:
			return "";
		}
	}
	
	/**
	 * Raw speed values count 2000 per revolution per second. A raw 4000 gives 120.0 RPM, 2.0 RPS
	 * or 0.5 s/rev. A zero in s/rev returns the -1.0 marker that formatSpeed shows as "---".
	 */
	double currentUnitValueFromFrequency(int vIn){
		switch(m_currentUnit){
		case SPEED_UNIT_RPM:
			return vIn*60.0/2000.0;
		case SPEED_UNIT_RPS:
			return vIn/2000.0;
		case SPEED_UNIT_SPR:
			if(vIn==0){
				return -1.0;
			} else {
				return 2000.0/vIn;
			}
			
		default:
			return 0.0;
		}		
	}

	/**
	 * Inverse of currentUnitValueFromFrequency, truncated toward zero: 120 RPM gives 120*2000/60 =
	 * 4000. The -1.0 marker maps back to 0. An input of 0.0 in s/rev divides to infinity, which
	 * the int cast turns into Integer.MAX_VALUE.
	 */
	int FrequencyFromCurrentUnitValue(double vIn){
		switch(m_currentUnit){
		case SPEED_UNIT_RPM:
			return (int)(vIn*2000.0/60.0);
		case SPEED_UNIT_RPS:
			return (int)(vIn*2000.0);
		case SPEED_UNIT_SPR:
			if(vIn==-1.0){
				return 0;
			} else {
				return (int)(2000.0/vIn);
			}
		default:
			return 0;
		}		
	}

	
	/**
	 * Splits seconds into fields with 365-day years and no leap days. For 90061 seconds, days=1,
	 * hours=1, minutes=1 and seconds=1, so the days format is used with no plural suffix. Hours,
	 * minutes and seconds are padded to two digits.
	 */
	String formatUpTime(long uptime){
		int seconds=(int) (uptime%60);
		int minutes=(int) ((uptime%3600)/60);
		int hours=(int) ((uptime%86400)/3600);
		int days=(int) ((uptime%(86400*365))/86400);
		int years=(int) (uptime/(86400*365));
		if(years>0){
			return String.format("%1$d %2$s%3$s %4$d %5$s%6$s  %7$02d:%8$02d:%9$02d", 
					years, getResources().getString(R.string.year), (years>1)? "s":"",
					days, getResources().getString(R.string.day), (days>1)? "s":"",
					hours, minutes, seconds);
			
		} else if(days>0){
			return String.format("%1$d %2$s%3$s %4$02d:%5$02d:%6$02d", 
					days, getResources().getString(R.string.day), (days>1)? "s":"",
					hours, minutes, seconds);
		} else {
			return String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
		}
	}

	String formatSpeed(double speed){
		// -1.0 is the "no value" marker from a zero speed in s/rev. Values below 10000 keep one
		// decimal and larger ones keep none.
		if(speed==-1.0){
			return("---");
		} else if(speed<10000.0){
			return String.format("%.1f", speed);
		} else {
			return String.format("%.0f", speed);
		}
	}

	/**
	 * Only the low 14 bits are used, and full scale is 16383, so 16383 gives 360.0 and 8192 gives
	 * about 180.01.
	 */
	double degreeFromPosition(int w){
		return (w&0x00003FFF)*360.0/16383.0;
	}

	/**
	 * Truncates, then masks to 14 bits, so negative angles wrap around: -1° gives (int)-45.5 =
	 * -45, which masks to 16339. 360° gives 16383.
	 */
	int positionFromDegree(double deg){
		return ((int)(deg/360.0*16383.0))&0x00003FFF;
	}

	String formatPosition(int w){
		return String.format("%.2f", degreeFromPosition(w));
	}
	
	/**
	 * The password button is enabled only while logged in and while the zero button is enabled,
	 * that is, while unlocked. It is touched only when the wanted state differs.
	 */
	void loginStateChanged(boolean login){
		
		if(isPasswordRequired()==false){
			loggedIn=true;
		} else {
			loggedIn=login;
		}

		if(btnPass.isEnabled()!=(loggedIn==true && btnZero.isEnabled()==true)){
			btnPass.setEnabled(loggedIn==true && btnZero.isEnabled()==true);
		}
		
	}
	
	/**
	 * Enables every editing control when unlocked. Locking also clears the manual-set box, whose
	 * listener then calls onManualCheckChanged and disables the manual controls.
	 */
	void lockStateChanged(boolean locked){
		
		checkBoxManualSet.setEnabled(!locked);
		btnZero.setEnabled(!locked);
		btnSpan.setEnabled(!locked);
		
		btnMinusMeasTime.setEnabled(!locked);
		btnPlusMeasTime.setEnabled(!locked);
		editTextMeasTime.setEnabled(!locked);
		btnTag.setEnabled(!locked);
		spinnerFilter.setEnabled(!locked);

		btnPass.setEnabled(!locked);
		
		radioRPM.setEnabled(!locked);
		radioRPS.setEnabled(!locked);
		radioSPR.setEnabled(!locked);
		radioPOS.setEnabled(!locked);
		
		checkBoxLAlarmAsFreq.setEnabled(!locked);
		checkBoxHAlarmAsFreq.setEnabled(!locked);
		
		if(locked==true){
			checkBoxManualSet.setChecked(false);
			btnPass.setEnabled(false);
		}
		
		// Each alarm button also stays disabled while its alarm is used as frequency output, so
		// this runs after the checkboxes have been enabled.
		btnAlarmHigh.setEnabled(!locked && !checkBoxHAlarmAsFreq.isChecked());
		btnAlarmLow.setEnabled(!locked && !checkBoxLAlarmAsFreq.isChecked());

	}

	void manualSetState(boolean manualEnabled){
		// Manual mode lets the user drag and step the settings bar. When it is off, reportInfo
		// makes the bar follow the live value.
		seekSettings.setEnabled(manualEnabled);
		btnLessZero.setEnabled(manualEnabled);
		btnPlusZero.setEnabled(manualEnabled);
	}
	
	/**
	 * A disconnect puts the controls in the locked, non-manual state.
	 */
	void connectStateChange(boolean connected){
		btnRPM.setEnabled(connected);
		btnRPS.setEnabled(connected);
		btnSPR.setEnabled(connected);
		btnConfigure.setEnabled(connected);
		btnResetStats.setEnabled(connected);
		btnBlink.setEnabled(connected);
		btnBlink2.setEnabled(connected);
		checkBoxLocked.setEnabled(connected);
		btnScale.setEnabled(connected);
		// On disconnect the controls drop to the locked, non-manual state.
		if(connected==false){
			lockStateChanged(true);
			manualSetState(false);
			
		}
	}

	/**
	 * Starts as locked, non-manual and disconnected; the device's first reports and connection
	 * messages enable controls from there.
	 */
	void initStates(){
		lockStateChanged(true);
		manualSetState(false);
		connectStateChange(false);
	}

	
	/**
	 * Rewrites the min and max scale labels from scaleMin and scaleMax in the current unit or in
	 * degrees.
	 */
	public void scaleChanged(){
		if(m_outputPosMode==true){
			textViewMinScale.setText(formatPosition(scaleMin)+getCurrentUnit());
			textViewMaxScale.setText(formatPosition(scaleMax)+getCurrentUnit());
		} else {
			textViewMinScale.setText(formatSpeed(currentUnitValueFromFrequency(scaleMin))+getCurrentUnit());
			textViewMaxScale.setText(formatSpeed(currentUnitValueFromFrequency(scaleMax))+getCurrentUnit());
		}
	}

	
	@Override
	public void reportInfo(int infoType, int[] data) {
		
		// data[i] holds item infoType+i, and the loop advances both together, so one call can
		// carry a block of consecutive items. Ids not listed fall to default and are ignored.
		for(int i=0; i<data.length; i++, infoType++){
		
			int w=data[i];
			
			switch(infoType){
			case MyDataObject.ERIL_VERSION: // product id and hardware/software/protocol versions
				// The product id is in the top byte. Any id other than 3 shows a dialog whose OK
				// finishes the activity with RESULT_CANCELED. The rest of the word is still
				// processed while the dialog is up.
				int productId=(w >> 24) & 0xFF;
				if(productId!=3){
					new AlertDialog.Builder(MainActivity.this)
			    	.setTitle(getResources().getString(R.string.error_product))
			    	.setMessage(getResources().getString(R.string.incompatible_product))
			    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which){
			            	Intent intent = new Intent();
			    			setResult(RESULT_CANCELED, intent);
			            	finish();
						}
					}).show();
					
				}
				// The protocol version sits in bits 8 to 15. It is stored before isFilterSupported
				// and isPasswordRequired are consulted below, because both read it.
				mdata.setProtocolVersion((w >> 8) & 0xFF);
				
				if(mdata.getProtocolVersion()>MAX_SUPPORTED_PROTOCOL_VERSION){
					new AlertDialog.Builder(MainActivity.this)
			    	.setTitle(getResources().getString(R.string.error_version))
			    	.setMessage(getResources().getString(R.string.incompatible_version))
			    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which){
			            	Intent intent = new Intent();
			    			setResult(RESULT_CANCELED, intent);
			            	finish();
						}
					}).show();
					
				}
				
				linearLayoutFilter.setVisibility(isFilterSupported()==true? View.VISIBLE:View.INVISIBLE);
				
				// The hardware revision is in bits 16 to 23 and the software revision in bits 0 to
				// 7.
				textVersion.setText(getResources().getString(R.string.hardRev)+String.valueOf((w >> 16) & 0xFF) + " " + getResources().getString(R.string.softRev)+String.valueOf((w >> 0) & 0xFF));
				break;

			case MyDataObject.ERIL_OPERATION_STATE: // status flags and unit
				// Bit 0x400 is the lock flag. The listener is detached while the box is set so
				// that showing the device's state does not send a lock command back.
				boolean locked=(w&0x00000400)!=0;
				checkBoxLocked.setOnCheckedChangeListener(null);
				checkBoxLocked.setChecked(locked);
				checkBoxLocked.setOnCheckedChangeListener(checkChgListener);
				lockStateChanged(locked);
				
				// Bit 0x4000 is the login flag.
				boolean login=(w&0x00004000)!=0;
				loginStateChanged(login);
				
				// An unlocked sensor with no login while a password is required prompts the user
				// once; see UnlockedButNotLoggedIn.
				if(isPasswordRequired()==true && login==false && locked==false){
					UnlockedButNotLoggedIn();
				}
				
				// flag 0x8000 selects the 4-20mA calibration screen
				if(m_currentScreen==SCREEN_CONFIG && (w&0x00008000)!=0){
					activateScreen(SCREEN_CALIB_4_20);
				} else if(m_currentScreen==SCREEN_CALIB_4_20 && (w&0x00008000)==0){
					activateScreen(SCREEN_CONFIG);
				}
				
				// The unit is in the low byte. The GUI is rebuilt only when the unit or the
				// position flag actually changed.
				int unit=w&0xFF;
				boolean posUpdate=false;
				boolean unitUpdate=false;
				
				if(m_currentUnit!=unit){
					m_currentUnit=unit;
					unitUpdate=true;
				}
				// Toggling position mode marks the scale for reseeding by the next current-value
				// sample.
				if(m_outputPosMode!=((w&0x100)!=0)){
					m_outputPosMode=((w&0x100)!=0);
					scaleHasChanged=true;
					posUpdate=true;
				}
				
				if(unitUpdate==true || posUpdate==true){
					setUnitGUI(m_currentUnit, m_outputPosMode);
					textViewUnit.setText(getCurrentUnit());
				}
				
				// Any bit set in the top byte turns the main value red.
				if((w&~0x00FFFFFF)!=0){
					textViewSpeed.setTextColor(0xFFFF0000);
				} else {
					textViewSpeed.setTextColor(0xFFFFFFFF);
				}
				
				// Bit 0x800 flags the low alarm and 0x1000 the high alarm. Neither is highlighted
				// while that alarm is used as frequency output.
				if((m_doOutputMode&1)==0){
					textViewLowAlarm.setTextColor((w&0x00000800)!=0? 0xFFFF0000:0xFFFFFFFF);
				} else {
					textViewLowAlarm.setTextColor(0xFFFFFFFF);
				}

				if((m_doOutputMode&2)==0){
					textViewHighAlarm.setTextColor((w&0x00001000)!=0? 0xFFFF0000:0xFFFFFFFF);
				} else {
					textViewHighAlarm.setTextColor(0xFFFFFFFF);
				}

				break;

			case MyDataObject.ERIL_CURRENT_SPEED: // speed
				
				// Speed items are ignored in position mode. The first sample seeds the scale to
				// [0, w], and correctScale then leaves it alone for positive w. For w=4000 the
				// scale becomes 0 to 4000 and the bar sits at 100000000.
				if(m_outputPosMode==false){
					if(scaleHasChanged==true){
						scaleHasChanged=false;
						scaleMin=0;
						scaleMax=w;
					}
				
					correctScale(w);
					
					seekCurrent.setProgress(scaleToSeekBars(w));
					
					// With manual set off, the settings bar and its label follow the live value.
					if(mdata.manualSetEnabled==false){
						updateSeekSettings(scaleToSeekBars(w));
						textViewSettings.setText(formatSpeed(currentUnitValueFromFrequency(w)));
					}
						
					String freqText=formatSpeed(currentUnitValueFromFrequency(w));
					textViewSpeed.setText(freqText);
					
					textViewCurrValue.setText(freqText);
				}
				
				break;
				
			case MyDataObject.ERIL_MIN_SPEED: // zero threshold
				
				if(checkBoxManualSet.isChecked()==false){
				}
				
				if(m_outputPosMode==false){
					// If a threshold arrives before any current speed, this clears the seeding
					// flag and fills the labels from the initial 0 to 100 scale, which
					// correctScale then widens.
					if(scaleHasChanged==true){
						scaleHasChanged=false;
						scaleChanged();
					}
					
					correctScale(w);
					
					String zeroText=formatSpeed(currentUnitValueFromFrequency(w));
					textViewZero.setText(zeroText);
					textViewCurrZero.setText(zeroText);
					
					// Marks are placed in percent of the scale. Mark 0 is zero, 1 the low alarm, 2
					// the high alarm and 3 the span.
					seekCurrent.setMarkLevel(0, scale(w, scaleMin, scaleMax, 0, 100));
				}
				
				break;
				
			case MyDataObject.ERIL_MAX_SPEED: // full speed threshold
				
				if(checkBoxManualSet.isChecked()==false){
				}
				
				// The first span item fills the scale labels once, even in position mode.
				if(spanRead==false){
					spanRead=true;
					scaleChanged();
				}

				if(m_outputPosMode==false){
					correctScale(w);
					
					String spanText=formatSpeed(currentUnitValueFromFrequency(w));
					textViewSpan.setText(spanText);
					textViewCurrSpan.setText(spanText);
					
					seekCurrent.setMarkLevel(3, scale(w, scaleMin, scaleMax, 0, 100));
				}
				
				break;
				
			case MyDataObject.ERIL_LOW_ALARM_HZ: // low alarm
				
				if(m_outputPosMode==false){
					if((m_doOutputMode&1)!=0){
						textViewLowAlarm.setText("---");
						textViewCurrLAlarm.setText("---");
						// -100 moves the mark outside the 0 to 100 range used for shown levels.
						seekCurrent.setMarkLevel(1, -100);
					} else {
						correctScale(w);
						String alarmText=formatSpeed(currentUnitValueFromFrequency(w));
						textViewLowAlarm.setText(alarmText);
						textViewCurrLAlarm.setText(alarmText);
						seekCurrent.setMarkLevel(1, scale(w, scaleMin, scaleMax, 0, 100));
					}
				}
				
				break;
				
			case MyDataObject.ERIL_HI_ALARM_HZ: // high alarm
				
				if(m_outputPosMode==false){
					if((m_doOutputMode&2)!=0){
						textViewHighAlarm.setText("---");
						textViewCurrHAlarm.setText("---");
						seekCurrent.setMarkLevel(2, -100);
					} else {
						correctScale(w);
						String alarmText=formatSpeed(currentUnitValueFromFrequency(w));
						textViewHighAlarm.setText(alarmText);
						textViewCurrHAlarm.setText(alarmText);
						seekCurrent.setMarkLevel(2, scale(w, scaleMin, scaleMax, 0, 100));
					}
				}
				
				break;
			
			case MyDataObject.ERIL_CURRENT_POS: // position

				if(m_outputPosMode==true){
				
					// Only the 14 position bits are used. Seeding sets the scale to [pos, pos],
					// and correctScale then widens the minimum to 80% of pos: pos 8000 gives 6400
					// to 8000.
					int pos=w&0x00003FFF;
					
					if(scaleHasChanged==true){
						scaleHasChanged=false;
						scaleMin=pos;
						scaleMax=pos;
					}
	
					correctScale(pos);
				
					String posText=formatPosition(pos);
					textViewSpeed.setText(posText);
					
					textViewCurrValue.setText(posText);
					
					seekCurrent.setProgress(scaleToSeekBars(pos));
					
					if(mdata.manualSetEnabled==false){
						updateSeekSettings(scaleToSeekBars(pos));
						textViewSettings.setText(formatPosition(pos));
					}
					
				}
				
				break;
			
			case MyDataObject.ERIL_MIN_POS: // position zero threshold
				if(m_outputPosMode==true){
					correctScale(w);
					
					String zeroText=formatPosition(w);
					textViewZero.setText(zeroText);
					textViewCurrZero.setText(zeroText);
					
					seekCurrent.setMarkLevel(0, scale(w, scaleMin, scaleMax, 0, 100));
				}
				break;
				
			case MyDataObject.ERIL_MAX_POS: // position full scale threshold
				if(m_outputPosMode==true){
					correctScale(w);
					
					String spanText=formatPosition(w);
					textViewSpan.setText(spanText);
					textViewCurrSpan.setText(spanText);
					
					seekCurrent.setMarkLevel(3, scale(w, scaleMin, scaleMax, 0, 100));
				}
				
				break;

			case MyDataObject.ERIL_LOW_ALARM_POS: // position low alarm
				if(m_outputPosMode==true){
					if((m_doOutputMode&1)!=0){
						textViewLowAlarm.setText("---");
						textViewCurrLAlarm.setText("---");
						seekCurrent.setMarkLevel(1, -100);
					} else {
						correctScale(w);
						String alarmText=formatPosition(w);
						textViewLowAlarm.setText(alarmText);
						textViewCurrLAlarm.setText(alarmText);
						seekCurrent.setMarkLevel(1, scale(w, scaleMin, scaleMax, 0, 100));
					}
				}
				
				break;
				
			case MyDataObject.ERIL_HI_ALARM_POS: // position high alarm
				if(m_outputPosMode==true){
					if((m_doOutputMode&2)!=0){
						textViewHighAlarm.setText("---");
						textViewCurrHAlarm.setText("---");
						seekCurrent.setMarkLevel(2, -100);
					} else {
						correctScale(w);
						String alarmText=formatPosition(w);
						textViewHighAlarm.setText(alarmText);
						textViewCurrHAlarm.setText(alarmText);
						seekCurrent.setMarkLevel(2, scale(w, scaleMin, scaleMax, 0, 100));
					}
				}
				
				break;

			case MyDataObject.ERIL_STAT_MINIMUM: // minimum
				
				// In s/rev, 2000/vIn reverses the order, so the device's lowest frequency is the
				// longest time per revolution. It goes to the maximum label, and the highest
				// frequency goes to the minimum label.
				if(m_outputPosMode==true){
    				textViewMinimum.setText(formatPosition(w));
				} else if(m_currentUnit==SPEED_UNIT_SPR){
    				textViewMaximum.setText(formatSpeed(currentUnitValueFromFrequency(w)));
				} else {
    				textViewMinimum.setText(formatSpeed(currentUnitValueFromFrequency(w)));
				}
				
				break;
			
			case MyDataObject.ERIL_STAT_MAXIMUM: // maximum
				
				if(m_outputPosMode==true){
    				textViewMaximum.setText(formatPosition(w));
				} else if(m_currentUnit==SPEED_UNIT_SPR){
    				textViewMinimum.setText(formatSpeed(currentUnitValueFromFrequency(w)));
				} else {
    				textViewMaximum.setText(formatSpeed(currentUnitValueFromFrequency(w)));
				}
				
				break;
			
			case MyDataObject.ERIL_DO_OUTPUTMODE: // digital output mode
				
				// Checkboxes and buttons are reapplied only when the mode word changes.
				if(m_doOutputMode!=w){
					m_doOutputMode=w;
					updateOutputModes(w);
				}
				
				break;
										
			case MyDataObject.ERIL_UP_TIME: // uptime
				textViewUpTime.setText(formatUpTime(w));
				break;
			
			case MyDataObject.ERIL_Temperature: // temperature
				// The temperature comes in tenths of a degree, and integer division drops the
				// fraction: 235 shows as 23.
				textTemperature.setText(getResources().getString(R.string.temperature)+String.valueOf(w/10)+"C");
				break;
				
			case MyDataObject.ERIL_INPUT_VOLTAGE: // input voltage
				textViewVin.setText(String.format("%1$s %2$.1fV", getResources().getString(R.string.inputVoltage), w/10.0));
				// The input-voltage field is overwritten only while it is disabled, that is, while
				// the user is not editing it.
				if(editTextInputVoltage.isEnabled()==false){
					editTextInputVoltage.setText(String.valueOf(w/10.0));
				}
				break;
			
			case MyDataObject.ERIL_WINDOW_PERIOD: // measurement window period
				
				// The window period comes in tenths, like the text field. The field is not
				// overwritten while it has focus, so typing is not disturbed.
				if(m_lastWindowPeriod!=w){
					m_lastWindowPeriod=w;
					
					if(editTextMeasTime.hasFocus()==false) {
						editTextMeasTime.setText(String.valueOf(w/10.0));
					}
				}
				
				break;
	
			case MyDataObject.ERIL_4mA: // 4mA PWM
				// The 4 mA and 20 mA calibration duties bound the read bar, which maps the current
				// duty onto 0 to 2000. With 0 and 1098, a duty of 549 gives 1000.
				pwm4mA=w;
				textViewSetmA.setText(String.format("%d (%d - %d)", seekBarSet420.getProgress(), pwm4mA, pwm20mA));
				seekBarRead420.setProgress(scale(pwmCurrentDuty, pwm4mA, pwm20mA, 0, 2000));
				break;
					
			case MyDataObject.ERIL_20mA: // 20mA PWM
				pwm20mA=w;
				textViewSetmA.setText(String.format("%d (%d - %d)", seekBarSet420.getProgress(), pwm4mA, pwm20mA));
				seekBarRead420.setProgress(scale(pwmCurrentDuty, pwm4mA, pwm20mA, 0, 2000));
				break;

			case MyDataObject.ERIL_420: // current PWM duty
				pwmCurrentDuty=w;
				seekBarRead420.setProgress(scale(pwmCurrentDuty, pwm4mA, pwm20mA, 0, 2000));
				// The duty is mapped to 4000 to 20000 thousandths of a mA and divided by 1000.
				// With the same bounds, duty 549 shows "12.00mA / 50%".
				textViewReadmA.setText(String.format("%.2f", scale(pwmCurrentDuty, pwm4mA, pwm20mA, 4000, 20000)/1000.0)+"mA / "+String.valueOf(scale(w, pwm4mA, pwm20mA, 0, 100))+"%");
				break;
			case MyDataObject.ERIL_MAX_DUTY: // maximum PWM duty
				// The device's maximum duty becomes the range of the set bar.
				m_maxPwmDuty=w;
				if(seekBarSet420.getMax()!=m_maxPwmDuty){
					seekBarSet420.setMax(m_maxPwmDuty);
				}
				break;
			default:
				break;
			}
			
		}
	}


	/**
	 * Only ever widens the scale. The candidate range is [vOut minus 20%, vOut], clamped at zero
	 * in speed mode and to 0 to 16383 in position mode. Speed 1000 gives 800 to 1000, and the
	 * scale grows only where it does not already cover that range. Returns whether it grew, and
	 * refreshes the labels if so.
	 */
	private boolean correctScale(int vOut){
		
		int min=vOut-(vOut*2)/10; 
		int max=vOut;
				
		if(m_outputPosMode==false){
			if(min<0){
				min=0;
			}
			
			if(max<0){
				max=0;
			}
		} else {
			if(max>16383){
				max=16383;
			}
			if(max<0){
				max=0;
			}
			
			if(min<0){
				min=0;
			}
			if(min>16383){
				min=16383;				
			}
		}
		
		boolean scaleChanged=false;
		
		if(scaleMin>min){
			scaleMin=min;
			scaleChanged=true;
		}
		if(scaleMax<max){
			scaleMax=max;
			scaleChanged=true;
		}
	
		if(scaleChanged==true){
			scaleChanged();
		}

		return scaleChanged;
	}


	private boolean isFilterSupported(){
		// Filter selection appears only from protocol version 1 on.
		return mdata.getProtocolVersion()>0;
	}

	private boolean isPasswordRequired(){
		// A password is required from protocol version 1 on; below that, loginStateChanged treats
		// the user as logged in.
		return mdata.getProtocolVersion()>0;
	}
	
	void lockCheckChange(final boolean lock){
		// Without a login, asks for the password and then sends login followed by lock. Cancel
		// sends nothing, so the checkbox keeps the user's tick until the next operation-state
		// report resets it.
		if(isPasswordRequired()==true && loggedIn==false){
			final EditText txtPass = new EditText(this);
			new AlertDialog.Builder(this)
	    	.setTitle(R.string.password)
	    	.setMessage(getResources().getString(R.string.enter_password))
	    	.setView(txtPass)
	    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					String pass = txtPass.getText().toString();
					mdata.protoCmd.login(pass);
					mdata.protoCmd.lock(lock);
				}
			})
	    	.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
				}
			}).show();
		} else {
			mdata.protoCmd.lock(lock);
		}
	}
	
	void checkLAlarmChange(boolean checked){
    	// Both output-mode bits are sent together, taking the other alarm's bit from its checkbox.
    	// Low checked with high unchecked sends 1; both checked sends 3.
    	mdata.protoCmd.setLevel(MyDataObject.ERIL_DO_OUTPUTMODE, (checked? 1:0) | (checkBoxHAlarmAsFreq.isChecked()? 2:0));
	}
	
	void checkHAlarmChange(boolean checked){
    	mdata.protoCmd.setLevel(MyDataObject.ERIL_DO_OUTPUTMODE, (checked? 2:0) | (checkBoxLAlarmAsFreq.isChecked()? 1:0));
	}
	
	/**
	 * The parameter hides the field of the same name. Listeners are detached so that setting the
	 * boxes here sends no commands.
	 */
	void updateOutputModes(int m_doOutputMode){
		checkBoxLAlarmAsFreq.setOnCheckedChangeListener(null);
		checkBoxHAlarmAsFreq.setOnCheckedChangeListener(null);

		checkBoxLAlarmAsFreq.setChecked((m_doOutputMode&1)!=0);
		checkBoxHAlarmAsFreq.setChecked((m_doOutputMode&2)!=0);

		btnAlarmLow.setEnabled((m_doOutputMode&1)==0);
		btnAlarmHigh.setEnabled((m_doOutputMode&2)==0);
		
		checkBoxLAlarmAsFreq.setOnCheckedChangeListener(checkLAlarmListener);
		checkBoxHAlarmAsFreq.setOnCheckedChangeListener(checkHAlarmListener);
		
	}
	
	void setTitleText(String s){
		// Drops "EMV650" and the one character after it, so "EMV650 X1" becomes "X1" before the
		// fixed prefix is added.
		if(s.startsWith("EMV650")){
			s=s.substring("EMV650".length()+1);
		}
		setTitle("EMV650 Cfg -  "+s);
	}

	void setTitleText(int rsrc){
		setTitleText(getResources().getString(rsrc));
	}

	MyDataObject loadMyData(String targetMac){

		// Reuses the shared data instance. With no Bluetooth adapter it returns early, and callers
		// check mBluetoothAdapter for null. Otherwise it starts the connection, then builds
		// ProtoCmd on that comm service before postInit.
		MyDataObject mdata=ChooseSensorActivity.getMyDataInstance();
		
		mdata.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mdata.mBluetoothAdapter == null) return mdata;
        
    	BluetoothDevice targetDevice=mdata.mBluetoothAdapter.getRemoteDevice(targetMac);
    	
		mdata.mCommService = new BluetoothCommService(this, mdata.mHandler);
		mdata.mCommService.connect(targetDevice);
		
		mdata.protoCmd=new ProtoCmd(mdata.mCommService, mdata);
		
		mdata.postInit();
		
		return mdata;
	}
	
	void initLayouts(){
		
		layoutCalibration420=(LinearLayout) findViewById(R.id.layoutCalibration420);
		layoutLevels=(LinearLayout) findViewById(R.id.layoutLevels);
		layoutSupervisor=(LinearLayout) findViewById(R.id.layoutSupervisor);
		layoutMoreCfg=(LinearLayout) findViewById(R.id.layoutMoreCfg);

	}
	
	private VerticalSeekBar seekBarSet420, seekBarRead420;
	/**
	 * Calibration state for the 4 to 20 mA screen, updated from ERIL_4mA, ERIL_20mA, ERIL_420 and
	 * ERIL_MAX_DUTY in reportInfo.
	 */
	private int pwm4mA=0, pwm20mA=1098, pwmCurrentDuty=0;
	private int m_maxPwmDuty=2000;
	private TextView textViewSetmA, textViewReadmA;
	
	LinearLayout layoutSupervisor, layoutLevels, layoutCalibration420, layoutMoreCfg;

	/**
	 * Converts a settings-bar progress back to a raw level through the current scale and shows it
	 * in degrees or in the speed unit.
	 */
	void updateTextViewSettings(int progress){
		if(m_outputPosMode==true){
			textViewSettings.setText(formatPosition(scaleFromSeekBars(progress)));
		} else {
			textViewSettings.setText(formatSpeed(currentUnitValueFromFrequency(scaleFromSeekBars(progress))));
		}
		
	}
	
	void updateSeekSettings(int progress){
		// setProgress is skipped when the bar is already at that value; the label is refreshed in
		// both cases.
		if(progress!=seekSettings.getProgress()){
			seekSettings.setProgress(progress);
		}
		updateTextViewSettings(progress);
	}
	
	private TextView textViewSettings;
	
	void initConfigControls(){
		
		btnBlink2=(Button) findViewById(R.id.buttonBlink2);
		btnTag=(Button) findViewById(R.id.buttonTag);
		radioRPM=(RadioButton) findViewById(R.id.radioButtonRPM);
		radioRPS=(RadioButton) findViewById(R.id.radioButtonRPS);
		radioSPR=(RadioButton) findViewById(R.id.radioButtonSPR);
		radioPOS=(RadioButton) findViewById(R.id.radioButtonPOS);
		
		btnZero=(Button) findViewById(R.id.buttonZero);
		btnSpan=(Button) findViewById(R.id.buttonSpan);
		btnScale=(Button) findViewById(R.id.buttonScale);
		btnPass=(Button) findViewById(R.id.buttonPass);
		btnInfo=(Button) findViewById(R.id.buttonInfo);
		btnAlarmLow=(Button) findViewById(R.id.buttonAlarmLow);
		btnAlarmHigh=(Button) findViewById(R.id.buttonAlarmHi);
		btnMinusMeasTime=(Button) findViewById(R.id.buttonMinusMeasTime);
		btnPlusMeasTime=(Button) findViewById(R.id.buttonPlusMeasTime);
		editTextMeasTime=(EditText) findViewById(R.id.editTextMeasTime);
		
		editTextInputVoltage=(EditText) findViewById(R.id.editTextInputVoltage);
		
		btn4mA=(Button) findViewById(R.id.btn4mA);
		btn20mA=(Button) findViewById(R.id.btn20mA);
		btnSetInputVoltage=(Button) findViewById(R.id.btnVoltageSet);
		
		btnLessZero = (Button) findViewById(R.id.btnLessZero);
		btnPlusZero = (Button) findViewById(R.id.btnPlusZero);
		btnPlus420 = (Button) findViewById(R.id.btnPlus420);
		btnLess420 = (Button) findViewById(R.id.btnLess420);
		
		seekCurrent= (SeekBarMarked) findViewById(R.id.seekBarCurrent);
		// The current-value bar only displays, so it is disabled.
		seekCurrent.setEnabled(false);
		
		seekSettings= (SeekBar) findViewById(R.id.seekBarSettings);
		seekSettings.setEnabled(false);
		
		seekCurrent.setMax(MAX_SEEK_BAR_VALUE);
		seekSettings.setMax(MAX_SEEK_BAR_VALUE);
		
		seekBarRead420= (VerticalSeekBar) findViewById(R.id.seekBarRead420);
		seekBarRead420.setEnabled(false);
		seekBarSet420= (VerticalSeekBar) findViewById(R.id.seekBarSet420);
		seekBarSet420.setEnabled(true);
		
		textViewSettings=(TextView) findViewById(R.id.textViewSettings);
		textViewCurrValue=(TextView) findViewById(R.id.textViewCurrValue);
		textViewCurrZero=(TextView) findViewById(R.id.textViewCurrZero);
		textViewCurrSpan=(TextView) findViewById(R.id.textViewCurrSpan);
		textViewMinScale=(TextView) findViewById(R.id.textViewMinScale);
		textViewMaxScale=(TextView) findViewById(R.id.textViewMaxScale);

		textViewReadmA=(TextView) findViewById(R.id.textViewReadmA);
		textViewSetmA=(TextView) findViewById(R.id.textViewSetmA);
		
		textViewCurrLAlarm=(TextView) findViewById(R.id.textViewCurrLAlarm);
		textViewCurrHAlarm=(TextView) findViewById(R.id.textViewCurrHAlarm);
		
		textVersion=(TextView) findViewById(R.id.textViewVersion);
		textTemperature=(TextView) findViewById(R.id.textViewTemperature);
		
		checkBoxLocked=(CheckBox) findViewById(R.id.checkBoxLocked);
		checkBoxManualSet=(CheckBox) findViewById(R.id.checkBoxManual);
		
		checkBoxLAlarmAsFreq=(CheckBox) findViewById(R.id.checkBoxLAlarmAsFreq);
		checkBoxHAlarmAsFreq=(CheckBox) findViewById(R.id.checkBoxHAlarmAsFreq);

		spinnerGroup = (Spinner) findViewById(R.id.spinnerGroupDev);
		DeviceGroupsDB db=DeviceGroupsDB.getInstance();
		
		spinnerGroup.setAdapter(db.getGroupsAdapter(this));
		
		spinnerFilter = (Spinner) findViewById(R.id.spinnerFilter);
		ArrayAdapter<CharSequence> adapterSpinnerFilter;
		adapterSpinnerFilter = ArrayAdapter.createFromResource(this,
		        R.array.filter_array, R.layout.custom_spinner_layout);
		
		adapterSpinnerFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFilter.setAdapter(adapterSpinnerFilter);
		filterSelectedListener=new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,View view, int pos, long id){
            	// Spinner positions are zero-based, and the device receives pos+1.
            	mdata.protoCmd.setLevel(MyDataObject.ERIL_FILTER, pos+1);
            }                
            public void onNothingSelected(AdapterView<?> parent){
            }

        };

        spinnerFilter.setOnItemSelectedListener(filterSelectedListener);
		
        linearLayoutFilter = (LinearLayout) findViewById(R.id.linearLayoutFilter);
        // Hidden until a version report shows the filter is supported.
        linearLayoutFilter.setVisibility(View.INVISIBLE);
		
		seekSettings.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags update the label here. Programmatic moves go through
				// updateSeekSettings, which updates it itself.
				if(fromUser){
					updateTextViewSettings(progress);
				}
			}
		});

		seekBarSet420.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress change is sent at once, including those made by the add420 step
				// buttons.
				textViewSetmA.setText(String.format("%d (%d - %d)", progress, pwm4mA, pwm20mA));
				mdata.protoCmd.setLevel(MyDataObject.ERIL_420, progress);
			}
		});

		
		btnZero.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				setZero();
			}
    	});
		
		// The lock listener stays off until reportInfo attaches checkChgListener with the first
		// operation-state report, so ticking before then sends nothing.
		checkBoxLocked.setOnCheckedChangeListener(null);
		
		btnTag.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				setTag();
			}
    	});
		
		
		btnSpan.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				setSpan();
			}
    	});	

		btnAlarmLow.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				setLowAlarm();
			}
    	});

		btnAlarmHigh.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				setHighAlarm();
			}
    	});
		
		btnMinusMeasTime.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				int val;
				try {
					// The field holds seconds with one decimal, handled here in tenths.
					// Unparseable text counts as 1.0. The result never goes below 0.1, and setting
					// the text makes the watcher send it.
					val=(int) (Double.parseDouble(editTextMeasTime.getText().toString())*10.0);
				} catch(Exception e){
					val=10;
				}
				if(val>1){
					val--;
				}
				editTextMeasTime.setText(String.valueOf(val/10.0));
			}
    	});
		
		btnPlusMeasTime.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				int val;
				try {
					val=(int) (Double.parseDouble(editTextMeasTime.getText().toString())*10.0);
				} catch(Exception e){
					val=10;
				}
				// The upper limit is 255 tenths, which is 25.5.
				if(val<255){
					val++;
				}
				editTextMeasTime.setText(String.valueOf(val/10.0));
			}
    	});
		
		editTextMeasTime.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s){
		    	try {
		    		int val=(int) (Double.parseDouble(editTextMeasTime.getText().toString())*10.0);
		    		// Sends only values from 1 to 255 tenths that differ from the last device
		    		// value, so text written from a device report is not echoed back.
		    		if(val>0 && val<=255 && val!=m_lastWindowPeriod){
		    			mdata.protoCmd.setLevel(MyDataObject.ERIL_WINDOW_PERIOD, val);
		    		}
		    	} catch(Exception e){
		    		// invalid input is ignored
		    	}
		    	
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start,int before, int count) {}
		}); 		
		
		btnBlink2.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				blink();
			}
    	});
		
		// Clicker wraps the touch listener and calls onClicker for the step; each step moves the
		// settings bar by the smallest display increment.
		btnLessZero.setOnTouchListener(new Clicker(new Clicker.OnClickerListener() {
			@Override
			public void onClicker(View view) {
				addSettings(-1);
			}
		}));
		
		btnPlusZero.setOnTouchListener(new Clicker(new Clicker.OnClickerListener() {
			@Override
			public void onClicker(View view) {
				addSettings(1);
			}
		}));
		
		// Defaults to the RPM speed layout until the device reports its unit.
		setUnitGUI(SPEED_UNIT_RPM, false);
		
		btnPlus420.setOnTouchListener(new Clicker(new Clicker.OnClickerListener() {
			@Override
			public void onClicker(View view) {
				add420(1);
			}
		}));
		
		btnLess420.setOnTouchListener(new Clicker(new Clicker.OnClickerListener() {
			@Override
			public void onClicker(View view) {
				add420(-1);
			}
		}));
		
		btn4mA.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		mdata.protoCmd.setLevel(MyDataObject.ERIL_4mA, seekBarSet420.getProgress());
        	}
    	});
		
		btn20mA.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		mdata.protoCmd.setLevel(MyDataObject.ERIL_20mA, seekBarSet420.getProgress());
        	}
    	});
	
		btnSetInputVoltage.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// The button has two stages. The first press unlocks the field and marks it red.
        		// The second parses the voltage, sends it in tenths and locks the field again. A
        		// parse failure leaves the field open for correction.
        		if(editTextInputVoltage.isEnabled()==true){
        			try{
        				int volt = (int) (Double.parseDouble(editTextInputVoltage.getText().toString())*10.0);
        				mdata.protoCmd.setLevel(MyDataObject.ERIL_INPUT_VOLTAGE, volt);
        				editTextInputVoltage.setEnabled(false);
        				btnSetInputVoltage.setText(R.string.set_voltage);
        				editTextInputVoltage.setBackgroundColor(Color.BLACK);
        			} catch(Exception e){
                		
        			}
        		} else {
        			editTextInputVoltage.setEnabled(true);
        			editTextInputVoltage.setBackgroundColor(Color.RED);

        			btnSetInputVoltage.setText(R.string.apply);
        			editTextInputVoltage.requestFocus();
        		}
        	}
    	});
        
        
        
		btnScale.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		setScale();
        	}
    	});
		
		btnPass.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		setPassword();
        	}
    	});

		btnInfo.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		extraSensorInfo();
        	}
    	});
		
        checkBoxManualSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton button, boolean checked) {
        		onManualCheckChanged(checked);
        	}
        });

        
        // Starts with neither alarm used as frequency output, which also attaches the two alarm
        // checkbox listeners.
        updateOutputModes(0);
        
        

	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        initLayouts();
        
        initConfigControls();
        initSupervisorControls();
        
        initStates();
        
		Intent intent = getIntent();
		String targetMac=intent.getStringExtra(ChooseSensorActivity.EXTRA_DEVICE_ADDRESS);
		// Kept static so that reconnect and the group spinner can reach the same device.
		lastTargetMac=targetMac;

		// Preselects the device's saved group in the spinner.
		String groupName= DeviceGroupsDB.getDeviceGroupName(lastTargetMac);
		
		if(groupName!=null){
			int id=DeviceGroupsDB.getInstance().getGroupIndex(groupName);
			if(id!=-1){
       			spinnerGroup.setSelection(id);
			}
		}
		
		spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id){
				if(position>=0){
					DeviceGroupsDB db=DeviceGroupsDB.getInstance();
					String gname=db.deviceGroups.get(position).name;
					
					// Choosing the scan group is not an assignment: the spinner returns to the
					// device's current group. Any other group stores the device under it.
					if(gname.equals(DeviceGroupsDB.SCAN_GROUP)){
	        			String currentGroupName= DeviceGroupsDB.getDeviceGroupName(lastTargetMac);
	        			if(currentGroupName!=null){
	        				int xid=DeviceGroupsDB.getInstance().getGroupIndex(currentGroupName);
	        				if(xid!=-1){
		        				spinnerGroup.setSelection(xid);
	        				}
	        			}
						
					} else {
						db.addDevice(new DeviceItem(lastTargetMac, null), gname);
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
		
		btnPass.setEnabled(false);
		
		// After a configuration change the retained data keeps the live connection. Only a fresh
		// load resets the screen and the warning state.
		mdata=(MyDataObject) getLastNonConfigurationInstance();
        
		if(mdata==null){
			mdata=loadMyData(targetMac);
			m_currentScreen=SCREEN_SUPERVISOR;
			inconsistencyReportStatus=INCONSISTENCY_NOT_REPORTED;
		} else {
			if(inconsistencyReportStatus==INCONSISTENCY_START_REPORT){
				inconsistencyReportStatus=INCONSISTENCY_NOT_REPORTED;
			}
		}
        
		
		// With no Bluetooth adapter the activity cannot work, so it finishes before registering
		// for messages.
		if (mdata.mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		connectStateChange(mdata.connectedState);
		manualSetState(mdata.manualSetEnabled);
		
        // Registers for connection messages and reportInfo data. onDestroy clears this again.
        mdata.setSecondSubscriber(this);
        
        activateScreen(m_currentScreen);

    }
    
    private void setUnitGUI(int unit, boolean posUnitSelected){
    	
    	// Listeners are detached so that checking a radio button to match the device sends no unit
    	// command.
    	radioRPM.setOnCheckedChangeListener(null);
    	radioRPS.setOnCheckedChangeListener(null);
    	radioSPR.setOnCheckedChangeListener(null);
    	radioPOS.setOnCheckedChangeListener(null);
		
		if(posUnitSelected==true){
			radioPOS.setChecked(true);
			findViewById(R.id.linearLayoutWindowPeriod).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutSpeedUnits).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutFilterPos).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linearLayoutFilterPos).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutWindowPeriod).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutSpeedUnits).setVisibility(View.VISIBLE);
			switch(unit){
			case SPEED_UNIT_RPM:
				radioRPM.setChecked(true);
				break;
			case SPEED_UNIT_RPS:
				radioRPS.setChecked(true);
				break;
			case SPEED_UNIT_SPR:
				radioSPR.setChecked(true);
				break;
			default:
				break;
			}
		}
		
    	radioRPM.setOnCheckedChangeListener(radioUnitChangeListener);
    	radioRPS.setOnCheckedChangeListener(radioUnitChangeListener);
    	radioSPR.setOnCheckedChangeListener(radioUnitChangeListener);
    	radioPOS.setOnCheckedChangeListener(radioUnitChangeListener);
    	
    }
    
    CompoundButton.OnCheckedChangeListener radioUnitChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean checked) {
        	int selectedUnit=SPEED_UNIT_RPM;
        	if(checked==true){
        		switch(radioButton.getId()){
        		case R.id.radioButtonPOS:
        			selectedUnit=-1;
        			break;
        			
        		case R.id.radioButtonRPM:
        			selectedUnit=SPEED_UNIT_RPM;
        			break;
        			
        		case R.id.radioButtonRPS:
        			selectedUnit=SPEED_UNIT_RPS;
        			break;
        			
        		case R.id.radioButtonSPR:
        			selectedUnit=SPEED_UNIT_SPR;
        			break;
        		}
        	
        		if(selectedUnit==-1){
        			// 0x80000100 carries bit 0x100, the same bit reportInfo reads as position
        			// mode.
        			mdata.protoCmd.setLevel(MyDataObject.ERIL_OPERATION_STATE, 0x80000100);
        		} else {
            		// The speed unit goes in the low byte with the two high flag bits ORed in.
            		selectedUnit|=0x80000000|0x00000000|0x40000000;
            		mdata.protoCmd.setLevel(MyDataObject.ERIL_OPERATION_STATE, selectedUnit);
        		}
        	}
        	
        }
    };
    
    private void initSupervisorControls(){
		
		btnBlink=(Button) findViewById(R.id.buttonBlink);
		btnRPM=(Button) findViewById(R.id.buttonRPM);
		btnRPS=(Button) findViewById(R.id.buttonRPS);
		btnSPR=(Button) findViewById(R.id.buttonSPR);
		btnResetStats=(Button) findViewById(R.id.buttonResetStats);
		btnConfigure=(Button) findViewById(R.id.buttonConfig);
		textViewSpeed=(TextView) findViewById(R.id.textViewSpeed);
		textViewUnit=(TextView) findViewById(R.id.textViewUnit);
		textViewZero=(TextView) findViewById(R.id.textViewZero);
		textViewSpan=(TextView) findViewById(R.id.textViewSpan);
		textViewLowAlarm=(TextView) findViewById(R.id.textViewLowAlarm);
		textViewHighAlarm=(TextView) findViewById(R.id.textViewHighAlarm);
		textViewMinimum=(TextView) findViewById(R.id.textViewMinimum);
		textViewMaximum=(TextView) findViewById(R.id.textViewMaximum);
		textViewUpTime=(TextView) findViewById(R.id.textViewUpTime);
		textViewVin=(TextView) findViewById(R.id.textViewVin);

		btnBlink.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				blink();
			}
    	});
		
		btnRPM.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				int selectedUnit=SPEED_UNIT_RPM;
				// Unlike the radio buttons, the supervisor unit buttons add only 0x40000000 to the
				// unit code.
				selectedUnit|=0x40000000;
				mdata.protoCmd.setLevel(MyDataObject.ERIL_OPERATION_STATE, selectedUnit);
			}
    	});
		
		btnRPS.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				int selectedUnit=SPEED_UNIT_RPS;
				selectedUnit|=0x40000000;
				mdata.protoCmd.setLevel(MyDataObject.ERIL_OPERATION_STATE, selectedUnit);
	        }
    	});

		btnSPR.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				int selectedUnit=SPEED_UNIT_SPR;
				selectedUnit|=0x40000000;
				mdata.protoCmd.setLevel(MyDataObject.ERIL_OPERATION_STATE, selectedUnit);
			}
    	});

		btnResetStats.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Writing 0 to the statistics minimum item is the reset request sent to the
				// device.
				mdata.protoCmd.setLevel(MyDataObject.ERIL_STAT_MINIMUM, 0);
			}
    	});
		
		btnConfigure.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				activateScreen(SCREEN_CONFIG);
			}
    	});
	}

    private void add420(int i){
    	// Steps are dropped at either end of the bar instead of being clamped.
    	int val=seekBarSet420.getProgress();
    	
    	val+=i;
    	
    	if(val>=0 && val<=seekBarSet420.getMax()){
    		seekBarSet420.setProgress(val);
    	}
    	
    }
   
    /**
     * Steps by 0.02°. Truncation in positionFromDegree can map back to the same count, so one
     * count is then forced. From 100 (about 2.1974°) the step gives 2.2174°, which maps to 100
     * again, so i1 becomes 101. If the bar position still does not move and the scale did not
     * widen, the progress itself is nudged by one.
     */
    private void addSettingsPos(int i){
		int progress=seekSettings.getProgress();
		
		int value = scaleFromSeekBars(progress);
		double val = degreeFromPosition(value);
		
		val+=i*0.02;
		
		int i1=positionFromDegree(val);
		
		if(i>0 && value==i1){
			i1++;
		} else if(i<0 && value==i1){
			i1--;
		}
		
		boolean altered=correctScale(i1);

		int i2 = scaleToSeekBars(i1);
		
		if(i2==progress && altered==false){
			if(i>0)i2++;
			else i2--;
		}
		updateSeekSettings(i2);
    }

    /**
     * The step size follows the magnitude shown: 0.01 below 10, 0.1 below 10000, otherwise 1. In
     * RPM, raw 300 shows 9.0; 9.01 maps back to 300 again, so i1 becomes 301.
     */
    private void addSettingsFreq(int i){
		
    	int progress=seekSettings.getProgress();
		
		int value = scaleFromSeekBars(progress);
		double val = currentUnitValueFromFrequency(value);
		
		if(val<10.0){
			val+=i*0.01;
		} else if(val<10000.0){
			val+=i*0.1;
		} else {
			val+=i;
		}
		
		int i1=FrequencyFromCurrentUnitValue(val);
		
		if(i>0 && value==i1){
			i1++;
		} else if(i<0 && value==i1){
			i1--;
		}
		
		boolean altered=correctScale(i1);
		
		int i2 = scaleToSeekBars(i1);
		
		if(i2==progress && altered==false){
			if(i>0)i2++;
			else i2--;
		}
		updateSeekSettings(i2);
    }
    
    private void addSettings(int i){
    	if(m_outputPosMode==true){
    		addSettingsPos(i);
    	} else {
    		addSettingsFreq(i);
    	}
    }
    
	protected void extraSensorInfo(){
		
		StringBuilder builder = new StringBuilder();
		
		// Adds lines only for cached items marked good, except the chip id, which always gets a
		// line with "---" as fallback.
		if(mdata.isCachedDataGood(MyDataObject.ERIL_OPERATION_STATE)==true){
			// Only the top byte of the operation state word is shown here.
			builder.append("MagFlags: "+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_OPERATION_STATE)>>24));
			builder.append("\r\n");
		}
		
		if(mdata.isCachedDataGood(MyDataObject.ERIL_MAG_STATUS)==true){
			// The mag status word is shown byte by byte, lowest byte first.
			builder.append("MagErrL: "+String.valueOf((mdata.getCachedData(MyDataObject.ERIL_MAG_STATUS)>>0)&0xFF));
			builder.append("\r\n");
			builder.append("MagErrH: "+String.valueOf((mdata.getCachedData(MyDataObject.ERIL_MAG_STATUS)>>8)&0xFF));
			builder.append("\r\n");
			builder.append("ErrLF: "+String.valueOf((mdata.getCachedData(MyDataObject.ERIL_MAG_STATUS)>>16)&0xFF));
			builder.append("\r\n");
			builder.append("AGC: "+String.valueOf((mdata.getCachedData(MyDataObject.ERIL_MAG_STATUS)>>24)&0xFF));
			builder.append("\r\n");
		}

		if(mdata.isCachedDataGood(MyDataObject.ERIL_Serial)==true){
			builder.append("ChipId: "+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_Serial)));
			builder.append("\r\n");
		} else {
			builder.append("ChipId: ---");
			builder.append("\r\n");
		}

		if(mdata.isCachedDataGood(MyDataObject.ERIL_MIN_Vin)==true && mdata.isCachedDataGood(MyDataObject.ERIL_MAX_Vin)==true){
			builder.append("Vin: "+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_MIN_Vin)/10.0)+"-"+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_MAX_Vin)/10.0));
			builder.append("\r\n");
		}

		if(mdata.isCachedDataGood(MyDataObject.ERIL_MIN_Temperature)==true && mdata.isCachedDataGood(MyDataObject.ERIL_MAX_Temperature)==true){
			builder.append("Temp: "+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_MIN_Temperature)/10.0)+"-"+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_MAX_Temperature)/10.0));
			builder.append("\r\n");
		}

		if(mdata.isCachedDataGood(MyDataObject.ERIL_WatchDogCount)){
			builder.append("WD: "+String.valueOf(mdata.getCachedData(MyDataObject.ERIL_WatchDogCount)));
			builder.append("\r\n");
		}
		
		TextView tv = new TextView(this);
		tv.setText(builder.toString());
		
		new AlertDialog.Builder(this)
			.setTitle("?")
			.setView(tv)
	    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
				}
			})
			.setNeutralButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					// The reset button writes 0 to the minimum input-voltage item.
					mdata.protoCmd.setLevel(MyDataObject.ERIL_MIN_Vin, 0);
				}
			})
			.show();
	}
    
    protected void login(String pass){
    	mdata.protoCmd.login(pass);
    }

    protected void setPassword(){
		final EditText txtPass = new EditText(this);
		new AlertDialog.Builder(this)
    	.setTitle(R.string.password)
    	.setMessage(getResources().getString(R.string.new_password))
    	.setView(txtPass)
    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
				String pass = txtPass.getText().toString();
				mdata.protoCmd.setPass(pass);
			}
		})
    	.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
			}
		}).show();
	}

    public void blink(){
		mdata.protoCmd.blink();
	}
	
	public void setZero(){
		int level;
		
		// In manual mode the level is the settings-bar value mapped back through the current
		// scale. Otherwise Integer.MIN_VALUE is sent in place of a level.
		if(checkBoxManualSet.isChecked()){
			level=scaleFromSeekBars(seekSettings.getProgress());
		} else {
			level=Integer.MIN_VALUE;
		}
		
		// Zero, span, low and high alarm are set through the same items that reportInfo receives
		// them under, the speed ones or the position ones.
		mdata.protoCmd.setLevel((m_outputPosMode==false)? MyDataObject.ERIL_MIN_SPEED : MyDataObject.ERIL_MIN_POS, level);
	}

	public void setSpan(){
		int level;
		
		if(checkBoxManualSet.isChecked()){
			level=scaleFromSeekBars(seekSettings.getProgress());
		} else {
			level=Integer.MIN_VALUE;
		}
		
		mdata.protoCmd.setLevel((m_outputPosMode==false)? MyDataObject.ERIL_MAX_SPEED : MyDataObject.ERIL_MAX_POS, level);
	}	

	public void setLowAlarm(){
		int level;
		
		if(checkBoxManualSet.isChecked()){
			level=scaleFromSeekBars(seekSettings.getProgress());
		} else {
			level=Integer.MIN_VALUE;
		}
		
		mdata.protoCmd.setLevel((m_outputPosMode==false)? MyDataObject.ERIL_LOW_ALARM_HZ : MyDataObject.ERIL_LOW_ALARM_POS, level);
	}	

	public void setHighAlarm(){
		int level;
		
		if(checkBoxManualSet.isChecked()){
			level=scaleFromSeekBars(seekSettings.getProgress());
		} else {
			level=Integer.MIN_VALUE;
		}
		
		mdata.protoCmd.setLevel((m_outputPosMode==false)? MyDataObject.ERIL_HI_ALARM_HZ : MyDataObject.ERIL_HI_ALARM_POS, level);
	}	

	public void setTag(){
		final EditText txtTag = new EditText(this);
    	txtTag.setHint("TAG_01");
		final MainActivity dialogContext=this;
		
		new AlertDialog.Builder(this)
    	.setTitle("TAG")
    	.setMessage(getResources().getString(R.string.set_a_tag))
    	.setView(txtTag)
    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
				String tag = txtTag.getText().toString();
				// When mdata.setTag accepts the tag, the activity finishes with result code 165.
				if(mdata.setTag(tag, dialogContext)==true){
	            	Intent intent = new Intent();
					setResult(165, intent);
	            	finish();
				}
			}
		})
    	.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
			}
		}).show();
	}
	
	
	public void setScale(){
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		final EditText txtMin = new EditText(this);
		txtMin.setHint("Min");
		// The fields are prefilled in degrees in position mode, or else in the current speed unit.
		txtMin.setText(String.valueOf(m_outputPosMode ? degreeFromPosition(scaleMin) : currentUnitValueFromFrequency(scaleMin)));
		txtMin.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(txtMin);
		
		final EditText txtMax = new EditText(this);
		txtMax.setText(String.valueOf(m_outputPosMode ? degreeFromPosition(scaleMax) : currentUnitValueFromFrequency(scaleMax)));
		txtMax.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(txtMax);
        
		new AlertDialog.Builder(this)
    	.setTitle(getResources().getString(R.string.scaleTitle))
    	.setMessage(getResources().getString(R.string.scaleMsg))
    	.setView(ll)
    	.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
				try {
					
					// The raw level under the settings bar is read with the old scale, so in
					// manual mode the bar can be moved to keep the same level under the new scale.
					int scale=scaleFromSeekBars(seekSettings.getProgress());
					
					// Input is in degrees in position mode, else in the current speed unit, and is
					// converted to position or frequency. The fields accept digits only. Any parse
					// failure leaves the scale as it was.
					double minIn = Double.parseDouble(txtMin.getText().toString());
					double maxIn = Double.parseDouble(txtMax.getText().toString());
					int min = m_outputPosMode ? positionFromDegree(minIn) : FrequencyFromCurrentUnitValue(minIn);
					int max = m_outputPosMode ? positionFromDegree(maxIn) : FrequencyFromCurrentUnitValue(maxIn);
					
					scaleMin=min;
					scaleMax=max;
					
					if(mdata.manualSetEnabled==true){
						updateSeekSettings(scaleToSeekBars(scale));
					}
					
					scaleChanged();
				} catch(Exception e){
				}
			}
		})
    	.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which){
			}
		}).show();
	}
	
	/**
	 * Stores manual mode in the shared data so it survives recreation, where onCreate reapplies
	 * it.
	 */
	public void onManualCheckChanged(boolean checked){
		mdata.manualSetEnabled=checked;
		manualSetState(checked);
	}
    
    @Override
    public void onDestroy() {
        // Unsubscribes so the retained data no longer calls into a destroyed activity.
        mdata.setSecondSubscriber(null);
        super.onDestroy();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance(){  
    	// Hands the live data and connection to the next instance, which gets it back in onCreate.
    	return mdata;
    }

	@Override
	public void handleMessageSecond(int msgId, int msg) {

		switch (msgId) {
    	case MyDataObject.MESSAGE_STATE_CHANGE:
    		// The Bluetooth state is read from mdata rather than from the message argument.
    		switch (mdata.blueToothState) {
    		case BluetoothCommService.STATE_CONNECTED:
    			setTitleText(mdata.mConnectedDeviceName+" "+getResources().getString(R.string.title_connected));
				connectStateChange(true);
    		    break;
			case BluetoothCommService.STATE_CONNECTING:
				setTitleText(R.string.title_connecting);
				break;
    		case BluetoothCommService.STATE_NONE:
    		case 1:
    		case 4:
				connectStateChange(false);
				setTitleText(R.string.title_not_connected);
        		break;
    		}
    		break;
    	case MyDataObject.MESSAGE_DEVICE_NAME:
            // save the connected device's name; the service sends it once for each connect, so
            // the connection is counted here
			DeviceGroupsDB.getInstance().addDeviceFromScan(new DeviceItem(lastTargetMac, mdata.mConnectedDeviceName), 0);
			DeviceGroupsDB.getInstance().incrementConnection(lastTargetMac);

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_connected_to) + mdata.mConnectedDeviceName, Toast.LENGTH_SHORT).show();
    		break;
    		
    	case MyDataObject.MESSAGE_TOAST:
    		int id=0;
    		
    		switch(mdata.toast){
    		case BluetoothCommService.TOAST_UNABLE_TO_CONNECT:
    			id=R.string.unable_to_connect_device;
    			// A failed connect also starts the one-time Bluetooth restart in retryOnce.
    			retryOnce();
    			break;
    		case BluetoothCommService.TOAST_CONNECTION_LOST:
    			id=R.string.device_connection_was_lost;
				break;
    		}
    		
    		if(id>0){
				Toast.makeText(getApplicationContext(), getResources().getString(id), Toast.LENGTH_SHORT).show();
    		}
    		break;
    	}
		
	}
	
	public void requestBluetoothEnable(){
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Its result reaches onActivityResult, which schedules reconnect.
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}
	
	public void reconnect(){
		// Replaces mdata with a freshly loaded instance and applies the same adapter check and
		// state setup as onCreate.
		mdata=loadMyData(lastTargetMac);

		if (mdata.mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		connectStateChange(mdata.connectedState);
		manualSetState(mdata.manualSetEnabled);
		
        mdata.setSecondSubscriber(this);
        
	}

    private void retryOnce(){
		// Turns the adapter off and asks the user to enable it again 3 seconds later.
		// onActivityResult then reconnects 1.5 seconds after the reply, whatever the result code.
		if(once==false){
			once=true;
	        BluetoothAdapter.getDefaultAdapter().disable();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					requestBluetoothEnable();
				}
			}, 3000);
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the enable request is handled, and the reconnect is scheduled whether or not
		// Bluetooth was enabled.
		if(requestCode==REQUEST_ENABLE_BT){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					reconnect();
				}
			}, 1500);
		}
	}

	/**
	 * Shows exactly the layouts for the chosen screen and records it in the static
	 * m_currentScreen. Unknown ids become the supervisor screen.
	 */
	void activateScreen(int screen){
		switch(screen){
		case SCREEN_CONFIG:
			layoutSupervisor.setVisibility(View.GONE);
			layoutCalibration420.setVisibility(View.GONE);
			
			layoutLevels.setVisibility(View.VISIBLE);
			layoutMoreCfg.setVisibility(View.VISIBLE);
			break;
		case SCREEN_CALIB_4_20:
			layoutSupervisor.setVisibility(View.GONE);
			layoutLevels.setVisibility(View.GONE);
			layoutMoreCfg.setVisibility(View.GONE);

			layoutCalibration420.setVisibility(View.VISIBLE);
			break;
		default:
			layoutLevels.setVisibility(View.GONE);
			layoutCalibration420.setVisibility(View.GONE);
			layoutMoreCfg.setVisibility(View.GONE);
			
			layoutSupervisor.setVisibility(View.VISIBLE);
			screen=SCREEN_SUPERVISOR;
		}
		m_currentScreen=screen;
	}

	@Override
	public void onBackPressed(){
		// While connected, back first leaves the config screen for the supervisor screen.
		if(mdata.connectedState==true){
			switch(m_currentScreen){
			case SCREEN_CONFIG:
				activateScreen(SCREEN_SUPERVISOR);
				break;
			case SCREEN_CALIB_4_20:
				// On the calibration screen, back only sends an empty password. Nothing here
				// changes the screen; it moves back to config only when a later operation-state
				// report clears flag 0x8000.
				mdata.protoCmd.setPass("");
				break;
			case SCREEN_SUPERVISOR:
				// Leaving an unlocked sensor asks first. Yes locks it and stays on the screen; No
				// logs off and leaves.
				if(checkBoxLocked.isChecked()==false){
					new AlertDialog.Builder(this)
			    	.setTitle(getResources().getString(R.string.warning))
			    	.setMessage(getResources().getString(R.string.sensor_unlocked))
			    	.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which){
							lockCheckChange(true);
						}
					})
					.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which){
							mdata.protoCmd.logoff();
							backPressed();
						}
					}).show();
				} else {
					mdata.protoCmd.logoff();
					super.onBackPressed();
				}
				break;
			}
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Lets the dialog listener reach the activity's default back handling, which the overridden
	 * onBackPressed would otherwise intercept.
	 */
	void backPressed(){
		super.onBackPressed();
	}
	
	void UnlockedButNotLoggedIn(){
		// Shows the warning only while connected and only if no warning is pending or answered.
		// Yes tries to unlock through lockCheckChange(false), which asks for the password first.
		if(mdata.connectedState==true && inconsistencyReportStatus==INCONSISTENCY_NOT_REPORTED){
			inconsistencyReportStatus=INCONSISTENCY_START_REPORT;
			new AlertDialog.Builder(this)
	    	.setTitle(getResources().getString(R.string.warning))
	    	.setMessage(getResources().getString(R.string.sensor_unlocked_but_not_logged))
	    	.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					inconsistencyReportStatus=INCONSISTENCY_USER_REPLIED;
					lockCheckChange(false);
				}
			})
			.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					inconsistencyReportStatus=INCONSISTENCY_USER_REPLIED;
				}
			}).show();
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without inflating any items.
		return true;
	}

	/**
	 * Trend data reaches this subscriber method but is not used here.
	 */
	@Override
	public void trendInfo(int type, int startOffset, int start, int end, int[] values) {
	}
}
