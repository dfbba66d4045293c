/*
 * Plain holder for a start and end as longs plus an integer count.
 */
package unnamed;

public final class Span
{
  long start;
  long end;
  int count;
}
