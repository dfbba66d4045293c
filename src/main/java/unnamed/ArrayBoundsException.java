/*
 * Declares an empty final subtype of ArrayIndexOutOfBoundsException with no added state or
 * behavior.
 */
package unnamed;

public final class ArrayBoundsException extends ArrayIndexOutOfBoundsException
{
}
