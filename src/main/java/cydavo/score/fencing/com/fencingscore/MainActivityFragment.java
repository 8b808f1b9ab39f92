/*
 * Runs a two-fencer scoreboard screen: two scores that can drop to -1 and rise to 999, a bout
 * clock that counts whole seconds and tenths, a random draw that picks which side holds priority,
 * and a settings panel that slides open with a downward swipe. onCreateView wires every control to
 * handlers that share the score, clock and priority fields, and initControls sizes the clock area
 * once the first layout pass has measured the views. One java.util.Timer field serves both the
 * clock and the priority draw; each task hops to the UI thread with runOnUiThread before touching
 * views, and stop() or the end of a draw phase cancels it and sets it back to null.
 * statusOpenSettings gates the panel animations, so an open or close is ignored while another is
 * running.
 */
package cydavo.score.fencing.com.fencingscore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fencing.score.counter.cydavo.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityFragment extends Fragment {

    /**
     * Inflated layout, kept so later handlers and animations can look up views with findViewById
     * long after onCreateView has returned.
     */
    private View root;

    private TextView labelLeft;
    private TextView labelLeftSign;
    private TextView labelRight;
    private TextView labelRightSign;
    private TextView labelTime;
    private TextView labelSubTime;

    private ImageButton buttonDownLeft;
    private ImageButton buttonUpLeft;
    private ImageButton buttonDownRight;
    private ImageButton buttonUpRight;
    /**
     * Fades from alpha 0 to 1 as the settings panel opens and back to 0 as it closes, its alpha
     * following how far the panel has moved.
     */
    private View viewTimeGradient;
    /**
     * Tap target that starts and stops the clock; red while running, green after stop() cancels a
     * timer, and its layout height is the space left below the scores, shrunk by the panel's
     * height while settings are open.
     */
    private View viewColors;
    /**
     * Made visible at each of the last ten whole seconds and hidden again about two ticks later,
     * or by stop().
     */
    private View viewFlashes;

    // 0 = closed, 1 = animating, 2 = open
    private int statusOpenSettings = 0;
    /**
     * Turns vertical swipes into panel open and close calls; it only sees touches that
     * dispatchTouchEvent lets through.
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    /**
     * Overlay for the priority draw, hidden until showPriority, which shows it rotated by 90
     * degrees with its width and height swapped.
     */
    private RelativeLayout priorityLayout;
    private Button buttonStart;
    private Button buttonDone;
    /**
     * True while the clock is running; the score handlers read it to stop the clock before
     * counting a touch.
     */
    private Boolean isStartTimer = false;
    /**
     * The single Timer shared by the clock task and every draw phase, or null when nothing is
     * scheduled; most paths schedule new work only while it is null.
     */
    private Timer timer = null;
    private Boolean isSettingPriority = false;
    /**
     * Side lit by the draw, flipped before use on every draw tick, so the first tick after a reset
     * to false lights the left.
     */
    private Boolean isLeft = false;
    /**
     * Ticks left in the current draw phase: 10 for the fast phase, 3 or 4 for the slow phase and 6
     * for the winner blink.
     */
    private int step = 10;
    private View viewLeftSide;
    private View viewRightSide;
    private View viewLeftPriority;
    private View viewRightPriority;
    /**
     * False during the fast phase of the draw, true once a winner has been picked and the slow
     * phase runs.
     */
    private Boolean slowDown = false;

    /**
     * Bout length in seconds, 180 for three minutes; set through TimeFragment and restored by
     * reset.
     */
    private int totalTime = 60 * 3;
    /**
     * Whole seconds left on the clock; subTime below holds the tenths shown next to it.
     */
    private int countDownTime = 60 * 3;
    // -1 = left, 1 = right, 0 = none
    private int priority = 0;

    /**
     * Scores stay within -1 to 999 through the handlers below; subTime stays within 0 to 9.
     */
    private int leftScore = 0, rightScore = 0, subTime = 0;
    Random rand = new Random();
    /**
     * Created with the fragment on the music stream at full volume and released in onDestroy.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_main, container, false);

        // View heights are zero until the first layout pass, so initControls waits for the first
        // global layout callback; removing the listener first makes it run only once, even though
        // its own requestLayout calls cause further layout passes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initControls(root);
            }
        });

        viewFlashes = root.findViewById(R.id.view_flash);
        viewTimeGradient = root.findViewById(R.id.view_gradient);
        // Starts transparent to match the closed panel, statusOpenSettings 0.
        viewTimeGradient.setAlpha(0);

        // A swipe down opens the panel and a swipe up closes it; each call does nothing unless the
        // panel is in the matching state, and sideways swipes are ignored.
        onSwipeTouchListener = new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeTop() {
                closeSettings();
            }

            @Override
            public void onSwipeBottom() {
                openSettings();
            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }
        };

        labelLeft = root.findViewById(R.id.text_left_score);
        labelLeftSign = root.findViewById(R.id.text_left_sign);
        labelRight = root.findViewById(R.id.text_right_score);
        labelRightSign = root.findViewById(R.id.text_right_sign);
        labelTime = root.findViewById(R.id.text_time);
        labelSubTime = root.findViewById(R.id.text_sub_time);

        buttonUpLeft = root.findViewById(R.id.button_left_up);
        // While the clock runs, a press stops it first and then scores, so one touch both halts
        // the bout and counts the hit.
        buttonUpLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartTimer) {
                    stop();
                    onButtonUpLeft();
                } else {
                    onButtonUpLeft();
                }
            }
        });
        buttonDownLeft = root.findViewById(R.id.button_left_down);
        buttonDownLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the clock runs, this down button acts like the up button: it stops the
                // clock and gives the left a point instead of taking one away.
                if (isStartTimer){
                    stop();
                    onButtonUpLeft();

                } else if (leftScore > -1) {
                    leftScore -= 1;
                    labelLeftSign.setText((leftScore < 0 ? "-" : ""));
                    labelLeft.setText("" + (leftScore < 0 ? -leftScore : leftScore));

                    if (leftScore == -1)
                        buttonDownLeft.setVisibility(View.INVISIBLE);
                }
            }
        });

        buttonUpRight = root.findViewById(R.id.button_right_up);
        buttonUpRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartTimer) {
                    stop();
                    onButtonUpRight();
                } else {
                    onButtonUpRight();
                }
            }
        });
        buttonDownRight = root.findViewById(R.id.button_right_down);
        buttonDownRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the left down button: stopping the running clock awards the right a
                // point.
                if (isStartTimer){
                    stop();
                    onButtonUpRight();

                } else if (rightScore > -1) {
                    rightScore -= 1;
                    labelRightSign.setText((rightScore < 0 ? "-" : ""));
                    labelRight.setText("" + (rightScore < 0 ? -rightScore : rightScore));

                    if (rightScore == -1)
                        buttonDownRight.setVisibility(View.INVISIBLE);
                }
            }
        });

        View layoutLeft = root.findViewById(R.id.layout_left);
        // Tapping a fencer's half scores only while the clock runs; with the clock stopped these
        // taps do nothing.
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartTimer) {
                    stop();
                    onButtonUpLeft();
                }
            }
        });

        View layoutRight = root.findViewById(R.id.layout_right);
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartTimer) {
                    stop();
                    onButtonUpRight();
                }
            }
        });

        Button resetButton = root.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset asks first; No only dismisses the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(getString(R.string.reset_time_and_score));
                adb.setMessage(getString(R.string.reset_confirm));
                adb.setCancelable(true);
                adb.setNegativeButton(getString(R.string.no_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // Yes puts both scores back to 0 with both down buttons shown, rewinds the
                        // clock to totalTime with 0 tenths, and clears priority along with both
                        // priority markers.
                        labelLeft.setText("0");
                        labelRight.setText("0");
                        leftScore = 0;
                        rightScore = 0;
                        labelLeftSign.setText("");
                        labelRightSign.setText("");

                        buttonDownLeft.setVisibility(View.VISIBLE);
                        buttonDownRight.setVisibility(View.VISIBLE);

                        countDownTime = totalTime;
                        subTime = 0;
                        labelTime.setText(convertTimeToString(countDownTime));
                        labelSubTime.setText("0");

                        viewLeftPriority.setVisibility(View.INVISIBLE);
                        viewRightPriority.setVisibility(View.INVISIBLE);
                        priority = 0;
                    }
                });
                adb.create().show();
            }
        });

        Button timeButton = root.findViewById(R.id.button_time);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TimeFragment is added over the R.id.fragment container and put on the back
                // stack, so Back removes it; its callback stores the new bout length and rewinds
                // the clock to it.
                TimeFragment fragment = new TimeFragment();
                fragment.setCallback(new TimeFragment.OnSetTimeCallback() {
                    @Override
                    public void onSetTime(int timeInSeconds) {
                        totalTime = timeInSeconds;

                        countDownTime = totalTime;
                        subTime = 0;
                        labelTime.setText(convertTimeToString(countDownTime));
                        labelSubTime.setText("0");
                    }
                });
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, fragment).addToBackStack("TimeFragment");
                transaction.commit();

            }
        });

        Button penaltyButton = root.findViewById(R.id.button_penalty);
        penaltyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The penalty button only shows a dialog titled with the coming_soon string and a
                // single dismiss button.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(getString(R.string.coming_soon));
                adb.setCancelable(true);

                adb.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                adb.create().show();
            }
        });

        Button moreButton = root.findViewById(R.id.button_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MoreFragment is shown the same way as TimeFragment, on top of R.id.fragment and
                // on the back stack.
                MoreFragment moreFragment = new MoreFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, moreFragment).addToBackStack("MoreFragment");
                transaction.commit();
            }
        });

        priorityLayout = root.findViewById(R.id.layout_priority);
        // Hidden until showPriority makes it visible; onButtonFinishSetPriority hides it again
        // when its closing animation ends.
        priorityLayout.setVisibility(View.INVISIBLE);

        Button priorityButton = root.findViewById(R.id.button_priority);
        priorityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriority();
            }
        });

        viewLeftSide = root.findViewById(R.id.view_leftside);
        viewRightSide = root.findViewById(R.id.view_rightside);

        buttonStart = root.findViewById(R.id.button_start);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and Done stay hidden while the draw runs and come back in
                // confirmPriorityWinner.
                buttonStart.setVisibility(View.GONE);
                buttonDone.setVisibility(View.GONE);

                // Resets the draw: with isLeft false the first tick lights the left, and step 10
                // gives ten fast ticks.
                isLeft = false;
                slowDown = false;
                step = 10;
                // Because the clock also uses this field, a draw is scheduled only when it is
                // null. The period is worked out once, step * 30 = 300 ms, with the first tick at
                // once; each tick runs on the Timer thread and posts setPriorityTimer to the UI
                // thread.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setPriorityTimer();
                                }
                            });
                        }
                    }, 0, step * 30);

                    // Keeps the screen awake during the draw; each phase clears the flag when it
                    // ends and the next phase sets it again.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
        });

        // Done leaves priority mode: onButtonFinishSetPriority sets the clock to 60 seconds and
        // animates the overlay away.
        buttonDone = root.findViewById(R.id.button_back);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonFinishSetPriority();
            }
        });

        viewColors = root.findViewById(R.id.layout_color);
        // A tap on the coloured clock area starts or stops the clock, or closes the settings panel
        // if it is fully open.
        viewColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonTimer();
            }
        });

        viewLeftPriority = root.findViewById(R.id.layout_left_priority);
        viewRightPriority = root.findViewById(R.id.layout_right_priority);
        // The clock starts at the full bout length.
        countDownTime = totalTime;

        TextView textViewTrial = root.findViewById(R.id.textViewTrial);
        // The host must be MainActivity or this cast throws ClassCastException. The full version
        // hides the trial banner; otherwise the banner shows the "trialCount" value read through
        // PreferenceManager, formatted into the trial_version string.
        MainActivity activity = (MainActivity)getActivity();
        if (activity.isFullVersion) {
            textViewTrial.setVisibility(View.GONE);
        } else {
            PreferenceManager preferenceManager = new PreferenceManager(getContext());
            int trialCount = preferenceManager.getIntPreference("trialCount", 5);

            textViewTrial.setText(String.format(getString(R.string.trial_version), trialCount));
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running clock or draw would go on posting to an activity that is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        toneGenerator.release();
    }

    /**
     * Touches reach the swipe detector only while the priority overlay is not visible and the
     * clock is stopped, so no swipe can open or close the panel during a bout or a draw. The event
     * is passed on without being consumed.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (priorityLayout.getVisibility() != View.VISIBLE){
            if (!isStartTimer)
                onSwipeTouchListener.getGestureDetector().onTouchEvent(event);
        }
    }

    /**
     * Scores stop at 999. Raising -1 to 0 clears the minus sign, and the down button is shown
     * again because any score of 0 or more may be lowered.
     */
    private void onButtonUpLeft() {
        if (leftScore < 999) {
            leftScore += 1;
            labelLeft.setText("" + leftScore);
            labelLeftSign.setText("");
            buttonDownLeft.setVisibility(View.VISIBLE);
        }
    }

    private void onButtonUpRight() {
        if (rightScore < 999) {
            rightScore += 1;
            labelRight.setText("" + rightScore);
            labelRightSign.setText("");

            buttonDownRight.setVisibility(View.VISIBLE);
        }
    }

    private void onButtonTimer() {
        // Acts only with the panel fully closed and time left; at 00:00 and 0 taps are ignored
        // until reset or a new time rewinds the clock. With the panel fully open a tap closes it,
        // and while it is animating the tap is dropped.
        if (statusOpenSettings == 0 && (countDownTime > 0 || subTime > 0)) {
            isStartTimer = !isStartTimer;
            if (isStartTimer) {
                // Starting gives the short buzz and pip, then turns the area red.
                vibrateAndBeep(0);

                viewColors.setBackgroundColor(getResources().getColor(R.color.red));
                // First tick after 100 ms, then one every 100 ms.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countDownTimer();
                                }
                            });
                        }
                    }, 100, 100);
                    // Keeps the screen awake while the clock runs; stop() clears the flag.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // Down buttons are hidden while the clock runs; stop() shows them again unless a
                // score is already -1.
                buttonDownLeft.setVisibility(View.INVISIBLE);
                buttonDownRight.setVisibility(View.INVISIBLE);
            } else {
                stop();
            }
        } else if (statusOpenSettings == 2) {
            closeSettings();
        }
    }

    // Called every 100 ms; subTime counts tenths of a second
    private void countDownTimer() {
        // Worked example from 03:00 and 0: the first tick (at 100 ms) shows 02:59 and 9, the next
        // nine ticks count 8 down to 0, and the tick after that shows 02:58 and 9. The last
        // second runs the same way, from 00:00 and 9 down to 00:00 and 0, where the clock stops.
        if (subTime == 0) {
            // Both this branch and the one below run before the checks further down, so those
            // checks see the values this tick has just produced.
            countDownTime -= 1;
            subTime = 9;

            labelTime.setText(convertTimeToString(countDownTime));
        } else {
            // A flash shown at X and 0 survives the next tick, which shows X-1 and 9, and is
            // hidden on the tick after, when 9 drops to 8, so it lasts about 200 ms.
            if (subTime == 9) {
                if (viewFlashes.getVisibility() == View.VISIBLE) {
                    viewFlashes.setVisibility(View.GONE);
                }
            }

            subTime -= 1;
        }

        // In the last ten seconds each whole second gives a 250 ms buzz and a flash, and reaching
        // 0 gives a 1000 ms buzz. Example: the tick that shows 00:10 and 0 buzzes briefly and
        // shows the flash.
        if (countDownTime <= 10 && subTime == 0) {
            doVibrate(countDownTime == 0);
            viewFlashes.setVisibility(View.VISIBLE);
        }

        labelSubTime.setText("" + subTime);

        if (subTime == 0 && countDownTime == 0) {
            viewFlashes.setVisibility(View.GONE);
            stop();
            // stop()'s short buzz replaced the long one, so the long one is given again.
            doVibrate(true);
            isStartTimer = false;

            // Check score
            if (leftScore == rightScore && priority == 0) {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(getString(R.string.score_equal));
                adb.setMessage(getString(R.string.find_out_who_has_priority));
                adb.setCancelable(true);
                adb.setNegativeButton(getString(R.string.no_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // No gives one more minute on the clock with priority still unset.
                        countDownTime = 60;
                        subTime = 0;
                        labelTime.setText(convertTimeToString(countDownTime));
                        labelSubTime.setText("0");
                    }
                });

                adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Yes opens the priority overlay so the draw can be started with the Start
                        // button.
                        isSettingPriority = true;
                        showPriority();
                    }
                });
                adb.create().show();
            }
        }
    }

    private void showPriority() {
        // The overlay is made visible before the turn, and the controls slide out over 500 ms. Its
        // old sizes are read before the layout params change them.
        priorityLayout.setVisibility(View.VISIBLE);
        final int oldLayoutWidth = priorityLayout.getWidth();
        int oldLayoutHeight = priorityLayout.getHeight();

        // Turning by 90 degrees and swapping width and height keeps the overlay on its old box.
        // Example: width 1080, height 600 gives params 600 wide and 1080 tall, centred at (300,
        // 540); the shift of (240, -240) moves that centre back to (540, 300), the old centre.
        priorityLayout.setRotation(90);
        priorityLayout.setTranslationX((oldLayoutWidth - oldLayoutHeight) / 2);
        priorityLayout.setTranslationY((oldLayoutHeight - oldLayoutWidth) / 2);
        ViewGroup.LayoutParams lp1 = priorityLayout.getLayoutParams();
        lp1.height = oldLayoutWidth;
        lp1.width = oldLayoutHeight;
        priorityLayout.requestLayout();

        final TextView textViewLeft = root.findViewById(R.id.text_left_priority);
        // Turning the text by -90 cancels the overlay's 90, so it starts upright on screen,
        // shifted down by half the old width.
        textViewLeft.setRotation(-90f);
        float translationY = oldLayoutWidth / 2;
        textViewLeft.setTranslationY(translationY);
        textViewLeft.requestLayout();

        final TextView textViewRight = root.findViewById(R.id.text_right_priority);
        textViewRight.setRotation(-90f);
        textViewRight.setTranslationY(translationY);
        textViewRight.requestLayout();

        final View viewSettings = root.findViewById(R.id.layout_settings);
        final View viewSeparator = root.findViewById(R.id.view_separator);
        final View viewScores = root.findViewById(R.id.layout_score);
        // The animated value runs from 0 to the colour view's height. The ratios scale it so that
        // at the end the settings, separator and score rows have moved up by their combined
        // height, the text's own rotation has reached 0 and its shift has reached 0.
        ValueAnimator colorAnim = ValueAnimator.ofInt(0, viewColors.getHeight());
        final float sizeRatio = (float)(viewSettings.getHeight() + viewScores.getHeight() + viewSeparator.getHeight()) / viewColors.getHeight();

        final float rotationRatio = 90.0f / viewColors.getHeight();
        final float translationRatio = translationY / viewColors.getHeight();

        colorAnim.setDuration(500);
        colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // Example: colour height 800 and a combined 400 for the other rows gives sizeRatio
                // 0.5; at value 400 the colour view is 400 lower, the rows are 200 higher and the
                // text is at -45 degrees.
                int animateValue = (int)((int)animation.getAnimatedValue() * sizeRatio);
                viewColors.setTranslationY((int)animation.getAnimatedValue());
                viewColors.requestLayout();

                viewSettings.setTranslationY(-animateValue);
                viewSettings.requestLayout();

                viewSeparator.setTranslationY(-animateValue);
                viewSeparator.requestLayout();

                viewScores.setTranslationY(-animateValue);
                viewScores.requestLayout();

                // At the end the text's own rotation is 0, so it turns with the 90-degree overlay
                // instead of cancelling it.
                float rotation = -90.0f + (int)animation.getAnimatedValue() * rotationRatio;
                float translation = oldLayoutWidth / 2 - (int)animation.getAnimatedValue() * translationRatio;

                textViewLeft.setRotation(rotation);
                textViewLeft.setTranslationY(translation);
                textViewLeft.requestLayout();

                textViewRight.setRotation(rotation);
                textViewRight.setTranslationY(translation);
                textViewRight.requestLayout();
            }
        });
        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
            }
        });
        colorAnim.start();
    }

    // Alternates the highlighted side until the random priority winner is chosen
    private void setPriorityTimer() {
        // Each tick flips the lit side: alpha 1 for it and 0.1 for the other. Odd ticks of a phase
        // light the left and even ticks light the right.
        isLeft = !isLeft;
        if (isLeft) {
            viewLeftSide.setAlpha(1.0f);
            viewRightSide.setAlpha(0.1f);
        } else {
            viewLeftSide.setAlpha(0.1f);
            viewRightSide.setAlpha(1.0f);
        }

        step -= 1;
        if (step == 0) {
            // The timer is cancelled and cleared at the end of each phase so the next phase can
            // install its own.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (!slowDown) {
                // Slow down
                slowDown = true;
                // Coin flip: nextInt(2) giving 0 means left (-1), 1 means right (1).
                priority = rand.nextInt(2) == 0 ? -1 : 1;
                if (priority == -1) {
                    // The slow phase length makes the last lit side the winner: the fast phase
                    // ends on its tenth tick with isLeft false, so the slow ticks light left,
                    // right, left, right, and 3 ticks end on the left while 4 end on the right.
                    step = 3;

                    // The markers show the result at once, before the slow phase has finished.
                    viewLeftPriority.setVisibility(View.VISIBLE);
                    viewRightPriority.setVisibility(View.INVISIBLE);
                } else {
                    step = 4;

                    viewLeftPriority.setVisibility(View.INVISIBLE);
                    viewRightPriority.setVisibility(View.VISIBLE);
                }

                timer = new Timer();
                // Slow ticks are 600 ms apart, the first one 600 ms after this call.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPriorityTimer();
                            }
                        });

                    }
                }, 600, 600);

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // With the slow phase done, six blink ticks of confirmPriorityWinner follow every
                // 6 * 50 = 300 ms, the first after 300 ms. The timer was cleared just above, so
                // the null check always passes here.
                step = 6;
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    confirmPriorityWinner();
                                }
                            });
                        }
                    }, step * 50, step * 50);

                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    // Blinks the winning side, then announces the winner
    private void confirmPriorityWinner() {
        // Only the winner's side blinks. It enters at alpha 1 from the slow phase, so six ticks
        // give 0.2, 1, 0.2, 1, 0.2, 1 and end fully lit.
        View view = priority == 1 ? viewRightSide : viewLeftSide;
        if (view.getAlpha() < 1.0f) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.2f);
        }

        step -= 1;
        if (step == 0) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // The left message is the default; priority is -1 or 1 by this point.
            String message = getString(R.string.left_won_priority);
            if (priority == 1) {
                message = getString(R.string.right_won_priority);
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle(getString(R.string.fencer));
            adb.setMessage(message);
            adb.setCancelable(true);

            adb.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.create().show();

            // Start and Done return for another draw, and both sides dim before the overlay is
            // closed.
            buttonStart.setVisibility(View.VISIBLE);
            buttonDone.setVisibility(View.VISIBLE);
            viewLeftSide.setAlpha(0.1f);
            viewRightSide.setAlpha(0.1f);

            // The clock gets 60 seconds, then onButtonFinishSetPriority closes the overlay and
            // leaves priority and its markers as set.
            countDownTime = 60;
            labelTime.setText(convertTimeToString(countDownTime));
            subTime = 0;
            labelSubTime.setText("0");

            onButtonFinishSetPriority();
        }
    }

    private void onButtonFinishSetPriority() {
        // Leaves priority mode with 60 seconds and 0 tenths on the clock, marks the panel closed,
        // hides the gradient and then plays showPriority's animation in reverse over 500 ms.
        countDownTime = 60;
        subTime = 0;
        labelTime.setText(convertTimeToString(countDownTime));
        labelSubTime.setText("0");

        statusOpenSettings = 0;
        viewTimeGradient.setAlpha(0f);

        // The overlay's current height is its original width, since showPriority swapped the
        // sizes; half of it is the text's starting shift.
        final int oldLayoutWidth = priorityLayout.getHeight();
        final View viewSettings = root.findViewById(R.id.layout_settings);
        final View viewSeparator = root.findViewById(R.id.view_separator);
        final View viewScores = root.findViewById(R.id.layout_score);
        final View viewTop = root.findViewById(R.id.view_top);
        final View viewBottom = root.findViewById(R.id.view_bottom);
        final TextView textViewLeft = root.findViewById(R.id.text_left_priority);
        final TextView textViewRight = root.findViewById(R.id.text_right_priority);
        // The value runs from the colour view's height down to 0, so each transform returns to its
        // resting value: translations to 0, text rotation from 0 back to -90 and the text shift
        // from 0 back to half the width.
        ValueAnimator colorAnim = ValueAnimator.ofInt(viewColors.getHeight(), 0);
        final ViewGroup.LayoutParams lp  = viewColors.getLayoutParams();
        final float sizeRatio = (float)(viewSettings.getHeight() + viewScores.getHeight() + viewSeparator.getHeight()) / viewColors.getHeight();
        final float settingsRatio = (float)viewSettings.getHeight() / viewColors.getHeight();
        final float rotationRatio = 90.0f / viewColors.getHeight();
        final float translationRatio = (float)(oldLayoutWidth / 2) / viewColors.getHeight();

        colorAnim.setDuration(500);
        colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int animateValue = (int)((int)animation.getAnimatedValue() * sizeRatio);
                int settingsOffset = (int)((int)animation.getAnimatedValue() * settingsRatio);
                viewColors.setTranslationY((int)animation.getAnimatedValue());

                // The colour view's height is recomputed every frame. settingsOffset falls from
                // the settings height to 0, so the view grows from its open-panel height to its
                // closed-panel height, matching statusOpenSettings 0 above.
                lp.height = root.getHeight() - viewTop.getHeight() - viewBottom.getHeight() - viewScores.getHeight() - settingsOffset;
                viewColors.requestLayout();

                viewSettings.setTranslationY(-animateValue);
                viewSettings.requestLayout();

                viewSeparator.setTranslationY(-animateValue);
                viewSeparator.requestLayout();

                viewScores.setTranslationY(-animateValue);
                viewScores.requestLayout();

                float rotation = -90.0f + (int)animation.getAnimatedValue() * rotationRatio;
                float translation = oldLayoutWidth / 2 - (int)animation.getAnimatedValue() * translationRatio;

                textViewLeft.setRotation(rotation);
                textViewLeft.setTranslationY(translation);
                textViewLeft.requestLayout();

                textViewRight.setRotation(rotation);
                textViewRight.setTranslationY(translation);
                textViewRight.requestLayout();
            }
        });
        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // Undoes the swap: the overlay's laid-out width and height become its height and
                // width again, the turn and shifts are reset, and it is hidden until the next
                // showPriority.
                int oldWidth = priorityLayout.getWidth();
                int oldHeight = priorityLayout.getHeight();

                priorityLayout.setRotation(0);
                priorityLayout.setTranslationX(0);
                priorityLayout.setTranslationY(0);
                ViewGroup.LayoutParams lp1 = priorityLayout.getLayoutParams();
                lp1.height = oldWidth;
                lp1.width = oldHeight;
                priorityLayout.requestLayout();
                priorityLayout.setVisibility(View.INVISIBLE);
            }
        });
        colorAnim.start();
    }

    private String convertTimeToString(int timeInSeconds) {
        // Example: 185 gives "03:05". Minutes are not capped, so 6000 gives "100:00".
        int minute = timeInSeconds / 60;
        int second = timeInSeconds % 60;
        return String.format("%02d:%02d", minute, second);
    }

    private void vibrateAndBeep(int duration) {
        // Gives a 250 ms buzz and a 150 ms pip tone; any exception is printed and swallowed, so
        // the clock and score logic go on.
        try {
            doVibrate(false);

            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void doVibrate(Boolean isLong) {
        try {
            // 250 ms for a short buzz, 1000 ms for a long one. API 26 (O) and later use
            // VibrationEffect at the default strength; older versions call the duration-only
            // vibrate.
            int duration = 250;
            if (isLong)
                duration = 1000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
                        VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void stop() {
        // Cancels whichever task holds the timer, clears the keep-awake flag and turns the area
        // green, but only when a timer was set. The feedback, the stopped state, the down buttons
        // (hidden only at -1) and the hidden flash are applied on every call.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            viewColors.setBackgroundColor(getResources().getColor(R.color.green));
        }
        vibrateAndBeep(0);

        isStartTimer = false;
        buttonDownLeft.setVisibility((leftScore < 0) ? View.INVISIBLE : View.VISIBLE);
        buttonDownRight.setVisibility((rightScore < 0) ? View.INVISIBLE : View.VISIBLE);
        viewFlashes.setVisibility(View.GONE);
    }

    // Shrinks controls on small screens so the time label fits
    private void initControls(View contentView) {
        // Runs once, after the first layout pass has given the views their real heights.
        int viewHeight = 0;

        final View viewTop = contentView.findViewById(R.id.view_top);
        final View viewBottom = contentView.findViewById(R.id.view_bottom);
        final View viewScores = contentView.findViewById(R.id.layout_score);
        final View viewSettings = contentView.findViewById(R.id.layout_settings);

        // viewHeight is the space left below the top, bottom and score areas; the open panel has
        // to fit in it too, so the check subtracts the settings height and compares what remains
        // with the time label's height.
        viewHeight = contentView.getHeight() - viewTop.getHeight() - viewBottom.getHeight() - viewScores.getHeight();

        if (viewHeight - viewSettings.getHeight() < labelTime.getHeight()) {
            // Sizes are in dp turned into pixels. Example: density 2.0 gives 120 px buttons, -40
            // px top margins and 80 px extra for the colour view.
            float density = getResources().getDisplayMetrics().density;
            int buttonHeight = (int)(60 * density);

            Button moreButton = contentView.findViewById(R.id.button_more);
            adjustHeightForControl(moreButton, buttonHeight);

            Button dummyButton = contentView.findViewById(R.id.button_dummy);
            adjustHeightForControl(dummyButton, buttonHeight);

            Button resetButton = contentView.findViewById(R.id.button_reset);
            adjustHeightForControl(resetButton, buttonHeight);

            Button penaltyButton = contentView.findViewById(R.id.button_penalty);
            adjustHeightForControl(penaltyButton, buttonHeight);

            Button priorityButton = contentView.findViewById(R.id.button_priority);
            adjustHeightForControl(priorityButton, buttonHeight);

            Button timeButton = contentView.findViewById(R.id.button_time);
            adjustHeightForControl(timeButton, buttonHeight);

            int marginHeight = (int)(-20 * density);
            adjustMarginTopForControl(buttonDownLeft, marginHeight);

            adjustMarginTopForControl(buttonDownRight, marginHeight);

            View scoreLeftLayout = contentView.findViewById(R.id.layout_left_score);
            View scoreRightLayout = contentView.findViewById(R.id.layout_right_score);

            adjustMarginTopForControl(scoreLeftLayout, marginHeight);
            adjustMarginTopForControl(scoreRightLayout, marginHeight);

            // The colour view is given 40 dp more than the measured space; the amount is fixed,
            // not measured.
            viewHeight += 40 * density;
        }

        // This becomes the colour view's closed-panel height, which openSettings then shrinks by
        // the settings height.
        ViewGroup.LayoutParams lp = viewColors.getLayoutParams();

        lp.height = viewHeight;
        viewColors.requestLayout();
    }

    private void adjustHeightForControl(View control, int height) {
        // Sets a fixed pixel height in place of whatever the layout file gave.
        ViewGroup.LayoutParams lp = control.getLayoutParams();
        lp.height = height;
        control.requestLayout();
    }

    private void adjustMarginTopForControl(View control, int marginTop) {
        // The cast needs a LinearLayout parent, or it throws ClassCastException; the left, right
        // and bottom margins are kept.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)control.getLayoutParams();
        lp.setMargins(lp.leftMargin, marginTop, lp.rightMargin, lp.bottomMargin);
        control.requestLayout();
    }

    private void openSettings() {
        // Opens only from fully closed. The value runs from 0 to the settings height over 300 ms,
        // shrinking the colour view by that amount while the gradient alpha follows value divided
        // by height; example: height 300 and value 150 gives alpha 0.5.
        if (statusOpenSettings == 0) {
            statusOpenSettings = 1;
            final View viewTop = root.findViewById(R.id.view_top);
            final View viewBottom = root.findViewById(R.id.view_bottom);
            final View viewScores = root.findViewById(R.id.layout_score);
            final View viewSettings = root.findViewById(R.id.layout_settings);
            final ViewGroup.LayoutParams lp  = viewColors.getLayoutParams();
            ValueAnimator colorAnim = ValueAnimator.ofInt(0, viewSettings.getHeight());
            final float sizeRatio = 1.0f / viewSettings.getHeight();
            colorAnim.setDuration(300);
            colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    lp.height = root.getHeight() - viewTop.getHeight() - viewBottom.getHeight() - viewScores.getHeight() - (int)animation.getAnimatedValue();
                    viewColors.requestLayout();

                    float alpha = (int)animation.getAnimatedValue() * sizeRatio;
                    viewTimeGradient.setAlpha(alpha);
                }
            });
            colorAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Pins alpha at 1 and marks the panel open, which lets closeSettings and the
                    // tap-to-close in onButtonTimer act.
                    viewTimeGradient.setAlpha(1f);
                    statusOpenSettings = 2;
                }
            });
            colorAnim.start();
        }
    }

    private void closeSettings() {
        // Closes only from fully open; the value runs from the settings height back to 0, so the
        // colour view regains its full height and the gradient fades out.
        if (statusOpenSettings == 2) {
            statusOpenSettings = 1;
            final View viewTop = root.findViewById(R.id.view_top);
            final View viewBottom = root.findViewById(R.id.view_bottom);
            final View viewScores = root.findViewById(R.id.layout_score);
            final View viewSettings = root.findViewById(R.id.layout_settings);
            final ViewGroup.LayoutParams lp  = viewColors.getLayoutParams();
            ValueAnimator colorAnim = ValueAnimator.ofInt(viewSettings.getHeight(), 0);
            final float sizeRatio = 1.0f / viewSettings.getHeight();
            colorAnim.setDuration(300);
            colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    lp.height = root.getHeight() - viewTop.getHeight() - viewBottom.getHeight() - viewScores.getHeight() - (int)animation.getAnimatedValue();
                    viewColors.requestLayout();

                    float alpha = (int)animation.getAnimatedValue() * sizeRatio;
                    viewTimeGradient.setAlpha(alpha);
                }
            });
            colorAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Once closed, downward swipes and taps on the colour view to start the clock
                    // take effect again.
                    viewTimeGradient.setAlpha(0f);
                    statusOpenSettings = 0;
                }
            });
            colorAnim.start();
        }
    }
}
