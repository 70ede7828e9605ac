/*
 * Renders the measurement result picture and saves it as a PNG on external storage. generateBitmap
 * copies the bundled result drawable into a new ARGB_8888 bitmap of the drawable's intrinsic size.
 * saveBitmap calls it and writes the output into a Measurements folder, naming the file after the
 * measurement's id.
 */
package ru.ralnerel.speedtest.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import ru.ralnerel.speedtest.R;
import ru.ralnerel.speedtest.model.Measurement;

public class PublishPictureGenerator {

	private Context context = null;
	private Measurement measurement = null;
	
	public PublishPictureGenerator(Context ctx, Measurement measurement) {
		this.context = ctx;
		this.measurement = measurement;
	}
	
	public Bitmap generateBitmap() {
		Resources resources = this.context.getResources();
		
		Bitmap res = null;
		BitmapDrawable bd = (BitmapDrawable) resources.getDrawable(R.drawable.result);
		
		res = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Config.ARGB_8888);
		// With DENSITY_NONE the bitmap is not rescaled for screen density, so its pixel size stays
		// the drawable's intrinsic size.
		res.setDensity(Bitmap.DENSITY_NONE);
		Canvas c = new Canvas(res);
		
		c.drawBitmap(bd.getBitmap(), 0, 0, null);		
		
		return res;		
	}

	public String saveBitmap() {
		Bitmap bmp = generateBitmap();
    	
    	// For id 42 the name is measurement_42.png, so saving the same measurement again
    	// overwrites its earlier file.
    	String filename = String.format("measurement_%d.png", measurement.getId());

    	File rootPath = Environment.getExternalStorageDirectory();
    	String rootPathName = rootPath.getAbsolutePath() + File.separator + "Measurements";
    	File rootDir = new File(rootPathName);
    	
    	rootDir.mkdirs();
    	File file = new File(rootDir, filename);
    	String res = null;
    	
    	try {
    		FileOutputStream fos = new FileOutputStream(file);

    		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    		fos.close();
			// The path is set only after the PNG is written and the stream closed, so any failure
			// returns null.
			res = file.getAbsolutePath();
    	} catch(Exception e) {			
    		e.printStackTrace();
    	}
		
		return res;
	}

}
