/*
 * Holds the helpers shared by the tests and the run. start launches the editor with the photo as
 * the intent's data. settle then pumps the main looper, polling isBusy, until the download
 * spinners, the processing flag and the progress dialog stay idle for ten polls in a row. The
 * other helpers make a test photo, send touch events, read the shown bitmap and register a share
 * target with the shadow package manager.
 */
package com.cydelor.makeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydelor.base.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The Android host's part, for the start and the tests: starts the editor as the app does and
 * runs the main looper until the editor's worker threads are done.
 */
public class EditorHost {
    public static MakeupActivity start(File photo, boolean mirror) {
        // A null photo gives an intent with no data, which OpenPhotoTest expects to close the
        // editor.
        Intent intent = new Intent(Intent.ACTION_VIEW, photo == null ? null : Uri.fromFile(photo));
        intent.putExtra("mirror", mirror);
        // A new Robolectric application each run: the editor hands the config its context.
        AppConfig.getInstance().appContext = null;
        // setup() takes the activity through create, start and resume, so its first pass may
        // already be running when settle begins.
        MakeupActivity activity = Robolectric.buildActivity(MakeupActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the main looper until no pass, download or progress dialog is pending, then 2 s on. */
    public static void settle(Activity activity) {
        // Stops after 20 s of wall time, so a hung worker ends the wait rather than the run. Ten
        // quiet polls 50 ms apart mean at least half a second idle.
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            // Any busy poll resets the count, so the quiet polls must be consecutive.
            quiet = isBusy(activity) ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Moves the looper clock on by 2 s, so messages posted with delays up to that run before
        // the caller looks at the screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The host app's share page belongs to another app: only its entry is registered, taking content Uris. */
    public static ComponentName registerSharePage(Context context) {
        ComponentName page = new ComponentName("com.cam001.selfie", "com.cam001.share.MakeupShareActivity");
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("content");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(page, filter);
        return page;
    }

    /** A user's finger on a view, at a point of the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. The event is dispatched synchronously,
        // and the looper then runs whatever it posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A 400x300 grey JPEG with a black band at its left edge; its default face box is (125,75)-(275,225). */
    public static File photo(File dir) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to the 40 px left strip. The mirror test looks for that band
        // on the right after a flip.
        canvas.clipRect(0, 0, 40, 300);
        canvas.drawColor(Color.BLACK);
        File file = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The picture the editor shows. */
    public static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_display)).getDrawable()).getBitmap();
    }

    private static boolean isBusy(Activity activity) {
        // Only the editor has work to wait for; a finishing activity counts as idle so settle can
        // end.
        if (!(activity instanceof MakeupActivity) || activity.isFinishing()) return false;
        MakeupActivity editor = (MakeupActivity) activity;
        ViewGroup list = (ViewGroup) editor.findViewById(R.id.rv_makeup);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.pb_download).getVisibility() == View.VISIBLE) return true;
        }
        return editor.processing || (editor.progressDialog != null && editor.progressDialog.isShowing());
    }
}
