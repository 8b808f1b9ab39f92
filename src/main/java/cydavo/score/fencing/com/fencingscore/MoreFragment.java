/*
 * Inflates the More page's layout; the page holds no state or behaviour of its own, and the host
 * decides when it is shown and removed.
 */
package cydavo.score.fencing.com.fencingscore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fencing.score.counter.cydavo.R;

/**
 * The More page, shown over the scoreboard until Back.
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to its container.
        return inflater.inflate(R.layout.fragment_more, container, false);
    }
}
