/*
 * Drives the editor as a script built from system properties. run opens -Dphoto. Then, for each
 * comma-separated entry of -Dactions, it performs the action with act, waits with settle and calls
 * follow. Finally report prints the screen state and saves a PNG. follow keeps current on the
 * activity in front: it builds the face-point screen when asked for it and remembers the caller
 * and request code. When that screen finishes, follow hands its result back, and any other started
 * activity gets an empty OK result at once.
 */
package com.cydelor.makeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelor.base.AppConfig;
import com.cydelor.makeup.face.MKFacePointActivity;
import com.cydelor.util.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (not a test: mvn test skips it). Opens -Dphoto in the editor, plays the user's
 * -Dactions, prints what the screen shows and writes it to -Dscreen as PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupRun {
    /**
     * The activity that actions and the report work on; follow and restart replace it.
     */
    private Activity current;
    /**
     * The editor waiting for the face-point screen, with its request code in callerRequest; null
     * while no such screen is open.
     */
    private Activity caller;
    private int callerRequest;

    @Test
    public void run() throws Exception {
        // With -Dshare, sharing is switched on and a share page taking content Uris is registered,
        // so the editor's share intent has an activity to resolve to.
        if (Boolean.getBoolean("share")) {
            AppConfig.getInstance().shareEnabled = true;
            EditorHost.registerSharePage(RuntimeEnvironment.getApplication());
        }
        String photo = System.getProperty("photo");
        current = EditorHost.start(photo == null ? null : new File(photo), Boolean.getBoolean("mirror"));
        // The first launch may already have asked for the face-point screen, for example when no
        // face is found.
        follow();
        // Blank entries, such as one left by a trailing comma, are skipped. Each action is trimmed
        // and split on colons, so item:1 becomes [item, 1].
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.trim().isEmpty()) continue;
            System.out.println("> " + action.trim());
            act(action.trim().split(":"));
            EditorHost.settle(current);
            follow();
        }
        report();
    }

    /** Starts the activities that the current one asked for, and hands their results back. */
    private void follow() {
        // Loops because returning to the editor can trigger new starts. It returns only when
        // nothing new was started and no open face-point screen has finished.
        while (true) {
            ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(MKFacePointActivity.class.getName())) {
                caller = current;
                callerRequest = started.requestCode;
                current = Robolectric.buildActivity(MKFacePointActivity.class, started.intent).setup().get();
            } else if (started != null) {
                System.out.println("opened " + started.intent.getComponent().flattenToShortString() + " with " + started.intent.getData());
                // Other targets are only printed and never built. The caller gets RESULT_OK with
                // an empty intent straight away.
                shadowOf(current).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());
            } else if (current.isFinishing() && caller != null) {
                shadowOf(caller).callOnActivityResult(callerRequest, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                current = caller;
                caller = null;
                EditorHost.settle(current);
            } else {
                return;
            }
        }
    }

    private View view(String name) {
        // Resolves a layout id by name, so actions use the names from the layouts.
        int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog that contains the id wins, so tap:back_dialog_confirm presses the
        // dialog's button rather than a view beneath it.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) return dialog.findViewById(id);
        return current.findViewById(id);
    }

    private void act(String[] action) {
        View decor = current.getWindow().getDecorView();
        switch (action[0]) {
            case "tap": // tap:<view id>
                view(action[1]).performClick();
                break;
            case "item": { // item:<position in the pack list>
                RecyclerView list = (RecyclerView) view("rv_makeup");
                list.findViewHolderForAdapterPosition(Integer.parseInt(action[1])).itemView.performClick();
                break;
            }
            case "seek": { // seek:<progress>, a drag of the slider's thumb, then release
                SeekBar seek = (SeekBar) view("makeup_seek");
                // Maps progress to an x inside the track. With a 500 px track, left padding 20 and
                // max 100, progress 40 lands at 20 + 500·40/100 = 220.
                float width = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
                float from = seek.getPaddingLeft() + width * seek.getProgress() / seek.getMax();
                float to = seek.getPaddingLeft() + width * Integer.parseInt(action[1]) / seek.getMax();
                // Down on the thumb's current spot, a move to the target, then an up that releases
                // the slider, as onStopTrackingTouch does in PickPackTest.
                EditorHost.touch(seek, MotionEvent.ACTION_DOWN, from, seek.getHeight() / 2f);
                EditorHost.touch(seek, MotionEvent.ACTION_MOVE, to, seek.getHeight() / 2f);
                EditorHost.touch(seek, MotionEvent.ACTION_UP, to, seek.getHeight() / 2f);
                break;
            }
            case "hold": // hold:<view id>, a finger kept down
            case "release": { // release:<view id>
                View view = view(action[1]);
                // hold sends only ACTION_DOWN and leaves the view pressed until a later release
                // sends ACTION_UP. The compare button can therefore stay held when the report is
                // taken.
                EditorHost.touch(view, action[0].equals("hold") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
                break;
            }
            case "touch": { // touch:<x>x<y>, a tap at that pixel of the screen
                String[] xy = action[1].split("x");
                // Sent to the decor view, so the coordinates are window pixels and the event goes
                // to whichever view lies there.
                EditorHost.touch(decor, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                EditorHost.touch(decor, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "drag": { // drag:<view id>:<x>x<y>, moves that view to that pixel of the screen
                View view = view(action[1]);
                String[] xy = action[2].split("x");
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // Converts the target into the view's own coordinates. A view at (100, 200) in the
                // window, dragged to 150x260, gets a move to (50, 60).
                float x = Float.parseFloat(xy[0]) - at[0];
                float y = Float.parseFloat(xy[1]) - at[1];
                EditorHost.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
                EditorHost.touch(view, MotionEvent.ACTION_MOVE, x, y);
                EditorHost.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
                break;
            }
            case "back":
                current.onBackPressed();
                break;
            case "restart": // the editor is closed and the same photo opened again
                // The old activity finishes and a new one starts on the same file path with
                // -Dmirror, so it picks up whatever the editor stored.
                current.finish();
                current = EditorHost.start(current.getIntent().getData() == null ? null
                        : new File(current.getIntent().getData().getPath()), Boolean.getBoolean("mirror"));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action[0]);
        }
    }

    private void report() throws Exception {
        System.out.println("screen: " + current.getClass().getSimpleName()
                + (current.isFinishing() ? ", closed with result " + shadowOf(current).getResultCode() : ""));
        if (current instanceof MakeupActivity) {
            RecyclerView list = (RecyclerView) view("rv_makeup");
            StringBuilder packs = new StringBuilder();
            // Only laid-out entries are children, so packs scrolled out of view are not listed.
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup entry = (ViewGroup) list.getChildAt(i);
                packs.append(((TextView) entry.findViewById(R.id.tv_name)).getText())
                        .append(entry.isSelected() ? " [selected]" : "")
                        .append(entry.findViewById(R.id.iv_download).getVisibility() == View.VISIBLE ? " [download]" : "")
                        .append(i + 1 < list.getChildCount() ? ", " : "");
            }
            System.out.println("packs: " + packs);
            SeekBar seek = (SeekBar) view("makeup_seek");
            System.out.println("compare enabled: " + view("makeup_btn_compare").isEnabled()
                    + "; slider enabled: " + seek.isEnabled() + ", at " + seek.getProgress());
            System.out.println("watermark list shown: " + (view("watermark_list").getVisibility() == View.VISIBLE));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.alter_dialog_main_text) != null) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Every file in the save path's folder is copied into target under its own name, replacing
        // earlier copies. listFiles returns null for a missing folder, which ends the loop at
        // once.
        File[] saved = new File(PathUtil.getSavePath(0)).getParentFile().listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            File copy = new File("target", saved[i].getName());
            Files.copy(saved[i].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("saved: " + copy + " (" + copy.length() + " bytes)");
        }
        // Counts the rows of the media store's external images table; a null cursor counts as 0.
        try (android.database.Cursor images = current.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            System.out.println("media store images: " + (images == null ? 0 : images.getCount()));
        }
        View decor = current.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // No frames were drawn while the clock moved on: the first draw ends the finished animations.
        decor.draw(new Canvas(Bitmap.createBitmap(screen)));
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // A dialog has its own window outside the activity's decor, so it is drawn centred on
            // top. A 300x200 dialog on a 480x800 screen is offset by (90, 300).
            canvas.translate((screen.getWidth() - dialogDecor.getWidth()) / 2f, (screen.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File file = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen shot: " + file);
    }
}
