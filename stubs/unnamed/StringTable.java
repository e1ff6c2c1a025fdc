/*
 * Stand-in for the program's table of hidden strings. The real table is not part of this
 * project, and none of its text is known here: each id answers a placeholder that names only the
 * id. Each call answers a new String, as a table that decodes on each call would.
 */
package unnamed;

public final class StringTable
{
	public static String get( int id )
	{
		return getString( id );
	}

	public static String getString( int id )
	{
		return "unnamed:" + id;
	}
}
