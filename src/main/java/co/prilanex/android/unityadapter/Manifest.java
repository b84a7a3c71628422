/*
 * Declares an empty final class with no members.
 */
package co.prilanex.android.unityadapter;

public final class Manifest {
}
