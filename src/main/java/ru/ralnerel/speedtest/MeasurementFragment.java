/*
 * Drives the measurement screen. The start button launches MeasurementService, and the UI is then
 * redrawn from the shared QipSpeedTestApplication.currentMeasurement whenever the service
 * broadcasts an update or a failure. showMeasurement passes the measurement to helpers that set
 * progress visibility, status text, the share button, speed texts and the speedometer according to
 * its status. A second path tracks the current network: connectivity broadcasts update the network
 * label directly, while data-connection changes from the telephony listener post a delayed handler
 * message that re-reads the network. Receiver and listener are registered in onResume and removed
 * in onPause, so updates arrive only while the fragment is resumed.
 */
package ru.ralnerel.speedtest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.ralnerel.speedtest.controls.Speedometer;
import ru.ralnerel.speedtest.model.Measurement;
import ru.ralnerel.speedtest.util.ShareHelper;

public class MeasurementFragment extends Fragment {
	/**
	 * Used only as the what code for messages sent to and matched by delayedActions.
	 */
	protected static final int MESSAGE_UPDATE_NETWORK = R.string.network_2g;
	private Button startButton = null;
	private Button shareButton = null;
	private ImageView header = null;
	private View progressGroup = null;
	private Speedometer speedometer = null;
	private ProgressBar progressBar = null;
	private ProgressBar indeterminateProgressBar = null;
	private TextView progressText = null;
	private TextView downloadResult = null;
	private TextView uploadResult = null;
	private TextView networkName = null;
	private ImageView networkIcon = null;
	private TextView networkProvider = null;
	private ConnectivityManager connectivity = null;
	private TelephonyManager telephony = null;
	private WifiManager wifi = null;
	
	/**
	 * Created once with the fragment and reused across every onResume and onPause pair, so the
	 * same instance is registered and unregistered.
	 */
	protected ServiceReceiver receiver = new ServiceReceiver();
	protected PhoneListener phoneListener = new PhoneListener();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.measurement_fragment, null);
		header = (ImageView)v.findViewById(R.id.header_image);
		// The header image may be absent from the inflated layout, so its click handler is set
		// only when it exists.
		if (header != null) {
			header.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browse = new Intent();
					browse.setAction(Intent.ACTION_VIEW);
					browse.setData(Uri.parse(getString(R.string.speedtest_uri)));
					MeasurementFragment.this.startActivity(browse);
				}
			});
		}

		progressGroup = v.findViewById(R.id.measurement_progress_layout);
		progressBar = (ProgressBar)v.findViewById(R.id.progress_measurement);
		// Progress is kept in percent; showOrHideProgress scales the completed fraction to this
		// maximum.
		progressBar.setMax(100);
		indeterminateProgressBar = (ProgressBar)v.findViewById(R.id.progress_connecting);
		progressText = (TextView)v.findViewById(R.id.text_measurement_state);
		speedometer = (Speedometer)v.findViewById(R.id.speedometer);
		downloadResult = (TextView)v.findViewById(R.id.text_download);
		uploadResult = (TextView)v.findViewById(R.id.text_upload);
		networkName = (TextView)v.findViewById(R.id.text_network);
		networkIcon = (ImageView)v.findViewById(R.id.icon_network);
		networkProvider = (TextView)v.findViewById(R.id.text_provider);

		shareButton = (Button)v.findViewById(R.id.button_share_current);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = ShareHelper.createShareIntent(getActivity(), QipSpeedTestApplication.currentMeasurement);
				MeasurementFragment.this.startActivity(Intent.createChooser(intent, getString(R.string.dialog_share)));
			}
		});
		
		startButton = (Button)v.findViewById(R.id.button_measure);
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Puts the UI into the connecting state at once, before the service sends its
				// first update; the service is started, not bound.
				MeasurementFragment.this.progressGroup.setVisibility(View.VISIBLE);
				MeasurementFragment.this.startButton.setVisibility(View.INVISIBLE);
				MeasurementFragment.this.progressText.setText(R.string.measuring_connecting);
				MeasurementFragment.this.setIndeterminateProgress(true);
				Intent runService = new Intent(v.getContext(), MeasurementService.class);
				MeasurementFragment.this.getActivity().startService(runService);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume and updateNetworkInfo use these managers, and onActivityCreated runs before the
		// first onResume, so they are set in time.
		connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		telephony = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay paired.
		getActivity().unregisterReceiver(receiver);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MeasurementService.ACTION_MEASUREMENT_UPDATED);
		filter.addAction(MeasurementService.ACTION_MEASUREMENT_FAILED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		getActivity().registerReceiver(receiver, filter);
		// Only data-connection state changes are delivered, and each one triggers a delayed
		// network refresh.
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
		// Null makes updateNetworkInfo query the active network itself, and showMeasurement
		// catches up on any change made while paused.
		updateNetworkInfo(null);
		showMeasurement();
	}

	/**
	 * useThisInfo is the NetworkInfo from a connectivity broadcast; when it is null, the active
	 * network is queried. A missing or unconnected network shows the disconnected state.
	 */
	private void updateNetworkInfo(NetworkInfo useThisInfo) {
		NetworkInfo info;
		if (useThisInfo == null) {
			info = connectivity.getActiveNetworkInfo();
		} else {
			info = useThisInfo;
		}
		if (info == null || !info.isConnected()) {
			networkName.setText(R.string.network_disconnected);
			networkIcon.setImageResource(R.drawable.none);
			networkProvider.setText("");
		} else {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkIcon.setImageResource(R.drawable.mobile);
				// Subtypes numbered below UMTS are labelled 2G and the rest 3G, so EDGE gives 2G.
				// The next line appends the subtype name to the label just set.
				networkName.setText(info.getSubtype() < TelephonyManager.NETWORK_TYPE_UMTS ? R.string.network_2g : R.string.network_3g);
				networkName.setText(networkName.getText() + " " + info.getSubtypeName());
				networkProvider.setText(telephony.getNetworkOperatorName());
				networkProvider.setText(telephony.getSimOperatorName());						
			} else {
				networkIcon.setImageResource(R.drawable.wifi);
				networkName.setText(R.string.newtork_wifi);
				networkName.setText(networkName.getText() + " " + info.getSubtypeName());
				WifiInfo winfo = wifi.getConnectionInfo();
				String accessPoint = "";
				// A negative network id means no configured network is associated, so the access
				// point name stays empty.
				if (winfo != null && winfo.getNetworkId() >= 0) {
					accessPoint = winfo.getSSID();
				}
				networkProvider.setText(accessPoint);
			}
		}
	}

	private void showMeasurement() {
		Measurement measurement = QipSpeedTestApplication.currentMeasurement;
		// Refreshing the map lets a finished measurement appear as a marker; this runs on every
		// call while the status stays completed, including each resume.
		if (measurement.getStatus() == Measurement.STATUS_COMPLETED) {
			((QipSpeedTestActivity)getActivity()).refreshMap();
		}
		showOrHideProgress(measurement);
		showOrHideSharing(measurement);
		setSpeeds(measurement);
	}
	
	/**
	 * Progress is hidden in the three resting states (error, empty and completed) and shown for
	 * every other status.
	 */
	private boolean isProgressDisplayNeeded(Measurement measurement) {
		boolean needed;
		switch (measurement.getStatus()) {
		case Measurement.STATUS_ERROR:
		case Measurement.STATUS_EMPTY:
		case Measurement.STATUS_COMPLETED:
			needed = false;
			break;
		default:
			needed = true;
			break;
		}
		return needed;
	}
	
	private void showOrHideProgress(Measurement measurement) {
		if (!isProgressDisplayNeeded(measurement)) {
			progressGroup.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
		} else {
			progressGroup.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			// Connecting and closing have no measurable fraction, so the spinner replaces the bar.
			setIndeterminateProgress(measurement.getStatus() == Measurement.STATUS_CONNECTING || measurement.getStatus() == Measurement.STATUS_CLOSING);	
		}
		// getCompleted is scaled by 100 to match the bar maximum; the int cast truncates, so 0.375
		// shows 37.
		progressBar.setProgress((int) (measurement.getCompleted() * 100));
		updateStatusString(measurement);
	}
	
	private void showOrHideSharing(Measurement measurement) {
		if (measurement.getStatus() == Measurement.STATUS_COMPLETED) {
			shareButton.setVisibility(View.VISIBLE);
			// On displays 800 pixels tall or less the header is hidden to make room for the share
			// button; on taller displays both stay visible.
			if (!isHugeScreen()) {
				header.setVisibility(View.GONE);
			}
		} else {
			shareButton.setVisibility(View.INVISIBLE);
			header.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isHugeScreen() {
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Compares height in raw pixels: 854 counts as huge, 800 does not.
		return outMetrics.heightPixels > 800;
	}
	
	/**
	 * After this call exactly one of the spinner and the determinate bar is visible.
	 */
	private void setIndeterminateProgress(boolean indeterminate) {
		if (indeterminate) {
			indeterminateProgressBar.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			indeterminateProgressBar.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateStatusString(Measurement measurement) {
		int resId;
		switch (measurement.getStatus()) {
		case Measurement.STATUS_CONNECTING:
			resId = R.string.measuring_connecting;
			break;
		case Measurement.STATUS_DOWNLOADING:
			resId = R.string.measuring_download;
			break;
		case Measurement.STATUS_UPLOADING:
			resId = R.string.measuring_upload;
			break;
		case Measurement.STATUS_CLOSING:
			resId = R.string.measuring_closing;
			break;
		// Any other status leaves the previous status text in place.
		default:
			return;
		}
		progressText.setText(resId);
	}
	
	private void setSpeeds(Measurement measurement) {
		downloadResult.setText(ShareHelper.formatSpeed(measurement.getDownloadBPS()));
		uploadResult.setText(ShareHelper.formatSpeed(measurement.getUploadBPS()));
		
		// The speedometer falls back to zero whenever no transfer is in progress.
		long instantSpeed = 0L;
		switch (measurement.getStatus()) {
		case Measurement.STATUS_DOWNLOADING:
			instantSpeed = measurement.getInstantDownloadBPS();
			break;
		case Measurement.STATUS_UPLOADING:
			instantSpeed = measurement.getInstantUploadBPS();
			break;
		default:
		}
		
		speedometer.setBitrateValue(instantSpeed);
	}
	
	/**
	 * Called by the receiver on a failure broadcast, after the screen has been redrawn from the
	 * measurement.
	 */
	private void showMeasurementError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.measurement_failed_message);
		builder.setTitle(R.string.measurement_failed_caption);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.measurement_failed_okay_button, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Приемник событий измерения скорости и смены подключения
	 */
	protected class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The three action checks are independent. A connectivity broadcast carries its own
			// NetworkInfo, which is used instead of querying the active network.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				updateNetworkInfo((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			}
			
			if (intent.getAction().equals(MeasurementService.ACTION_MEASUREMENT_UPDATED)) {
				showMeasurement();
			}			
			
			if (intent.getAction().equals(MeasurementService.ACTION_MEASUREMENT_FAILED)) {
				showMeasurement();
				showMeasurementError();
			}			
			
			
		}
		
	}

	/**
	 * Событие от прослушивания состояния телефона
	 *
	 */
	protected class PhoneListener extends PhoneStateListener {

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
			// The network details are re-read one second after the change, through the handler,
			// rather than inside this callback.
			delayedActions.sendEmptyMessageDelayed(MESSAGE_UPDATE_NETWORK, 1000L);
		}
		
	}
	
	protected Handler.Callback delayedActionsCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MESSAGE_UPDATE_NETWORK) {
				updateNetworkInfo(null);
				return true;
			}
			return false;
		}
	};
	/**
	 * The handler binds to the looper of the thread that constructs the fragment, and
	 * handleMessage runs on that thread.
	 */
	protected Handler delayedActions = new Handler(delayedActionsCallback);
}
