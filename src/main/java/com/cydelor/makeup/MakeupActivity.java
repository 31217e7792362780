/*
 * Loads the photo from the intent Uri into one size-capped working bitmap and runs face detection
 * through the makeup engine on a worker thread, while a second thread builds the makeup item list;
 * detection joins the list thread before choosing which item to apply. applyMakeup renders the
 * chosen item into that same bitmap off the UI thread, and the processing flag keeps passes from
 * overlapping. The seek bar re-runs the pass at a new strength, the compare button swaps original
 * and result pixels into the bitmap, and a watermark list chooses a mark drawn onto the saved
 * image. Saving writes a JPEG, adds it to the media store and, when sharing is enabled, opens a
 * share screen whose result is passed back to the caller. With no face found, a dialog offers a
 * manual face-point screen whose result restarts the pass.
 */
package com.cydelor.makeup;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelor.base.BaseActivity;
import com.cydelor.common.stat.StatApi;
import com.cydelor.common.util.BitmapUtil;
import com.cydelor.common.util.DeviceUtil;
import com.cydelor.common.util.Downloader;
import com.cydelor.common.util.MediaStoreUtil;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.engine.MakeUpEngine;
import com.cydelor.face.FaceInfo;
import com.cydelor.makeup.model.DownloadMakeupItem;
import com.cydelor.makeup.model.MakeupItem;
import com.cydelor.makeup.model.MakeupManager;
import com.cydelor.makeup.face.MKFacePointActivity;
import com.cydelor.makeup.widget.MakeListItemView;
import com.cydelor.makeup.widget.MakeupAdapter;
import com.cydelor.makeup.widget.ScaledImageView;
import com.cydelor.util.PathUtil;
import com.cydelor.watermark.Watermark;
import com.cydelor.watermark.WatermarkAdapter;
import com.cydelor.watermark.WatermarkListView;
import com.cydelor.watermark.WatermarkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 该Activity提供底片上妆功能.
 */
public class MakeupActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MakeupAdapter.OnItemClickListener {
    private static final String TAG = MakeupActivity.class.getSimpleName();
    private TextView progressText;
    private RecyclerView recyclerView;
    private MakeupAdapter adapter;
    private MakeupManager makeupManager;
    /**
     * Upper bound for both decoded width and height; loadBitmap lowers it to 1024 on devices below
     * the medium tier and to 1200 on medium but not high devices, otherwise 1600 stays.
     */
    private int maxSize = 1600;
    /**
     * Faces found by detectFacePoint, or 1 after a manual face-point result; a value above zero is
     * what lets startup and item clicks run a pass instead of showing the no-face dialog.
     */
    private int faceCount;
    /**
     * Joined by the detection thread so makeupItems is filled before an item is chosen;
     * loadMakeupList must start it before startFaceDetection's thread reaches the join.
     */
    private Thread loadThread;
    /**
     * Output buffer the engine fills during detectFacePoint.
     */
    Point[] facePoints = new Point[77];

    private ScaledImageView imageView;
    private ImageView backButton;
    private ImageView saveButton;
    private ImageButton compareButton; // 对比按钮
    private SeekBar seekBar;
    private Uri imageUri;
    /**
     * The single working bitmap shared by the display, the engine (makeupEffect, getOriBmp and
     * getDstBmp all write into it) and saving; recycled in onDestroy.
     */
    private Bitmap bitmap;
    /**
     * Captured once after loading and passed to each makeupEffect call with the bitmap.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * When true, loadBitmap flips the photo horizontally, and the flag is forwarded to the manual
     * face-point screen.
     */
    private boolean mirror;
    private MakeUpEngine engine;
    /**
     * Forwarded to the share screen; saveResult reports 8194 as "camera" and any other value as
     * "gallery".
     */
    private int shareSource;
    private Dialog noFaceDialog;

    private String savedPath = null; // 存在本地的路径
    private Uri savedUri = null; // 已经保存过的图片Uri， 对应 savedPath

    /**
     * Set on the UI thread by each pass and cleared after a successful save; while true, back asks
     * for confirmation.
     */
    private boolean edited = false; // 是否已经添加上妆
    /**
     * Starts true from initWatermark, so the first save always writes a new file rather than
     * reusing savedPath.
     */
    private boolean watermarkChanged = false; // 是否已经修改了水印

    /**
     * Created in startFaceDetection, shown while a pass runs and dismissed when it ends or when no
     * face is found.
     */
    Dialog progressDialog = null;

    /**
     * Filled by the loading thread and also handed to the adapter; replaceDownloadItem swaps
     * entries in place after a download.
     */
    private List<MakeupItem> makeupItems = new ArrayList<MakeupItem>();
    /**
     * Restored in onCreate from the saved item path when that item still loads; a null here makes
     * applyMakeup do nothing.
     */
    private MakeupItem selectedItem = null;

    // watermark
    private WatermarkListView watermarkList = null;
    protected Animation showAnimation = null;
    protected Animation hideAnimation = null;
    /**
     * Used only for the statistics events on selection and save.
     */
    private int watermarkIndex = 0;

    /**
     * Position of selectedItem in makeupItems, or -1 when it could not be found; the list
     * highlight is set only when it is above -1.
     */
    private int selectedIndex = 0;
    /**
     * Strength as a percent, reported on save; reset to 80 whenever an item is picked.
     */
    private int beautyLevel = 80;
    /**
     * Set when applyMakeup starts a pass and cleared on the UI thread once the result is shown.
     * applyMakeup returns early while it is true.
     */
    boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makeup);
        // With no Uri the activity finishes at once and no views are set up.
        imageUri = getIntent().getData();
        mirror = getIntent().getBooleanExtra("mirror", false); // 是否是自拍镜像
        shareSource = getIntent().getIntExtra("share_from_activity", 0);
        // Created before the Uri check, so onDestroy's unconditional engine.unInit has an engine
        // even when the activity finishes early.
        engine = new MakeUpEngine(getApplicationContext());
        if (imageUri == null) {
            finish();
        } else {
            // Fills the config context before the saved item path is read below.
            if (appConfig.appContext == null) {
                appConfig.appContext = getApplicationContext();
            }
            String itemPath = appConfig.getSavedItemPath();
            if (!TextUtils.isEmpty(itemPath)) {
                selectedItem = new MakeupItem(getApplication(), itemPath);
                if (!selectedItem.isLoaded()) {
                    // An item that no longer loads is dropped, so startup falls back to
                    // findDefaultItem.
                    selectedItem = null;
                }
            }
            makeupManager = new MakeupManager(getApplication());
            // Must precede initWatermark, which uses imageView.
            initViews();
            initWatermark();
            // 并发的加载底片列表
            loadMakeupList();
            // Runs after loadMakeupList so loadThread exists when the detection thread joins it.
            startFaceDetection();
        }
    }

    /**
     * 初始化水印界面
     */
    private void initWatermark() {
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.push_in);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.push_out);
        int index = appConfig.getWatermarkIndex();
        watermarkIndex = index;
        // currentWatermark is null when the config has no watermark.
        imageView.setWaterMark(this.currentWatermark(), index);
        watermarkChanged = true; // 水印始终是加上的
        watermarkList = (WatermarkListView) findViewById(R.id.watermark_list);
        watermarkList.setCurrentIndex(index);
        watermarkList.setDownClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWatermark();
            }
        });
        watermarkList.setOnWaterSelectedListener(new WatermarkAdapter.OnWaterSelectedListener() {
            @Override
            public void onWaterSelected(Watermark watermark, int index) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("watermark_name", "" + index);
                watermarkIndex = index;
                StatApi.onEvent(getApplicationContext(), "beautyEdit_watermark_click", map);
                imageView.setWaterMark(watermark, index);
                watermarkChanged = true; // 水印始终是加上的
                try {
                    // Stores the mark's position in the full WatermarkManager list; an exception
                    // here is ignored, so the on-screen choice still applies even if it is not
                    // remembered.
                    appConfig.setWatermarkIndex(WatermarkManager.getWatermarks().indexOf(watermark));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 根据配置短暂显示水印列表，随后隐藏
     */
    private void autoHideWatermark() {
        // Called after each finished pass; when enabled in config it shows the watermark list and
        // hides it again 1000 ms later.
        if (appConfig.shouldAutoHideWatermark()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWatermark();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideWatermark();
                        }
                    }, 1000);
                }
            });
        }
    }

    public void showWatermark() {
        // The visibility guard stops the show animation from restarting when the list is already
        // visible; bringToFront keeps it above the image.
        if (watermarkList.getVisibility() != View.VISIBLE) {
            watermarkList.setVisibility(View.VISIBLE);
            watermarkList.startAnimation(showAnimation);
            watermarkList.bringToFront();
        }
    }

    private void hideWatermark() {
        // Hides unconditionally, so the hide animation also runs when the list was already gone.
        watermarkList.setVisibility(View.GONE);
        watermarkList.startAnimation(hideAnimation);
    }

    public Watermark currentWatermark() {
        if (!appConfig.hasWatermark()) return null;
        // Picks the entry at the index saved by the selection listener.
        return WatermarkManager.getWatermarks().get(appConfig.getWatermarkIndex());
    }

    public Bitmap getResultBitmap() {
        // saveToFile recycles this result only when it is a different object from the working
        // bitmap.
        return imageView.drawWatermark(bitmap);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_makeup_back);
        backButton.setOnClickListener(this);

        saveButton = (ImageView) findViewById(R.id.iv_makeup_save);
        saveButton.setOnClickListener(this);

        imageView = (ScaledImageView) findViewById(R.id.iv_display);
        imageView.setOnViewClickListener(watermarkClickListener);
        compareButton = (ImageButton) findViewById(R.id.makeup_btn_compare);
        compareButton.setOnTouchListener(compareTouchListener);
        // Compare and strength stay disabled until the first pass finishes and re-enables them.
        compareButton.setEnabled(false);

        seekBar = (SeekBar) findViewById(R.id.makeup_seek);
        seekBar.setEnabled(false);

        progressText = (TextView) findViewById(R.id.tv_showProgress);
        progressText.setShadowLayer(3, 0, 1, Color.parseColor("#4D000000"));

        seekBar.setOnSeekBarChangeListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_makeup);
        recyclerView.setHasFixedSize(true);
        // A null animator keeps selection and download updates from animating item changes.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MakeupAdapter(this, this);
        recyclerView.setAdapter(adapter);
    }

    private void startFaceDetection() {
        progressDialog = new Dialog(this, R.style.Theme_dialog);
        progressDialog.setContentView(R.layout.camera_panel_progress);
        // Not cancelable, so the user waits for detection and the first pass.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageUri != null) {
                    // Reuses an already loaded bitmap while it is still valid and decodes only
                    // when it is missing or recycled.
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmap = loadBitmap(imageUri);
                        // 如果bitmap不存在了，直接退出
                        if (bitmap == null) {
                            finish();
                            return;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !bitmap.isRecycled())
                            imageView.setImageBitmap(bitmap);
                    }
                });

                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // The engine is initialized with the bitmap before detection reads it.
                engine.initEngine(bitmap);
                faceCount = engine.detectFacePoint(facePoints);
                try {
                    // Waits for the list thread so makeupItems is complete before selection below.
                    loadThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Selection rule: with no restored item, take the first entry that is not a
                // download. Otherwise find the restored item by path. If it is absent, use
                // findDefaultItem. If that leaves no index, no pass will show the list selection,
                // so the dialog is dismissed here.
                if (selectedItem == null && makeupItems != null && makeupItems.size() > 0) {
                    selectedIndex = 0;
                    selectedItem = findDefaultItem();
                } else {
                    // indexOfItem returns -1 for an empty list without reading the item, so a null
                    // selection with no items reaches findDefaultItem, which returns null and
                    // leaves the index at -1, and the dialog is dismissed.
                    selectedIndex = indexOfItem(makeupItems, selectedItem);
                    if (selectedIndex == -1) {
                        selectedItem = findDefaultItem();
                        if (selectedIndex == -1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && progressDialog.getWindow() != null)
                                        progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }

                // With faces, an available engine and an item, the first pass runs at 0.8 and
                // dismisses the dialog itself when done; without faces the dialog gives way to the
                // no-face prompt.
                if (faceCount > 0) {
                    if (engine != null && engine.isAvailable() && selectedItem != null) {
                        applyMakeup(0.8f);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing() && progressDialog.getWindow() != null)
                                progressDialog.dismiss();
                            showNoFaceDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns the first non-null entry that is not a download and sets selectedIndex to it; if
     * every entry is null or a download, it returns the last entry checked without changing
     * selectedIndex, e.g. [download A, download B] yields B; an empty list yields null.
     */
    public MakeupItem findDefaultItem() {
        if (makeupItems != null && makeupItems.size() > 0) {
            MakeupItem item = null;
            // 选择第一个非下载的项作为默认项
            for (int i = 0; i < makeupItems.size(); i ++) {
                item = makeupItems.get(i);
                if (item == null || item instanceof DownloadMakeupItem) continue;
                selectedIndex = i;
                return item;
            }
            return item;
        }
        return null;
    }

    @Override
    public void onItemClick(final MakeListItemView view, final MakeupItem item, final int position) {
        // Selection is updated before the download check, so a later pass uses this item even
        // while it downloads.
        selectedItem = item;
        selectedIndex = position;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("beauty_name", item.getName());
        StatApi.onEvent(getApplicationContext(), "beautyEdit_beautyItem_click", map);

        if (item instanceof DownloadMakeupItem) {
            final String url = ((DownloadMakeupItem) item).getDownloadUrl();
            // The tag keeps this row's position so the success callback can compare it with
            // selectedIndex at completion time; if another item was picked meanwhile, the finished
            // download is not applied.
            view.setTag(position);
            adapter.setDownloading(position);
            view.setDownIconVisible(View.GONE);
            view.setProgressDownloadVisible(View.VISIBLE);
            makeupManager.startDownload(view, item, new Downloader.DownloadListener() {
                @Override
                public void onSuccess() {
                    view.setProgressDownloadVisible(View.GONE);
                    adapter.clearDownloading(position);
                    makeupManager.removeDownloading(url);
                    replaceDownloadItem((DownloadMakeupItem)item);
                    // The adapter is refreshed and the item applied only once no other download is
                    // still running.
                    if (makeupManager.getDownloadingItems().size() == 0) {
                        adapter.setItems(makeupItems);
                        if (selectedIndex == (Integer)view.getTag()) {
                            recyclerView.scrollToPosition(position);
                            if (faceCount > 0) {
                                applyMakeup(0.8f);
                            } else {
                                if (progressDialog != null && progressDialog.isShowing() && progressDialog.getWindow() != null)
                                    progressDialog.dismiss();
                                showNoFaceDialog();
                            }
                            // 0.8 of the bar's max matches the 0.8 ratio the pass just used.
                            seekBar.setProgress((int) (seekBar.getMax() * 0.8f));
                            beautyLevel = 80;
                        }
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    // Restores the download icon and clears the downloading state so the row can
                    // be tapped again.
                    ToastUtil.show(MakeupActivity.this, R.string.sns_msg_network_unavailable);
                    view.setDownIconVisible(View.VISIBLE);
                    view.setProgressDownloadVisible(View.GONE);
                    adapter.clearDownloading(position);
                    makeupManager.removeDownloading(url);
                }

                @Override
                public void onProgress(int progress) {
                    view.setDownloadProgress(progress);
                }
            });
        } else {
            // Local items apply straight away at 80% when a face is known.
            if (faceCount > 0) {
                applyMakeup(0.8f);
            } else {
                if (progressDialog != null && progressDialog.isShowing()  && progressDialog.getWindow() != null)
                    progressDialog.dismiss();
                showNoFaceDialog();
            }
            seekBar.setProgress((int) (seekBar.getMax() * 0.8f));
            beautyLevel = 80;
        }
    }

    /**
     * Returns without effect while a pass is running or when the item is missing or not loaded;
     * the flag is cleared only on the UI thread after the result is shown.
     */
    public synchronized void applyMakeup(final float ratio) {
        if (processing || selectedItem == null || !selectedItem.isLoaded()) return;
        processing = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !isFinishing() && !progressDialog.isShowing()) progressDialog.show();
                if (recyclerView != null && adapter != null && selectedIndex > -1) {
                    adapter.setSelected(selectedIndex);
                    recyclerView.scrollToPosition(selectedIndex);
                }
                edited = true;
                compareButton.setImageResource(R.drawable.but_original_normal);
                // Remembers the item path so the next launch restores the same item.
                appConfig.saveSelectedItem(selectedItem.getPath());
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (engine == null || !engine.isAvailable() || selectedItem == null) {
                    return;
                }
                // Renders the item at the given strength, 0 to 1, into the shared bitmap.
                engine.makeupEffect(selectedItem.getPath(), imageWidth, imageHeight,
                        ratio, bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null && bitmap != null && !bitmap.isRecycled())
                            imageView.setImageBitmap(bitmap);
                        // Enabling these here makes the first finished pass unlock the compare
                        // button and the strength bar.
                        compareButton.setEnabled(true);
                        seekBar.setEnabled(true);
                        if(progressDialog != null && progressDialog.getWindow() != null && progressDialog.isShowing()) progressDialog.dismiss();
                        processing = false;

                        autoHideWatermark();
                    }
                });
            }
        }).start();
    }

    /**
     * 水印显示与隐藏
     */
    private ScaledImageView.OnViewClickListener watermarkClickListener = new ScaledImageView.OnViewClickListener() {
        @Override
        public void onWatermarkClick(View v) {
            // Tapping the watermark toggles the list; tapping the image elsewhere only hides it.
            Log.e("kira", "click watermark");
            if (watermarkList.getVisibility() == View.VISIBLE) {
                hideWatermark();
            } else {
                showWatermark();
            }
        }

        @Override
        public void onImageClick(View v) {
            if (watermarkList.getVisibility() == View.VISIBLE)
                hideWatermark();
        }
    };

    /**
     * 对比按钮的事件
     */
    private View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN and MOVE put the original pixels into the shared bitmap; UP or CANCEL restores
            // the made-up result. Returning true keeps the UP event coming to this listener.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    compareButton.setImageResource(R.drawable.but_original_pressed);
                    engine.getOriBmp(bitmap);
                    if (bitmap != null && !bitmap.isRecycled())
                        imageView.setImageBitmap(bitmap);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    compareButton.setImageResource(R.drawable.but_original_normal);
                    engine.getDstBmp(bitmap);
                    if (bitmap != null && !bitmap.isRecycled())
                        imageView.setImageBitmap(bitmap);
                    break;
            }
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_makeup_back) { // 返回
            onBackPressed();
        } else if (id == R.id.iv_makeup_save) { // 保存或者分享
            saveResult();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        StatApi.onEvent(getApplicationContext(), "beautyEdit_back_click");
        // When a pass has been applied since the last save, confirming the dialog leaves without
        // saving; otherwise back behaves as usual.
        if (edited) {
            Dialog dialog = createDialog(R.string.edt_lnl_quitmsg);
            dialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the working bitmap; pending UI callbacks check isRecycled before showing it.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
        engine.unInit();
        // Background passes that start after this return early because they check for a null
        // engine.
        engine = null;
        edited = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 手动打点返回
                case 4353 :
                    FaceInfo faceInfo = data.getParcelableExtra("mk_face_info");
                    if (engine == null || faceInfo == null || !engine.isAvailable())
                        return;
                    // One face is assumed so later item clicks run passes instead of the no-face
                    // prompt.
                    faceCount = 1;
                    engine.setFace(faceInfo);
                    if(progressDialog != null && !isFinishing() ) progressDialog.show();
                    applyMakeup(0.8f); // 80%
                    break;
                // 来自分享页的返回，通过分享成功
                case 4354 :
                    // Result of the share screen; its return type, or 4097 when absent, is passed
                    // on to this activity's caller before finishing.
                    int retCode = data.getIntExtra("shareact_return_type", 4097);
                    Intent intent = new Intent();
                    intent.putExtra("shareact_return_type", retCode);
                    setResult(RESULT_OK, intent);
                    finish();
                default: break;
            }

        }
    }

    /**
     * 可分享时跳转到分享页； 否则，直接保存图片，并且显示保存结果
     */
    private void saveResult() {
        // 8194 is reported as "camera", any other share source as "gallery".
        String source = shareSource == 8194 ? "camera" : "gallery";

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("beauty_name", selectedItem.getName());
        map.put("beauty_level", "" + beautyLevel);
        map.put("come_from", source);
        StatApi.onEvent(getApplicationContext(), "beautyEdit_save_click", map);

        // 水印统计
        HashMap<String, String> wmap = new HashMap<String, String>();
        wmap.put("watermark_name", "" + watermarkIndex);
        StatApi.onEvent(getApplicationContext(), "beautyEdit_watermark_save_click", wmap);

        // 如果已经保存过图片了， 并且没有修改妆容和水印，则直接分享savedPath的图片
        if (!edited && !watermarkChanged && savedUri != null && savedPath != null) {

            if (appConfig.shareEnabled) {
                Intent intent = new Intent();
                intent.setClassName("com.cam001.selfie", "com.cam001.share.MakeupShareActivity");
                intent.putExtra("share_from_activity", shareSource);
                intent.setData(savedUri);
                intent.putExtra("share_Image_Path", savedPath);
                // The share screen is started only when an activity resolves for the intent;
                // either way the saved flags are cleared below.
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) != null) {
                    startActivityForResult(intent, 4354);
                }
            }

            // 否则保存该图片到本地
        } else {
            if (appConfig.shareEnabled) {
                try {
                    // The file is written first so savedUri and savedPath are set before they are
                    // put on the share intent.
                    saveToFile();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName("com.cam001.selfie", "com.cam001.share.MakeupShareActivity");
                intent.putExtra("share_from_activity", shareSource);
                intent.setData(savedUri);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(new File(savedPath)));
                this.sendBroadcast(mediaScanIntent);
                intent.putExtra("share_Image_Path", savedPath);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) != null) {
                    startActivityForResult(intent, 4354);
                }
            } else {
                try {
                    saveToFile();
                    Toast.makeText(this, R.string.edit_save_succeed, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_SHORT).show();
                    // Nothing was saved: the edits stay unsaved.
                    return;
                }
            }
        }

        // Cleared on every path that saved, so a repeat save with no changes takes the sharing-only
        // branch.
        edited = false; // saved
        watermarkChanged = false; // saved
    }

    private void loadMakeupList() {
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Local items come first; the download catalog then decides the final order.
                List<MakeupItem> items = makeupManager.loadLocalItems(getApplication());
                // Cleared before refilling, so a reload does not duplicate entries.
                makeupItems.clear();
                List<DownloadMakeupItem> downloadItems = makeupManager.getDownloadItems();
                // With a catalog, each entry becomes the local item with the same file name or
                // stays a download; local items absent from the catalog are left out. Local
                // [a/x.zip, a/y.zip] and catalog [d/y.zip, d/z.zip] give [local y, download z].
                if (downloadItems != null && downloadItems.size() > 0) {
                    for (DownloadMakeupItem downloadItem : downloadItems) {
                        boolean added = true;
                        for (MakeupItem item : items) {
                            if (isSameFileName(item.getPath(), downloadItem.getPath())) {
                                added = false;
                                makeupItems.add(item);
                                break;
                            }
                        }
                        if (added) makeupItems.add(downloadItem);
                    }
                } else {
                    for (MakeupItem item : items) {
                        makeupItems.add(item);
                    }
                }
                // The adapter is updated only when there is something to show.
                if (makeupItems.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(makeupItems);
                        }
                    });
                }
            }
        });
        loadThread.start();
    }

    /**
     * Compares only the text after the last '/', and both paths need a slash: "a/b.zip" and
     * "c/b.zip" match, "b.zip" and "c/b.zip" do not.
     */
    public boolean isSameFileName(String path1, String path2) {
        if (path1 == null || path2 == null) return false;
        int index1 = path1.lastIndexOf("/");
        int index2 = path2.lastIndexOf("/");
        if (index1 > -1 && index2 > -1 &&
                path1.substring(index1 + 1).equals(path2.substring(index2 + 1))) {
            return true;
        }
        return false;
    }

    /**
     * 美妆浓度调节
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires on every change, including setProgress calls after an item click, so the label
        // also shows the reset to 80%.
        showProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Disabled until the pass it starts re-enables it on completion.
        this.seekBar.setEnabled(false);
        // Strength is progress over max, e.g. 50 of 100 gives 0.5 and a level of 50.
        applyMakeup(seekBar.getProgress() * 1.0f / seekBar.getMax());
        beautyLevel = (int) (seekBar.getProgress() * 1.0f / seekBar.getMax() * 100);
    }

    private int indexOfItem(List<MakeupItem> items, MakeupItem item) {
        // Matches by path, not identity, so a freshly built item for the same file is found;
        // returns -1 when nothing matches.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).getPath().equals(item.getPath()))
                return i;
        }
        return -1;
    }

    private void showNoFaceDialog() {
        // Any dialog still showing is closed first, so only one no-face prompt is visible.
        if (noFaceDialog != null && noFaceDialog.isShowing()) {
            noFaceDialog.dismiss();
            noFaceDialog = null;
        }
        noFaceDialog = createDialog(R.string.edt_lbl_noface);
        noFaceDialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noFaceDialog.dismiss();
                Intent intent = new Intent();
                intent.setData(imageUri);
                intent.putExtra("mirror", mirror);
                intent.setClass(MakeupActivity.this, MKFacePointActivity.class);
                // Request code matched in onActivityResult to apply the returned face.
                startActivityForResult(intent, 4353);
            }
        });
        noFaceDialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noFaceDialog.dismiss();
            }
        });
        if (!isFinishing()) noFaceDialog.show();
    }

    public void showProgress(int progress) {
        progressText.setText(progress + "%");
        progressText.setVisibility(View.VISIBLE);
        // Restarting the timer hides the label 1000 ms after the last change rather than the
        // first.
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 1000);
    }

    protected Handler handler = new Handler();
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            // The label is set to gone and then faded over 500 ms.
            progressText.setVisibility(View.GONE);
            AlphaAnimation aa=  new AlphaAnimation(1, 0);
            aa.setDuration(500);
            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(aa);
            animSet.setFillEnabled(true);
            progressText.setAnimation(animSet);
            animSet.startNow();
        }
    };

    /**
     * Replaces the finished download with a MakeupItem built from the same path at the same index,
     * so positions and selectedIndex stay valid; with no equal entry the list is left unchanged.
     */
    private synchronized void replaceDownloadItem(DownloadMakeupItem downloadItem) {
        if (makeupItems == null || makeupItems.size() <= 0) return;
        MakeupItem makeupItem = new MakeupItem(getApplication(), downloadItem.getPath());
        int size = makeupItems.size();
        for (int i = 0; i < size; i++) {
            if (makeupItems.get(i).equals(downloadItem)) {
                makeupItems.remove(i);
                makeupItems.add(i, makeupItem);
                return;
            }
        }
    }

    private Bitmap loadBitmap(Uri imageUri) {
        // Lower-tier devices decode at a smaller bound: 1024 below medium, 1200 below high, else
        // 1600.
        if (!DeviceUtil.isMediumDevice()) {
            maxSize = 1024;
        } else if (!DeviceUtil.isHighDevice()) {
            maxSize = 1200;
        }
        Bitmap bitmap = BitmapUtil.decodeBitmap(imageUri, getApplicationContext(),
                maxSize, maxSize);
        if (bitmap != null) {
            if (mirror) bitmap = mirrorBitmap(bitmap);
            // An odd width is cropped to even by dropping the last column, e.g. 1023 becomes 1022;
            // the height is kept.
            if (bitmap.getWidth() % 2 != 0) {
                Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2 * 2, bitmap.getHeight());
                bitmap.recycle();
                bitmap = tmp;
            }
        }
        return bitmap;
    }

    /**
     * 进行水平反转
     * @param bitmap 要反转的bitmap
     */
    Bitmap mirrorBitmap(Bitmap bitmap) {
        // Scales x by -1 into a temporary bitmap, draws it onto a new ARGB_8888 bitmap of the same
        // size, and recycles the temporary one.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1); //镜像翻转
        Bitmap mirrored = Bitmap.createBitmap(bitmap, 0,  0, w, h, matrix, true);
        canvas.drawBitmap(mirrored, new Rect(0, 0, mirrored.getWidth(), mirrored.getHeight()),
                new Rect(0, 0, w, h), null);
        mirrored.recycle();
        return result;
    }

    private Dialog createDialog(int msgId){
        // Shared by the quit and no-face prompts; callers attach the confirm and cancel actions.
        Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_back);
        TextView textView = (TextView)dialog.findViewById(R.id.alter_dialog_main_text);
        textView.setText(msgId);
        // Ripple backgrounds on API 21 and above, a selector drawable below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.ripple_bg);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.ripple_bg);
        } else {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.dialog_text_black_selector);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.dialog_text_black_selector);
        }
        return dialog;
    }

    private void saveToFile() {
        // The same timestamp names the file and dates its media store entry.
        long ts = System.currentTimeMillis();
        savedPath = PathUtil.getSavePath(ts); // saved
        MediaStoreUtil.prepare();
        try {
            FileOutputStream outStream = new FileOutputStream(savedPath);
            Bitmap result = getResultBitmap();
            if (result != null && !result.isRecycled()) {
                // JPEG at quality 80; the result is recycled only when it is a separate copy of
                // the working bitmap.
                result.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                if (result != bitmap) result.recycle();
            }
            outStream.close();
            // savedUri and savedPath together let an unchanged repeat save share this file without
            // writing again.
            savedUri = MediaStoreUtil.insertImage(savedPath, ts, 0, 0L, null, getContentResolver()); // saved
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(new File(savedPath)));
            sendBroadcast(mediaScanIntent);
        } catch (IOException e) {
            // The callers show the failure instead of the success.
            throw new RuntimeException(e);
        }
    }
}
