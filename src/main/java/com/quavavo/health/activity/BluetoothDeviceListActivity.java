/*
 * Lists nearby Bluetooth devices found through the EcgOpenApiHelper singleton, lets the user tap
 * one to connect, and starts a recording once a device is connected. Discovery results arrive in
 * foundNewDevice, which keeps one row per address in mDeviceList and the latest signal value per
 * address in mDeviceRssiMap. DeviceAdapter draws from both and holds the very same list object. A
 * tap connects through the helper and stores the device as this screen's result. Discovery is set
 * up in onCreate and stopped in onDestroy, and the record and connect callbacks do no more than
 * log.
 */
package com.quavavo.health.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavo.health.R;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙扫描、配对、数据采集的逻辑
 * */
public class BluetoothDeviceListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, EcgOpenApiCallback.BluetoothCallback {

	public static final String TAG = "BluetoothDeviceListActivity";
	
	
	/**
	 * Backing list of the adapter: the same instance is handed to DeviceAdapter, so adding here
	 * and then calling notifyDataSetChanged is how rows appear.
	 */
	private List<BluetoothDevice> mDeviceList;
	/**
	 * Latest RSSI per device address. Every address in mDeviceList has an entry because
	 * foundNewDevice puts it before adding the device, and getView relies on that when it unboxes
	 * the lookup.
	 */
	private Map<String, Integer> mDeviceRssiMap;
	private DeviceAdapter mDeviceAdapter;
	private TextView mEmptyTV;
	private EcgOpenApiHelper mOsdkHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		mEmptyTV = (TextView)findViewById(R.id.empty);
		mDeviceList = new ArrayList<>();
		mDeviceAdapter = new DeviceAdapter(this, mDeviceList);
		mDeviceRssiMap = new HashMap<>();
		ListView lvDevice = findViewById(R.id.lv_device);
		lvDevice.setAdapter(mDeviceAdapter);
		lvDevice.setOnItemClickListener(this);
		// mOsdkHelper is assigned before the support check, so when the screen finishes early
		// onDestroy still has a helper to call stopDiscovery on.
		mOsdkHelper = EcgOpenApiHelper.getInstance();
		mOsdkHelper.createBluetoothDiscovery(this);

		// Without Bluetooth support the screen closes at once; otherwise Bluetooth is enabled and
		// setup continues.
		if(!mOsdkHelper.isSupportBluetooth()){
			finish();
			return;
		}else mOsdkHelper.enableBluetooth();

		mOsdkHelper.setRecordCallback(mCallback);
		mOsdkHelper.setConnectCallback(new EcgOpenApiCallback.ConnectCallback() {
			@Override
			public void deviceSocketConnect(int i) {
				Log.e(TAG,"deviceConnected");
			}

			@Override
			public void deviceSocketDisconnect(ConnectErr connectErr) {
				Log.e(TAG,"deviceDisconnected");
			}
		});
		// Started once this screen's callbacks are set: a connect still pending is cancelled to them.
		mOsdkHelper.startDiscovery();


       findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // Checks run in order: no connected device, then a recording already running, each
			   // stopping with a toast. Only when both pass does a new record start in
			   // RECORD_MODE_30.
			   if(!mOsdkHelper.isDeviceConnected()){
			      Toast.makeText(BluetoothDeviceListActivity.this,"connect device first",Toast.LENGTH_SHORT).show();
			      return;
			   }

               if(mOsdkHelper.isRunningRecord()){
				   Toast.makeText(BluetoothDeviceListActivity.this,"is recording",Toast.LENGTH_SHORT).show();
				   return;
			   }
			   mOsdkHelper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30);
		   }
	   });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every close, also after the early finish in onCreate, when discovery was created
		// but not started.
		mOsdkHelper.stopDiscovery();
		Log.d(BluetoothDeviceListActivity.class.getSimpleName(), "onDestroy -- stopDiscovery");
	}

  @Override
  public void onClick(View v) {

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
	  // position indexes mDeviceList directly because the adapter shows that same list in the same
	  // order.
	  BluetoothDevice device = mDeviceList.get(position);
	  Bundle bunde = new Bundle();
	  bunde.putString(BluetoothDevice.EXTRA_DEVICE, mDeviceList.get(position).getAddress());
	  bunde.putParcelable("BluetoothDeviceObject",device);
	  // Each tap starts a connect and replaces any earlier result, so the caller receives the last
	  // device tapped; the screen itself stays open.
	  mOsdkHelper.connectBluetooth(device.getAddress(), device.getType());
	  // The chosen device goes back to the caller when this screen closes (CollectFragment reads
	  // "BluetoothDeviceObject").
	  setResult(RESULT_OK, new Intent().putExtras(bunde));
  }

  @Override
  public void foundNewDevice(final BluetoothDevice mDevice, final int mRssi) {
	  // The list, map and adapter are changed only inside runOnUiThread, so all their updates
	  // happen on the main thread that draws the list.
	  runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			  Log.d(TAG, "foundNewDevice");
			  boolean isAdd = true;
			  // Deduplicates by address. If a device is seen at -70 and then at -55, it keeps one
			  // row and its map entry becomes -55. notifyDataSetChanged runs only for new devices,
			  // so the new value shows when that row is next drawn.
			  for (BluetoothDevice device : mDeviceList) {
				  if (device.getAddress().equals(mDevice.getAddress())) {
					  isAdd = false;
					  break;
				  }
			  }
			  mDeviceRssiMap.put(mDevice.getAddress(), mRssi);
			  if (isAdd) {
				  mDeviceList.add(mDevice);
				  // The first device added hides the empty-list label.
				  mEmptyTV.setVisibility(View.GONE);
				  mDeviceAdapter.notifyDataSetChanged();
			  }
		  }
	  });
  }


	@Override
	public void start() {

	}

	@Override
	public void finished() {

	}

	/**
	 * Renders one row per device from the shared list, reading signal strength from the enclosing
	 * activity's mDeviceRssiMap.
	 */
	class DeviceAdapter extends BaseAdapter {
		Context context;
		List<BluetoothDevice> devices;
		LayoutInflater inflater;

		public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
			// Stores the application context but inflates with the context passed in, so rows take
			// that context's theme.
			this.context = context.getApplicationContext();
			inflater=LayoutInflater.from(context);
			this.devices = devices;
		}
		@Override
		public int getCount() {
			return devices.size();
		}
		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Reuses the recycled row when one is given, inflating item_device only for a new row.
			View vg = view != null ? view : inflater.inflate(R.layout.item_device, null);
			BluetoothDevice device = devices.get(i);
			TextView paired = vg.findViewById(R.id.paired);
			TextView rssi = vg.findViewById(R.id.rssi);
			rssi.setVisibility(View.VISIBLE);

			// The stored int is narrowed to a byte, so a reading of -60 stays -60; only a nonzero
			// value is written to the label.
			byte rssival = (byte) mDeviceRssiMap.get(device.getAddress()).intValue();
			if (rssival != 0) {
				rssi.setText("Rssi = " + String.valueOf(rssival));
			}
			((TextView) vg.findViewById(R.id.name)).setText(device.getName());
			((TextView) vg.findViewById(R.id.address)).setText(device.getAddress());
			// The paired label shows only for devices already bonded to this phone and is hidden
			// otherwise, since rows are recycled.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.i(TAG, "device::" + device.getName());
				paired.setVisibility(View.VISIBLE);
			} else {
				paired.setVisibility(View.GONE);
			}
			return vg;
		}
	}


	/**
	 * Registered in onCreate. Of its events only ecg (sample count), recordStart, recordEnd and
	 * startFailed produce output, all of it to the log.
	 */
	private EcgOpenApiCallback.RecordCallback mCallback = new EcgOpenApiCallback.RecordCallback() {

		@Override
		public void heartRate(int rate) {

		}

		@Override
		public void RR(int rrInterval) {

		}

		@Override
		public void ecg(int[] ecg) {
            // Logs only the length of each batch of samples.
            Log.e(TAG,"len="+ecg.length);
		}

		@Override
		public void leadOff(boolean isLeadOff) {

		}

		@Override
		public void recordTime(int time) {

		}

		@Override
		public void addAccelerate(short x, short y, short z) {

		}

		@Override
		public void addAccelerateVector(float g) {

		}

		@Override
		public void recordStart(String recordName) {
			Log.e(TAG,"start");
		}

		@Override
		public void recordEnd(String recordName) {
			Log.e(TAG,"recordEnd");
		}

		@Override
		public void recordStatistics(String recordName, int recordValue, int[] firstSeries, int[] secondSeries, int lastValue) {

		}

		@Override
		public void startFailed(CollectErr err) {
          Log.e(TAG,"failed="+err.getMsg());
		}

		@Override
		public void battery(int level) {

		}

	};
}
