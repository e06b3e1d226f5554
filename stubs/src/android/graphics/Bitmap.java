// Stand-in for the Android platform's android.graphics.Bitmap (android.jar is not on these machines).
package android.graphics;

public class Bitmap {
}
