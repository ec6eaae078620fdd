/*
 * Runs the main screen of a VPN client: it clears old profiles and config files, gets storage
 * permission on newer Android, then listens on a Firebase Realtime Database node for a list of
 * servers and shows them as a grid. Child events build the static mVpnDetailList with one entry
 * per country. A value listener on the same node then swaps in a fresh GridFragment, which turns
 * that list into tiles. VPN state and byte-count callbacks update the static header views and
 * write session records to the database. The nested fragment and adapter share the activity's
 * static fields and the "Prefs" store, marking the tile at the saved "positionVpn" as connected. A
 * tap on a tile opens a dialog or goes straight to ConnectionFragment, passing a snapshot of the
 * tile.
 */
package de.blinkt.openvpn;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adyog.truevpn.SignInActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.blinkt.openvpn.Ui.LockableRecyclerView;
import de.blinkt.openvpn.Ui.MarginDecoration;
import de.blinkt.openvpn.activity.BaseActivity;
import de.blinkt.openvpn.activity.Details;
import de.blinkt.openvpn.activity.SettingsActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragment.ConnectionFragment;
import de.blinkt.openvpn.handler.MyExceptionHandler;
import de.blinkt.openvpn.model.UserInformation;
import de.blinkt.openvpn.provider.ConnectivityReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for drawer picks, network changes, VPN state and byte counts; onResume
 * registers the VpnStatus listeners and onPause removes them, so callbacks arrive only while the
 * screen is in front.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , ConnectivityReceiver.ConnectivityReceiverListener,
        VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * Toolbar slide length in milliseconds for startIntroAnimation, which also waits the same 300
     * ms before starting.
     */
    private static final int ANIM_DURATION_TOOLBAR = 300;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it and passes
     * other codes to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static so the adapter inside the static nested GridFragment can rewrite the header text and
     * status card directly; they point at whichever views initId found last.
     */
    public static TextView mVpnName, mTextConnecting, mCountryConnectionStatus;
    public static CoordinatorLayout mBackGroundImage;
    public static CardView mCardAnimation, mCardConnectionStatus;
    /**
     * Written with positionVpn each time a tile is tapped.
     */
    static int positions;
    /**
     * unique_id is the device's ANDROID_ID and keys every statistics record; current_seconds is
     * epoch seconds as a string, set in onCreate and reset on each tile tap.
     */
    static String unique_id, current_seconds;
    /**
     * Country name of the connected server; the adapter loads it from "Prefs", and the session
     * records carry it as the connected or disconnected country.
     */
    static String connectedCountry;
    /**
     * One map per listed country with keys country (host name), CountryLong, ip, url and
     * backgroundImage; index i matches listedCountries index i and grid position i. Being static
     * it outlives the activity, and initFireBase clears it before listening.
     */
    static List<HashMap<String, String>> mVpnDetailList = new ArrayList<HashMap<String, String>>();
    /**
     * Set in GridFragment.onCreateView to the last stored profile whose string form contains
     * OpenVPN; with OpenVPN empty every profile matches, so the last one wins.
     */
    static VpnProfile profile;
    /**
     * -1 until a tile is tapped; the Settings drawer item uses it to choose which server's
     * background image to send.
     */
    static int positionVpn = -1;
    /**
     * Transition name taken from fragment arguments; the adapter compares each tile's transition
     * name against it.
     */
    static String OpenVPN = "";
    /**
     * keyCount is set true in onCreate and mCardOpen false in initAnim.
     */
    static boolean keyCount, mCardOpen;
    /**
     * Last status text: the activity's updateState stores the localized state string, the
     * fragment's stores the last clean log message; onChildRemoved and onBindViewHolder test it
     * for "Connected".
     */
    private static String mLastStatusMessage;
    /**
     * Set when a connection comes up and cleared after the first byte-count callback writes the
     * connected record, so that record is written once per connection.
     */
    private static boolean mdisplay = false;
    /**
     * True only while the level is LEVEL_CONNECTED; it decides whether updateByteCount writes a
     * connected or a disconnected record.
     */
    private static boolean mDisplayBytecount = false;
    /**
     * Arms the one-shot: starts true, the first LEVEL_CONNECTED sets it false and raises mdisplay,
     * and a tile tap sets it true again. Trace: tap, connect, first byte count writes Connected,
     * later byte counts write nothing until the state leaves connected.
     */
    private static boolean byteCount = true;
    /**
     * Root reference used for the statistics and session writes.
     */
    DatabaseReference mDatabase;
    /**
     * The VersionOne/Android node and the listeners on it, set once initFireBase has listened;
     * onDestroy removes the listeners.
     */
    DatabaseReference ref;
    /**
     * Kept in fields so onDestroy can detach exactly these listeners from ref.
     */
    ChildEventListener mDataListener;
    ValueEventListener mGridListener, mSettingsListener;
    private boolean pendingIntroAnimation;
    Toolbar toolbar;
    DrawerLayout drawer;
    NavigationView navigationView;
    MenuItem mUserDetails;
    /**
     * Bound service, set by mConnection once bound and nulled on disconnect; the sign-out path
     * stops the VPN through it only when it is non-null.
     */
    protected OpenVPNService mService;
    LinearLayout mProgressLayout, mVpnLayout, mCardSliderLayout;
    RelativeLayout mRippleLayout;
    ProgressBar mLoadingView;
    Animation animationFadeIn, fadeIn, fadeOut, animationSlideOut;
    String key_SignOut, mUserName, mUserEmail, key;
    ImageView mHeaderImage;
    /**
     * CountryLong of every listed server, in the same order as mVpnDetailList; it decides whether
     * a new server is shown and where a removed one sits.
     */
    ArrayList<String> listedCountries = new ArrayList<String>();
    File file = new File(Environment.getExternalStorageDirectory() + "/TrueVPN/VpnG");
    /**
     * Index of connectedCountry in listedCountries after a removal, or -1 when that country is not
     * listed.
     */
    int connectedPosition = -1;
    /**
     * Binds to OpenVPNService in this process; the cast to LocalBinder works only because the
     * service runs in the same process and returns its local binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Replaces the default uncaught-exception handler for every thread of the process with one
        // tied to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, MainActivity.class));
        // Sign-in extras: "Key_SignOut" picks the sign-out path, "Name" titles the drawer item and
        // "email" goes into the statistics; without extras all three stay null.
        Bundle get_Sign_In_Details = getIntent().getExtras();
        if (get_Sign_In_Details != null) {
            key_SignOut = get_Sign_In_Details.getString("Key_SignOut");
            mUserName = get_Sign_In_Details.getString("Name");
            mUserEmail = get_Sign_In_Details.getString("email");
        }
        // The same boolean resource picks the smaller background image size in onChildAdded.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Runs before the server list loads, so profiles and config files left from an earlier run
        // are gone before any new connection.
        delete_File();
        // Must run before initFireBase, initAnim and initNavigationMenu, which all use the views
        // found here; checkNetworkConnection touches mProgressLayout right away when offline.
        initId();
        // Below Android M storage access is granted at install, so the server list loads at once;
        // from M on, storagePermission loads it only when access is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initFireBase();
        } else {
            storagePermission();
        }
        initAnim();
        initNavigationMenu();
        keyCount = true;
        // Needed before writeNewUser below and before any byte-count callback, both of which write
        // through it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        unique_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Milliseconds divided by 1000 and truncated: 12,345,678 ms gives 12345, stored as
        // "12345".
        long currentseconds = System.currentTimeMillis() / 1000L;
        current_seconds = String.valueOf(currentseconds);
        // Records this visit under the device and the second it started.
        writeNewUser(mUserEmail, current_seconds, mUserName);

    }

    /**
     * Writes to VersionOne/Android/Statistics/MainScreen/<unique_id>/<current_seconds>; the key
     * comes from the fields, not the date argument, so two visits in the same second share one
     * record and the later write replaces it. Errors go to crash reporting.
     */
    private void writeNewUser(String email, String date, String username) {
        try {
            UserInformation user = new UserInformation(email, date, username);
            mDatabase.child("VersionOne/Android/Statistics/MainScreen").child(unique_id).child(current_seconds).setValue(user);
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Looks up every view the rest of the activity and the static adapter use.
     */
    public void initId() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mCardAnimation = (CardView) findViewById(R.id.cardAnim);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mVpnLayout = (LinearLayout) findViewById(R.id.vpnProfileLayout);
        mProgressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        mVpnName = (TextView) findViewById(R.id.textName);
        mTextConnecting = (TextView) findViewById(R.id.textConnecting);
        mBackGroundImage = (CoordinatorLayout) findViewById(R.id.backGroundImage);
        mCardSliderLayout = (LinearLayout) findViewById(R.id.ll3);
        mRippleLayout = (RelativeLayout) findViewById(R.id.content_main);
        mCardConnectionStatus = (CardView) findViewById(R.id.cardConnectionStatus);
        mLoadingView = (ProgressBar) findViewById(R.id.loading_view);
        mCountryConnectionStatus = (TextView) findViewById(R.id.textConnectedCountry);
    }

    /**
     * onPause has already unbound mConnection, and unbinding a connection that is not bound throws
     * IllegalArgumentException; the empty catch swallows it so destruction continues.
     */
    @Override
    public void onDestroy() {
        try {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        } catch (Exception E) {
        }
        // ref stays null when initFireBase never reached the listening step (offline or no
        // permission), so there is nothing to detach.
        if (ref != null) {
            ref.child("Data").removeEventListener(mDataListener);
            ref.child("Data").removeEventListener(mGridListener);
            ref.child("Settings").removeEventListener(mSettingsListener);
        }
        super.onDestroy();
    }

    /**
     * Wires the toolbar toggle to the drawer and tints item text and icons white; the user-name
     * item shows the "Name" extra.
     */
    public void initNavigationMenu() {
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header is inflated here at runtime, so its image is looked up through the returned
        // view rather than the activity.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        mHeaderImage = (ImageView) headerView.findViewById(R.id.imageView);
        navigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        mUserDetails = navigationView.getMenu().findItem(R.id.userName);
        mUserDetails.setTitle(mUserName);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Loads the animations GridFragment's dialogs use; the status card fades in but is hidden at
     * once until a connected tile is bound.
     */
    public void initAnim() {
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slideout);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mCardAnimation.startAnimation(animationFadeIn);
        mCardOpen = false;
        mCardConnectionStatus.startAnimation(animationFadeIn);
        mCardConnectionStatus.setVisibility(View.GONE);
    }

    /**
     * ProfileManager singleton for this context.
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Empties the collection ProfileManager returns and deletes every entry directly inside the
     * VpnG directory on external storage, creating that directory first if it is missing.
     * File.delete fails on a non-empty subdirectory, so only files and empty subdirectories go;
     * any exception is reported and ignored.
     */
    public void delete_File() {
        try {
            if (getPM().getProfiles().size() > 0)
                getPM().getProfiles().clear();
            File Directory = new File(Environment.getExternalStorageDirectory().getPath() + "/TrueVPN/VpnG");
            Directory.mkdirs();
            File dir = new File(Environment.getExternalStorageDirectory() + "/TrueVPN/VpnG");
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
            FirebaseCrash.report(ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only when online: clears the shared server list and attaches three listeners under
     * VersionOne/Android, one for server additions and removals, one that rebuilds the grid, and
     * one for a forced update. Offline it shows the no-connection dialog instead. Firebase sends a
     * location's initial child-added events before its value event, so the grid is first built
     * after the list is filled.
     */
    public void initFireBase() {
        if (ConnectivityReceiver.isConnected()) {
            if (mVpnDetailList.size() >= 0) {
                mVpnDetailList.clear();
            }
            try {
                // ref is kept so onNetworkConnectionChanged can tell the listeners are attached
                // and onDestroy can detach them.
                ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT.firebaseio.com/VersionOne/Android");
                // Fires once per existing child of Data at attach time, then for each child added
                // later.
                mDataListener = ref.child("Data").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String str) {
                        if (connectedCountry != dataSnapshot.child("IP").getValue().toString()) {
                            // listedCountries holds CountryLong values and acts as the duplicate
                            // filter, so a second server in the same country is dropped.
                            if (!listedCountries.contains(dataSnapshot.child("CountryLong").getValue().toString())) {
                                // "country" holds the server's HostName, while "CountryLong" is
                                // the name shown on the tile.
                                HashMap<String, String> mVpnDetails = new HashMap<String, String>();
                                mVpnDetails.put("country", dataSnapshot.child("HostName").getValue().toString());
                                mVpnDetails.put("CountryLong", dataSnapshot.child("CountryLong").getValue().toString());
                                mVpnDetails.put("ip", dataSnapshot.child("IP").getValue().toString());
                                mVpnDetails.put("url", dataSnapshot.child("OpenVPN_ConfigData_Base64").getValue().toString());
                                // Portrait-only devices take the 960x640 background, all others
                                // the 1280x1920 one.
                                if (getResources().getBoolean(R.bool.portrait_only)) {
                                    mVpnDetails.put("backgroundImage", dataSnapshot.child("background_Image_960x640").getValue().toString());
                                } else {
                                    mVpnDetails.put("backgroundImage", dataSnapshot.child("background_Image_1280x1920").getValue().toString());
                                }
                                listedCountries.add(dataSnapshot.child("CountryLong").getValue().toString());
                                // Appending to both lists together keeps their indexes aligned,
                                // which the removal handler relies on.
                                mVpnDetailList.add(mVpnDetails);
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        try {

                            try {
                                // The removed server's index in listedCountries, which matches its
                                // index in mVpnDetailList because both are filled together.
                                int removed = listedCountries.indexOf(dataSnapshot.child("CountryLong").getValue().toString());
                                HashMap<String, String> mVpnDetails = new HashMap<String, String>();
                                mVpnDetails.put("country", dataSnapshot.child("HostName").getValue().toString());
                                mVpnDetails.put("CountryLong", dataSnapshot.child("CountryLong").getValue().toString());
                                mVpnDetails.put("ip", dataSnapshot.child("IP").getValue().toString());
                                mVpnDetails.put("url", dataSnapshot.child("OpenVPN_ConfigData_Base64").getValue().toString());
                                // A second server of a country was never listed, so its removal
                                // leaves the country's tile.
                                if (removed == -1 || !mVpnDetailList.get(removed).entrySet().containsAll(mVpnDetails.entrySet())) {
                                    return;
                                }
                                // While connected, a removal of the connected country leaves both
                                // lists untouched, so the tile in use stays on screen.
                                if (mLastStatusMessage.equals("Connected") == true) {
                                    if (dataSnapshot.child("CountryLong").getValue().toString().equals(connectedCountry)) {

                                    } else {
                                        // Removes the removed server from listedCountries and the
                                        // grid's list. The connected index is then recomputed and
                                        // saved so the highlight follows the connected server
                                        // after the shift.
                                        listedCountries.remove(removed);
                                        mVpnDetailList.remove(removed);
                                        connectedPosition = listedCountries.indexOf(connectedCountry);
                                        if (connectedPosition != -1) {
                                            // "Prefs" key positionVpn is the index the adapter
                                            // highlights as connected and that intVPNConnection
                                            // compares against.
                                            SharedPreferences prefss = getSharedPreferences("Prefs", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefss.edit();
                                            editor.putInt("positionVpn", connectedPosition);
                                            editor.commit();
                                        }
                                    }
                                } else {
                                    // Not connected, so the entry is simply dropped from both
                                    // lists without moving any saved position.
                                    listedCountries.remove(removed);
                                    mVpnDetailList.remove(removed);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrash.report(e);
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Each change under Data, including the initial load, shows the list, hides the
                // progress view and builds a new GridFragment, because the adapter only holds a
                // snapshot taken when its fragment is created.
                mGridListener = ref.child("Data").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mVpnLayout.setVisibility(View.VISIBLE);
                        mProgressLayout.setVisibility(View.GONE);
                        initFragment();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // A true force_update blocks use: Upgrade and Exit both finish the activity, and
                // touching outside only dismisses the dialog.
                mSettingsListener = ref.child("Settings").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The cast unboxes to boolean, so the Settings node must hold a
                        // force_update boolean.
                        if ((Boolean) dataSnapshot.child("force_update").getValue()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Update  available");
                            builder.setMessage(Html.fromHtml("This version of TrueVPN is too old now and no longer supported." + " <br><br> " + "Latest version is available" + " " + "with more features."));
                            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store details URI for the app before dismissing
                                    // and finishing.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adyog.truevpn")));
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } catch (Exception ex) {
                ex.fillInStackTrace();
                FirebaseCrash.report(ex);
            }
        } else {
            checkNetworkConnection();
        }
    }

    /**
     * commitAllowingStateLoss lets the swap happen from a database callback even after the
     * activity state was saved, where commit would throw IllegalStateException. The new fragment
     * has no arguments, so it starts with its default fields.
     */
    public void initFragment() {
        try {
            Fragment startFragment = new GridFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.l3, startFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Shows the progress view in place of the list and a dialog whose button only dismisses it;
     * called whenever connectivity is missing.
     */
    public void checkNetworkConnection() {
        mProgressLayout.setVisibility(View.VISIBLE);
        mVpnLayout.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("No Internet Connection");
        builder.setMessage("Make sure your device is connected to the internet.");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Loads the list at once if storage access is already granted; otherwise asks for it, and the
     * answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void storagePermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initFireBase();
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            }
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // A single permission was requested, so grantResults holds one result; denial
                // leaves the list unloaded.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initFireBase();
                } else {
                    Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                }
            }
            // Ends the permission case so it does not fall through to the superclass call.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers for connectivity, state and byte-count callbacks and binds the service each time
     * the screen returns; onPause undoes each of these except the connectivity listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ICSOpenVPNApplication.getInstance().setConnectivityListener(this);
        VpnStatus.addStateListener(MainActivity.this);
        VpnStatus.addByteCountListener(MainActivity.this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if it is not running, so mService is available for
        // stopping the VPN on sign-out.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeStateListener(MainActivity.this);
        // Paired with the bind in onResume, so each bind is released before the next one.
        unbindService(mConnection);
    }

    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Plays the toolbar intro once, on the first menu creation after pendingIntroAnimation was
        // raised.
        if (pendingIntroAnimation) {
            pendingIntroAnimation = false;
            startIntroAnimation();
        }
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // The passed flag is ignored and connectivity is checked again; losing the network brings
        // back the progress view and the dialog. Once it returns, servers that were never loaded
        // load now (when storage access is granted), and loaded ones show again.
        if (ConnectivityReceiver.isConnected()) {
            if (ref == null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    initFireBase();
                }
            } else {
                mVpnLayout.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);
            }
        } else {
            checkNetworkConnection();
        }
    }

    @Override
    public void updateState(String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    // Stored for the adapter and onChildRemoved, which test the text for
                    // "Connected".
                    mLastStatusMessage = getString(localizedResId);
                    if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                        mDisplayBytecount = true;
                        // Only the first LEVEL_CONNECTED after arming raises mdisplay, so repeated
                        // connected updates do not add extra records.
                        if (byteCount) {
                            byteCount = false;
                            mdisplay = true;
                        }
                    } else if (level == VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED) {
                        mDisplayBytecount = false;
                        mVpnName.setText("  VPN is Paused");
                        Drawable img;
                        img = getResources().getDrawable(R.drawable.ic_lock_outline_black_18dp);
                        mVpnName.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                        mTextConnecting.setText(Html.fromHtml("Your connection is secure and " + "<br>" + "anonymous"));
                    } else {
                        mDisplayBytecount = false;
                        mVpnName.setText("  VPN is OFF");
                        Drawable img;
                        img = getResources().getDrawable(R.drawable.ic_lock_open_black_18dp);
                        mVpnName.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                        mTextConnecting.setText("Please tap a location to connect");
                        mCardConnectionStatus.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mDisplayBytecount) {
            if (mdisplay) {
                SharedPreferences prefss = getSharedPreferences("Prefss", MODE_PRIVATE);
                // push().getKey() makes a unique, time-ordered key on the device without a server
                // round-trip; it stays in the field so later disconnected records use the same
                // session key.
                key = (mDatabase.child("ConnectionStatus").child(unique_id)).push().getKey();
                WriteConnecteduser(mUserName, mUserEmail, current_seconds,connectedCountry, key);
                SharedPreferences.Editor editor = prefss.edit();
                editor.putString("unique_id", unique_id);
                editor.putString("Connected_country_name",connectedCountry);
                // diffIn and diffOut are the bytes since the previous callback, not totals, so
                // only the latest step is saved.
                editor.putString("inval",String.valueOf(diffIn));
                editor.putString("outval",String.valueOf(diffOut));
                editor.putString("key",key);
                editor.putString("userName", mUserName);
                editor.putString("email", mUserEmail);
                editor.commit();
                mdisplay = false;
            }
        } else {
            // Every call writes to the same Disconnected/<key> path, and setValue replaces what
            // was there, so the record keeps the last callback's counts. Before the first
            // connection key is null and nothing is written.
            Writedisconnecteduser(unique_id, mUserName, mUserEmail, current_seconds, connectedCountry, String.valueOf(diffIn), String.valueOf(diffOut), key);
        }
    }

    /**
     * Writes to Statistics/ConnectionStatus/<unique_id>/Connected/<key> only when a session key
     * exists; sessionid is passed that same key.
     */
    private void WriteConnecteduser(String userName, String email, String date, String connectedto, String sessionid) {
        try {
            if (key != null) {
                UserInformation user = new UserInformation(userName, email, date, connectedto, sessionid);
                mDatabase.child("VersionOne/Android/Statistics/ConnectionStatus").child(unique_id).child("Connected").child(key).setValue(user);
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Mirrors WriteConnecteduser under Disconnected, adding the download and upload byte counts;
     * the null-key check skips writes before any session has started.
     */
    private void Writedisconnecteduser(String deviceid, String username, String email, String date, String disconnectd, String downloadbytes, String uploadbytes, String sessionid) {
        try {
            if (key != null) {
                UserInformation user = new UserInformation(deviceid, username, email, date, disconnectd, downloadbytes, uploadbytes, sessionid);
                mDatabase.child("VersionOne/Android/Statistics/ConnectionStatus").child(unique_id).child("Disconnected").child(key).setValue(user);
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Shifts the toolbar up by 56 dp, the height of a standard action bar, then slides it back to
     * 0 over ANIM_DURATION_TOOLBAR after a 300 ms delay.
     */
    private void startIntroAnimation() {
        int actionbarSize = Utils.dpToPx(56);
        toolbar.setTranslationY(-actionbarSize);
        toolbar.animate()
                .translationY(0)
                .setDuration(ANIM_DURATION_TOOLBAR)
                .setStartDelay(300);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_Settings) {
            Intent settingScreen = new Intent(this, SettingsActivity.class);
            if (positionVpn == -1) {
                settingScreen.putExtra("settingsImages", "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/TrueVPNBackGround%2Fblurview.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
            } else {
                // positionVpn indexes mVpnDetailList, so it must still be in range of the current
                // list.
                settingScreen.putExtra("settingsImages", mVpnDetailList.get(positionVpn).get("backgroundImage"));
            }
            startActivity(settingScreen);
        } else if (id == R.id.nav_manage) {
            if (VpnStatus.isVPNActive()) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.title_cancel);
                    builder.setMessage("By signing out your vpn connection will " +
                            "be disconnected.");
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Marks the profile disconnected before stopping, then stops through
                            // the bound service's management interface only when both are
                            // available.
                            ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
                            if (mService != null && mService.getManagement() != null) {
                                mService.getManagement().stopVPN(false);
                            }
                            signOutLogin();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    FirebaseCrash.report(ex);
                }
            } else {
                signOutLogin();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Saves the login flags to default preferences, then signs out when the "Key_SignOut" extra or
     * the "AuthName" saved in "Prefs" holds either recognised value, the extra being checked
     * first. A missing AuthName reads as "Null" and matches neither.
     */
    public void signOutLogin() {
        SharedPreferences mUserSign = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mUserSigns = mUserSign.edit();
        mUserSigns.putString("userFirstLogin", "false");
        mUserSigns.putString("userMainLogin", "connectMain");
        mUserSigns.commit();
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (key_SignOut.equals("Gmail") || prefs.getString("AuthName", "Null").equals("Gmail")) {
            FirebaseAuth.getInstance().signOut();
            Intent mSignIn = new Intent(this, SignInActivity.class);
            mSignIn.putExtra("sign_Out", "Gmail");
            // NEW_TASK with CLEAR_TASK replaces the whole back stack with the sign-in screen, so
            // Back cannot return here.
            mSignIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mSignIn);
            finish();
        } else if (key_SignOut.equals("Oauth") || prefs.getString("AuthName", "Null").equals("Oauth")) {
            FirebaseAuth.getInstance().signOut();
            Intent mSignIn = new Intent(this, SignInActivity.class);
            mSignIn.putExtra("sign_Out", "Oauth");
            mSignIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mSignIn);
            finish();
        }
    }

    /**
     * Static nested fragment showing the server list as a four-column tile grid; it reads and
     * writes the outer class's static fields and binds its own service connection to stop the VPN
     * from its dialogs.
     */
    public static class GridFragment extends Fragment implements VpnStatus.StateListener {
        /**
         * Tile drawables picked by list position, not by country; it holds eight entries.
         */
        int images[] = {R.drawable.australia, R.drawable.belgium, R.drawable.brazil,
                R.drawable.germany, R.drawable.japan, R.drawable.usa, R.drawable.irelands, R.drawable.singapore};
        /**
         * mVpnServerStatus picks whether initConnection animates the status card out;
         * animationRecycler lets a tile tap through and is cleared until a dialog button sets it
         * again; mStatusCard allows the card click to connect once per fragment.
         */
        boolean mVpnServerStatus, animationRecycler, mStatusCard;
        protected OpenVPNService mService;
        Animation slideIn, slideOut;
        String actionTitle = "DUMMY ACTION";
        Bitmap imageBitmap = null;
        String transText = "";
        LockableRecyclerView mRecyclerView;
        VpnProfileRecyClerListAdapter mVpnListAdapter;

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.grid_fragment, container, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                OpenVPN = bundle.getString("TRANS_NAME");
                actionTitle = bundle.getString("ACTION");
                imageBitmap = bundle.getParcelable("IMAGE");
                transText = bundle.getString("TRANS_TEXT");
                positionVpn = Integer.parseInt(bundle.getString("Trans_text"));
            }
            // Scans every stored profile and keeps the last whose string form contains OpenVPN.
            for (int s = 0; s < getPM().getProfiles().size(); s++) {
                if (getPM().getProfiles().toArray()[s].toString().contains(OpenVPN)) {
                    profile = (VpnProfile) getPM().getProfiles().toArray()[s];
                }
            }
            animationRecycler = true;
            mRecyclerView = (LockableRecyclerView) v.findViewById(R.id.mCleaniness);
            mRecyclerView.addItemDecoration(new MarginDecoration(getActivity()));
            mRecyclerView.setHasFixedSize(true);
            // Four tiles per row; vertical scrolling is turned off through LockableRecyclerView,
            // so every tile must fit on screen.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            mVpnListAdapter = new VpnProfileRecyClerListAdapter();
            mRecyclerView.enableVerticalScroll(false);
            slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout);
            // This adapter receives the Details list and inflater that the row code needs, and it
            // is the one attached to the grid.
            mVpnListAdapter = new VpnProfileRecyClerListAdapter(getActivity(), get_VPN_Server());
            mRecyclerView.setAdapter(mVpnListAdapter);
            return v;
        }

        @Override
        public void updateState(String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        {
                            // Overwrites the activity's status text with the last clean log
                            // message, which is what the bind code then tests.
                            mLastStatusMessage = VpnStatus.getLastCleanLogMessage(getActivity());
                            mVpnListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds one Details per listed server: the country name, the drawable at the same index
         * of images, and the background URL. With three servers the third tile gets images[2].
         */
        public List<Details> get_VPN_Server() {
            List<Details> vpnServers = new ArrayList<>();
            for (int i = 0; i < mVpnDetailList.size(); i++) {
                Details vpnServer = new Details();
                vpnServer.group = mVpnDetailList.get(i).get("CountryLong");
                vpnServer.drawable = images[i];
                vpnServer.drawableBg = mVpnDetailList.get(i).get("backgroundImage");
                vpnServers.add(vpnServer);
            }
            return vpnServers;
        }

        private ProfileManager getPM() {
            return ProfileManager.getInstance(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            VpnStatus.addStateListener(this);
            Intent intent = new Intent(getActivity(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onPause() {
            super.onPause();
            getActivity().unbindService(mConnection);
            VpnStatus.removeStateListener(this);
        }

        private ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                mService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mService = null;
            }
        };

        /**
         * Adapter for the tiles; it also owns the connect, reconnect and disconnect dialogs and
         * the move to ConnectionFragment.
         */
        public class VpnProfileRecyClerListAdapter extends RecyclerView.Adapter<VpnProfileRecyClerListAdapter.CustomViewHolder> {
            private LayoutInflater mInflater;
            private Context mContext;
            /**
             * Empty by default, so the no-argument constructor yields a grid with zero items.
             */
            List<Details> data_collection = Collections.emptyList();
            CustomViewHolder mHolder;
            String trans = "name";

            public VpnProfileRecyClerListAdapter(Context context, List<Details> data_collection) {
                this.mInflater = LayoutInflater.from(context);
                this.data_collection = data_collection;
                this.mContext = context;
            }

            public VpnProfileRecyClerListAdapter() {
            }

            @Override
            public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // mInflater is set only by the two-argument constructor, which the attached
                // adapter uses.
                View root = mInflater.inflate(R.layout.list_ceanliness, parent, false);
                mHolder = new CustomViewHolder(root);
                return mHolder;
            }

            @Override
            public void onBindViewHolder(final CustomViewHolder holder, final int position) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.mCountryImage.setTransitionName("trans_image" + position);
                    trans = holder.mCountryImage.getTransitionName();
                    if (OpenVPN.equals(trans)) {
                        holder.mCountryImage.setTransitionName(OpenVPN);
                    }
                }
                // The connect card shows as soon as any tile binds.
                mCardAnimation.setVisibility(View.VISIBLE);
                holder.mCountryName.setText(data_collection.get(position).group);
                holder.mCountryImage.setImageResource(data_collection.get(position).drawable);
                SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", MODE_PRIVATE);
                // The saved position defaults to 1, so with nothing saved the second tile is the
                // candidate. Trace: positionVpn 2 saved and status "Connected": tile 2 is filled
                // with colorSelectedVpn, the header reads "VPN is ON" and the status card names
                // that country.
                if (ProfileManager.getLastConnectedVpn() == profile || position == prefs.getInt("positionVpn", 1)) {
                    if (mLastStatusMessage.contains("Connected") || mLastStatusMessage.equals("VPN pause requested by vpnProfileModel")) {
                        if (position == prefs.getInt("positionVpn", 1)) {
                            // The holder mutated this background, so the colour changes only this
                            // tile.
                            GradientDrawable backgroundGradient = (GradientDrawable) holder.mTileLayout.getBackground();
                            // connectedCountry comes from the "Prefs" store and feeds both the
                            // server filter in onChildAdded and the session records.
                            connectedCountry = prefs.getString("ipnamecorrect", "null");
                            backgroundGradient.setColor(getResources().getColor(R.color.colorSelectedVpn));
                            backgroundGradient.setStroke(3, getResources().getColor(R.color.colorSelectedVpn));
                            mVpnName.setVisibility(View.VISIBLE);
                            mVpnName.setText("  VPN is ON");
                            // Loads the server background as a 300x240 bitmap and sets it on the
                            // coordinator layout when it arrives, after the bind has returned.
                            Glide.with(mContext)
                                    .load(data_collection.get(position).drawableBg)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>(300, 240) {
                                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                            Drawable dble = new BitmapDrawable(mContext.getResources(), resource);
                                            mBackGroundImage.setBackground(dble);
                                        }
                                    });
                            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_black_18dp);
                            mVpnName.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                            mTextConnecting.setText(Html.fromHtml("Your connection is secure and " + "<br>" + "anonymous"));
                            mCardConnectionStatus.setVisibility(View.VISIBLE);
                            // Reads the static list, which has the same order as data_collection
                            // when the fragment was built.
                            mCountryConnectionStatus.setText("Connected to " + mVpnDetailList.get(position).get("CountryLong"));
                        } else {
                            // Holders are reused, so a tile that is not the connected one must be
                            // reset to transparent with a white stroke or it would keep an earlier
                            // highlight.
                            GradientDrawable backgroundGradient = (GradientDrawable) holder.mTileLayout.getBackground();
                            backgroundGradient.setColor(Color.parseColor("#00000000"));
                            holder.mCountryName.setTextColor(Color.parseColor("#FFFFFF"));
                            backgroundGradient.setStroke(3, Color.parseColor("#FFFFFF"));
                        }
                    } else {
                        // Candidate tile, but the status is neither connected nor paused, so it
                        // gets the plain look.
                        GradientDrawable backgroundGradient = (GradientDrawable) holder.mTileLayout.getBackground();
                        backgroundGradient.setColor(Color.parseColor("#00000000"));
                        holder.mCountryName.setTextColor(Color.parseColor("#FFFFFF"));
                        backgroundGradient.setStroke(3, Color.parseColor("#FFFFFF"));
                    }
                } else {
                    // Neither the last connected profile nor the saved position, so the plain look
                    // applies.
                    GradientDrawable backgroundGradient = (GradientDrawable) holder.mTileLayout.getBackground();
                    backgroundGradient.setColor(Color.parseColor("#00000000"));
                    holder.mCountryName.setTextColor(Color.parseColor("#FFFFFF"));
                    backgroundGradient.setStroke(3, Color.parseColor("#FFFFFF"));
                }
                // The listener is set again on every bind, so the one from the last bound holder
                // wins. It connects that holder's tile, and mStatusCard lets it fire once per
                // fragment instance.
                mCardAnimation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While a VPN is active the card click does nothing; otherwise it connects
                        // once.
                        if (VpnStatus.isVPNActive() == true) {
                        } else {
                            if (mStatusCard == false) {
                                intVPNConnection(position, holder.mCountryImage, holder.mTileLayout);
                                mStatusCard = true;
                            }
                        }
                    }
                });
            }

            /**
             * One tile per Details in the snapshot.
             */
            @Override
            public int getItemCount() {
                return data_collection.size();
            }


            /**
             * Hides the cards, animating the status card out only on reconnect, and sets fade and
             * shared-element transitions on Lollipop and later. It draws the tile into a bitmap,
             * sends it as PNG bytes with the config, country and position, and replaces this grid
             * with ConnectionFragment. The tile must already be laid out, since createBitmap
             * throws on a zero width or height.
             */
            public void initConnection(int lastposition, ImageView mCountryImage, RelativeLayout mLayout) {
                String imageTransitionName = "";
                ConnectionFragment endFragment = new ConnectionFragment();
                if (mVpnServerStatus) {
                    mCardAnimation.setVisibility(View.GONE);
                    mCardAnimation.startAnimation(slideOut);
                    mCardConnectionStatus.setVisibility(View.GONE);
                    mCardConnectionStatus.startAnimation(slideOut);
                } else {
                    mCardAnimation.setVisibility(View.GONE);
                    mCardAnimation.startAnimation(slideOut);
                    mCardConnectionStatus.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.sharedtransistion));
                    setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));
                    endFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.sharedtransistion));
                    endFragment.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));
                    imageTransitionName = mCountryImage.getTransitionName();
                }
                Bitmap bitmap = Bitmap.createBitmap(mLayout.getWidth(), mLayout.getHeight(), Bitmap.Config.ARGB_8888);
                mLayout.draw(new Canvas(bitmap));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] b = byteArrayOutputStream.toByteArray();
                Bundle bundle = new Bundle();
                bundle.putString("TRANS_NAME", imageTransitionName);
                bundle.putByteArray("key", b);
                bundle.putString("TRANS_TEXT", String.valueOf(lastposition));
                bundle.putString("OpenVPN64", mVpnDetailList.get(lastposition).get("url"));
                bundle.putString("CountryName", mVpnDetailList.get(lastposition).get("CountryLong"));
                // The country image's drawable must be a BitmapDrawable for this cast to succeed.
                bundle.putParcelable("IMAGE", ((BitmapDrawable) mCountryImage.getDrawable()).getBitmap());
                endFragment.setArguments(bundle);
                // A fragment's getFragmentManager is the manager that holds it, so replacing l3
                // swaps out this grid itself.
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.l3, endFragment).addSharedElement(mCountryImage, imageTransitionName).commit();
            }

            /**
             * Active VPN and the saved tile: offer reconnect or disconnect. Active VPN and another
             * tile: ask to switch. No active VPN: connect straight away.
             */
            public void intVPNConnection(int position, ImageView mCountry, RelativeLayout mLayout) {
                if (VpnStatus.isVPNActive()) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", MODE_PRIVATE);
                    if (position == prefs.getInt("positionVpn", 1)) {
                        reConnectDialog(position, mCountry, mLayout);
                    } else {
                        connectDialog(position, mCountry, mLayout);
                    }
                } else {
                    initConnection(position, mCountry, mLayout);
                }
            }

            /**
             * No only re-enables taps. Reconnect stops the current VPN and starts the same server
             * again with the status card animated out. Disconnect stops it and rebinds the tiles
             * so the highlight clears. Touching outside does not close it.
             */
            public void reConnectDialog(final int position, final ImageView mCountryImage, final RelativeLayout mLayout) {
                try {
                    AlertDialog builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_cancel)
                            .setMessage(R.string.cancel_connection_query)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    animationRecycler = true;
                                }
                            }).setNeutralButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mVpnServerStatus = true;
                                    ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
                                    if (mService != null && mService.getManagement() != null) {
                                        mService.getManagement().stopVPN(false);
                                    }
                                    initConnection(position, mCountryImage, mLayout);
                                    animationRecycler = true;
                                }
                            }).setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
                                    if (mService != null && mService.getManagement() != null) {
                                        mService.getManagement().stopVPN(false);
                                    }
                                    animationRecycler = true;
                                    mVpnListAdapter.notifyDataSetChanged();
                                }
                            }).create();
                    // The dialog's buttons can be fetched only once it is shown, so their size and
                    // colour are set in the show listener.
                    builder.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextSize(13);
                            positiveButton.setTextColor(Color.RED);
                            Button negativeButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextSize(13);
                            Button neutralButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                            neutralButton.setTextSize(13);

                        }
                    });
                    builder.setCanceledOnTouchOutside(false);
                    builder.show();
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    FirebaseCrash.report(ex);
                }
            }

            /**
             * Confirms a move to another server: Yes stops the current VPN and starts the chosen
             * one without animating the status card; No only re-enables taps.
             */
            public void connectDialog(final int position, final ImageView mCountryImage, final RelativeLayout mLayout) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.title_reconnect_cancel);
                    builder.setMessage(R.string.cancel_reconnect_query);
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            animationRecycler = true;
                        }
                    });
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mVpnServerStatus = false;
                            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
                            if (mService != null && mService.getManagement() != null) {
                                mService.getManagement().stopVPN(false);
                            }
                            initConnection(position, mCountryImage, mLayout);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    FirebaseCrash.report(ex);
                }
            }

            /**
             * Holds one tile's views; the tile itself is the click target.
             */
            class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                TextView mCountryName;
                ImageView mCountryImage;
                RelativeLayout mTileLayout;
                public View root;

                public CustomViewHolder(View itemView) {
                    super(itemView);
                    this.root = itemView;
                    // The layout background must be a GradientDrawable, since the bind code casts
                    // it to one.
                    mTileLayout = (RelativeLayout) itemView.findViewById(R.id.floatButton);
                    // Each tile colours its own background; without mutate() all tiles share one.
                    mTileLayout.getBackground().mutate();
                    mCountryName = (TextView) itemView.findViewById(R.id.countryNameText);
                    mCountryImage = (ImageView) itemView.findViewById(R.id.countryImage);
                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {
                    if (animationRecycler) {
                        positionVpn = getAdapterPosition();
                        positions = getAdapterPosition();
                        long currentseconds = System.currentTimeMillis() / 1000L;
                        current_seconds = String.valueOf(currentseconds);
                        intVPNConnection(getAdapterPosition(), mCountryImage, mTileLayout);
                        animationRecycler = false;
                        mdisplay = true;
                        byteCount = true;
                    }
                }
            }
        }
    }
}
