/**
 * Exposes a constant count equal to the length of TableData.values.
 */
interface Limits
{
    static final int count = TableData.values.length;
}
