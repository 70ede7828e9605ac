/*
 * Shows one map item's speed test result in a balloon: the download and upload speeds as text and
 * an icon for Wi-Fi or mobile. Every constructor runs init, which inflates the balloon layout into
 * the frame, finds the three child views and reads the marker drawable's height. Only after that
 * can setData fill those views.
 */
package ru.ralnerel.speedtest.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralnerel.speedtest.R;
import ru.ralnerel.speedtest.SpeedtestOverlayItem;
import ru.ralnerel.speedtest.util.ShareHelper;

public class MapBalloon extends FrameLayout {

    private ImageView networkIcon = null;
    private TextView downloadText = null;
    private TextView uploadText = null;

    /**
     * Intrinsic pixel height of the marker drawable, read once in init and returned unchanged by
     * getBottomOffset.
     */
    private int bottomOffset = 0;

    public MapBalloon(Context context) {
        super(context);
        init(context);
    }

    public MapBalloon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapBalloon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setData(SpeedtestOverlayItem item) {
        String downloadStr = ShareHelper.formatSpeed(item.getDownloadBitrate());
        String uploadStr = ShareHelper.formatSpeed(item.getUploadBitrate());

        // A formatted string longer than four characters is cut at its first '.', dropping the
        // fraction: a string such as "12.34" becomes "12", while "1.5" is shown as is.
        if (downloadStr.length() > 4) {
            downloadStr = downloadStr.substring(0, downloadStr.indexOf('.'));
        }

        if (uploadStr.length() > 4) {
            uploadStr = uploadStr.substring(0, uploadStr.indexOf('.'));
        }

        downloadText.setText(downloadStr);
        uploadText.setText(uploadStr);
        networkIcon.setImageResource(item.isWifi() ? R.drawable.wifi : R.drawable.mobile);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root layout attributes are not applied; addView then
        // attaches the inflated view with the frame's default layout params.
        View v = inflater.inflate(R.layout.balloon, null);
        setBackgroundResource(R.drawable.balloon);
        addView(v);

        // Looked up on the inflated child, so these ids must exist in the balloon layout.
        networkIcon = (ImageView) v.findViewById(R.id.image_network_type);
        downloadText = (TextView) v.findViewById(R.id.text_balloon_download);
        uploadText = (TextView) v.findViewById(R.id.text_balloon_upload);
        bottomOffset = context.getResources().getDrawable(R.drawable.marker).getIntrinsicHeight();
    }

    /**
     * Высота маркера относительно низа баллона
     * @return Высота конуса маркера.
     */
    public int getBottomOffset() {
        return bottomOffset;
    }
}
