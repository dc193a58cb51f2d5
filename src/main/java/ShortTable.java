/**
 * Exposes one shared array of 53 short values, many of them -1, as an interface constant.
 */
interface ShortTable
{
	public short[] values = {
		2, 3, 15, 14, -1, -1, 10, -1, -1, -1, 7, 4, -1, -1, -1, 19, 
		-1, 21, 25, -1, 27, 28, -1, 34, 34, -1, 26, 10, 34, 33, 8, 3, 
		3, 37, 42, 3, 37, -1, -1, 43, 45, 45, 43, 8, 8, 33, 34, 33, 
		-1, 16, 44, 16, -1, 
	};
}
