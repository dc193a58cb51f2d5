/**
 * Read once at interface initialization, so a later reassignment of d.a_2 leaves count unchanged.
 */
interface Sizes
{
    // Length of the array d.a_2.
    public static final int count = d.a_2.length;	
}
