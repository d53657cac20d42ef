/*
 * Declares an empty marker interface with no methods for classes to implement.
 */
package biz.lanverel.openimagegallery;

public interface Marker {}
