/*
 * Tests fetching a pack that is not bundled. One test serves the pack's zip from a local HTTP
 * server, taps its catalog entry, and checks the tinted face, the unpacked files and that a later
 * launch sees the pack as installed. The other taps with no server running and checks the toast
 * and the restored download icon. Both rely on EditorHost.settle to wait out the download and the
 * pass.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Taps the catalog entry of the pack that has to be downloaded (Plum_201, the third). */
    private static View tapPlum(MakeupActivity editor) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.rv_makeup);
        // Only laid-out entries have a holder here. The visible download icon shows the pack is
        // not yet installed before the tap.
        View entry = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, entry.findViewById(R.id.iv_download).getVisibility());
        entry.performClick();
        EditorHost.settle(editor);
        return entry;
    }

    @Test
    public void downloadsUnpacksAndAppliesThePack() throws Exception {
        // The pack server that the catalog names, serving the pack that stubs/ holds.
        byte[] zip = Files.readAllBytes(Paths.get("stubs/packs/Plum_201.zip"));
        // Binds a fixed local port, so the test fails if another process holds it; backlog 0
        // leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8731), 0);
        server.createContext("/Plum_201.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
        File photo = EditorHost.photo(folder.getRoot());
        try {
            MakeupActivity editor = EditorHost.start(photo, false);
            tapPlum(editor);
            int plum = EditorHost.shown(editor).getPixel(200, 150);
            assertTrue("plum pack tints the face purple", Color.blue(plum) > 140 && Color.green(plum) < 80);
            assertTrue(new File(editor.getFilesDir(), "makeup/Plum_201/material_pack.json").exists());
        } finally {
            server.stop(0);
        }
        // A second launch finds the unpacked pack: its entry shows no download icon and, as the
        // last pack applied, is selected.
        MakeupActivity next = EditorHost.start(photo, false);
        RecyclerView list = (RecyclerView) next.findViewById(R.id.rv_makeup);
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.iv_download).getVisibility());
        assertTrue(list.getChildAt(2).isSelected());
    }

    @Test
    public void unreachableServerShowsTheToastAndTheIconAgain() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        View entry = tapPlum(editor);
        assertEquals(editor.getString(R.string.sns_msg_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.iv_download).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.pb_download).getVisibility());
    }
}
