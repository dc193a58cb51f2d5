/**
 * Exposes one constant holding Drawable.values.length, fixed when this interface is initialized.
 */
interface ArrayLengths {
    int arrayLength = Drawable.values.length;
}
