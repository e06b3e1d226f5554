// Stand-in for the Android platform's android.view.View (android.jar is not on these machines): only the
// types that the built-in swazzle directives name, so the sample app and the tests compile against them.
package android.view;

public class View {
    public interface OnClickListener {
        void onClick(View v);
    }

    public interface OnLongClickListener {
        boolean onLongClick(View v);
    }
}
