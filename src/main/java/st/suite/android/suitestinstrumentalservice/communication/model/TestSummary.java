/*
 * Counts a test run's outcomes and reduces them to one badge.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

public class TestSummary {
	int success;
	int warning;
	int fail;
	int exit;
	int fatal;

	/**
	 * Checks the counts from most to least severe (exit, fatal, fail, warning) and returns the
	 * badge for the first nonzero one. For example, fail 2 with warning 5 gives FAILED, and all
	 * zero gives PASSED.
	 */
	public AbstractPreviewLayer.Badge getBadge() {
		if (exit != 0)
			return AbstractPreviewLayer.Badge.ABORTED;
		else if (fatal != 0)
			return AbstractPreviewLayer.Badge.FATALITY;
		else if (fail != 0)
			return AbstractPreviewLayer.Badge.FAILED;
		else if (warning != 0)
			return AbstractPreviewLayer.Badge.WARNING;
		else
			return AbstractPreviewLayer.Badge.PASSED;
	}
}
