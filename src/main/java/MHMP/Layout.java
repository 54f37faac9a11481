/*
 * Groups fixed integer tables and sizes that implementing classes such as Particle read as their
 * own constants. Interface fields are implicitly static and final, but the contents of the arrays
 * stay writable.
 */
package MHMP;

public interface Layout {
	final int[] baseSizes = {
			23, 51, 73
	};
	/**
	 * sizeA to sizeC come to 35, 56 and 78, and sizeD and sizeE below come to 31 and 85.
	 */
	final int sizeA = baseSizes[0] + 12;
	final int sizeB = baseSizes[1] + 5;
	final int sizeC = baseSizes[2] + 5;

	final int[] coordsX = { 46, 81, 150, 180 };
	final int[] coordsY = { 228, 209, 208, 222 };
	final int[] widths = { 2, 47, 149, 200 };
	final int[] heights = { 220, 188, 180, 224 };
	final int[] offsetsA = { 43, 47, 149, 199, 120 };
	final int[] offsetsB = { 237, 205, 203, 237, 226 };
	final int[] startsX = { 6, 57, 134, 189 };
	final int[] startsY = { 161, 131, 131, 161 };
	/**
	 * endsX and pivotsX both come to 17, 68, 145 and 200. endsY is 164, 134, 134, 164 and pivotsY
	 * is 178, 148, 148, 178.
	 */
	final int[] endsX = { startsX[0] + 11, startsX[1] + 11, startsX[2] + 11, startsX[3] + 11 };
	final int[] endsY = { startsY[0] + 3, startsY[1] + 3, startsY[2] + 3, startsY[3] + 3 };
	final int[] pivotsX = { startsX[0] + 11, startsX[1] + 11, startsX[2] + 11, startsX[3] + 11 };
	final int[] pivotsY = { startsY[0] + 17, startsY[1] + 17, startsY[2] + 17, startsY[3] + 17 };
	final int[] limitsA = { 5, 53, 139, 174 };
	final int[] limitsB = { 176, 146, 146, 176 };
	final int[] rangesA = { 17, 63, 176, 223, 100 };
	final int[] rangesB = { 198, 164, 164, 198, 240 };
	final int[] edgesA = { 54, 73, 150, 184, 118 };
	final int[] edgesB = { 222, 212, 207, 219, 230 };
	final int[] colorIndex = { 112, 118, 124, 130, 136 };
	final int[] stepsA = { 45, 116, 163, 238 };
	final int[] stepsB = { 190, 156, 156, 191 };
	final int[] delaysA = { 2, 55, 130, 180 };
	final int[] delaysB = { 160, 128, 128, 160 };
	final int sizeD = baseSizes[0] + 8;
	final int sizeE = baseSizes[2] + 12;
}
