/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigCompositionDataStatus, opcode
 * 0x02, page 0 of the composition data (Mesh Profile 4.2.1.1): page(1), CID(2), PID(2), VID(2),
 * CRPL(2), features(2), then per element location(2), NumS(1), NumV(1), the SIG model ids (2
 * each) and the vendor model ids (4 each: company id, model id), all little-endian.
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.mesh.models.SigModel;
import no.nordicsemi.android.mesh.models.VendorModel;

public class ConfigCompositionDataStatus extends ConfigStatusMessage {
    private final int mCompanyIdentifier;
    private final int mProductIdentifier;
    private final List<Integer> mLocations = new ArrayList<>();
    private final List<Map<Integer, MeshModel>> mElementModels = new ArrayList<>();

    ConfigCompositionDataStatus(byte[] parameters) {
        mParameters = parameters;
        ByteBuffer buffer = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get(); // page
        mCompanyIdentifier = buffer.getShort() & 0xFFFF;
        mProductIdentifier = buffer.getShort() & 0xFFFF;
        // Skipped in this stub; the library's class also gives the version id, CRPL and features.
        buffer.position(buffer.position() + 6); // VID, CRPL, features
        while (buffer.remaining() >= 4) {
            mLocations.add(buffer.getShort() & 0xFFFF);
            int sigCount = buffer.get() & 0xFF;
            int vendorCount = buffer.get() & 0xFF;
            Map<Integer, MeshModel> models = new LinkedHashMap<>();
            for (int i = 0; i < sigCount; i++) {
                int id = buffer.getShort() & 0xFFFF;
                models.put(id, new SigModel(id));
            }
            for (int i = 0; i < vendorCount; i++) {
                int company = buffer.getShort() & 0xFFFF;
                int id = company << 16 | (buffer.getShort() & 0xFFFF);
                models.put(id, new VendorModel(id));
            }
            mElementModels.add(models);
        }
    }

    @Override
    public int getOpCode() {
        return 0x02;
    }

    public int getCompanyIdentifier() {
        return mCompanyIdentifier;
    }

    public int getProductIdentifier() {
        return mProductIdentifier;
    }

    /** The elements, addressed from the node's unicast address in order. */
    public Map<Integer, Element> getElements(int unicastAddress) {
        Map<Integer, Element> elements = new LinkedHashMap<>();
        for (int i = 0; i < mElementModels.size(); i++) {
            elements.put(unicastAddress + i, new Element(unicastAddress + i, mLocations.get(i), mElementModels.get(i)));
        }
        return elements;
    }
}
