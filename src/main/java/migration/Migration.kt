/*
 * Carries the SqlPersistence that a data migration reads and writes.
 */
package migration

import local.SqlPersistence

class Migration(@JvmField val persistence: SqlPersistence)
