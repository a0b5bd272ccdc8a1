package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet, which no reachable registry serves: a set.
 */
public class ArraySet<E> extends HashSet<E> {
}
