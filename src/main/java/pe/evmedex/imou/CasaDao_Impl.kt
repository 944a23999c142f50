/*
 * Persists and queries clips, cameras, key/value meta entries and an audit log in a Room database.
 * Every write runs through performSuspending in a read-write transaction, using insert or upsert
 * adapters built once in init or a statement prepared on the spot; one-shot reads run read-only
 * without a transaction. observe and cameras return Flows that re-run their query whenever the
 * clips or cameras table changes. Each statement is closed in a finally, so a failing step still
 * releases it, and Booleans travel as 1/0 integers both ways.
 */
package pe.evmedex.imou

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CasaDao_Impl(
  __db: RoomDatabase,
) : CasaDao {
  /**
   * Every method borrows its connection from this database, and it also reports the table changes
   * that drive the Flows.
   */
  private val __db: RoomDatabase

  /**
   * INSERT OR ABORT makes any constraint violation fail the call instead of replacing or skipping
   * the audit row.
   */
  private val __insertAdapterOfAudit: EntityInsertAdapter<Audit>

  /**
   * Each upsert adapter pairs an INSERT with an UPDATE keyed on the primary key. Room's upsert
   * tries the insert first and runs the update only when the insert hits a unique-key conflict, so
   * an existing row is rewritten in place rather than deleted and reinserted.
   */
  private val __upsertAdapterOfClip: EntityUpsertAdapter<Clip>

  private val __upsertAdapterOfCamera: EntityUpsertAdapter<Camera>

  private val __upsertAdapterOfMeta: EntityUpsertAdapter<Meta>
  init {
    this.__db = __db
    this.__insertAdapterOfAudit = object : EntityInsertAdapter<Audit>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an Audit built with id 0 leaves the key to the
      // table, while any nonzero id is inserted as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `audit` (`id`,`at`,`message`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Audit) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.message)
      }
    }
    this.__upsertAdapterOfClip = EntityUpsertAdapter<Clip>(
        entityInsertAdapter = object : EntityInsertAdapter<Clip>() {
          // Parameters 1 to 25 follow this column list in order; reordering either the list or
          // bind alone would store values in the wrong columns.
          protected override fun createQuery(): String =
              "INSERT INTO `clips` (`id`,`lens`,`recorded`,`durationMs`,`bytes`,`hash`,`width`,`height`,`codec`,`audio`,`person`,`available`,`localPath`,`localBytes`,`localQuality`,`isProtected`,`state`,`downloaded`,`expected`,`etag`,`downloadHash`,`lastAccess`,`deleteAt`,`error`,`wanted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: Clip) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.lens)
            statement.bindText(3, entity.recorded)
            statement.bindLong(4, entity.durationMs)
            statement.bindLong(5, entity.bytes)
            statement.bindText(6, entity.hash)
            statement.bindLong(7, entity.width.toLong())
            statement.bindLong(8, entity.height.toLong())
            statement.bindText(9, entity.codec)
            // SQLite has no boolean type, so each Boolean is written as 1 or 0, and the readers
            // below treat any nonzero value as true.
            val _tmp: Int = if (entity.audio) 1 else 0
            statement.bindLong(10, _tmp.toLong())
            val _tmp_1: Int = if (entity.person) 1 else 0
            statement.bindLong(11, _tmp_1.toLong())
            val _tmp_2: Int = if (entity.available) 1 else 0
            statement.bindLong(12, _tmp_2.toLong())
            statement.bindText(13, entity.localPath)
            statement.bindLong(14, entity.localBytes)
            statement.bindText(15, entity.localQuality)
            val _tmp_3: Int = if (entity.isProtected) 1 else 0
            statement.bindLong(16, _tmp_3.toLong())
            statement.bindText(17, entity.state)
            statement.bindLong(18, entity.downloaded)
            statement.bindLong(19, entity.expected)
            statement.bindText(20, entity.etag)
            statement.bindText(21, entity.downloadHash)
            statement.bindLong(22, entity.lastAccess)
            statement.bindLong(23, entity.deleteAt)
            statement.bindText(24, entity.error)
            val _tmp_4: Int = if (entity.wanted) 1 else 0
            statement.bindLong(25, _tmp_4.toLong())
          }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<Clip>() {
          // SET also rewrites id to the same value it is matched on, so an update never moves a
          // row to a different key.
          protected override fun createQuery(): String =
              "UPDATE `clips` SET `id` = ?,`lens` = ?,`recorded` = ?,`durationMs` = ?,`bytes` = ?,`hash` = ?,`width` = ?,`height` = ?,`codec` = ?,`audio` = ?,`person` = ?,`available` = ?,`localPath` = ?,`localBytes` = ?,`localQuality` = ?,`isProtected` = ?,`state` = ?,`downloaded` = ?,`expected` = ?,`etag` = ?,`downloadHash` = ?,`lastAccess` = ?,`deleteAt` = ?,`error` = ?,`wanted` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: Clip) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.lens)
            statement.bindText(3, entity.recorded)
            statement.bindLong(4, entity.durationMs)
            statement.bindLong(5, entity.bytes)
            statement.bindText(6, entity.hash)
            statement.bindLong(7, entity.width.toLong())
            statement.bindLong(8, entity.height.toLong())
            statement.bindText(9, entity.codec)
            val _tmp: Int = if (entity.audio) 1 else 0
            statement.bindLong(10, _tmp.toLong())
            val _tmp_1: Int = if (entity.person) 1 else 0
            statement.bindLong(11, _tmp_1.toLong())
            val _tmp_2: Int = if (entity.available) 1 else 0
            statement.bindLong(12, _tmp_2.toLong())
            statement.bindText(13, entity.localPath)
            statement.bindLong(14, entity.localBytes)
            statement.bindText(15, entity.localQuality)
            val _tmp_3: Int = if (entity.isProtected) 1 else 0
            statement.bindLong(16, _tmp_3.toLong())
            statement.bindText(17, entity.state)
            statement.bindLong(18, entity.downloaded)
            statement.bindLong(19, entity.expected)
            statement.bindText(20, entity.etag)
            statement.bindText(21, entity.downloadHash)
            statement.bindLong(22, entity.lastAccess)
            statement.bindLong(23, entity.deleteAt)
            statement.bindText(24, entity.error)
            val _tmp_4: Int = if (entity.wanted) 1 else 0
            statement.bindLong(25, _tmp_4.toLong())
            // Parameter 26 feeds the WHERE clause and must equal the id bound at position 1, so
            // the update hits exactly the row the failed insert collided with.
            statement.bindText(26, entity.id)
          }
        }
    )
    // Cameras use the same insert-then-update scheme as Clip, with id as the key.
    this.__upsertAdapterOfCamera = EntityUpsertAdapter<Camera>(
        entityInsertAdapter = object : EntityInsertAdapter<Camera>() {
          protected override fun createQuery(): String =
              "INSERT INTO `cameras` (`id`,`name`,`enabled`) VALUES (?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: Camera) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            val _tmp: Int = if (entity.enabled) 1 else 0
            statement.bindLong(3, _tmp.toLong())
          }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<Camera>() {
          protected override fun createQuery(): String =
              "UPDATE `cameras` SET `id` = ?,`name` = ?,`enabled` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: Camera) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            val _tmp: Int = if (entity.enabled) 1 else 0
            statement.bindLong(3, _tmp.toLong())
            statement.bindText(4, entity.id)
          }
        }
    )
    // Meta rows are keyed by key, so writing an existing key has the update half replace its
    // value.
    this.__upsertAdapterOfMeta = EntityUpsertAdapter<Meta>(
        entityInsertAdapter = object : EntityInsertAdapter<Meta>() {
          protected override fun createQuery(): String = "INSERT INTO `meta` (`key`,`value`) VALUES (?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: Meta) {
            statement.bindText(1, entity.key)
            statement.bindText(2, entity.value)
          }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<Meta>() {
          protected override fun createQuery(): String =
              "UPDATE `meta` SET `key` = ?,`value` = ? WHERE `key` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: Meta) {
            statement.bindText(1, entity.key)
            statement.bindText(2, entity.value)
            // The key is bound again as the WHERE argument, mirroring the Clip and Camera update
            // adapters.
            statement.bindText(3, entity.key)
          }
        }
    )
  }

  /**
   * A single insert in its own write transaction; the Flows are not re-run by it because audit is
   * not in their watched table lists.
   */
  public override suspend fun audit(audit: Audit): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfAudit.insert(_connection, audit)
  }

  /**
   * Inserts the clip or, if its id already exists, overwrites every column with the clip's values,
   * including download progress and local-file fields, so callers must pass a fully populated
   * Clip.
   */
  public override suspend fun put(clip: Clip): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfClip.upsert(_connection, clip)
  }

  /**
   * The whole list is upserted one camera at a time inside one transaction, so a failure partway
   * rolls back the earlier cameras too; an empty list writes nothing.
   */
  public override suspend fun putCameras(cameras: List<Camera>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCamera.upsert(_connection, cameras)
  }

  /**
   * Adds a new key or replaces the value of an existing one; meta reads it back.
   */
  public override suspend fun putMeta(meta: Meta): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfMeta.upsert(_connection, meta)
  }

  /**
   * Emits the full clip list at once and again after every write that touches clips, progress
   * updates included, so collectors receive many emissions while downloads run.
   */
  public override fun observe(): Flow<List<Clip>> {
    // Rows with person set come first, and within each group the larger recorded text sorts first;
    // recorded is compared as text, so it orders by time only if its format sorts that way
    // character by character.
    val _sql: String = "SELECT * FROM clips ORDER BY person DESC, recorded DESC"
    // false means the query is not wrapped in a transaction; the array names the tables whose
    // changes re-run it.
    return createFlow(__db, false, arrayOf("clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run; a missing column throws before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLens: Int = getColumnIndexOrThrow(_stmt, "lens")
        val _columnIndexOfRecorded: Int = getColumnIndexOrThrow(_stmt, "recorded")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfLocalBytes: Int = getColumnIndexOrThrow(_stmt, "localBytes")
        val _columnIndexOfLocalQuality: Int = getColumnIndexOrThrow(_stmt, "localQuality")
        val _columnIndexOfIsProtected: Int = getColumnIndexOrThrow(_stmt, "isProtected")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDownloaded: Int = getColumnIndexOrThrow(_stmt, "downloaded")
        val _columnIndexOfExpected: Int = getColumnIndexOrThrow(_stmt, "expected")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfDownloadHash: Int = getColumnIndexOrThrow(_stmt, "downloadHash")
        val _columnIndexOfLastAccess: Int = getColumnIndexOrThrow(_stmt, "lastAccess")
        val _columnIndexOfDeleteAt: Int = getColumnIndexOrThrow(_stmt, "deleteAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _result: MutableList<Clip> = mutableListOf()
        // An empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: Clip
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLens: String
          _tmpLens = _stmt.getText(_columnIndexOfLens)
          val _tmpRecorded: String
          _tmpRecorded = _stmt.getText(_columnIndexOfRecorded)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpWidth: Int
          // Width and height are stored as 64-bit integers and narrowed to Int here, matching the
          // toLong widening in the adapters.
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpAudio: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAudio).toInt()
          // Any nonzero stored value maps to true, so a 2 written by other SQL still reads as
          // true.
          _tmpAudio = _tmp != 0
          val _tmpPerson: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPerson).toInt()
          _tmpPerson = _tmp_1 != 0
          val _tmpAvailable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAvailable).toInt()
          _tmpAvailable = _tmp_2 != 0
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpLocalBytes: Long
          _tmpLocalBytes = _stmt.getLong(_columnIndexOfLocalBytes)
          val _tmpLocalQuality: String
          _tmpLocalQuality = _stmt.getText(_columnIndexOfLocalQuality)
          val _tmpIsProtected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsProtected).toInt()
          _tmpIsProtected = _tmp_3 != 0
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDownloaded: Long
          _tmpDownloaded = _stmt.getLong(_columnIndexOfDownloaded)
          val _tmpExpected: Long
          _tmpExpected = _stmt.getLong(_columnIndexOfExpected)
          val _tmpEtag: String
          _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          val _tmpDownloadHash: String
          _tmpDownloadHash = _stmt.getText(_columnIndexOfDownloadHash)
          val _tmpLastAccess: Long
          _tmpLastAccess = _stmt.getLong(_columnIndexOfLastAccess)
          val _tmpDeleteAt: Long
          _tmpDeleteAt = _stmt.getLong(_columnIndexOfDeleteAt)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpWanted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp_4 != 0
          // The call is positional, so the argument order must follow Clip's constructor, not the
          // column order of SELECT *.
          _item =
              Clip(_tmpId,_tmpLens,_tmpRecorded,_tmpDurationMs,_tmpBytes,_tmpHash,_tmpWidth,_tmpHeight,_tmpCodec,_tmpAudio,_tmpPerson,_tmpAvailable,_tmpLocalPath,_tmpLocalBytes,_tmpLocalQuality,_tmpIsProtected,_tmpState,_tmpDownloaded,_tmpExpected,_tmpEtag,_tmpDownloadHash,_tmpLastAccess,_tmpDeleteAt,_tmpError,_tmpWanted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of every clip with no ORDER BY, so the row order is whatever SQLite returns.
   */
  public override suspend fun all(): List<Clip> {
    val _sql: String = "SELECT * FROM clips"
    // true, false asks for a read-only connection without a transaction, the reverse of the false,
    // true that the write methods pass.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLens: Int = getColumnIndexOrThrow(_stmt, "lens")
        val _columnIndexOfRecorded: Int = getColumnIndexOrThrow(_stmt, "recorded")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfLocalBytes: Int = getColumnIndexOrThrow(_stmt, "localBytes")
        val _columnIndexOfLocalQuality: Int = getColumnIndexOrThrow(_stmt, "localQuality")
        val _columnIndexOfIsProtected: Int = getColumnIndexOrThrow(_stmt, "isProtected")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDownloaded: Int = getColumnIndexOrThrow(_stmt, "downloaded")
        val _columnIndexOfExpected: Int = getColumnIndexOrThrow(_stmt, "expected")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfDownloadHash: Int = getColumnIndexOrThrow(_stmt, "downloadHash")
        val _columnIndexOfLastAccess: Int = getColumnIndexOrThrow(_stmt, "lastAccess")
        val _columnIndexOfDeleteAt: Int = getColumnIndexOrThrow(_stmt, "deleteAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _result: MutableList<Clip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Clip
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLens: String
          _tmpLens = _stmt.getText(_columnIndexOfLens)
          val _tmpRecorded: String
          _tmpRecorded = _stmt.getText(_columnIndexOfRecorded)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpAudio: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAudio).toInt()
          _tmpAudio = _tmp != 0
          val _tmpPerson: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPerson).toInt()
          _tmpPerson = _tmp_1 != 0
          val _tmpAvailable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAvailable).toInt()
          _tmpAvailable = _tmp_2 != 0
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpLocalBytes: Long
          _tmpLocalBytes = _stmt.getLong(_columnIndexOfLocalBytes)
          val _tmpLocalQuality: String
          _tmpLocalQuality = _stmt.getText(_columnIndexOfLocalQuality)
          val _tmpIsProtected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsProtected).toInt()
          _tmpIsProtected = _tmp_3 != 0
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDownloaded: Long
          _tmpDownloaded = _stmt.getLong(_columnIndexOfDownloaded)
          val _tmpExpected: Long
          _tmpExpected = _stmt.getLong(_columnIndexOfExpected)
          val _tmpEtag: String
          _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          val _tmpDownloadHash: String
          _tmpDownloadHash = _stmt.getText(_columnIndexOfDownloadHash)
          val _tmpLastAccess: Long
          _tmpLastAccess = _stmt.getLong(_columnIndexOfLastAccess)
          val _tmpDeleteAt: Long
          _tmpDeleteAt = _stmt.getLong(_columnIndexOfDeleteAt)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpWanted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp_4 != 0
          _item =
              Clip(_tmpId,_tmpLens,_tmpRecorded,_tmpDurationMs,_tmpBytes,_tmpHash,_tmpWidth,_tmpHeight,_tmpCodec,_tmpAudio,_tmpPerson,_tmpAvailable,_tmpLocalPath,_tmpLocalBytes,_tmpLocalQuality,_tmpIsProtected,_tmpState,_tmpDownloaded,_tmpExpected,_tmpEtag,_tmpDownloadHash,_tmpLastAccess,_tmpDeleteAt,_tmpError,_tmpWanted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the clip with this id, or null when no row matches.
   */
  public override suspend fun clip(id: String): Clip? {
    val _sql: String = "SELECT * FROM clips WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is the only parameter; a NULL comparison would match nothing, so the binding has
        // to happen before step.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLens: Int = getColumnIndexOrThrow(_stmt, "lens")
        val _columnIndexOfRecorded: Int = getColumnIndexOrThrow(_stmt, "recorded")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfLocalBytes: Int = getColumnIndexOrThrow(_stmt, "localBytes")
        val _columnIndexOfLocalQuality: Int = getColumnIndexOrThrow(_stmt, "localQuality")
        val _columnIndexOfIsProtected: Int = getColumnIndexOrThrow(_stmt, "isProtected")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDownloaded: Int = getColumnIndexOrThrow(_stmt, "downloaded")
        val _columnIndexOfExpected: Int = getColumnIndexOrThrow(_stmt, "expected")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfDownloadHash: Int = getColumnIndexOrThrow(_stmt, "downloadHash")
        val _columnIndexOfLastAccess: Int = getColumnIndexOrThrow(_stmt, "lastAccess")
        val _columnIndexOfDeleteAt: Int = getColumnIndexOrThrow(_stmt, "deleteAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        // Only the first row is stepped; since id is the key the update adapter matches on, at
        // most one row is expected.
        val _result: Clip?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLens: String
          _tmpLens = _stmt.getText(_columnIndexOfLens)
          val _tmpRecorded: String
          _tmpRecorded = _stmt.getText(_columnIndexOfRecorded)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpAudio: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAudio).toInt()
          _tmpAudio = _tmp != 0
          val _tmpPerson: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPerson).toInt()
          _tmpPerson = _tmp_1 != 0
          val _tmpAvailable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAvailable).toInt()
          _tmpAvailable = _tmp_2 != 0
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpLocalBytes: Long
          _tmpLocalBytes = _stmt.getLong(_columnIndexOfLocalBytes)
          val _tmpLocalQuality: String
          _tmpLocalQuality = _stmt.getText(_columnIndexOfLocalQuality)
          val _tmpIsProtected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsProtected).toInt()
          _tmpIsProtected = _tmp_3 != 0
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDownloaded: Long
          _tmpDownloaded = _stmt.getLong(_columnIndexOfDownloaded)
          val _tmpExpected: Long
          _tmpExpected = _stmt.getLong(_columnIndexOfExpected)
          val _tmpEtag: String
          _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          val _tmpDownloadHash: String
          _tmpDownloadHash = _stmt.getText(_columnIndexOfDownloadHash)
          val _tmpLastAccess: Long
          _tmpLastAccess = _stmt.getLong(_columnIndexOfLastAccess)
          val _tmpDeleteAt: Long
          _tmpDeleteAt = _stmt.getLong(_columnIndexOfDeleteAt)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpWanted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp_4 != 0
          _result =
              Clip(_tmpId,_tmpLens,_tmpRecorded,_tmpDurationMs,_tmpBytes,_tmpHash,_tmpWidth,_tmpHeight,_tmpCodec,_tmpAudio,_tmpPerson,_tmpAvailable,_tmpLocalPath,_tmpLocalBytes,_tmpLocalQuality,_tmpIsProtected,_tmpState,_tmpDownloaded,_tmpExpected,_tmpEtag,_tmpDownloadHash,_tmpLastAccess,_tmpDeleteAt,_tmpError,_tmpWanted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all cameras sorted by name, re-emitted whenever the cameras table changes; after
   * clearCameras it emits an empty list.
   */
  public override fun cameras(): Flow<List<Camera>> {
    val _sql: String = "SELECT * FROM cameras ORDER BY name"
    return createFlow(__db, false, arrayOf("cameras")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<Camera> = mutableListOf()
        while (_stmt.step()) {
          val _item: Camera
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = Camera(_tmpId,_tmpName,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of cameras, with the same query and ordering.
   */
  public override suspend fun cameraList(): List<Camera> {
    val _sql: String = "SELECT * FROM cameras ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<Camera> = mutableListOf()
        while (_stmt.step()) {
          val _item: Camera
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = Camera(_tmpId,_tmpName,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when the key is absent and when its stored value is NULL, so callers cannot
   * tell the two apart.
   */
  public override suspend fun meta(key: String): String? {
    val _sql: String = "SELECT value FROM meta WHERE `key`=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 200 audit rows with the highest ids and deletes the rest. With ids 1 to 250 present,
   * rows 1 to 50 are removed; with 200 or fewer rows nothing changes.
   */
  public override suspend fun trimAudit(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM audit WHERE id NOT IN (SELECT id FROM audit ORDER BY id DESC LIMIT 200)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // step executes the DELETE; there is no result row to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes state, bytes done, expected total and error for one clip, with a guard for paused
   * clips: if the stored state is 'paused', the row changes only when the new state is also
   * 'paused'. For example, a paused clip sent progress(id, "downloading", 500, 1000, "") stays
   * untouched, while progress(id, "paused", 500, 1000, "") updates its counts. An unknown id is a
   * silent no-op.
   */
  public override suspend fun progress(
    id: String,
    state: String,
    done: Long,
    total: Long,
    error: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE clips SET state=?, downloaded=?, expected=?, error=? WHERE id=? AND (state!='paused' OR ?='paused')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindLong(_argIndex, done)
      _argIndex = 3
      _stmt.bindLong(_argIndex, total)
      _argIndex = 4
      _stmt.bindText(_argIndex, error)
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _argIndex = 6
      // The sixth parameter is the new state again, compared with 'paused' in the WHERE clause.
      _stmt.bindText(_argIndex, state)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets isProtected to value and always zeroes deleteAt, even when unprotecting. Protecting also
   * marks the clip wanted, while unprotecting leaves wanted as it was. Because notice and evicted
   * skip protected rows, a protected clip cannot be scheduled for deletion or evicted until
   * protect(id, false) runs.
   */
  public override suspend fun protect(id: String, value: Boolean): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String =
        "UPDATE clips SET isProtected=?, deleteAt=0, wanted=CASE WHEN ? THEN 1 ELSE wanted END WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (value) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      // The same flag is bound a second time as the CASE condition, where 1 forces wanted to 1 and
      // 0 keeps the current wanted.
      val _tmp_1: Int = if (value) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the clip wanted, resets its state to 'pending' and clears error, overriding any state
   * including 'paused' and 'removed'. Download counters and local-file fields are left as they
   * are.
   */
  public override suspend fun request(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE clips SET wanted=1, state='pending', error='' WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets deleteAt to at for an unprotected clip; a protected clip or an unknown id is left
   * unchanged without error. touch and protect set deleteAt back to 0.
   */
  public override suspend fun notice(id: String, at: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE clips SET deleteAt=? WHERE id=? AND isProtected=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records an access time and cancels any pending deletion by zeroing deleteAt; unlike notice,
   * this also applies to protected clips.
   */
  public override suspend fun touch(id: String, at: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE clips SET lastAccess=?, deleteAt=0 WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the local-file fields and the download count, marks the clip 'removed' and not wanted,
   * and resets deleteAt. Protected clips are skipped, so calling this on one changes nothing.
   * Metadata such as lens, hash and size is kept.
   */
  public override suspend fun evicted(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String =
        "UPDATE clips SET localPath='',localBytes=0,localQuality='',downloaded=0,deleteAt=0,state='removed',wanted=0 WHERE id=? AND isProtected=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every clip row, after which observe collectors receive an empty list.
   */
  public override suspend fun clearClips(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clips"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every camera, so both the cameras Flow and later cameraList calls see none.
   */
  public override suspend fun clearCameras(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM cameras"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all meta entries, after which meta returns null for every key.
   */
  public override suspend fun clearMeta(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM meta"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that this DAO needs no type converters, because every column maps directly to a
   * String, Long, Int or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
