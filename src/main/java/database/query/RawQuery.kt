/*
 * Binds a positional argument array onto an SqlStatement for a query string that is kept as is.
 * bind hands the stored arguments to bindAll, which walks them in order and picks a typed bind
 * call for each value from its runtime type.
 */
package database.query

/**
 * A raw query where the developer is allowed to pass an arbitrary query string.
 * This query does not provide any extra type safety over a normal string query.
 */
class RawQuery(
    override val query: String,
    private val args: Array<Any?>?
) : Query {

    /**
     * With no arguments, bind leaves the statement untouched.
     */
    constructor(query: String) : this(query, null)

    override fun bind(statement: SqlStatement) {
        bindAll(statement, args)
    }

    companion object {

        private fun bindValue(
            statement: SqlStatement,
            index: Int,
            value: Any?
        ) {
            // Null is checked first. Float is widened to double, the integer types are widened to
            // long, and Boolean is stored as 1 or 0. Any other type, such as Char, throws.
            when {
                value == null -> statement.bindNull(index)
                value is ByteArray -> statement.bindBlob(index, value)
                value is Float -> statement.bindDouble(index, value.toDouble())
                value is Double -> statement.bindDouble(index, value)
                value is Long -> statement.bindLong(index, value)
                value is Int -> statement.bindLong(index, value.toLong())
                value is Short -> statement.bindLong(index, value.toLong())
                value is Byte -> statement.bindLong(index, value.toLong())
                value is String -> statement.bindString(index, value)
                value is Boolean -> statement.bindLong(index, if (value) 1L else 0L)
                else -> throw IllegalArgumentException(
                    "Cannot bind $value at index $index "
                            + "Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String"
                )
            }
        }

        fun bindAll(statement: SqlStatement, args: Array<Any?>?) {
            // A null array returns without binding anything, and an empty array binds nothing
            // either.
            args ?: return

            // SQL bind indices start at 1
            for (index in args.indices) {
                // Element 0 goes to index 1, so arrayOf("a", 5) binds "a" at index 1 and 5L at
                // index 2.
                bindValue(statement, index + 1, args[index])
            }
        }
    }
}
