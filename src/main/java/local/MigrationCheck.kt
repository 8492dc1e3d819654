package local

import android.database.Cursor
import java.util.function.Consumer

/** Sets found[0] when a row names the BUILD_OVERLAYS migration. */
class MigrationCheck(@JvmField val found: Array<Boolean>, @JvmField val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        // found is a one-slot array, so the caller sees the flag after the scan.
        if (row.getString(0) == "BUILD_OVERLAYS") found[0] = true
    }
}
