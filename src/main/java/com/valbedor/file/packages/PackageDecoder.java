/*
 * Routes each split package to the decoder for its id, together with the listener registered for
 * that kind of data. setListener checks an object against all six listener interfaces and stores
 * it in every slot it fits. addPackage later passes the package body and that listener to the
 * matching static addpack method. Each slot holds one listener, so a later registration replaces
 * an earlier one.
 */
package com.valbedor.file.packages;

import java.util.ArrayList;

public class PackageDecoder implements DataPackageSplitListener {

	private EventListener mEventListener;
	private EcgAnalysisResultListener mEcgAnalysisResultListener;
	private EcgDataListener mEcgDataListener;
	private AccDataListener mAccDataListener;
	private TempDataListener mTempDataListener;
	private AccAnalysisResultListener mAccAnalysisResultListener;

	/**
	 * Returns the total number of slots filled across the list; an object that fits two interfaces
	 * counts twice.
	 */
	public int setListeners(ArrayList<Object> clients) {
		int totalSetted = 0;
		for (Object o : clients) {
			totalSetted += setListener(o);
		}
		return totalSetted;
	}

	/**
	 * Returns how many listener interfaces o implements, from 0 to 6. An object that is both
	 * EventListener and TempDataListener returns 2, and a null o matches none and returns 0.
	 */
	public int setListener(Object o) {
		int setted = 0;

		if (o instanceof EcgAnalysisResultListener) {
			setmEcgAnalysisResultListener((EcgAnalysisResultListener) o);
			setted++;
		}

		if (o instanceof EventListener) {
			setmEventListener((EventListener) o);
			setted++;
		}

		if (o instanceof AccDataListener) {
			setmAccDataListener((AccDataListener) o);
			setted++;
		}

		if (o instanceof EcgDataListener) {
			setmEcgDataListener((EcgDataListener) o);
			setted++;
		}

		if (o instanceof TempDataListener) {
			setmTempDataListener((TempDataListener) o);
			setted++;
		}

		if (o instanceof AccAnalysisResultListener) {
			setmAccAnalysisResultListener((AccAnalysisResultListener) o);
			setted++;
		}

		return setted;
	}

	public void setmEventListener(EventListener mEventListener) {
		this.mEventListener = mEventListener;
	}

	public void setmEcgAnalysisResultListener(EcgAnalysisResultListener mEcgAnalysisResultListener) {
		this.mEcgAnalysisResultListener = mEcgAnalysisResultListener;
	}

	public void setmAccDataListener(AccDataListener mAccDataListener) {
		this.mAccDataListener = mAccDataListener;
	}

	public void setmEcgDataListener(EcgDataListener mEcgDataListener) {
		this.mEcgDataListener = mEcgDataListener;
	}

	public void setmTempDataListener(TempDataListener mTempDataListener) {
		this.mTempDataListener = mTempDataListener;
	}

	public void setmAccAnalysisResultListener(AccAnalysisResultListener mAccAnalysisResultListener) {
		this.mAccAnalysisResultListener = mAccAnalysisResultListener;
	}

	@Override
	public boolean addPackage(byte id, byte[] data) {
		// Returns true for any id it routes, even when no listener is set and the data is dropped.
		// Other ids, including PACKAGE_ID_ECG_4 and PACKAGE_ID_RR, return false.
		switch (id) {
		case PackageId.PACKAGE_ID_ECG_1:
		case PackageId.PACKAGE_ID_ECG_3:
		case PackageId.PACKAGE_ID_ECG_8:
			// ECG ids 0 to 2 share one decoder, which picks the frame width from the id.
			if (this.mEcgDataListener != null) {
				EcgPackageDecode.addpack(this.mEcgDataListener, id, data);
			}
			break;
		case PackageId.PACKAGE_ID_ECG_ANALYSIS_RESULT:
			if (this.mEcgAnalysisResultListener != null) {
				EcgAnalysisResultPackageDecode.addpack(this.mEcgAnalysisResultListener, data);
			}
			break;
		case PackageId.PACKAGE_ID_ACCELERATION:
			if (this.mAccDataListener != null) {
				AccPackageDecode.addpack(this.mAccDataListener, data);
			}
			break;
		case PackageId.PACKAGE_ID_EVENT:
			if (this.mEventListener != null) {
				EventPackageDecode.addpack(this.mEventListener, data);
			}
			break;
		case PackageId.PACKAGE_ID_TEMPERATURE:
			if (this.mTempDataListener != null) {
				TempPackageDecode.addpack(this.mTempDataListener, data);
			}
			break;

		case PackageId.PACKAGE_ID_ACC_ANALYSIS_RESULT:
			if (this.mAccAnalysisResultListener != null) {
				AccAnalysisResultPackageDecode.addpack(this.mAccAnalysisResultListener, data);
			}

			break;
		default:
			return false;
		}
		return true;
	}

}
