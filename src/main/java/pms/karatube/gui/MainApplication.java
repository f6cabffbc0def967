/*
 * Holds app-wide static references so other classes can reach the application context, the main
 * activity and the playlist store without passing them around. onCreate fills in the context, and
 * the activity and store must be set through their setters before their getters return anything
 * other than null. Toasts are resolved and shown through these shared references.
 */
package pms.karatube.gui;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.AppUtils;

public class MainApplication extends MultiDexApplication
{
	private static Context appContext;
	
	private static MainActivity mainActivity;
	private static SongListManager playlistStore;
	
	public static MainActivity getMainActivity() {
		return mainActivity;
	}
	
	public static void showToast(final int resId) {
		// The id is resolved through getAppResources, so this only works after onCreate has stored
		// appContext.
		showToast(getAppResources().getString(resId));
	}
	
	public static void showToast(final String msg) {
		try
		{
			// No toast is shown once the main activity is finishing. If setMainActivity was never
			// called, this throws, the catch below prints it, and no toast appears.
			if(!MainApplication.getMainActivity().isFinishing())
			{
				Toast toast = Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setPlaylistStore(SongListManager store) {
		playlistStore = store;
	}
	
	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}
	
	public static SongListManager getPlaylistStore() {
		return playlistStore;
	}
	
	
	public static Resources getAppResources() {
        return appContext.getResources();
    }

    private static Context getAppContext() {
        return MainApplication.appContext;
    }

    @Override
    public void onCreate() {
	    super.onCreate();
	    // Stored first so that the static getters used during the rest of startup already have a
	    // context.
	    MainApplication.appContext = getApplicationContext();

	    AppUtils.overrideTypeface(getApplicationContext(), "SERIF", "fonts/ProximaNova-Regular.otf");
    }
}
