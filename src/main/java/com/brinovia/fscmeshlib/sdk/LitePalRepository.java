package com.brinovia.fscmeshlib.sdk;

import org.litepal.LitePal;

import java.util.List;

/**
 * Queries and deletes of the SDK's LitePal models. Mesh UUIDs are compared as stored.
 * The isEager arguments are passed on to LitePal; the models have no associations to load.
 */
public class LitePalRepository {

    /**
     * Holds no state, so one eager instance serves every caller.
     */
    private static final LitePalRepository INSTANCE = new LitePalRepository();

    private LitePalRepository() {
    }

    public static LitePalRepository getInstance() {
        return INSTANCE;
    }

    public List<DeviceAddress> findDeviceAddressByMeshUuid(String meshUuid) {
        // The UUID is bound as an argument and matched exactly, so pass it in its stored form.
        return LitePal.where("mesh_uuid = ?", meshUuid).find(DeviceAddress.class, false);
    }

    public void deleteDeviceAddress(int id) {
        // A missing id deletes no row and is not reported.
        LitePal.delete(DeviceAddress.class, id);
    }

    public List<FMFamily> findAllFamily(boolean isEager) {
        return LitePal.findAll(FMFamily.class, isEager);
    }

    /**
     * The family with this row id, or null if there is none.
     */
    public FMFamily findFamily(long id, boolean isEager) {
        return LitePal.find(FMFamily.class, id, isEager);
    }

    public void deleteFamily(FMFamily family) {
        // Deletes by row id only; nodes and groups with the same mesh UUID stay and must be
        // deleted separately.
        LitePal.delete(FMFamily.class, family.getId());
    }

    public List<ExtendedNode> findExtendedNodeByMeshUuid(String meshUuid, boolean isEager) {
        return LitePal.where("mesh_uuid = ?", meshUuid).find(ExtendedNode.class, isEager);
    }

    public List<ExtendedNode> findExtendedNodeByNodeUuid(String nodeUuid, boolean isEager) {
        return LitePal.where("node_uuid = ?", nodeUuid).find(ExtendedNode.class, isEager);
    }

    public void deleteExtendedNode(int id) {
        LitePal.delete(ExtendedNode.class, id);
    }

    public List<ExtendedGroup> findExtendedGroupByMeshUuid(String meshUuid, boolean isEager) {
        return LitePal.where("mesh_uuid = ?", meshUuid).find(ExtendedGroup.class, isEager);
    }

    /**
     * The groups of a family with the given type.
     */
    public List<ExtendedGroup> findExtendedGroupByMeshUuidAndGroupType(String meshUuid, int groupType) {
        // where() takes only strings, so the type goes in as text, e.g. 2 as "2".
        return LitePal.where("mesh_uuid = ? and group_type = ?", meshUuid, String.valueOf(groupType))
                .find(ExtendedGroup.class, false);
    }

    public void deleteGroup(int id) {
        LitePal.delete(ExtendedGroup.class, id);
    }
}
