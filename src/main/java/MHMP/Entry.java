/*
 * Plain holder for a byte index, a byte flag and an int array.
 */
package MHMP;

final class Entry {
	byte index;
	byte flag;
	int[] data;
}
