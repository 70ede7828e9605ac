/*
 * Lists saved speed measurements, newest first, loading them in the background from the
 * measurements content URI through a CursorLoader. A SimpleCursorAdapter binds the rows, and its
 * ViewBinder formats speeds, timestamps and the connection icon. The loader callbacks swap each
 * new cursor into that adapter. Tapping a row sends a VIEW intent for that row's measurement URI,
 * built from the row id.
 */
package ru.ralnerel.speedtest;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ru.ralnerel.speedtest.util.ShareHelper;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Includes _id because cursor adapters require it, and it supplies the row id passed to the
	 * click listener.
	 */
	private static final String[] PROJECTION = new String[]{"_id", "connection", "download_bps", "upload_bps", "time", "title"};
	/**
	 * UI_COLUMNS and UI_CONTROLS are parallel: the column at each index is shown in the view with
	 * the id at the same index, so reordering one means reordering the other.
	 */
	private static final String[] UI_COLUMNS = new String[]{"connection", "download_bps", "upload_bps", "time", "title"};
	private static final int[] UI_CONTROLS = new int[]{R.id.image_network_type, R.id.text_download_speed, R.id.text_upload_speed, R.id.text_time, R.id.text_location};
	
	private SimpleCursorAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.history_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created without a cursor, which arrives later through onLoadFinished. It is built before
		// initLoader because the loader can deliver an existing result straight away, and
		// onLoadFinished needs the adapter.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.history_layout, null, UI_COLUMNS, UI_CONTROLS, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (cursor.getColumnName(column).equals("download_bps") || cursor.getColumnName(column).equals("upload_bps")) {
					long bitrate = cursor.getLong(column);
					String sBitrate = ShareHelper.formatSpeed(bitrate);
					// Drops the fractional part of long results: a string 123.45 becomes 123,
					// while a shorter one such as 9.87 is kept whole.
					if (sBitrate.length() > 4) sBitrate = sBitrate.substring(0, sBitrate.indexOf('.'));
					((TextView)view).setText(sBitrate);
				} else if (cursor.getColumnName(column).equals("time")) {
					Date date = new Date(cursor.getLong(column));
					CharSequence sDate = DateFormat.format("dd.MM.yyyy\nkk:mm", date);
					((TextView)view).setText(sDate);
				} else if (cursor.getColumnName(column).equals("connection")) {
					int iconType = cursor.getInt(column);
					int icon = R.drawable.mobile;
					// A stored value of 0 means mobile; any other value is shown as Wi-Fi.
					if (iconType != 0) {
						icon = R.drawable.wifi;
					}
					((ImageView)view).setImageResource(icon);
				} else {
					((TextView)view).setText(cursor.getString(column));
				}
				
				// Returning true tells the adapter the view is already bound, so its default
				// binding never runs.
				return true;
			}
		});
		getLoaderManager().initLoader(0, null, this);
		getListView().setAdapter(adapter);
		getListView().setEmptyView(getView().findViewById(R.id.text_empty_list_stub));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri uri = Uri.parse("content://ru.ralnerel.speedtest.history/measurements/" + Long.toString(id));
				Intent openMap = new Intent();
				openMap.setAction(Intent.ACTION_VIEW);
				openMap.setData(uri);
				HistoryFragment.this.startActivity(openMap);
			}
			
		});
	}
	
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity());
		loader.setUri(Uri.parse("content://ru.ralnerel.speedtest.history/measurements"));
		loader.setProjection(PROJECTION);
		// In SQL the selection 1 is true for every row, so no measurement is filtered out.
		loader.setSelection("1");
		loader.setSelectionArgs(null);
		loader.setSortOrder("time desc");
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the old cursor, so it stops reading data the loader is
		// about to release.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}
}
