/*
 * Reports the current screen as the class name of the application's current activity, falling back
 * to a fixed text when none is set. For activities built on the support library it also logs each
 * attached fragment's class and tag, but that listing never changes the returned value.
 */
package st.suite.android.suitestinstrumentalservice.communication.helpers;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

import st.suite.android.suitestinstrumentalservice.SuitestInstrumentalApplication;
import st.suite.android.suitestinstrumentalservice.util.Log;

public class LocationHelper {

	private final SuitestInstrumentalApplication application;

	public LocationHelper(SuitestInstrumentalApplication application) {
		this.application = application;
	}

	/**
	 * Returns the fully qualified activity class name, so an activity MainActivity in package
	 * com.example gives "com.example.MainActivity". With no current activity it returns "Unknown
	 * location.".
	 */
	public String getActualValue()
	{
		Activity activity = application.getCurrentActivity();
		if (activity != null) {
			Log.showAllSuperClasses(activity);
			if (activity instanceof FragmentActivity) {
				FragmentActivity fragmentActivity = (FragmentActivity) activity;
				FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

				if (fragmentManager != null) {
					Log.debug("Fragment manager not null");
					List<Fragment> fragments = fragmentManager.getFragments();
					// Older support libraries give null when no fragment was added.
					if (fragments != null) {
						for (Fragment f : fragments) {
							Log.debug("Found fragment: " + f.getClass().getName());
							Log.debug("Found fragment: " + f.getTag());
							Log.debug("Found fragment: ---------------------------");
						}
					}
				}
			}
			return activity.getClass().getName();
		}
		return "Unknown location.";
	}

}
