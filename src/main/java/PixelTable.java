/**
 * Holds a shared, fixed table of 26 small integer entries.
 */
interface PixelTable
{
    static final int[] table = { 0, 0, 1, 2, 2, 0, 2, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 4, 0, 1, 0, 4, 0, 2, 0 };
}
