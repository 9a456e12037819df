/*
 * Defines the SQLite schema for a mesh network store on top of Room and hands out the DAO objects
 * that read and write it. Through a RoomOpenHelper delegate it creates seven entity tables plus
 * the room_master_table identity row. It checks an existing database against the expected shape of
 * each table, and on every open it turns on foreign keys before starting the invalidation tracker.
 * Six of the tables reference mesh_network.mesh_uuid with cascading update and delete, so changing
 * or removing a network row carries over to its keys, provisioners, nodes, groups and scenes. Each
 * DAO getter creates its implementation at most once per database instance and passes this object
 * to it.
 */
package no.nordicsemi.android.mesh;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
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

import no.nordicsemi.android.mesh.data.ApplicationKeyDao;
import no.nordicsemi.android.mesh.data.ApplicationKeyDao_Impl;
import no.nordicsemi.android.mesh.data.ApplicationKeysDao;
import no.nordicsemi.android.mesh.data.ApplicationKeysDao_Impl;
import no.nordicsemi.android.mesh.data.GroupDao;
import no.nordicsemi.android.mesh.data.GroupDao_Impl;
import no.nordicsemi.android.mesh.data.GroupsDao;
import no.nordicsemi.android.mesh.data.GroupsDao_Impl;
import no.nordicsemi.android.mesh.data.MeshNetworkDao;
import no.nordicsemi.android.mesh.data.MeshNetworkDao_Impl;
import no.nordicsemi.android.mesh.data.NetworkKeyDao;
import no.nordicsemi.android.mesh.data.NetworkKeyDao_Impl;
import no.nordicsemi.android.mesh.data.NetworkKeysDao;
import no.nordicsemi.android.mesh.data.NetworkKeysDao_Impl;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodeDao;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodeDao_Impl;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodesDao;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodesDao_Impl;
import no.nordicsemi.android.mesh.data.ProvisionerDao;
import no.nordicsemi.android.mesh.data.ProvisionerDao_Impl;
import no.nordicsemi.android.mesh.data.ProvisionersDao;
import no.nordicsemi.android.mesh.data.ProvisionersDao_Impl;
import no.nordicsemi.android.mesh.data.SceneDao;
import no.nordicsemi.android.mesh.data.SceneDao_Impl;
import no.nordicsemi.android.mesh.data.ScenesDao;
import no.nordicsemi.android.mesh.data.ScenesDao_Impl;

/**
 * Concrete MeshNetworkDb that the Room runtime opens. It owns the open-helper callback, the
 * invalidation tracker setup, table clearing, the converter and migration registries, and thirteen
 * cached DAO instances.
 */
@SuppressWarnings("deprecation")
public final class MeshNetworkDb_Impl extends MeshNetworkDb {
  /**
   * Cached DAO instance, null until its getter first runs. The field is volatile, like the twelve
   * below it, so a DAO assigned inside a getter's synchronized block is seen fully built by
   * threads that read the field on the unlocked fast path.
   */
  private volatile MeshNetworkDao _meshNetworkDao;

  private volatile NetworkKeyDao _networkKeyDao;

  private volatile NetworkKeysDao _networkKeysDao;

  private volatile ApplicationKeyDao _applicationKeyDao;

  private volatile ApplicationKeysDao _applicationKeysDao;

  private volatile ProvisionerDao _provisionerDao;

  private volatile ProvisionersDao _provisionersDao;

  private volatile ProvisionedMeshNodeDao _provisionedMeshNodeDao;

  private volatile ProvisionedMeshNodesDao _provisionedMeshNodesDao;

  private volatile GroupsDao _groupsDao;

  private volatile GroupDao _groupDao;

  private volatile ScenesDao _scenesDao;

  private volatile SceneDao _sceneDao;

  /**
   * Builds the platform open helper in three steps: a RoomOpenHelper callback that carries the
   * schema logic, a configuration that names the database file and attaches that callback, and the
   * factory from the builder configuration, which creates the helper.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 12 is passed to the delegate. The first hash string after the delegate must
    // equal the value that createAllTables writes into room_master_table. On open, Room compares
    // the stored hash with it and refuses a database whose schema identity differs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // mesh_network is the parent of every other entity table, with mesh_uuid as its
        // single-column primary key. Rows inserted without timestamp or partial get 0, and rows
        // without network_exclusions get '{}'. These defaults must match the default strings
        // listed in onValidateSchema, or validation reports a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_network` (`mesh_uuid` TEXT NOT NULL, `mesh_name` TEXT, `timestamp` INTEGER NOT NULL DEFAULT 0, `partial` INTEGER NOT NULL DEFAULT 0, `iv_index` TEXT NOT NULL, `network_exclusions` TEXT NOT NULL DEFAULT '{}', `last_selected` INTEGER NOT NULL, PRIMARY KEY(`mesh_uuid`))");
        // network_key gets an autoincrementing surrogate id. Its mesh_uuid may be null, and with
        // cascading actions a renamed or deleted network updates or removes its keys.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `network_key` (`phase` INTEGER NOT NULL, `security` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Index on the foreign key column. It serves lookups by mesh_uuid and the child-table
        // search SQLite runs when a mesh_network row changes. onValidateSchema also expects it,
        // with the same name and ascending order.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_network_key_mesh_uuid` ON `network_key` (`mesh_uuid`)");
        // Same layout as network_key, with bound_key_index in place of phase, security and
        // timestamp.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `application_key` (`bound_key_index` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_application_key_mesh_uuid` ON `application_key` (`mesh_uuid`)");
        // Unlike the other child tables, provisioner declares mesh_uuid NOT NULL, so a provisioner
        // row cannot exist without a network value. It is keyed by provisioner_uuid, not by an
        // autoincrement id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `provisioner` (`mesh_uuid` TEXT NOT NULL, `provisioner_uuid` TEXT NOT NULL, `name` TEXT, `allocated_unicast_ranges` TEXT NOT NULL, `allocated_group_ranges` TEXT NOT NULL, `allocated_scene_ranges` TEXT NOT NULL, `provisioner_address` INTEGER, `global_ttl` INTEGER NOT NULL, `last_selected` INTEGER NOT NULL, PRIMARY KEY(`provisioner_uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_provisioner_mesh_uuid` ON `provisioner` (`mesh_uuid`)");
        // Node table keyed by the node uuid. Most configuration columns are nullable integers or
        // text, so a node saved before its details are known can leave them empty, while
        // timestamp, security, unicast_address, configured, seq_number and excluded must always be
        // set.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`timestamp` INTEGER NOT NULL, `name` TEXT, `ttl` INTEGER, `secureNetworkBeacon` INTEGER, `mesh_uuid` TEXT, `uuid` TEXT NOT NULL, `security` INTEGER NOT NULL, `unicast_address` INTEGER NOT NULL, `configured` INTEGER NOT NULL, `device_key` BLOB, `seq_number` INTEGER NOT NULL, `cid` INTEGER, `pid` INTEGER, `vid` INTEGER, `crpl` INTEGER, `netKeys` TEXT, `appKeys` TEXT, `elements` TEXT, `excluded` INTEGER NOT NULL, `networkTransmitCount` INTEGER, `networkIntervalSteps` INTEGER, `relayTransmitCount` INTEGER, `relayIntervalSteps` INTEGER, `friend` INTEGER, `lowPower` INTEGER, `proxy` INTEGER, `relay` INTEGER, PRIMARY KEY(`uuid`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_mesh_uuid` ON `nodes` (`mesh_uuid`)");
        // groups uses an autoincrement id as its key. group_address and parent_address are
        // required integers, and their labels are optional text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `group_address` INTEGER NOT NULL, `group_address_label` TEXT, `parent_address` INTEGER NOT NULL, `parent_address_label` TEXT, `mesh_uuid` TEXT, FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_mesh_uuid` ON `groups` (`mesh_uuid`)");
        // scene is keyed by number alone. Two rows with the same number therefore collide even
        // when their mesh_uuid values differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene` (`mesh_uuid` TEXT, `name` TEXT, `addresses` TEXT, `number` INTEGER NOT NULL, PRIMARY KEY(`number`), FOREIGN KEY(`mesh_uuid`) REFERENCES `mesh_network`(`mesh_uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_scene_mesh_uuid` ON `scene` (`mesh_uuid`)");
        // room_master_table holds one row, id 42, whose identity_hash Room reads on later opens.
        // INSERT OR REPLACE lets a repeated createAllTables overwrite that row instead of failing
        // on the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8394ae9cb3679dd212c1ebfb9789bdc2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the seven entity tables but not room_master_table. Registered callbacks then learn
        // that a destructive migration wiped the data.
        _db.execSQL("DROP TABLE IF EXISTS `mesh_network`");
        _db.execSQL("DROP TABLE IF EXISTS `network_key`");
        _db.execSQL("DROP TABLE IF EXISTS `application_key`");
        _db.execSQL("DROP TABLE IF EXISTS `provisioner`");
        _db.execSQL("DROP TABLE IF EXISTS `nodes`");
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        _db.execSQL("DROP TABLE IF EXISTS `scene`");
        // mCallbacks stays null when the builder registered no callbacks, so each notification
        // loop checks it before iterating by index.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after the tables exist and lets each registered callback seed or inspect the new
        // database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables listed in createInvalidationTracker, so observers
        // are told when those tables are written. This has to happen on the open connection before
        // callbacks run queries.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Before any migration runs, removes full-text-search sync triggers that Room may have
        // left, so they do not interfere with schema changes.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each of the seven tables in turn. It builds the expected TableInfo, reads the
      // live one with TableInfo.read, and compares the two with equals. It returns at the first
      // mismatch with a message showing both shapes, and reports valid only when all seven match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type affinity, not-null flag, primary key position (1 for the
        // sole key column, 0 otherwise), default value as SQL text, and origin. For example,
        // timestamp here has not-null true and default "0", matching INTEGER NOT NULL DEFAULT 0 in
        // the DDL.
        final HashMap<String, TableInfo.Column> _columnsMeshNetwork = new HashMap<String, TableInfo.Column>(7);
        _columnsMeshNetwork.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("mesh_name", new TableInfo.Column("mesh_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("partial", new TableInfo.Column("partial", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("iv_index", new TableInfo.Column("iv_index", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as the quoted SQL literal '{}', the same text that appears in the
        // CREATE TABLE statement.
        _columnsMeshNetwork.put("network_exclusions", new TableInfo.Column("network_exclusions", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNetwork.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // mesh_network references no other table and has no secondary index, so both expected sets
        // are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshNetwork = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshNetwork = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshNetwork = new TableInfo("mesh_network", _columnsMeshNetwork, _foreignKeysMeshNetwork, _indicesMeshNetwork);
        final TableInfo _existingMeshNetwork = TableInfo.read(_db, "mesh_network");
        // A false result makes the open fail with this message, naming the table and the entity
        // class it maps to.
        if (! _infoMeshNetwork.equals(_existingMeshNetwork)) {
          return new RoomOpenHelper.ValidationResult(false, "mesh_network(no.nordicsemi.android.mesh.MeshNetwork).\n"
                  + " Expected:\n" + _infoMeshNetwork + "\n"
                  + " Found:\n" + _existingMeshNetwork);
        }
        // Map capacity 9 equals the number of network_key columns put below.
        final HashMap<String, TableInfo.Column> _columnsNetworkKey = new HashMap<String, TableInfo.Column>(9);
        _columnsNetworkKey.put("phase", new TableInfo.Column("phase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("security", new TableInfo.Column("security", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is the only primary key column, hence position 1.
        _columnsNetworkKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // mesh_uuid is nullable here, matching the DDL where network_key.mesh_uuid has no NOT
        // NULL.
        _columnsNetworkKey.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("key", new TableInfo.Column("key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkKey.put("old_key", new TableInfo.Column("old_key", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkKey = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns. Both actions must be CASCADE to match the DDL.
        _foreignKeysNetworkKey.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesNetworkKey = new HashSet<TableInfo.Index>(1);
        // Index arguments are name, unique flag (false), column list and per-column sort order,
        // here ascending on mesh_uuid.
        _indicesNetworkKey.add(new TableInfo.Index("index_network_key_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoNetworkKey = new TableInfo("network_key", _columnsNetworkKey, _foreignKeysNetworkKey, _indicesNetworkKey);
        final TableInfo _existingNetworkKey = TableInfo.read(_db, "network_key");
        if (! _infoNetworkKey.equals(_existingNetworkKey)) {
          return new RoomOpenHelper.ValidationResult(false, "network_key(no.nordicsemi.android.mesh.NetworkKey).\n"
                  + " Expected:\n" + _infoNetworkKey + "\n"
                  + " Found:\n" + _existingNetworkKey);
        }
        // application_key has seven columns, and its key material columns key and old_key are
        // nullable BLOBs as in the DDL.
        final HashMap<String, TableInfo.Column> _columnsApplicationKey = new HashMap<String, TableInfo.Column>(7);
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
        if (! _infoApplicationKey.equals(_existingApplicationKey)) {
          return new RoomOpenHelper.ValidationResult(false, "application_key(no.nordicsemi.android.mesh.ApplicationKey).\n"
                  + " Expected:\n" + _infoApplicationKey + "\n"
                  + " Found:\n" + _existingApplicationKey);
        }
        // Provisioner check, where the primary key is the text column provisioner_uuid.
        final HashMap<String, TableInfo.Column> _columnsProvisioner = new HashMap<String, TableInfo.Column>(9);
        // not-null is true for mesh_uuid here, unlike the other child tables, matching the NOT
        // NULL in the provisioner DDL.
        _columnsProvisioner.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("provisioner_uuid", new TableInfo.Column("provisioner_uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_unicast_ranges", new TableInfo.Column("allocated_unicast_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_group_ranges", new TableInfo.Column("allocated_group_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("allocated_scene_ranges", new TableInfo.Column("allocated_scene_ranges", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("provisioner_address", new TableInfo.Column("provisioner_address", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("global_ttl", new TableInfo.Column("global_ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioner.put("last_selected", new TableInfo.Column("last_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvisioner = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysProvisioner.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesProvisioner = new HashSet<TableInfo.Index>(1);
        _indicesProvisioner.add(new TableInfo.Index("index_provisioner_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoProvisioner = new TableInfo("provisioner", _columnsProvisioner, _foreignKeysProvisioner, _indicesProvisioner);
        final TableInfo _existingProvisioner = TableInfo.read(_db, "provisioner");
        if (! _infoProvisioner.equals(_existingProvisioner)) {
          return new RoomOpenHelper.ValidationResult(false, "provisioner(no.nordicsemi.android.mesh.Provisioner).\n"
                  + " Expected:\n" + _infoProvisioner + "\n"
                  + " Found:\n" + _existingProvisioner);
        }
        // Capacity 27 equals the number of node columns checked below.
        final HashMap<String, TableInfo.Column> _columnsNodes = new HashMap<String, TableInfo.Column>(27);
        _columnsNodes.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("secureNetworkBeacon", new TableInfo.Column("secureNetworkBeacon", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNodes.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // uuid is the node primary key and is not null; all other node columns have position 0.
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
        if (! _infoNodes.equals(_existingNodes)) {
          // The message names the table and the entity class so a failed open points at the
          // mapping to inspect.
          return new RoomOpenHelper.ValidationResult(false, "nodes(no.nordicsemi.android.mesh.transport.ProvisionedMeshNode).\n"
                  + " Expected:\n" + _infoNodes + "\n"
                  + " Found:\n" + _existingNodes);
        }
        // groups has seven columns, with id as the autoincrement key at position 1.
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
        if (! _infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "groups(no.nordicsemi.android.mesh.Group).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        // The last of the seven checks. scene has four columns, and number is its only key column.
        final HashMap<String, TableInfo.Column> _columnsScene = new HashMap<String, TableInfo.Column>(4);
        _columnsScene.put("mesh_uuid", new TableInfo.Column("mesh_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("addresses", new TableInfo.Column("addresses", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScene.put("number", new TableInfo.Column("number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScene = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysScene.add(new TableInfo.ForeignKey("mesh_network", "CASCADE", "CASCADE", Arrays.asList("mesh_uuid"), Arrays.asList("mesh_uuid")));
        final HashSet<TableInfo.Index> _indicesScene = new HashSet<TableInfo.Index>(1);
        _indicesScene.add(new TableInfo.Index("index_scene_mesh_uuid", false, Arrays.asList("mesh_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoScene = new TableInfo("scene", _columnsScene, _foreignKeysScene, _indicesScene);
        final TableInfo _existingScene = TableInfo.read(_db, "scene");
        if (! _infoScene.equals(_existingScene)) {
          return new RoomOpenHelper.ValidationResult(false, "scene(no.nordicsemi.android.mesh.Scene).\n"
                  + " Expected:\n" + _infoScene + "\n"
                  + " Found:\n" + _existingScene);
        }
        // Reached only after all seven tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Nothing to do after migrations.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "8394ae9cb3679dd212c1ebfb9789bdc2", "0d3343e75525c9cd7b8f4f460fbf7598");
    // A null name in the builder configuration gives an in-memory database, and a non-null name
    // selects the database file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder decides which SupportSQLiteOpenHelper implementation backs this
    // database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * The tracker watches the seven entity tables by name. There are no FTS shadow tables or views,
   * so both maps are empty. A table left out of this list would not notify observers when written.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mesh_network","network_key","application_key","provisioner","nodes","groups","scene");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because clearing and vacuuming can block for a long time.
    super.assertNotMainThread();
    // Opens or reuses the writable connection that the transaction below runs on.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes run in one transaction, so a failure part-way leaves every table as it was.
      super.beginTransaction();
      // Foreign key checks are postponed to commit. The deletes can then run in any order, since
      // by commit every child and parent table is empty and no reference is left dangling.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `mesh_network`");
      _db.execSQL("DELETE FROM `network_key`");
      _db.execSQL("DELETE FROM `application_key`");
      _db.execSQL("DELETE FROM `provisioner`");
      _db.execSQL("DELETE FROM `nodes`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `scene`");
      // Without this mark, endTransaction rolls back every delete above.
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so the transaction closes even when a delete throws,
      // committing only if it was marked successful.
      super.endTransaction();
      // Forces the write-ahead log contents into the main file. The cursor is closed at once
      // because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation requires, so Room can
   * check them against the converters supplied when the database is built.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MeshNetworkDao.class, MeshNetworkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NetworkKeyDao.class, NetworkKeyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NetworkKeysDao.class, NetworkKeysDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApplicationKeyDao.class, ApplicationKeyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApplicationKeysDao.class, ApplicationKeysDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProvisionerDao.class, ProvisionerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProvisionersDao.class, ProvisionersDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProvisionedMeshNodeDao.class, ProvisionedMeshNodeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProvisionedMeshNodesDao.class, ProvisionedMeshNodesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupsDao.class, GroupsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScenesDao.class, ScenesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SceneDao.class, SceneDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // This database declares no auto-migration specs, so the set is always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list, so this class adds no automatic migrations of its own.
    List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * Double-checked lazy creation. The unlocked read returns the cached DAO once it exists.
   * Otherwise the check is repeated while holding this object's lock, so racing callers create
   * only one instance, and all of them get it.
   */
  @Override
  MeshNetworkDao meshNetworkDao() {
    if (_meshNetworkDao != null) {
      return _meshNetworkDao;
    } else {
      synchronized(this) {
        if(_meshNetworkDao == null) {
          _meshNetworkDao = new MeshNetworkDao_Impl(this);
        }
        return _meshNetworkDao;
      }
    }
  }

  /**
   * Same pattern as meshNetworkDao, with its own field.
   */
  @Override
  NetworkKeyDao networkKeyDao() {
    if (_networkKeyDao != null) {
      return _networkKeyDao;
    } else {
      synchronized(this) {
        if(_networkKeyDao == null) {
          _networkKeyDao = new NetworkKeyDao_Impl(this);
        }
        return _networkKeyDao;
      }
    }
  }

  /**
   * networkKeysDao and networkKeyDao are separate interfaces with separate fields, so each gets
   * its own cached instance.
   */
  @Override
  NetworkKeysDao networkKeysDao() {
    if (_networkKeysDao != null) {
      return _networkKeysDao;
    } else {
      synchronized(this) {
        if(_networkKeysDao == null) {
          _networkKeysDao = new NetworkKeysDao_Impl(this);
        }
        return _networkKeysDao;
      }
    }
  }

  /**
   * Same locking scheme as meshNetworkDao, caching an ApplicationKeyDao_Impl bound to this
   * database.
   */
  @Override
  ApplicationKeyDao applicationKeyDao() {
    if (_applicationKeyDao != null) {
      return _applicationKeyDao;
    } else {
      synchronized(this) {
        if(_applicationKeyDao == null) {
          _applicationKeyDao = new ApplicationKeyDao_Impl(this);
        }
        return _applicationKeyDao;
      }
    }
  }

  /**
   * Plural counterpart of applicationKeyDao, backed by its own field.
   */
  @Override
  ApplicationKeysDao applicationKeysDao() {
    if (_applicationKeysDao != null) {
      return _applicationKeysDao;
    } else {
      synchronized(this) {
        if(_applicationKeysDao == null) {
          _applicationKeysDao = new ApplicationKeysDao_Impl(this);
        }
        return _applicationKeysDao;
      }
    }
  }

  /**
   * Same locking scheme as meshNetworkDao, caching a ProvisionerDao_Impl.
   */
  @Override
  ProvisionerDao provisionerDao() {
    if (_provisionerDao != null) {
      return _provisionerDao;
    } else {
      synchronized(this) {
        if(_provisionerDao == null) {
          _provisionerDao = new ProvisionerDao_Impl(this);
        }
        return _provisionerDao;
      }
    }
  }

  /**
   * Separate cached instance for the plural provisioner interface.
   */
  @Override
  ProvisionersDao provisionersDao() {
    if (_provisionersDao != null) {
      return _provisionersDao;
    } else {
      synchronized(this) {
        if(_provisionersDao == null) {
          _provisionersDao = new ProvisionersDao_Impl(this);
        }
        return _provisionersDao;
      }
    }
  }

  /**
   * Same locking scheme as meshNetworkDao, for the node DAO backed by the nodes table.
   */
  @Override
  ProvisionedMeshNodeDao provisionedMeshNodeDao() {
    if (_provisionedMeshNodeDao != null) {
      return _provisionedMeshNodeDao;
    } else {
      synchronized(this) {
        if(_provisionedMeshNodeDao == null) {
          _provisionedMeshNodeDao = new ProvisionedMeshNodeDao_Impl(this);
        }
        return _provisionedMeshNodeDao;
      }
    }
  }

  /**
   * Plural node DAO with its own cache field, created once per database instance.
   */
  @Override
  ProvisionedMeshNodesDao provisionedMeshNodesDao() {
    if (_provisionedMeshNodesDao != null) {
      return _provisionedMeshNodesDao;
    } else {
      synchronized(this) {
        if(_provisionedMeshNodesDao == null) {
          _provisionedMeshNodesDao = new ProvisionedMeshNodesDao_Impl(this);
        }
        return _provisionedMeshNodesDao;
      }
    }
  }

  /**
   * Same locking scheme as meshNetworkDao, caching a GroupsDao_Impl.
   */
  @Override
  GroupsDao groupsDao() {
    if (_groupsDao != null) {
      return _groupsDao;
    } else {
      synchronized(this) {
        if(_groupsDao == null) {
          _groupsDao = new GroupsDao_Impl(this);
        }
        return _groupsDao;
      }
    }
  }

  /**
   * Singular group DAO, independent of groupsDao's instance.
   */
  @Override
  GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  /**
   * Same locking scheme as meshNetworkDao, caching a ScenesDao_Impl.
   */
  @Override
  ScenesDao scenesDao() {
    if (_scenesDao != null) {
      return _scenesDao;
    } else {
      synchronized(this) {
        if(_scenesDao == null) {
          _scenesDao = new ScenesDao_Impl(this);
        }
        return _scenesDao;
      }
    }
  }

  /**
   * Singular scene DAO, independent of scenesDao's instance. Like every getter above, it returns
   * the same object on each call for the life of this database.
   */
  @Override
  SceneDao sceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }
}
