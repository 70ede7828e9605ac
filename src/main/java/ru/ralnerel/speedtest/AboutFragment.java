/*
 * Shows an about screen whose title, HTML description, icon and version line switch between two
 * pages, one for each button. onCreateView binds the views, wires each button to showQip or
 * showSpeedtest, and then shows the Speedtest page as the default. Both methods write into the
 * bound view fields, so they must not run before onCreateView has set them.
 */
package ru.ralnerel.speedtest;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutFragment extends Fragment {
	private TextView appTitle = null;
	private TextView appDescription = null;
	private TextView appVersion = null;
	private Button showQip = null;
	private Button showSpeedtest = null;
	private ImageView appIcon = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the returned view is not attached to the container.
		View v = inflater.inflate(R.layout.about_fragment, null);
		showQip = (Button)v.findViewById(R.id.button_app_qip);
		showSpeedtest = (Button)v.findViewById(R.id.button_app_speedtest);
		appTitle = (TextView)v.findViewById(R.id.text_app_title);
		appDescription = (TextView)v.findViewById(R.id.text_app_description);
		appVersion = (TextView)v.findViewById(R.id.text_version);
		appIcon = (ImageView)v.findViewById(R.id.image_app_icon);
		
		// Lets links inside the HTML description respond to taps; without it the spans from
		// Html.fromHtml are displayed but not clickable.
		appDescription.setMovementMethod(new LinkMovementMethod());
		
		showQip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showQip();
			}
		});
		
		
		showSpeedtest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSpeedtest();
			}
		});
		
		// Fills the views before returning, so the Speedtest page is what appears first.
		showSpeedtest();
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void showQip() {
		appTitle.setText(R.string.about_qip_title);
		appDescription.setText(Html.fromHtml(getString(R.string.about_qip_text)), TextView.BufferType.SPANNABLE);
		appIcon.setImageResource(R.drawable.logo_qip);
		// The QIP page has no version line, so the view is removed from layout rather than left
		// blank.
		appVersion.setVisibility(View.GONE);
	}
	
	private void showSpeedtest() {
		appTitle.setText(R.string.about_speedtest_title);
		appDescription.setText(Html.fromHtml(getString(R.string.about_speedtest_text)), TextView.BufferType.SPANNABLE);
		appIcon.setImageResource(R.drawable.logo_speedtest);
		try {
			// Reads versionName of this app's own package; getPackageInfo throws
			// NameNotFoundException instead of returning null, and the catch below handles that by
			// hiding the line.
			String packageVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// The version string resource is a format pattern filled with versionName and placed
			// on a second line under the vendor text.
			String versionText = getString(R.string.about_vendor) + "\n" + String.format(getString(R.string.about_version), packageVersion);
			appVersion.setText(versionText);
			appVersion.setVisibility(View.VISIBLE);
		} catch (PackageManager.NameNotFoundException e) {
			appVersion.setVisibility(View.GONE);
		}
	}
}
