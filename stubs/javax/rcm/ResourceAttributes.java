/*
 * Stand-in for the resource consumption API (not on any registry): the attributes of a resource
 * that a resource domain polices.
 */
package javax.rcm;

public interface ResourceAttributes {
   String getName();

   boolean isUnbounded();
}
