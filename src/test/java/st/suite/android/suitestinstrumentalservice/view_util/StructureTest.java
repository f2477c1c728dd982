/*
 * Tests the tree that getStructure returns, before and after a fragment is added at run time and
 * after a dialog fragment is shown. The same checks run against a plain activity with platform
 * fragments and against a FragmentActivity with support-library fragments. Both activities show a
 * "Hello" text. Each fragment's layout is a FrameLayout holding one TextView, and each dialog
 * shows one "Dialog" TextView, so checkFragmentThenDialog can expect the same node names and texts
 * for both kinds.
 */
package st.suite.android.suitestinstrumentalservice.view_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import st.suite.android.LibraryHarness;
import st.suite.android.example.ExampleActivity;

/**
 * getStructure over the view tree, with a fragment added at run time (a shadow root) and a shown
 * dialog fragment (the new root), for platform and support-library fragments (job 8).
 */
public class StructureTest extends LibraryHarness {

    /**
     * Builds a single TextView showing the given text; the fragments, the dialogs and
     * SupportActivity all use it.
     */
    private static View text(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    /** A fragment's layout: the shadow root stands for it and holds its children. */
    private static View layout(Activity activity, String text) {
        // The single TextView must be the first child of the fragment's shadow-root node.
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(text(activity, text));
        return layout;
    }

    public static class PlatformFragment extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return layout(getActivity(), "Fragment");
        }
    }

    public static class PlatformDialog extends android.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle state) {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(text(getActivity(), "Dialog"));
            return dialog;
        }
    }

    /**
     * Shows "Hello" like the example activity, so the shared checks hold for both kinds of
     * activity.
     */
    public static class SupportActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(text(this, "Hello"));
        }
    }

    public static class SupportFragment extends android.support.v4.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return layout(getActivity(), "Fragment");
        }
    }

    public static class SupportDialog extends android.support.v4.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle state) {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(text(getActivity(), "Dialog"));
            return dialog;
        }
    }

    /**
     * Checks that the answer type is "structure" and returns the first node of the tree.
     */
    private static JsonObject structureRoot(int uid) {
        JsonObject answer = admin(uid, "\"type\":\"getStructure\"");
        assertEquals("structure", answer.get("type").getAsString());
        return answer.getAsJsonArray("structure").get(0).getAsJsonObject();
    }

    /** Checks the tree before and after the fragment and the dialog appear. */
    private static void checkFragmentThenDialog(Runnable addFragment, Runnable showDialog) {
        JsonObject root = structureRoot(1);
        // Before any fragment is added, the tree starts at the DecorView.
        assertEquals("DecorView", root.get("nodeName").getAsString());
        assertTrue(root.toString().contains("\"nodeValue\":\"Hello\""));

        addFragment.run();
        pump(50);
        root = structureRoot(2);
        // Once a fragment is present, the tree starts at a node named "Root". Its second child is
        // the fragment's shadow root, which holds the fragment's TextView.
        assertEquals("Root", root.get("nodeName").getAsString());
        JsonObject shadowRoot = root.getAsJsonArray("children").get(1).getAsJsonObject();
        assertEquals("ShadowFragmentA", shadowRoot.get("nodeName").getAsString());
        JsonObject fragmentView = shadowRoot.getAsJsonArray("children").get(0).getAsJsonObject();
        assertEquals("TextView", fragmentView.get("nodeName").getAsString());
        assertEquals("Fragment", fragmentView.getAsJsonObject("attributes").get("text").getAsString());

        showDialog.run();
        pump(50);
        root = structureRoot(3);
        // The shown dialog becomes the new root, so "Hello" from the activity is no longer in the
        // tree.
        assertTrue(root.toString().contains("\"nodeValue\":\"Dialog\""));
        assertFalse(root.toString().contains("\"nodeValue\":\"Hello\""));
        // An XPath lookup also finds the dialog's text.
        assertEquals("TextView", admin(4, "\"type\":\"info\",\"kind\":\"element\",\"val\":\"//*[@text=\\\"Dialog\\\"]\"")
                .get("name").getAsString());
    }

    @Test
    public void platformFragmentAndDialogFragmentOfPlainActivity() {
        ExampleActivity activity = startConnected();
        checkFragmentThenDialog(
                () -> activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PlatformFragment()).commitNow(),
                () -> {
                    // show commits asynchronously, so the pending transactions are run before the
                    // tree is asked for.
                    new PlatformDialog().show(activity.getFragmentManager(), "dialog");
                    activity.getFragmentManager().executePendingTransactions();
                });

        // a dialog fragment added into a layout has no dialog and leaves the root as it is
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PlatformDialog()).commitNow();
        // "Dialog" is still found, because the dialog shown earlier stays the root.
        assertTrue(structureRoot(5).toString().contains("\"nodeValue\":\"Dialog\""));
    }

    @Test
    public void supportFragmentAndDialogFragmentOfFragmentActivity() {
        // The support variant runs the same checks, through the support fragment manager.
        SupportActivity activity = startConnected(SupportActivity.class);
        checkFragmentThenDialog(
                () -> activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SupportFragment()).commitNow(),
                () -> {
                    new SupportDialog().show(activity.getSupportFragmentManager(), "dialog");
                    activity.getSupportFragmentManager().executePendingTransactions();
                });

        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SupportDialog()).commitNow();
        assertTrue(structureRoot(5).toString().contains("\"nodeValue\":\"Dialog\""));
    }
}
