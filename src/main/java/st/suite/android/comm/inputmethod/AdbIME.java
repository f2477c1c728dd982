/*
 * Input method service that types text sent from outside the device. While the service exists it
 * listens for a broadcast with a fixed action, URL-decodes the "msg" extra and commits the result
 * into whichever field currently holds the input connection. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package st.suite.android.comm.inputmethod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import st.suite.android.suitestinstrumentalservice.util.Log;

/**
 * AdbIime allows to input text into application from outside of android without using android keyboard.
 */
public class AdbIME extends InputMethodService {

    /**
     * Broadcast action the receiver is filtered on; a sender must use exactly this action for its
     * text to arrive.
     */
    private String IME_MESSAGE = "SUITEST_ADB_INPUT_TEXT";
    private AdbReceiver adbReceiver = null;
    private static final String TAG = AdbIME.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        initIfNeeded();
    }

    private void initIfNeeded() {
        Log.debug(TAG + " init called");
        // The null check keeps a repeated call from registering a second receiver for the same
        // action.
        if (adbReceiver == null) {
            IntentFilter filter = new IntentFilter(IME_MESSAGE);
            adbReceiver = new AdbReceiver();
            registerReceiver(adbReceiver, filter);
            Log.debug(TAG+" AdbReceiver registered");
        }
    }

    @Override
    public void onDestroy() {
        if (adbReceiver!=null){
            unregisterReceiver(adbReceiver);
            // Clearing the field lets a later initIfNeeded register again, and it keeps a second
            // onDestroy from unregistering twice.
            adbReceiver = null;
            Log.debug(TAG+" onDestroy() - AdbReceiver unregistered");
        }
        super.onDestroy();
    }

    class AdbReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent){
            if(IME_MESSAGE.equals(intent.getAction())){
                String text = intent.getStringExtra("msg");
                try {
                    if (text != null) {
                        // URL decoding turns "%20" and "+" into spaces, so "hi+there%21" arrives
                        // as "hi there!".
                        text = URLDecoder.decode(text,"utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    // If decoding fails, the raw, still-encoded text is kept and is still
                    // committed below.
                    Log.error(e);
                }
                if (text != null) {
                    Log.debug(TAG+" received text: "+text);
                    InputConnection ic = getCurrentInputConnection();
                    // Without an input connection no field is taking input and the text is
                    // dropped; cursor position 1 places the cursor just after the committed text.
                    if (ic != null) ic.commitText(text,1);
                }
            }
        }
    }
}
