/*
 * Stand-in for Nordic's nRF Mesh library (not served here): the JSON form of a network, used for
 * export, import and storage. It follows the Mesh Configuration Database layout for the fields
 * kept here (addresses and model ids as hex strings, keys as hex).
 */
package no.nordicsemi.android.mesh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.mesh.models.SigModel;
import no.nordicsemi.android.mesh.models.VendorModel;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.MeshAddress;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

/**
 * Turns a MeshNetwork into JSON text indented by two spaces, and back. toJson writes the keys,
 * provisioners, nodes (through nodeToJson, which gives each element its offset from the node's
 * unicast address) and groups. fromJson rebuilds them in a set order: keys, then nodes, then
 * provisioners, then groups. That order lets each node find its keys by index and each provisioner
 * take its address from the node with its UUID. Unlike the nRF Mesh library's export, this stub
 * writes no timestamp or scenes, and no node fields such as cid, pid or crpl, so those values are
 * lost when a network is written and read back.
 */
final class MeshNetworkJson {
    static final String SCHEMA = "http://json-schema.org/draft-04/schema#";
    static final String SCHEMA_ID = "http://www.bluetooth.com/specifications/assigned-numbers/mesh-profile/cdb-schema.json#";

    private MeshNetworkJson() {
    }

    static String toJson(MeshNetwork network) {
        try {
            JSONObject json = new JSONObject();
            json.put("$schema", SCHEMA);
            json.put("id", SCHEMA_ID);
            json.put("version", "1.0.0");
            json.put("meshUUID", network.getMeshUUID());
            json.put("meshName", network.getMeshName());
            JSONArray netKeys = new JSONArray();
            for (NetworkKey key : network.netKeys) {
                netKeys.put(new JSONObject()
                        .put("name", key.getName())
                        .put("index", key.getKeyIndex())
                        .put("key", MeshParserUtils.bytesToHex(key.getKey(), false)));
            }
            json.put("netKeys", netKeys);
            JSONArray appKeys = new JSONArray();
            for (ApplicationKey key : network.appKeys) {
                appKeys.put(new JSONObject()
                        .put("name", key.getName())
                        .put("index", key.getKeyIndex())
                        .put("boundNetKey", key.getBoundNetKeyIndex())
                        .put("key", MeshParserUtils.bytesToHex(key.getKey(), false)));
            }
            json.put("appKeys", appKeys);
            JSONArray provisioners = new JSONArray();
            for (Provisioner provisioner : network.provisioners) {
                provisioners.put(new JSONObject()
                        .put("provisionerName", provisioner.getProvisionerName())
                        .put("UUID", provisioner.getProvisionerUuid())
                        .put("allocatedUnicastRange", rangesToJson(provisioner.getAllocatedUnicastRanges()))
                        .put("allocatedGroupRange", rangesToJson(provisioner.getAllocatedGroupRanges())));
            }
            json.put("provisioners", provisioners);
            JSONArray nodes = new JSONArray();
            for (ProvisionedMeshNode node : network.nodes) {
                nodes.put(nodeToJson(node));
            }
            json.put("nodes", nodes);
            JSONArray groups = new JSONArray();
            for (Group group : network.groups) {
                groups.put(new JSONObject()
                        .put("name", group.getName())
                        .put("address", MeshAddress.formatAddress(group.getAddress(), false)));
            }
            json.put("groups", groups);
            return json.toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray rangesToJson(List<? extends AddressRange> ranges) throws JSONException {
        JSONArray array = new JSONArray();
        for (AddressRange range : ranges) {
            array.put(new JSONObject()
                    .put("lowAddress", MeshAddress.formatAddress(range.getLowAddress(), false))
                    .put("highAddress", MeshAddress.formatAddress(range.getHighAddress(), false)));
        }
        return array;
    }

    private static JSONObject nodeToJson(ProvisionedMeshNode node) throws JSONException {
        JSONObject json = new JSONObject()
                .put("UUID", node.getUuid())
                .put("name", node.getNodeName())
                .put("unicastAddress", MeshAddress.formatAddress(node.getUnicastAddress(), false));
        if (node.getDeviceKey() != null) {
            json.put("deviceKey", MeshParserUtils.bytesToHex(node.getDeviceKey(), false));
        }
        JSONArray netKeys = new JSONArray();
        for (NetworkKey key : node.getAddedNetKeys()) {
            netKeys.put(new JSONObject().put("index", key.getKeyIndex()));
        }
        json.put("netKeys", netKeys);
        JSONArray appKeys = new JSONArray();
        for (ApplicationKey key : node.getAddedAppKeys()) {
            appKeys.put(new JSONObject().put("index", key.getKeyIndex()));
        }
        json.put("appKeys", appKeys);
        JSONArray elements = new JSONArray();
        for (Element element : node.getElements().values()) {
            JSONArray models = new JSONArray();
            for (MeshModel model : element.getMeshModels().values()) {
                JSONArray subscribe = new JSONArray();
                for (int address : model.getSubscribedAddresses()) {
                    subscribe.put(MeshAddress.formatAddress(address, false));
                }
                String modelId = model instanceof VendorModel
                        ? String.format(Locale.US, "%08X", model.getModelId())
                        : String.format(Locale.US, "%04X", model.getModelId());
                JSONArray bind = new JSONArray();
                for (int index : model.getBoundAppKeyIndexes()) {
                    bind.put(index);
                }
                models.put(new JSONObject().put("modelId", modelId).put("bind", bind).put("subscribe", subscribe));
            }
            elements.put(new JSONObject()
                    .put("index", element.getElementAddress() - node.getUnicastAddress())
                    .put("location", MeshAddress.formatAddress(element.getLocationDescriptor(), false))
                    .put("models", models));
        }
        json.put("elements", elements);
        return json;
    }

    static MeshNetwork fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        MeshNetwork network = new MeshNetwork(json.getString("meshUUID"), json.getString("meshName"));
        JSONArray netKeys = json.getJSONArray("netKeys");
        for (int i = 0; i < netKeys.length(); i++) {
            JSONObject key = netKeys.getJSONObject(i);
            network.netKeys.add(new NetworkKey(key.getInt("index"), key.getString("name"),
                    MeshParserUtils.toByteArray(key.getString("key"))));
        }
        JSONArray appKeys = json.getJSONArray("appKeys");
        for (int i = 0; i < appKeys.length(); i++) {
            JSONObject key = appKeys.getJSONObject(i);
            network.appKeys.add(new ApplicationKey(key.getInt("index"), key.getInt("boundNetKey"),
                    key.getString("name"), MeshParserUtils.toByteArray(key.getString("key"))));
        }
        JSONArray nodes = json.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            network.nodes.add(nodeFromJson(network, nodes.getJSONObject(i)));
        }
        JSONArray provisioners = json.getJSONArray("provisioners");
        for (int i = 0; i < provisioners.length(); i++) {
            JSONObject provisioner = provisioners.getJSONObject(i);
            String uuid = provisioner.getString("UUID");
            List<AllocatedUnicastRange> unicastRanges = new ArrayList<>();
            JSONArray ranges = provisioner.getJSONArray("allocatedUnicastRange");
            for (int j = 0; j < ranges.length(); j++) {
                JSONObject range = ranges.getJSONObject(j);
                unicastRanges.add(new AllocatedUnicastRange(MeshParserUtils.hexToInt(range.getString("lowAddress")),
                        MeshParserUtils.hexToInt(range.getString("highAddress"))));
            }
            List<AllocatedGroupRange> groupRanges = new ArrayList<>();
            ranges = provisioner.getJSONArray("allocatedGroupRange");
            for (int j = 0; j < ranges.length(); j++) {
                JSONObject range = ranges.getJSONObject(j);
                groupRanges.add(new AllocatedGroupRange(MeshParserUtils.hexToInt(range.getString("lowAddress")),
                        MeshParserUtils.hexToInt(range.getString("highAddress"))));
            }
            // as in the configuration database, the provisioner's node is the node with its UUID
            Integer address = null;
            for (ProvisionedMeshNode node : network.nodes) {
                if (uuid.equalsIgnoreCase(node.getUuid())) {
                    address = node.getUnicastAddress();
                }
            }
            network.provisioners.add(new Provisioner(provisioner.getString("provisionerName"), uuid,
                    unicastRanges, groupRanges, address));
        }
        JSONArray groups = json.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            network.groups.add(new Group(MeshParserUtils.hexToInt(group.getString("address")),
                    network.getMeshUUID(), group.getString("name")));
        }
        return network;
    }

    private static ProvisionedMeshNode nodeFromJson(MeshNetwork network, JSONObject json) throws JSONException {
        List<NetworkKey> netKeys = new ArrayList<>();
        JSONArray keys = json.getJSONArray("netKeys");
        for (int i = 0; i < keys.length(); i++) {
            int index = keys.getJSONObject(i).getInt("index");
            for (NetworkKey key : network.netKeys) {
                if (key.getKeyIndex() == index) {
                    netKeys.add(key);
                }
            }
        }
        List<ApplicationKey> appKeys = new ArrayList<>();
        keys = json.getJSONArray("appKeys");
        for (int i = 0; i < keys.length(); i++) {
            appKeys.add(network.getAppKey(keys.getJSONObject(i).getInt("index")));
        }
        ProvisionedMeshNode node = new ProvisionedMeshNode(null, netKeys, appKeys);
        int unicastAddress = MeshParserUtils.hexToInt(json.getString("unicastAddress"));
        node.setUuid(json.getString("UUID"));
        node.setNodeName(json.getString("name"));
        node.setUnicastAddress(unicastAddress);
        node.setMeshUuid(network.getMeshUUID());
        if (json.has("deviceKey")) {
            node.setDeviceKey(MeshParserUtils.toByteArray(json.getString("deviceKey")));
        }
        Map<Integer, Element> elements = new LinkedHashMap<>();
        JSONArray elementsJson = json.getJSONArray("elements");
        for (int i = 0; i < elementsJson.length(); i++) {
            JSONObject element = elementsJson.getJSONObject(i);
            Map<Integer, MeshModel> models = new LinkedHashMap<>();
            JSONArray modelsJson = element.getJSONArray("models");
            for (int j = 0; j < modelsJson.length(); j++) {
                JSONObject model = modelsJson.getJSONObject(j);
                String modelId = model.getString("modelId");
                MeshModel meshModel = modelId.length() > 4
                        ? new VendorModel(MeshParserUtils.hexToInt(modelId))
                        : new SigModel(MeshParserUtils.hexToInt(modelId));
                JSONArray bind = model.optJSONArray("bind");
                for (int k = 0; bind != null && k < bind.length(); k++) {
                    meshModel.setBoundAppKeyIndex(bind.getInt(k));
                }
                JSONArray subscribe = model.getJSONArray("subscribe");
                for (int k = 0; k < subscribe.length(); k++) {
                    meshModel.addSubscriptionAddress(MeshParserUtils.hexToInt(subscribe.getString(k)));
                }
                models.put(meshModel.getModelId(), meshModel);
            }
            int elementAddress = unicastAddress + element.getInt("index");
            elements.put(elementAddress, new Element(elementAddress,
                    MeshParserUtils.hexToInt(element.getString("location")), models));
        }
        node.setElements(elements);
        return node;
    }
}
