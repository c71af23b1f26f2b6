/*
 * Runs the main screen of a full-screen player: it keeps the display awake, loads HomeFragment
 * into the container view, and wires a side drawer of settings and actions. The drawer's choices
 * are stored in the "code_prefrances" preferences: the saved code is shown read-only, and
 * "reciver_boot" is switched between "yes" and "no" by two buttons, a toggle, a radio group and,
 * on TV devices, by focus alone, each path ending in save(). A screen-state receiver keeps
 * screenOn in step with screen, lock and daydream broadcasts. Resume acquires the wake lock in wl,
 * and destroy releases it, re-enables the keyguard and unregisters the receivers.
 */
package com.brirotor;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirotor.view.HomePageBottomCallback;

public class MainActivity extends BaseActivity implements HomePageBottomCallback {
    /**
     * Static, so these fields point at the views of whichever instance last ran init; the click
     * handlers below read drawer_layout through this field.
     */
    public static DrawerLayout drawer_layout;
    public static LinearLayout container;
    public static Button refresh;
    /**
     * Code read from preferences in init and shown in menu_code; an absent key gives an empty
     * string.
     */
    String code = "";

    private static final int REQUEST_WRITE_PERMISSION = 1001;
    /**
     * Always "yes" or "no" once init has run, since any other stored value is normalised to "no";
     * save() writes this field as it stands.
     */
    String reciver_boot = "";
    SharedPreferences sharedpreferences;
    int checkedPos;
    int selectedPos;
    RadioGroup radioGroup;
    /**
     * When false, the next click on the container is swallowed instead of toggling the drawer.
     */
    boolean mCheckClick = true;
    CountDownTimer yourCountDownTimer;
    /**
     * True while the screen is on and past the lock screen; written only by initBroadcasts and the
     * screen receiver.
     */
    boolean screenOn = true;
    int currentApiVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        View contentView = getLayoutInflater().inflate(R.layout.activity_new_main, null);
        // Keeping the root view's screen-on flag set stops the display from sleeping for as long
        // as this layout is shown.
        contentView.setKeepScreenOn(true);
        setContentView(contentView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(MainActivity.this, R.color.color_black));
            getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.color_black));
        }
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The fragment goes on the back stack, but onBackPressed below finishes the activity
        // without popping it.
        transaction.replace(R.id.container, homeFragment).addToBackStack(null);
        transaction.commit();
        // init must run after setContentView, because every findViewById in it reads the inflated
        // layout.
        init();
        initBroadcasts();

    }


    private void TimerStart() {
        try {
            yourCountDownTimer = new CountDownTimer(50_000_000, 5_000) {
                public void onTick(long millisUntilFinished) {
                    if (!MainActivity.this.isFinishing()) {
                        mCheckClick = false;
                        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0.5f, 5.0f, 0, 1.0f, 1.0f, 0, 0));
                    }

                }

                public void onFinish() {
                    try {
                        if (MainActivity.this.isFinishing()) {
                        }
                    } catch (Exception e) {
                    }

                }
            }.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }


    private void initBroadcasts() {
        // Screen on and off, unlock, and, from API 17, daydream start and stop all feed the same
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        }
        // Seeds the flag from the current keyguard state, because the receiver only reports later
        // changes.
        screenOn = getScreenUnlocked();
        registerReceiver(screenBroadcastReceiver, filter);
    }


    /**
     * SCREEN_ON alone does not mean the user can see the app, since the lock screen may still be
     * up, so it re-checks the keyguard; USER_PRESENT means the device was unlocked, and a daydream
     * is treated like the screen going off.
     */
    private BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent myIntent) {
            if (myIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = getScreenUnlocked();
            } else if (myIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
            } else if (myIntent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                screenOn = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (myIntent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
                    screenOn = false;
                } else if (myIntent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
                    screenOn = getScreenUnlocked();
                }
            }
        }
    };

    private boolean getScreenUnlocked() {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True when the keyguard is not limiting input, that is, the device is unlocked or has no
        // lock screen.
        return !myKM.inKeyguardRestrictedInputMode();
    }


    private void init() {
        TextView menu_code = findViewById(R.id.menu_code);
        radioGroup = findViewById(R.id.radioGroup);
        refresh = findViewById(R.id.refresh);
        container = findViewById(R.id.container);
        RadioButton no = findViewById(R.id.no);
        Button btnno = findViewById(R.id.btnno);
        Button startboot = findViewById(R.id.startboot);
        Button txtexitPlayer = findViewById(R.id.txtexitPlayer);
        Button reset_code = findViewById(R.id.reset_code);
        Button btnyes = findViewById(R.id.btnyes);
        RadioButton yes = findViewById(R.id.yes);
        // Clearing the button drawables hides the radio circles, so only each button's own
        // background shows its state.
        no.setButtonDrawable(null);
        yes.setButtonDrawable(null);
        drawer_layout = findViewById(R.id.drawer_layout);
        drawer_layout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.color_black));
        sharedpreferences = getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
        code = sharedpreferences.getString("code", "");
        reciver_boot = sharedpreferences.getString("reciver_boot", "");
        // Restores the saved choice before the radio group listener is attached, so setting the
        // checked button here does not trigger save().
        if (reciver_boot.equals("yes")) {
            yes.setChecked(true);
            btnyes.setActivated(true);
            btnno.setActivated(false);

        } else {
            btnno.setActivated(true);
            btnyes.setActivated(false);
            reciver_boot = "no";
            no.setChecked(true);

        }


        // A tap on either button activates it, deactivates the other and saves the matching value
        // at once.
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnyes.setActivated(true);
                btnno.setActivated(false);
                reciver_boot = "yes";
                save();

            }
        });

        // Flips the saved value: with "yes" a tap gives "no" and activates btnno, and the next tap
        // gives "yes" again.
        startboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (reciver_boot.equals("yes")) {
                    btnno.setActivated(true);
                    btnyes.setActivated(false);
                    reciver_boot = "no";
                    save();

                } else {
                    btnyes.setActivated(true);
                    btnno.setActivated(false);
                    reciver_boot = "yes";
                    save();

                }
            }
        });

        btnno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnno.setActivated(true);
                btnyes.setActivated(false);
                reciver_boot = "no";
                save();

            }
        });

        // With D-pad navigation, merely moving focus onto btnno or btnyes selects and saves that
        // value, with no click needed.
        btnno.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    btnno.setActivated(true);
                    btnyes.setActivated(false);
                    reciver_boot = "no";
                    save();
                }

            }
        });

        btnyes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    btnyes.setActivated(true);
                    btnno.setActivated(false);
                    reciver_boot = "yes";
                    save();
                }

            }
        });


        //        drawer layout open or close
        drawer_layout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                findViewById(R.id.refresh).requestFocus(); //this line will help you to get first focus
            }
        });


        // On devices that appmUtils does not report as Android TV or Fire TV, these views lose
        // focusability, so a single touch clicks them instead of the first tap only giving focus.
        if (!appUtils.isAndroidTv(this) && !appUtils.isFireTv(this)) {
            startboot.clearFocus();
            no.clearFocus();
            yes.clearFocus();
            refresh.clearFocus();
            reset_code.clearFocus();
            txtexitPlayer.clearFocus();
            startboot.setFocusable(false);
            startboot.setFocusableInTouchMode(false);
            refresh.setFocusable(false);
            refresh.setFocusableInTouchMode(false);
            reset_code.setFocusable(false);
            reset_code.setFocusableInTouchMode(false);
            txtexitPlayer.setFocusable(false);
            txtexitPlayer.setFocusableInTouchMode(false);
            no.setFocusable(false);
            no.setFocusableInTouchMode(false);
            yes.setFocusable(false);
            yes.setFocusableInTouchMode(false);
        }


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The choice comes from the checked button's position in the group, not its id:
                // index 1 saves "yes", and index 0 or any other index saves "no".
                selectedPos = radioGroup.indexOfChild(findViewById(i));
                checkedPos = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));

                switch (selectedPos) {
                    case 0:

                        reciver_boot = "no";
                        save();

                        break;

                    case 1:

                        reciver_boot = "yes";
                        save();

                        break;
                    default:

                        reciver_boot = "no";
                        save();

                        break;
                }


            }
        });

        //set code
        menu_code.setText(code);

        //reset button click event
        findViewById(R.id.reset_code).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens code entry with the extra "change" set to "1"; the drawer is then closed
                // so focus returns to the container.
                Intent settings = new Intent(getApplicationContext(), CodeInputActvity.class);
                settings.putExtra("change", "1");
                startActivity(settings);
                if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                    drawer_layout.closeDrawer(GravityCompat.END);
                    findViewById(R.id.container).requestFocus();
                }

            }
        });

        //refresh
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The three flags clear the task, and finish() ends this instance, so a fresh
                // MainActivity rebuilds the screen from scratch.
                Intent i = new Intent(MainActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                    drawer_layout.closeDrawer(GravityCompat.END);
                    findViewById(R.id.container).requestFocus();

                }
            }
        });


        // Touching the player area toggles the drawer and moves focus to refresh or back to the
        // container; when mCheckClick is false the click is swallowed and the flag is reset, so
        // only the following click toggles.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCheckClick) {
                    if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                        drawer_layout.closeDrawer(GravityCompat.END);
                        findViewById(R.id.container).requestFocus();
                    } else {
                        drawer_layout.openDrawer(GravityCompat.END);
                        findViewById(R.id.refresh).requestFocus(); //this line will help you to get first focus

                    }
                } else {
                    mCheckClick = true;
                }
            }
        });

        //exit player
        findViewById(R.id.txtexitPlayer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                    drawer_layout.closeDrawer(GravityCompat.END);
                    findViewById(R.id.container).requestFocus();
                }

                // A dialog asks for confirmation: its yes button dismisses the dialog and finishes
                // the activity, and no only dismisses it.
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.border_dialog));
                dialog.setContentView(R.layout.layout_alert_for_allow_boot);
                TextView alert_messege = dialog.findViewById(R.id.alert_messege);
                Button yes = dialog.findViewById(R.id.yes);
                Button no = dialog.findViewById(R.id.no);
                alert_messege.setText(getString(R.string.exitmsg));

                // The dialog buttons get the same touch-device treatment as the drawer buttons.
                if (!appUtils.isAndroidTv(MainActivity.this) && !appUtils.isFireTv(MainActivity.this)) {
                    yes.clearFocus();
                    no.clearFocus();
                    yes.setFocusable(false);
                    yes.setFocusableInTouchMode(false);
                    no.setFocusable(false);
                    no.setFocusableInTouchMode(false);
                }

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });


        //reboot app
        findViewById(R.id.reboot_app).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // commit() writes synchronously, so both keys are gone from disk before
                // SplashActivity starts and reads the preferences.
                SharedPreferences prefrances = getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefrances.edit();
                editor.remove("code");
                editor.remove("reciver_boot");
                editor.commit();


                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                // Clearing the task sends the app back through SplashActivity with no code and no
                // boot choice stored.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
                    drawer_layout.closeDrawer(GravityCompat.END);
                    findViewById(R.id.container).requestFocus();
                }
            }
        });

    }

    /**
     * Re-reads the same preferences file and stores only reciver_boot; the code key is left as it
     * is.
     */
    private void save() {
        sharedpreferences = getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("reciver_boot", reciver_boot);
        editor.commit();
        editor.apply();
    }

    /**
     * Returning true marks these keys as handled, so the default handling that would follow, such
     * as moving focus, does not happen.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // D-pad left/right and button A are consumed here
        switch (keycode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                return true;
        }
        return super.onKeyDown(keycode, e);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception in these steps is caught and ignored, so a failure in one step skips the
        // steps after it without crashing the teardown.
        try {
            wl.release();
            keyguardLock.reenableKeyguard();
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            if (screenBroadcastReceiver != null) {
                unregisterReceiver(screenBroadcastReceiver);
            }
        } catch (Exception e) {

        }
    }


    /**
     * The HomePageBottomCallback entry point, which routes into the same logic as the system back
     * key.
     */
    @Override
    public void onBackPress() {
        onBackPressed();
    }

    /**
     * Back first closes an open drawer and returns focus to the player area; only with the drawer
     * closed does it end the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawer(GravityCompat.END);
            findViewById(R.id.container).requestFocus();
        } else {

            finish();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquires the wake lock held in wl every time the activity comes to the foreground;
        // onDestroy is where it is released.
        wl.acquire();
    }

    @Override
    public Context getContext() {
        return MainActivity.this;
    }
}
