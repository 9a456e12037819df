/*
 * Stand-in for Nordic's nRF Mesh library (not served here): where the networks are kept (the
 * library keeps a Room database instead). The current network is files/mesh/current.json under
 * the app's files dir; the stored networks the api manages by UUID (created, imported, updated,
 * queried, deleted) are files/mesh/<mesh UUID>.json beside it.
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
import java.util.ArrayList;
import java.util.List;

final class MeshNetworkStore {
    private static final String CURRENT = "current";

    private final File mDir;

    MeshNetworkStore(Context context) {
        mDir = new File(context.getFilesDir(), "mesh");
    }

    /** The JSON of the current network, null if none was stored. */
    String readCurrent() throws IOException {
        return read(CURRENT);
    }

    void writeCurrent(String json) {
        write(CURRENT, json);
    }

    /** The JSON of the stored network with that UUID, null if there is none. */
    String read(String meshUuid) throws IOException {
        File file = file(meshUuid);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    boolean contains(String meshUuid) {
        return file(meshUuid).exists();
    }

    void write(String meshUuid, String json) {
        mDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(meshUuid))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void delete(String meshUuid) {
        file(meshUuid).delete();
    }

    /** The UUIDs of the stored networks (the current network's file not counted). */
    List<String> storedUuids() {
        List<String> uuids = new ArrayList<>();
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".json") && !name.equals(CURRENT + ".json")) {
                    uuids.add(name.substring(0, name.length() - ".json".length()));
                }
            }
        }
        return uuids;
    }

    private File file(String name) {
        return new File(mDir, name + ".json");
    }
}
