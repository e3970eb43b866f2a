// Stand-in for the android-spinnerwheel library's listener (antistatic.spinnerwheel.OnWheelChangedListener).
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    /** Called whenever the wheel's current item changes, while scrolling too. */
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
