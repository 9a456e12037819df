/*
 * Builds and checks the SQLite schema behind the mesh network store and hands out its data access
 * objects. createOpenHelper wraps a RoomOpenHelper delegate whose callbacks create, drop, open and
 * validate seven tables. The six child tables point at mesh_network through a cascading mesh_uuid
 * foreign key, and the helper itself comes from the factory held in the DatabaseConfiguration.
 * Once a connection opens, foreign keys are switched on and the invalidation tracker, which
 * watches the same seven tables, is set up. Each DAO getter lazily builds one implementation bound
 * to this database and caches it in a volatile field, while clearAllTables empties every table in
 * one transaction and then compacts the file.
 */
package com.brinovia.fscmeshlib.mesh;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.ApplicationKeyDao;
import dao.ApplicationKeyDaoImpl;
import dao.ConfigDao;
import dao.ConfigDaoImpl;
import dao.DeviceDao;
import dao.DeviceDaoImpl;
import dao.DeviceKeyDao;
import dao.DeviceKeyDaoImpl;
import dao.ElementDao;
import dao.ElementDaoImpl;
import dao.ExcludedNodeDao;
import dao.ExcludedNodeDaoImpl;
import dao.GroupDao;
import dao.GroupDaoImpl;
import dao.MeshNetworkDao;
import dao.MeshNetworkDaoImpl;
import dao.NetworkExclusionDao;
import dao.NetworkExclusionDaoImpl;
import dao.NetworkKeyDao;
import dao.NetworkKeyDaoImpl;
import dao.NodeDao;
import dao.NodeDaoImpl;
import dao.ProvisionerDao;
import dao.ProvisionerDaoImpl;
import dao.SceneDao;
import dao.SceneDaoImpl;

/**
 * Concrete database for MeshNetworkDb: it supplies the open helper, the invalidation tracker, the
 * DAO instances and the migration and converter metadata that the base class asks for.
 */
public final class MeshNetworkDb_Impl extends MeshNetworkDb {
  /**
   * Each DAO field starts null and is set at most once by its getter under the lock on this
   * object. volatile makes a fully built instance visible to threads that read it outside the lock
   * in the getter's fast path.
   */
  public volatile MeshNetworkDao meshNetworkDao;

  public volatile GroupDao groupDao;

  public volatile SceneDao sceneDao;

  public volatile ApplicationKeyDao applicationKeyDao;

  public volatile NetworkKeyDao networkKeyDao;

  public volatile DeviceDao deviceDao;

  public volatile ConfigDao configDao;

  public volatile ElementDao elementDao;

  public volatile DeviceKeyDao deviceKeyDao;

  public volatile ProvisionerDao provisionerDao;

  public volatile NodeDao nodeDao;

  public volatile ExcludedNodeDao excludedNodeDao;

  public volatile NetworkExclusionDao networkExclusionDao;

  /**
   * Returns the helper that opens the database file, builds the schema on first use and rejects a
   * file whose schema does not match the one expected at version 12.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 12. RoomOpenHelper compares the two hash strings
    // passed after the delegate with the row kept in room_master_table to decide whether the file
    // already has this schema or must be validated or migrated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      // Runs only when the file has no tables yet. Every statement uses IF NOT EXISTS, so running
      // it again over existing tables leaves them as they are.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Root table keyed by mesh_uuid. Rows inserted without these values get timestamp 0,
        // partial 0 and network_exclusions '{}', and onValidateSchema expects exactly these
        // defaults.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_network` (`mesh_uuid` TEXT NOT NULL, `mesh_name` TEXT, `timestamp` INTEGER NOT NULL DEFAULT 0, `partial` INTEGER NOT NULL DEFAULT 0, `iv_index` TEXT NOT NULL, `network_exclusions` TEXT NOT NULL DEFAULT '{}', `last_selected` INTEGER NOT NULL, PRIMARY KEY(`mesh_uuid`))");
        // id is filled by AUTOINCREMENT. The mesh_uuid column may be NULL, and SQLite does not
        // check a NULL foreign key, so such a row belongs to no network and is not removed by the
        // cascade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `network_key` (`phase` INTEGER NOT NULL, `security` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Index on the foreign key column so that lookups by network and cascading updates and
        // deletes do not scan the whole table. Each child table below gets the same kind of index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_network_key_mesh_uuid` ON `network_key` (`mesh_uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `application_key` (`bound_key_index` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_application_key_mesh_uuid` ON `application_key` (`mesh_uuid`)");
        // provisioner is the only child table whose mesh_uuid is NOT NULL, so every provisioner
        // row must reference an existing network while foreign keys are on. Its three allocated
        // range columns are stored as required text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `provisioner` (`mesh_uuid` TEXT NOT NULL, `provisioner_uuid` TEXT NOT NULL, `name` TEXT, `allocated_unicast_ranges` TEXT NOT NULL, `allocated_group_ranges` TEXT NOT NULL, `allocated_scene_ranges` TEXT NOT NULL, `provisioner_address` INTEGER, `global_ttl` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, PRIMARY KEY(`provisioner_uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_provisioner_mesh_uuid` ON `provisioner` (`mesh_uuid`)");
        // Nodes are keyed by their uuid text. Lists such as netKeys, appKeys and elements are kept
        // as TEXT columns, and the many nullable INTEGER columns allow a node to have no stored
        // value for settings like ttl, relay or proxy.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`timestamp` INTEGER NOT NULL, `name` TEXT, `ttl` INTEGER, `secureNetworkBeacon` INTEGER, `mesh_uuid` TEXT, `uuid` TEXT NOT NULL, `security` INTEGER NOT NULL, `unicast_address` INTEGER NOT NULL, `configured` INTEGER NOT NULL, `device_key` BLOB, `seq_number` INTEGER NOT NULL, `cid` INTEGER, `pid` INTEGER, `vid` INTEGER, `crpl` INTEGER, `netKeys` TEXT, `appKeys` TEXT, `elements` TEXT, `excluded` INTEGER NOT NULL, `networkTransmitCount` INTEGER, `networkIntervalSteps` INTEGER, `relayTransmitCount` INTEGER, `relayIntervalSteps` INTEGER, `friend` INTEGER, `lowPower` INTEGER, `proxy` INTEGER, `relay` INTEGER, PRIMARY KEY(`uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_mesh_uuid` ON `nodes` (`mesh_uuid`)");
        // Groups get an AUTOINCREMENT id. group_address and parent_address are NOT NULL, while
        // both label columns are optional.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `group_address` INTEGER NOT NULL, `group_address_label` TEXT, `parent_address` INTEGER NOT NULL, `parent_address_label` TEXT, `mesh_uuid` TEXT, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_mesh_uuid` ON `groups` (`mesh_uuid`)");
        // number is the whole primary key, so a scene number can occur only once in the table,
        // whichever network the row belongs to.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene` (`mesh_uuid` TEXT, `name` TEXT, `addresses` TEXT, `number` INTEGER NOT NULL, PRIMARY KEY(`number`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_mesh_uuid` ON `scene` (`mesh_uuid`)");
        // room_master_table holds the schema identity that RoomOpenHelper reads on later opens. It
        // is not one of the tracked or validated tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id makes INSERT OR REPLACE overwrite a single row instead of adding rows. The
        // hash written here is the same string passed as the first hash to the RoomOpenHelper
        // constructor, so the two must change together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8394ae9cb3679dd212c1ebfb9789bdc2')");
      }

      // Used for destructive migration. It drops the seven data tables, child tables after
      // mesh_network, and leaves room_master_table in place, presumably so createAllTables can
      // rebuild the schema and replace the identity row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `mesh_network`");
        _db.execSQL("DROP TABLE IF EXISTS `network_key`");
        _db.execSQL("DROP TABLE IF EXISTS `application_key`");
        _db.execSQL("DROP TABLE IF EXISTS `provisioner`");
        _db.execSQL("DROP TABLE IF EXISTS `nodes`");
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        _db.execSQL("DROP TABLE IF EXISTS `scene`");
        // mCallbacks holds the callbacks registered on the database builder and may be null when
        // none were added. Each one is told in list order that data was discarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables on a brand-new file. Only the registered callbacks are
      // notified; the schema itself needs no further work here.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs every time a connection is opened, after any create or migration step.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is stored before anything else, so that the base class and the
        // invalidation tracker work on this database.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking for the tables listed in createInvalidationTracker on this
        // connection, before any callback may run queries.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Before a migration runs, DBUtil drops the sync triggers of full-text tables. This schema
      // declares no such tables, so the call is expected to find nothing to drop.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each expected table with the one on disk, in the order mesh_network, network_key,
      // application_key, provisioner, nodes, groups, scene. It returns a failed result at the
      // first mismatch, so later tables are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Map capacity equals the number of columns added, 7 here. The arguments to
        // TableInfo.Column are name, type, not-null flag, position in the primary key (0 when not
        // part of it), and default value as written in the DDL.
        final HashMap<String, TableInfo.Column> _columnsMeshNetwork = new HashMap<String, TableInfo.Column>(7);
        // mesh_uuid is NOT NULL and first in the primary key, so its key position is 1.
        _columnsMeshNetwork.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("mesh_name", new TableInfo.Column("mesh_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default must match the DDL text exactly: "0" for timestamp and "'{}'" with its
        // quotes for network_exclusions. A default written differently would make validation fail.
        _columnsMeshNetwork.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("partial", new TableInfo.Column("partial", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_index", new TableInfo.Column("iv_index", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("network_exclusions", new TableInfo.Column("network_exclusions", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // mesh_network has no foreign keys or indices of its own, so both expected sets are empty
        // and the table on disk must have none either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshNetwork = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshNetwork = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshNetwork = new TableInfo("mesh_network", _columnsMeshNetwork, _foreignKeysMeshNetwork, _indicesMeshNetwork);
        // TableInfo.read loads the columns, foreign keys and indices of the table as they exist in
        // the file. If the table is missing, this description differs from the expected one and
        // the check below fails.
        final TableInfo _existingMeshNetwork = TableInfo.read(_db, "mesh_network");
        if (!_infoMeshNetwork.equals(_existingMeshNetwork)) {
          // The message names the table and its entity class and prints both descriptions, so a
          // mismatch can be traced to the exact column or constraint that differs.
          return new RoomOpenHelper.ValidationResult(false, "mesh_network(com.brinovia.fscmeshlib.mesh.MeshNetwork).\n"
                  + " Expected:\n" + _infoMeshNetwork + "\n"
                  + " Found:\n" + _existingMeshNetwork);
        }
        final HashMap<String, TableInfo.Column> _columnsNetworkKey = new HashMap<String, TableInfo.Column>(9);
        _columnsNetworkKey.put("phase", new TableInfo.Column("phase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("security", new TableInfo.Column("security", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is NOT NULL here because the DDL declares it INTEGER PRIMARY KEY AUTOINCREMENT NOT
        // NULL. It is the only primary key column, at position 1.
        _columnsNetworkKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("key", new TableInfo.Column("key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("old_key", new TableInfo.Column("old_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkKey = new HashSet<TableInfo.ForeignKey>(1);
        // Expected foreign key: parent table mesh_network, both actions CASCADE, with local column
        // mesh_uuid mapped to the parent column mesh_uuid. All six child tables declare the same
        // rule.
        _foreignKeysNetworkKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNetworkKey = new HashSet<TableInfo.Index>(1);
        // Expected index: not unique, on mesh_uuid in ascending order. Its name must match the one
        // used in createAllTables.
        _indicesNetworkKey.add(new TableInfo.Index("index_network_key_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoNetworkKey = new TableInfo("network_key", _columnsNetworkKey, _foreignKeysNetworkKey, _indicesNetworkKey);
        final TableInfo _existingNetworkKey = TableInfo.read(_db, "network_key");
        if (!_infoNetworkKey.equals(_existingNetworkKey)) {
          return new RoomOpenHelper.ValidationResult(false, "network_key(com.brinovia.fscmeshlib.mesh.NetworkKey).\n"
                  + " Expected:\n" + _infoNetworkKey + "\n"
                  + " Found:\n" + _existingNetworkKey);
        }
        final HashMap<String, TableInfo.Column> _columnsApplicationKey = new HashMap<String, TableInfo.Column>(7);
        // bound_key_index is the only column that application_key has beyond the shared key
        // columns (id, mesh_uuid, index, name, key, old_key).
        _columnsApplicationKey.put("bound_key_index", new TableInfo.Column("bound_key_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("key", new TableInfo.Column("key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationKey.put("old_key", new TableInfo.Column("old_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplicationKey = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysApplicationKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesApplicationKey = new HashSet<TableInfo.Index>(1);
        _indicesApplicationKey.add(new TableInfo.Index("index_application_key_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoApplicationKey = new TableInfo("application_key", _columnsApplicationKey, _foreignKeysApplicationKey, _indicesApplicationKey);
        final TableInfo _existingApplicationKey = TableInfo.read(_db, "application_key");
        if (!_infoApplicationKey.equals(_existingApplicationKey)) {
          return new RoomOpenHelper.ValidationResult(false, "application_key(com.brinovia.fscmeshlib.mesh.ApplicationKey).\n"
                  + " Expected:\n" + _infoApplicationKey + "\n"
                  + " Found:\n" + _existingApplicationKey);
        }
        final HashMap<String, TableInfo.Column> _columnsProvisioner = new HashMap<String, TableInfo.Column>(9);
        // Unlike the other child tables, mesh_uuid is expected here with the not-null flag set,
        // matching the NOT NULL in the provisioner DDL.
        _columnsProvisioner.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("provisioner_uuid", new TableInfo.Column("provisioner_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_unicast_ranges", new TableInfo.Column("allocated_unicast_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_group_ranges", new TableInfo.Column("allocated_group_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_scene_ranges", new TableInfo.Column("allocated_scene_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // provisioner_address is the one nullable INTEGER of this table; global_ttl and
        // last_selected must always be present.
        _columnsProvisioner.put("provisioner_address", new TableInfo.Column("provisioner_address", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("global_ttl", new TableInfo.Column("global_ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvisioner = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysProvisioner.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesProvisioner = new HashSet<TableInfo.Index>(1);
        _indicesProvisioner.add(new TableInfo.Index("index_provisioner_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoProvisioner = new TableInfo("provisioner", _columnsProvisioner, _foreignKeysProvisioner, _indicesProvisioner);
        final TableInfo _existingProvisioner = TableInfo.read(_db, "provisioner");
        if (!_infoProvisioner.equals(_existingProvisioner)) {
          return new RoomOpenHelper.ValidationResult(false, "provisioner(com.brinovia.fscmeshlib.mesh.Provisioner).\n"
                  + " Expected:\n" + _infoProvisioner + "\n"
                  + " Found:\n" + _existingProvisioner);
        }
        // nodes has the widest schema, with 27 expected columns, and only uuid is part of the
        // primary key.
        final HashMap<String, TableInfo.Column> _columnsNodes = new HashMap<String, TableInfo.Column>(27);
        _columnsNodes.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("secureNetworkBeacon", new TableInfo.Column("secureNetworkBeacon", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // uuid is the primary key and the only not-null TEXT column of nodes.
        _columnsNodes.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("security", new TableInfo.Column("security", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("unicast_address", new TableInfo.Column("unicast_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("configured", new TableInfo.Column("configured", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("device_key", new TableInfo.Column("device_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("seq_number", new TableInfo.Column("seq_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("cid", new TableInfo.Column("cid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("pid", new TableInfo.Column("pid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("vid", new TableInfo.Column("vid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("crpl", new TableInfo.Column("crpl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("netKeys", new TableInfo.Column("netKeys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("appKeys", new TableInfo.Column("appKeys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("elements", new TableInfo.Column("elements", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("excluded", new TableInfo.Column("excluded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("networkTransmitCount", new TableInfo.Column("networkTransmitCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("networkIntervalSteps", new TableInfo.Column("networkIntervalSteps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relayTransmitCount", new TableInfo.Column("relayTransmitCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relayIntervalSteps", new TableInfo.Column("relayIntervalSteps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("friend", new TableInfo.Column("friend", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("lowPower", new TableInfo.Column("lowPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("proxy", new TableInfo.Column("proxy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("relay", new TableInfo.Column("relay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNodes = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysNodes.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNodes = new HashSet<TableInfo.Index>(1);
        _indicesNodes.add(new TableInfo.Index("index_nodes_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoNodes = new TableInfo("nodes", _columnsNodes, _foreignKeysNodes, _indicesNodes);
        final TableInfo _existingNodes = TableInfo.read(_db, "nodes");
        if (!_infoNodes.equals(_existingNodes)) {
          return new RoomOpenHelper.ValidationResult(false, "nodes(com.brinovia.fscmeshlib.mesh.transport.ProvisionedMeshNode).\n"
                  + " Expected:\n" + _infoNodes + "\n"
                  + " Found:\n" + _existingNodes);
        }
        // Seven expected columns for groups, with id as the primary key at position 1.
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(7);
        _columnsGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("group_address", new TableInfo.Column("group_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("group_address_label", new TableInfo.Column("group_address_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("parent_address", new TableInfo.Column("parent_address", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("parent_address_label", new TableInfo.Column("parent_address_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysGroups.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(1);
        _indicesGroups.add(new TableInfo.Index("index_groups_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(_db, "groups");
        if (!_infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "groups(com.brinovia.fscmeshlib.mesh.Group).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsScene = new HashMap<String, TableInfo.Column>(4);
        _columnsScene.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("addresses", new TableInfo.Column("addresses", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // number is expected as the sole primary key column, at position 1, matching PRIMARY
        // KEY(`number`) in the DDL.
        _columnsScene.put("number", new TableInfo.Column("number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScene = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysScene.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesScene = new HashSet<TableInfo.Index>(1);
        _indicesScene.add(new TableInfo.Index("index_scene_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoScene = new TableInfo("scene", _columnsScene, _foreignKeysScene, _indicesScene);
        final TableInfo _existingScene = TableInfo.read(_db, "scene");
        if (!_infoScene.equals(_existingScene)) {
          return new RoomOpenHelper.ValidationResult(false, "scene(com.brinovia.fscmeshlib.mesh.Scene).\n"
                  + " Expected:\n" + _infoScene + "\n"
                  + " Found:\n" + _existingScene);
        }
        // Reached only when all seven tables match, which lets RoomOpenHelper go on to open the
        // database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8394ae9cb3679dd212c1ebfb9789bdc2", "0d3343e75525c9cd7b8f4f460fbf7598");
    // The context and file name come from the builder configuration. Together with the open
    // callback, these are all the settings handed to the open helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory chosen in the database configuration decides which SQLite open helper is
    // actually created, and this method only passes the settings on.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Returns the tracker that watches the seven data tables. It reports writes to these tables so
   * that observers of queries on them can be told to re-run.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views that read
    // from other tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mesh_network","network_key","application_key","provisioner","nodes","groups","scene");
  }

  /**
   * Deletes every row from all seven tables but keeps the schema. It must not be called on the
   * main thread, which assertNotMainThread checks first.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      // With checks deferred until commit, the parent table can be emptied before its children
      // without a constraint failure partway through.
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting from mesh_network first also removes linked child rows through ON DELETE CASCADE
      // while foreign keys are on. The following deletes then clear whatever remains, including
      // rows whose mesh_uuid is NULL.
      _db.execSQL("DELETE FROM `mesh_network`");
      _db.execSQL("DELETE FROM `network_key`");
      _db.execSQL("DELETE FROM `application_key`");
      _db.execSQL("DELETE FROM `provisioner`");
      _db.execSQL("DELETE FROM `nodes`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `scene`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached; if a delete threw,
      // every table keeps its rows.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement after the transaction ends, for the path where it was turned off.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint moves any pages still in the write-ahead log into the main file. The
      // query result is not needed, so it is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection. Otherwise it rebuilds the file to give back the space freed
      // by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the unsynchronized read serves later calls, and the second check
   * under the lock stops two threads from each building an instance. For example, two threads that
   * both see null on the first call end up sharing one MeshNetworkDaoImpl.
   */
  @Override
  public MeshNetworkDao getMeshNetworkDao() {
    if (meshNetworkDao != null) {
      return meshNetworkDao;
    } else {
      synchronized(this) {
        if(meshNetworkDao == null) {
          meshNetworkDao = new MeshNetworkDaoImpl(this);
        }
        return meshNetworkDao;
      }
    }
  }

  /**
   * Same lazy pattern as getMeshNetworkDao, caching one GroupDaoImpl for the life of this database
   * object.
   */
  @Override
  public GroupDao getGroupDao() {
    if (groupDao != null) {
      return groupDao;
    } else {
      synchronized(this) {
        if(groupDao == null) {
          groupDao = new GroupDaoImpl(this);
        }
        return groupDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one SceneDaoImpl.
   */
  @Override
  public SceneDao getSceneDao() {
    if (sceneDao != null) {
      return sceneDao;
    } else {
      synchronized(this) {
        if(sceneDao == null) {
          sceneDao = new SceneDaoImpl(this);
        }
        return sceneDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one ApplicationKeyDaoImpl.
   */
  @Override
  public ApplicationKeyDao getApplicationKeyDao() {
    if (applicationKeyDao != null) {
      return applicationKeyDao;
    } else {
      synchronized(this) {
        if(applicationKeyDao == null) {
          applicationKeyDao = new ApplicationKeyDaoImpl(this);
        }
        return applicationKeyDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one NetworkKeyDaoImpl.
   */
  @Override
  public NetworkKeyDao getNetworkKeyDao() {
    if (networkKeyDao != null) {
      return networkKeyDao;
    } else {
      synchronized(this) {
        if(networkKeyDao == null) {
          networkKeyDao = new NetworkKeyDaoImpl(this);
        }
        return networkKeyDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one DeviceDaoImpl.
   */
  @Override
  public DeviceDao getDeviceDao() {
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new DeviceDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one ConfigDaoImpl.
   */
  @Override
  public ConfigDao getConfigDao() {
    if (configDao != null) {
      return configDao;
    } else {
      synchronized(this) {
        if(configDao == null) {
          configDao = new ConfigDaoImpl(this);
        }
        return configDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one ElementDaoImpl.
   */
  @Override
  public ElementDao getElementDao() {
    if (elementDao != null) {
      return elementDao;
    } else {
      synchronized(this) {
        if(elementDao == null) {
          elementDao = new ElementDaoImpl(this);
        }
        return elementDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one DeviceKeyDaoImpl.
   */
  @Override
  public DeviceKeyDao getDeviceKeyDao() {
    if (deviceKeyDao != null) {
      return deviceKeyDao;
    } else {
      synchronized(this) {
        if(deviceKeyDao == null) {
          deviceKeyDao = new DeviceKeyDaoImpl(this);
        }
        return deviceKeyDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one ProvisionerDaoImpl.
   */
  @Override
  public ProvisionerDao getProvisionerDao() {
    if (provisionerDao != null) {
      return provisionerDao;
    } else {
      synchronized(this) {
        if(provisionerDao == null) {
          provisionerDao = new ProvisionerDaoImpl(this);
        }
        return provisionerDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one NodeDaoImpl.
   */
  @Override
  public NodeDao getNodeDao() {
    if (nodeDao != null) {
      return nodeDao;
    } else {
      synchronized(this) {
        if(nodeDao == null) {
          nodeDao = new NodeDaoImpl(this);
        }
        return nodeDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one ExcludedNodeDaoImpl.
   */
  @Override
  public ExcludedNodeDao getExcludedNodeDao() {
    if (excludedNodeDao != null) {
      return excludedNodeDao;
    } else {
      synchronized(this) {
        if(excludedNodeDao == null) {
          excludedNodeDao = new ExcludedNodeDaoImpl(this);
        }
        return excludedNodeDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching one NetworkExclusionDaoImpl. Every getter locks on this same
   * object, so creating one DAO briefly blocks first-time creation of the others.
   */
  @Override
  public NetworkExclusionDao getNetworkExclusionDao() {
    if (networkExclusionDao != null) {
      return networkExclusionDao;
    } else {
      synchronized(this) {
        if(networkExclusionDao == null) {
          networkExclusionDao = new NetworkExclusionDaoImpl(this);
        }
        return networkExclusionDao;
      }
    }
  }

  /**
   * No automatic migrations are declared, so the list is empty whatever specs are passed in.
   * Moving from an older version therefore depends on migrations or destructive fallback set on
   * the builder.
   */
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Returns an empty set because no automatic migration needs a spec class.
   */
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. The base class
   * can then check that the required converters were supplied before a DAO is used.
   */
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MeshNetworkDao.class, MeshNetworkDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SceneDao.class, SceneDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ApplicationKeyDao.class, ApplicationKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NetworkKeyDao.class, NetworkKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DeviceDao.class, DeviceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ConfigDao.class, ConfigDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ElementDao.class, ElementDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DeviceKeyDao.class, DeviceKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ProvisionerDao.class, ProvisionerDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NodeDao.class, NodeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ExcludedNodeDao.class, ExcludedNodeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NetworkExclusionDao.class, NetworkExclusionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
