/*
 * Holds a step's result, selectors, title and description for preview display.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import st.suite.android.suitestinstrumentalservice.communication.model.response.BasicResponse;
import st.suite.android.suitestinstrumentalservice.view_util.AbstractPreviewLayer;

public class PreviewData {

	public BasicResponse.Result result;
	public AdminCommand.Selectors val;
	public String title;
	public String description;


	/**
	 * Only SUCCESS gives PASSED. FAIL, FAILED, FATAL and a null result all give FAILED.
	 */
	public AbstractPreviewLayer.Badge getBadge() {
		return result == BasicResponse.Result.SUCCESS ? AbstractPreviewLayer.Badge.PASSED : AbstractPreviewLayer.Badge.FAILED;
	}

}
