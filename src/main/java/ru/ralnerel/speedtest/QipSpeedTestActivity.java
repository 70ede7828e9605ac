/*
 * Hosts four pages (speed, history, map and about) in a ViewFlipper driven by a custom switcher
 * control. Swiping onto a tab updates the caption, and selecting a tab shows the flipper child at
 * that tab's index. Fragments are placed into the flipper's child containers in a single
 * transaction. The options menu offers a reset only while the shared measurement's status is
 * completed, and choosing it replaces the measurement and broadcasts an update.
 */
package ru.ralnerel.speedtest;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import ru.ralnerel.speedtest.controls.QipSwitcher;
import ru.ralnerel.speedtest.model.Measurement;

public class QipSpeedTestActivity extends FragmentActivity {
    private final static int MENU_RESET = R.string.menu_reset;
	private QipSwitcher switcher = null;
	private TextView tabTitle = null;
	private ViewFlipper flipper = null;
	private MapFragment mapFragment = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.main);
        
        switcher = (QipSwitcher) findViewById(R.id.tab_switcher);
        tabTitle = (TextView)findViewById(R.id.text_tab_caption);
        
        switcher.addTab(getString(R.string.tab_speedometer), getResources().getDrawable(R.drawable.tab_speed));
        switcher.addTab(getString(R.string.tab_history), getResources().getDrawable(R.drawable.tab_history));
        switcher.addTab(getString(R.string.tab_map), getResources().getDrawable(R.drawable.tab_map));
        switcher.addTab(getString(R.string.tab_about), getResources().getDrawable(R.drawable.tab_qip));
        
        switcher.setOnTabSwipeListener(new QipSwitcher.OnTabSwipeListener() {
			@Override
			public void onTabSwipe(QipSwitcher.SwitcherTab tab) {
				tabTitle.setText(tab.getTitle());
			}
        });
        
        switcher.setOnTabSelectListener(new QipSwitcher.OnTabSelectListener() {
			@Override
			public void onTabSelected(QipSwitcher.SwitcherTab tab) {
				// This relies on the flipper children following the order in which tabs were added
				// above.
				flipper.setDisplayedChild(tab.getIndex());
			}
        });
        
        flipper = (ViewFlipper) findViewById(R.id.view_flipper);
     
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.tab_1, new MeasurementFragment());
        trans.replace(R.id.tab_2, new HistoryFragment());
        ((ViewGroup)findViewById(R.id.tab_3)).addView(new MapView(this, getString(R.string.maps_api_key)));
        // Kept in a field so refreshMap can forward to it.
        mapFragment = new MapFragment();
        trans.replace(R.id.tab_3, mapFragment);
        trans.replace(R.id.tab_4, new AboutFragment());
        trans.commit();
        
        flipper.setInAnimation(this, R.anim.fade_in);
        flipper.setOutAnimation(this, R.anim.fade_out);
        
        // Starts on the first page.
        flipper.setDisplayedChild(0);
    }
    
	public void refreshMap() {
		if (mapFragment != null) {
			mapFragment.refreshMap();
		}
	}
    
    public boolean onOptionsItemSelected (MenuItem item) {
    	// The reset broadcast carries no extras, so receivers read the new, empty measurement
    	// directly.
    	if (item.getItemId() == MENU_RESET) {
    		((QipSpeedTestApplication)getApplication()).resetMeasurement();
    		Intent intent = new Intent();
    		intent.setAction(MeasurementService.ACTION_MEASUREMENT_UPDATED);
    		intent.setPackage("ru.ralnerel.speedtest");
    		sendBroadcast(intent);
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on every prepare, so it is cleared first to avoid adding the reset
    	// item twice. The string resource id serves as both the item id and its title.
    	menu.clear();
    	if (QipSpeedTestApplication.currentMeasurement.getStatus() == Measurement.STATUS_COMPLETED) {
    		MenuItem item = menu.add(0, MENU_RESET, 0, MENU_RESET);
    		item.setIcon(android.R.drawable.ic_menu_revert);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
}
