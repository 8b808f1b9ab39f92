/*
 * Shows minute and second pickers. On OK, it reports their total in seconds to the callback and
 * pops itself off the back stack. setCallback must be called before OK is pressed, because the
 * click calls the callback directly.
 */
package cydavo.score.fencing.com.fencingscore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.fencing.score.counter.cydavo.R;

/**
 * Picks the bout's length in minutes and seconds, starting at the default three minutes.
 */
public class TimeFragment extends Fragment {

    public interface OnSetTimeCallback {
        void onSetTime(int timeInSeconds);
    }

    private OnSetTimeCallback callback;

    public void setCallback(OnSetTimeCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_time, container, false);

        final NumberPicker minutePicker = root.findViewById(R.id.picker_minutes);
        // The minimum stays at NumberPicker's default of 0, so each picker spans 0 to 59, and the
        // minutes start at 3.
        minutePicker.setMaxValue(59);
        minutePicker.setValue(3);
        final NumberPicker secondPicker = root.findViewById(R.id.picker_seconds);
        secondPicker.setMaxValue(59);

        Button okButton = root.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: 1 minute and 30 seconds give 1*60+30 = 90, and 0 and 0 give 0.
                callback.onSetTime(minutePicker.getValue() * 60 + secondPicker.getValue());
                // Popping closes this page when it was opened as a back-stack entry, and returns
                // to the screen beneath.
                getFragmentManager().popBackStack();
            }
        });

        return root;
    }
}
