package com.cydarix.armediametasdk.tracking;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ARMediaTrackerUtilities
{
	private static final String TAG = "ARMEDIA_TRACKER_UTILITIES";

	/**
	 * Copies each file of the assets folder assetFolder into destDir, so that the renderer can read
	 * it by path. Subfolders are skipped.
	 */
	public static void extractAssetsFolder(String destDir, String assetFolder, AssetManager assetManager)
	{
		String[] names;
		try {
			names = assetManager.list(assetFolder);
		} catch (IOException e) {
			Log.i(TAG, "Could not list assets in " + assetFolder);
			return;
		}
		if (names == null) {
			return;
		}
		for (String name : names)
		{
			try (InputStream in = assetManager.open(assetFolder + "/" + name);
				 OutputStream out = new FileOutputStream(new File(destDir, name)))
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
			catch (IOException e)
			{
				// A subfolder cannot be opened as a file.
				Log.i(TAG, "Skipped " + assetFolder + "/" + name);
			}
		}
	}
}
