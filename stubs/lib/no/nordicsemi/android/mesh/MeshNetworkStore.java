/*
 * Stand-in for Nordic's nRF Mesh library (not served here): where the current network is kept,
 * as its JSON in files/mesh/current.json under the app's files dir (the library keeps a Room
 * database instead). Other networks can be kept beside it in the same folder.
 */
package no.nordicsemi.android.mesh;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

final class MeshNetworkStore {
    private final File mDir;

    MeshNetworkStore(Context context) {
        mDir = new File(context.getFilesDir(), "mesh");
    }

    /** The JSON of the current network, null if none was stored. */
    String readCurrent() throws IOException {
        File file = new File(mDir, "current.json");
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    void writeCurrent(String json) {
        mDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "current.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
