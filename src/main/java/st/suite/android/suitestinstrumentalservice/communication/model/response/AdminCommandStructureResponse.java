/*
 * Builds the view tree answer for the admin panel. It holds a uid, a type that defaults to
 * STRUCTURE, and a list of items, each with a node name, view attributes, an id and children. A
 * view with text gets one extra text child holding that text, so the tree mixes element and text
 * nodes.
 */
package st.suite.android.suitestinstrumentalservice.communication.model.response;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import st.suite.android.suitestinstrumentalservice.view_util.Util;

public class AdminCommandStructureResponse {
	public int uid;
	public List<StructureItem> structure;
	public AdminCommandResponse.Type type = AdminCommandResponse.Type.STRUCTURE;

	public static final String NODE_NAME_TEXT = "#text";
	public static final int NODE_TYPE_ELEMENT = 1;
	public static final int NODE_TYPE_TEXT = 3;

	public AdminCommandStructureResponse(List<StructureItem> structure, int uid) {
		this.structure = structure;
		this.uid = uid;
	}

	public static class StructureItem {
		public int nodeType = NODE_TYPE_ELEMENT;
		public String nodeName;
		public AdminCommandResponse.Info attributes;
		public String _id;
		public List<StructureItem> children;
		public String nodeValue;

		public StructureItem(View view) {
			this.nodeName = Util.getNodeName(view);
			this.attributes = new AdminCommandResponse.Info(view);
			this._id = Util.getUniqueViewId(view);
			if (this.attributes.text != null) {
				this.children = new ArrayList<>();
				// The child's id is "text" plus the parent id, so parent "42" gives "text42".
				// children stays null, not empty, when the view has no text.
				StructureItem child = new StructureItem(this.attributes.text, this._id);
				this.children.add(child);
			}
		}

		public StructureItem(String name, String parentId) {
			this.nodeType = NODE_TYPE_TEXT;
			this.nodeValue = name;
			this.nodeName = NODE_NAME_TEXT;
			this._id = "text" + parentId;
		}

		/**
		 * Leaves attributes, children and nodeValue null.
		 */
		public StructureItem(int type, String name, String id) {
			this.nodeType = type;
			this.nodeName = name;
			this._id = id;
		}

		/**
		 * Prints only the name and id, ending with a trailing comma and space.
		 */
		@Override
		@NonNull
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("nodeName: ").append(nodeName).append(", ");
			builder.append("nodeId: ").append(_id).append(", ");
			return builder.toString();
		}
	}
}
