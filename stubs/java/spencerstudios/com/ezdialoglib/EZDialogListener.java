/*
 * Stand-in for the EZDialog library's click listener (library not served); see EZDialog.
 */
package spencerstudios.com.ezdialoglib;

public interface EZDialogListener {
    void OnClick();
}
