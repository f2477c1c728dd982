/*
 * Builds a small screen in code: a vertical layout holding a "Hello" text, an empty edit field and
 * a "Press" button under fixed platform ids, so tests can find each view by id or by its text.
 */
package st.suite.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One small screen: a text, an edit field and a button, each with an id.
 */
public class ExampleActivity extends Activity {
    /**
     * Incremented on each button click; the touch tests wait for 1 after the first tap and 2 after
     * the second.
     */
    public int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setText("Hello");
        layout.addView(text);

        EditText edit = new EditText(this);
        edit.setId(android.R.id.edit);
        layout.addView(edit);

        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Press");
        button.setOnClickListener(v -> clicks++);
        layout.addView(button);

        setContentView(layout);
    }
}
