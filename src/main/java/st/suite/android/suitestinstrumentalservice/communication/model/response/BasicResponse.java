/*
 * Base of the replies sent back, holding a result, the request's uid and an optional error type.
 * Enum constants are written under their serialized names.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Basic response structure.
 */
public class BasicResponse {
	public enum Result {
		@SerializedName("success") SUCCESS,
		@SerializedName("fail") FAIL,
		@SerializedName("failed") FAILED,
		@SerializedName("fatal") FATAL
	}

	public enum ErrorType {
		@SerializedName("syntaxError") SYNTAX_ERROR,
		@SerializedName("elementNotSupported") ELEMENT_NOT_SUPPORTED,
		@SerializedName("internalError") INTERNAL_ERROR,
		@SerializedName("lineTypeNotSupported") LINE_TYPE_NOT_SUPPORTED,
		@SerializedName("appOnBackground") APP_ON_BACKGROUND,
		@SerializedName("invalidInput") INVALID_INPUT,
	}

	public Result result;
	// transfers unique id of associated request
	public int uid;
	public ErrorType errorType;

	/**
	 * Package-private, so only classes in this package, such as AdminCommandResponse, can call it.
	 * result and errorType stay null and uid stays zero.
	 */
	BasicResponse() {

	}

	public BasicResponse(Result res) {
		this.result = res;
	}

	public BasicResponse(int id, Result res) {
		this.uid = id;
		this.result = res;
	}

	/**
	 * The only constructor that sets errorType; the others leave it null.
	 */
	public BasicResponse(int id, Result res, ErrorType type) {
		this.uid = id;
		this.result = res;
		this.errorType = type;
	}
}
