/*
 * Open base class whose companion carries shared database name and vehicle column constants.
 */
package kb2.soft.carexpenses

open class DB_BASE {
    companion object {
        const val COLUMN_ID_VEHICLE_BASE = "vehicle"
        const val DB_NAME: String = "mydb"
    }
}
