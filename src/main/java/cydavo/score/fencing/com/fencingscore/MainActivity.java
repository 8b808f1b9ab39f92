package cydavo.score.fencing.com.fencingscore;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.fencing.score.counter.cydavo.R;

/**
 * Shows the scoreboard, and hands it every touch so that a swipe anywhere opens or closes its
 * settings.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Nothing in the app buys the full version, so the scoreboard shows the trial line.
     */
    public boolean isFullVersion = false;

    private MainActivityFragment scoreboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scoreboard = (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scoreboard.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
