/*
 * Base activity for the app's screens: it owns a periodic resync thread, the options menu, a
 * waiting overlay, dialogs and an in-memory bitmap cache. onCreate builds a thread but does not
 * start it; a subclass starts it through startBackgroundSyncThread. Each tick sleeps
 * Globals.RESYNC_TIMER, skips the tick while paused, and posts a message to handler, which calls
 * the overridable onSyncTick on the UI thread. The lifecycle callbacks set the volatile isRunning
 * and isPausing flags that the thread reads. A failed connection shows a retry dialog that calls
 * the overridable retryConnexion.
 */
package fr.welrara.www.welrara.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welrara.www.welrara.Fragments.SettingsFragment;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.R;

import java.io.FileInputStream;
import java.io.IOException;

public class ActivityTemplate extends ActionBarActivity {
    /**
     * Volatile because the UI thread writes it and the resync thread reads it; only onDestroy
     * clears it.
     */
    private volatile boolean isRunning = true;
    private volatile boolean isPausing = false;
    private boolean isDestroyed = false;

    private Thread background;
    /**
     * Guards against a second Thread.start on the same thread object, which would throw
     * IllegalThreadStateException.
     */
    private boolean bgSyncStarted = false;

    /**
     * Keys are image names, the same ones loadBitmap uses to build file names; entries are sized
     * in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    protected boolean isMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("mydebug", "!!!!!!!!!!!!!!!!!!! onCreate !!!!!!!!!!!!!!!!!!!");

        // Each pass sleeps before it posts, so the first tick comes one full interval after the
        // thread starts.
        background = new Thread(new Runnable() {
            public void run() {
                try {
                    while (isRunning) {
                        Thread.sleep(Globals.RESYNC_TIMER);
                        // While paused the tick is skipped; the thread goes on until onDestroy.
                        if (isPausing) continue;
                        Log.d("mydebug", "------------RESYNC------------");

                        // The handler never reads the "RESYNC" entry; any message it receives
                        // triggers a tick.
                        Message myMessage = handler.obtainMessage();
                        Bundle messageBundle = new Bundle();
                        messageBundle.putInt("RESYNC", 1);
                        myMessage.setData(messageBundle);
                        handler.sendMessage(myMessage);
                    }
                } catch (Throwable t) {
                }
            }
        });

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: with a 64 MB heap, maxMemory is 65536 KB and cacheSize is 8192 KB. A 100x100
        // ARGB_8888 bitmap is 40000 bytes, which counts as 39 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        isRunning = true;
        isPausing = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("mydebug", "!!!!!!!!!!!!!!!!!!! onStop !!!!!!!!!!!!!!!!!!!");
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        // onPause has already set isPausing by this point, so the tick in progress is skipped and
        // the loop exits on its next check, up to one interval later.
        isRunning = false;
        super.onDestroy();
        Log.d("mydebug", "!!!!!!!!!!!!!!!!!!! onDestroy !!!!!!!!!!!!!!!!!!!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPausing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPausing = false;
        // Runs one tick at once on return instead of waiting for the next timer, but only after
        // the sync thread has been started.
        if (bgSyncStarted) onSyncTick();
    }

    /**
     * Created during construction on the main thread, so with no Looper argument it handles
     * messages on the UI thread, where onSyncTick can touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onSyncTick();
        }
    };

    /**
     * Default hook does nothing; subclasses override it to refresh their data.
     */
    protected void onSyncTick() {
    }

    protected void startBackgroundSyncThread() {
        if (! bgSyncStarted) {
            bgSyncStarted = true;
            background.start();
        }
    }

    /**
     * Default does nothing; subclasses override it to repeat the request that failed.
     */
    protected void retryConnexion() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The "Debug" item, with id 100, is added only when Globals.user_id is 1.
        if (Globals.user_id == 1) menu.add(Menu.NONE, 100, Menu.NONE, "Debug");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings are shown over android.R.id.content on the framework back stack, so
            // onBackPressed removes them.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).addToBackStack(null).commit();
            return true;
        }
        switch (item.getItemId()) {
            // After launching DebugActivity this still falls through to the superclass call, so
            // its return value is the method's result.
            case 100:
                Intent intent = new Intent(this, DebugActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Checks only the framework fragment manager, which holds the settings and score picker
        // screens; the activity closes only when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The result code is passed on, but the dialog text does not use it.
     */
    public void connexionFailed(int result) {
        Log.d("mydebug", "Connexion internet impossible");
        showConnexionFailedDialog(result);
    }

    protected void showConnexionFailedDialog(int result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Connexion internet impossible");
        builder.setMessage("Echec de connexion au serveur. Vérifiez votre connexion internet, puis réessayez.");

        builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                retryConnexion();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns without doing anything on layouts that have no waitLayout. Only an exactly empty msg
     * hides the message line.
     */
    public void showWaiting(Boolean backgroundTransparent, int gravity, String msg) {
        LinearLayout waitLayout = (LinearLayout)findViewById(R.id.waitLayout);
        if (waitLayout == null) return;
        TextView waitMsg = (TextView)findViewById(R.id.waitMsg);
        if (!"".equals(msg)) {
            waitMsg.setText(msg);
            waitMsg.setVisibility(View.VISIBLE);
        }
        else {
            waitMsg.setVisibility(View.GONE);
        }
        waitLayout.setGravity(gravity);
        if (backgroundTransparent) {
            // 0xffffff has alpha 0, so the overlay is fully transparent; 0xc0808080 is grey at
            // alpha 192 of 255.
            waitLayout.setBackgroundColor(0xffffff);
        }
        else {
            waitLayout.setBackgroundColor(0xc0808080);
        }
        waitLayout.setVisibility(View.VISIBLE);
    }

    public void hideWaiting() {
        LinearLayout waitLayout = (LinearLayout)findViewById(R.id.waitLayout);
        if (waitLayout == null) return;
        waitLayout.setVisibility(View.GONE);
    }

    public void showAlertDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key wins; a later put with the same key is ignored.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void loadBitmap(String imageKey, ImageView imageView) {
        Bitmap bitmap = getBitmapFromMemCache(imageKey);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        else {
            // Reads key + ".png" from the app's private file storage; try-with-resources closes
            // the stream on both paths.
            try (FileInputStream fis = getApplicationContext().openFileInput(imageKey + ".png")) {
                bitmap = BitmapFactory.decodeStream(fis);
                // A file that does not decode draws nothing and is not cached.
                if (bitmap != null) addBitmapToMemoryCache(imageKey, bitmap);
                imageView.setImageBitmap(bitmap);
            }
            catch (IOException e) {
                // A missing file (FileNotFoundException is an IOException) caches a 1x1 ALPHA_8
                // placeholder under the key, so later calls skip the file until the cache evicts
                // it.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                addBitmapToMemoryCache(imageKey, bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
