/*
 * Implements the Room database for four tables: clips, cameras, meta and audit. On a fresh file
 * Room calls createAllTables, which builds the tables and stores the identity hash in
 * room_master_table. Before use, onValidateSchema compares each live table with the expected
 * column layout. onOpen then starts the invalidation tracker that watches the same four tables.
 * The identity hash string appears in both the delegate constructor and the master-table insert,
 * so the two must change together. One DAO instance is created lazily and shared by every dao()
 * call.
 */
package pe.evmedex.imou

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class CasaDb_Impl : CasaDb() {
    /**
     * The SYNCHRONIZED lazy delegate builds exactly one CasaDao_Impl per database object, even if
     * dao() is called from several threads at once, and defers its creation until the first dao()
     * call.
     */
    private val _casaDao by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CasaDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The schema version is 1, and the first string matches the identity hash inserted into
        // room_master_table below. When Room opens an existing file, it compares the stored hash
        // with this value, so editing the tables means updating both places.
        val _openDelegate = object : RoomOpenDelegate(1, "3c64183407592acbd68ce0e11f52911f", "985f13804ccee829ea12144709f021da") {
            override fun createAllTables(connection: SQLiteConnection) {
                // Every clips column is NOT NULL, id is the only primary key column, and no index
                // is declared. Column names and types here must agree with the map built in
                // onValidateSchema, or validation of clips fails.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `clips` (`id` TEXT NOT NULL, `lens` TEXT NOT NULL, `recorded` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `hash` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `codec` TEXT NOT NULL, `audio` INTEGER NOT NULL, `person` INTEGER NOT NULL, `available` INTEGER NOT NULL, `localPath` TEXT NOT NULL, `localBytes` INTEGER NOT NULL, `localQuality` TEXT NOT NULL, `isProtected` INTEGER NOT NULL, `state` TEXT NOT NULL, `downloaded` INTEGER NOT NULL, `expected` INTEGER NOT NULL, `etag` TEXT NOT NULL, `downloadHash` TEXT NOT NULL, `lastAccess` INTEGER NOT NULL, `deleteAt` INTEGER NOT NULL, `error` TEXT NOT NULL, `wanted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `cameras` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
                // AUTOINCREMENT makes SQLite hand out ids above the largest ever used, so an id
                // freed by a deleted audit row is not given to a later row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `audit` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `message` TEXT NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on the fixed row id 42 keeps exactly one hash row, even if
                // creation runs again on the same file.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c64183407592acbd68ce0e11f52911f')")
            }

            // Only the four entity tables are dropped, not room_master_table. When the schema is
            // rebuilt, createAllTables overwrites the hash row in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `clips`")
                connection.execSQL("DROP TABLE IF EXISTS `cameras`")
                connection.execSQL("DROP TABLE IF EXISTS `meta`")
                connection.execSQL("DROP TABLE IF EXISTS `audit`")
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Runs on every open so that writes to the four tracked tables can notify
                // observers registered through the tracker.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration step. Only the library helper is involved, and no
                // table-specific work happens here.
                dropFtsSyncTriggers(connection)
            }

            // Checks the tables in a fixed order: clips, cameras, meta, audit. For each, an
            // expected TableInfo is built, the real one is read from the connection, and the two
            // are compared with equals. The first mismatch returns a failure at once, so the
            // tables after it are not checked in that call.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The Column arguments are name, declared type, notNull, position in the primary
                // key, default value and origin. Here id has position 1 because it is the key's
                // first column, and every other column has 0 because it is not part of the key.
                _columnsClips.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("lens", TableInfo.Column("lens", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("recorded", TableInfo.Column("recorded", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("hash", TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("audio", TableInfo.Column("audio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("person", TableInfo.Column("person", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("available", TableInfo.Column("available", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("localBytes", TableInfo.Column("localBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("localQuality", TableInfo.Column("localQuality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("isProtected", TableInfo.Column("isProtected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("downloaded", TableInfo.Column("downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("expected", TableInfo.Column("expected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("etag", TableInfo.Column("etag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("downloadHash", TableInfo.Column("downloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("lastAccess", TableInfo.Column("lastAccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("deleteAt", TableInfo.Column("deleteAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsClips.put("wanted", TableInfo.Column("wanted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Clips is expected to have no foreign keys and no indices, which matches the
                // CREATE statement above.
                val _foreignKeysClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesClips: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoClips: TableInfo = TableInfo("clips", _columnsClips, _foreignKeysClips, _indicesClips)
                val _existingClips: TableInfo = read(connection, "clips")
                // Any column difference, such as a missing wanted column or a column created
                // without NOT NULL, lands here. The message names the table, the entity class, and
                // both the expected and the found layouts for comparison.
                if (!_infoClips.equals(_existingClips)) {
                    return RoomOpenDelegate.ValidationResult(false, "clips(pe.evmedex.imou.Clip).\n" +
                            " Expected:\n" + _infoClips + "\n" +
                            " Found:\n" + _existingClips)
                }
                val _columnsCameras: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCameras.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCameras.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCameras.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCameras: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCameras: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCameras: TableInfo = TableInfo("cameras", _columnsCameras, _foreignKeysCameras, _indicesCameras)
                val _existingCameras: TableInfo = read(connection, "cameras")
                // Checked only after clips has passed, following the same expected-versus-found
                // comparison.
                if (!_infoCameras.equals(_existingCameras)) {
                    return RoomOpenDelegate.ValidationResult(false, "cameras(pe.evmedex.imou.Camera).\n" +
                            " Expected:\n" + _infoCameras + "\n" +
                            " Found:\n" + _existingCameras)
                }
                val _columnsMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The key column has primary-key position 1, and value has 0.
                _columnsMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMeta: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoMeta: TableInfo = TableInfo("meta", _columnsMeta, _foreignKeysMeta, _indicesMeta)
                val _existingMeta: TableInfo = read(connection, "meta")
                if (!_infoMeta.equals(_existingMeta)) {
                    return RoomOpenDelegate.ValidationResult(false, "meta(pe.evmedex.imou.Meta).\n" +
                            " Expected:\n" + _infoMeta + "\n" +
                            " Found:\n" + _existingMeta)
                }
                val _columnsAudit: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // id is INTEGER with primary-key position 1, matching the INTEGER PRIMARY KEY
                // declared in the CREATE statement.
                _columnsAudit.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAudit.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAudit.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAudit: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAudit: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAudit: TableInfo = TableInfo("audit", _columnsAudit, _foreignKeysAudit, _indicesAudit)
                val _existingAudit: TableInfo = read(connection, "audit")
                if (!_infoAudit.equals(_existingAudit)) {
                    return RoomOpenDelegate.ValidationResult(false, "audit(pe.evmedex.imou.Audit).\n" +
                            " Expected:\n" + _infoAudit + "\n" +
                            " Found:\n" + _existingAudit)
                }
                // Reached only when all four tables matched their expected layouts.
                return RoomOpenDelegate.ValidationResult(true, null)
            }

            // Nothing runs after a migration, so any data fix-up would have to live inside the
            // Migration objects themselves.
            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // No extra setup runs on creation; the tables and the hash row come from
            // createAllTables alone.
            override fun onCreate(connection: SQLiteConnection) {
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty because the schema declares no FTS shadow tables and no views. The
        // tracker therefore maps each write directly to one of the four table names.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clips", "cameras", "meta", "audit")
    }

    public override fun clearAllTables() {
        // The false argument tells performClear that no foreign keys need handling, which matches
        // the empty foreign key sets above. All rows of the four tables are removed, while the
        // tables themselves remain.
        super.performClear(false, "clips", "cameras", "meta", "audit")
    }

    /**
     * Maps the DAO interface to the converter classes its implementation reports, so that Room can
     * check those converters were supplied when building the database.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(CasaDao::class, CasaDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * The set is empty, so no auto-migration spec class has to be provided.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns no automatic migrations; any version change needs migrations supplied elsewhere to
     * the builder.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Always returns the same lazily built instance, so every caller shares one CasaDao_Impl.
     */
    override fun dao(): CasaDao = _casaDao
}
