package com.quavavo.health.twelve;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavavo.health.MyApplication;

/**
 * Settings of the twelve-lead test, kept in the shared preferences "ecg_test_setting". Filter codes
 * are those of ECGTestActivity (base 1-4, EMG 11-14, AC 21-23, low-pass 31-36, the lowest of each
 * group being OFF). Unset values read 0.25 Hz, 35 Hz, 50 Hz and 100 Hz, the two-column display,
 * the 10-second automatic test and no pacemaker marking.
 */
public class PreferUtils {
	private static final String NAME = "ecg_test_setting";
	private static final String FILTER_BASE = "filter_base";
	private static final String FILTER_MC = "filter_mc";
	private static final String FILTER_AC = "filter_ac";
	private static final String FILTER_LP = "filter_lp";
	private static final String DISPLAY_STYLE = "display_style";
	private static final String SAVE_FILE_STYLE = "save_file_style";
	private static final String PACE = "pace";
	private static final String PACE_SWITCH = "pace_switch";

	private static PreferUtils instance;
	private SharedPreferences sp;

	private PreferUtils(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PreferUtils getIntance() {
		if (instance == null) {
			instance = new PreferUtils(MyApplication.getInstance());
		}
		return instance;
	}

	public short getFilterBase() {
		return (short) sp.getInt(FILTER_BASE, 3);
	}

	public void setFilterBase(short value) {
		sp.edit().putInt(FILTER_BASE, value).apply();
	}

	public short getFilterMC() {
		return (short) sp.getInt(FILTER_MC, 13);
	}

	public void setFilterMC(short value) {
		sp.edit().putInt(FILTER_MC, value).apply();
	}

	public short getFilterAC() {
		return (short) sp.getInt(FILTER_AC, 22);
	}

	public void setFilterAC(short value) {
		sp.edit().putInt(FILTER_AC, value).apply();
	}

	public short getFilterLP() {
		return (short) sp.getInt(FILTER_LP, 33);
	}

	public void setFilterLP(short value) {
		sp.edit().putInt(FILTER_LP, value).apply();
	}

	public int getDisplayStyle() {
		return sp.getInt(DISPLAY_STYLE, 0);
	}

	public void setDisplayStyle(int value) {
		sp.edit().putInt(DISPLAY_STYLE, value).apply();
	}

	public int getSaveFileStyle() {
		return sp.getInt(SAVE_FILE_STYLE, 0);
	}

	public int getPace() {
		return sp.getInt(PACE, 0);
	}

	public boolean isPaceSwitch() {
		return sp.getBoolean(PACE_SWITCH, false);
	}
}
