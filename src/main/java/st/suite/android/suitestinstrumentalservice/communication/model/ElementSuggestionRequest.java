/*
 * Request listing element strings for suggestion. withStructure defaults to true when the message
 * omits it.
 */
package st.suite.android.suitestinstrumentalservice.communication.model;

import java.util.List;

public class ElementSuggestionRequest extends BasicRequest {
	public List<String> elements;
	public boolean withStructure = true;
}
